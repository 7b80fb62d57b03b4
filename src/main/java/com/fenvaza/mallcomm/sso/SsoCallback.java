/*
 * Receives the SSO outcome: a token, an error, or completion on return.
 */
package com.fenvaza.mallcomm.sso;

public interface SsoCallback
{
    public void onSuccess();
    public void onToken(String token);
    public void onError(String error);
}
