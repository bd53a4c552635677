/*
 * Runs an augmented-reality preview: the constructor starts the loader and creates the native
 * RenderCore, then gyroscope rotation, scroll gestures, seek bar values and model choices are all
 * forwarded to that render core. A screenshot is built in three stages on different threads: the
 * camera frame, then the OpenGL frame on the renderer's queue, then the UI layer on the UI thread.
 * The combined JPEG is uploaded through WebBridge, and the reply opens a share dialog that starts
 * SocialActivity. onViewsCreated must run before createScreenshot, because the screenshot chain
 * uses the views it stores. A gyroscope listener exists only while free camera mode is on, and it
 * is dropped on pause.
 */
package ru.galsavio.tehnosila;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewCore
{
	//constants-----------------------------------
	private static final String log_tag = "java.PreviewCore";
	
	
	//privates------------------------------------
	private Sensor _sensor							= null;
	private SensorManager _sensor_manager			= null;
	private SensorListener _sensor_listener			= null;
	private GestureDetector _gestures				= null;
	private GLView _gl_view							= null;
	private CameraView _camera_view					= null;
	private Loader _loader							= null;
	private String _model_id						= null;
	private String _model_name						= null;
	private PreviewActivity _activity				= null;
	private WebBridge _web_bridge					= null;	
	
	
	//public methods------------------------------
	public PreviewCore(PreviewActivity activity, String model_id, String model_name)
	{
		// The native background loader is started before the render core exists, so it is already
		// showing if creation fails below.
		_loader = new Loader(activity);
		_activity = activity;
		_model_id = model_id;
		_model_name = model_name;
		
		_loader.start(Loader.native_background);
		
	    //create render instance
		if (!RenderCore.create_instance(activity))
	    {
	    	Log.e(log_tag, "can't create instance for jni render core");
	    	
	    	// Error is not a subclass of Exception, so ordinary catch (Exception) handlers will
	    	// not stop this from ending the activity.
	    	throw new Error("RenderCore instance error");
	    }
	    
	    //init sensor manager
	    _sensor_manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	    // getDefaultSensor returns null on devices without a gyroscope; sensor_available reports
	    // that result.
	    _sensor = _sensor_manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	    
	    //create gesture detector
	    _gestures = new GestureDetector(activity, new GestureListener());
	    
	    //log
	    Log.i(log_tag, "gyroscope is " + (_sensor != null ? "ON" : "OFF"));  
	}
	
	
	public void enableFreeCameraMode(final boolean enabled)
	{
		//sensors
		if (enabled && _sensor_listener == null)
		{
			//check if display has its natural rotation
			Display disp = _activity.getWindowManager().getDefaultDisplay();
			// This is true only at the display's natural rotation, and SensorListener uses it to
			// choose its axis mapping.
			boolean is_portrait = disp.getRotation() == Surface.ROTATION_0;
			
			_sensor_listener = new SensorListener(is_portrait);
			// The fastest rate keeps each integrated time step small, so the rotation applied per
			// event stays small.
			_sensor_manager.registerListener(_sensor_listener, _sensor, SensorManager.SENSOR_DELAY_FASTEST);
			
			//set camera mode to render core
			RenderCore.instance().setFreeCameraMode(true);
		}
		else
		{
	    	// Unregistering here and in onPause stops callbacks, so a later enable builds a fresh
	    	// listener with its timestamp at 0 and its vector back at (0,0,1).
	    	if (_sensor_listener != null)
	    		_sensor_manager.unregisterListener(_sensor_listener);
			
			_sensor_listener = null;
			
			//set camera mode to render core
			RenderCore.instance().setFreeCameraMode(false);
		}
	}
	
	
	public void setModelRotationSign(int sign)
	{
		RenderCore.instance().setModelRotationSign(sign);
	}
	
	
	//events
	public void onResume()
	{
		Log.i(log_tag, "resume...");
	}
	
	
	public void onPause()
	{
		Log.i(log_tag, "pause...");

		if (_sensor_listener != null)
			_sensor_manager.unregisterListener(_sensor_listener);
		
		_sensor_listener = null;
	}
	
    
	/**
	 * Every event goes to the gesture detector, so drags move the model; only DOWN and UP change
	 * the arrows, and MOVE or CANCEL leave them as they are.
	 */
	public void onTouchEvent(MotionEvent event)
	{
    	//gesture detector
    	_gestures.onTouchEvent(event);
    	
    	//show/hide arrows
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			_activity.showArrows();
		else if (event.getAction() == MotionEvent.ACTION_UP)
			_activity.hideArrows();
	}
	
	
	/**
	 * Camera size and field of view reach the render core before the model loads. The model name
	 * is posted to the UI thread, and the views are kept for createScreenshot.
	 */
	public void onViewsCreated(final GLView gl_view, final CameraView camera_view)
	{
		//log
		Log.i(log_tag, "all views are created");
		
	    //set render data
	    RenderCore.instance().setCameraParams(camera_view.getPreviewWidth(), camera_view.getPreviewHeight(), camera_view.getFovX(), camera_view.getFovY());
	    
	    //set render model
	    RenderCore.instance().loadModel(_model_id, _loader);
	    
	    //update model info
	    Runnable func = new Runnable()
	    {
	    	public void run()
	    	{
	    		_activity.showModelName(_model_name);
	    	}
	    };
	    
	    _activity.runOnUiThread(func);
	    
	    //save views value
	    _gl_view = gl_view;
	    _camera_view = camera_view;
	}
	
	
	public void onSeekBarScroll(float value)
	{
		RenderCore.instance().setModelDistance(value);
	}
	
	/**
	 * The layers array is shared by the callbacks: slot 0 holds the camera, 1 OpenGL and 2 the UI.
	 * Each stage fills its slot and then starts the next, so on_final sees all three. The stages
	 * are declared in reverse order because each anonymous class must refer to an already declared
	 * local.
	 */
	public void createScreenshot(final View view)
	{
		//log
		Log.i(log_tag, "creating screenshot");
	
		//start loader
		_loader.start(Loader.web_background);
		
		//layers
		final Bitmap[] layers = new Bitmap[3];
				
		//finishing screenshot (share)
		Runnable on_final = new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap camera	= layers[0];
				Bitmap opengl	= layers[1];
				Bitmap ui		= layers[2];
				
				// The output is sized to the camera frame. Layers are drawn at the origin in the
				// order camera, OpenGL, UI, so each later layer covers the earlier ones, and
				// anything past the camera size is clipped.
				Bitmap bitmap = Bitmap.createBitmap(camera.getWidth(), camera.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				
				//fill canvas
				canvas.drawBitmap(camera, new Matrix(), null);
				canvas.drawBitmap(opengl, new Matrix(), null);
				canvas.drawBitmap(ui, new Matrix(), null);
				
				//compress bitmap to jpeg
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, Config.screenshot_quality, bytes);
				
				//share screenshot
				shareScreenshot(bytes.toByteArray());
				
				//clear memory
				camera.recycle();
				opengl.recycle();
				ui.recycle();
				bitmap.recycle();
			}
		};
		
		//creating ui screenshot
		Runnable on_ui = new Runnable()
		{
			@Override
			public void run()
			{
				//hide top panel texture
				view.findViewById(R.id.preview).setVisibility(View.INVISIBLE);
				
				//create screenshot
				Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				
				//fill canvas
				view.setDrawingCacheEnabled(true);
				canvas.drawBitmap(view.getDrawingCache(), new Matrix(), null);
				view.setDrawingCacheEnabled(false);

				//show top panel texture
				view.findViewById(R.id.preview).setVisibility(View.VISIBLE);
				
				layers[2] = bitmap;
				
				// Compositing and JPEG compression therefore run on the UI thread.
				on_final.run();
			}
		};
		
		//opengl screenshot callback (for ui)
		CallbackEvent<Bitmap> on_opengl = new CallbackEvent<Bitmap>()
		{
			@Override
			public void onEvent(final Bitmap bitmap)
			{
				layers[1] = bitmap;

				//creating ui screenshot (in ui thread)
				_activity.runOnUiThread(on_ui);						
			}
		};
		
		//create opengl screenshot in renderer thread
		Runnable create_opengl_screenshot = new Runnable()
		{
			@Override
			public void run()
			{
				_gl_view.createScreenshot(on_opengl);
			}
		};
		
		//camera screenshot callback (for opengl)
		CallbackEvent<Bitmap> on_camera = new CallbackEvent<Bitmap>()
		{
			@Override
			public void onEvent(final Bitmap bitmap)
			{
				layers[0] = bitmap;

				//creating opengl screenshot (in renderer thread)
				_gl_view.queueEvent(create_opengl_screenshot);						
			}
		};
		
		//creating camera screenshot
		_camera_view.createScreenshot(on_camera);
	}
	
	
	/**
	 * params is a JSON member list without braces, and NO_WRAP keeps the Base64 text free of line
	 * breaks that would split the string. The loader is stopped on any reply. Success means Error
	 * is missing or is the text "null", and then Result.Url is shown in the dialog; otherwise the
	 * error is only logged.
	 */
	private void shareScreenshot(byte[] data)
	{
		//bridge
		WebBridge bridge = new WebBridge(_activity, null, null);
		
		//ext & file (base64 jpeg)
		String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
		String params = "\"Ext\":\"jpg\",\"File\":\"" + base64 + "\"";
		
		//on reply
		CallbackEvent<String> on_reply = new CallbackEvent<String>()
		{
			@Override
			public void onEvent(String value)
			{
				//stop loader
				_loader.stop();
				
				//create json from string
				JSONObject json;
				
				try
				{
					json = new JSONObject(value);
					
					if (!json.has("Error") || "null".equals(json.getString("Error")))
					{
						//get json object
						JSONObject json_data = json.getJSONObject("Result");
						
						//get image url
						String img_url = json_data.getString("Url");
						
						//update dialog info
						showShareDialog(img_url);
					}
					else
					{
						//log
						Log.e(log_tag, "shareScreenshot error, api reply:" + json.getString("Error"));
					}
				}
				catch (JSONException e)
				{
					//catch exception
					Log.e(log_tag, "shareScreenshot, json exception");
					Log.e(log_tag, e.getMessage());
					e.printStackTrace();
				}
			}
		};		
		
		//upload photo to server
		bridge.load_api_data_ex("0", bridge.getSessionKey(), "UploadFile", params, on_reply);
	}
	
	
	/**
	 * The item order sets which: 0 is the vk entry and 1 is the fb entry. The image URL doubles as
	 * the shared page URL, and the preview activity finishes once SocialActivity starts.
	 */
	private void showShareDialog(final String img_url)
	{
		CharSequence[] items = {_activity.getResources().getString(R.string.vk),
								_activity.getResources().getString(R.string.fb)};
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				//make share url
				String target_url = img_url;
				String title = _activity.getResources().getString(R.string.share_message_title);
				String description = _activity.getResources().getString(R.string.share_message_description);
				
				String request_url;
				
				// Any index other than 0 or 1 returns without starting an activity or finishing
				// this one.
				if (which == 0)
					request_url = "https://vk.com/share.php?url=" + target_url + "&title=" + title + "&description=" + description + "&image=" + img_url;
				else if (which == 1)
					request_url = "https://www.facebook.com/sharer/sharer.php?m2w&s=100&p[title]=" + title + "&p[summary]=" + description + "&p[url]=" + target_url + "&p[images][0]=" + img_url;
				else
					return;
				
				Bundle b = new Bundle();
				b.putString(SocialActivity.value_type, SocialActivity.value_soc_share);
				b.putString(SocialActivity.value_url, request_url);
			    Intent intent = new Intent(_activity, SocialActivity.class);
			    intent.putExtras(b);
			    _activity.startActivity(intent);
			    
				//finish current activity
				_activity.finish();
			}
		};
		
		//create dialogue
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setTitle(R.string.share_title);
		builder.setItems(items, listener);
		builder.create().show();		
	}	
	
	
	/**
	 * The WebBridge subclass routes overlay requests back into the activity and the render core,
	 * and the bridge is kept in _web_bridge.
	 */
	public WebView createOverlayWebView()
	{
		//final web view
		final WebView web_view = new WebView(_activity);
		
		//set internal client
		web_view.setWebChromeClient(new WebChromeClient());
		web_view.setWebViewClient(new WebViewClient());
		
		//enable js
		web_view.getSettings().setJavaScriptEnabled(true);
		
		//disable overscroll
		web_view.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		//create web bridge
		_web_bridge = new WebBridge(_activity, web_view, _loader)
		{
			@Override
			protected void onSetOverlayWidth(int width)
			{
				_activity.setOverlayWidth(web_view, width);
			}
			
			@Override
			protected String getModelSize()
			{
				float dist = RenderCore.instance().getModelDistance();
				
				// Consecutive pairs are scanned for one whose dist range holds the current
				// distance. With dists 1, 2, 4 and a distance of 3, the pair (2,4) matches and
				// both of its sizes are returned. A distance of exactly 2 matches the earlier pair
				// first. A distance outside every range gets the first and last sizes.
				for (int i=0; i<Config.model_sizes.length-1; i++)
				{
					Config.ModelSize m1 = Config.model_sizes[i];
					Config.ModelSize m2 = Config.model_sizes[i+1];
					
					if ((dist >= m1.dist) && (dist <= m2.dist))
						return "" + m1.size + "," + m2.size;
				}
				
				return "" + Config.model_sizes[0].size + "," + Config.model_sizes[Config.model_sizes.length-1].size;
			}
			
			@Override
			protected void onArShow(String model_id, final String model_name)
			{
				//if model is not exist - do nothing
				if (!RenderCore.isModelExist(_activity, model_id))
					return;
				
				//close web layout
				Runnable func = new Runnable()
				{
					public void run()
					{
						//start loading
						_loader.start(Loader.web_background);
						
						//update model info
						_activity.showModelName(model_name);
						
						//close overlay
						_activity.hideOverlay();
					}
				};
				
				_activity.runOnUiThread(func);
				
			    //load new model
			    RenderCore.instance().loadModel(model_id, _loader);
			}
		};
		
		//keep pages loaded from file urls from reaching other origins
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			denyUniversalAccess(web_view);
		
		return web_view;
	}
	
	
	/**
	 * The "order" extra carries the current model id only when a model is active. The preview
	 * activity is then finished, so going back from WebActivity does not return here.
	 */
	public void startWebCore(boolean is_model_active)
	{
		//load web activity
		Intent intent = new Intent(_activity, WebActivity.class);
		
		//if model is active
		if (is_model_active)
		{
			//create arguments
			Bundle b = new Bundle();
			b.putString("order", _model_id);
			
			intent.putExtras(b);
		}
		
		//start web activity
		_activity.startActivity(intent);		
		
		//finish preview activity
		_activity.finish();
	}
	
	
	public boolean sensor_available()
	{
		//return sensor_available status
		return _sensor != null;
	}
	
	
	/**
	 * TargetApi only silences the lint API check; createOverlayWebView does the version test
	 * before calling.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void denyUniversalAccess(WebView web_view)
	{
		web_view.getSettings().setAllowUniversalAccessFromFileURLs(false);
	}
	
	
	//internal classes----------------------------
	private static class GestureListener extends GestureDetector.SimpleOnGestureListener 
	{
		/**
		 * distanceX is the old position minus the new one, so negating it follows the finger: a 10
		 * px drag to the right gives distanceX -10 and an offset of +10.
		 */
		@Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	    {
			RenderCore.instance().addModelOffset(-distanceX, -distanceY);
			
			return true;
	    }
	}
	
	
	/**
	 * Integrates gyroscope angular velocity into a unit camera direction that starts at (0,0,1)
	 * and sends it to the render core.
	 */
	private static class SensorListener implements SensorEventListener
	{
		//constants-----------------------------------
		private static final float threshold = 0.1f;
		
		
		//privates------------------------------------
		private long _timestamp			= 0;
		private float[] _vector			= new float[3];		
		/**
		 * The constructor stores the is_portrait value from enableFreeCameraMode here, and true
		 * selects the first mapping in onSensorChanged.
		 */
		private boolean _landscape      = false;
		
		
		//public methods------------------------------
		//constructor
		public SensorListener(boolean landscape)
		{
			//initial camera vector (0.0,0.0,1.0)
			_vector[0] = 0.0f;
			_vector[1] = 0.0f;
			_vector[2] = 1.0f;
			
			_landscape = landscape;
		}
		
		
		//implement
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
		}
		
		
		@Override
		public void onSensorChanged(SensorEvent event) 
		{
			// The first event only records its timestamp, because a time step needs two events.
			if (_timestamp == 0)
			{
				_timestamp = event.timestamp;				
				return;
			}
			
			//calculate delta time (convert to seconds)
			long t1 = event.timestamp;
			long t0 = _timestamp;
			// Event timestamps are in nanoseconds: 5,000,000 ns gives dt = 0.005 s.
			float dt = ((float)(t1 - t0)) / 1000000000.0f;
			
			_timestamp = event.timestamp;
			
			//get gyroscope angular speed
			float v1 = event.values[0];
			float v2 = event.values[1];
			float v3 = event.values[2];
			
			//calculate magnitude
			float magnitude = (float) Math.sqrt(v1*v1 + v2*v2 + v3*v3);
			
			//pass if magnitude too low
			if (magnitude <= threshold)
				return;
			
			//rotation vector
			float nx = v1 / magnitude;
			float ny = v2 / magnitude;
			float nz = v3 / magnitude;
			
			// A unit quaternion uses half the rotation angle: 0.5 rad/s over 0.02 s turns 0.01
			// rad, so alpha is 0.005.
			float alpha = magnitude * dt / 2.0f;
			float sin_alpha = (float) Math.sin(alpha);
			float cos_alpha = (float) Math.cos(alpha);
			
			//rotation vector (quaternion)
			float[] delta_rotation_vector = new float[4];
			delta_rotation_vector[0] = sin_alpha * nx;
			delta_rotation_vector[1] = sin_alpha * ny;
			delta_rotation_vector[2] = sin_alpha * nz;
			delta_rotation_vector[3] = cos_alpha;
			
			//rotation matrix
			float[] delta_rotation_matrix = new float[9];
			// The four values are x, y, z and then the scalar w, and the result is a row-major 3x3
			// matrix.
			SensorManager.getRotationMatrixFromVector(delta_rotation_matrix, delta_rotation_vector);
			
			//new vector
			float[] nv = new float[3];
			// Each component is one matrix row dotted with the old vector.
			nv[0] = _vector[0] * delta_rotation_matrix[0] + _vector[1] * delta_rotation_matrix[1] + _vector[2] * delta_rotation_matrix[2];
			nv[1] = _vector[0] * delta_rotation_matrix[3] + _vector[1] * delta_rotation_matrix[4] + _vector[2] * delta_rotation_matrix[5];
			nv[2] = _vector[0] * delta_rotation_matrix[6] + _vector[1] * delta_rotation_matrix[7] + _vector[2] * delta_rotation_matrix[8];
			_vector = nv;
			
			//normalize
			float vec_len = (float) Math.sqrt(_vector[0]*_vector[0] + _vector[1]*_vector[1] + _vector[2]*_vector[2]);
			// Renormalizing stops float rounding from slowly changing the vector's length over
			// many updates.
			_vector[0] /= vec_len;
			_vector[1] /= vec_len;
			_vector[2] /= vec_len;
			
			//update render core
			if (_landscape)
				RenderCore.instance().setFreeCameraVector(-_vector[0], _vector[1], _vector[2]);
			else
				RenderCore.instance().setFreeCameraVector(_vector[1], _vector[0], _vector[2]);
		}
	}
}
