/*
 * Splits a list screen's items into "New" and "Earlier" groups and lays them out as header and
 * item rows for a ListView. The caller's lists are the full data; applyFilter recomputes the shown
 * lists from them whenever the data or the filter text changes. Positions are mapped onto the
 * groups by newRows, which adds a header only for a group that is not empty. Row images load off
 * the main thread into a shared cache. search fills the search view's suggestion cursor from all
 * items, whatever the filter, and a clicked suggestion's title goes to the SearchCallback.
 */
package com.fenvaza.mallcomm.feed;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.fenvaza.mallcomm.Helpers.DeviceUtils;
import com.fenvaza.mallcomm.Helpers.ListFilter;
import com.fenvaza.mallcomm.Helpers.network.ConnectionFactory;
import com.fenvaza.mallcomm.ItemActivity.ListItem;
import com.fenvaza.mallcomm.api.result.AsyncResult;
import com.fenvaza.mallcomm.api.result.Response;
import com.fenvaza.mallcomm.api.result.ResultCode;
import com.fenvaza.mallcomm.callbacks.SearchCallback;
import com.fenvaza.mallcomm.urconnect.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The rows of a list screen: unread items under "New", read ones under "Earlier" (view type 0 a
 * header, 1 an item). A filter keeps the items whose title or description holds its text; while a
 * search is active the search view offers the matching titles.
 */
public class ItemAdapter extends BaseAdapter implements Filterable {

    /**
     * Holds up to 32 bitmaps, because LruCache counts entries when sizeOf is not overridden; it is
     * shared by all adapters and evicts the least recently used.
     */
    private static final LruCache<String, Bitmap> IMAGES = new LruCache<>(32);

    private final ItemListFragment fragment;
    /**
     * The caller's own lists: add and clear change the lists passed to the constructor.
     */
    private final ArrayList<ListItem> allNewItems;
    private final ArrayList<ListItem> allEarlierItems;
    /**
     * The lists on screen; with no filter they are the same objects as the full lists.
     */
    private ArrayList<ListItem> newItems;
    private ArrayList<ListItem> earlierItems;
    /**
     * "" means no filter.
     */
    private String filterText = "";
    private String searchText;
    private boolean searchActive;
    private SearchView searchView;
    private SearchCallback searchCallback;

    public ItemAdapter(ItemListFragment fragment, ArrayList<ListItem> newItems, ArrayList<ListItem> earlierItems) {
        this.fragment = fragment;
        this.allNewItems = newItems;
        this.allEarlierItems = earlierItems;
        // Computes the shown lists before any row is asked for; both lists passed in must be
        // non-null.
        applyFilter();
    }

    public void add(ListItem item) {
        (item.isRead() ? allEarlierItems : allNewItems).add(item);
        applyFilter();
        notifyDataSetChanged();
    }

    public void clear() {
        allNewItems.clear();
        allEarlierItems.clear();
        applyFilter();
    }

    private static boolean matches(ListItem item, String text) {
        // Both sides are lowercased with Locale.UK, so "Sale" matches a description holding
        // "summer sale"; a null title or description does not match.
        String query = text.toLowerCase(Locale.UK);
        return (item.getTitle() != null && item.getTitle().toLowerCase(Locale.UK).contains(query))
                || (item.getDescription() != null && item.getDescription().toLowerCase(Locale.UK).contains(query));
    }

    private static ArrayList<ListItem> matching(ArrayList<ListItem> items, String text) {
        // Empty text gives the same list back with no copy; other text gives a new list.
        return text.isEmpty() ? items : new ArrayList<>(ListFilter.filter(items, item -> matches(item, text)));
    }

    private void applyFilter() {
        newItems = matching(allNewItems, filterText);
        earlierItems = matching(allEarlierItems, filterText);
    }

    /** The new items shown. */
    public ArrayList<ListItem> getNewItems() {
        return newItems;
    }

    /** The earlier items shown. */
    public ArrayList<ListItem> getEarlierItems() {
        return earlierItems;
    }

    public boolean isFiltered() {
        return !filterText.isEmpty();
    }

    private int newRows() {
        // One header row plus the items; an empty group takes no rows, not even a header.
        return newItems.isEmpty() ? 0 : newItems.size() + 1;
    }

    public boolean isNewGroupItem(int position) {
        return position < newRows();
    }

    public int getNewItemIndex(int position) {
        // Correct only for positions after the New header, inside the New group.
        return position - 1;
    }

    public int getEarlierItemIndex(int position) {
        // With 2 new and 3 earlier items newRows is 3, so position 4 is earlier index 4 - 3 - 1 =
        // 0.
        return position - newRows() - 1;
    }

    @Override
    public int getCount() {
        // With 2 new and 3 earlier items this is 3 + 4 = 7 rows: 0 New header, 1 to 2 new items, 3
        // Earlier header, 4 to 6 earlier items.
        return newRows() + (earlierItems.isEmpty() ? 0 : earlierItems.size() + 1);
    }

