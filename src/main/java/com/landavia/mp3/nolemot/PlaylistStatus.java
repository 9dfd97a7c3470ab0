/*
 * The stages a playlist manager reports while loading, expanding and saving, each stage with its
 * own error or cancel value.
 */
package com.landavia.mp3.nolemot;

/**
 * Where a PlaylistManager stands with its playlist. The managers store it by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    NOT_FOUND,
    STALE,
    FRESH,
    EXPANDING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
