/*
 * Base for the app's activities: it tracks the most recently resumed instance in a static field,
 * shows a centred spinner on demand, and runs image picks. openCamera or openFileExplorer builds
 * an ImagePicker, pickImage stores it and starts the picking app, and onActivityResult hands that
 * app's answer to the stored picker once.
 */
package com.fenvaza.mallcomm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvaza.mallcomm.Helpers.ImagePicker;

/** The app's activities: a progress indicator, and pictures from the camera or the files. */
public class BaseActivity extends AppCompatActivity {

    private static final int REQUEST_IMAGE = 7001;

    /** The activity in front. */
    static BaseActivity current;

    private ProgressBar progress;
    private ImagePicker imagePicker;

    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume and not cleared on pause, so current can still name an activity that
        // has gone behind another.
        current = this;
    }

    @Override
    protected void onDestroy() {
        // Only cleared while it is still this one, so destroying an older activity keeps the
        // pointer to the one in front.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    public void showProgress() {
        if (progress == null) {
            progress = new ProgressBar(this);
            addContentView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    public void openCamera(Bitmap.CompressFormat format, int quality, int maxSize, ImagePicker.ImageSelectionCallback callback) {
        pickImage(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ImagePicker(this, format, quality, maxSize, callback));
    }

    public void openFileExplorer(Bitmap.CompressFormat format, int quality, int maxSize, ImagePicker.ImageSelectionCallback callback) {
        pickImage(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), new ImagePicker(this, format, quality, maxSize, callback));
    }

    private void pickImage(Intent intent, ImagePicker picker) {
        // Stored first so onActivityResult can find it; each pick gets a new ImagePicker because
        // an AsyncTask runs only once.
        imagePicker = picker;
        try {
            startActivityForResult(intent, REQUEST_IMAGE);
        } catch (Exception e) {
            imagePicker = null;
            MallcommApplication.logException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE && imagePicker != null) {
            if (resultCode == RESULT_OK && data != null) {
                imagePicker.execute(data);
            }
            // Cleared whatever the result, so a picker handles at most one answer; a cancelled
            // pick never reaches the callback.
            imagePicker = null;
        }
    }
}
