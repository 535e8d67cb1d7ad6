/*
 * Immutable description of a polling schedule: a period between queries, plus an optional time
 * limit and an optional limit on the number of queries. Both limits treat zero or less as none.
 * createInfinite sets that case explicitly, and create passes the caller's values through
 * unchanged.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * How often events are queried, and for how long. A profile ends after {@link #getTimeoutMillis()}
 * or after {@link #getMaxTickCount()} queries, whichever comes first; a value of zero or less means
 * no limit of that kind.
 */
@AnyThread
public final class EventQueryProfile {
    /**
     * Private, so the two factories are the only way in, and neither of them validates the period
     * or the limits.
     */
    private EventQueryProfile(
        @NonNull final EventQueryPeriod period,
        final long timeoutMillis,
        final int maxTickCount
    ) {
        this.period = period;
        this.timeoutMillis = timeoutMillis;
        this.maxTickCount = maxTickCount;
    }

    /**
     * A profile that never ends.
     */
    @NonNull
    public static EventQueryProfile createInfinite(@NonNull final EventQueryPeriod period) {
        // Zero for both limits, meaning no time limit and no limit on the number of queries.
        return new EventQueryProfile(period, 0L, 0);
    }

    /**
     * @param timeoutMillis how long the profile stays active; zero or less means no time limit
     * @param maxTickCount how many queries the profile makes at most; zero or less means no limit
     */
    @NonNull
    public static EventQueryProfile create(
        @NonNull final EventQueryPeriod period,
        final long timeoutMillis,
        final int maxTickCount
    ) {
        // Negative values are kept as given; they mean no limit, just as zero does.
        return new EventQueryProfile(period, timeoutMillis, maxTickCount);
    }

    @NonNull
    public EventQueryPeriod getPeriod() {
        return period;
    }

    /**
     * @return the lifetime of the profile in milliseconds; zero or less means no time limit
     */
    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * @return the maximum number of queries; zero or less means no limit
     */
    public int getMaxTickCount() {
        return maxTickCount;
    }

    @NonNull
    @Override
    public String toString() {
        // Limits that are not positive print as n/a. For example, period 1000, timeout 30000 and
        // max 0 give "EventQueryProfile(period=1000ms timeout=30000ms max_tick_count=n/a)".
        return StringUtils.format(
            "EventQueryProfile(period=%dms timeout=%s max_tick_count=%s)",
            period.getPeriodMillis(),
            timeoutMillis > 0 ? timeoutMillis + "ms" : "n/a",
            maxTickCount > 0 ? String.valueOf(maxTickCount) : "n/a"
        );
    }

    @NonNull
    private final EventQueryPeriod period;
    private final long timeoutMillis;
    private final int maxTickCount;
}
