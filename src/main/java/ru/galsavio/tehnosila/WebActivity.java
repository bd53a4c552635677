/*
 * Hosts the main WebView through WebCore and, while the static splash flag is set, covers it with
 * a splash while waiting for a device location. Two Handler timers bound the wait: loading cannot
 * start before the 2 s minimum, and at 10 s it starts with whatever is known. Whichever comes
 * second, the minimum timeout or a received location, calls onLocationReceived, which formats the
 * location, hands it to WebBridge and calls WebCore.loadMirror. The flags are static and outlive
 * this instance; when the splash is skipped, loadMirror runs at once.
 */
package ru.galsavio.tehnosila;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Locale;
import java.util.Map;

public class WebActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_layout);
		
		// Extras may be absent, so order is null unless the launching intent supplied it.
		Bundle b = getIntent().getExtras();		
		String order = (b != null) ? b.getString("order") : null;
		_core = new WebCore(this, (WebView)findViewById(R.id.web_view), order, new Loader(this));
		
		// show splash and request location
		
		if (_show_splash)
		{
			Intent intent = getIntent();
			Uri data = intent.getData();
			// A launch URI, when present, is sent to analytics as campaign or referral data before
			// the splash appears.
			if (data != null)
				EasyTracker.getInstance(WebActivity.this).send(getReferrerMapFromUri(data));
			
			showSplash();
			
			Runnable func_min = new Runnable()
			{
				@Override
				public void run() { onLocationMinTimeout(); }
			};
			Runnable func_max = new Runnable()
			{
				@Override
				public void run() { onLocationMaxTimeout(); }
			};

			// Both timers run on this activity's Handler and are removed in onDestroy; the minimum
			// fires first since 2000 < 10000.
			_timers.postDelayed(func_min, location_min_timeout);
			_timers.postDelayed(func_max, location_max_timeout);
			
			// On the first run the minimum timeout has not fired yet, so a location found right
			// here only marks itself received and waits for it.
			updateLocation();
		}
		else
			_core.loadMirror();
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	Map<String, String> getReferrerMapFromUri(Uri uri) 
	{
		// A utm_source parameter triggers full campaign parsing; without one, a URI with authority
		// A becomes &cm=referral and &cs=A; a URI with neither yields an empty map.
		MapBuilder paramMap = new MapBuilder();

		// If no URI, return an empty Map.
		if (uri == null)
			return paramMap.build();

		if (uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) 
			// MapBuilder.setCampaignParamsFromUrl parses Google Analytics campaign
			// ("UTM") parameters from a string URL into a Map that can be set
			// on a Tracker.
			paramMap.setCampaignParamsFromUrl(uri.toString());
		// If no source parameter, set authority to source and medium to
		// "referral".
		else if (uri.getAuthority() != null) 
		{
			paramMap.set("&cm", "referral");
			paramMap.set("&cs", uri.getAuthority());
		}

		return paramMap.build();
	}
	
	// ---------------------------------------------------------------------------------------------------

	@Override
	public void onStart() 
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	// ---------------------------------------------------------------------------------------------------
	
	@Override
	public void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	// ---------------------------------------------------------------------------------------------------
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dropping pending callbacks keeps the timeouts from calling onLocationReceived and
		// loadMirror after the activity is gone; removing the listener stops deliveries to it.
		_timers.removeCallbacksAndMessages(null);
		stopLocationUpdates();
	}

	// ---------------------------------------------------------------------------------------------------
	
    public void showSplash()
    {
    	// Builds a white full-screen layer with the splash image centered and adds it as the last
    	// child of web_layout, so it is drawn over the WebView.
    	_splash_layout = new RelativeLayout(this);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    	_splash_layout.setBackgroundColor(Color.WHITE);
    	_splash_layout.setLayoutParams(params);
    	
    	ImageView image = new ImageView(this);
    	RelativeLayout.LayoutParams image_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	image_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		image.setImageResource(R.drawable.splash);
		image.setLayoutParams(image_params);
    	_splash_layout.addView(image);
    	
    	RelativeLayout parent = (RelativeLayout)findViewById(R.id.web_layout);
    	parent.addView(_splash_layout);
    }
    
    // ---------------------------------------------------------------------------------------------------
	
    public void hideSplash()
    {
    	// Does nothing unless this instance built the splash; otherwise it also clears the static
    	// flag, so later creations of the activity skip the splash and load directly.
    	if (_splash_layout != null)
    	{
    		_show_splash = false;
    		_splash_layout.removeAllViews();
    		
    		RelativeLayout parent = (RelativeLayout)findViewById(R.id.web_layout);
    		parent.removeView(_splash_layout);
    	}
    }
    
    // ---------------------------------------------------------------------------------------------------
    
    private void updateLocation()
    {
    	final LocationManager manager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

		// network or gps must be available
		
		if (manager == null || (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)))
		{
			Log.w(log_tag, "location manager is unavailable");
			_location_received = true;
			if (_min_timeout_complete)
				onLocationReceived();
		}
		
		// update location source using case:
		// 1. cached location exists
		// 1.1. use it
		// 2. cached location doesn't exist and GPS provider is available
		// 2.1. set timeout on network and GPS providers
		// 3. cached location doesn't exist and only Network provider is available
		// 3.1. set timeout on network provider
		
		else
		{
			Location cached_location = null;
			
			// A cached GPS fix is preferred over a cached network fix; either one is used at once
			// without registering a listener.
			if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				cached_location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (cached_location != null)
				{
					Log.v(log_tag, "cached location is available");
					_location = cached_location;
					_location_received = true;
					if (_min_timeout_complete)
						onLocationReceived();
					return;
				}
			}
			
			if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				cached_location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (cached_location != null)
				{
					Log.v(log_tag, "cached location is available");
					_location = cached_location;
					_location_received = true;
					if (_min_timeout_complete)
						onLocationReceived();
					return;
				}
			}
			
			// One listener serves both providers and removes itself on its first fix; the max
			// timeout and onDestroy remove it too. The _location_received check means only the
			// first fix is used.
			class CustomLocationListener implements LocationListener 
			{
				@Override
				public void onLocationChanged(Location location) 
				{
					Log.v(log_tag, "new location received");
					
					manager.removeUpdates(this);				
					if (!_location_received)
					{
						_location = location;
						_location_received = true;
						if (_min_timeout_complete)
							onLocationReceived();
					}
				}
				
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {}
				@Override
				public void onProviderEnabled(String provider) {}
				@Override
				public void onProviderDisabled(String provider) {}
			}
			
			_location_listener = new CustomLocationListener();
			
			// Zero time and distance ask for every update; the null Looper delivers callbacks on
			// the calling thread's Looper, here the main thread, so the flags are never touched
			// from two threads.
			if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _location_listener, null);

			if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _location_listener, null);
		}
    }
    
    // ---------------------------------------------------------------------------------------------------
    
    private void stopLocationUpdates()
    {
		// A no-op when no listener was registered, as when a cached fix was used or no provider
		// was enabled.
		if (_location_listener != null)
			((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(_location_listener);
    }
    
    // ---------------------------------------------------------------------------------------------------
    
    private void onLocationMinTimeout()
    {
		Log.i(log_tag, "location min timeout");
		// Whichever of this timeout and the arrival of a location happens second starts the load.
		_min_timeout_complete = true;
		if (_location_received)
			onLocationReceived();
    }
    
    // ---------------------------------------------------------------------------------------------------
    
    private void onLocationMaxTimeout()
    {
		Log.i(log_tag, "location max timeout");
		// Removes the listener in case no fix has arrived to remove it.
		stopLocationUpdates();
		// Without a location by now, loads with the default; a fix that comes later is not used.
		if (!_location_received)
		{
			_location_received = true;
			onLocationReceived();
		}
    }
    
    // ---------------------------------------------------------------------------------------------------
    
    private void onLocationReceived()
    {
		String res;
		
		if (_location != null)
		{
			double lat = _location.getLatitude();
			double lon = _location.getLongitude();
			// Locale.US forces a dot as decimal separator so the comma only separates the two
			// values; lat 12.5 and lon -3.25 give "12.500000,-3.250000".
			res = String.format(Locale.US, "%.6f,%.6f", lat, lon);
		}
		else
		{
			// Reached when no provider was usable, or the maximum timeout passed without a fix.
			res = default_location;
			Log.w(log_tag, "location is unknown");
		}
		
		Log.i(log_tag, "setting location to:" + res);
		// WebBridge receives the location before loadMirror runs.
		WebBridge.setLocation(res);
		_core.loadMirror();
    }
    
    // ---------------------------------------------------------------------------------------------------
    
    public void showSocialAuth(String url)
    {
    	// Sends the sign-in URL to SocialActivity and finishes this activity; SocialActivity later
    	// starts a fresh WebActivity, which skips the splash only if hideSplash ran earlier in
    	// this process.
    	Bundle b = new Bundle();
    	b.putString(SocialActivity.value_type, SocialActivity.value_soc_auth);
    	b.putString(SocialActivity.value_url, url);
	    
		Intent intent = new Intent(this, SocialActivity.class);
		intent.putExtras(b);
    	
    	startActivity(intent);
    	finish();
    }
    
    // ---------------------------------------------------------------------------------------------------
	
    public static boolean isSplash()
    {
    	// True until hideSplash runs in some instance; the flag is static and lasts for the
    	// process.
    	return(_show_splash);
    }
    
    // ---------------------------------------------------------------------------------------------------
	// Static fields
	// ---------------------------------------------------------------------------------------------------
    
    private static final String log_tag = "java.WebActivity";
    /**
     * Milliseconds: the splash stays at least 2 s, and the location wait ends after at most 10 s.
     */
    private static final int location_min_timeout = 2000;
    private static final int location_max_timeout = 10000;
    
    private final static String SCREEN_LABEL = "Home Screen";
    private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
    
    /**
     * Static, so these keep their values across activity instances for the life of the process.
     */
    private static boolean _min_timeout_complete = false;
    private static boolean _location_received = false;
    private static boolean _show_splash = true;
    
    /**
     * Used in place of coordinates when no location is known.
     */
    private static final String default_location = "0,0";
    
	// ---------------------------------------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------------------------------------
    
    private WebCore _core = null;
    /**
     * Created during construction on the main thread, so the timeout Runnables run on the main
     * thread.
     */
    private Handler _timers = new Handler();
    /**
     * Set only when no cached fix exists and at least one provider is enabled; stopLocationUpdates
     * removes it.
     */
    private LocationListener _location_listener = null;
    /**
     * Stays null unless a cached or live fix arrives; null selects the default in
     * onLocationReceived.
     */
    private Location _location = null;
    /**
     * Non-null only after showSplash in this instance; hideSplash checks it.
     */
    private RelativeLayout _splash_layout = null;
}
