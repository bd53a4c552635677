/*
 * Checks WebActivity's start sequence under Robolectric: the splash laid over the web view, when
 * the location requests end, when the page URL is loaded, the location string the page gets
 * through the bridge, and the analytics hits produced by the launch URI. Host drives every step:
 * it launches the activity, delivers a location fix and moves the clock, so the timing checks are
 * exact millisecond counts rather than real waits.
 */
package ru.galsavio.tehnosila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.LocationManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest
{
	private static final String page = "file:///android_asset/site/index.html";

	@Before
	public void setUp() throws Exception
	{
		Host.reset();
	}

	@Test
	public void startShowsSplashThenLoadsPageWithLocation() throws Exception
	{
		Host.locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Activity activity = Host.launch(null);
		WebView view = Host.webView(activity);
		assertFalse("file pages keep same-origin checks", view.getSettings().getAllowUniversalAccessFromFileURLs());
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.web_layout);
		assertEquals("splash over the web view", 2, root.getChildCount());

		Host.fix(55.7558, 37.6173);
		// With the fix delivered at once, 1000 ms is still too early: the page loads only at the
		// 2000 ms minimum, hence null here and the page URL one second later.
		Host.wait(1000);
		assertTrue("the first fix ends the location requests", Host.locations().getLocationUpdateListeners().isEmpty());
		assertNull("the page waits for the 2 s minimum", Host.lastUrl(view));
		Host.wait(1000);
		assertEquals(page, Host.lastUrl(view));

		Host.bridge(view).get_map_location();
		// Each coordinate reaches the page with six decimals, so 55.7558 becomes 55.755800.
		assertEquals("javascript:locationReceived(\"55.755800,37.617300\");", Host.lastUrl(view));

		Host.bridge(view).on_page_loaded();
		Host.lastUrl(view);
		assertEquals("splash removed", 1, root.getChildCount());
		assertTrue(!WebActivity.isSplash());
	}

	@Test
	public void withoutFixLoadsAfterMaxTimeoutWithDefault() throws Exception
	{
		// A first activity is set up and destroyed on its own, to show that destroying it clears
		// the location listeners before the timeout case starts.
		Robolectric.buildActivity(WebActivity.class).setup().destroy();
		assertTrue("destroy ends the location requests", Host.locations().getLocationUpdateListeners().isEmpty());

		WebView view = Host.webView(Host.launch(null));
		// Without any fix the page waits for the 10000 ms maximum: still null at 9900 ms, the page
		// URL at 10000 ms.
		Host.wait(9900);
		assertNull(Host.lastUrl(view));
		Host.wait(100);
		assertEquals(page, Host.lastUrl(view));
		assertTrue("the max timeout ends the location requests", Host.locations().getLocationUpdateListeners().isEmpty());
		Host.bridge(view).get_map_location();
		assertEquals("javascript:locationReceived(\"0,0\");", Host.lastUrl(view));

		// The location is settled when the page loads: a fix arriving after the timeout leaves the
		// page with "0,0".
		Host.fix(55.7558, 37.6173);
		Host.bridge(view).get_map_location();
		assertEquals("a later fix is not used", "javascript:locationReceived(\"0,0\");", Host.lastUrl(view));
	}

	@Test
	public void launchUriReachesAnalytics() throws Exception
	{
		Host.launch(Uri.parse("http://promo.example/?utm_source=mail&utm_medium=email&utm_campaign=sale"));
		// The first launch carries utm parameters and the second a plain link; the hits of both
		// are read from the same log.
		Host.reset();
		Host.launch(Uri.parse("http://partner.example/page"));
		// The stub tracker logs each hit with its keys sorted, so the expected fragments list keys
		// alphabetically; a link without utm parameters gives medium "referral" with the link's
		// host as source.
		String hits = ShadowLog.getLogsForTag("EasyTracker").toString();
		assertTrue(hits, hits.contains("&cm=email, &cn=sale, &cs=mail"));
		assertTrue(hits, hits.contains("&cm=referral, &cs=partner.example"));
		assertTrue(hits, hits.contains("&cd=ru.galsavio.tehnosila.WebActivity, &t=appview"));
	}
}
