/*
 * Holds one changed profile field and its new value, which ProfileUpdater sends to the server and
 * copies onto the signed-in user once the server accepts it.
 */
package com.fenvaza.mallcomm.profile;

import com.fenvaza.mallcomm.tasks.profile.ProfileUpdater.ProfileUpdateField;

/** One field of the profile that the user changed. */
public class ProfileChange {

    private final String newValue;
    private final ProfileUpdateField field;

    public ProfileChange(String oldValue, String newValue, ProfileUpdateField field) {
        this.newValue = newValue;
        this.field = field;
    }

    public String getNewValue() {
        return newValue;
    }

    public ProfileUpdateField getField() {
        return field;
    }
}
