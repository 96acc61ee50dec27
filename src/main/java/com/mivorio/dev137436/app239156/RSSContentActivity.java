/*
 * Base detail screen that reads the extras sent by the list screen and loads the channel's items
 * through loader 1 into a cursor-backed ViewPager. Once the cursor arrives, it jumps to the tapped
 * position. Subclasses supply the pager, the adapter and the menu resource; this class adds a
 * share item and handles up navigation with an intent passed in the extras. Ads load unless the
 * SUPPRESS_ADS extra is set.
 */
package com.mivorio.dev137436.app239156;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity
  extends MivorioActivity
  implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener
{
  protected CursorPagerAdapter pagerAdapter;
  protected ViewPager viewPager;
  private boolean suppressAdMob;
  private boolean suppressAds;
  private Intent upIntent;
  String activityTitle = "";
  boolean openLinkInApp = false;
  int startIndex = -1;
  /**
   * Stays 0 when the intent has no extras; with extras but no CHANNELID it becomes -1.
   */
  private long channelId = 0L;
  /**
   * Stays -1 without extras; with extras but no POSITION it becomes 0.
   */
  private int position = -1;
  private boolean onlyShowItemsInFeed = false;
  
  /**
   * Takes content, then description, then summary, using the first that is non-null and non-empty;
   * the result is never null, and "" when all three are empty.
   */
  protected static String getItemBody(Cursor paramCursor)
  {
    String str = paramCursor.getString(paramCursor.getColumnIndexOrThrow("content"));
    if ((str == null) || (str.equals(""))) {
      str = paramCursor.getString(paramCursor.getColumnIndexOrThrow("description"));
    }
    if ((str == null) || (str.equals("")))
    {
      str = paramCursor.getString(paramCursor.getColumnIndexOrThrow("summary"));
      if (str == null) {
        str = "";
      }
    }
    return str;
  }
  
  protected abstract CursorPagerAdapter createPagerAdapter();
  
  @Override
  public final void onPageSelected(int paramInt) {}
  
  @Override
  public final void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {}
  
  protected abstract ViewPager createViewPager();
  
  @Override
  public final void onPageScrollStateChanged(int paramInt) {}
  
  protected abstract int getOptionsMenuResId();
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return activityTitle;
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  public void onClick(View paramView) {}
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    Bundle localBundle = getIntent().getExtras();
    if (localBundle != null)
    {
      position = localBundle.getInt("POSITION", 0);
      channelId = localBundle.getLong("CHANNELID", -1L);
      activityTitle = localBundle.getString("FEED_LIST_ACTIVITY_TITLE");
      openLinkInApp = localBundle.getBoolean("OPEN_LINK_IN_APP", false);
      suppressAdMob = localBundle.getBoolean("SUPPRESS_ADMOB", false);
      suppressAds = localBundle.getBoolean("SUPPRESS_ADS", false);
      upIntent = localBundle.getParcelable("UP_INTENT");
      onlyShowItemsInFeed = localBundle.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
    }
    if (activityTitle == null) {
      activityTitle = "";
    }
    setToolbarTitle(activityTitle);
    // The pager and adapter exist before initLoader, so the cursor the loader delivers has an
    // adapter to go into; onLoadFinished still checks both for null.
    viewPager = createViewPager();
    // Keeps two pages on each side of the current one alive.
    viewPager.setOffscreenPageLimit(2);
    pagerAdapter = createPagerAdapter();
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(this);
    getSupportLoaderManager().initLoader(1, null, this);
    if (!suppressAds)
    {
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadAdsWithOptions(this, localLinearLayout, AdConfig.AdPlacement.NONE, suppressAdMob);
    }
  }
  
  @Override
  public android.support.v4.content.Loader<Cursor> onCreateLoader(int paramInt, Bundle paramBundle)
  {
    String[] projection = { "_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data", "thumb" };
    String channelKey = Long.toString(channelId);
    String[] selectionArgs = new String[1];
    selectionArgs[0] = channelKey;
    String selection = "channel_id = ?";
    // With no refresh date stored under this channel's id, the plain channel filter is used.
    if (onlyShowItemsInFeed)
    {
      SharedPreferences localSharedPreferences = getSharedPreferences(RssService.REFRESH_DATES, MODE_PRIVATE);
      String refreshDate = null;
      if (localSharedPreferences != null) {
        refreshDate = localSharedPreferences.getString(channelKey, null);
      }
      if (refreshDate != null)
      {
        // Keeps only items whose last_update is at or after the stored refresh date, which becomes
        // the second selection argument.
        selection = new StringBuilder().append(selection).append(" AND last_update >= ?").toString();
        String[] datedSelectionArgs = new String[2];
        datedSelectionArgs[0] = channelKey;
        datedSelectionArgs[1] = refreshDate;
        selectionArgs = datedSelectionArgs;
      }
    }
    return new android.support.v4.content.CursorLoader(this, FeedContract.ItemsContract.CONTENT_URI, projection, selection, selectionArgs, FeedContract.ItemsContract.DEFAULT_SORT_ORDER);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    getMenuInflater().inflate(getOptionsMenuResId(), paramMenu);
    // The share item is added after inflating, so it appears whichever menu resource is used.
    MenuItem localMenuItem = paramMenu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
    if (localMenuItem != null)
    {
      localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
    }
    return super.onCreateOptionsMenu(paramMenu);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    if (!suppressAds)
    {
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadAdsWithOptions(this, localLinearLayout, AdConfig.AdPlacement.NONE, suppressAdMob);
    }
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  public void onLoadFinished(android.support.v4.content.Loader paramLoader, Object paramObject)
  {
    Cursor localCursor = (Cursor)paramObject;
    if (paramLoader.getId() == 1)
    {
      if (pagerAdapter != null) {
        pagerAdapter.swapCursor(localCursor);
      }
      if (viewPager != null) {
        // This runs on every cursor delivery, so a requery returns the pager to the originally
        // tapped item.
        viewPager.setCurrentItem(position, false);
      }
    }
  }
  
  @Override
  public void onLoaderReset(android.support.v4.content.Loader paramLoader)
  {
    pagerAdapter.swapCursor(null);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    switch (paramMenuItem.getItemId())
    {
    default: 
      return super.onOptionsItemSelected(paramMenuItem);
    case android.R.id.home: 
      // Navigates with the up intent from the extras when one was passed, otherwise leaves it to
      // the default handling.
      if (upIntent != null)
      {
        ActivityLauncher.launch(this, upIntent);
        return true;
      }
      return super.onOptionsItemSelected(paramMenuItem);
    case R.id.share: 
      break;
    }
    // Builds "title: link" for the current page and starts ACTION_SEND directly, without a
    // chooser; with an empty cursor nothing is started, but the click is still consumed.
    int i = viewPager.getCurrentItem();
    Intent localIntent = null;
    Cursor localCursor = pagerAdapter.getCursor();
    if ((i >= 0) && (localCursor != null) && (localCursor.getCount() > 0))
    {
      localCursor.moveToPosition(i);
      String str1 = localCursor.getString(localCursor.getColumnIndexOrThrow("title"));
      String str2 = localCursor.getString(localCursor.getColumnIndexOrThrow("link"));
      localIntent = new Intent(Intent.ACTION_SEND);
      localIntent.setType("text/plain");
      String str3 = (str1 != null) ? str1 : "";
      if (!str3.equals("")) {
        str3 = str3 + ": ";
      }
      localIntent.putExtra(Intent.EXTRA_TEXT, str3 + str2);
    }
    if (localIntent != null) {
      startActivity(localIntent);
    }
    return true;
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
  }
}
