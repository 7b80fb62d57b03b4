/*
 * Receives the token or error that SSOCallbackActivity forwards through SsoManager.
 */
package com.fenvaza.mallcomm.sso;

public interface SsoListener
{
    public void onToken(String token);
    public void onError(String error);
}
