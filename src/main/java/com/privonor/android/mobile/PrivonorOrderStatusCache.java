package com.privonor.android.mobile;

import android.os.SystemClock;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

/**
 * Caches the order status query requests so that concurrent and recent queries share one result.
 */
@AnyThread
final class PrivonorOrderStatusCache {
    /**
     * The cache period.
     */
    private static final long TTL_MILLIS = 500L;

    /**
     * The cache entries by order id.
     */
    @GuardedBy("entriesLock")
    @NonNull
    private final Map<Long, CacheEntry> entries = new HashMap<>();

    /**
     * The lock for {@link #entries}.
     */
    @NonNull
    private final Object entriesLock = new Object();

    /**
     * Clears the cache.
     */
    void clear() {
        // Entries are copied and the map emptied under the lock, but their futures are completed
        // only after the lock is released, so continuations run without holding it.
        final List<CacheEntry> entries;

        synchronized (entriesLock) {
            if (Logger.isAllowed(LogLevel.DEBUG)) {
                Logger.debug("[OrderStatusCache] clear (num_entries=%d)", this.entries.size());
            }

            entries = new ArrayList<>(this.entries.values());
            this.entries.clear();
        }

        for (CacheEntry entry : entries) {
            // The fetcher callback may have completed this future already; only pending queries
            // receive the "cleared" error.
            if (!entry.future.isDone()) {
                FutureUtils.completeAsLeft(
                    entry.future,
                    Error.of("Order status cache was cleared before the query completed")
                );
            }
        }
    }

    /**
     * Queries the order status. If the cache contains a pending or recently completed request, waits for its result. Otherwise, calls the {@code fetcher} method to perform the request and stores it.
     * @param orderId The order id.
     * @param fetcher The status fetcher method.
     * @param executor The optional executor for running continuation methods.
     * @return The pending or recently completed query result.
     */
    @NonNull
    CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> query(
        final long orderId,
        @NonNull final Supplier<CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>>> fetcher,
        @Nullable final ExecutorService executor
    ) {
        final CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> queryingFuture;
        CacheEntry fetchingEntry = null;
        {
            synchronized (entriesLock) {
                // elapsedRealtime is monotonic, so wall-clock changes cannot extend or shorten the
                // cache period.
                final long currentTime = SystemClock.elapsedRealtime();

                // Drop expired entries.
                entries.values().removeIf(entry -> entry.isExpired(currentTime));

                // Any entry still present after the purge is reused, so one order id triggers at
                // most one fetch at a time.
                final CacheEntry existingEntry = entries.get(orderId);
                if (existingEntry != null) {
                    queryingFuture = existingEntry.future;
                } else {
                    // Add new entry.
                    fetchingEntry = new CacheEntry(
                        FutureUtils.<Either<Error, Maybe<StoreApi.OrderStatus>>>deferred(),
                        currentTime
                    );
                    entries.put(orderId, fetchingEntry);

                    queryingFuture = fetchingEntry.future;
                }
            }
        }

        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug("[OrderStatusCache] query (order_id=%d fetching=%b)", orderId, fetchingEntry != null);
        }

        // Call the fetcher if it is required.
        if (fetchingEntry != null) {
            final CacheEntry entry = fetchingEntry;

            FutureUtils.ifCompleted(
                fetcher.get(),
                result -> result.voidFold(
                    error -> {
                        synchronized (entriesLock) {
                            // The identity check keeps a late failure from removing a newer entry
                            // created after a clear or expiry. Failures are dropped immediately so
                            // the next query refetches; successes stay until the period ends.
                            if (entries.get(orderId) == entry) {
                                entries.remove(orderId);
                            }
                        }

                        // After clear() this future may already hold the "cleared" error, and
                        // completing it a second time is skipped.
                        if (!entry.future.isDone()) {
                            FutureUtils.completeAsLeft(entry.future, error);
                        }
                    },
                    value -> {
                        if (!entry.future.isDone()) {
                            FutureUtils.completeAsRight(entry.future, value);
                        }
                    }
                ),
                executor
            );
        }

        return queryingFuture;
    }

    /**
     * An order status query cache entry.
     */
    private static final class CacheEntry {
        /**
         * A future for the query result.
         */
        @NonNull
        public final CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> future;

        /**
         * When the future was created.
         */
        public final long createdAtMillis;

        public CacheEntry(
            @NonNull final CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> future,
            final long createdAtMillis
        ) {
            this.future = future;
            this.createdAtMillis = createdAtMillis;
        }

        /**
         * Checks if the cache entry expired.
         * @param currentTimeMillis The current time.
         * @return {@code true} if the entry expired, {@code false} otherwise.
         */
        private boolean isExpired(final long currentTimeMillis) {
            // Age counts from creation, not completion. For example, created at 1000 ms and
            // finished at 1700 ms, it is expired at the next query. Created at 1000 ms and
            // finished at 1200 ms, it is reused until 1499 ms and expired from 1500 ms.
            return future.isDone() && (currentTimeMillis - createdAtMillis) >= TTL_MILLIS;
        }
    }
}
