/*
 * Carries one request's outcome. setContent keeps the raw text and, when it is a JSON object,
 * parses it and copies its "extras" into a Bundle. Requests attach what they parsed through
 * setData. The error helpers show the server's "message" in a dialog.
 */
package com.fenvaza.mallcomm.api.result;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.fenvaza.mallcomm.urconnect.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a request gives back: its result code, the server's text (and its JSON, when it is JSON),
 * the "extras" the server adds and the object the request made of it.
 */
public class Response {

    private final ResultCode code;
    private String content;
    private JSONObject json;
    private Bundle extras;
    private Object data;

    /**
     * Package-private, so Responses are made only through ResultCode.toResponse.
     */
    Response(ResultCode code) {
        this.code = code;
    }

    public boolean isSuccessful() {
        return code == ResultCode.Success;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        // Text that is not a JSON object (plain text, empty, an array) leaves json and extras
        // null; content is still kept.
        try {
            json = new JSONObject(content);
        } catch (JSONException e) {
            return;
        }
        JSONObject values = json.optJSONObject("extras");
        if (values != null) {
            extras = new Bundle();
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = values.opt(key);
                // Booleans stay booleans and every other value goes through String.valueOf: 12
                // becomes "12" and a nested object becomes its JSON text.
                if (value instanceof Boolean) {
                    extras.putBoolean(key, (Boolean) value);
                } else {
                    extras.putString(key, String.valueOf(value));
                }
            }
        }
    }

    public JSONObject getJson() {
        return json;
    }

    public Bundle getExtras() {
        return extras;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** The server's own message, or null when it sent none. */
    public String getMessage() {
        return json != null && json.has("message") ? json.optString("message") : null;
    }

    public void showError(Context context) {
        // Falls back to the app's generic error text.
        showErrorMessage(context, context.getString(R.string.error_unknown));
    }

    /** Shows the server's message, or fallback when the server gave none. */
    public void showErrorMessage(Context context, String fallback) {
        String message = getMessage();
        // The context must be able to show a dialog, such as an activity.
        new AlertDialog.Builder(context)
                .setMessage(message != null ? message : fallback)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
