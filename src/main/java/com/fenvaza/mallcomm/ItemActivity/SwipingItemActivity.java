/*
 * Detail screen for one ListItem out of a list passed by value. start checks the list and position
 * and packs them into the Intent; onCreate unpacks a deserialized copy, installs a fling detector
 * if asked, and shows the start item. showItem marks items read and posts a RefreshItemsEvent,
 * because the calling lists hold their own copies and replace the changed item by id.
 */
package com.fenvaza.mallcomm.ItemActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.feed.ItemAdapter;
import com.fenvaza.mallcomm.urconnect.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/** Shows one item of a list; with swipe enabled a sideways fling goes to the next or previous one. */
public class SwipingItemActivity extends BaseActivity {

    public static class NoItemsException extends Exception {
    }

    public static class WrongPositionException extends Exception {
    }

    private ArrayList<ListItem> items;
    private int position;
    private boolean readOnly;
    private GestureDetector gestureDetector;

    public static void start(Context context, int position, ArrayList<ListItem> list, String title, boolean readOnly, boolean swipeEnabled)
            throws NoItemsException, WrongPositionException {
        // Checked here, before the activity starts, because onCreate and showItem index items
        // without further checks.
        if (list == null || list.isEmpty()) {
            throw new NoItemsException();
        }
        if (position < 0 || position >= list.size()) {
            throw new WrongPositionException();
        }
        // The list travels as a Serializable extra, which needs ListItem and DBStream to be
        // Serializable.
        context.startActivity(new Intent(context, SwipingItemActivity.class)
                .putExtra("items", list)
                .putExtra("position", position)
                .putExtra("title", title)
                .putExtra("readOnly", readOnly)
                .putExtra("swipeEnabled", swipeEnabled));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.row_item);
        setTitle(getIntent().getStringExtra("title"));
        items = (ArrayList<ListItem>) getIntent().getSerializableExtra("items");
        // Defaults to read-only when the extra is missing, so an Intent without it never marks
        // items read.
        readOnly = getIntent().getBooleanExtra("readOnly", true);
        if (getIntent().getBooleanExtra("swipeEnabled", false)) {
            gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // A leftward fling (negative velocityX) moves forward: from position 2 it goes
                    // to 3, a rightward one to 1.
                    int next = position + (velocityX < 0 ? 1 : -1);
                    // Only mostly horizontal flings count, and flings past either end of the list
                    // are ignored.
                    if (Math.abs(velocityX) > Math.abs(velocityY) && next >= 0 && next < items.size()) {
                        showItem(next);
                        return true;
                    }
                    return false;
                }
            });
        }
        showItem(getIntent().getIntExtra("position", 0));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When the detector consumes an event it is not passed on, so the views below never see
        // the end of a fling.
        return (gestureDetector != null && gestureDetector.onTouchEvent(event)) || super.dispatchTouchEvent(event);
    }

    /** Shows the item at index; unless read-only it is marked read, and the lists hear of it. */
    private void showItem(int index) {
        position = index;
        ListItem item = items.get(index);
        ItemAdapter.bind(findViewById(R.id.itemRow), item);
        if (!readOnly && item.handleClick(this, true)) {
            EventBus.getDefault().post(new RefreshItemsEvent().withItem(item));
        }
    }
}
