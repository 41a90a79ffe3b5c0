/*
 * Lists the stages of loading, expanding and saving a playlist, each followed by its possible
 * outcomes.
 */
package com.valvoria.neffex;

/**
 * Status of a playlist manager; its name is what the managers store and broadcast.
 */
public enum PlaylistStatus {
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
