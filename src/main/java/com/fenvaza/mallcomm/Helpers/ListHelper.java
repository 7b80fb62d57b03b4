/*
 * Sets an activity's title from a category, leaving the current title when the activity, category
 * or title is null or the title is empty.
 */
package com.fenvaza.mallcomm.Helpers;

import android.app.Activity;

import com.fenvaza.mallcomm.api.model.ButtonConfig;

public class ListHelper {

    /** Titles the activity with the category of its list. */
    public static void bind(Activity activity, ButtonConfig category) {
        if (activity != null && category != null && category.title != null && !category.title.isEmpty()) {
            activity.setTitle(category.title);
        }
    }
}
