/*
 * Tests the RSS feed screens the way a user drives them, plus the feed parser and the aspect-ratio
 * image view on their own. The list tests open Rss94871 and Rss94872 from the home activity, with
 * AsyncTask work run inline and its results delivered by idling the main looper. They then read
 * the shown rows by walking the view tree, change the provider's data directly, pull to refresh or
 * use the menu, and check what the list and the stored entries show. The parser tests feed
 * RSSActivityBase.parseRss a built XML string and check the ContentValues it returns for the
 * channel and for each item.
 */
package com.mivorio.dev729177.app931464;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RssTest {

    /**
     * Titles of the News feed in the order the list shows them.
     */
    private static final List<String> NEWS = Arrays.asList("Rain all week", "Harbour festival opens", "New bridge approved");

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() throws IOException {
        Host.setUp();
        // Background work runs at once, its results on the next idle of the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws IOException {
        // Host.setUp runs after each test as well as before it.
        Host.setUp();
    }

    /** Opens the screen with the given label from the home screen, as a user would. */
    private static <T extends Activity> T open(Class<T> screen, String label) {
        // A new home activity is built for every call, and the intent it produces for the label
        // starts the screen.
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        T activity = Robolectric.buildActivity(screen, AppStartTest.open(home, label)).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Three one-second passes of the main looper, so work that is posted while earlier work
        // runs also gets done.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Points the JVM's proxy at a port where nothing listens. */
    private static void networkDown() throws IOException {
        // Port 0 takes a free port, and closing the socket at the end of the try block leaves
        // nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    /** Adds the shown views with the given id (NO_ID: any view without one) to found, top to bottom. */
    private static List<View> shown(View view, int id, List<View> found) {
        // isShown requires the view and all of its ancestors to be visible. Parents are visited
        // before their children, so the list follows the tree from top to bottom.
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown(((ViewGroup) view).getChildAt(i), id, found);
        }
        return found;
    }

    /** The titles of the rows shown, top to bottom. */
    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (View view : shown(activity.getWindow().getDecorView(), R.id.item_title, new ArrayList<>())) {
            titles.add(((TextView) view).getText().toString());
        }
        return titles;
    }

    /** The tappable row that shows the given title. */
    private static View row(Activity activity, String title) {
        // titles walks the same tree in the same order, so the title's index picks the matching
        // view. The row must have an ancestor with a click listener, or the walk runs past the
        // views.
        View view = shown(activity.getWindow().getDecorView(), R.id.item_title, new ArrayList<>()).get(titles(activity).indexOf(title));
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static boolean spinnerShown(Activity activity) {
        // Only views without an id are collected, and any ProgressBar among them that is shown
        // counts as the refresh spinner.
        return shown(activity.findViewById(R.id.swipe_container), View.NO_ID, new ArrayList<>()).stream().anyMatch(v -> v instanceof ProgressBar);
    }

    private static void pull(Activity activity) {
        View swipe = activity.findViewById(R.id.swipe_container);
        long now = SystemClock.uptimeMillis();
        // A drag from y 10 down to y 400 over 200 ms, delivered to the swipe container as down,
        // move and up.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 50, 400, 0));
    }

    private Cursor entry(Activity activity, String title) {
        // Asserts that the title exists; the caller closes the returned cursor.
        Cursor c = resolver.query(RSSFeed.RSSFeedEntry.CONTENT_URI, null, "title=?", new String[] {title}, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void openFetchesFeedAndShowsItsItemsThenShowsSavedOnesAtOnce() throws IOException {
        Rss94871 news = open(Rss94871.class, "News");
        assertEquals("News", news.getTitle().toString());
        // Newest first; the undated item is dated now.
        assertEquals(NEWS, titles(news));
        View harbour = row(news, "Harbour festival opens");
        assertEquals("Boats and music at the harbour.", ((TextView) harbour.findViewById(R.id.item_summary)).getText().toString());
        // Only the start of the date is checked, since the time part follows the zone.
        assertTrue(((TextView) harbour.findViewById(R.id.item_date)).getText().toString().startsWith("Jun 4, 2019"));
        ImageView thumb = harbour.findViewById(R.id.item_image);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        // 16:9 box: the 64x48 image is cut to 64x36.
        assertEquals(36, thumb.getDrawable().getIntrinsicHeight() * 64 / thumb.getDrawable().getIntrinsicWidth());
        // An item without an image hides the image view entirely.
        assertEquals(View.GONE, row(news, "New bridge approved").findViewById(R.id.item_image).getVisibility());
        // Rows in this feed sit in a container that has a background.
        assertNotNull(((View) harbour.findViewById(R.id.item_title).getParent()).getBackground());
        assertFalse(spinnerShown(news));

        Rss94872 headlines = open(Rss94872.class, "Headlines");
        assertEquals(Arrays.asList("Market opens early", "Morning podcast"), titles(headlines));
        // Plain rows, no card.
        assertNull(((View) row(headlines, "Morning podcast").findViewById(R.id.item_title).getParent()).getBackground());

        // Reopening with the network down still lists the stored items.
        networkDown();
        assertEquals(NEWS, titles(open(Rss94871.class, "News")));
        // Fetched less than a day ago: no new fetch, so no failure either.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullAndMenuFetchAgainAndStopSpinner() {
        Rss94871 news = open(Rss94871.class, "News");
        // Deleting straight from the provider and idling shows that the list reloads when the
        // entries change.
        resolver.delete(RSSFeed.RSSFeedEntry.CONTENT_URI, "title=?", new String[] {"New bridge approved"});
        idle();
        assertEquals(2, titles(news).size());
        pull(news);
        idle();
        assertEquals(NEWS, titles(news));
        assertFalse(spinnerShown(news));

        // Unlike the radio screens, the feed list shows a refresh item.
        assertTrue(shadowOf(news).getOptionsMenu().findItem(R.id.refresh).isVisible());
        resolver.delete(RSSFeed.RSSFeedEntry.CONTENT_URI, "title=?", new String[] {"Rain all week"});
        idle();
        assertEquals(2, titles(news).size());
        assertTrue(shadowOf(news).clickMenuItem(R.id.refresh));
        idle();
        assertEquals(3, titles(news).size());
    }

    @Test
    public void failedFetchKeepsListAndStopsSpinner() throws IOException {
        Rss94871 news = open(Rss94871.class, "News");
        networkDown();
        pull(news);
        idle();
        assertFalse(spinnerShown(news));
        assertEquals("The feed could not be refreshed", ShadowToast.getTextOfLatestToast());
        assertEquals(NEWS, titles(news));
    }

    @Test
    public void tapOpensContentAndMarksRead() {
        Rss94871 news = open(Rss94871.class, "News");
        row(news, "Harbour festival opens").performClick();
        Intent intent = shadowOf(news).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
        // The tap alone does not mark the entry read; it is still 0 before the content screen
        // opens.
        long id;
        try (Cursor c = entry(news, "Harbour festival opens")) {
            id = c.getLong(c.getColumnIndexOrThrow("_id"));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("has_been_read")));
        }
        // The content screen gets the entry's item URI as its data.
        assertEquals(ContentUris.withAppendedId(RSSFeed.RSSFeedEntry.CONTENT_URI, id), intent.getData());

        RSSClassicContentActivity content = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        idle();
        assertEquals("Harbour festival opens", ((TextView) content.findViewById(R.id.content_title)).getText().toString());
        assertEquals("Ann Reporter", ((TextView) content.findViewById(R.id.content_author)).getText().toString());
        // content:encoded before the description.
        assertEquals("The harbour festival opened with boats and music.",
                ((TextView) content.findViewById(R.id.content_body)).getText().toString().trim());
        assertEquals(View.VISIBLE, content.findViewById(R.id.content_image).getVisibility());
        content.findViewById(R.id.content_open).performClick();
        // The open button starts a view intent for the item's link.
        assertEquals(Uri.parse("http://news.example.com/harbour"), shadowOf(content).getNextStartedActivity().getData());
        try (Cursor c = entry(news, "Harbour festival opens")) {
            // Opening the content screen marks the entry read.
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("has_been_read")));
        }
        // The list is told and dims the row.
        assertEquals(0.5f, row(news, "Harbour festival opens").getAlpha(), 0f);
        assertEquals(1f, row(news, "New bridge approved").getAlpha(), 0f);

        // Home starts the list screen again and finishes the content screen.
        content.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Rss94871.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
        assertTrue(content.isFinishing());
    }

    @Test
    public void unchangedItemKeepsReadMarkOnRefresh() {
        Rss94871 news = open(Rss94871.class, "News");
        ContentValues read = new ContentValues();
        read.put("has_been_read", true);
        // A table-wide update with no selection marks every entry read.
        resolver.update(RSSFeed.RSSFeedEntry.CONTENT_URI, read, null, null);
        shadowOf(news).clickMenuItem(R.id.refresh);
        idle();
        try (Cursor c = entry(news, "Harbour festival opens")) {
            // The refetched item is unchanged, so its row keeps the read mark.
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("has_been_read")));
        }
        assertEquals(3, titles(news).size());
    }

    @Test
    public void channelWhoseTitleIsTakenIsStoredUnderFeedUrl() {
        ContentValues other = new ContentValues();
        other.put("title", "Mivorio Headlines");
        other.put("link", "http://other.example.com/feed");
        // Another link now holds the title "Mivorio Headlines", so the channel cannot be stored
        // under it.
        resolver.insert(RSSFeed.RSSFeedChannel.CONTENT_URI, other);
        Rss94872 headlines = open(Rss94872.class, "Headlines");
        String url = "http://headlines.example.com/rss94872.xml";
        try (Cursor c = resolver.query(RSSFeed.RSSFeedChannel.CONTENT_URI, null, "link=?", new String[] {url}, null)) {
            assertTrue(c.moveToFirst());
            // The channel is found by its feed URL and carries that URL as its title, and its two
            // items still show.
            assertEquals(url, c.getString(c.getColumnIndexOrThrow("title")));
        }
        assertEquals(2, titles(headlines).size());
    }

    private static List<ContentValues> parse(String items, ContentValues channel) throws Exception {
        String xml = "<rss xmlns:content='http://purl.org/rss/1.0/modules/content/' xmlns:dc='http://purl.org/dc/elements/1.1/'"
                + " xmlns:media='http://search.yahoo.com/mrss/'><channel><title>Chan</title><image><title>Logo</title></image>"
                + items + "</channel></rss>";
        return RSSActivityBase.parseRss(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), channel);
    }

    @Test
    public void parsesItemElements() throws Exception {
        ContentValues channel = new ContentValues();
        List<ContentValues> items = parse("<item><title> A </title><link>http://a.example.com/</link><guid>g1</guid>"
                + "<description>&lt;b&gt;d&lt;/b&gt;</description><content:encoded><![CDATA[<p>c</p>]]></content:encoded>"
                + "<dc:creator>Ann</dc:creator><pubDate>Mon, 3 Jun 2019 18:00:00 +0200</pubDate></item>", channel);
        assertEquals("Chan", channel.getAsString("title"));
        assertEquals(1, items.size());
        ContentValues item = items.get(0);
        assertEquals("A", item.getAsString("title"));
        assertEquals("http://a.example.com/", item.getAsString("link"));
        assertEquals("g1", item.getAsString("guid"));
        // Escaped markup in description comes back unescaped, and CDATA in content:encoded comes
        // back as is.
        assertEquals("<b>d</b>", item.getAsString("description"));
        assertEquals("<p>c</p>", item.getAsString("content"));
        assertEquals("Ann", item.getAsString("author"));
        // In UTC, also as the item's stable last_update.
        assertEquals("2019-06-03 16:00:00", item.getAsString("pubdate"));
        assertEquals("2019-06-03 16:00:00", item.getAsString("last_update"));
        assertFalse(item.containsKey("has_date"));
        // Only keys taken from the feed are set, so stored values such as the read mark are not
        // reset by these values.
        assertFalse(item.containsKey("updated"));
        assertFalse(item.containsKey("has_been_read"));
    }

    @Test
    public void parsesImagesAndMediaOfItems() throws Exception {
        List<ContentValues> items = parse("<item><title>1</title>"
                + "<enclosure url='http://m.example.com/a.mp3' type='audio/mpeg'/>"
                + "<media:content url='http://m.example.com/v.mp4' medium='video'/>"
                + "<media:thumbnail url='http://m.example.com/t.png'/>"
                + "<enclosure url='http://m.example.com/e.png' type='image/png'/></item>"
                + "<item><title>2</title><media:content url='http://m.example.com/c.jpg' medium='image'/>"
                + "<enclosure url='http://m.example.com/v.mp4' type='video/mp4'/></item>"
                + "<item><title>3</title><enclosure url='http://m.example.com/doc.pdf' type='application/pdf'/></item>",
                new ContentValues());
        // Item 1 takes its thumb from media:thumbnail rather than the png enclosure, and its media
        // link from the audio enclosure rather than the video media:content.
        assertEquals("http://m.example.com/t.png", items.get(0).getAsString("thumb"));
        assertEquals("http://m.example.com/a.mp3", items.get(0).getAsString("media_link"));
        // Item 2 takes an image media:content as thumb and a video enclosure as media link.
        assertEquals("http://m.example.com/c.jpg", items.get(1).getAsString("thumb"));
        assertEquals("http://m.example.com/v.mp4", items.get(1).getAsString("media_link"));
        // A pdf enclosure fills neither key.
        assertFalse(items.get(2).containsKey("thumb"));
        assertFalse(items.get(2).containsKey("media_link"));
    }

    @Test
    public void itemWithoutUsableDateIsMarkedUndated() throws Exception {
        List<ContentValues> items = parse("<item><title>1</title></item>"
                + "<item><title>2</title><pubDate>yesterday</pubDate></item>"
                + "<item><title>3</title><pubDate>04 Jun 2019 09:30:00 GMT</pubDate></item>", new ContentValues());
        // A missing pubDate and an unparsable one both give has_date false and leave the date keys
        // out.
        for (ContentValues item : items.subList(0, 2)) {
            assertEquals(Boolean.FALSE, item.getAsBoolean("has_date"));
            assertFalse(item.containsKey("pubdate"));
            assertFalse(item.containsKey("last_update"));
        }
        // The day name is optional.
        assertEquals("2019-06-04 09:30:00", items.get(2).getAsString("pubdate"));
    }

    @Test
    public void malformedFeedIsAnError() throws Exception {
        try {
            // An unclosed title tag makes the parser throw instead of returning a partial list.
            parse("<item><title>1</item>", new ContentValues());
            fail();
        } catch (XmlPullParserException expected) {
        }
    }

    /** The feed image as a list sizes it (height open), its ratio parent set to a view not around it. */
    @Test
    public void imageViewFillsTheWidthWhenTheHeightIsOpen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.ratioParent, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        image.setImageDrawable(drawable);
        activity.setContentView(image);

        // Width is exact at 300 and height is open. The 200 by 100 drawable is a 2:1 image, so the
        // height comes to 300 × 100 / 200 = 150.
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(150, image.getMeasuredHeight());
    }
}
