package com.mivorio.dev729177.app931464;

/**
 * Status of a playlist manager's last request. The names are stored in the manager's preferences
 * and sent as the STATUS extra, so they must not change.
 */
public enum PlaylistStatus {
    /**
     * A stored name that matches no constant here can no longer be read back as a status.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
