/*
 * Wraps a native renderer from the core library behind a process-wide singleton. Most setters put
 * their arguments into a Runnable and queue it on the GLSurfaceView's GL thread, so native state
 * changes run there in queue order; destroyDevice also blocks until its call has run. Model
 * loading reads an XML config, the OBJ bytes and a texture from assets on a background AsyncTask,
 * then hands the buffers to native code on the GL thread and stops the given Loader.
 * create_instance must run first, and createDevice must set the view before any queued call.
 */
package ru.galsavio.tehnosila;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RenderCore
{
	/**
	 * Native entry points in the core library; apart from nativeCreateDevice, nativeStart and
	 * nativeGetModelDistance, the Java wrappers below call them only from Runnables queued on the
	 * GL thread.
	 */
	private native boolean nativeCreateDevice();
	private native void nativeDestroyDevice();
	private native boolean nativeResizeViewport(int width, int height);
	private native boolean nativeStart();
	private native boolean nativeUpdate(int dt);
	private native void nativeSetCameraParams(int preview_width, int preview_height, float fov_x, float fov_y);
	private native boolean nativeLoadModel(byte[] obj_data, byte[] tex_data, int tex_width, int tex_height);
	private native void nativeSetModelDistance(float value);
	private native void nativeAddModelOffset(float dx, float dy);
	private native void nativeSetModelRotationSign(int s);
	private native void nativeSetFreeCameraMode(boolean enabled);
	private native void nativeSetFreeCameraVector(float x, float y, float z);
	private native float nativeGetModelDistance();
	
	// ---------------------------------------------------------------------------------------------------
	
	public boolean createDevice(GLSurfaceView gl_view)
	{
		// Stores the view first so that later queued calls have a target; nativeCreateDevice
		// itself runs on the calling thread, not through the queue.
		_gl_view = gl_view;
		return nativeCreateDevice();
	}
	
	// ---------------------------------------------------------------------------------------------------	
	
	public void destroyDevice()
	{
		// A one-count latch lets the caller block until the Runnable has counted it down on the GL
		// thread.
		final CountDownLatch done = new CountDownLatch(1);
		Runnable func = new Runnable()
		{ 
			public void run()
			{
				nativeDestroyDevice();
				done.countDown();
			}
		};
		_gl_view.queueEvent(func);
		
		// Waits for the GL thread: a view dropped right after this call stops its thread, and a
		// queued call that has not run by then never runs.
		try
		{
			done.await();
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so callers can still see it; in this case the method
			// returns without waiting for the destroy to finish.
			Thread.currentThread().interrupt();
		}
	}
	
	// ---------------------------------------------------------------------------------------------------	
	
	public void resizeViewport(int width, int height)
	{
		// The Runnable captures width and height, so the resize applies with these values whenever
		// the GL thread reaches it, after any calls queued earlier.
		Runnable func = new Runnable()
		{ 
			public void run()
			{
				nativeResizeViewport(width, height);
			}
		};
		_gl_view.queueEvent(func);
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public void setCameraParams(int preview_width, int preview_height, float fov_x, float fov_y)
	{
		Runnable func = new Runnable()
		{ 
			public void run()
			{
				nativeSetCameraParams(preview_width, preview_height, fov_x, fov_y);
			}
		};
		_gl_view.queueEvent(func);
	}
	
	// --------------------------------------------------------------------------------------------------	
	
	public void update()
	{
		// A zero _prev_time marks the first update; setting it to now makes the first dt 0 instead
		// of the whole epoch time.
		if (_prev_time == 0)
			_prev_time = System.currentTimeMillis();
		
		long t = System.currentTimeMillis();
		// Elapsed milliseconds are measured on the caller's thread at call time, not when the GL
		// thread runs the Runnable; calls at t=1000 and t=1016 queue dt=16.
		final long dt = t - _prev_time;
		_prev_time = t;
		
		Runnable func = new Runnable()
		{ 
			public void run()
			{
				nativeUpdate((int)dt);
			}
		};
		_gl_view.queueEvent(func);
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public void loadModel(String model_id, final Loader loader) 
	{
		// Moves the blocking asset reads off the caller's thread; the task returns nothing, and
		// completion is signalled only through loader.stop() on the GL thread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... unused) 
			{
				syncLoadModel(model_id, loader);
				return(null);
			}	
		};
		task.execute();
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	private void syncLoadModel(String model_id, final Loader loader)
	{
		// The steps run in sequence on the background thread: look up file names, read OBJ bytes,
		// then decode the texture. Any failure ends in logging and returning without touching
		// native state, so the Loader is then not stopped.
		Log.i(log_tag, "loading model, id:" + model_id);
		
		//
		// read model and texture filenames from XML config using model_id
		// If model not found - stop operation
		//

		String obj_file;
		String tex_file;
		
		try
		{
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = f.newDocumentBuilder();
    		
            InputStream is = _context.getAssets().open(Config.models_path + "/" + Config.models_config);
            Document doc = builder.parse(is);
            doc.getDocumentElement().normalize();
            is.close();
            
            // The config names each model's element "id_" followed by the model id; the first
            // match supplies the model and texture file names, relative to Config.models_path.
            NodeList node_list = doc.getElementsByTagName("id_" + model_id);
            
            if (node_list.getLength() == 0)
            {
            	Log.e(log_tag, "can't find model:" + model_id);
            	return;
            }
            
            Node node = node_list.item(0);
            Element e = (Element)node;
            obj_file = e.getAttribute("model");
            tex_file = e.getAttribute("texture");
		}
		catch (Exception e)
		{
			// Any parse or asset error stops the load here; obj_file and tex_file are still
			// unassigned at that point, which is why this branch has to return.
			Log.e(log_tag, "XML error," + e.getMessage());
			return;
		}
		
		//
		// load model to RAM
		//
		
		byte[] obj_data = null;
		
		try
		{
			Log.i(log_tag, "loading obj-file:" + obj_file);
			
			InputStream istream = _context.getAssets().open(Config.models_path + "/" + obj_file);
			obj_data = new byte[istream.available()];
			istream.read(obj_data);
			istream.close();
			
			Log.i(log_tag, "loading obj-file...ok");
		}
		catch (Exception e)
		{
			// On failure obj_data stays null; the texture is still decoded before the null check
			// below rejects the model.
			Log.e(log_tag, e.getMessage());
			Log.e(log_tag, "loading obj-file...failed");
		}
		
		//
		// load texture to RAM
		//
		
		byte[] tex_data = null;
		int tex_width = 0;
		int tex_height = 0;
		
		try
		{
			Log.i(log_tag, "loading texture:" + tex_file);
			
			InputStream istream = _context.getAssets().open(Config.models_path + "/" + tex_file);
			Bitmap bitmap = BitmapFactory.decodeStream(istream);
			
			tex_width = bitmap.getWidth();
			tex_height = bitmap.getHeight();
			// Packed RGB, 3 bytes per pixel in row-major order with alpha dropped; a 2x2 bitmap
			// gives 12 bytes.
			tex_data = new byte[tex_width * tex_height * 3];
			
			for (int y = 0; y < bitmap.getHeight(); y++)
				for (int x = 0; x < bitmap.getWidth(); x++)
				{
					int pixel = bitmap.getPixel(x, y);
					{
						// Pixel (x, y) starts at byte (y * width + x) * 3, so in a 2x2 bitmap (1,
						// 1) starts at 9. An ARGB value 0xFF336699 becomes 0x33, 0x66, 0x99.
						tex_data[(y * tex_width + x) * 3 + 0] = (byte)((pixel >> 16) & 0xFF);
						tex_data[(y * tex_width + x) * 3 + 1] = (byte)((pixel >> 8) & 0xFF);
						tex_data[(y * tex_width + x) * 3 + 2] = (byte)((pixel >> 0) & 0xFF);
					}
				}
				
			istream.close();
			// recycle frees the bitmap's pixel memory right away; tex_data already holds its own
			// copy.
			bitmap.recycle();
			
			Log.i(log_tag, "loading texture...ok");
		}
		catch (Exception e)
		{
			// A null bitmap from decodeStream fails at getWidth and is handled like any other
			// failure, leaving tex_data null.
			Log.e(log_tag, e.getMessage());
			Log.e(log_tag, "loading texture...failed");
		}
		
		//
		// synchronize OBJ and texture on GLThread
		//
		
		if (obj_data == null || tex_data == null)
			Log.e(log_tag, "loading model...failed");
		else
		{
			// Final copies are needed because the anonymous Runnable can capture only effectively
			// final locals, and obj_data, tex_data and the sizes were reassigned above.
			final byte[] gl_obj_data = obj_data;
			final byte[] gl_tex_data = tex_data;
			final int gl_tex_width = tex_width;
			final int gl_tex_height = tex_height;
			
			Runnable func = new Runnable()
			{ 
				public void run()
				{
					// A false result throws an Error on the GL thread, so the success log and
					// loader.stop() are reached only after a successful native load.
					if (!nativeLoadModel(gl_obj_data, gl_tex_data, gl_tex_width, gl_tex_height))
						throw new Error("Model loading error");
					
					Log.i(log_tag, "loading model...ok");
					
					// loader.stop() is called from the GL thread, not from the UI thread.
					if (loader != null)
						loader.stop();
				}
			};
			_gl_view.queueEvent(func);
		}
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public void setModelDistance(float value)
	{
		Runnable func = new Runnable()
		{ 
			public void run()
			{
				nativeSetModelDistance(value);
			}
		};
		_gl_view.queueEvent(func);
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public void addModelOffset(float dx, float dy)
	{
		Runnable func = new Runnable()
		{ 
			public void run()
			{
				nativeAddModelOffset(dx, dy);
			}
		};
		_gl_view.queueEvent(func);
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public void setModelRotationSign(int s)
	{
		Runnable func = new Runnable()
		{ 
			public void run()
			{
				nativeSetModelRotationSign(s);
			}
		};
		_gl_view.queueEvent(func);
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public void setFreeCameraMode(boolean enabled)
	{
		Runnable func = new Runnable()
		{ 
			public void run()
			{
				nativeSetFreeCameraMode(enabled);
			}
		};
		_gl_view.queueEvent(func);
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public void setFreeCameraVector(float x, float y, float z)
	{
		Runnable func = new Runnable()
		{ 
			public void run()
			{
				nativeSetFreeCameraVector(x, y, z);
			}
		};
		_gl_view.queueEvent(func);
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public float getModelDistance()
	{
		// Unlike the setters, this reads native state directly on the calling thread and does not
		// wait for queued setModelDistance calls to run.
		return nativeGetModelDistance();
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public static boolean create_instance(Context context)
	{
        Log.i(log_tag, "init");
        
        // Replaces any existing singleton and returns nativeStart's result; the context is kept
        // for asset access. _gl_view starts null, so createDevice must be called on the new
        // instance before any queued method.
        _instance = new RenderCore(context);
        return _instance.nativeStart();
	}
	
	// ---------------------------------------------------------------------------------------------------
	
	public static boolean isModelExist(Context context, String model_id)
	{
		// Repeats syncLoadModel's "id_" lookup without reading any model files; a missing element
		// and any parse or asset error both give false.
		try
		{
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = f.newDocumentBuilder();
    		
            InputStream is = context.getAssets().open(Config.models_path + "/" + Config.models_config);
            Document doc = builder.parse(is);
            doc.getDocumentElement().normalize();
            is.close();
            
            NodeList node_list = doc.getElementsByTagName("id_" + model_id);
            if (node_list.getLength() > 0)
            	return(true);
		}
		catch (Exception e)
		{
			Log.e(log_tag, "XML error," + e.getMessage());
		}
		
		return(false);
	}
	
	// ---------------------------------------------------------------------------------------------------
	// Static data & methods
	// ---------------------------------------------------------------------------------------------------
	
	static { System.loadLibrary("core"); }
	
	/**
	 * Returns null until create_instance has run.
	 */
	public static RenderCore instance() { return _instance; }
	
	private static RenderCore _instance = null;
	private static final String log_tag = "java.RenderCore";
	
	// ---------------------------------------------------------------------------------------------------
	// Private
	// ---------------------------------------------------------------------------------------------------
	
	private RenderCore(Context context) { _context = context; }
	
	/**
	 * Millisecond timestamp of the previous update; 0 means update has not run yet.
	 */
	private long _prev_time = 0;
	/**
	 * Target of every queueEvent call; set only by createDevice.
	 */
	private GLSurfaceView _gl_view;
	private Context _context = null;
}
