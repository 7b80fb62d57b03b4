/*
 * Sends profile edits and password changes through ApiClient. Only when the server answers with
 * success are the accepted values copied onto AppConfig's signed-in user. The response then goes
 * to the caller's callback whatever the outcome.
 */
package com.fenvaza.mallcomm.tasks.profile;

import android.content.Context;

import com.fenvaza.mallcomm.Helpers.AppConfig;
import com.fenvaza.mallcomm.api.ApiClient;
import com.fenvaza.mallcomm.api.models.UserProfile;
import com.fenvaza.mallcomm.api.result.AsyncResult;
import com.fenvaza.mallcomm.profile.ProfileChange;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Sends profile changes and password changes to the server, and keeps what it accepts. */
public class ProfileUpdater {

    public enum ProfileUpdateField {
        FIRSTNAME,
        LASTNAME,
        EMAIL,
        PHONE,
        SECURITYPHONE
    }

    public static void updateProfile(Context context, List<ProfileChange> changes, AsyncResult.Callback callback) {
        // Flattens the changes into name and value pairs. A FIRSTNAME change to Annie followed by
        // an EMAIL change gives firstname, Annie, email, then the new address.
        List<String> fields = new ArrayList<>();
        for (ProfileChange change : changes) {
            // Locale.UK keeps the lowercasing free of the device locale's rules.
            fields.add(change.getField().name().toLowerCase(Locale.UK));
            fields.add(change.getNewValue());
        }
        ApiClient.ApiRequest.updateProfile(fields.toArray(new String[0])).execute(response -> {
            UserProfile user = AppConfig.getInstance().user;
            // Without a signed-in user nothing is copied, yet the callback still gets the
            // response.
            if (response.isSuccessful() && user != null) {
                for (ProfileChange change : changes) {
                    String value = change.getNewValue();
                    switch (change.getField()) {
                        case FIRSTNAME: user.firstName = value; break;
                        case LASTNAME: user.lastName = value; break;
                        case EMAIL: user.email = value; break;
                        case PHONE: user.phone = value; break;
                        case SECURITYPHONE: user.securityPhone = value; break;
                    }
                }
            }
            callback.onResult(response);
        });
    }

    public static void changePassword(Context context, String oldPassword, String newPassword, AsyncResult.Callback callback) {
        ApiClient.ApiRequest.changePassword(oldPassword, newPassword).execute(response -> {
            if (response.isSuccessful() && AppConfig.getInstance().user != null) {
                // Keeps the user's stored password equal to the one the server now has.
                AppConfig.getInstance().user.password = newPassword;
            }
            callback.onResult(response);
        });
    }
}
