/*
 * UNKNOWN stands alone; each following line holds one kind of request, its running state first,
 * then its outcomes.
 */
package com.mivorio.dev137436.app239156;

/**
 * The state of a playlist manager's last request. The names are stored in its preferences and sent
 * in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
