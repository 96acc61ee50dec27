/*
 * Each intent names a feed URL and a channel. onHandleIntent broadcasts a start, downloads and
 * parses the feed, inserts every item with the channel id and one timestamp, records that
 * timestamp as the channel's refresh date, and always broadcasts the end. parse walks the XML as a
 * flat event stream: it opens an item on item or entry and closes it on the matching end tag.
 * readField maps the RSS and Atom element names onto shared columns, and finish fills every column
 * still missing. Failures are logged, never rethrown.
 */
package com.mivorio.dev137436.app239156;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches a feed (RSS 2.0 or Atom) and stores its items in the feed provider, announcing the
 * start and the end of each fetch by broadcast.
 */
public class RssService extends IntentService {

    public static final String FEED_STARTING = "com.mivorio.dev137436.app239156.intent.action.FEED_STARTING";
    public static final String FEED_PROCESSED = "com.mivorio.dev137436.app239156.intent.action.FEED_PROCESSED";
    /**
     * Name of the preferences file that maps each channel id, as a string, to its last successful
     * refresh stamp.
     */
    static final String REFRESH_DATES = "com.mivorio.dev137436.app239156.RssRefreshDates";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is no URL, so neither broadcast is sent.
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("URL");
        long channelId = intent.getLongExtra("CHANNEL_ID", -1L);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        broadcast(FEED_STARTING, url);
        try {
            List<ContentValues> items = fetch(url, mediaSupport);
            // One stamp serves every item of this fetch and the refresh date.
            String stamp = DateParser.currentDateString();
            for (ContentValues item : items) {
                item.put("channel_id", channelId);
                item.put("last_update", stamp);
                // One insert per item; if one throws, the earlier items stay stored and the
                // refresh date is not written.
                getContentResolver().insert(FeedContract.ItemsContract.CONTENT_URI, item);
            }
            getSharedPreferences(REFRESH_DATES, MODE_PRIVATE).edit()
                    .putString(Long.toString(channelId), stamp).apply();
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            android.util.Log.w("RssService", "Unable to load " + url, e);
        } finally {
            // Sent after success and failure alike; its extras carry no result, only the URL and
            // STARTING set to false.
            Intent done = new Intent(FEED_PROCESSED);
            done.putExtra("STARTING", false);
            broadcast(done, url);
        }
    }

    private void broadcast(String action, String url) {
        broadcast(new Intent(action), url);
    }

    private void broadcast(Intent intent, String url) {
        intent.putExtra("URL", url);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private static List<ContentValues> fetch(String url, boolean mediaSupport) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            // Codes from 400 up count as failure, so an error page is never parsed as a feed.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(in, mediaSupport);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The items of an RSS 2.0 or Atom document, with the columns of the items table. */
    static List<ContentValues> parse(InputStream in, boolean mediaSupport) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, prefixed names such as itunes:summary arrive with their prefix,
        // which readField matches literally.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Checked before the START_TAG filter below, which would otherwise skip END_TAG
            // events.
            if (event == XmlPullParser.END_TAG && item != null
                    && (parser.getName().equals("item") || parser.getName().equals("entry"))) {
                finish(item, mediaSupport);
                items.add(item);
                item = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("item") || name.equals("entry")) {
                item = new ContentValues();
            } else if (item != null) {
                // nextText in readField leaves the parser on the element's end tag, which the loop
                // then steps past.
                readField(parser, name, item);
            }
        }
        return items;
    }

    private static void readField(XmlPullParser parser, String name, ContentValues item)
            throws IOException, XmlPullParserException {
        switch (name) {
            case "title":
            case "description":
                item.put(name, parser.nextText().trim());
                break;
            case "summary":
            case "itunes:summary":
                item.put("summary", parser.nextText().trim());
                break;
            case "content:encoded":
            case "content":
                item.put("content", parser.nextText().trim());
                break;
            case "link":
                String href = parser.getAttributeValue(null, "href");
                if (href == null) {
                    item.put("link", parser.nextText().trim());
                } else if (!item.containsKey("link") || "alternate".equals(parser.getAttributeValue(null, "rel"))) {
                    item.put("link", href);
                }
                break;
            case "pubDate":
            case "dc:date":
            case "published":
            case "updated":
                // The first date that parses wins; for an Atom entry with published then updated,
                // published is kept.
                Date date = DateParser.parse(parser.nextText());
                if (date != null && !item.containsKey("pubdate")) {
                    item.put("pubdate", DateParser.toDateString(date));
                }
                break;
            case "enclosure":
            case "media:content":
                if (!item.containsKey("media_link") && parser.getAttributeValue(null, "url") != null) {
                    item.put("media_link", parser.getAttributeValue(null, "url"));
                }
                break;
            case "media:thumbnail":
                // Unlike media_link, a later thumbnail replaces an earlier one.
                item.put("thumb", parser.getAttributeValue(null, "url"));
                break;
            case "itunes:image":
                item.put("thumb", parser.getAttributeValue(null, "href"));
                break;
            default:
                break;
        }
    }

    /** Fills what the item lacks: empty text, and media only where the screen shows it. */
    private static void finish(ContentValues item, boolean mediaSupport) {
        // Removed before the fill below, so without media support both columns end up as empty
        // strings.
        if (!mediaSupport) {
            item.remove("media_link");
            item.remove("thumb");
        }
        // Every item gets all nine of these columns. readField never reads _data from the feed, so
        // parse always leaves it empty.
        for (String column : new String[] {"title", "summary", "description", "content", "link", "media_link", "pubdate", "_data", "thumb"}) {
            if (item.getAsString(column) == null) {
                item.put(column, "");
            }
        }
    }
}
