/*
 * A SwipeRefreshLayout whose startRefreshing and stopRefreshing simply turn the refresh spinner on
 * and off. The two-argument constructor lets layouts inflate it from XML.
 */
package com.fenvaza.mallcomm.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** The pull-to-refresh layout of the list screens. */
public class RefreshLayout extends SwipeRefreshLayout {

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startRefreshing() {
        setRefreshing(true);
    }

    public void stopRefreshing() {
        setRefreshing(false);
    }
}
