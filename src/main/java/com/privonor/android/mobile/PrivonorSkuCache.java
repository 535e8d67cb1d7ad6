package com.privonor.android.mobile;

import android.os.SystemClock;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Thread-safe, time-bounded cache of asynchronously resolved per-SKU values with a subsequent
 * batched acquisition. Concurrent acquisitions for a SKU either reuse the in-flight request
 * or a cached result within the TTL, and only uncovered SKUs are forwarded to the fetcher.
 * Note that the TTL is measured from the moment the entry is created, i.e. when the fetch starts.
 *
 * @param <V> The per-SKU value type.
 */
@AnyThread
final class PrivonorSkuCache<V> {

    /**
     * Each SKU has at most one entry, which is either in flight or completed successfully. Failed
     * entries are evicted.
     */
    @GuardedBy("entriesLock")
    @NonNull private final Map<String, CacheEntry> entries = new HashMap<>();

    @NonNull private final Object entriesLock = new Object();

    // A non-positive value disables expiration. The TTL is measured from entry creation.
    private final long ttlMillis;

    /**
     * A null TTL becomes 0, so entries never expire.
     */
    PrivonorSkuCache(@Nullable Long ttlMillis) {
        this.ttlMillis = ttlMillis != null ? ttlMillis : 0;
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug(
                    "[SkuCache] Initialized (ttl=%s)",
                    this.ttlMillis > 0
                            ? ((float) this.ttlMillis / 1000) + "sec"
                            : "never-expire");
        }
    }

    /**
     * Resolves {@code skus}, served from the cache when possible. Consecutive calls within TTL
     * share the same completion.
     *
     * @return A per-SKU result for every requested SKU.
     */
    @NonNull
    CompletableFuture<Map<String, Either<Error, Maybe<V>>>>  acquire(
            @NonNull Set<String> skus,
            @NonNull SkuFetcher<V> fetcher,
            @Nullable ExecutorService executorService) {
        // Per-SKU futures in request order: cache hits reuse the cached future, cache misses
        // get fresh deferreds that the fetch completes below.
        var futures = new LinkedHashMap<String, CompletableFuture<Either<Error, Maybe<V>>>>(
                (int) (skus.size() / 0.75f) + 1);
        // Only cache misses get forwarded to the fetcher.
        var toFetch = new LinkedHashMap<String, CacheEntry>();
        synchronized (entriesLock) {
            // A single timestamp is used for the whole batch, so every entry created here shares
            // one creation time.
            long nowMillis = SystemClock.elapsedRealtime();
            for (String sku : skus) {
                var entry = entries.get(sku);
                // In-flight entries count as fresh, so concurrent callers share one pending fetch
                // instead of starting another.
                if (entry != null && !entry.isExpired(nowMillis, ttlMillis)) {
                    futures.put(sku, entry.future);
                } else {
                    // The entry is published under the lock before fetching starts. That way a
                    // concurrent acquire for the same SKU reuses this future, and the TTL runs
                    // from here, not from completion.
                    var newEntry = new CacheEntry(FutureUtils.deferred(), nowMillis);
                    entries.put(sku, newEntry);
                    toFetch.put(sku, newEntry);
                    futures.put(sku, newEntry.future);
                }
            }
        }

        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug(
                    "[SkuCache] acquire " +
                            "(requested=%d reused=%d fetching=%d)",
                    skus.size(),
                    skus.size() - toFetch.size(),
                    toFetch.size());
        }

        // Complete the entries for all missing SKUs with a single batched fetch.
        if (!toFetch.isEmpty()) {
            FutureUtils.ifCompleted(
                    fetcher.fetch(toFetch.keySet()),
                    outcomes -> {
                    // Every requested SKU gets completed. A SKU missing from the fetcher's
                    // outcomes is treated as a failure, so no waiter is left pending.
                    toFetch.forEach((requestedSku, requested) -> {
                        Maybe.ofNullable(outcomes.get(requestedSku))
                            .orElseGet(() -> Either.left(Error.of(
                                    "Fetcher returned no outcome " +
                                            "for the requested SKU (sku=%s)",
                                    requestedSku)))
                        .voidFold(
                                error -> {
                                    // A failed fetch must not be cached; evict only if this exact
                                    // request still owns the slot, so a newer entry that may
                                    // have replaced it is kept.
                                    synchronized (entriesLock) {
                                        if (entries.get(requestedSku) == requested) {
                                            entries.remove(requestedSku);
                                        }
                                    }
                                    // The future may already have been failed by clear(), so it is
                                    // completed only if still pending.
                                    if (!requested.future.isDone()) {
                                        FutureUtils.completeAsLeft(
                                                requested.future,
                                                error);
                                    }
                                },
                                success -> {
                                    // Successful results stay in the map and are served until the
                                    // TTL expires.
                                    if (!requested.future.isDone()) {
                                        FutureUtils.completeAsRight(
                                                requested.future,
                                                success);
                                    }
                                });
                    });
                    },
                    executorService);
        }

        // Keys and futures are copied from the same ordered map, so index i of the joined results
        // matches the SKU at index i.
        var requestOrder = new ArrayList<>(futures.keySet());
        var requestCF = new ArrayList<>(futures.values());
        return FutureUtils.map(
                FutureUtils.all(requestCF, executorService),
                resolved -> {
                    // The returned map is keyed by SKU and does not keep the request order.
                    var resultMap = new HashMap<String, Either<Error, Maybe<V>>>();
                    for (int i = 0; i < requestOrder.size(); i++) {
                        resultMap.put(requestOrder.get(i), resolved.get(i));
                    }
                    return resultMap;
                },
                executorService);
    }

    /**
     * Drops all entries and fails any fetch still pending. Late fetch results for these entries
     * are ignored, because the futures are already done and the entries are no longer in the map.
     */
    void clear() {
        ArrayList<CacheEntry> drained;
        synchronized (entriesLock) {
            if (Logger.isAllowed(LogLevel.DEBUG)) {
                Logger.debug("[SkuCache] clear (num_entries=%d)", entries.size());
            }
            drained = new ArrayList<>(entries.values());
            entries.clear();
        }
        // Futures are completed outside the lock, so any dependent actions they trigger run
        // without holding the lock.
        for (var entry : drained) {
            if (!entry.future.isDone()) {
                FutureUtils.completeAsLeft(
                        entry.future,
                        Error.of("SKU cache was cleared before the fetch completed"));
            }
        }
    }

    private final class CacheEntry
    {
        @NonNull public final CompletableFuture<Either<Error, Maybe<V>>> future;
        public final long createdAtMillis;

        public CacheEntry(@NonNull CompletableFuture<Either<Error, Maybe<V>>> future,
                          long createdAtMillis) {
            this.future = future;
            this.createdAtMillis = createdAtMillis;
        }

        private boolean isExpired(long nowMillis, long ttlMillis) {
            // An entry expires once its age reaches the TTL. For example, with a TTL of 60000 and
            // a creation time of 1000, it expires at 61000. A non-positive TTL never expires.
            return ttlMillis > 0 && nowMillis - createdAtMillis >= ttlMillis;
        }
    }

}
