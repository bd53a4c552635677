/*
 * Runs the bridge's network jobs against a local HTTPS server process, which Host starts before
 * each test and kills after it, with the JVM proxy pointed at that server. Each test opens the
 * page and calls the bridge as the page's script would. It then pumps the UI looper until the
 * background result shows on the WebView, in a dialog or as a file.
 */
package ru.galsavio.tehnosila;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The jobs that go over HTTP, through the API replacement in stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest
{
	@Before
	public void setUp() throws Exception
	{
		Host.reset();
		Host.startServer();
	}

	@After
	public void tearDown()
	{
		Host.stopServer();
	}

	@Test
	public void apiReplyReachesThePage() throws Exception
	{
		WebView view = Host.openPage();
		WebBridge bridge = Host.bridge(view);
		// The arguments are request id, session key, method and parameters. The server does not
		// know this method, so the reply carries an error.
		bridge.load_api_data("7", "key-1", "Find%", "\"Text\":\"tv\"");
		Host.until(() -> shadowOf(view).getLastLoadedUrl().startsWith("javascript:on_api_data_loaded"));
		assertEquals("javascript:on_api_data_loaded(JSON.parse("
				+ "\"{\\\"RequestId\\\": 7, \\\"Error\\\": \\\"unknown method: Find\\u0025\\\", \\\"Result\\\": null}\"));",
				shadowOf(view).getLastLoadedUrl());
		assertEquals("key-1", bridge.getSessionKey());
	}

	private static void assertConnectionErrorRestartsWeb(Activity activity)
	{
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.internet_error_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click, which finishes the screen and starts WebActivity.
		Host.wait(0);
		assertTrue(activity.isFinishing());
		assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unreachableServerOrNoNetworkShowsConnectionError() throws Exception
	{
		WebView view = Host.openPage();
		// Port 0 gives a free port. The socket is closed on leaving the block, so connections to
		// that port are refused.
		try (ServerSocket closed = new ServerSocket(0))
		{
			Host.proxy(closed.getLocalPort());
		}
		Host.bridge(view).load_api_data("8", null, "GetCatalog", null);
		Host.until(() -> ShadowAlertDialog.getLatestDialog() != null);
		assertConnectionErrorRestartsWeb((Activity) view.getContext());

		// Clears the latest dialog so that the next check sees only a dialog shown by the new
		// launch.
		ShadowAlertDialog.reset();
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the error appears at launch, before any request is made.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertConnectionErrorRestartsWeb(Host.launch(null));
	}

	@Test
	public void timedOutRequestShowsOneError() throws Exception
	{
		WebView view = Host.openPage();
		try (ServerSocket silent = new ServerSocket(0))
		{
			Host.proxy(silent.getLocalPort());
			Host.bridge(view).load_api_data("9", null, "GetCatalog", null);
			// The connection is accepted but never answered, so only the timeout can end the
			// request.
			try (Socket unanswered = silent.accept())
			{
				// Advances looper time by 30 seconds, which is long enough for the timeout to
				// report through the UI thread.
				Host.wait(30000);
				assertEquals("the timeout reports the error", 1, ShadowDialog.getShownDialogs().size());
			}
		}
		// Leaving the blocks closed both sockets, so the loader's read now fails and logs. The
		// next check shows that this late failure adds no second dialog.
		Host.until(() -> ShadowLog.getLogsForTag("java.HTTPDataLoader").stream().anyMatch(l -> l.msg.startsWith("HTTPDataLoader exception")));
		Host.wait(0);
		assertEquals("the late failure reports nothing more", 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void imageIsKeptForAnHour() throws Exception
	{
		byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
		Files.write(new File(Host.server_files, "tv.png").toPath(), image);
		String url = "http://img.shop.example/files/tv.png";
		WebView view = Host.openPage();
		WebBridge bridge = Host.bridge(view);
		// The cache file this URL is expected to be saved to, under the app's files directory.
		File copy = new File(view.getContext().getFilesDir(), "images/c620a3968c7d8e34c33c8dc26cd1551b");

		// The first call answers with the remote URL and starts the download in the background.
		assertEquals(url, bridge.get_img_url(url));
		Host.until(copy::exists);
		assertArrayEquals(image, Files.readAllBytes(copy.toPath()));
		// Once the file is cached, its local path is returned instead.
		assertEquals(copy.getPath(), bridge.get_img_url(url));

		// Two hours is past the hour a copy is kept. The URL is therefore returned again and the
		// file is downloaded anew, which moves its modified time forward.
		long old = System.currentTimeMillis() - 2 * 3600 * 1000;
		copy.setLastModified(old);
		assertEquals(url, bridge.get_img_url(url));
		Host.until(() -> copy.lastModified() > old);
		assertTrue(copy.lastModified() > old);
	}
}
