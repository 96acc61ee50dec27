/*
 * Tests the feed list screen Rss83028 under Robolectric, with a new LocalHttpServer for each test.
 * start keeps the ActivityController so that a test can pause and resume the same screen.
 * refreshed reads the channel's last_update from the provider to tell that a refresh has finished.
 * harness.startCount and harness.started show which RssService starts took place and with which
 * URL. Other tests reach past the screen to check the provider's channel insert and the static
 * RssService.parse.
 */
package com.mivorio.dev137436.app239156;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RssListTest {

    private LocalHttpServer server;
    private final AppHarness harness = new AppHarness();
    /**
     * Kept between calls so that tests can pause and resume the screen that start built.
     */
    private ActivityController<Rss83028> controller;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Rss83028 start() {
        // Robolectric's setup() takes the activity through create, start and resume, so loading
        // has already begun when it returns.
        controller = Robolectric.buildActivity(Rss83028.class).setup();
        return controller.get();
    }

    private static RecyclerView list(Rss83028 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private boolean loaded(Rss83028 activity) {
        RecyclerView list = list(activity);
        // The adapter count shows that the data has arrived. The child count shows that the rows
        // are laid out, so getChildAt can find them.
        return list.getAdapter().getItemCount() >= 3 && list.getChildCount() >= 3;
    }

    /** The last refresh has finished: the screen stamped the channel. */
    private boolean refreshed() {
        android.database.Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(FeedContract.ChannelsContract.CONTENT_URI, null, null, null, null);
        // This reads only the first channel row, and an empty table gives false.
        boolean stamped = cursor.moveToFirst() && !cursor.getString(cursor.getColumnIndexOrThrow("last_update")).isEmpty();
        cursor.close();
        return stamped;
    }

    @Test
    public void startsOnTheListFilledFromTheFeed() {
        Rss83028 activity = start();
        assertTrue(harness.runUntil(() -> loaded(activity), 10000));
        View first = list(activity).getChildAt(0);
        assertEquals("Harbour reopens", ((android.widget.TextView) first.findViewById(R.id.title_text)).getText().toString());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void refreshAndPullReloadButAnAutomaticReloadWithinFiveMinutesIsSkipped() throws Exception {
        Rss83028 activity = start();
        assertTrue(harness.runUntil(() -> loaded(activity), 10000));

        // A pause and resume just after the first load must not start RssService again, since the
        // last update is less than five minutes old.
        controller.pause().resume();
        harness.run(200);
        assertEquals(1, harness.startCount(RssService.class));

        // The Refresh menu item starts the service even inside the five minutes, so the count goes
        // to 2.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(harness.runUntil(this::refreshed, 10000));
        assertEquals(2, harness.startCount(RssService.class));

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // The test calls the pull-to-refresh listener directly, as a real pull would. It reads it
        // through the support library's private field mListener, so a renamed field breaks the
        // test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(harness.runUntil(this::refreshed, 10000));
        assertEquals(3, harness.startCount(RssService.class));

        // Setting last_update far in the past makes it older than five minutes, so the next resume
        // starts the service, the fourth start.
        ContentValues old = new ContentValues();
        old.put("last_update", "2000-01-01 00:00:00");
        activity.getContentResolver().update(FeedContract.ChannelsContract.CONTENT_URI, old, null, null);
        controller.pause().resume();
        harness.run(200);
        assertEquals(4, harness.startCount(RssService.class));
    }

    @Test
    public void shareOffersTitleAndLink() {
        Rss83028 activity = start();
        assertTrue(harness.runUntil(() -> loaded(activity), 10000));
        list(activity).getChildAt(1).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Library hours: http://example.com/news/library", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A second feed list screen, on another feed. */
    public static class OtherFeed extends Rss83028 {
        private Resources resources;

        @Override
        public Resources getResources() {
            // The wrapping Resources is built on the first call and reused after that.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.Rss83028_rss_feed_url ? "http://example.com/other.xml" : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void backFromAnotherFeedsScreenTheListRefreshesItsOwnFeed() {
        Rss83028 activity = start();
        // The first screen must still refresh its own feed after another instance, using a
        // different URL, has gone through its whole lifecycle in between. The URL extra of the
        // last started intent shows which feed was used.
        assertTrue(harness.runUntil(this::refreshed, 10000));
        controller.pause();
        Robolectric.buildActivity(OtherFeed.class).setup().pause().stop().destroy();
        controller.resume();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        harness.run(200);
        assertEquals("http://example.com/feed.xml", harness.started.get(harness.started.size() - 1).getStringExtra("URL"));
    }

    @Test
    public void tapOpensTheItemScreenAtItsPosition() {
        Rss83028 activity = start();
        assertTrue(harness.runUntil(() -> loaded(activity), 10000));
        list(activity).getChildAt(2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
        // The POSITION extra carries the tapped row's index, 2 here.
        assertEquals(2, intent.getIntExtra("POSITION", -1));
    }

    @Test
    public void aFeedThatFailsStopsTheProgressAndLeavesTheScreenUsable() {
        // The feed answers 404. The condition is never true, so runUntil just runs for 1500 ms.
        // After that the spinner must be off, the list empty, and Refresh must still start the
        // service a second time.
        server.put("/feed.xml", 404, "text/plain", "gone".getBytes());
        Rss83028 activity = start();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        harness.runUntil(() -> false, 1500);
        assertFalse(swipe.isRefreshing());
        assertEquals(0, list(activity).getAdapter().getItemCount());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        harness.run(200);
        assertEquals(2, harness.startCount(RssService.class));
    }

    @Test
    public void insertingAnExistingChannelKeepsItsRow() {
        ContentValues values = new ContentValues();
        values.put("title", "Feed");
        values.put("link", "http://example.com/feed.xml");
        Uri first = RuntimeEnvironment.getApplication().getContentResolver().insert(FeedContract.ChannelsContract.CONTENT_URI, values);
        ContentValues stamp = new ContentValues();
        stamp.put("last_update", "2026-12-15 10:00:00");
        RuntimeEnvironment.getApplication().getContentResolver().update(first, stamp, null, null);
        values.put("title", "Other");
        Uri second = RuntimeEnvironment.getApplication().getContentResolver().insert(FeedContract.ChannelsContract.CONTENT_URI, values);
        assertEquals(first, second);
        android.database.Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(second, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Feed", cursor.getString(cursor.getColumnIndexOrThrow("title")));
        assertEquals("2026-12-15 10:00:00", cursor.getString(cursor.getColumnIndexOrThrow("last_update")));
        cursor.close();
    }

    @Test
    public void parsesRssAndAtomItems() throws Exception {
        List<ContentValues> rss = RssService.parse(new ByteArrayInputStream(LocalHttpServer.resource("/www/feed.xml")), true);
        assertEquals(3, rss.size());
        // From the RSS feed: three items, the first item's thumbnail and its date rewritten with a
        // space in place of ISO form, and an empty string rather than null for the third item's
        // description.
        assertEquals("http://example.com/img/harbour.png", rss.get(0).getAsString("thumb"));
        assertEquals("2026-12-14 09:00:00", rss.get(0).getAsString("pubdate"));
        assertEquals("", rss.get(2).getAsString("description"));

        // The Atom entry checks four rules. The link comes from rel="alternate", not from the
        // enclosure. The updated time loses its T and Z. The summary is kept. The escaped HTML in
        // content comes back decoded.
        String atom = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>A</title>"
                + "<entry><title>One</title><link rel=\"alternate\" href=\"http://example.com/1\"/>"
                + "<link rel=\"enclosure\" href=\"http://example.com/1.mp3\"/>"
                + "<updated>2026-12-01T10:00:00Z</updated><summary>Short</summary>"
                + "<content type=\"html\">&lt;p&gt;Long&lt;/p&gt;</content></entry></feed>";
        List<ContentValues> entries = RssService.parse(new ByteArrayInputStream(atom.getBytes("UTF-8")), true);
        assertEquals(1, entries.size());
        ContentValues entry = entries.get(0);
        assertEquals("http://example.com/1", entry.getAsString("link"));
        assertEquals("Short", entry.getAsString("summary"));
        assertEquals("2026-12-01 10:00:00", entry.getAsString("pubdate"));
        assertEquals("<p>Long</p>", entry.getAsString("content"));
    }
}
