/*
 * Android screen for a live preview that stacks a GL view and a camera view in one frame and
 * routes button touches, seek-bar moves and screen touches to a PreviewCore built from the
 * intent's id and name extras. Both views report creation through callbacks that set a flag each,
 * and the core gets the views only once both flags are set. Pausing destroys the render device and
 * drops the GL view, and resuming rebuilds it in the same stacking order. Overlay, help and
 * distance-label views are added, moved or removed inside the ar_view layout at runtime.
 */
package ru.galsavio.tehnosila;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VerticalSeekBar;

import com.google.analytics.tracking.android.EasyTracker;

public class PreviewActivity extends Activity
{
	private SeekBar _seek_bar = null;
	private PreviewCore _core = null;
	private FrameLayout _frame = null;
	private LinearLayout _overlay = null;
	
	private GLView 		_gl_view = null;
	private boolean		_gl_view_active = false;
	
	private CameraView	_camera_view = null;
	private boolean		_camera_view_active = false;
    
	/**
	 * Maps ACTION_DOWN to on_down and ACTION_UP to on_up, both empty unless overridden, and
	 * returns true for those two so the view keeps getting the rest of the gesture, including the
	 * UP after a DOWN. Every other action returns false.
	 */
	private class OnTouch implements View.OnTouchListener
	{	
		@Override
		public boolean onTouch (View v, MotionEvent event)
		{
			boolean consumed = true;
			
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				on_down();
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				on_up();
			}
			else
			{
				consumed = false;
			}
				
			return consumed;
		}
		
		public void	on_down () {}
	
