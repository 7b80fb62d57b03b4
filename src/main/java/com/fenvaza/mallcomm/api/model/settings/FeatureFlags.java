/*
 * Wraps the server's "settings" object and reads each setting as a list of strings, looked up by
 * an enum constant's name.
 */
package com.fenvaza.mallcomm.api.model.settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The server's settings: each a list of values under the setting's name. */
public class FeatureFlags {

    private final JSONObject settings;

    public FeatureFlags(JSONObject settings) {
        // A null object becomes an empty one, so every lookup gives an empty list instead of
        // failing.
        this.settings = settings != null ? settings : new JSONObject();
    }

    public List<String> getValues(Enum<?> key) {
        List<String> values = new ArrayList<>();
        // The key is the constant's name() with its exact case; a missing key or a non-array value
        // gives an empty list.
        JSONArray array = settings.optJSONArray(key.name());
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.optString(i));
        }
        return values;
    }

    public boolean hasValue(Enum<?> key, String value) {
        // Exact string match against the setting's values.
        return getValues(key).contains(value);
    }
}
