/*
 * Shows a full-screen loading overlay with a centered spinner over an Activity and removes it with
 * a fade. start and stop may be called from any thread and hand the work to the UI thread. The
 * _layout field is the overlay's state: non-null from ui_start until the fade-out animation ends.
 */
package ru.galsavio.tehnosila;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class Loader
{
	/**
	 * ARGB background colors for start, an opaque one and a half-transparent one.
	 */
	public static final int native_background = 0xFFFFFFFF;
	public static final int web_background = 0x7F000000;
	
    private static final String log_tag = "java.LoaderAnimation";
    
    private Activity _activity = null;
    private RelativeLayout _layout = null;

    public Loader(Activity activity)
    {
        _activity = activity;
    }

    public void start(final int color)
    {
        // While the splash is showing, no overlay is created at all.
        if (!WebActivity.isSplash()) {
            Log.v(log_tag, "loader.start");
            Runnable func = new Runnable()
            {
                public void run()
                {
                    ui_start(color);
                }
            };
            _activity.runOnUiThread(func);
        }
    }

    public void stop()
    {
        Log.v(log_tag, "loader.stop");
        Runnable func = new Runnable()
        {
            public void run()
            {
                ui_stop();
            }
        };
        _activity.runOnUiThread(func);
    }

    /**
     * A second start while an overlay exists only logs a warning, and the existing overlay keeps
     * its color.
     */
    private void ui_start(int color)
    {
        if (_layout != null) {
            Log.w(log_tag, "layout already exist");
        }
        else {
            _layout = new RelativeLayout(_activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            		RelativeLayout.LayoutParams.MATCH_PARENT,
            		RelativeLayout.LayoutParams.MATCH_PARENT);
            
            // Being clickable makes the overlay absorb touches meant for the views beneath it.
            _layout.setClickable(true);
            _layout.setLayoutParams(params);
            _layout.setBackgroundColor(color);
            
            ProgressBar progress = new ProgressBar(_activity);
            RelativeLayout.LayoutParams progress_params = new RelativeLayout.LayoutParams(
            		RelativeLayout.LayoutParams.WRAP_CONTENT,
            		RelativeLayout.LayoutParams.WRAP_CONTENT);
            progress_params.addRule(RelativeLayout.CENTER_IN_PARENT);
            progress.setLayoutParams(progress_params);
            _layout.addView(progress);
            
            _activity.addContentView(_layout,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
    
    private	void ui_stop()
    {
        if (_layout == null) {
            Log.w(log_tag, "layout doesn't exist");
        }
        else {
            // _layout stays set until the fade ends, so active() keeps returning true during the
            // fade.
            Animation anim = AnimationUtils.loadAnimation(_activity, R.anim.loader_fade);
            anim.setAnimationListener(new AnimationEndListener(this));
            _layout.startAnimation(anim);
        }
    }
    
    /**
     * True from ui_start until the fade-out completes, not from the moment stop is called.
     */
    public boolean active()
    {
        return (_layout != null);
    }
    
    /**
     * Detaches the overlay from the content view it was added to and clears _layout so that a
     * later start can create a new one.
     */
    private void onAnimationEnd() // work on UI thread
    {
        _layout.removeAllViews();
        ViewGroup view = (ViewGroup) _layout.getParent();
        view.removeView(_layout);
        _layout = null;
    }

    /**
     * Static nested class that holds the Loader explicitly and forwards only the animation end to
     * it.
     */
    private static class AnimationEndListener implements Animation.AnimationListener
    {
        private Loader _loader;

        public AnimationEndListener(Loader loader)
        {
            _loader = loader;
        }

        public void onAnimationStart(Animation anim)
        {
        }

        public void onAnimationEnd(Animation anim) // work on UI thread
        {
            _loader.onAnimationEnd();
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }
    }
}
