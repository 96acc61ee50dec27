/*
 * Shows the item list for one RSS feed. It makes sure a channel row exists for the feed URL,
 * decides whether to ask RssService to refresh that channel, and shows the channel's items through
 * cursor loader 1. onCreate reads the URL, registers the start receiver and calls loadFeed(false)
 * before starting the loader; onResume registers and loads again, and onPause releases both
 * receivers, clears the refresh indicator and stops the service. Service broadcasts matched
 * against the feed URL switch the indicator through updateRefreshState and finishRefresh, and a
 * finished broadcast stamps the channel's last_update. Subclasses supply the URL, the click
 * action, the detail class, the up intent and the progress hooks.
 */
package com.mivorio.dev137436.app239156;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase
  extends MivorioRecyclerActivity
  implements LoaderManager.LoaderCallbacks, FeedListeners.ItemClickListener, FeedListeners.ItemShareListener
{
  /**
   * This screen's feed URL; both receivers match broadcasts against it.
   */
  private String feedUrl;
  /**
   * Non-null while a refresh started by loadFeed is running; loadFeed does nothing while it is
   * set, so only one request is made at a time.
   */
  private RSSResponseReceiver responseReceiver;
  private RSSStartReceiver startReceiver;
  /**
   * Captured in onCreateOptionsMenu and null until then, which is why refresh state requested
   * earlier goes into refreshPending.
   */
  private MenuItem refreshItem;
  /**
   * Set when updateRefreshState runs before the menu exists; onCreateOptionsMenu replays it once
   * the item is found.
   */
  private boolean refreshPending;
  /**
   * Passed to ActivityIds.getTitle to produce the title handed to the detail screen.
   */
  int titleKey = -1;
  /**
   * Stays -1 until loadFeed reads the channel row's id; the loader selection and the CHANNELID
   * extra both use it.
   */
  private long channelId = -1L;
  
  /**
   * Registers only when no start receiver is held, so the call from onCreate and the later one
   * from onResume do not register twice; onPause clears the field so the next resume registers
   * again.
   */
  private void registerStartReceiver()
  {
    if (startReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter(RssService.FEED_STARTING);
      localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      startReceiver = new RSSStartReceiver();
      registerReceiver(startReceiver, localIntentFilter);
    }
  }
  
  protected abstract ItemClickAction getClickAction();
  
  @Override
  public final void onItemClick(Cursor paramCursor, int position)
  {
    // A negative position is ignored.
    if (position >= 0)
    {
      String link = paramCursor.getString(paramCursor.getColumnIndexOrThrow("link"));
      Intent localIntent = null;
      // Both in-app cases open the detail class and differ only in the OPEN_LINK_IN_APP extra; the
      // browser case hands the link over directly and leaves localIntent null, so the extras block
      // below is skipped.
      switch (getClickAction())
      {
      case SHOW_RSS_CONTENT:
        localIntent = new Intent(this, getDetailActivityClass());
        localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        localIntent.putExtra("OPEN_LINK_IN_APP", false);
        break;
      case OPEN_LINK_IN_APP:
        localIntent = new Intent(this, getDetailActivityClass());
        localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        localIntent.putExtra("OPEN_LINK_IN_APP", true);
        break;
      case OPEN_LINK_IN_BROWSER:
        try
        {
          BrowserLauncher.openUrl(this, link);
        }
        catch (ActivityNotFoundException localActivityNotFoundException1)
        {
          Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
        }
        break;
      default:
        break;
      }
      // These extras are read back by RSSContentActivity.onCreate: POSITION picks the starting
      // page and CHANNELID filters its item query.
      if (localIntent != null)
      {
        localIntent.putExtra("POSITION", position);
        localIntent.putExtra("CHANNELID", channelId);
        localIntent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityIds.getTitle(this, titleKey));
        localIntent.putExtra("SUPPRESS_ADMOB", false);
        localIntent.putExtra("SUPPRESS_ADS", false);
        localIntent.putExtra("UP_INTENT", getUpIntent());
        localIntent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
        localIntent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83028);
        try
        {
          // If no activity can handle the intent, the tap does nothing.
          ActivityLauncher.launch(this, localIntent);
        }
        catch (ActivityNotFoundException localActivityNotFoundException) {}
      }
    }
  }
  
  /**
   * Returns at once when a refresh is already in flight or the URL is null or empty, so a forced
   * refresh from the menu is dropped while one is still running.
   */
  public final void loadFeed(boolean force)
  {
    if ((responseReceiver == null) && (feedUrl != null) && (!feedUrl.equals("")))
    {
      ContentResolver localContentResolver = getContentResolver();
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("title", feedUrl);
      localContentValues.put("link", feedUrl);
      // The row is then read back through the returned Uri, and its trailing id becomes channelId.
      Uri localUri = localContentResolver.insert(FeedContract.ChannelsContract.CONTENT_URI, localContentValues);
      String now = DateParser.currentDateString();
      Cursor localCursor = localContentResolver.query(localUri, null, null, null, null);
      boolean refresh = false;
      if ((localCursor != null) && (localCursor.moveToFirst()))
      {
        channelId = ContentUris.parseId(localUri);
        refresh = true;
        if (!force)
        {
          // skip the refresh while the last update is less than five minutes old
          String lastUpdate = localCursor.getString(localCursor.getColumnIndexOrThrow("last_update"));
          if ((lastUpdate != null) && (!lastUpdate.equals("")))
          {
            Date lastUpdateDate = DateParser.parse(lastUpdate);
            if (lastUpdateDate != null)
            {
              Calendar localCalendar = Calendar.getInstance();
              localCalendar.setTime(lastUpdateDate);
              // For example, with a last update at 10:00 and a current time of 10:03,
              // 10:05 >= 10:03, so the refresh is skipped; at 10:06 it runs.
              localCalendar.add(Calendar.MINUTE, 5);
              Date throttleEnd = localCalendar.getTime();
              Date nowDate = DateParser.parse(now);
              int comparison;
              if ((throttleEnd != null) && (nowDate != null)) {
                comparison = throttleEnd.compareTo(nowDate);
              } else {
                // If the current date can't be parsed, the refresh runs. An empty or unparseable
                // last_update also leaves refresh true.
                comparison = -1;
              }
              if (comparison >= 0) {
                refresh = false;
              }
            }
          }
        }
        localCursor.close();
      }
      // refresh is true only when the channel row was read and the throttle did not block it.
      if (refresh)
      {
        // A forced refresh skips showProgress; the menu indicator is driven by the service
        // broadcasts instead.
        if (!force) {
          showProgress();
        }
        // The receiver is registered before startService, so a FEED_PROCESSED broadcast sent as
        // soon as the service starts is not missed.
        IntentFilter localIntentFilter = new IntentFilter(RssService.FEED_PROCESSED);
        localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        responseReceiver = new RSSResponseReceiver();
        registerReceiver(responseReceiver, localIntentFilter);
        ContentValues localContentValues1 = new ContentValues();
        // Clearing last_update means that if this refresh never completes, for example because
        // onPause stops the service, the next loadFeed(false) finds no date and refreshes instead
        // of being throttled.
        localContentValues1.put("last_update", "");
        String[] arrayOfString1 = new String[1];
        arrayOfString1[0] = ("" + channelId);
        localContentResolver.update(FeedContract.ChannelsContract.CONTENT_URI, localContentValues1, "_id=?", arrayOfString1);
        Intent localIntent = new Intent(this, RssService.class);
        localIntent.putExtra("URL", feedUrl);
        localIntent.putExtra("CHANNEL_ID", channelId);
        localIntent.putExtra("MEDIA_SUPPORT", isMediaSupported());
        localIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
        startService(localIntent);
        return;
      }
      unregisterResponseReceiver();
    }
  }
  
  protected abstract boolean isMediaSupported();
  
  @Override
  public final void onItemShare(Cursor paramCursor, int position)
  {
    if (position >= 0)
    {
      // Shares "title: link", or only the link when the title is null or empty; for example, title
      // A and link L give "A: L".
      Intent localIntent = new Intent(Intent.ACTION_SEND);
      localIntent.setType("text/plain");
      String str = paramCursor.getString(paramCursor.getColumnIndexOrThrow("title"));
      if (str == null) {
        str = "";
      }
      if (!str.equals("")) {
        str = str + ": ";
      }
      localIntent.putExtra(Intent.EXTRA_TEXT, str + paramCursor.getString(paramCursor.getColumnIndexOrThrow("link")));
      startActivity(Intent.createChooser(localIntent, getString(R.string.share_using)));
    }
  }
  
  protected abstract String getAnalyticsType();
  
  protected abstract String getAnalyticsTitle();
  
  protected abstract void onRefreshStopped();
  
  protected abstract void showProgress();
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getAnalyticsTitle();
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return getAnalyticsType();
  }
  
  protected abstract Class<?> getDetailActivityClass();
  
  protected abstract Intent getUpIntent();
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  protected abstract String getFeedUrl();
  
  /**
   * Unregisters only a receiver that is held and then nulls the field, so repeated calls do
   * nothing and loadFeed may start a new request afterwards.
   */
  protected final void unregisterResponseReceiver()
  {
    if (responseReceiver != null)
    {
      unregisterReceiver(responseReceiver);
      responseReceiver = null;
    }
  }
  
  /**
   * Replaces the refresh item with a progress view, or records the request when the menu does not
   * exist yet.
   */
  protected final void updateRefreshState()
  {
    boolean bool;
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      bool = false;
    }
    else
    {
      // the menu is not created yet, apply the state once it is
      bool = true;
    }
    refreshPending = bool;
  }
  
  /**
   * Restores the refresh item, runs the subclass hook and drops any pending state, so a menu
   * created later shows no progress.
   */
  protected final void finishRefresh()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    onRefreshStopped();
    refreshPending = false;
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Read once here, before loadFeed and the loader check, both of which depend on it.
    feedUrl = getFeedUrl();
    registerStartReceiver();
    loadFeed(false);
    // The loader starts after loadFeed so that its selection uses the channel id just read; with
    // an empty URL no loader runs and the list stays empty.
    if ((feedUrl != null) && (!feedUrl.equals(""))) {
      getSupportLoaderManager().initLoader(1, null, this);
    }
    AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public android.support.v4.content.Loader<Cursor> onCreateLoader(int paramInt, Bundle paramBundle)
  {
    // Only rows whose channel_id matches channelId are returned, in the contract's default order.
    String[] arrayOfString1 = { "_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data", "thumb" };
    String[] arrayOfString2 = new String[1];
    arrayOfString2[0] = Long.toString(channelId);
    return new android.support.v4.content.CursorLoader(this, FeedContract.ItemsContract.CONTENT_URI, arrayOfString1, "channel_id = ?", arrayOfString2, FeedContract.ItemsContract.DEFAULT_SORT_ORDER);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    // Replays a refresh state that arrived before the menu existed.
    refreshItem = paramMenu.findItem(R.id.refresh);
    if (refreshPending) {
      updateRefreshState();
    }
    return super.onCreateOptionsMenu(paramMenu);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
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
    // Only loader 1 feeds the list.
    if (paramLoader.getId() == 1) {
      swapCursor(localCursor);
    }
  }
  
  @Override
  public void onLoaderReset(android.support.v4.content.Loader paramLoader)
  {
    swapCursor(null);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    if (paramMenuItem.getItemId() == R.id.refresh)
    {
      // Forced refresh bypasses the five-minute throttle and returns true to consume the click.
      loadFeed(true);
      return true;
    }
    return super.onOptionsItemSelected(paramMenuItem);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Broadcasts are not received while paused, so both receivers are released and the indicator
    // is cleared here rather than waiting for a finish broadcast.
    if (startReceiver != null)
    {
      unregisterReceiver(startReceiver);
      startReceiver = null;
    }
    unregisterResponseReceiver();
    finishRefresh();
    // Stopping the service can leave last_update empty, so the next onResume refreshes again.
    stopService(new Intent(this, RssService.class));
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    registerStartReceiver();
    // Not forced, so the five-minute throttle in loadFeed applies.
    loadFeed(false);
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
  
  public static enum ItemClickAction
  {
    SHOW_RSS_CONTENT,  OPEN_LINK_IN_APP,  OPEN_LINK_IN_BROWSER;
  }
  
  /**
   * Registered by loadFeed only for FEED_PROCESSED; broadcasts for other URLs are ignored.
   */
  public class RSSResponseReceiver
    extends BroadcastReceiver
  {
    public RSSResponseReceiver() {}
    
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getStringExtra("URL");
      boolean bool = paramIntent.getBooleanExtra("STARTING", false);
      // A FEED_STARTING action skips the URL check and goes straight to showing progress.
      if (!paramIntent.getAction().equals(RssService.FEED_STARTING))
      {
        if ((str == null) || (!str.equals(RSSActivityBase.this.feedUrl))) {
          return;
        }
        // STARTING false marks a finished refresh: the indicator stops, the receiver is dropped,
        // and last_update is stamped with the current time, which begins the five-minute throttle;
        // STARTING true only shows progress.
        if (!bool)
        {
          finishRefresh();
          unregisterResponseReceiver();
          String str1 = DateParser.currentDateString();
          ContentResolver localContentResolver = getContentResolver();
          ContentValues localContentValues = new ContentValues();
          localContentValues.put("last_update", str1);
          String[] arrayOfString = new String[1];
          arrayOfString[0] = ("" + channelId);
          localContentResolver.update(FeedContract.ChannelsContract.CONTENT_URI, localContentValues, "_id=?", arrayOfString);
          return;
        }
      }
      updateRefreshState();
    }
  }
  
  /**
   * Shows progress for any FEED_STARTING broadcast for this feed's URL, even when this screen did
   * not request the refresh.
   */
  public class RSSStartReceiver
    extends BroadcastReceiver
  {
    public RSSStartReceiver() {}
    
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getStringExtra("URL");
      if ((str != null) && (str.equals(RSSActivityBase.this.feedUrl))) {
        updateRefreshState();
      }
    }
  }
}
