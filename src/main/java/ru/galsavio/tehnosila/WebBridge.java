/*
 * Exposes native services to page JavaScript under the name JavaBridge: analytics events, dialogs,
 * a loader overlay, a device id, image caching, a per-process key/value map, an XML store in app
 * files, and JSON API requests over HTTP. Page calls arrive on a WebView background thread, so
 * anything that touches views or dialogs is posted to the UI thread. Results of asynchronous work
 * go back to the page as javascript: URLs sent through loadUrl. Location, social token, session
 * key and temp data are static, so every instance in the process shares them. The protected hooks
 * return null or do nothing here, and subclasses override them to give behaviour.
 */
package ru.galsavio.tehnosila;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebBridge
{
  private static final String log_tag         = "java.WebBridge";
  private static final int    api_request_timeout = 30000;
  
  /**
   * Set from outside through setLocation and read by get_map_location; it is static so it outlives
   * any one bridge.
   */
  private static String                      _location = null;
	private        Loader                      _loader         = null;
	private        Activity                    _activity       = null;
	private        WebView                     _web_view       = null;
	/**
	 * Created by the first constructor and reused after that, so values the page sets survive a
	 * new activity and bridge in the same process.
	 */
	private        static Map<String, String>  _temp_data      = null;
	/**
	 * Overwritten by load_api_data_ex on every request, null included, and read back through
	 * getSessionKey.
	 */
	private        static String               _session_key    = null;
	/**
	 * Written by setSocialToken and polled by the page through check_social_token; the logs only
	 * ever show it masked.
	 */
	private        static String               _social_token   = null;
	
	/**
	 * Registers this object on the view so page scripts can call the annotated methods. Without a
	 * view, load_api_data_ex still sends requests, but loadUrl cannot deliver anything to a page.
	 */
	public WebBridge(final Activity activity, final WebView webView, final Loader loader)
	{
		_activity = activity;
		_web_view = webView;
		_loader   = loader;
		
		if (_web_view != null)                      // webview is optional
		  _web_view.addJavascriptInterface(this, "JavaBridge");
		
		if (_temp_data == null)
		  _temp_data = new HashMap<String, String>();
	}
	
	@JavascriptInterface
	public void on_page_loaded()
	{
		Log.v(log_tag, "on_page_loaded");
		onPageLoaded();
	}
  
	@JavascriptInterface
  public String check_social_token()
	{
	  Log.v(log_tag, "check_social_token:" + (_social_token != null ? "***" : "null"));
	  // Returns null until setSocialToken has stored a token.
	  return _social_token;
	}
	
	@JavascriptInterface
	public void log_v(String msg)
	{
	  Log.v(log_tag, "from js:" + msg);
	}
	
	@JavascriptInterface
	public void get_social_token(final String url)
	{
	  Log.v(log_tag, "get_social_token:" + url);
	  // The base hook does nothing; subclasses decide how to obtain the token.
	  getSocialToken(url);
	}
	
	@JavascriptInterface
	public void get_map_location()
	{
	  Log.v(log_tag, "get_map_location, loc:" + _location);
	  // The value goes between double quotes unchanged, so a null location reaches the page as the
	  // string "null".
	  loadUrl("javascript:locationReceived(\"" + _location + "\");");
	}
	
	@JavascriptInterface
	public void google_track_event(final String event_type, final String data)
	{
	  // Only the types event and transaction are handled, in any letter case; every other type is
	  // ignored without a log entry.
	  if (event_type.compareToIgnoreCase("event") == 0)
	  {
	    try
	    {
        JSONObject jobj = new JSONObject(data);
        
        String category = jobj.getString("category");
        String action   = jobj.getString("action");
        String label    = jobj.getString("label");
        String value    = jobj.getString("value");
  
        Log.v(log_tag, "google_track_event, send_event:" + category + ", " + action + ", " + label + ", " + value);
        EasyTracker easyTracker = EasyTracker.getInstance(_activity);
        // An empty value string is sent as 0; any other value must parse as a long.
        easyTracker.send(MapBuilder.createEvent(category, action, label, value.length() > 0 ? Long.parseLong(value) : 0L).build());
	    }
      catch (JSONException e)
      {
        Log.e(log_tag, e.getMessage());
        Log.e(log_tag, "JSON parsing error");
        e.printStackTrace();
      }
	  }
	  else if (event_type.compareToIgnoreCase("transaction") == 0)
	  {
	    try
	    {
	      JSONObject jobj  = new JSONObject(data);
  
  	    String tr_id     = jobj.getString("transactionId");
  	    String tr_aff    = jobj.getString("affiliation");
  	    
        Log.v(log_tag, "google_track_event, transaction, id:" + tr_id + ", aff:" + tr_aff);
  	    
  	    JSONArray jarr   = jobj.getJSONArray("items");
  	    
  	    // Sum of price times quantity over all items, kept in the same integer units the page
  	    // sends.
  	    Long total_price = 0L;

        EasyTracker easyTracker = EasyTracker.getInstance(_activity);
        for (int i = 0; i < jarr.length(); i++)
        {
          final JSONObject item = jarr.getJSONObject(i);
          final String id       = item.getString("id");
          final String name     = item.getString("name");
          final String category = item.getString("category");
          final Long   price    = Long.parseLong(item.getString("price"));
          final Long   count    = Long.parseLong(item.getString("qty"));

          Log.v(log_tag, "google_track_event, id:" + id + ", name:" + name + ", category:" + category +", price:" + price + ", count:" + count);
          total_price += price * count;

          // Prices are divided by 1000000.0 before sending, so a price of 2500000 is sent as 2.5.
          easyTracker.send(MapBuilder.createItem(tr_id, name, id, category, price / 1000000.0, count, "USD").build());
        }
  	    // The total is built from the items rather than read from the page. Items priced 2500000
  	    // with qty 2 and 1000000 with qty 1 give 6000000, which is sent as 6.0; tax and shipping
  	    // are fixed at 0.
  	    easyTracker.send(MapBuilder.createTransaction(tr_id, tr_aff, total_price / 1000000.0, 0.0, 0.0, "USD").build());
	    }
      catch (JSONException e)
      {
        Log.e(log_tag, e.getMessage());
        Log.e(log_tag, "JSON parsing error");
        e.printStackTrace();
      }
	  }
	}
	
  @JavascriptInterface
  public void show_popup(final String msg)
  {
    // Does nothing, so the positive button only closes the dialog.
    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
      }
    };

    final Runnable func = new Runnable()
    {
      public void run()
      {
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(_activity);
        alert_builder.setMessage(msg);
        alert_builder.setPositiveButton(R.string.ok, listener);
       
        AlertDialog alert = alert_builder.create();
        alert.show();
      }
    };
    // The dialog has to be built and shown on the UI thread, but bridge calls arrive on a WebView
    // thread.
    _activity.runOnUiThread(func);
  }

	@JavascriptInterface
  public String get_active_order()
  {
	  // Delegates to the hook, which returns null unless a subclass overrides it.
	  return getActiveOrder();
  }
  
  @JavascriptInterface
  public String get_models_size()
  {
    String size = getModelSize();
    Log.i(log_tag, "filtered model sizes:" + (size != null ? size : "null"));
    return size;
  }
  
  @SuppressLint("DefaultLocale")
  @JavascriptInterface
  public String get_device_id()
  {
    final WifiManager manager   = (WifiManager)_activity.getSystemService(Context.WIFI_SERVICE);
    final WifiInfo    info      = manager.getConnectionInfo();
    // When this is null the code below uses the fixed id 0000.
    String            addr      = info.getMacAddress();
    String            device_id = null;

    Log.i(log_tag, "mac adress:" + (addr != null ? addr : "null"));
    
    if (addr != null)
    {
      // device id is the SHA-1 hash of the MAC address
      try
      {
        MessageDigest message_digest = MessageDigest.getInstance("SHA-1");
        message_digest.update(addr.getBytes(), 0, addr.length());
        
        // The digest is read as an unsigned number and printed in hex, and the result is capped at
        // 40 characters, the hex length of a 160-bit SHA-1 digest.
        String sig = new BigInteger(1, message_digest.digest()).toString(16);
        if (sig.length() > 40)
          sig = sig.substring(0, 40);
        device_id = sig.toLowerCase();
        Log.i(log_tag, "device id:" + (device_id != null ? device_id : "null"));
      }
      catch (NoSuchAlgorithmException e)
      {
        Log.e(log_tag, "MessageDigest error");
      }
    }
    else
    {
      device_id = "0000";
    }

    // Null only when SHA-1 is unavailable; 0000 when there is no MAC address.
    return device_id;
  }

  @JavascriptInterface
  public boolean is_model_exist(String id)
  {
    return RenderCore.isModelExist(_activity, id);
  }
    
  @JavascriptInterface
  public void ar_show(final String id, final String name)
  {
    Runnable func = new Runnable()
    {
      public void run()
      {
        onArShow(id, name);
      }
    };
    
    // The hook runs on the UI thread because overrides start activities.
    _activity.runOnUiThread(func);
  }
  
  @JavascriptInterface
  public void set_overlay_width(int value)
  {
    onSetOverlayWidth(value);
  }

	@JavascriptInterface
	public void start_loader()
	{
	  _loader.start(Loader.web_background);
	}
	
	@JavascriptInterface
	public void stop_loader()
	{
	  _loader.stop();
	}
	
	@JavascriptInterface
	public String get_img_url(final String url)
  {
    MessageDigest message_digest = null;
    String        sig            = null;
    
    try
    {
      message_digest = MessageDigest.getInstance("MD5");
      message_digest.update(url.getBytes());
      // The hex MD5 of the URL is the cache file name, so the same URL always maps to the same
      // file.
      sig = new BigInteger(1, message_digest.digest()).toString(16);
    }
    catch (NoSuchAlgorithmException e)
    {
      Log.e(log_tag, "MessageDigest error");
      return url;                               // if some error happened, we return direct url
    }
    
    final String   path = _activity.getFilesDir() + "/" + Config.web_path_images + "/" + sig;
    final File     file = new File(path);
    
    if (file.exists())
    {
      // A file last written less than Config.web_image_cache_timeout milliseconds ago is served
      // locally.
      if ((new Date().getTime() - file.lastModified()) < Config.web_image_cache_timeout)
      {
        Log.v(log_tag, "file exist and still good, url:" + url);
        return path;                            // return local url for cached file
      }
      
      Log.v(log_tag, "file exist, but too old, url:" + url);
    }

    // Creates the image directory before the download starts, so the callback can write straight
    // to the file.
    file.getParentFile().mkdirs();
    // Runs when the download finishes; a null reply leaves any older cached file in place.
    CallbackEvent<byte[]> on_reply = new CallbackEvent<byte[]>()
    {
      @Override
      public void onEvent(byte[] data)
      {
        if (data != null)
        {
          try
          {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
          
            Log.v(log_tag, "file saved:" + path);
          }
          catch (IOException e)
          {
            Log.e(log_tag, "saving file exception:" + e.getMessage());
          }
        }
      }
    };
    
    Runnable on_error = new Runnable()
    {
      public void run()
      {
        showConnectionError();
      }
    };

    HTTPDataLoader loader = new HTTPDataLoader(url, null, null, "GET", api_request_timeout, on_reply, on_error);
    loader.execute();
    
    // On a miss or a stale file the page gets the remote URL now; only a later call for the same
    // URL returns the saved file.
    return url;
  }

	@JavascriptInterface
	public String get_temp_data(String key)
	{
	  String ret = null;
	  // A missing key and a key stored with a null value both read as null.
	  if (_temp_data.containsKey(key))
	    ret = _temp_data.get(key);
	  
	  Log.v(log_tag, "getting temp data, key:" + key + " val:" + ret);
	  return ret;
	}
	
	@JavascriptInterface
	public void set_temp_data(final String key, final String value)
	{
	  Log.v(log_tag, "setting temp data, key:" + key + " val:" + value);
	  _temp_data.put(key, value);
	}
	
	@JavascriptInterface
	public String get_local_data(final String id)
	{
	  // The store is one XML file: a root element named local with one child per id, and the value
	  // kept in that child's data attribute.
	  final String path   = _activity.getFilesDir() + "/" + Config.web_storage_file;
	  String       result = null;
	  
	  try
	  {
	    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	    File xml_file = new File(path);
	    if (xml_file.exists())
	    {
	      Document doc = dBuilder.parse(xml_file);
	      doc.getDocumentElement().normalize();
	      
	      // Searches the whole document by tag name and uses the first element named id. A missing
	      // file or a missing id gives null.
	      NodeList  nodes = doc.getElementsByTagName(id);
	      if (nodes.getLength() != 0)
	      {
  	      Node item  = nodes.item(0);
  	      if (item.getNodeType() != Node.ELEMENT_NODE)
  	        Log.e(log_tag, "XML error, item is not node");
  	      else
  	      {
  	        Element elem = (Element)item;
  	        // getAttribute returns an empty string, not null, when the element has no data
  	        // attribute.
  	        result = elem.getAttribute("data");
  	      }
	      }
	    }
	  }
	  catch (Exception e)
	  {
	    // Any parse or I/O failure is logged and the result stays null.
	    Log.e(log_tag, "XML error," + e.getMessage());
	  }
	  
    return result;
	}
	
	@JavascriptInterface
	public void set_local_data(final String id, final String data)
	{
	  final String path   = _activity.getFilesDir() + "/" + Config.web_storage_file;
	  
	  try
	  {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc;
      File xml_file = new File(path);
      if (xml_file.exists())
      {
        doc = dBuilder.parse(xml_file);
        doc.getDocumentElement().normalize();
      }
      else
      {
        // Starts from an empty document; the local root is added below.
        doc = dBuilder.newDocument();
      }

      xml_file = new File(path + ".tmp");                // written whole, then put in place of the old file
      
      // Reuses the first local element, or creates one as the document root.
      NodeList nodes = doc.getElementsByTagName("local");
      Element elem;
      
      if (nodes.getLength() > 0)
      {
        elem = (Element)nodes.item(0);
      }
      else
      {
        elem = doc.createElement("local");
        doc.appendChild(elem);
      }

      nodes = elem.getElementsByTagName(id);
      Node item;
            
      if (nodes.getLength() > 0)
      {
        item = nodes.item(0);
      }
      else
      {
        // createElement throws for an id that is not a valid XML name; the catch below logs the
        // error and nothing is written.
        item = doc.createElement(id);
        elem.appendChild(item);
      }

      if (item.getNodeType() != Node.ELEMENT_NODE)
      {
        Log.e(log_tag, "XML error, item is not node");
      }
      else
      {
        elem = (Element)item;
        // Replaces any earlier value stored for this id.
        elem.setAttribute("data", data);
        
        TransformerFactory transformer_factory = TransformerFactory.newInstance();
        Transformer        transformer         = transformer_factory.newTransformer();
        DOMSource          source              = new DOMSource(doc);
        StreamResult       result              = new StreamResult(xml_file);
        
        transformer.transform(source, result);
        // The store file is replaced only after the whole document has been written to the
        // temporary file, so a failed transform leaves the previous store readable.
        xml_file.renameTo(new File(path));
      }
    }
    catch (Exception e)
    {
      Log.e(log_tag, "XML error," + e.getMessage());
    }
	}
	
  @JavascriptInterface
  public void load_api_data(String request_id, String session_key, String method, String params)
  {
    // Replies reach the page through its global on_api_data_loaded function, which receives the
    // parsed JSON.
    CallbackEvent<String> callback = new CallbackEvent<String>()
    {
      @Override
      public void onEvent(String value)
      {
        String literal = JSONObject.quote(value).replace("%", "\\u0025");
        loadUrl("javascript:on_api_data_loaded(JSON.parse(" + literal + "));");
      }
    };
    
    load_api_data_ex(request_id, session_key, method, params, callback);
  }

  /**
   * The only button reopens WebActivity and finishes the current activity. The dialog is shown
   * directly, so this needs to run on the UI thread.
   */
  public void showConnectionError()
  {
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        Intent intent = new Intent(_activity, WebActivity.class);
        _activity.startActivity(intent);
        _activity.finish();
      }
    };

    AlertDialog.Builder alert_builder = new AlertDialog.Builder(_activity);
    alert_builder.setMessage(R.string.internet_error_message);
    alert_builder.setPositiveButton(R.string.internet_error_refresh, listener);
    AlertDialog alert = alert_builder.create();
    alert.show();
  }


  /**
   * Builds the request body by joining strings rather than with a JSON library, so each part must
   * already be valid JSON text.
   */
  public void load_api_data_ex(String request_id, String session_key, String method, String params, final CallbackEvent<String> callback)
  {
    Log.i(log_tag, "load_api_data, request_id:" + request_id + " session_key:" + (session_key != null ? "***" : "null") + " method:" + method + " params:" + params);
    
    _session_key = session_key;                                         // set member variable to use outside
    
    CallbackEvent<byte[]> on_reply;
    String                data   = "{";
    
    data += "\"ProtocolVersion\":" + Config.web_api_protocol_ver + ",";
    data += "\"ApplicationId\":\"YOUR_APPLICATION_ID\",";
    data += "\"ApplicationVersion\":\"" + Config.web_api_app_ver + "\",";
    // request_id goes in without quotes, so it must be a JSON number or another bare literal.
    data += "\"RequestId\":"   + request_id + ",";
    data += "\"Method\":\""    + method     + "\",";
    
    if (session_key != null)
      data +=  "\"SessionKey\":\"" + session_key + "\",";
    else
      data +=  "\"SessionKey\":null,";
    
    // params holds the members of the object without braces; for example "a":1 becomes
    // "Params":{"a":1}.
    if (params != null)
      data +=  "\"Params\":{" + params + "}";
    else
      data +=  "\"Params\":{}";
    
    data += "}";
    
    on_reply = new CallbackEvent<byte[]>()
    {
      @Override
      public void onEvent(byte[] data)
      {
        try
        {
          // If decoding as UTF-8 fails, the error is only logged and the callback is never called.
          callback.onEvent(new String(data, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
          Log.e(log_tag, "can't convert from bytes to string");
        }
      }
    };
    
    Runnable on_error = new Runnable()
    {
      public void run()
      {
        showConnectionError();
      }
    };

    String[] headers = new String[] { "Content-Type", "application/json", "dataType", "json" };
    HTTPDataLoader loader = new HTTPDataLoader("https://api.store.example/", data, headers, "POST", api_request_timeout, on_reply, on_error);
    loader.execute();
  }
  
  /**
   * Every script sent to the page goes through here and is posted to the UI thread, since WebView
   * methods must be called there. Without a view the script is dropped with a log entry.
   */
  private void loadUrl(final String url)
  {
    if (_web_view == null)
    {
      Log.e(log_tag, "load_api_data, web_view is null");
    }
    else
    {
      final Runnable func = new Runnable()
      {
        public void run()
        {
          _web_view.loadUrl(url);
        }
      };
      
      _activity.runOnUiThread(func);
    }
  }
  
  public String getSessionKey()
  {
    return _session_key;
  }
  
  /**
   * The hooks from here on are defaults for a plain bridge: no order, no model sizes, and no
   * action on social login, AR display, overlay width or page load.
   */
  protected String getActiveOrder()
  {
    return null;
  }
  
  protected String getModelSize()
  {
    return null;
  }
  
  protected void getSocialToken(final String url)
  {
  }
  
  protected void onArShow(String model_id, String model_name)
  {
    return;
  }
  
  protected void onSetOverlayWidth(int width)
  {
    return;
  }
  
  protected void onPageLoaded()
  {
    
  }
  
  /**
   * Static so it can be set before any bridge exists.
   */
  public static void setLocation(String location)
  {
    _location = location;
  }
  
  public static void setSocialToken(String token)
  {
    Log.i(log_tag, "setSocialToken:" + (token != null ? "***" : "null"));
    _social_token = token;
  }
}
