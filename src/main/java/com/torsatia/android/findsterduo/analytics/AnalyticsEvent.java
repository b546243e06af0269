/*
 * Lists the activity and fragment lifecycle steps, plus view clicks, that AnalyticsTrackers'
 * logger turns into readable lines.
 */
package com.torsatia.android.findsterduo.analytics;

public enum AnalyticsEvent {
    ACTIVITY_CREATED,
    ACTIVITY_STARTED,
    ACTIVITY_RESUMED,
    ACTIVITY_PAUSED,
    ACTIVITY_STOPPED,
    ACTIVITY_DESTROYED,
    FRAGMENT_ATTACHED,
    FRAGMENT_CREATED,
    FRAGMENT_STARTED,
    FRAGMENT_RESUMED,
    FRAGMENT_PAUSED,
    FRAGMENT_STOPPED,
    FRAGMENT_DETACHED,
    EVENT_CLICK
}
