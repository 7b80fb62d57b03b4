/*
 * Shared base for list fragments that show items in two groups, new and earlier, with search, an
 * empty-state message and refresh indicators. onCreate reads the local and role ids from
 * preferences and registers on the event bus. onCreateView inflates the subclass layout and builds
 * a fresh adapter; a FavoritesFragment keeps its existing one. For a fresh adapter it then calls
 * showItems, which wraps each DBStream from getItems in a ListItem and posts it on the event bus
 * instead of adding it to the adapter. Taps open SwipingItemActivity with the tapped item's group,
 * and RefreshItemsEvent posts update both groups in place. The resolved category is cached in a
 * field that the title, item and loader code all read.
 */
package com.fenvaza.mallcomm.feed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.fenvaza.mallcomm.CategoryLoader;
import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.Helpers.AppLog;
import com.fenvaza.mallcomm.Helpers.ButtonActionHandler;
import com.fenvaza.mallcomm.Helpers.DeviceUtils;
import com.fenvaza.mallcomm.Helpers.ListHelper;
import com.fenvaza.mallcomm.ItemActivity.ListItem;
import com.fenvaza.mallcomm.ItemActivity.RefreshItemsEvent;
import com.fenvaza.mallcomm.ItemActivity.SwipingItemActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.managers.ApiManager;
import com.fenvaza.mallcomm.callbacks.SearchCallback;
import com.fenvaza.mallcomm.fragments.BaseFragment;
import com.fenvaza.mallcomm.fragments.feed.favorites.FavoritesFragment;
import com.fenvaza.mallcomm.api.model.ButtonConfig;
import com.fenvaza.mallcomm.urconnect.R;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses supply the layout, the item source, whether a category id argument exists, and the
 * swipe and read-only modes; the base reads these during view creation and on item taps.
 */
public abstract class ItemListFragment extends BaseFragment {

    /**
     * Set in onCreate and passed into every ListItem built by showItems.
     */
    public int profileId;

    protected ItemAdapter adapter;
    protected ListView listView;
    protected SearchView searchView;
    protected String searchQuery;
    /**
     * Cached category. onAttach calls CategoryLoader only when this is already set with an id
     * above -1, so the -1 placeholder never loads.
     */
    protected ButtonConfig category = null;
    /**
     * Set by setRefreshTask and cleared by clearRefreshTask; cancelRefresh, called on back press,
     * cancels it while it is set.
     */
    RefreshTask refreshTask;
    /**
     * Read from preferences in onCreate and passed to ListItem.init for each item.
     */
    public int localId;
    public int roleId;
    /**
     * Empty-state label held in the activity's content, not in this fragment's layout; it is found
     * by id or created by showEmptyText.
     */
    private TextView emptyView;
    /**
     * Keeps CategoryLoader.load to at most once per fragment instance, even when the fragment
     * attaches again.
     */
    private boolean categoryBound = false;

