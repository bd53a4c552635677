/*
 * Calls each JavaBridge job directly on a page opened through Host and checks what it leaves
 * behind: temp values seen by every bridge object, local values kept in a file that a fresh bridge
 * reads back, the device id, the analytics hits written to the log by the stub tracker, the popup
 * dialog, the loader view and the launch intent's order. Clock moves through Host.wait decide when
 * queued screen changes have shown up.
 */
package ru.galsavio.tehnosila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

/** The page's bridge jobs, called on the JavaBridge object as the page's script calls them. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest
{
	@Before
	public void setUp() throws Exception
	{
		Host.reset();
	}

	@Test
	public void tempDataIsSharedByEveryBridge() throws Exception
	{
		WebView view = Host.openPage();
		Host.bridge(view).set_temp_data("cart", "3");
		// A second bridge built with null arguments still sees the value, so temp data is held
		// outside any single bridge.
		WebBridge other = new WebBridge((Activity) view.getContext(), null, null);
		assertEquals("3", other.get_temp_data("cart"));
		assertNull(other.get_temp_data("unknown"));
	}

	@Test
	public void localDataIsKeptInWebStorageFile() throws Exception
	{
		WebView view = Host.openPage();
		WebBridge bridge = Host.bridge(view);
		bridge.set_local_data("city", "Moscow");
		bridge.set_local_data("user", "anna");
		// Setting "city" twice keeps only the later value, checked as "Kazan" below.
		bridge.set_local_data("city", "Kazan");
		bridge.set_local_data("not a name", "x");

		Activity activity = (Activity) view.getContext();
		assertTrue(new File(activity.getFilesDir(), "web_storage.xml").exists());
		// A fresh bridge reads the values back, so they come from the stored file and not from the
		// first bridge.
		WebBridge other = new WebBridge(activity, null, null);
		assertEquals("Kazan", other.get_local_data("city"));
		assertEquals("anna", other.get_local_data("user"));
		assertNull(other.get_local_data("unknown"));
	}

	@Test
	public void deviceIdIsSha1OfWifiMac() throws Exception
	{
		WebView view = Host.openPage();
		WifiManager wifi = (WifiManager) view.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("00:11:22:33:44:55");
		shadowOf(wifi).setConnectionInfo(info);
		// The id is the SHA-1 of the MAC text, written as 40 lowercase hex digits.
		assertEquals("dc65c1338865eb1dd851d97295d29de90cfd4756", Host.bridge(view).get_device_id());

		// With no MAC address available the id falls back to "0000".
		shadowOf(info).setMacAddress(null);
		assertEquals("0000", Host.bridge(view).get_device_id());
	}

	@Test
	public void trackEventSendsEventAndTransactionHits() throws Exception
	{
		WebBridge bridge = Host.bridge(Host.openPage());
		// Clearing the log drops the appview hit from opening the page, so the count below covers
		// only these three calls.
		ShadowLog.clear();
		bridge.google_track_event("event", "{\"category\":\"cart\",\"action\":\"add\",\"label\":\"TV\",\"value\":\"2\"}");
		// Prices arrive as integers scaled by one million: 25000000000 gives &ip=25000.0 and
		// 500000000 gives 500.0; revenue is the sum of price times quantity, 25000 × 1 + 500 × 2 =
		// 26000.0, while tax and shipping come out as 0.0.
		bridge.google_track_event("transaction", "{\"transactionId\":\"T1\",\"affiliation\":\"shop\",\"items\":["
				+ "{\"id\":\"P1\",\"name\":\"TV\",\"category\":\"video\",\"price\":\"25000000000\",\"qty\":\"1\"},"
				+ "{\"id\":\"P2\",\"name\":\"Cable\",\"category\":\"audio\",\"price\":\"500000000\",\"qty\":\"2\"}]}");
		// An event missing label and value fails JSON parsing and is only logged under
		// "java.WebBridge".
		bridge.google_track_event("event", "{\"category\":\"cart\",\"action\":\"add\"}");

		String hits = ShadowLog.getLogsForTag("EasyTracker").toString();
		assertTrue(hits, hits.contains("&ea=add, &ec=cart, &el=TV, &ev=2, &t=event"));
		assertTrue(hits, hits.contains("&ta=shop, &ti=T1, &tr=26000.0, &ts=0.0, &tt=0.0"));
		assertTrue(hits, hits.contains("&ic=P1, &in=TV, &ip=25000.0, &iq=1, &iv=video, &t=item, &ti=T1"));
		assertTrue(hits, hits.contains("&ic=P2, &in=Cable, &ip=500.0, &iq=2, &iv=audio, &t=item, &ti=T1"));
		// Four hits in all: the event, the transaction and its two items.
		assertEquals("the event without a label sends nothing", 4, ShadowLog.getLogsForTag("EasyTracker").size());
		assertTrue(ShadowLog.getLogsForTag("java.WebBridge").stream().anyMatch(l -> l.msg.contains("JSON parsing error")));
	}

	@Test
	public void showPopupShowsMessageWithOk() throws Exception
	{
		Host.bridge(Host.openPage()).show_popup("Товар добавлен");
		Host.wait(0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Товар добавлен", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void loaderCoversScreenUntilItsFadeEnds() throws Exception
	{
		Activity activity = Host.launch(null);
		// The content view holds the activity's own layout as its one child; a showing loader
		// makes a second.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		WebBridge bridge = Host.bridge(Host.webView(activity));
		bridge.start_loader();
		Host.wait(0);
		// While the splash is up, start_loader adds nothing.
		assertEquals("nothing starts under the splash", 1, content.getChildCount());

		// After 10000 ms and on_page_loaded the splash is gone, so the loader now shows, and
		// stop_loader takes it away again once the clock runs.
		Host.wait(10000);
		bridge.on_page_loaded();
		bridge.start_loader();
		Host.wait(0);
		assertEquals(2, content.getChildCount());
		bridge.stop_loader();
		Host.wait(0);
		assertEquals(1, content.getChildCount());
	}

	@Test
	public void activeOrderIsGivenOnce() throws Exception
	{
		// The order number comes in as the "order" extra of the launch intent, so the intent is
		// built here.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("order", "100500");
		intent.setClassName("ru.galsavio.tehnosila", WebActivity.class.getName());
		Activity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebBridge bridge = Host.bridge(Host.webView(activity));
		// The first call hands out the order; the second gets null.
		assertEquals("100500", bridge.get_active_order());
		assertNull(bridge.get_active_order());
	}
}
