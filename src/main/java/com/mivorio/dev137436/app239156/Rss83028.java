/*
 * Shows the RSS feed named by a string resource as a span-based grid with swipe-to-refresh, by
 * filling in the hooks that RSSActivityBase calls: feed URL, adapter, click action, detail
 * activity, grid sizes and progress display. onCreate connects the SwipeRefreshLayout so that a
 * pull calls loadFeed(true). showProgress and onRefreshStopped turn that same spinner on and off.
 */
package com.mivorio.dev137436.app239156;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

/**
 * An activity showing an RSS feed as a grid of items, with pull-to-refresh.
 */
public class Rss83028 extends RSSActivityBase {

    /**
     * Returned by getClickAction; since the field is package-private, other code in the package
     * can change it per instance.
     */
    ItemClickAction clickAction = ItemClickAction.SHOW_RSS_CONTENT;

    @Override
    protected final ItemClickAction getClickAction() {
        return clickAction;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss83028_rss_feed_url);
    }

    private boolean mediaSupported = true;

    @Override
    protected final boolean isMediaSupported () {
        return mediaSupported;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Passes the activity three times, along with the media flag and the "16:9" string, to the
        // adapter.
        return new RssItemAdapter(this, this, this, mediaSupported, "16:9");
    }

    @Override
    protected final String getAnalyticsType () {
        return "RSS";
    }
    @Override
    protected final String getAnalyticsTitle () {
        return getString(R.string.Rss83028_activity_title);
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected final Intent getUpIntent () {
        final Intent intent = new Intent(this, Rss83028.class);
        // CLEAR_TOP reuses a running instance of this activity and removes the activities above
        // it, and the HomeAsUp extra marks the launch as up navigation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("HomeAsUp", true);
        return intent;
    }

    @Override
    protected boolean isParentReachable () {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void onRefreshStopped () {
        // The layout may lack swipe_container, in which case the field is null and the progress
        // calls do nothing.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected final void showProgress () {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    // Item spacing
    @Override
    protected float getDecorationSize () {
        return 4f;
    }

    @Override
    protected int getDecorationType () {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getLayoutColumns () {
        // The grid uses 4 columns, at least 4 spans, at most 4 spans in portrait and 5 in
        // landscape, and a minimum span size of 180.
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize () {
        return true;
    }

    @Override
    protected int getLayoutMaxSpansLandscape () {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait () {
        return 4;
    }

    @Override
    protected float getLayoutMaxSpanSize () {
        return 0;
    }

    @Override
    protected int getLayoutMinSpans () {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize () {
        return 180f;
    }

    @Override
    protected int getLayoutStyle () {
        return 0;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on first use and kept in a static field, so every instance of this activity
        // shares it, including ones recreated later.
        if (rssItemBindingUtils == null) {
            rssItemBindingUtils = new RssItemBindingUtils();
        }
        return rssItemBindingUtils;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    // Pull-to-refresh container
    private SwipeRefreshLayout swipeRefreshLayout;
    private static RssItemBindingUtils rssItemBindingUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Rss83028_activity_title);

        // If the layout lacks this id, pull-to-refresh is not available.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public final void onRefresh() {
                            // A pull loads the feed again; the base class's progress hooks then
                            // show and hide the spinner.
                            loadFeed(true);
                        }
                    }
            );
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore the whole state of the activity
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the options menu.
     *
     * @param menu the options menu
     * @return the result of the superclass
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save the whole state of the activity
        super.onSaveInstanceState(savedInstanceState);

    }

}