    private void setupItemClickListener(Context context) {
        // setup item click handler
        AppLog.log("WithItemsFragment", "I get listView");
        if (listView != null) {
            listView.setOnItemClickListener((parent, view, position, id) -> {
                if (adapter != null) {
                    final int viewType = adapter.getItemViewType(position);
                    // view type 1 holds a list item
                    if (viewType == 1) {
                        ListItem item = (ListItem) getItemAt(position);
                        if (item != null) {
                            // A true result posts a RefreshItemsEvent, so this fragment and any
                            // other registered list apply the change to their rows through
                            // onEvent.
                            if (item.handleClick(context, true)) {
                                EventBus.getDefault().post(new RefreshItemsEvent().withItem(item));
                            }

                            // With no category the title is "", so an unfiltered tap passes an
                            // empty category name.
                            final String itemCategory = category == null ? "" : category.title;
                            String categoryName = "";
                            int itemPos = 0;

                            ArrayList<ListItem> list;
                            // The adapter position counts across both groups. The swiping screen
                            // receives only the tapped group's list, with the item's index inside
                            // that list, so itemPos must come from the same group as list.
                            if (adapter.isNewGroupItem(position)) {
                                list = adapter.getNewItems();
                                itemPos = adapter.getNewItemIndex(position);
                                categoryName = getString(R.string.list_group_title_new);
                            } else {
                                list = adapter.getEarlierItems();
                                itemPos = adapter.getEarlierItemIndex(position);
                                categoryName = getString(R.string.list_group_title_earlier);
                            }

                            // Group titles are shown only while the adapter is filtered. For
                            // example, an unfiltered tap in the new group uses the category title,
                            // and a filtered tap uses the 'new' group string.
                            if (!adapter.isFiltered()) {
                                categoryName = itemCategory;
                            }

                            if (this instanceof FavoritesFragment ||
                                    this instanceof ExpandableListFragment ||
                                    this instanceof NoEmptyStateFragment) {
                                // these lists always use the category title
                                categoryName = itemCategory;
                            }

                            // Either exception is only printed, so a failed start leaves the tap
                            // with no visible effect.
                            try {
                                SwipingItemActivity.start(context, itemPos, list, categoryName, isReadOnly(), isSwipeEnabled());

                            } catch (SwipingItemActivity.NoItemsException e) {
                                e.printStackTrace();
                            } catch (SwipingItemActivity.WrongPositionException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            });
        }
    }

    /**
     * This method is called for its side effect. It loads the category when the argument id
     * differs from the cached one. Afterwards category is never null: a placeholder with id -1
     * stands in. It returns the category's title.
     */
    @Override
    public String getCategoryTitle() {
        // When hasCategoryArg is false the arguments are not read and only the placeholder below
        // can be set.
        if (hasCategoryArg()) {
            Bundle args = getArguments();
            if (args != null && args.containsKey("category_id")) {
                int id = args.getInt("category_id");
                // The category is fetched again only when the argument id changes, so repeated
                // calls do not refetch it. These include the onStart and onStop logs and one call
                // per item in showItems.
                if (category == null || category.categoryId != id) {
                    category = ApiManager.getInstance().getCategory(id);
                }
            }
        }

        if (category == null) {
            category = new ButtonConfig();
            category.categoryId = -1;
        }
        return category.title;
    }

    protected abstract int getLayoutResId();

    @Override
    public void onStart() {
        // Evaluating the log text resolves the category, so the field is set once the fragment has
        // started.
        AppLog.log("WithItemsFragment", "onStart: " + getCategoryTitle());
        super.onStart();
    }


    @Override
    public void onStop() {
        AppLog.log("WithItemsFragment", "onStop: " + getCategoryTitle());
        // Blanks the shared empty-state text, which stays in the activity's content after this
        // fragment stops.
        showEmptyText("");
        super.onStop();
    }

    @Override
    public String getTitle() {
        String title = super.getTitle();
        // Uses the base title first, then the category title, then "".
        return title == null ? category == null ? "" : category.title : title;
    }

    @Override
    public boolean onBackPressed() {
        // Stops any running refresh and also hides the loading state, then leaves the adapter's
        // search mode.
        cancelRefresh();

        if (adapter.isSearchActive()) {
            adapter.closeSearch();
        }

        return false;
    }

    protected abstract boolean hasCategoryArg();

    @Override
    public void showLoading() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.startRefreshing();
        }
        // The loading text is shown only when there are no rows, since the label serves as the
        // list's empty view.
        if (adapter != null && adapter.isEmpty()) {
            showEmptyMessage(R.string.loading);
        }
    }

    @Override
    public void hideLoading() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.stopRefreshing();
        }
        if (adapter != null && adapter.isEmpty()) {
            // After loading, an adapter that is still empty switches the same label to "no items
            // found".
            showEmptyMessage(R.string.no_items_found);
        }
    }

    public void logItems(String message) {
        logWithTag("WithItemsFragment", message);
    }

    public void logWithTag(String tag, String message) {
        AppLog.log(tag, message);
    }

    public void addItem(ListItem item) {
        if (adapter != null) {
            adapter.add(item);
        }
    }

    /**
     * hideLoading runs even when no task is set, so the indicator and empty text always end in
     * their idle state.
     */
    public void cancelRefresh() {
        AppLog.log("Refreshing","cancelTask:" + (refreshTask != null));
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        hideLoading();
    }

