/*
 * Describes how a failed operation is retried, as one of two shapes: a fixed interval (Uniform) or
 * a growing backoff (Backoff). The private constructor leaves the two nested classes as the only
 * subclasses, so fold() always runs exactly one of its two functions. Callers therefore handle
 * both shapes without instanceof checks. Both shapes are immutable, and a single shared Backoff
 * instance serves as the built-in default.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.function.Function;

/**
 * How a failed operation is retried: either at a fixed interval ({@link Uniform}) or with an
 * exponentially growing delay ({@link Backoff}). Attempt counts are retries after the first run.
 */
@AnyThread
public abstract class RetryProfile {
    /**
     * Private, so no class outside this one can add a third shape that fold() would not cover.
     */
    private RetryProfile() {}

    /**
     * Retries up to {@code maxNumAttempts} times, waiting {@code intervalMillis} before each retry.
     */
    @NonNull
    public static Uniform forUniform(final int maxNumAttempts, final long intervalMillis) {
        // The values are not checked. A zero or negative count or interval is stored as given.
        return new Uniform(maxNumAttempts, intervalMillis);
    }

    /**
     * Retries with a delay starting at {@code baseIntervalMillis} and growing exponentially up to
     * {@code maxIntervalMillis}, plus a random extra of up to {@code maxRandomExtraDelayMillis}. A
     * null limit means none; a null attempt count means no limit.
     */
    @NonNull
    public static Backoff forBackoff(
        final long baseIntervalMillis,
        @Nullable final Long maxIntervalMillis,
        @Nullable final Long maxRandomExtraDelayMillis,
        @Nullable final Integer maxNumAttempts
    ) {
        // No check is made that maxIntervalMillis is at least baseIntervalMillis. A null
        // maxIntervalMillis leaves the delay with no upper limit, as BillingFlowTest shows with a
        // second delay of 0.5·e seconds.
        return new Backoff(baseIntervalMillis, maxIntervalMillis, maxRandomExtraDelayMillis, maxNumAttempts);
    }

    /**
     * The SDK's built-in profile: 0.5 s first delay, 3 s at most, 0.1 s random extra, 3 retries.
     */
    @NonNull
    public static RetryProfile getDefault() {
        // Always returns the same instance. That is possible because all Backoff fields are final.
        return DEFAULT;
    }

    /**
     * Pattern match over the two shapes: Uniform applies ifUniform, Backoff applies ifBackoff, and
     * the other function is never called.
     */
    public abstract <T> T fold(@NonNull Function<Uniform, T> ifUniform, @NonNull Function<Backoff, T> ifBackoff);

    public static final class Uniform extends RetryProfile {
        private Uniform(final int maxNumAttempts, final long intervalMillis) {
            this.maxNumAttempts = maxNumAttempts;
            this.intervalMillis = intervalMillis;
        }

        public int getMaxNumAttempts() {
            return maxNumAttempts;
        }

        public long getIntervalMillis() {
            return intervalMillis;
        }

        @Override
        public <T> T fold(@NonNull final Function<Uniform, T> ifUniform, @NonNull final Function<Backoff, T> ifBackoff) {
            // Uniform always takes the first branch, and ifBackoff is ignored.
            return ifUniform.apply(this);
        }

        @NonNull
        @Override
        public String toString() {
            // Prints the interval in milliseconds, for example "Uniform(max_num_attempts=3
            // interval=200ms)".
            return "Uniform(max_num_attempts=" + maxNumAttempts + " interval=" + intervalMillis + "ms)";
        }

        private final int maxNumAttempts;
        private final long intervalMillis;
    }

    public static final class Backoff extends RetryProfile {
        private Backoff(
            final long baseIntervalMillis,
            @Nullable final Long maxIntervalMillis,
            @Nullable final Long maxRandomExtraDelayMillis,
            @Nullable final Integer maxNumAttempts
        ) {
            this.baseIntervalMillis = baseIntervalMillis;
            this.maxIntervalMillis = maxIntervalMillis;
            this.maxRandomExtraDelayMillis = maxRandomExtraDelayMillis;
            this.maxNumAttempts = maxNumAttempts;
        }

        public long getBaseIntervalMillis() {
            return baseIntervalMillis;
        }

        @Nullable
        public Long getMaxIntervalMillis() {
            return maxIntervalMillis;
        }

        @Nullable
        public Long getMaxRandomExtraDelayMillis() {
            return maxRandomExtraDelayMillis;
        }

        @Nullable
        public Integer getMaxNumAttempts() {
            return maxNumAttempts;
        }

        @Override
        public <T> T fold(@NonNull final Function<Uniform, T> ifUniform, @NonNull final Function<Backoff, T> ifBackoff) {
            // Backoff always takes the second branch, and ifUniform is ignored.
            return ifBackoff.apply(this);
        }

        @NonNull
        @Override
        public String toString() {
            return "Backoff(base_interval=" + baseIntervalMillis + "ms"
                + " max_interval=" + (maxIntervalMillis != null ? maxIntervalMillis + "ms" : "<none>")
                + " max_random_extra_delay=" + (maxRandomExtraDelayMillis != null ? maxRandomExtraDelayMillis + "ms" : "<none>")
                + " max_num_attempts=" + (maxNumAttempts != null ? maxNumAttempts : "<unlimited>") + ")";
        }

        /**
         * Boxed Long and Integer fields carry the "no limit" case as null. The base interval is
         * primitive because it is always required.
         */
        private final long baseIntervalMillis;
        @Nullable
        private final Long maxIntervalMillis;
        @Nullable
        private final Long maxRandomExtraDelayMillis;
        @Nullable
        private final Integer maxNumAttempts;
    }

    /**
     * Base 500 ms, cap 3000 ms, random extra up to 100 ms and 3 retries. The field is declared
     * last, but static initialisation still completes before getDefault() can run.
     */
    @NonNull
    private static final RetryProfile DEFAULT = new Backoff(500L, 3000L, 100L, 3);
}
