/*
 * Names each step a playlist goes through (loading, expanding and saving) along with its outcomes:
 * success, error or cancel.
 */
package com.evrofen.jhn.oke;

/**
 * The status of a PlaylistManager. It is kept in shared preferences by name, so the constants
 * keep their names.
 */
enum PlaylistStatus {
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
