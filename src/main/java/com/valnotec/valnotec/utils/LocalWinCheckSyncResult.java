package com.valnotec.valnotec.utils;

/**
 * Result of syncing the local winCheck app.
 */
public enum LocalWinCheckSyncResult {
    UP_TO_DATE,
    UPDATED,
    /**
     * Kept distinct from UP_TO_DATE so callers can tell "no work needed" from an error.
     */
    FAILED
}
