/*
 * Holds the app-wide SSO state in a single instance and routes the browser login. loadConfig, run
 * through an AsyncResult, reads the sso_supported resource. When that is true it fetches the SSO
 * settings to build an SsoConfig and SsoDomainMatcher; otherwise, or if the fetch fails, both stay
 * null and no email counts as SSO. startSsoLogin stores one listener and opens the login page in a
 * Custom Tab. SSOCallbackActivity later calls notifyToken or notifyError, which forward to that
 * listener.
 */
package com.fenvaza.mallcomm.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.fenvaza.mallcomm.Helpers.AppConfig;
import com.fenvaza.mallcomm.Helpers.ButtonActionHandler;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.urconnect.R;
import com.fenvaza.mallcomm.api.ApiClient;
import com.fenvaza.mallcomm.api.result.AsyncResult;
import com.fenvaza.mallcomm.api.result.Response;
import com.fenvaza.mallcomm.api.result.ResultCode;
import com.fenvaza.mallcomm.api.model.settings.FeatureFlags;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

public class SsoManager
{
    private static final SsoManager INSTANCE = new SsoManager();

    public static SsoManager getInstance()
    {
        synchronized (INSTANCE)
        {
            return INSTANCE;
        }
    }

    public static AsyncResult loadConfig()
    {
        return new AsyncResult(() ->
        {
            synchronized (INSTANCE)
            {
                INSTANCE.enabled = MallcommApplication.getBoolean(R.bool.sso_supported);
                if (INSTANCE.enabled)
                {
                    Response response = ApiClient.SettingsRequest.fetch(SsoConfig.getSettingNames()).execute();
                    if (response.isSuccessful() && response.getData() instanceof FeatureFlags)
                    {
                        INSTANCE.config = new SsoConfig((FeatureFlags) response.getData());
                        INSTANCE.domainMatcher = new SsoDomainMatcher(INSTANCE.config.getDomains());
                    }
                    else
                    {
                        INSTANCE.config = null;
                        INSTANCE.domainMatcher = null;
                    }
                }
                else
                {
                    INSTANCE.config = null;
                    INSTANCE.domainMatcher = null;
                }

                // Success is returned even when the fetch fails; the outcome shows only as a null
                // config and matcher, e.g. isSsoEmail returning false.
                return ResultCode.Success.toResponse();
            }
        });
    }

    public static AsyncResult reloadConfig()
    {
        return loadConfig();
    }

    public static void openInCustomTab(Context context, String url)
    {
        CustomTabColorSchemeParams.Builder customTabColor = new CustomTabColorSchemeParams.Builder().setToolbarColor(MallcommApplication.getColourResource(R.color.colorPrimary)).setSecondaryToolbarColor(MallcommApplication.getColourResource(R.color.actionBarTextColor)).setNavigationBarColor(MallcommApplication.getColourResource(R.color.colorPrimary)).setNavigationBarDividerColor(MallcommApplication.getColourResource(R.color.actionBarTextColor));
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder().setDefaultColorSchemeParams(customTabColor.build());

        CustomTabsIntent customTabsIntent = builder.build();
        // setFlags replaces any existing flags with FLAG_ACTIVITY_NO_HISTORY, so the tab is not
        // kept in the back stack once it is left.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
        }

        try
        {
            customTabsIntent.launchUrl(context, Uri.parse(url));
        }catch (Exception e)
        {
            MallcommApplication.logException(e);
        }
    }

    private boolean enabled = false;
    private SsoConfig config = null;
    private SsoDomainMatcher domainMatcher;
    /**
     * Single slot: each startSsoLogin overwrites it, and it is never cleared after a result, so
     * later notifications reach the last listener.
     */
    private SsoListener listener = null;

    /**
     * Only an enabled manager with a matcher issues ApiClient.SsoLoginRequest; every other email
     * gets an already-successful result, so both paths return an AsyncResult.
     */
    public AsyncResult authorize(String email)
    {
        if (this.enabled && this.domainMatcher != null)
        {
            if (this.domainMatcher.matches(email))
            {
                return ApiClient.SsoLoginRequest.create(email);
            }
        }

        return new AsyncResult(ResultCode.Success::toResponse);
    }

    public boolean isProfileEditBlocked()
    {
        // With no config, because SSO is off or the settings failed to load, neither blocking
        // check applies.
        return this.config != null && !this.config.isProfileEditEnabled();
    }

    public boolean isRegistrationBlocked()
    {
        return this.config != null && !this.config.isRegistrationEnabled();
    }

    public void notifyError(String error)
    {
        if (listener != null)
        {
            listener.onError(error);
        }
    }

    public void notifyToken(String token)
    {
        if (listener != null)
        {
            listener.onToken(token);
        }
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public boolean isSsoEmail(String email)
    {
        return (this.enabled && this.domainMatcher != null && this.domainMatcher.matches(email));
    }

    public boolean isCurrentUserSso()
    {
        return isEnabled() && isSsoEmail(AppConfig.getInstance().user.email);
    }

    public boolean startSsoLogin(Activity activity, String email, SsoListener listener)
    {
        boolean handled = false;
        if (isSsoEmail(email))
        {
            this.listener = listener;

            ButtonActionHandler handler = new ButtonActionHandler();

            // The login URL carries the email and ButtonActionHandler.getUid() as parameters.
            String url = handler.buildUrl(ButtonActionHandler.ActionType.SSO, "login", "email=" + email, "uid=" + ButtonActionHandler.getUid());

            openInCustomTab(activity, url);

            handled = true;
        }

        return handled;
    }
}
