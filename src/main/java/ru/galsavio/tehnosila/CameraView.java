/*
 * Shows the live camera preview on a SurfaceView and measures the field of view that the shown
 * preview actually covers. The call order is fixed: onResume opens the camera and starts the
 * preview, surfaceCreated attaches the camera to the surface, and each surfaceChanged stops the
 * preview, picks a preview size, restarts the preview and runs the creation callback.
 * createScreenshot arms a one-shot preview callback, and onPreviewFrame turns the next frame into
 * a Bitmap. onPause releases the camera, so every other call must fall between onResume and
 * onPause.
 */
package ru.galsavio.tehnosila;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraView extends SurfaceView
                        implements SurfaceHolder.Callback,
                        Camera.PreviewCallback
{
	private static final String log_tag = "java.CameraView";
	
	private float _fov_x = 0;
	private float _fov_y = 0;
	private int _width = 0;
	private int _height = 0;
	
	private Camera _camera = null;
	private boolean _preview_active = false;
	private Runnable _callback = null;
	private CallbackEvent<Bitmap> _screenshot_callback = null;
	
	/**
	 * The callback runs on every surfaceChanged, not just the first, so it must tolerate repeated
	 * calls.
	 */
	public CameraView(Context context, Runnable on_created_callback)
    {
        super(context);
        
        _callback = on_created_callback;
        
        getHolder().addCallback(this);
        // Push buffers are the surface type older Android versions require for a camera preview.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

	public void onResume()
	{
		Log.i(log_tag, "starting camera...");
		// Must come before surfaceCreated, which hands this camera the surface.
		_camera = Camera.open();
		startPreview();
	}

	public void onPause()
	{
		Log.i(log_tag, "stopping camera...");
		if (_camera != null) {
			if (_preview_active) {
				_camera.stopPreview();
			}
			
			_camera.release();
			_camera = null;
			// Cleared so that a later surfaceChanged does not call stopPreview on the released
			// camera.
			_preview_active = false;
		}
	}
	
	/**
	 * Needs an open camera. The request is served by the next preview frame, which disarms it in
	 * onPreviewFrame, so one call yields one Bitmap.
	 */
	public void createScreenshot(CallbackEvent<Bitmap> callback) {
		_camera.setPreviewCallback(this);
		_screenshot_callback = callback;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Log.i(log_tag, "creating screenshot");
	    if (data == null) {
	        Log.e(log_tag, "onPreviewFrame data is null");
	        return;
	    }
	    
	    // Unregistering first keeps later frames from producing more screenshots.
	    _camera.setPreviewCallback(null);

	    Size sz = camera.getParameters().getPreviewSize();

	    // NV21 is the camera's default preview format. The frame goes through a quality-100 JPEG
	    // because YuvImage offers no direct Bitmap conversion.
	    YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, sz.width, sz.height, null);
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    yuvimage.compressToJpeg(new Rect(0, 0, sz.width, sz.height), 100, baos);
	    byte[] jdata = baos.toByteArray();

	    Bitmap bitmap = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
	    _screenshot_callback.onEvent(bitmap);
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i(log_tag, "surface created");

		try {
			_camera.setPreviewDisplay(getHolder());
		}
		catch(IOException e) {
			// A failure is only logged, so the preview then has nowhere to draw.
			Log.e(log_tag, "setPreviewDisplay exception, msg:" + e.getMessage());
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i(log_tag, "surface destroyed");
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.i(log_tag, "surface changed, width:" + width + " height:" + height);
		if (_preview_active) {
			_camera.stopPreview();
		}

		configPreview(width, height);
		startPreview();
		// Runs after the restart, so the getters already return the new size and field of view.
		_callback.run();
	}
	
	private void configPreview(int width, int height)
	{
		if (_camera != null && getHolder().getSurface() != null) {
			
			Camera.Parameters params = _camera.getParameters();
			
			Size size = null;
			// Picks the largest-area supported size that fits within the surface. For an 800x480
			// surface with 1280x720, 800x480 and 640x480 supported, 800x480 wins. If nothing fits,
			// the method returns early and the previous size and field of view stay in place.
			for (Size s : params.getSupportedPreviewSizes()) {
				
				if (s.width <= width && s.height <= height) {
					if (size != null) {
						if (s.width * s.height > size.width * size.height) {
							size = s;
						}
					}
					else
						size = s;
				}
			}
			
			if (size == null) {
				Log.e(log_tag, "can't get any good preview size");
				return;
			}
	 		 
			_width = size.width;
			_height = size.height;
			
			_fov_x = params.getHorizontalViewAngle();
			_fov_y = params.getVerticalViewAngle();
			Log.i(log_tag, "original camera fov, x:" + _fov_x + " y:" + _fov_y);
			
			
			size = params.getPictureSize();
			Log.i(log_tag, "original camera picture size, width:" + size.width + " height:" + size.height);
			// The reported view angles describe the picture size. The picture's aspect is scaled
			// to cover the preview, and the axis that overflows has its angle reduced.
			float aspect = (float)size.width / size.height;
			
			size.width = _width;
			size.height = (int)(_width / aspect);
			// With a 4:3 picture and an 800x480 preview the size becomes 800x600. With a 16:9
			// picture and a 640x480 preview, 640x360 is too short, so it becomes 853x480.
			if (size.height < _height) {
				size.height = _height;
				size.width = (int)(_height * aspect);
			}
			
			// default params - "fov for picture", so lets scale it to "fov for preview"
			if (size.height > _height) {
				// In the 800x600 case the factor is 1-(1-480/600)*0.5 = 0.9 of the vertical angle.
				// When the aspects match, the else branch applies with a factor of exactly 1.
				_fov_y -= _fov_y * ((1.0f - (float)_height / size.height) * 0.5f);
			}
			else {
				// In the 853x480 case the horizontal angle becomes 1-(1-640/853)*0.5 ≈ 0.875 of
				// the original.
				_fov_x -= _fov_x * ((1.0f - (float)_width / size.width) * 0.5f);
			}
			
			Log.i(log_tag, "fixed camera fov, x:" + _fov_x + " y:" + _fov_y);
			Log.i(log_tag, "camera preview size, width:" + _width + " height:" + _height);

			params.setPreviewSize(_width, _height);
			_camera.setParameters(params);
		}
		else
			Log.e(log_tag, "configPreview initialization error");
	}
	
	private void startPreview()
	{
        _camera.startPreview();
        _preview_active = true;
	}
	
	/**
	 * These stay zero until a configPreview call finds a fitting size.
	 */
	public float getFovX()		{ return _fov_x; }
	public float getFovY()		{ return _fov_y; }
	public int getPreviewWidth() 	{ return _width; }
	public int getPreviewHeight() 	{ return _height; }
}
