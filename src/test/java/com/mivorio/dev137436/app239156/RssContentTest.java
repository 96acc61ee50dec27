/*
 * Tests the item screen, RSSClassicContentActivity, as it is reached from the list screen
 * Rss83028, under Robolectric. A new LocalHttpServer is created before each test and stopped after
 * it. openFromList builds the list screen and waits for three rows. It taps one, takes the intent
 * that the list tried to start, lets the test change that intent, builds the item screen from it,
 * and waits until a page title shows. The other tests then check the pager, the swipes, the Share
 * and Up menu items, the static body fallback in RSSContentActivity, and the scroll limits of
 * ExtendedWebView.
 */
package com.mivorio.dev137436.app239156;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RssContentTest {

    private LocalHttpServer server;
    private final AppHarness harness = new AppHarness();

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the item screen as the list does on a tap on the item at the position. */
    private RSSClassicContentActivity openFromList(int position) {
        // A consumer that does nothing passes the list's intent on unchanged.
        return openFromList(position, intent -> { });
    }

    /** The same, with the list's intent changed first. */
    private RSSClassicContentActivity openFromList(int position, java.util.function.Consumer<Intent> change) {
        Rss83028 list = Robolectric.buildActivity(Rss83028.class).setup().get();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Rows not yet laid out give null from getChildAt, so the wait for three rows covers every
        // position the tests tap (0 to 2).
        assertTrue(harness.runUntil(() -> recycler.getChildCount() >= 3, 10000));
        recycler.getChildAt(position).performClick();
        // Robolectric only records the activity the list starts, so the test builds the item
        // screen itself from that recorded intent.
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The change runs before the item screen is built, so edits to the intent or to the
        // provider's rows are already in place when it loads.
        change.accept(intent);
        RSSClassicContentActivity activity = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        // Three pages alone is not enough: shownTitle stays null until the current page's fragment
        // has created its view.
        assertTrue(harness.runUntil(() -> activity.pagerAdapter.getCount() == 3 && shownTitle(activity) != null, 10000));
        return activity;
    }

    /** The title on the page that the pager shows. */
    private static String shownTitle(RSSClassicContentActivity activity) {
        ViewPager pager = activity.viewPager;
        // The adapter is asked for the fragment at the pager's current index, and a null view is
        // reported as a null title.
        Fragment page = (Fragment) activity.pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
        View view = page.getView();
        return view == null ? null : ((TextView) view.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void aTapOnTheSecondItemOpensItsPage() {
        RSSClassicContentActivity activity = openFromList(1);
        // Position 1 from the tapped row must become the pager's current page.
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals("Library hours", shownTitle(activity));
        View page = ((Fragment) activity.pagerAdapter.instantiateItem(activity.viewPager, 1)).getView();
        assertFalse(((TextView) page.findViewById(R.id.date_text)).getText().toString().isEmpty());
        // The Robolectric shadow keeps the last loadDataWithBaseURL call, so the check reads the
        // HTML handed to the WebView with its markup still intact.
        String body = shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(body.contains("<p>The library opens <i>late</i> on Fridays.</p>"));
    }

    @Test
    public void swipesMoveToTheNextAndThePreviousItem() {
        RSSClassicContentActivity activity = openFromList(1);
        // Starting at page 1, a swipe of -1 goes to page 2, then two swipes of 1 go back to page
        // 0.
        swipe(activity.viewPager, -1);
        assertEquals("Quiet day", shownTitle(activity));
        swipe(activity.viewPager, 1);
        swipe(activity.viewPager, 1);
        assertEquals("Harbour reopens", shownTitle(activity));
    }

    /** Drags the page most of its width: left (-1) shows the next page, right (1) the previous. */
    private void swipe(ViewPager pager, int direction) {
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            // Ten steps of 7% of the width drag the page 70% of the way, and run(20) between steps
            // gives the drag time to be handled; on a 480-pixel pager that is 33.6 pixels a step,
            // 336 in all.
            pager.fakeDragBy(direction * pager.getWidth() * 0.07f);
            harness.run(20);
        }
        pager.endFakeDrag();
        // The 600 ms lets the pager settle on its new page before the title is read.
        harness.run(600);
    }

    @Test
    public void shareOffersTheShownItem() {
        RSSClassicContentActivity activity = openFromList(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        // The item screen starts the send intent itself, with title, colon and link in EXTRA_TEXT;
        // the list screen instead wraps it in a chooser.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("Library hours: http://example.com/news/library", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsToTheList() {
        RSSClassicContentActivity activity = openFromList(0);
        // With the UP_INTENT extra that the list put in, Up starts the list screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Rss83028.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void upWithNoUpIntentLeavesTheScreen() {
        // Without UP_INTENT, Up must start nothing and finish the screen instead.
        RSSClassicContentActivity activity = openFromList(0, intent -> intent.removeExtra("UP_INTENT"));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anItemWithNoLinkOpenedInTheAppHasNoRefresh() {
        // Before the screen is built, the link of "Library hours" is set to null in the items
        // table and OPEN_LINK_IN_APP is set. The toolbar menu must then drop Refresh but keep
        // Share.
        RSSClassicContentActivity activity = openFromList(1, intent -> {
            ContentValues noLink = new ContentValues();
            noLink.putNull("link");
            RuntimeEnvironment.getApplication().getContentResolver().update(FeedContract.ItemsContract.CONTENT_URI,
                    noLink, "title = ?", new String[] {"Library hours"});
            intent.putExtra("OPEN_LINK_IN_APP", true);
        });
        android.view.Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));
    }

    @Test
    public void anItemWithNoBodyShowsAnEmptyPage() {
        // The item at position 2 has no body, yet its page still loads and shows its title.
        RSSClassicContentActivity activity = openFromList(2);
        assertEquals("Quiet day", shownTitle(activity));
    }

    @Test
    public void theBodyFallsBackFromContentToDescriptionToSummary() {
        // The rows trace the fallback. An empty content counts as missing, so row 2 gives the
        // description. Two nulls give the summary. When nothing is usable, as in row 4, the result
        // is an empty string, not null.
        MatrixCursor cursor = new MatrixCursor(new String[] {"content", "description", "summary"});
        cursor.addRow(new Object[] {"c", "d", "s"});
        cursor.addRow(new Object[] {"", "d", "s"});
        cursor.addRow(new Object[] {null, null, "s"});
        cursor.addRow(new Object[] {null, "", null});
        String[] expected = {"c", "d", "s", ""};
        for (String body : expected) {
            cursor.moveToNext();
            assertEquals(body, RSSContentActivity.getItemBody(cursor));
        }
    }

    @Test
    public void aPageScrollsSidewaysUntilEitherEnd() {
        // With a range of 800 and an extent of 300 the largest offset is 500. At 0 only direction
        // 1 is open, at 499 both directions are, and at 500 direction 1 has reached its end.
        assertTrue(page(0).canScrollInDirection(1));
        assertFalse(page(0).canScrollInDirection(-1));
        assertTrue(page(499).canScrollInDirection(1));
        assertTrue(page(499).canScrollInDirection(-1));
        assertFalse(page(500).canScrollInDirection(1));
    }

    /** A page 500 pixels wider than its view, scrolled to x. */
    private static ExtendedWebView page(final int x) {
        Context context = RuntimeEnvironment.getApplication();
        return new ExtendedWebView(context) {
            @Override
            protected int computeHorizontalScrollOffset() {
                return x;
            }

            @Override
            protected int computeHorizontalScrollRange() {
                return 800;
            }

            @Override
            protected int computeHorizontalScrollExtent() {
                return 300;
            }
        };
    }
}
