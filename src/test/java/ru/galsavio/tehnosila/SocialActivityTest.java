/*
 * Tests the sign-in and share screen. The page asks the bridge for a social token, WebActivity
 * finishes, and SocialActivity starts and checks each finished page. A URL that carries a token or
 * an error is stored, and the screen returns to the web screen; other pages change nothing. The
 * stored value lives in a WebBridge static, so any bridge reads it, even one made here with null
 * arguments.
 */
package ru.galsavio.tehnosila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialActivityTest
{
	/**
	 * The sign-in URL that the token request passes, which the screen must load unchanged.
	 */
	private static final String auth_url = "https://oauth.example/authorize?client=shop";

	@Before
	public void setUp() throws Exception
	{
		Host.reset();
	}

	/** The page asks for a token: SocialActivity opens in soc_auth mode on the URL. */
	private Activity openAuth() throws Exception
	{
		WebView page = Host.openPage();
		Activity web = (Activity) page.getContext();
		Host.bridge(page).get_social_token(auth_url);
		// Runs the posted finish and start.
		Host.wait(0);
		assertTrue(web.isFinishing());
		Intent intent = shadowOf(web).getNextStartedActivity();
		assertEquals(SocialActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SocialActivity.class, intent).setup().get();
	}

	private static void assertReturnedToWeb(Activity social)
	{
		assertTrue(social.isFinishing());
		assertEquals(WebActivity.class.getName(), shadowOf(social).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tokenPageReturnsToWebWithToken() throws Exception
	{
		Activity social = openAuth();
		WebView view = (WebView) social.findViewById(R.id.soc_web_view);
		assertEquals(auth_url, Host.lastUrl(view));
		assertEquals("Вход", ((TextView) social.findViewById(R.id.soc_top_caption)).getText().toString());

		// A page with neither a token nor an error in its fragment: the screen stays and nothing
		// is stored.
		shadowOf(view).getWebViewClient().onPageFinished(view, "https://oauth.example/login.html");
		assertNull(shadowOf(social).getNextStartedActivity());
		assertNull(new WebBridge(social, null, null).check_social_token());

		String token_url = "https://shop.example/blank.html#social=vk&token=abc";
		// The full URL, fragment included, is stored as the token.
		shadowOf(view).getWebViewClient().onPageFinished(view, token_url);
		assertReturnedToWeb(social);
		// A fresh launch reads the token back through its own bridge.
		assertEquals(token_url, Host.bridge(Host.webView(Host.launch(null))).check_social_token());

		Activity failed = openAuth();
		WebView failed_view = (WebView) failed.findViewById(R.id.soc_web_view);
		// An error fragment also returns to the web screen and is stored in full, like a token.
		shadowOf(failed_view).getWebViewClient().onPageFinished(failed_view, "https://shop.example/blank.html#error=denied");
		assertReturnedToWeb(failed);
		assertEquals("https://shop.example/blank.html#error=denied", new WebBridge(failed, null, null).check_social_token());
	}

	@Test
	public void backButtonReturnsToWeb() throws Exception
	{
		Activity social = openAuth();
		long now = SystemClock.uptimeMillis();
		// A touch down on the back control is enough to return.
		social.findViewById(R.id.soc_top_back).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertReturnedToWeb(social);
	}

	@Test
	public void shareModeShowsShareCaptionAndLoadsUrl() throws Exception
	{
		// Built directly with the screen's own extra names, without the page, to open share mode.
		Intent intent = new Intent().putExtra(SocialActivity.value_type, SocialActivity.value_soc_share)
				.putExtra(SocialActivity.value_url, "https://vk.com/share.php?url=x");
		intent.setClassName("ru.galsavio.tehnosila", SocialActivity.class.getName());
		Activity social = Robolectric.buildActivity(SocialActivity.class, intent).setup().get();
		assertEquals("Поделиться", ((TextView) social.findViewById(R.id.soc_top_caption)).getText().toString());
		// The share URL is loaded as given.
		assertEquals("https://vk.com/share.php?url=x", Host.lastUrl((WebView) social.findViewById(R.id.soc_web_view)));
	}
}