		public void	on_up () {}
	};
		
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ar_layout);
       
        // Without extras both id and name fall back to "00000".
        Bundle extras = getIntent().getExtras();
		String model_id;
		
		if (extras != null)
		{
			model_id = extras.getString("id");
		}
		else
		{
			model_id = "00000";
		}
		
		String name;
		
		if (extras != null)
		{
			name = extras.getString("name");
		}
		else
		{
			name = "00000";
		}
		
		_core = new PreviewCore(this, model_id, name);
		
		// Each Runnable only sets its view's flag; onViewCreated hands the views to the core when
		// the second one arrives, in whichever order they come.
		_gl_view = new GLView(this, new Runnable() { public void run() { onGlViewCreated(); } } );
		_camera_view = new CameraView(this, new Runnable() { public void run() { onCameraViewCreated(); } });
		
		_frame = (FrameLayout)findViewById(R.id.preview);
		// GL view first, camera view second: FrameLayout draws later children over earlier ones,
		// so the camera view sits on top. onResume keeps this order when it rebuilds.
		_frame.addView(_gl_view, new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		_frame.addView(_camera_view, new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		if (!_core.sensor_available())
		{
			findViewById(R.id.free_camera).setVisibility(View.INVISIBLE);
		}
		
		// Free camera mode lasts only while the button is held: on for DOWN, off for UP.
		class OnFreeCameraTouch extends OnTouch
		{	
			public void	on_down ()
			{
				_core.enableFreeCameraMode(true);
			}
			
			public void	on_up ()
			{
				_core.enableFreeCameraMode(false);
			};
		};
		
		// The sign is -1 for the left button and 1 for the right. Releasing resets it to 0, so
		// rotation runs only while a button is held.
		class OnRotationTouch extends OnTouch
		{
			private int _sign;
			
			public OnRotationTouch(int sign)
			{
				_sign = sign;
			}
			
			public void	on_down ()
			{
				_core.setModelRotationSign(_sign);
			}
			
			public void	on_up ()
			{
				_core.setModelRotationSign(0);
			}
		};
		
		findViewById(R.id.free_camera).setOnTouchListener(new OnFreeCameraTouch());
		findViewById(R.id.rotate_left).setOnTouchListener(new OnRotationTouch(-1));
		findViewById(R.id.rotate_right).setOnTouchListener(new OnRotationTouch(1));
		
		OnTouch on_return_touch = new OnTouch()
		{
			public void	on_down ()
			{
				_core.startWebCore(false);
			}
		};
		
		findViewById(R.id.back).setOnTouchListener(on_return_touch);
		
		OnTouch on_buy_touch = new OnTouch()
		{
			public void	on_down ()
			{
				_core.startWebCore(true);
			}
		};
		
		findViewById(R.id.buy).setOnTouchListener(on_buy_touch);
		
		OnTouch on_share_touch = new OnTouch()
		{
			public void	on_down ()
			{
				_core.createScreenshot(findViewById(R.id.ar_view));
			}
		};
		
		findViewById(R.id.share).setOnTouchListener(on_share_touch);
		
		OnTouch on_help_touch = new OnTouch()
		{
			public void	on_down ()
			{
				showHelp();
			}
		};
		
		findViewById(R.id.help).setOnTouchListener(on_help_touch);
		
		OnTouch on_show_overlay_touch = new OnTouch()
		{
			public void	on_down ()
			{
				showOverlay();
			}
		};
		
		findViewById(R.id.show_block_btn).setOnTouchListener(on_show_overlay_touch);
		findViewById(R.id.panel_img).setOnTouchListener(on_show_overlay_touch);
		
		SeekBar.OnSeekBarChangeListener on_seek_bar_scroll = new SeekBar.OnSeekBarChangeListener()
		{		
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// do nothing
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// do nothing
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Progress is normalised to 0..1 before it reaches the core, e.g. progress 25 of
				// max 100 gives 0.25. The label block is then moved to follow the thumb.
				_core.onSeekBarScroll((float)progress / seekBar.getMax());
				
				updateDistanceContainer();
			}
		};
		
		_seek_bar = (SeekBar)findViewById(R.id.seek_bar);
		_seek_bar.setOnSeekBarChangeListener(on_seek_bar_scroll);
		
		final RelativeLayout view = (RelativeLayout)findViewById(R.id.ar_view);
		
		// Runs once after the first layout pass, when the bar, block and parent have real sizes,
		// to place the distance block. It then removes itself. API 16 renamed the removal method,
		// and older versions only have removeGlobalOnLayoutListener.
		ViewTreeObserver.OnGlobalLayoutListener on_global_layout = new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{	
				updateDistanceContainer();
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		        {
		        	removeGlobalLayoutListener(view, this);
		        }
		        else
		        {
		        	view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        }
			}
		};
		
		view.getViewTreeObserver().addOnGlobalLayoutListener(on_global_layout);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener)
	{
		view.getViewTreeObserver().removeOnGlobalLayoutListener (listener);
	}
	
	@Override
    public void onStart()
    {
	    super.onStart();
	    // Analytics start and stop are paired with onStart and onStop.
	    EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop()
    {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
    }
    
    @Override
	protected void onPause()
	{
		super.onPause();
		
		_core.onPause();
		_camera_view.onPause();
		
		// The render device is destroyed and the GL view dropped on every pause. The null field is
		// what tells onResume to build a fresh view.
		if (_gl_view != null)
		{
			RenderCore.instance().destroyDevice();
			
			_frame.removeView(_gl_view);
			_gl_view = null;
		}
		
		// Both flags are cleared so the core gets onViewsCreated again only after both views
		// report creation anew.
		_gl_view_active = false;
		_camera_view_active = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		_core.onResume();
		_camera_view.onResume();
		
		Runnable on_gl = new Runnable()
		{
			@Override
			public void run()
			{
				onGlViewCreated();
			}
		};
		
		// Only true after a pause; on first start the view from onCreate is kept. The camera view
		// is removed and re-added after the new GL view so it stays on top.
		if (_gl_view == null)
		{	
			_frame.removeView(_camera_view);
			
			_gl_view = new GLView(this, on_gl);
			_frame.addView(_gl_view, new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			_frame.addView(_camera_view, new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
			_gl_view.onResume();
		}
	}
   
	public boolean onTouchEvent (MotionEvent event)
    {
		// Every touch that reaches the activity goes to the core first, then to default handling.
		_core.onTouchEvent(event);
    	
		return super.onTouchEvent(event);
    }
	
	private void onGlViewCreated()
	{
		_gl_view_active = true;
		onViewCreated();
	}
	
	private void onCameraViewCreated()
	{
		_camera_view_active = true;
		onViewCreated();
	}
	
	private void onViewCreated()
	{
		if (_gl_view_active && _camera_view_active)
		{
			_core.onViewsCreated(_gl_view, _camera_view);
		}
	}
	
	private void updateDistanceContainer()
	{
		LinearLayout block = (LinearLayout)findViewById(R.id.show_block);
		VerticalSeekBar bar = (VerticalSeekBar)findViewById(R.id.seek_bar);
		ImageButton back_img = (ImageButton)findViewById(R.id.back);
		
		// The bar's maximum is drawn at its top, so the offset from the bar's top is inverted,
		// e.g. progress 30 of max 100 on a 400 px bar gives (1 - 0.3) * 400 = 280.
		float val = (1.0f - (float)bar.getProgress() / (float)bar.getMax()) * bar.getHeight();
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)block.getLayoutParams();
		
		RelativeLayout parent = (RelativeLayout)findViewById(R.id.ar_view);
		
		// The block is centred on the thumb and kept above the parent's bottom edge. The max on
		// the next line is applied last, so staying below the back button wins when the two bounds
		// conflict.
		params.topMargin = Math.min(bar.getTop() + (int)val - block.getHeight() / 2, parent.getHeight() - block.getHeight());
		params.topMargin = Math.max(params.topMargin, back_img.getTop() + back_img.getHeight());
		
		block.setLayoutParams(params);
		
		float dist = RenderCore.instance().getModelDistance();
		
		TextView distance_text = (TextView)findViewById(R.id.show_block_text);
		// One decimal place, e.g. 2.345 shows as "2.3" with the metre suffix. The separator
		// follows the default locale.
		distance_text.setText(String.format("%.1f", dist) + " м");
	}
	
	/**
	 * Builds a strip aligned to the parent's right edge: the panel image button, then the core's
	 * web view at zero width until setOverlayWidth sizes it. The distance block is hidden while
	 * the strip is shown. Each call creates a new strip and replaces _overlay.
	 */
	public void showOverlay()
	{
		RelativeLayout view = (RelativeLayout)findViewById(R.id.ar_view);
		
		_overlay = new LinearLayout(this);
		RelativeLayout.LayoutParams relative_params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		relative_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
		_overlay.setLayoutParams(relative_params);
		
		ImageButton img = new ImageButton(this);
		LinearLayout.LayoutParams linear_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		View.OnTouchListener on_touch = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean consumed = true;
				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Returning false on DOWN after hiding ends the gesture for this button. All
					// other actions return true.
					hideOverlay();
					consumed = false;
				}
				
				return consumed;
			}
		};
		
		img.setBackgroundDrawable(getResources().getDrawable(R.drawable.ar_panel));
		img.setLayoutParams(linear_params);
		img.setOnTouchListener(on_touch);
		_overlay.addView(img);
		
		WebView web_view = _core.createOverlayWebView();
		
		LinearLayout.LayoutParams web_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		
		web_view.setLayoutParams(web_params);
		web_view.loadUrl(Config.web_local_overlay_url);
		
		_overlay.addView(web_view);
		
		view.addView(_overlay);
		
		findViewById(R.id.show_block).setVisibility(View.INVISIBLE);
	}
	
	public void hideOverlay()
	{
		// No-op when no overlay is shown. Otherwise it clears the children, detaches the strip and
		// shows the distance block again.
		if (_overlay != null)
		{
			ViewGroup parent = (ViewGroup)_overlay.getParent();
			
			_overlay.removeAllViews();
			
			parent.removeView(_overlay);
			
			_overlay = null;
			
			findViewById(R.id.show_block).setVisibility(View.VISIBLE);
		}
	}
	
	public void showArrows()
	{
		findViewById(R.id.move_arrows).setVisibility(View.VISIBLE);
	}
	
	public void hideArrows()
	{
		findViewById(R.id.move_arrows).setVisibility(View.INVISIBLE);
	}
		
	/**
	 * Covers ar_view with a white layout holding the help image centred and scaled down to fit. A
	 * DOWN anywhere on it removes it.
	 */
	private void showHelp()
	{
		final RelativeLayout parent = (RelativeLayout)findViewById(R.id.ar_view);
		
		final RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		layout.setBackgroundColor(Color.WHITE);
		layout.setLayoutParams(params);
		
		ImageView view = new ImageView(this);
		
		BitmapDrawable bitmap = (BitmapDrawable)getResources().getDrawable(R.drawable.help_screen);
		
		int width = bitmap.getBitmap().getWidth();
		int height = bitmap.getBitmap().getHeight();
		
		float aspect = (float)width / height;
		
		// shrink the help image to fit the parent while keeping its aspect ratio
		if (width > parent.getWidth())
		{
			width = parent.getWidth();
			height = (int)(width / aspect);
		}
		
		if (height > parent.getHeight())
		{
			height = parent.getHeight();
			width = (int)(height * aspect);
		}
		
		RelativeLayout.LayoutParams image_params = new RelativeLayout.LayoutParams(width, height);
		
		image_params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		view.setBackgroundDrawable(bitmap);
		view.setLayoutParams(image_params);
		
		View.OnTouchListener on_touch = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean consumed = true;
				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					layout.removeAllViews();
					parent.removeView(layout);
					consumed = false;
				}
				
				return consumed;
			}
		};
		
		layout.setOnTouchListener(on_touch);
		
		layout.addView(view);
		
		parent.addView(layout);
	}
	
	/**
	 * Captures _overlay at call time and does nothing when no overlay is shown. The resize is
	 * posted with runOnUiThread, so the caller may be on any thread.
	 */
	public void setOverlayWidth(final WebView web_view, int width)
	{
		final LinearLayout overlay = _overlay;
		
		if (overlay != null)
		{
			Runnable func = new Runnable()
			{
				@Override
				public void run()
				{
					RelativeLayout view = (RelativeLayout)findViewById(R.id.ar_view);
					
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)web_view.getLayoutParams();
					
					// The web view width is the ar_view width times Config.overlay_size_ratio,
					// truncated to int.
					params.width = (int)(view.getWidth() * Config.overlay_size_ratio);
					
					web_view.setLayoutParams(params);
					
					overlay.refreshDrawableState();
				}
			};
			
			runOnUiThread(func);
		}
	}
	
	public void showModelName(String model_name)
	{
		TextView text_view = (TextView)findViewById(R.id.model_name);
		
		// Text is the prefix string resource, a space, then the model name.
		text_view.setText(getResources().getString(R.string.model_name_prefix) + " " + model_name);
	}
}
