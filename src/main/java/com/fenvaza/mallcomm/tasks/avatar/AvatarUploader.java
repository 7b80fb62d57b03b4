/*
 * Uploads the user's avatar image and, once the server accepts it, copies it to the app's avatar
 * file so AvatarView can show it. remove only asks the server to drop the avatar.
 */
package com.fenvaza.mallcomm.tasks.avatar;

import android.content.Context;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Helpers.AppConfig;
import com.fenvaza.mallcomm.api.ApiClient;
import com.fenvaza.mallcomm.api.result.AsyncResult;
import com.fenvaza.mallcomm.api.result.Response;
import com.fenvaza.mallcomm.urconnect.R;
import com.fenvaza.mallcomm.views.AvatarView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Sends the user's avatar picture to the server, or tells it the avatar is gone. */
public class AvatarUploader {

    /** Uploads the image; once the server has it, it is the avatar file and the avatar view shows it. */
    public static void upload(BaseActivity activity, String imagePath) {
        File target = new File(activity.getFilesDir(), AppConfig.AVATAR_FILE);
        // Reading, uploading and copying all run inside AsyncResult's task. The second callback
        // then hides the progress and reports the outcome.
        new AsyncResult(() -> {
            File image = new File(imagePath);
            Response response = ApiClient.ApiRequest.uploadAvatar(Files.readAllBytes(image.toPath())).execute();
            if (response.isSuccessful()) {
                // The local copy changes only after a successful upload, so a refused image never
                // becomes the shown avatar.
                Files.copy(image.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return response;
        }).execute(response -> {
            activity.hideProgress();
            if (!response.isSuccessful()) {
                response.showError(activity);
            }
            // The view is refreshed even after a failure, so it shows whatever avatar file exists.
            AvatarView avatarView = activity.findViewById(R.id.profile_image);
            if (avatarView != null) {
                avatarView.refresh();
            }
        });
    }

    public static void remove(Context context) {
        ApiClient.ApiRequest.removeAvatar().execute(response -> { });
    }
}
