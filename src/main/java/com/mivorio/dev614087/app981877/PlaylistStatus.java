/*
 * Names each phase of a playlist manager's work, loading then expanding then saving, with the
 * outcome each phase can end in.
 */
package com.mivorio.dev614087.app981877;

/**
 * Where a PlaylistManager is in its work. The names are stored in preferences and sent in
 * broadcasts, so they are read back with valueOf.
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
