/*
 * Constant names are persisted and parsed with valueOf, which throws on an unknown name, so
 * renaming a constant breaks stored statuses.
 */
package com.mivorio.dev603083.app845499;

/**
 * Status of a playlist manager. The names are stored in SharedPreferences and sent in the STATUS
 * extra, and read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
