/*
 * Launches the app under Robolectric as Android would, gives it a location fix, lets 2000 ms of
 * clock pass, then replays the two bridge calls the page makes and prints the results instead of
 * asserting them.
 */
package ru.galsavio.tehnosila;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, under Robolectric, and prints what the screen holds. Not part
 * of the test run: `mvn -q test -Dtest=StartExample` (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start() throws Exception
	{
		Activity activity = Host.launch(null);
		WebView view = Host.webView(activity);
		Host.fix(55.7558, 37.6173);
		Host.wait(2000);
		System.out.println("loaded page: " + Host.lastUrl(view));

		WebBridge bridge = Host.bridge(view);
		bridge.on_page_loaded();
		bridge.get_map_location();
		System.out.println("page gets:   " + Host.lastUrl(view));
		// The layout's child count minus one counts the views still above the web view, so 0 means
		// the splash was removed.
		System.out.println("splash gone: " + !WebActivity.isSplash()
				+ " (views over the page: " + (((ViewGroup) activity.findViewById(R.id.web_layout)).getChildCount() - 1) + ")");
	}
}
