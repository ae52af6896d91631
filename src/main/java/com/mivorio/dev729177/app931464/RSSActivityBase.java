package com.mivorio.dev729177.app931464;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Base of the RSS screens. Shows the entries of the screen's feed, as RSSFeedProvider stores
 * them, in a list; fetches the feed again on refresh (in the background, at most once a day
 * unless forced) and stores its channel and items through the provider; opens a tapped entry in
 * the screen's content activity.
 */
@SuppressWarnings("deprecation")
public abstract class RSSActivityBase extends MivorioActivity
        implements ItemAdapter.BindingProvider, ItemAdapter.OnItemClickListener {

    /**
     * Kinds of RSS screen.
     */
    public static final class ActivityKind {
        public static final int DEFAULT = 0;
    }

    /**
     * A feed fetched less than this long ago (ms) is only fetched again when forced.
     */
    private static final long REFRESH_AGE = 86400000L;

    /**
     * Namespace URIs of the content, Dublin Core and Media RSS modules. With namespace processing
     * on, elements are matched against these exact strings.
     */
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
    private static final String DC_NS = "http://purl.org/dc/elements/1.1/";
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    /**
     * Item elements stored as they are, under their own name.
     */
    private static final List<String> ITEM_TEXTS = Arrays.asList("title", "link", "description", "guid", "author");

    /**
     * Held as the general type, but the loader callbacks cast it to ItemAdapter, so createAdapter
     * must return one.
     */
    private RecyclerView.Adapter adapter;

    /**
     * The running refresh, or null.
     */
    private RefreshTask refreshTask;

    /**
     * @return An Intent that reopens this screen.
     */
    protected abstract Intent createActivityIntent();

    /**
     * @return The screen that shows a tapped entry; it is given the entry's URI as data.
     */
    protected abstract Class<?> getContentActivityClass();

    /**
     * @return The list's adapter, an ItemAdapter.
     */
    protected abstract RecyclerView.Adapter createAdapter();

    /**
     * @return The screen's theme, applied before its views are made. Public, as the
     *         ContextThemeWrapper method of this name that it replaces.
     */
    public abstract int getThemeResId();

    /**
     * @return False to hide the refresh menu item.
     */
    protected abstract boolean isRefreshEnabled();

    protected abstract boolean shouldUseCards();

    /**
     * @return The feed's format, "RSS".
     */
    protected abstract String getSourceType();

    /**
     * @return The feed's address; also the key of its stored channel.
     */
    protected abstract String getFeedUrl();

    protected abstract String getActivityTitle();

    /**
     * Shows that a fetch is running; called on the main thread.
     */
    protected abstract void startRefreshing();

    /**
     * Shows that the fetch has ended, done or failed; called on the main thread.
     */
    protected abstract void stopRefreshing();

    protected abstract int getActivityKind();

    /**
     * @return The size of the row decoration, in dp.
     */
    protected abstract float getDecorationSize();

    /**
     * @return The row decoration: 1 is space around the rows.
     */
    protected abstract int getDecorationType();

    /**
     * @return The list's layout: 0 is a vertical list. The grid values below serve other
     *         styles.
     */
    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme goes before super.onCreate, which must already have set the content view
        // because the recycler is looked up right after it.
        setTheme(getThemeResId());
        super.onCreate(savedInstanceState);

        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so item changes do not relayout the
        // RecyclerView.
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = createAdapter();
        recycler.setAdapter(adapter);
        // Id 0 is the only loader. After recreation, initLoader reconnects to the existing one
        // instead of starting a new query.
        getLoaderManager().initLoader(0, null, new EntriesLoaderCallbacks());

        // Only a first start checks the feed. A recreated screen shows the stored entries through
        // the loader.
        if (savedInstanceState == null) {
            refreshFeed(false);
        }
    }

    /**
     * Fetches the feed and stores it, unless a refresh is running or, when not forced, the feed
     * was fetched less than a day ago.
     */
    protected void refreshFeed(boolean force) {
        // At most one refresh runs at a time. A request made while one is running is dropped, even
        // a forced one.
        if (refreshTask == null) {
            refreshTask = new RefreshTask(force);
            refreshTask.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.findItem(R.id.refresh).setVisible(isRefreshEnabled());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // The menu's refresh is forced, so it skips the one-day check.
            refreshFeed(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(long entryId) {
        // The entry's URI is its id appended to the entries URI; id 42 gives .../entries/42. The
        // parent Intent lets Up return to this screen.
        startActivity(new Intent(this, getContentActivityClass())
                .setData(ContentUris.withAppendedId(RSSFeed.RSSFeedEntry.CONTENT_URI, entryId))
                .putExtra(RSSClassicContentActivity.EXTRA_PARENT, createActivityIntent()));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getActivityTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getSourceType();
    }

    /**
     * Reads an RSS 2.0 feed.
     * @param channel Receives the channel's title.
     * @return The values of each item as RSSFeedProvider takes them, but for channel_id.
     */
    static List<ContentValues> parseRss(InputStream in, ContentValues channel) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getNamespace tells content:encoded and dc:creator apart from plain
        // RSS elements.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding makes the parser take it from the XML declaration or the stream.
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<ContentValues>();
        ContentValues item = null;
        // Only start tags and the item end tag are acted on. Text and every other event is
        // skipped.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            String ns = parser.getNamespace();
            // An item is kept only once its end tag is reached. item stays null outside items, so
            // channel elements never land in one.
            if (event == XmlPullParser.END_TAG && item != null && "item".equals(name)) {
                // The provider dates an item without one itself, and then matches it by title
                // and thumbnail alone.
                if (!item.containsKey("pubdate")) {
                    item.put("has_date", false);
                }
                items.add(item);
                item = null;
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if ("item".equals(name)) {
                item = new ContentValues();
            } else if (item == null) {
                // rss > channel > title
                if ("title".equals(name) && parser.getDepth() == 3) {
                    // Depth 3 keeps a deeper title, such as channel > image > title at depth 4,
                    // from replacing the channel's. nextText leaves the parser on the end tag.
                    channel.put("title", parser.nextText().trim());
                }
            } else if (ns.isEmpty() && ITEM_TEXTS.contains(name)) {
                // A repeated element overwrites the earlier value.
                item.put(name, parser.nextText().trim());
            } else if (ns.isEmpty() && "pubDate".equals(name)) {
                // A date that cannot be parsed leaves the item undated, so it gets has_date false
                // at its end.
                Date date = parseRfc822(parser.nextText());
                if (date != null) {
                    // The item's date is also its last_update, a value that stays the same while
                    // the item does, so that an unchanged item keeps its read mark.
                    item.put("pubdate", DateHelper.toDateString(date));
                    item.put("last_update", DateHelper.toDateString(date));
                }
            } else if (ns.isEmpty() && "enclosure".equals(name)) {
                // String.valueOf turns a missing type into "null", so startsWith never sees null
                // and matches neither branch.
                String type = String.valueOf(parser.getAttributeValue(null, "type"));
                String url = parser.getAttributeValue(null, "url");
                // An image enclosure becomes the thumb only if no image came before it. For audio
                // or video, a later enclosure replaces an earlier media_link.
                if (url != null && type.startsWith("image/")) {
                    putThumb(item, url);
                } else if (url != null && (type.startsWith("audio/") || type.startsWith("video/"))) {
                    item.put("media_link", url);
                }
            } else if (CONTENT_NS.equals(ns) && "encoded".equals(name)) {
                // Kept apart from description; the content screen prefers content.
                item.put("content", parser.nextText().trim());
            } else if (DC_NS.equals(ns) && "creator".equals(name)) {
                // Shares the author key with the plain author element, and whichever comes later
                // in the item wins.
                item.put("author", parser.nextText().trim());
            } else if (MEDIA_NS.equals(ns) && ("thumbnail".equals(name)
                    || "content".equals(name) && "image".equals(parser.getAttributeValue(null, "medium")))) {
                // Reached for media:thumbnail, or for media:content with medium="image", since &&
                // binds before ||. Other media:content is ignored.
                String url = parser.getAttributeValue(null, "url");
                if (url != null) {
                    putThumb(item, url);
                }
            }
        }
        return items;
    }

    /**
     * Keeps the first image an item names.
     */
    private static void putThumb(ContentValues item, String url) {
        if (!item.containsKey("thumb")) {
            item.put("thumb", url);
        }
    }

    /**
     * @return The time of an RFC 822 date ("Mon, 02 Jan 2006 15:04:05 GMT" or "+0000"), or null.
     */
    static Date parseRfc822(String text) {
        try {
            // A new format on each call, as SimpleDateFormat is not thread-safe and this runs on
            // the refresh thread. The weekday is cut off because the pattern has none, and
            // Locale.US keeps month names English: "Mon, 02 Jan 2006 15:04:05 GMT" is parsed as
            // "02 Jan 2006 15:04:05 GMT".
            return new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.US).parse(text.trim().replaceFirst("^[A-Za-z]+,\\s*", ""));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Loads the entries of the screen's channel, newest first, and loads them again when they
     * change.
     */
    private final class EntriesLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The channel is the one stored under the feed's address, so its entries show
            // before any fetch, and appear with the first one.
            return new CursorLoader(RSSActivityBase.this, RSSFeed.RSSFeedEntry.CONTENT_URI, null,
                    "channel_id IN (SELECT _id FROM " + RSSFeedProvider.TABLE_CHANNEL + " WHERE link=?)",
                    new String[] { getFeedUrl() }, null);
        }

        /**
         * The loader owns the cursor and closes it; the adapter only borrows it.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            ((ItemAdapter) adapter).swapCursor(data);
        }

        /**
         * The cursor is dropped before the loader closes it, so the list never holds a closed one.
         */
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            ((ItemAdapter) adapter).swapCursor(null);
        }
    }

    /**
     * Fetches the feed and stores its channel and items. Its result is null when the fetch was
     * not needed, false when it failed.
     */
    private final class RefreshTask extends AsyncTask<Void, Void, Boolean> {

        private final boolean force;

        RefreshTask(boolean force) {
            this.force = force;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ContentResolver resolver = getContentResolver();
            String feedUrl = getFeedUrl();
            // No channel row, or no fetch time, means the age check cannot skip the fetch.
            Long channelId = null;
            Date lastUpdate = null;
            try (Cursor channel = resolver.query(RSSFeed.RSSFeedChannel.CONTENT_URI, null, "link=?", new String[] { feedUrl }, null)) {
                if (channel != null && channel.moveToFirst()) {
                    channelId = channel.getLong(channel.getColumnIndexOrThrow("_id"));
                    lastUpdate = DateHelper.toDate(channel.getString(channel.getColumnIndexOrThrow("last_update")));
                }
            }
            // A feed fetched 23 hours ago (82800000 ms, under 86400000) is skipped unless forced.
            if (!force && lastUpdate != null && System.currentTimeMillis() - lastUpdate.getTime() < REFRESH_AGE) {
                return null;
            }
            // Published only when a fetch really happens, so startRefreshing runs on the main
            // thread only then. A skipped fetch returns null before this.
            publishProgress();

            try {
                ContentValues channelValues = new ContentValues();
                List<ContentValues> items;
                // The network request runs here, off the main thread. disconnect in finally frees
                // the connection even when parsing throws.
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    items = parseRss(in, channelValues);
                } finally {
                    connection.disconnect();
                }

                // The channel row is made only on the first fetch, and only after the feed has
                // parsed. Later fetches keep its row and title.
                if (channelId == null) {
                    channelValues.put("link", feedUrl);
                    Uri uri;
                    try {
                        uri = resolver.insert(RSSFeed.RSSFeedChannel.CONTENT_URI, channelValues);
                    } catch (IllegalStateException e) {
                        // Another feed has the same title: titles are unique, so use the address.
                        channelValues.put("title", feedUrl);
                        uri = resolver.insert(RSSFeed.RSSFeedChannel.CONTENT_URI, channelValues);
                    }
                    channelId = ContentUris.parseId(uri);
                }
                for (ContentValues item : items) {
                    // parseRss leaves channel_id out, so every item gets it here.
                    item.put("channel_id", channelId);
                }
                // All items go in one call. Matching them against entries already stored is left
                // to the provider.
                resolver.bulkInsert(RSSFeed.RSSFeedEntry.CONTENT_URI, items.toArray(new ContentValues[items.size()]));

                ContentValues update = new ContentValues();
                // Set only after the items are stored, so a failed fetch does not put off the next
                // one by a day.
                update.put("last_update", DateHelper.currentDateString());
                resolver.update(ContentUris.withAppendedId(RSSFeed.RSSFeedChannel.CONTENT_URI, channelId), update, null, null);
                return true;
            } catch (IOException | XmlPullParserException e) {
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            startRefreshing();
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // Cleared first, whatever the result, so another refresh can start.
            refreshTask = null;
            stopRefreshing();
            // Null (fetch skipped) and true show nothing; only false shows the toast.
            if (Boolean.FALSE.equals(done)) {
                Toast.makeText(RSSActivityBase.this, R.string.rss_refresh_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