    public void resetItems() {
        if (adapter != null) {
            adapter.clear();
            // Clearing the backing lists alone would not redraw the ListView; the notify makes the
            // rows disappear.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        AppLog.log("WithItemsFragment", "onAttach: " + getTitle());

        // Runs only if category was resolved before this attach, by getCategoryTitle or a
        // subclass; the -1 placeholder is skipped.
        if (category != null && !categoryBound && category.categoryId > -1) {
            CategoryLoader.load(getContext(), category.getName(), category.categoryId);
            categoryBound = true;
        }
    }

    public void filterItems(String query) {
        try {
            // A null query is treated as "", which clears the filter.
            if (query != null) {
                if (adapter != null) adapter.getFilter().filter(query);
            } else {
                if (adapter != null) adapter.getFilter().filter("");
            }
        } catch (Exception e) {
            // Filter errors are only printed, and the list keeps its previous filter state.
            e.printStackTrace();
        }
    }

    public abstract ArrayList<DBStream> getItems();

    protected abstract boolean isSwipeEnabled();

    protected abstract boolean isReadOnly();

    @Override
    public boolean isMultiSelectEnabled() {
        return false;
    }

    protected String getSearchQuery() {
        return searchQuery;
    }

    protected Object getItemAt(int position) {
        return adapter != null ? adapter.getItem(position) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log("WithItemsFragment","onCreate: "+getTitle());
        // The onEvent subscriber below receives events only while this registration stands;
        // onDestroy undoes it.
        EventBus.getDefault().register(this);

        // Missing keys read as 0.
        SharedPreferences sharedPreferences = MallcommApplication.getInstance().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);

        localId = sharedPreferences.getInt("localid", 0);
        roleId = sharedPreferences.getInt("roleid", 0);
        profileId = ButtonActionHandler.getProfileId();
        AppLog.log("PROFILE_ID", "withItemsFragment: " + profileId);

    }

    protected int getItemCount() {
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        boolean addHeader = false;

        listView = view.findViewById(R.id.feedList);
        if (listView != null) {
            listView.setDivider(null);
            setupItemClickListener(getContext());
            // A FavoritesFragment keeps its adapter and rows when the view is recreated. Every
            // other subclass starts from empty lists, and showItems refills them.
            if (!(this instanceof FavoritesFragment)) {
                adapter = null;
            }
            if (adapter == null) {

                logItems("New adapter");

                adapter = new ItemAdapter(this, new ArrayList<>(), new ArrayList<>());


                // Marks a fresh adapter, so that showItems is called below.
                addHeader = true;
            }
            listView.setAdapter(adapter);

        }

        searchView = view.findViewById(R.id.searchView);
        // Tapping the collapsed search widget expands it for typing.
        searchView.setOnClickListener(v -> searchView.setIconified(false));

        AppLog.log("SEARCH", String.valueOf(searchView != null));
        setupSearchView();

        initViews(view);
        // NoEmptyStateFragment subclasses never show the "no items found" text from view creation.
        if (!(this instanceof NoEmptyStateFragment)) {

            if (addHeader) {
                // showItems returns false when getItems is empty, and the empty message appears
                // right away.
                if (!showItems()) {
                    showEmptyMessage(R.string.no_items_found);
                }
            } else if (adapter != null && adapter.isEmpty()) {
                showEmptyMessage(R.string.no_items_found);
            }
        }

        ListHelper.bind(getActivity(), category);

        adapter.bindSearchView(searchView);
        // When the adapter supplies a search string, it is placed in the search box and submitted,
        // which runs onQueryTextSubmit and so filterItems. The adapter's own search mode is then
        // closed.
        adapter.setSearchCallback(new SearchCallback() {
            @Override
            public void onSearch(String searchString) {
                searchView.setQuery(searchString, true);
                if (adapter.isSearchActive()) {
                    adapter.closeSearch();
                }
            }
        });

        return view;
    }

    public void hideKeyboard() {
        // Clearing focus before hiding the soft keyboard keeps the search box from taking focus
        // back.
        searchView.clearFocus();
        if (getActivity() != null) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onDestroy() {
        AppLog.log("WithItemsFragment","onDestroy: "+getTitle());
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this);
        // Both onDestroy and onDetach call this; the second call does nothing once the label has
        // been removed and nulled.
        removeEmptyView();
        super.onDestroy();
    }

    public boolean isRefreshing() {
        return swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing();
    }

    @Override
    public void onDetach() {
        AppLog.log("WithItemsFragment", "onDetach: " + getTitle());

        removeEmptyView();
        super.onDetach();
    }

