package com.zenmevik.yehrishtakehlatahai;

/**
 * Status of the playlist manager, stored by name in its shared preferences and sent by name with
 * its broadcasts.
 */
public enum PlaylistManagerStatus {
  /**
   * Values are stored and sent by name, so renaming a constant loses saved values.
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
