/*
 * Routes a server button by its type: rss and my_profile open a screen on MainActivity's back
 * stack, and anything else with a url opens it in a custom tab through SsoManager. It also builds
 * server urls and reads two values kept in "UserPrefs": a random installation id created on first
 * use and the stored profile id.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.model.ButtonConfig;
import com.fenvaza.mallcomm.feed.RssFeedFragment;
import com.fenvaza.mallcomm.profile.MyProfileFragment;
import com.fenvaza.mallcomm.sso.SsoManager;
import com.fenvaza.mallcomm.urconnect.R;

import java.util.UUID;

/** Carries out what a button of the server asks for. */
public class ButtonActionHandler {

    public enum ActionType {
        SSO("sso");

        private final String path;

        ActionType(String path) {
            this.path = path;
        }
    }

    public static String decodeParameter(String value) {
        return Uri.decode(value);
    }

    /** The server's url for an action: base/type/path?param&param... */
    public String buildUrl(ActionType type, String path, String... params) {
        // Joined as is, with no separator after the base and no encoding of params: for type SSO,
        // path "login" and params "a=1", "b=2" the result is the base followed by
        // "sso/login?a=1&b=2"; with no params it ends in "?".
        return MallcommApplication.getStringResource(R.string.api_base_url) + type.path + "/" + path + "?" + TextUtils.join("&", params);
    }

    /** This installation's id, made once and kept. */
    public static String getUid() {
        SharedPreferences preferences = MallcommApplication.getInstance().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the value is in memory at once, so later
            // calls in this process get the same id.
            preferences.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    /** The signed-in user's profile id from the server's sign-in answer (0 when nobody is signed in). */
    public static int getProfileId() {
        return MallcommApplication.getInstance().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getInt("profileid", 0);
    }

    public static void handleAction(Context context, Fragment fragment, ButtonConfig config, ActionCallback callback) {
        AppLog.log("ButtonActionHandler", "handleAction: " + config.type + " " + config.title);
        MainActivity main = MainActivity.getInstance();
        // Both screen types need the MainActivity instance; when it is null they fall through to
        // the url branch, and with no url nothing happens.
        if (AppConstants.rss.name().equals(config.type) && main != null) {
            main.showFragment(RssFeedFragment.newInstance(config));
        } else if (AppConstants.my_profile.name().equals(config.type) && main != null) {
            main.showFragment(new MyProfileFragment());
        } else if (config.url != null && !config.url.isEmpty()) {
            SsoManager.openInCustomTab(context, config.url);
        }
    }
}
