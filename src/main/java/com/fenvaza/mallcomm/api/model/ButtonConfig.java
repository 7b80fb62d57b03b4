/*
 * Holds one home-screen button parsed from the server's JSON, with defaults for keys the server
 * leaves out and an optional attachment Profile.
 */
package com.fenvaza.mallcomm.api.model;

import org.json.JSONObject;

/** A button of the mall's home screen, as the server describes it; an RSS button is a category. */
public class ButtonConfig {

    public int id;
    public String type;
    public String title = "";
    public String url = "";
    public boolean enabled = true;
    public int categoryId;
    public String feedUrl;
    public String icon;
    private Boolean flag = Boolean.FALSE;
    private Profile profile;

    public static ButtonConfig fromJson(JSONObject json) {
        ButtonConfig config = new ButtonConfig();
        config.id = json.optInt("id");
        // optString gives "" for a missing key, so type, title, url, feedUrl and icon are never
        // null after fromJson.
        config.type = json.optString("type");
        config.title = json.optString("title");
        config.url = json.optString("url");
        config.enabled = json.optBoolean("enabled", true);
        // -1 when category_id is absent; getCategory in ApiManager compares against this.
        config.categoryId = json.optInt("category_id", -1);
        config.feedUrl = json.optString("feed_url");
        config.icon = json.optString("icon");
        // optBoolean gives false when "flag" is absent; the value is boxed into flag.
        config.flag = json.optBoolean("flag");
        JSONObject profile = json.optJSONObject("profile");
        // Stays null when the button has no "profile" object.
        config.profile = profile != null ? Profile.fromJson(profile) : null;
        return config;
    }

    public String getName() {
        return title;
    }

    public Boolean getFlag() {
        return flag;
    }

    /** The attachment profile of a form button, or null. */
    public Profile getProfile() {
        return profile;
    }
}
