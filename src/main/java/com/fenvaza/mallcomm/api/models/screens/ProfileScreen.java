/*
 * Maps each profile screen constant to its string key.
 */
package com.fenvaza.mallcomm.api.models.screens;

public enum ProfileScreen {
    MY_PROFILE("my_profile");

    private final String value;

    ProfileScreen(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
