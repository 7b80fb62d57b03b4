/*
 * Singleton over the private "UserPrefs" shared preferences, the same file ButtonActionHandler
 * keeps the installation id and the profile id in.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Context;

import com.fenvaza.mallcomm.MallcommApplication;

/** The user's app options, kept in "UserPrefs". */
public class AppPreferences {

    private static final AppPreferences INSTANCE = new AppPreferences();

    public static AppPreferences getInstance() {
        return INSTANCE;
    }

    /** Whether the app comes back to the front when an SSO sign-in ends in the custom tab (on unless turned off). */
    public boolean isOptionEnabled() {
        // Read afresh on each call, so a change saved elsewhere counts at once.
        return MallcommApplication.getInstance().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getBoolean("sso_return_to_app", true);
    }
}