    @Override
    public Object getItem(int position) {
        // The two header positions; when New is empty newRows is 0, so both are position 0, the
        // Earlier header.
        if (position == 0 || position == newRows()) {
            return null;
        }
        return isNewGroupItem(position) ? newItems.get(getNewItemIndex(position)) : earlierItems.get(getEarlierItemIndex(position));
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when filtering moves rows.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are type 0 and items type 1, so the ListView only hands back a convertView of
        // the same kind and the casts in getView hold.
        return getItem(position) == null ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = (ListItem) getItem(position);
        if (item == null) {
            TextView header = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
            DeviceUtils.styleView(header);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            // Position 0 with no new items is not in the New group, so it gets the Earlier title.
            header.setText(isNewGroupItem(position) ? R.string.list_group_title_new : R.string.list_group_title_earlier);
            return header;
        }
        View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item, parent, false);
        bind(row, item);
        return row;
    }

    /** Shows item in a row_item view: title (bold while unread), date, description and image. */
    public static void bind(View row, ListItem item) {
        TextView title = row.findViewById(R.id.itemTitle);
        title.setText(item.getTitle());
        title.setTypeface(item.isRead() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        ((TextView) row.findViewById(R.id.itemDate)).setText(item.getPubDate());
        ((TextView) row.findViewById(R.id.itemDescription)).setText(item.getDescription());

        ImageView image = row.findViewById(R.id.itemImage);
        String url = item.getImageUrl();
        // The tag records which url this view should show, for the check when a download finishes.
        image.setTag(url);
        // Cleared first so a recycled row never shows its old item's image while the new one
        // loads.
        image.setImageDrawable(null);
        if (url == null || url.isEmpty()) {
            return;
        }
        // The prefix is 6 characters long, so substring(6) is the drawable name.
        if (url.startsWith("$icon$")) {
            // the category's icon, by its drawable name
            image.setImageResource(row.getResources().getIdentifier(url.substring(6), "drawable", row.getContext().getPackageName()));
        } else if (IMAGES.get(url) != null) {
            image.setImageBitmap(IMAGES.get(url));
        } else {
            // The download runs on the pool and the callback on the main thread, where the view
            // may be touched.
            new AsyncResult(() -> {
                Response response = ResultCode.Success.toResponse();
                try (InputStream in = ConnectionFactory.getInstance().openConnection(new URL(url)).getInputStream()) {
                    response.setData(BitmapFactory.decodeStream(in));
                }
                return response;
            }).execute(response -> {
                // A failed connection or a stream that does not decode leaves no Bitmap; nothing
                // is cached, so the next bind tries again.
                if (response.getData() instanceof Bitmap) {
                    IMAGES.put(url, (Bitmap) response.getData());
                    // The row may have been recycled for another item while the image downloaded;
                    // only a view still tagged with this url gets it.
                    if (url.equals(image.getTag())) {
                        image.setImageBitmap((Bitmap) response.getData());
                    }
                }
            });
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Only passes the text through, with null as ""; the matching itself runs in
                // publishResults.
                results.values = constraint == null ? "" : constraint.toString();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // the lists are only touched on the main thread
                filterText = (String) results.values;
                applyFilter();
                notifyDataSetChanged();
            }
        };
    }

    /** Lets the search view offer the titles of the items that match what is typed. */
    public void bindSearchView(SearchView searchView) {
        this.searchView = searchView;
        // requireContext throws when the fragment is not attached. The cursor starts null and
        // search supplies it.
        SimpleCursorAdapter suggestions = new SimpleCursorAdapter(fragment.requireContext(), android.R.layout.simple_list_item_1,
                null, new String[]{"title"}, new int[]{android.R.id.text1}, 0);
        searchView.setSuggestionsAdapter(suggestions);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = suggestions.getCursor();
                // Column 1 is "title", as search builds the cursor.
                if (cursor != null && cursor.moveToPosition(position) && searchCallback != null) {
                    searchCallback.onSearch(cursor.getString(1));
                }
                // true tells the search view the click is handled here.
                return true;
            }
        });
    }

    public void setSearchCallback(SearchCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    public void search(String text) {
        searchText = text;
        searchActive = true;
        // Cursor adapters need the "_id" column. The matching runs over both full lists, ignoring
        // filterText.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title"});
        ArrayList<ListItem> items = new ArrayList<>(allNewItems);
        items.addAll(allEarlierItems);
        for (ListItem item : matching(items, text)) {
            cursor.addRow(new Object[]{item.getId(), item.getTitle()});
        }
        // With no search view bound only the search state is recorded.
        if (searchView != null) {
            searchView.getSuggestionsAdapter().changeCursor(cursor);
        }
    }

    public void closeSearch() {
        searchActive = false;
        if (searchView != null) {
            // A null cursor empties the suggestions; searchText keeps its last value.
            searchView.getSuggestionsAdapter().changeCursor(null);
        }
    }

    public boolean isSearchActive() {
        return searchActive;
    }

    public String getSearchText() {
        return searchText;
    }
}
