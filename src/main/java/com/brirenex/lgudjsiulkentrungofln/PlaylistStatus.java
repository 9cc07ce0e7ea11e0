package com.brirenex.lgudjsiulkentrungofln;

/**
 * What PlaylistManager is doing, or how its last request ended. The names are stored in the
 * preferences, so renaming one affects values already saved.
 */
public enum PlaylistStatus
{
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
