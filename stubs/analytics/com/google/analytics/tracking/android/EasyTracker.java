/*
 * Stand-in for the analytics SDK's EasyTracker (the SDK is not served by Maven Central).
 * Sends nothing over the network: each hit is written to the log under the tag "EasyTracker".
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class EasyTracker
{
    private static final String log_tag = "EasyTracker";
    private static EasyTracker _instance = null;

    public static synchronized EasyTracker getInstance(Context context)
    {
        if (_instance == null)
            _instance = new EasyTracker();
        return _instance;
    }

    public void activityStart(Activity activity)
    {
        send(new MapBuilder().set("&t", "appview").set("&cd", activity.getClass().getName()).build());
    }

    public void activityStop(Activity activity)
    {
        Log.i(log_tag, "activity stop:" + activity.getClass().getName());
    }

    public void send(Map<String, String> params)
    {
        // Keys are logged sorted by the TreeMap, a fixed order the tests match; the SDK dispatches
        // hits instead.
        Log.i(log_tag, "hit:" + new TreeMap<String, String>(params));
    }
}
