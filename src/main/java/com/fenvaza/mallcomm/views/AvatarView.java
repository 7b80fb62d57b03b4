/*
 * Shows the avatar file that AppConfig reports, decoded into a bitmap, and falls back to the
 * placeholder drawable when there is no file. Each view starts with the placeholder.
 */
package com.fenvaza.mallcomm.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.fenvaza.mallcomm.Helpers.AppConfig;
import com.fenvaza.mallcomm.urconnect.R;

import java.io.File;

/** The user's avatar picture, or a plain placeholder while there is none. */
public class AvatarView extends AppCompatImageView {

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    public void reset() {
        setImageResource(R.drawable.avatar_placeholder);
    }

    public void refresh() {
        // AvatarUploader calls this after the file changes. A null file means there is no avatar.
        File file = AppConfig.getInstance().getAvatarFile();
        if (file != null) {
            setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        } else {
            reset();
        }
    }
}