    public boolean showItems() {
        Context context = getContext();
        // Called only from onCreateView with a fresh adapter; its true or false result depends
        // only on whether getItems returned anything.
        ArrayList<DBStream> items = getItems();
        AppLog.log("WithItemsFragment", "Number of items: " + items.size());
        boolean result = false;
        if (items.size() > 0) {
            result = true;
            for (DBStream streamItem : items) {
                // getCategoryTitle runs for each item and guarantees category is non-null before
                // category.categoryId is read below.
                ListItem item = new ListItem(streamItem,
                        true,
                        profileId,
                        getCategoryTitle(),
                        false);
                item.init(context, getCategoryFlag(), category.categoryId, localId, roleId, this instanceof ExpandableListFragment);
                // The item is posted on the event bus; this method does not add it to the adapter
                // itself.
                EventBus.getDefault().post(item);
            }
        }
        logItems("result: " + result);
        return result;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshItemsEvent event) {
        logItems("onEvent: refreshItems");
        if (adapter != null) {
            // Both groups are always updated. Placing result after || keeps the second applyTo
            // from being skipped when the first returns true.
            boolean result = event.applyTo(adapter.getNewItems());
            result = event.applyTo(adapter.getEarlierItems()) || result;
            if (result) {
                logItems("onEvent: refreshItems -- notify data set changed");
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The argument is not compared, so whatever task is stored is cleared.
     */
    public void clearRefreshTask(RefreshTask task) {
        refreshTask = null;
    }

    public void setRefreshTask(RefreshTask refreshTask) {
        this.refreshTask = refreshTask;
    }

    /**
     * The field is nulled only when the label had a parent to be removed from; otherwise it stays
     * hidden and showEmptyText reuses it.
     */
    public void removeEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.INVISIBLE);
            ViewGroup parent = null;
            if (emptyView.getParent() instanceof ViewGroup) {
                parent = (ViewGroup) emptyView.getParent();
            }
            if (parent != null) {
                parent.removeView(emptyView);
                emptyView = null;
            }
            if (listView != null) {
                listView.setEmptyView(null);
            }
        }
    }

    public void showEmptyMessage(int messageStringResource) {
        try {
            // If getStringResource throws IllegalStateException, the warning is logged and the
            // current text is left unchanged.
            showEmptyText(MallcommApplication.getStringResource(messageStringResource));
        } catch (IllegalStateException e) {
            AppLog.warn("WithItemsFragment", "I can't get String, beacuse fragment was not attached yet.");
        }

    }

    @Override
    public void onDestroyView() {

        // Leaves the adapter's search mode before the search view it is bound to is destroyed.
        if (adapter.isSearchActive()) {
            adapter.closeSearch();
        }

        super.onDestroyView();
    }

    public void showEmptyText(String message) {

        // The label is looked up or built only once. It reuses a view with the empty_text_view id
        // already in the activity, or else creates one and adds it to the activity content with
        // the list's layout params.
        if (emptyView == null) {
            final Activity activity = getActivity();
            if (activity != null) {

                //get emptyView
                emptyView = activity.findViewById(R.id.empty_text_view);

                if (emptyView == null) {

                    // if it isn't attached so I create it
                    //and color it correctly
                    emptyView = new TextView(getContext());
                    emptyView.setGravity(Gravity.CENTER);
                    emptyView.setId(R.id.empty_text_view);
                    DeviceUtils.styleView(emptyView);
                    getActivity().addContentView(emptyView, listView.getLayoutParams());
                }
                if (this instanceof FavoritesFragment) {
                    emptyView.setTextColor(MallcommApplication.getColourResource(R.color.buttonIconColor));
                } else {
                    emptyView.setTextColor(Color.BLACK);
                }
                if (listView != null) {
                    // Registering it as the list's empty view lets the ListView show it only while
                    // the adapter has no rows.
                    listView.setEmptyView(emptyView);
                }
            }
        }

        // With no activity and no earlier label there is nothing to show, so the message is
        // dropped.
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(message);
        }
    }

    public void setSearchQuery(String query) {
        // The check compares references, so an equal but distinct string is simply lowercased
        // again. Locale.UK fixes the case rules, for example "Sale" becomes "sale".
        if (searchQuery != query) {
            if (query != null) {
                searchQuery = query.toLowerCase(Locale.UK);
            } else {
                searchQuery = null;
            }
        }
    }

    public void setupSearchView() {
        if (adapter != null && searchView != null) {
            // When the adapter still holds search text, for example after the view is recreated,
            // the box is expanded without opening the keyboard.
            if (adapter.getSearchText() != null && adapter.getSearchText().length() > 0) {
                searchView.setIconified(false);
                hideKeyboard();
            }

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    filterItems(query);
                    hideKeyboard();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Non-empty text starts the adapter's search and emptied text closes it; on
                    // both paths the filter is then applied.
                    if (s != null && !s.isEmpty()) {
                        adapter.search(s);
                    } else if (adapter.isSearchActive()) {
                        adapter.closeSearch();
                    }

                    filterItems(s);

                    return false;
                }
            });

            searchView.setOnCloseListener(() -> {
                if (adapter != null) {
                    // Closing the box clears the filter; returning false lets SearchView run its
                    // own close handling.
                    adapter.getFilter().filter("");
                }
                return false;
            });
        }
    }

    protected Boolean getCategoryFlag() {
        // Without a category the flag is FALSE.
        return category != null ? category.getFlag() : Boolean.FALSE;
    }
}
