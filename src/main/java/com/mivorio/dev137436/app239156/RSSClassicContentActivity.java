/*
 * Pages through a channel's items with one RSSContentFragment per cursor row, each built from the
 * title, link, body and a relative publication date. The options menu is chosen from openLinkInApp
 * and from whether the current item has a link.
 */
package com.mivorio.dev137436.app239156;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity
  extends RSSContentActivity
{
  @Override
  protected final CursorPagerAdapter createPagerAdapter()
  {
    return new ContentPagerAdapter(this, getSupportFragmentManager());
  }
  
  @Override
  protected final ViewPager createViewPager()
  {
    return (WebViewPager)findViewById(R.id.pager);
  }
  
  /**
   * Moves the adapter's shared cursor to the current page to read its link; the full menu is used
   * only when openLinkInApp is set and the link is non-empty, otherwise the no-refresh menu.
   */
  @Override
  protected final int getOptionsMenuResId()
  {
    String str = "";
    Cursor localCursor = pagerAdapter.getCursor();
    if ((localCursor != null) && (viewPager != null))
    {
      localCursor.moveToPosition(viewPager.getCurrentItem());
      str = localCursor.getString(localCursor.getColumnIndexOrThrow("link"));
    }
    int i = R.menu.rss_content_options_menu_no_refresh;
    if ((openLinkInApp) && (str != null) && (!str.equals(""))) {
      i = R.menu.rss_content_options_menu;
    }
    return i;
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "RSS Content";
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return new String[0];
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return true;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.rss_details_main);
  }
  
  public final class ContentPagerAdapter
    extends CursorPagerAdapter
  {
    public ContentPagerAdapter(Context paramContext, FragmentManager paramFragmentManager)
    {
      super(paramContext, paramFragmentManager);
    }
    
    @Override
    public final Fragment createFragment(Cursor paramCursor)
    {
      // Builds one page from the row the cursor points at; the body falls back through
      // getItemBody.
      String title = paramCursor.getString(paramCursor.getColumnIndexOrThrow("title"));
      String link = paramCursor.getString(paramCursor.getColumnIndexOrThrow("link"));
      String body = RSSClassicContentActivity.getItemBody(paramCursor);
      String relativeDate = "";
      String pubdate = paramCursor.getString(paramCursor.getColumnIndexOrThrow("pubdate"));
      // The relative date stays empty when pubdate is missing or DateParser cannot parse it.
      if ((pubdate != null) && (!pubdate.equals("")))
      {
        Date published = DateParser.parse(pubdate);
        if (published != null) {
          // Measured against the time the fragment is created, so it does not change while the
          // page stays alive.
          relativeDate = DateParser.formatRelative(published, new Date());
        }
      }
      return RSSContentFragment.newInstance(title, link, body, relativeDate, openLinkInApp);
    }
  }
}
