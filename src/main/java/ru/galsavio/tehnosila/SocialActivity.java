/*
 * Shows a WebView for either a social sign-in page or a share page, chosen by the type extra and
 * loaded from the url extra. In sign-in mode a client watches finished pages for the blank.html
 * redirect, passes that URL to WebBridge and returns to WebActivity; the back button returns there
 * in either mode.
 */
package ru.galsavio.tehnosila;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class SocialActivity extends Activity 
{
	/**
	 * Intent extra keys; onCreate reads both without null checks and calls equals on the type, so
	 * both must be present.
	 */
	public static final String value_type = "type";
	public static final String value_url = "url";
	
	// ---------------------------------------------------------------------------------------------------
	
	public static final String value_soc_auth = "soc_auth";
	public static final String value_soc_share = "soc_share";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_layout);
		
		String type = getIntent().getExtras().getString(value_type);
		String url = getIntent().getExtras().getString(value_url);
		
		Log.v(log_tag, "activity values, type:" + type);
		Log.v(log_tag, "activity values, url:" + url);
		
		// WebViews
		
		WebViewClient soc_auth_client = new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				// Both a social= and an error= fragment end the flow, so a failed sign-in also
				// returns to WebActivity; the whole URL, fragment included, goes to WebBridge.
				if (url.indexOf("/blank.html#social=") != -1 || url.indexOf("/blank.html#error=") != -1)
				{
					// the url carries the social token, so it is not logged
					Log.i(log_tag, "social url loaded");
					// Detaching the client stops later page loads in this view from repeating the
					// handoff.
					view.setWebViewClient(null);
					
					WebBridge.setSocialToken(url);
					
					Intent intent = new Intent(SocialActivity.this, WebActivity.class);
					startActivity(intent);
					finish();
				}
			}
		};
		
		// UI 

		View.OnTouchListener on_back_touch = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				// Acts only on the press and returns true for every event, so the button consumes
				// the whole gesture.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					Intent intent = new Intent(SocialActivity.this, WebActivity.class);
					startActivity(intent);
					finish();
				}
				return(true);
			}
		};
		
		ImageButton back = (ImageButton)findViewById(R.id.soc_top_back);
		back.setOnTouchListener(on_back_touch);
		
		TextView text = (TextView)findViewById(R.id.soc_top_caption);
		
		WebView view = (WebView)findViewById(R.id.soc_web_view);
		// Any other type leaves the default caption and no client set, but the URL is still
		// loaded.
		if (type.equals(value_soc_auth))	
		{
			text.setText(R.string.soc_auth);
			view.setWebViewClient(soc_auth_client);
		}
		else if (type.equals(value_soc_share))	
		{
			text.setText(R.string.soc_share);
			// A plain client keeps navigation on the share page inside this WebView.
			view.setWebViewClient(new WebViewClient());
		}
		
		view.loadUrl(url);
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}	
	
	// ---------------------------------------------------------------------------------------------------
	
	private static final String log_tag = "java.SocialActivity";
}
