package com.torsatia.android.findsterduo.utils;

/**
 * Life of a device task; every state but WAITING counts as running.
 */
public enum TaskState {
    WAITING,
    STARTED,
    SYNCING,
    COMPLETED,
    ERROR
}
