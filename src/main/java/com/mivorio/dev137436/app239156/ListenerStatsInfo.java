/*
 * Holds a stream server's listener figures in plain fields; MetadataFetchTask.parse fills a fresh
 * instance, and one shared instance stands for no figures.
 */
package com.mivorio.dev137436.app239156;

/**
 * A live stream server's figures, as its status page gives them. serverStatus is 0 while the
 * stream is off the air.
 */
public class ListenerStatsInfo {

    /**
     * EMPTY is built with every figure 0 and an empty title.
     */
    private static final ListenerStatsInfo EMPTY = new ListenerStatsInfo();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The one instance that stands for no figures; callers compare with it by identity. */
    public static ListenerStatsInfo empty() {
        return EMPTY;
    }

    /** The title now on the air; empty when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
