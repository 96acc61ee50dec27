/*
 * Fetches and reads a stream server's status line. doInBackground builds the page URL from the
 * stream's, reads a bounded body and hands its text to parse. onPostExecute then passes the
 * result, or null on any failure, to the callback. parse is static and works on text alone.
 */
package com.mivorio.dev137436.app239156;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's listener figures from its server's status page, /7.html on the stream's
 * host, whose body is one line: current listeners, stream status, peak listeners, maximum
 * listeners, unique listeners, bitrate and song title, separated by commas. Delivers null when the
 * page can't be had or its line is not of that form.
 */
public class MetadataFetchTask extends TrackInfoLoader<String, ListenerStatsInfo> {

    /**
     * Used for connecting and for each read, so a server that stops sending ends the fetch with
     * null after 15 seconds without data.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final MetadataCallback callback;

    public MetadataFetchTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStatsInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the stream itself, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            // The size check follows each read, so a chunk read once the body holds 65536 bytes is
            // dropped, and the body stays under 65536 + 4096 bytes; a cancel also stops the
            // reading.
            for (int n; !isCancelled() && (n = in.read(buffer)) > 0 && body.size() < 65536; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return parse(body.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The figures of a status page, or null when its text is not a line of seven fields. */
    static ListenerStatsInfo parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps the title's own commas:
        // "12,1,40,100,30,128,A, B" gives 12 current, status 1, peak 40, maximum 100, unique 30,
        // bitrate 128 and the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ListenerStatsInfo stats = new ListenerStatsInfo();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.serverStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.songTitle = fields[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListenerStatsInfo stats) {
        callback.onMetadataFetch(stats);
    }
}
