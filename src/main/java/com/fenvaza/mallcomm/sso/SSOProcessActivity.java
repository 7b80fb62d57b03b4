/*
 * Runs one SSO login for a caller and reports back through an SsoCallback. start() parks the email
 * and callback in static fields, and onCreate takes them and clears the statics. onResume works in
 * two phases: the first resume opens the login through SsoManager, and the next resume, on return
 * from the browser, finishes and calls onSuccess.
 */
package com.fenvaza.mallcomm.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SSOProcessActivity extends AppCompatActivity
{
    /**
     * Static hand-off slots, used once. An instance created without a preceding start(), for
     * example after recreation, reads nulls and finishes on resume.
     */
    private static String pendingEmail;
    private static SsoCallback pendingCallback;

    private String email;
    private SsoCallback callback;
    private boolean loginStarted = false;

    public static void start(Activity activity, String email, SsoCallback callback)
    {
        SSOProcessActivity.pendingEmail = email;
        SSOProcessActivity.pendingCallback = callback;
        activity.startActivity(new Intent(activity, SSOProcessActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.email = SSOProcessActivity.pendingEmail;
        SSOProcessActivity.pendingEmail = null;
        this.callback = SSOProcessActivity.pendingCallback;
        SSOProcessActivity.pendingCallback = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (this.loginStarted)
        {
            // onSuccess fires on return whether or not onToken or onError was delivered in the
            // meantime.
            this.finish();

            if (this.callback != null)
            {
                this.callback.onSuccess();
            }
        }
        else
        {
            if (this.email != null && this.callback != null)
            {
                // Start the Login Process and Wait for the result
                if (SsoManager.getInstance().startSsoLogin(this, email, new SsoListener()
                {
                    @Override
                    public void onToken(String token)
                    {
                        SSOProcessActivity.this.callback.onToken(token);
                    }

                    @Override
                    public void onError(String error)
                    {
                        SSOProcessActivity.this.callback.onError(error);
                    }
                }))
                {
                    this.loginStarted = true;
                }
                else
                {
                    // startSsoLogin returns false for emails that match no SSO domain; the
                    // activity then closes without calling the callback.
                    this.finish();
                }
            }
            else
            {
                this.finish();
            }
        }
    }
}
