/*
 * Shows a category's RSS feed as a list. The fragment is created with a category id argument. Once
 * the activity exists, loadFeed starts a background task that downloads category.feedUrl and
 * parses its item elements into DBStream records. Back on the main thread, the task replaces the
 * adapter contents with ListItems. getItems returns an empty list, so the base class's showItems
 * never fills the list and only the fetch task does; pull-to-refresh runs the same task again.
 */
package com.fenvaza.mallcomm.feed;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.Helpers.AppLog;
import com.fenvaza.mallcomm.Helpers.network.ConnectionFactory;
import com.fenvaza.mallcomm.ItemActivity.ListItem;
import com.fenvaza.mallcomm.fragments.BaseFragment;
import com.fenvaza.mallcomm.api.model.ButtonConfig;
import com.fenvaza.mallcomm.urconnect.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssFeedFragment extends ItemListFragment {

    /**
     * Only the category id is stored; getCategoryTitle in the base class looks the category up
     * again from this argument.
     */
    public static BaseFragment newInstance(ButtonConfig c) {
        final RssFeedFragment fragment = new RssFeedFragment();
        final Bundle args = new Bundle();
        args.putInt("category_id", c.categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Network access and parsing run in doInBackground; the adapter is changed only in
     * onPostExecute, on the main thread.
     */
    private class FetchFeedTask extends AsyncTask<String, Void, ArrayList<DBStream>> {

        @Override
        protected ArrayList<DBStream> doInBackground(String... urls)
        {
            AppLog.log("RSSFeedActivity", "GetRSSFeed");
            try {
                // The address comes from the cached category, not from the task arguments, which
                // loadFeed never passes.
                URL url = new URL(category.feedUrl);
                HttpURLConnection connection = (HttpURLConnection) ConnectionFactory.getInstance().openConnection(url);
                AppLog.log("RSSFeedActivity", "connection opened");
                // The read timeout is ten seconds and the connect timeout is fifteen seconds; a
                // timeout ends in the IOException branch and a null result.
                connection.setReadTimeout(10000 /* milliseconds */);
                connection.setConnectTimeout(15000 /* milliseconds */);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);

                // Starts the query
                connection.connect();
                AppLog.log("RSSFeedActivity", "query started");
                InputStream stream = connection.getInputStream();
                AppLog.log("RSSFeedActivity", "" + (stream != null));

                XmlPullParserFactory parserFactory;
                parserFactory = XmlPullParserFactory.newInstance();
                parserFactory.setNamespaceAware(true);
                XmlPullParser parser = parserFactory.newPullParser();
                // A null encoding lets the parser detect the charset from the stream.
                parser.setInput(stream, null);

                int eventType = parser.getEventType();

                ArrayList<DBStream> list = new ArrayList<>();
                // A record exists before the first item starts. Channel-level title or description
                // end tags write into this record, but only item end tags add a record to the
                // list, so it is dropped.
                DBStream rssItem = new DBStream();
                int number = 0;
                // Ids are the item count plus categoryId times 1000. For example, category 7 gives
                // 7001, 7002 and so on, and the pre-item record gets 7000.
                rssItem.setId(number + category.categoryId * 1000);
                // Holds the most recent TEXT event. Each start tag clears it, so an element with no
                // text of its own gets an empty string.
                String inputText = null;

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    String tagname = parser.getName();

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            inputText = "";
                            // Item tags match in any case, while the other tag names must match
                            // exactly.
                            if (tagname.equalsIgnoreCase("item")) {
                                rssItem = new DBStream();
                                number++;
                                rssItem.setId(number + category.categoryId * 1000);
                            } else if (tagname.equals("thumbnail")) {
                                // attributes can only be read at the start tag
                                String thumbnailUrl = parser.getAttributeValue(null, "url");
                                // The same URL fills both thumbnail and image. With namespaces on,
                                // getName returns the local name, so a prefixed thumbnail element
                                // also matches.
                                rssItem.setThumbnail(thumbnailUrl);
                                rssItem.setImageUrl(thumbnailUrl);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            // For an element that has child elements, the kept text is whatever
                            // came last before its end tag, such as whitespace after its last
                            // child.
                            inputText = parser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            if (tagname.equalsIgnoreCase("item")) {
                                // The record is added with whatever fields were set before its end
                                // tag; any field it lacks stays unset.
                                list.add(rssItem);
                            } else if (tagname.equals("title")) {
                                rssItem.setTitle(inputText);
                            } else if (tagname.equals("link")) {
                                // link elements are ignored
                            } else if (tagname.equals("description")) {
                                rssItem.setDescription(inputText);
                            } else if (tagname.equals("pubDate")) {
                                rssItem.setPubDate(inputText);
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = parser.next();
                }
                stream.close();

                // Items without an image get an image URL built from a fixed prefix and the
                // category icon.
                String noImageUrl = "$icon$" + category.icon;
                for (DBStream streamItem : list) {
                    if (!streamItem.hasImage()) {
                        streamItem.setImageUrl(noImageUrl);
                    }
                }

                return list;
            } catch (XmlPullParserException parserException) {
                parserException.printStackTrace();

            } catch (IOException ioException) {
                ioException.printStackTrace();

            } catch (final Exception e) {
                e.printStackTrace();
            }

            // Any failure returns null, and onPostExecute then leaves the current rows in place.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<DBStream> list) {
            if (list != null) {

                // The old rows are cleared before adding, so a refresh replaces rather than
                // appends, and a feed with no items empties the list.
                resetItems();

                if (list.size() > 0) {
                    for (DBStream streamItem : list) {
                        final ListItem item = new ListItem(streamItem,
                                false,
                                profileId,
                                getCategoryTitle(),
                                true);
                        addItem(item);
                    }
                }
            }
            // hideLoading runs on success and failure alike. An adapter left empty shows "no items
            // found".
            hideLoading();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }
    }

    public void loadFeed() {
        // From Honeycomb on, the task uses the thread pool, so it can run alongside other
        // AsyncTasks. Each call starts a new task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new FetchFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new FetchFeedTask().execute();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fetch starts as soon as the activity exists, so onPreExecute can show the loading
        // state.
        loadFeed();
    }

    @Override
    public ArrayList<DBStream> getItems() {
        // Always empty, so showItems returns false and "no items found" shows until the fetch
        // finishes.
        return new ArrayList<>();
    }

    @Override
    public void onRefresh() {
        loadFeed();
    }

    @Override
    public boolean isPullToRefreshEnabled() {
        return true;
    }

    @Override
    public boolean isAutoRefreshEnabled() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_feed;
    }


    @Override
    public boolean hasCategoryArg() {
        // True, so getCategoryTitle reads the category_id argument that newInstance stored.
        return true;
    }

    @Override
    public boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}
