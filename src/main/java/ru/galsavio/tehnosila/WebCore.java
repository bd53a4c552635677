/*
 * Sets up a WebActivity's WebView for the web pages and attaches a WebBridge whose overridden
 * hooks drive that activity. The constructor works in a fixed order: it installs page-finished
 * handling, enables JavaScript, creates the bridge subclass, limits file-URL access, and then
 * checks connectivity. Callers load content with loadMirror and reach the bridge through
 * webBridge.
 */
package ru.galsavio.tehnosila;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebCore
{
  private static final String log_tag     = "java.WebCore";
	
	/**
	 * Given to the page once through getActiveOrder and then cleared.
	 */
	private String      _order        = null;
	private Loader      _loader       = null;
	private WebView     _web_view     = null;
	private WebActivity _activity     = null;
	private WebBridge   _web_bridge   = null;
	
	public WebCore(final WebActivity activity, final WebView web_view, final String order, final Loader loader)
	{
	  _order = order;
    _loader = loader;
    _activity = activity;
    _web_view = web_view;
    
		WebViewClient web_view_client = new WebViewClient()
		{
      @Override
      public void onPageFinished(WebView view, String url)
      {
        // When any page finishes, a running loader is stopped, whichever caller started it.
        _web_view.invalidate();

        if (_loader.active())
          _loader.stop();
      }
		};

		_web_view.setWebViewClient(web_view_client);
		_web_view.setWebChromeClient(new WebChromeClient());
	  _web_view.getSettings().setJavaScriptEnabled(true);
	  _web_view.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

	  _web_bridge = new WebBridge(activity, web_view, loader)
    {
      @Override
      protected void onArShow(String model_id, String model_name)
      {
        Log.i(log_tag, "show model:" + model_id);

        // Shows the native loader before PreviewActivity, which gets the id and name as extras,
        // replaces this finished activity.
        _loader.start(Loader.native_background);

        Intent intent = new Intent(_activity, PreviewActivity.class);
        final Bundle b = new Bundle();

        b.putString("id",   model_id);
        b.putString("name", model_name);

        intent.putExtras(b);

        _activity.startActivity(intent);
        _activity.finish();
      }
      
      @Override
      protected String getActiveOrder()
      {
        String ret = _order;
        _order = null;                          // clear after first request
        
        return ret;
      }
      
      @Override
      protected void getSocialToken(final String url)
      {
        Runnable func = new Runnable()
        {
          public void run()
          {
            // Posted to the UI thread because the bridge calls this hook from a WebView thread.
            _activity.showSocialAuth(url);
          }
        };

        _activity.runOnUiThread(func);
      }
      
      @Override
      protected void onPageLoaded()
      {
        Runnable func = new Runnable()
        {
          public void run()
          {
            // Hides the splash once the page reports that it has loaded, again on the UI thread.
            _activity.hideSplash();
          }
        };

        _activity.runOnUiThread(func);
      }
    };

	  // setAllowUniversalAccessFromFileURLs exists only from API 16, so the call sits in its own
	  // annotated method and runs only behind this check.
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	    denyUniversalAccess();
    
    ConnectivityManager connectivity_manager = (ConnectivityManager)_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo         network_info         = connectivity_manager.getActiveNetworkInfo();
    
    // With no active or connected network the error dialog appears at once, before any page is
    // loaded.
    if (network_info == null || !network_info.isConnected())
    {
      _web_bridge.showConnectionError();
    }
    
	}

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void denyUniversalAccess()
  {
    _web_view.getSettings().setAllowUniversalAccessFromFileURLs(false);
  }

  public void loadMirror()
  {
    _web_view.loadUrl(Config.web_local_mirror_url);
  }
  
  public WebBridge webBridge()
  {
    return _web_bridge;
  }
}
