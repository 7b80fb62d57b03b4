/*
 * Wraps a DBStream with a read flag. The read state of feed items is kept in the private
 * "ReadItems" preferences under a key of profile id and item id, so it survives refetches and
 * stays apart per user; handleClick sets and stores it.
 */
package com.fenvaza.mallcomm.ItemActivity;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.MallcommApplication;

import java.io.Serializable;

/** A row of a list screen: a stream item of a category, read or not yet. */
public class ListItem implements Serializable {

    private final DBStream stream;
    private final int profileId;
    private boolean read;

    /**
     * A feed's items are new objects at every fetch, so for them (fromFeed) whether they were read
     * is looked up by id; a stored item brings its own read state.
     */
    public ListItem(DBStream stream, boolean read, int profileId, String category, boolean fromFeed) {
        this.stream = stream;
        this.profileId = profileId;
        // Stored items skip the lookup, so their read argument alone decides.
        this.read = read || (fromFeed && readItems(MallcommApplication.getAppContext()).getBoolean(key(), false));
    }

    private static SharedPreferences readItems(Context context) {
        return context.getSharedPreferences("ReadItems", Context.MODE_PRIVATE);
    }

    private String key() {
        // Profile 42 and item 7 give "42:7", so two users of one device see separate read marks.
        return profileId + ":" + stream.getId();
    }

    public void init(Context context, Boolean categoryFlag, int categoryId, int localId, int roleId, boolean expandable) {
    }

    /** Marks the item read (when markRead); true when that changed it. */
    public boolean handleClick(Context context, boolean markRead) {
        // Returns false when not asked or already read, so a caller posts a change at most once
        // per item.
        if (!markRead || read) {
            return false;
        }
        read = true;
        // apply saves in the background; the in-memory preferences show the mark at once.
        readItems(context).edit().putBoolean(key(), true).apply();
        return true;
    }

    public int getId() {
        return stream.getId();
    }

    public boolean isRead() {
        return read;
    }

    public String getTitle() {
        return stream.getTitle();
    }

    public String getDescription() {
        return stream.getDescription();
    }

    public String getPubDate() {
        return stream.getPubDate();
    }

    public String getImageUrl() {
        return stream.getImageUrl();
    }
}
