/*
 * Immutable wrapper of a query interval in milliseconds. The constructor takes any long, including
 * zero or negative, without checking it.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * The interval between two event queries.
 */
@AnyThread
public final class EventQueryPeriod {
    public EventQueryPeriod(final long periodMillis) {
        this.periodMillis = periodMillis;
    }

    public long getPeriodMillis() {
        return periodMillis;
    }

    @NonNull
    @Override
    public String toString() {
        // For example, a period of 5000 prints as "5000ms".
        return periodMillis + "ms";
    }

    private final long periodMillis;
}
