/*
 * Reads the sso_user flag from a successful response's extras; a failed response or missing extras
 * gives false. isSsoResponse instead expects a response whose data is itself an SsoUser, and is
 * true only when that object's flag is set.
 */
package com.fenvaza.mallcomm.sso;

import android.os.Bundle;

import com.fenvaza.mallcomm.Helpers.BundleUtils;
import com.fenvaza.mallcomm.api.result.Response;

public class SsoUser
{
    private boolean ssoUser;

    public SsoUser(Response response)
    {
        if (response.isSuccessful())
        {
            Bundle extras = response.getExtras();
            if (extras != null)
            {
                ssoUser = BundleUtils.getBoolean(extras, "sso_user");
            }
            else
            {
                ssoUser = false;
            }
        }
        else
        {
            ssoUser = false;
        }
    }

    public boolean isSsoUser()
    {
        return ssoUser;
    }

    public static boolean isSsoResponse(Response response)
    {
        return response.isSuccessful() && response.getData() instanceof SsoUser && ((SsoUser)response.getData()).isSsoUser();
    }
}
