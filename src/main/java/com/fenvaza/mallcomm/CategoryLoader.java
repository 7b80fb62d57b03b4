/*
 * Asks the server for its buttons again and, when the answer comes, logs whether ApiManager now
 * knows a category with categoryId.
 */
package com.fenvaza.mallcomm;

import android.content.Context;

import com.fenvaza.mallcomm.Helpers.AppLog;
import com.fenvaza.mallcomm.api.managers.ApiManager;

public class CategoryLoader {

    /** Refreshes the category from the server's buttons. */
    public static void load(Context context, String name, int categoryId) {
        ApiManager.getInstance().loadButtons().execute(response ->
                AppLog.log("CategoryLoader", name + " (" + categoryId + ") loaded: " + (ApiManager.getInstance().getCategory(categoryId) != null)));
    }
}
