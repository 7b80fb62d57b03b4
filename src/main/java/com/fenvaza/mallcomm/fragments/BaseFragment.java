/*
 * Gives every MainActivity screen default hooks that subclasses override. Features are off by
 * default. initViews connects an optional pull-to-refresh layout to onRefresh, and onResume calls
 * onRefresh when auto refresh is on. The loading calls do nothing while the fragment has no
 * activity.
 */
package com.fenvaza.mallcomm.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.urconnect.R;
import com.fenvaza.mallcomm.views.RefreshLayout;

/** The screens MainActivity shows: their title, back handling, loading state and pull to refresh. */
public abstract class BaseFragment extends Fragment {

    /**
     * Null until initViews runs, and null for layouts without that view.
     */
    protected RefreshLayout swipeRefreshLayout;

    /** The action bar's title; a category screen's is its category's. */
    public String getTitle() {
        // Null unless a subclass gives a category title.
        return getCategoryTitle();
    }

    public String getCategoryTitle() {
        return null;
    }

    public String getScreenName() {
        return getClass().getSimpleName();
    }

    public BaseActivity getBaseActivity() {
        // Null when the fragment is detached; the cast fails when the activity is not a
        // BaseActivity.
        return (BaseActivity) getActivity();
    }

    /** True when the fragment has handled the back press itself. */
    public boolean onBackPressed() {
        return false;
    }

    public void showLoading() {
        // Does nothing while detached.
        if (getBaseActivity() != null) {
            getBaseActivity().showProgress();
        }
    }

    public void hideLoading() {
        if (getBaseActivity() != null) {
            getBaseActivity().hideProgress();
        }
    }

    /** Binds the views every screen may have: the pull-to-refresh layout. */
    public void initViews(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        if (swipeRefreshLayout != null) {
            // Read once here, so a later change to isPullToRefreshEnabled takes effect only when
            // initViews runs again; the listener is set even when disabled.
            swipeRefreshLayout.setEnabled(isPullToRefreshEnabled());
            swipeRefreshLayout.setOnRefreshListener(this::onRefresh);
        }
    }

    public void populateFields() {
    }

    public void onRefresh() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, on the first showing and on each return to the screen.
        if (isAutoRefreshEnabled()) {
            onRefresh();
        }
    }

    /**
     * Every feature is off unless a subclass overrides its method.
     */
    public boolean isSearchEnabled() {
        return false;
    }

    public boolean isRefreshEnabled() {
        return false;
    }

    protected boolean isSwipeEnabled() {
        return false;
    }

    public boolean isMultiSelectEnabled() {
        return false;
    }

    public boolean isPullToRefreshEnabled() {
        return false;
    }

    public boolean isAutoRefreshEnabled() {
        return false;
    }
}
