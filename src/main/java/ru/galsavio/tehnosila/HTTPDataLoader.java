/*
 * Runs one HTTP request on a background AsyncTask thread and returns the whole response body as
 * bytes. On the UI thread, onPostExecute passes the result to on_received, or calls on_error for a
 * null result. A Handler timeout posted at construction cancels the task and reports an error if
 * no result has arrived, and the _received flag keeps the two paths from both reporting.
 */
package ru.galsavio.tehnosila;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class HTTPDataLoader extends AsyncTask<Void, Void, byte[]>
{
    private final static String log_tag = "java.HTTPDataLoader";
    
    private String _url = null;
    private String _data = null;
    private String[] _properties = null;
    private String _request_method = null;
    private boolean _received = false; 
    private CallbackEvent<byte[]> _on_received = null;
    private Runnable _on_error = null;
    
    /**
     * timeout is in milliseconds and counts from construction, not from execute.
     */
    public HTTPDataLoader(String url, String data, String[] properties, 
            String request_method, int timeout,
            CallbackEvent<byte[]> on_received, Runnable on_error)
    {
	   _url = url;
	   _data = data;
	   _received = false;
	   _properties = properties;
	   _request_method = request_method;
	   _on_received = on_received;
	   _on_error = on_error;
	   
	   Runnable on_timeout = new Runnable()
        {
            public void run()
            {
                if (!_received) {
                    cancel(true);
                    _on_error.run();
                }
            }
        };

        // Handler binds to the constructing thread's Looper, so the loader must be built on a
        // thread that has one. The timeout only reports an error while no result has arrived; it
        // cancels the task, so a result that comes later reaches no callback.
        new Handler().postDelayed(on_timeout, timeout);
    }

    @Override
    protected byte[] doInBackground(Void... params) 
    {
        try {
             Log.v(log_tag, "loading, url:" + _url);
             if (_data != null) {
                 Log.v(log_tag, "loaded data:" + _data);
             }
             URL url = new URL(_url);
        
             HttpURLConnection connection = (HttpURLConnection)url.openConnection();
             connection.setRequestMethod(_request_method);
             connection.setDoInput(true);
             
             if (_properties != null) {
                 // properties is a flat list of name/value pairs, so it must hold an even number
                 // of entries.
                 for (int i = 0; i < _properties.length; i+=2) {
                     connection.setRequestProperty(_properties[i], _properties[i + 1]);
                 }
             }
             
             if (_data != null) {
                 // Send request body
                 connection.setDoOutput(true);
                 // The body is written in the platform default charset.
                 OutputStreamWriter outstr = new OutputStreamWriter(connection.getOutputStream());
                 outstr.write(_data);
                 outstr.flush();
                 outstr.close();
             }
             
             // HttpURLConnection throws an IOException here for error status codes, so those also
             // end in on_error.
             InputStream istream = connection.getInputStream();
       
             BufferedInputStream bufistream = new BufferedInputStream(istream);
       
             // A Simple ByteArrayBuffer that will hold the downloaded data
             ByteArrayBuffer buffer = new ByteArrayBuffer(0);
       
             // Read bytes to the Buffer until there is nothing more to read(-1).
             int current;
             while ((current = bufistream.read()) != -1) {
                buffer.append(current);
             }
        
             connection.disconnect();
             return buffer.toByteArray();
        }
        catch (IOException e){
            Log.e(log_tag, "HTTPDataLoader exception:" + e.getMessage());
            // A null result makes onPostExecute call on_error.
            return null;
        }
    }
   
    @Override
    protected void onPostExecute(byte[] data) 
    {
        Log.v(log_tag, "loaded, url:" + _url);
        // Set before the callbacks so that a timeout firing later finds the result already
        // handled.
        _received = true;
        if (data != null) {
            Log.v(log_tag, "loaded data:" + new String(data));
            _on_received.onEvent(data);
        }
        else {
            _on_error.run();
        }
    }
}
