/*
 * Holds the signed-in user's contact fields as parsed from JSON.
 */
package com.fenvaza.mallcomm.api.models;

import org.json.JSONObject;

/** The signed-in user; password is the one a password user typed, null for an SSO user. */
public class UserProfile {

    public String email;
    public String password;
    public String firstName;
    public String lastName;
    public String phone;
    public String securityPhone;

    public static UserProfile fromJson(JSONObject json) {
        // password is never set here and stays null; missing camelCase keys give "".
        UserProfile user = new UserProfile();
        user.email = json.optString("email");
        user.firstName = json.optString("firstName");
        user.lastName = json.optString("lastName");
        user.phone = json.optString("phone");
        user.securityPhone = json.optString("securityPhone");
        return user;
    }
}
