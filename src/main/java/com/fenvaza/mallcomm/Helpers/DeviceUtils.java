/*
 * Small display helpers for message views and button width.
 */
package com.fenvaza.mallcomm.Helpers;

import android.util.TypedValue;
import android.widget.TextView;

import com.fenvaza.mallcomm.MallcommApplication;

public class DeviceUtils {

    /** Gives a message view the app's text size and padding. */
    public static void styleView(TextView view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // 16dp in pixels for this screen, cut to whole pixels by the cast: at density 2.625 that
        // is 42.
        int padding = (int) DimensionUtils.dpToPx(16, view.getContext());
        view.setPadding(padding, padding, padding, padding);
    }

    /** Buttons fill the width on phones (narrower than 600dp), not on tablets. */
    public static boolean useFullWidthButtons() {
        return MallcommApplication.getAppContext().getResources().getConfiguration().smallestScreenWidthDp < 600;
    }
}
