/*
 * Tests the feed screen that the Mall News button opens, against MallStub's feed. It covers the
 * rows with their section header, images loaded in the background, what an unreachable server and
 * pull-to-refresh do, search and its suggestions, and opening an item in SwipingItemActivity. The
 * last two tests build lists directly, checking SwipingItemActivity.start's limits and
 * RefreshItemsEvent without the server.
 */
package com.fenvaza.mallcomm.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.ItemActivity.ListItem;
import com.fenvaza.mallcomm.ItemActivity.RefreshItemsEvent;
import com.fenvaza.mallcomm.ItemActivity.SwipingItemActivity;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.urconnect.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.MallStub;

public class FeedTest extends AppTest {

    private MainActivity activity;

    /** Signs in, taps the "Mall News" button and waits for rowCount rows. */
    private ListView openNews(int rowCount) throws Exception {
        activity = signIn("ann@mall.test", "Secret123");
        click(home(activity), 0);
        ListView rows = screen(activity).getView().findViewById(R.id.feedList);
        // The row count includes section headers as well as items.
        waitFor(() -> rows.getCount() == rowCount);
        return rows;
    }

    private static View row(ListView rows, int position) {
        return rows.getAdapter().getView(position, null, rows);
    }

    private static String title(ListView rows, int position) {
        return ((TextView) row(rows, position).findViewById(R.id.itemTitle)).getText().toString();
    }

    @Test
    public void feedShowsItsItemsWithTheirImages() throws Exception {
        // Three rows: the New header and two items.
        ListView rows = openNews(3);
        assertEquals("Mall News", activity.getTitle().toString());
        // The header row is itself a TextView.
        assertEquals("New", ((TextView) row(rows, 0)).getText().toString());
        View first = row(rows, 1);
        assertEquals("Winter Sale", ((TextView) first.findViewById(R.id.itemTitle)).getText().toString());
        assertEquals("Sat, 12 Dec 2026 09:00:00 GMT", ((TextView) first.findViewById(R.id.itemDate)).getText().toString());
        ImageView thumbnail = first.findViewById(R.id.itemImage);
        // The thumbnail is loaded after the row is built, so the test waits for it. The stub's
        // image is 48 pixels wide.
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        ImageView icon = row(rows, 2).findViewById(R.id.itemImage);
        // An item without an image shows the feed icon instead.
        assertEquals(R.drawable.ic_feed, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unreachableFeedShowsNoItemsAndARefreshKeepsTheRows() throws Exception {
        activity = signIn("ann@mall.test", "Secret123");
        // Stopping the server before the tap makes the first load fail.
        stub.stop();
        click(home(activity), 0);
        waitFor(() -> activity.findViewById(R.id.empty_text_view) != null
                && "No items found".equals(((TextView) activity.findViewById(R.id.empty_text_view)).getText().toString()));

        stub = MallStub.start(8765);
        ListView rows = activity.findViewById(R.id.feedList);
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipeRefreshLayout);
        // The listener a swipe would call, read from SwipeRefreshLayout's private field, so the
        // refresh runs as if the list were pulled.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(layout, "mListener");
        pull.onRefresh();
        // Waits for the three rows and for the spinner to stop.
        waitFor(() -> rows.getCount() == 3 && !layout.isRefreshing());
        stub.stop();
        pull.onRefresh();
        // Refreshing turns on at once, before the answer arrives.
        assertTrue(layout.isRefreshing());
        waitFor(() -> !layout.isRefreshing());
        // A failed refresh keeps the rows already shown.
        assertEquals(3, rows.getCount());
    }

    @Test
    public void searchFiltersTheRowsAndOffersTheMatchingTitles() throws Exception {
        ListView rows = openNews(3);
        SearchView search = activity.findViewById(R.id.searchView);
        search.setQuery("HALF OFF", false);
        // Two rows: the header and the one matching item.
        waitFor(() -> rows.getCount() == 2);
        assertEquals("Winter Sale", title(rows, 1));
        assertEquals(1, search.getSuggestionsAdapter().getCount());

        // Picking the only suggestion puts its title in the query and empties the suggestions.
        ReflectionHelpers.<SearchView.OnSuggestionListener>getField(search, "mOnSuggestionListener").onSuggestionClick(0);
        assertEquals("Winter Sale", search.getQuery().toString());
        assertEquals(0, search.getSuggestionsAdapter().getCount());
        search.setQuery("", false);
        // An empty query brings back every row.
        waitFor(() -> rows.getCount() == 3);
    }

    @Test
    public void tapOpensTheItemInItsGroupAndSwipes() throws Exception {
        ListView rows = openNews(3);
        // Row 2 is the second item. The intent's position 1 counts items only, without the header.
        click(rows, 2);
        Intent intent = nextStartedActivity();
        assertEquals(1, intent.getIntExtra("position", -1));
        assertEquals("Mall News", intent.getStringExtra("title"));
        SwipingItemActivity item = Robolectric.buildActivity(SwipingItemActivity.class, intent).setup().get();
        TextView shown = item.findViewById(R.id.itemTitle);
        assertEquals("Late Opening", shown.getText().toString());
        long now = SystemClock.uptimeMillis();
        // A drag from x 100 to 300 at the same height is a swipe to the right, which shows the
        // previous item.
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 300, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 300, 300, 0));
        assertEquals("Winter Sale", shown.getText().toString());

        // both read now: after a refresh they stand under "Earlier"
        ((RssFeedFragment) screen(activity)).onRefresh();
        // The intent carries only the group's items, two here, and the position within them.
        waitFor(() -> rows.getCount() == 3 && "Earlier".equals(((TextView) row(rows, 0)).getText().toString()));
        click(rows, 2);
        intent = nextStartedActivity();
        assertEquals(1, intent.getIntExtra("position", -1));
        assertEquals(2, ((ArrayList<?>) intent.getSerializableExtra("items")).size());
    }

    @Test
    public void startRefusesAnEmptyListOrAPositionOutsideIt() {
        ArrayList<ListItem> one = new ArrayList<>(Arrays.asList(item(1)));
        // An empty list fails first, whatever the position.
        assertThrows(SwipingItemActivity.NoItemsException.class, () -> SwipingItemActivity.start(RuntimeEnvironment.getApplication(), 0, new ArrayList<>(), "", true, true));
        // With one item only position 0 is valid, so both 1 and -1 fail.
        assertThrows(SwipingItemActivity.WrongPositionException.class, () -> SwipingItemActivity.start(RuntimeEnvironment.getApplication(), 1, one, "", true, true));
        assertThrows(SwipingItemActivity.WrongPositionException.class, () -> SwipingItemActivity.start(RuntimeEnvironment.getApplication(), -1, one, "", true, true));
    }

    @Test
    public void refreshEventReplacesOnlyTheItemWithItsId() {
        ListItem read = item(2);
        List<ListItem> list = new ArrayList<>(Arrays.asList(item(1), item(2)));
        // applyTo swaps in the item with the same id, id 2 at index 1, and reports true.
        assertTrue(new RefreshItemsEvent().withItem(read).applyTo(list));
        assertEquals(read, list.get(1));
        // An id absent from the list changes nothing and gives false.
        assertFalse(new RefreshItemsEvent().withItem(item(3)).applyTo(list));
    }

    private static ListItem item(int id) {
        // Only the stream's id matters for these tests.
        DBStream stream = new DBStream();
        stream.setId(id);
        return new ListItem(stream, false, 11, "", false);
    }
}
