/*
 * Lists the stages of a playlist job: loading with its fresh, stale, missing, error and cancelled
 * outcomes, then expanding and saving.
 */
package com.fenvetor.canadaradioaceh;

/**
 * Status of a playlist manager job. The names are stored in shared preferences and sent as the
 * STATUS extra, then read back with valueOf, so they must stay as they are.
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
