/*
 * Receives the redirect at the end of the browser-based SSO login, hands the token or error to
 * SsoManager's current listener, and closes at once. Each launch calls notifyToken or notifyError
 * once; missing or unrecognised data ends in notifyError(null). Afterwards, if a Custom Tab is
 * still the top activity, it may relaunch the existing MainActivity.
 */
package com.fenvaza.mallcomm.sso;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvaza.mallcomm.Helpers.AppLog;
import com.fenvaza.mallcomm.Helpers.AppPreferences;
import com.fenvaza.mallcomm.Helpers.ButtonActionHandler;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;

public class SSOCallbackActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppLog.debug("SSOCallbackActivity", "onCreate");
        boolean handled = false;
        try
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                Uri data = intent.getData();
                if (data != null)
                {
                    String path = data.toString();
                    AppLog.debug("SSOCallbackActivity", "path: " + data.getPath());
                    String queryString = path.substring(path.lastIndexOf('?') + 1);
                    if (queryString.contains("token"))
                    {
                        String token = queryString.replace("token=", "");
                        Log.d("SSOCallbackActivity", "token received");
                        SsoManager.getInstance().notifyToken(token);
                        handled = true;
                    }
                    else if (queryString.contains("error"))
                    {
                        String error = ButtonActionHandler.decodeParameter(queryString.replace("error=", ""));
                        Log.d("SSOCallbackActivity", "error: " + error);
                        SsoManager.getInstance().notifyError(error);
                        handled = true;
                    }
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            MallcommApplication.logException(e);
        }
        
        // Also reached when there is no intent or no data, so a waiting listener always gets an
        // answer.
        if (!handled)
        {
            SsoManager.getInstance().notifyError(null);
        }

        finish();

        try
        {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Failures here, such as an empty task list, are only logged; the result has already
            // been delivered.
            ActivityManager.RunningTaskInfo task = activityManager.getRunningTasks(1).get(0);
            if (task.topActivity.getClassName().contains("CustomTabActivity"))
            {
                AppPreferences preferences = AppPreferences.getInstance();
                if (preferences.isOptionEnabled() && MainActivity.getInstance() != null)
                {
                    // The custom tab is still on top: bring the existing MainActivity back to the front
                    Intent i = new Intent(this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                }
            }
        }catch(Exception e)
        {
            MallcommApplication.logException(e);
        }
    }
}
