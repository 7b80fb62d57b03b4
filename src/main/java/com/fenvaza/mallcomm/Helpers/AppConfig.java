/*
 * Process-wide singleton for the signed-in profile, which MainActivity checks at start to choose
 * between the sign-in screen and home.
 */
package com.fenvaza.mallcomm.Helpers;

import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.models.UserProfile;

import java.io.File;

/** The signed-in user (null when nobody is) and the avatar picture kept for them. */
public class AppConfig {

    public static final String AVATAR_FILE = "avatar.png";

    private static final AppConfig INSTANCE = new AppConfig();

    public UserProfile user;

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /** The avatar file, or null when there is none. */
    public File getAvatarFile() {
        // Lives in the app's private files directory under AVATAR_FILE; the exists check lets
        // callers test for null instead.
        File file = new File(MallcommApplication.getAppContext().getFilesDir(), AVATAR_FILE);
        return file.exists() ? file : null;
    }
}
