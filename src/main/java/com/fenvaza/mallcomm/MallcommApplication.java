/*
 * Keeps the Application in a static field and offers resource, context and logging shortcuts
 * through it; every getter dereferences instance, so they work only after onCreate has run.
 */
package com.fenvaza.mallcomm;

import android.app.Application;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.fenvaza.mallcomm.Helpers.AppLog;

public class MallcommApplication extends Application {

    private static MallcommApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MallcommApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static boolean getBoolean(int id) {
        return instance.getResources().getBoolean(id);
    }

    public static int getColourResource(int id) {
        // ContextCompat uses the theme-aware getColor on newer platforms and the older call below
        // them.
        return ContextCompat.getColor(instance, id);
    }

    public static String getStringResource(int id) {
        return instance.getString(id);
    }

    public static void log(String tag, String message) {
        AppLog.log(tag, message);
    }

    public static void logException(Throwable e) {
        // Logs the whole stack trace as a warning under the tag "Exception".
        AppLog.warn("Exception", android.util.Log.getStackTraceString(e));
    }
}
