/*
 * Three plain tag strings, each starting empty rather than null.
 */
package com.mivorio.dev137436.app239156;

/**
 * The tags of a track, as a fetch task reads them; a missing tag is empty.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
