/*
 * Chooses between streaming an episode and downloading it before playback.
 */
package com.mivorio.dev137436.app239156;

/**
 * How an episode plays: streamed, or downloaded before it plays.
 */
public enum PlayMode
{
    STREAM,
    DOWNLOAD
}
