package com.cydevia.laguarmada;

/**
 * The result of the playlist manager's most recent invocation, stored in its preferences.
 */
public enum PlaylistManagerStatus {
   /**
    * Each stage (loading, expanding, saving) has running, done, error and cancelled states.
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
