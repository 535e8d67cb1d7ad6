/*
 * Holds an immutable point in time as milliseconds since the epoch, and decides whether it has
 * passed. Every factory ends in ofEpochMillis: seconds are scaled by 1000, and relative values are
 * added to the current wall-clock time.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

@AnyThread
public final class ExpiryTime {
    private final long epochMillis;

    @NonNull
    public static ExpiryTime ofEpochMillis(long epochMillis) {
        return new ExpiryTime(epochMillis);
    }

    @NonNull
    public static ExpiryTime ofEpochSecs(long epochSecs) {
        return ofEpochMillis(epochSecs * 1000);
    }

    @NonNull
    public static ExpiryTime ofRelativeMillis(long relativeMillis) {
        // Reads the clock at call time, so two calls with the same offset usually give different
        // instants.
        return ofEpochMillis(now().toEpochMillis() + relativeMillis);
    }

    @NonNull
    public static ExpiryTime ofRelativeSecs(long relativeSecs) {
        return ofRelativeMillis(relativeSecs * 1000);
    }

    @NonNull
    public static ExpiryTime ofDate(@NonNull Date date) {
        return ofEpochMillis(date.getTime());
    }

    @NonNull
    public static ExpiryTime now() {
        return ofEpochMillis(System.currentTimeMillis());
    }

    public boolean isExpired() {
        return isExpiredAtMillis(now().toEpochMillis());
    }

    public boolean isExpiredAt(@NonNull Date date) {
        return isExpiredAtMillis(date.getTime());
    }

    public boolean isExpiredAtMillis(long epochMillis) {
        // Expiry is inclusive: an instant of 5000 ms counts as expired at 5000 but not at 4999.
        return this.epochMillis <= epochMillis;
    }

    public boolean isExpiredAtSecs(long epochSecs) {
        return isExpiredAtMillis(epochSecs * 1000);
    }

    public long toEpochSecs() {
        // Integer division drops the sub-second part, so 1999 ms gives 1 s.
        return epochMillis / 1000;
    }

    public long toEpochMillis() {
        return epochMillis;
    }

    @NonNull
    public Date toDate() {
        return new Date(toEpochMillis());
    }

    @Override
    public boolean equals(@Nullable Object instance) {
        // A null argument fails instanceof and returns false.
        if (!(instance instanceof ExpiryTime))
            return false;
        else
            return epochMillis == ((ExpiryTime) instance).epochMillis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(epochMillis);
    }

    private ExpiryTime(long epochMillis) {
        this.epochMillis = epochMillis;
    }
}
