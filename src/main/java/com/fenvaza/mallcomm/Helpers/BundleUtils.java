/*
 * Each JSON reader delegates to the matching opt method of org.json, which never throws for a
 * missing key; getBoolean(Bundle) relies on Bundle's own false default.
 */
package com.fenvaza.mallcomm.Helpers;

import android.graphics.Color;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads values that may be missing, giving false, null or "" in their place. */
public class BundleUtils {

    public static boolean getBoolean(Bundle bundle, String key) {
        return bundle.getBoolean(key);
    }

    public static boolean getBoolean(JSONObject json, String key) {
        return json.optBoolean(key);
    }

    public static JSONObject getObject(JSONObject json, String key) {
        return json.optJSONObject(key);
    }

    public static String getString(JSONObject json, String key) {
        return json.optString(key);
    }

    public static JSONArray getArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }

    public static JSONObject getObjectAt(JSONArray array, int index) {
        return array.optJSONObject(index);
    }

    /** A colour such as "#1565C0", or defaultColour when it is missing or not a colour. */
    public static int getColour(JSONObject json, String key, int defaultColour) {
        try {
            // For example "#1565C0" gives opaque 0xFF1565C0, since six hex digits get full alpha;
            // an unknown name such as "blue1" makes parseColor throw IllegalArgumentException, and
            // the default is returned.
            return Color.parseColor(json.optString(key));
        } catch (IllegalArgumentException e) {
            return defaultColour;
        }
    }
}
