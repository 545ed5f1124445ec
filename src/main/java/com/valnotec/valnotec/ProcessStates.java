package com.valnotec.valnotec;

/**
 * Lifecycle state of one step tracked by StateManager.
 */
public enum ProcessStates {
    PENDING,
    SUCCESS,
    FAILED,
    INPROGRESS,
    NOT_STARTED;
}
