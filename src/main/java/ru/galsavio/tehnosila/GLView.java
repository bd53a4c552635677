/*
 * Provides a transparent OpenGL ES 2 surface whose renderer passes surface creation, resizing and
 * per-frame updates to the RenderCore singleton. The config chooser first asks EGL for a 2-sample
 * multisampled format and falls back to one without samples. Screenshots are requested from any
 * thread through createScreenshot and served on the GL thread at the end of the next drawn frame,
 * which reads the framebuffer back into a Bitmap.
 */
package ru.galsavio.tehnosila;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class GLView extends GLSurfaceView {
	private final static String log_tag = "java.GLView";
	private final static int opengl_ver = 2;
	
	private static class GLConfigChooser implements GLSurfaceView.EGLConfigChooser
	{
		private static final String log_tag = "java.opengl";		
		private static final int format_r = 5;
		private static final int format_g = 6;
		private static final int format_b = 5;
		private static final int format_a = 5;
		private static final int format_d = 16;
				
	    /**
	     * First counts matching configs by passing a null array, then fetches them into an array
	     * of that size and returns the first. Any EGL failure throws an Error on the GL thread.
	     */
	    @Override
	    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	    {
	    	// trying to enable antialiasing
	    	int[] config_src = new int[] {    
	    			EGL10.EGL_RED_SIZE, format_r,
	    			EGL10.EGL_GREEN_SIZE, format_g,
	    			EGL10.EGL_BLUE_SIZE, format_b,
	    			EGL10.EGL_ALPHA_SIZE, format_a,
	    			EGL10.EGL_DEPTH_SIZE, format_d,
	    			EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
	                EGL10.EGL_SAMPLE_BUFFERS, 1,
	                EGL10.EGL_SAMPLES, 2,                
	    			EGL10.EGL_NONE
	    	};
	    	
	        int[] num_config = new int[1];
	        if (!egl.eglChooseConfig(display, config_src, null, 0, num_config)) 
	            throw new Error("eglChooseConfig with AA failed");
	
	        // No multisampled config exists, so the search is repeated without the sample
	        // attributes.
	        if (num_config[0] <= 0) {
	        	// antialiasing disabled
		    	config_src = new int[] {
		    			EGL10.EGL_RED_SIZE, format_r,
		    			EGL10.EGL_GREEN_SIZE, format_g,
		    			EGL10.EGL_BLUE_SIZE, format_b,
		    			EGL10.EGL_ALPHA_SIZE, format_a,
		    			EGL10.EGL_DEPTH_SIZE, format_d,
		    			EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
		    			EGL10.EGL_NONE
		    	};
		        if (!egl.eglChooseConfig(display, config_src, null, 0, num_config)) 
		            throw new Error("eglChooseConfig without AA failed");
		        
		        Log.i(log_tag, "Antialiasing is off");
	        }
	        else {
	        	Log.i(log_tag, "Antialiasing is on");
	        }

	        if (num_config[0] <= 0)
	        	throw new Error("can't find any good config");

	        EGLConfig[] configs = new EGLConfig[num_config[0]];
	        if (!egl.eglChooseConfig(display, config_src, configs, num_config[0], num_config))
	            throw new Error("eglChooseConfig failed, when getting matched configs");
	        
	        if (num_config[0] <= 0)
	        	throw new Error("can't find any good config list");

	        return configs[0];
	    }    
	}
	
	private static class GLRender implements GLSurfaceView.Renderer
	{
		/**
		 * Set by onSurfaceChanged and used to size the readback buffers, so a screenshot needs at
		 * least one surface change first.
		 */
		private int _width = 0;
		private int _height = 0;
		private Runnable _callback = null;
		private GLSurfaceView _view = null;
		private CallbackEvent<Bitmap> _screenshot_callback = null;
		
		public GLRender(GLSurfaceView view, Runnable on_created_callback) {
			_view = view;
			_callback = on_created_callback;
		}
		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			
			if (!RenderCore.instance().createDevice(_view)){
				throw new Error("GLView error, createDevice - failed");
			}
			
			// Renderer methods run on the GL thread, so the callback does too.
			_callback.run();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			
			_width = width;
			_height = height;
			RenderCore.instance().resizeViewport(width, height);
		}

		@SuppressLint("NewApi")
		@Override
		public void onDrawFrame(GL10 gl) {
			
			// Drawing happens before the readback, so the screenshot contains this frame.
			RenderCore.instance().update();
			
			if (_screenshot_callback != null) {
				
				Log.i(log_tag, "creating screenshot");
				int[] pixels = new int[_width * _height];
	            int[] tmp = new int[_width * _height];
				IntBuffer bb = IntBuffer.wrap(pixels);
				
	            bb.position(0);
	            // The RGBA bytes, read as little-endian ints, come out as 0xAABBGGRR, while Bitmap
	            // expects 0xAARRGGBB.
	            gl.glReadPixels(0, 0, _width, _height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
	            int pix = 0;
	            
	            // swap red and blue channels and flip vertically
	            for (int y = 0; y < _height; ++y)
	            	for (int x = 0; x < _width; ++x) {
	            		pix = pixels[y * _width + x];
	            		int blue = (pix >> 16) & 0xFF;
	            		int red = (pix << 16) & 0x00FF0000;
	            		// Swaps bits 0–7 with bits 16–23. For example 0xFF0000FF (opaque red as
	            		// read) becomes 0xFF000000 | 0x00FF0000 | 0x00 = 0xFFFF0000. The row goes
	            		// to height-y-1 because GL rows start at the bottom.
	            		int final_pixel = (pix & ~0x00FF00FF) | red | blue;
	            		tmp[(_height - y - 1) * _width + x] = final_pixel;              
	            }
	            
			    Bitmap bitmap = Bitmap.createBitmap(tmp, _width, _height, Bitmap.Config.ARGB_8888);
				_screenshot_callback.onEvent(bitmap);
				// Cleared so that only one frame is captured per request.
				_screenshot_callback = null;
			}
		}
		
		public void createScreenshot(CallbackEvent<Bitmap> callback) {
			_screenshot_callback = callback;
		}
	}
	
	private GLRender _renderer;
	
	public GLView(Context context, Runnable on_created_callback) {
		super(context);
		Log.i(log_tag, "creating context");
		// Transparency lets the camera view underneath show through the GL content.
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		setEGLContextClientVersion(opengl_ver);
		setEGLConfigChooser(new GLConfigChooser());
		_renderer = new GLRender(this, on_created_callback);
		// GLSurfaceView rejects version and config-chooser changes after setRenderer, so those
		// calls must come first.
		setRenderer(_renderer);
	}
	
	public void createScreenshot(CallbackEvent<Bitmap> callback) {
		_renderer.createScreenshot(callback);
	}
}
