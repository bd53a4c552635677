/*
 * Holds constants shared across the app: web API and local asset addresses, the image cache
 * lifetime, the overlay ratio, screenshot file settings, model file locations, and a
 * distance-to-size table.
 */
package ru.galsavio.tehnosila;

public class Config
{
	static public final String web_api_url 			= "http://yapi.shop.example/";
	static public final String web_api_app_id 		= "YOUR_APP_ID";
	static public final String web_api_app_ver 		= "20130422000";
	static public final int web_api_protocol_ver 	= 1;
	static public final String web_preview_prefix	= "http://ar_show/";
	
	static public final String web_local_mirror_url   = "file:///android_asset/site/index.html";
	static public final String web_local_overlay_url  = "file:///android_asset/site/overlay.html";
	
	static public final String web_path_images		= "images";
	/**
	 * Milliseconds, 3600 * 1000 = 3,600,000.
	 */
	static public final long web_image_cache_timeout= 3600 * 1000; // one hour
	
	static public final float overlay_size_ratio	= 0.75f;
	static public final String screenshot_file		= "screenshot.jpg";
	/**
	 * A 0–100 compression quality.
	 */
	static public final int screenshot_quality		= 80;
	
	static public final String models_path			= "models";
	static public final String models_config		= "config.xml";
	
	static public final String web_storage_file		= "web_storage.xml";
	
	/**
	 * Pairs a dist value with an integer size in model_sizes.
	 */
	static public class ModelSize
	{
		public float dist;
		public int size;
		
		public ModelSize(float d, int s) {
			dist = d;
			size = s;
		}
	};

	/**
	 * Entries rise steadily in both dist and size, running from (0, 0) to (99.0, 99), so code can
	 * scan it in order.
	 */
	static public final ModelSize[] model_sizes = {
			new ModelSize(0, 0),
			new ModelSize(1.9f, 32),
			new ModelSize(2.4f, 40),
			new ModelSize(2.5f, 42),
			new ModelSize(2.7f, 46),
			new ModelSize(2.8f, 47),
			new ModelSize(3.0f, 50),
			new ModelSize(3.2f, 55),
			new ModelSize(3.5f, 60),
			new ModelSize(3.7f, 65),
			new ModelSize(4.2f, 75),
			new ModelSize(99.0f, 99)
	};
}
