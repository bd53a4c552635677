/*
 * Stand-in for the analytics SDK's MapBuilder (the SDK is not served by Maven Central).
 * Builds the hit maps with measurement-protocol keys; only the members the app calls.
 */
package com.google.analytics.tracking.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects hit parameters in a map keyed by measurement-protocol field names, skipping null
 * values, copies campaign query parameters from a URL through a fixed key table, and returns a new
 * copy from build.
 */
public class MapBuilder
{
    private static final String[][] campaign_keys = {
        {"utm_source", "&cs"}, {"utm_medium", "&cm"}, {"utm_campaign", "&cn"},
        {"utm_term", "&ck"}, {"utm_content", "&cc"}, {"utm_id", "&ci"}, {"gclid", "&gclid"}
    };

    private final Map<String, String> _map = new HashMap<String, String>();

    public MapBuilder set(String key, String value)
    {
        if (value != null)
            _map.put(key, value);
        return this;
    }

    public MapBuilder setCampaignParamsFromUrl(String url)
    {
        Uri uri = Uri.parse(url);
        for (String[] key : campaign_keys)
            set(key[1], uri.getQueryParameter(key[0]));
        return this;
    }

    public Map<String, String> build()
    {
        return new HashMap<String, String>(_map);
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value)
    {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
                .set("&el", label).set("&ev", value == null ? null : value.toString());
    }

    public static MapBuilder createTransaction(String id, String affiliation, Double revenue, Double tax,
            Double shipping, String currency)
    {
        return new MapBuilder().set("&t", "transaction").set("&ti", id).set("&ta", affiliation)
                .set("&tr", text(revenue)).set("&tt", text(tax)).set("&ts", text(shipping)).set("&cu", currency);
    }

    public static MapBuilder createItem(String id, String name, String sku, String category, Double price,
            Long quantity, String currency)
    {
        return new MapBuilder().set("&t", "item").set("&ti", id).set("&in", name).set("&ic", sku)
                .set("&iv", category).set("&ip", text(price))
                .set("&iq", quantity == null ? null : quantity.toString()).set("&cu", currency);
    }

    private static String text(Double value)
    {
        return value == null ? null : value.toString();
    }
}
