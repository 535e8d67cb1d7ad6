package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Fetches a set of SKUs: splits the set into chunks of at most {@link #maxItemsPerChunk} SKUs, drains
 * each chunk's {@code has_more} pages, and runs at most {@code maxParallelChunks} chunks concurrently
 * (a non-positive value means unbounded).
 *
 * <p>Per-SKU outcomes always stay — a failed chunk yields {@code Left(error)} for each of its SKUs (one
 * bad chunk must not sink the batch).
 */
@AnyThread
final class ChunkedSkuFetcher<V> implements SkuFetcher<V> {

    /**
     * Fetches one <b>page</b> of one chunk's SKUs and maps rows onto {@code V}, carrying the response's
     * {@code has_more} flag. Failures for which {@link Error#isRecoverable()} holds are retried according
     * to the retry policy; a page that still fails fails its chunk with {@code Left(error)} for each of
     * its SKUs.
     */
    @AnyThread
    interface PerChunkFetch<V> {

        @NonNull
        CompletableFuture<Either<Error, Page<V>>> fetch(
                @NonNull List<String> chunk
        );

    }

    /** One response page: the rows plus the {@code has_more} continuation flag. */
    static final class Page<V> {

        @NonNull
        private final List<V> rows;

        private final boolean hasMore;

        Page(@NonNull List<V> rows, boolean hasMore) {
            this.rows = rows;
            this.hasMore = hasMore;
        }

        @NonNull
        List<V> getRows() {
            return rows;
        }

        boolean hasMore() {
            return hasMore;
        }

    }

    @NonNull
    private final PerChunkFetch<V> perChunkFetch;

    @NonNull
    private final Function<V, String> skuOf;

    private final int maxItemsPerChunk;

    private final int maxParallelChunks;

    @Nullable
    private final AsyncRetryScheduler.RetryPolicy retryPolicy;

    @Nullable
    private final ExecutorService executorService;

    /**
     * @param maxItemsPerChunk max SKUs per request
     * @param maxParallelChunks cap on simultaneously in-flight chunks; a non-positive value means unbounded
     * @param retryPolicy retry policy for a <em>single page</em> request; a recoverable failure is
     *     retried <em>in place</em>, keeping the page's drain position
     */
    ChunkedSkuFetcher(
            @NonNull PerChunkFetch<V> perChunkFetch,
            @NonNull Function<V, String> skuOf,
            int maxItemsPerChunk,
            int maxParallelChunks,
            @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
            @Nullable ExecutorService executorService
    ) {
        this.perChunkFetch = perChunkFetch;
        this.skuOf = skuOf;
        this.maxItemsPerChunk = maxItemsPerChunk;
        this.maxParallelChunks = maxParallelChunks;
        this.retryPolicy = retryPolicy;
        this.executorService = executorService;
    }

    @NonNull
    private CompletableFuture<Either<Error, Map<String, V>>> drainChunk(
            @NonNull Set<String> chunkRequestedSkus,
            @NonNull List<String> remaining,
            @NonNull Map<String, V> accumulated,
            int pageNumber
    ) {
        // Each page requests only the SKUs still unresolved, so progress is tracked by the request
        // content rather than a cursor.
        final Supplier<CompletableFuture<Either<Error, Page<V>>>> pageFetch =
                () -> perChunkFetch.fetch(remaining);
        // Retries cover one page and resend the same remaining list. A page that still fails
        // yields Left, and fetchChunk then reports Left for every SKU of the chunk, including SKUs
        // resolved on earlier pages.
        final CompletableFuture<Either<Error, Page<V>>> pageResult =
                FutureUtils.runWithRetry(
                        pageFetch,
                        Error::isRecoverable,
                        AsyncRetryScheduler.Failure::toError,
                        retryPolicy,
                        null,
                        executorService
                );
        return FutureUtils.flatMapRight(pageResult, page -> {
            // Works on a copy, so a page result never mutates the map passed in by the previous
            // pass.
            final Map<String, V> nextAccumulated = new HashMap<>(accumulated);
            for (final V row : page.getRows()) {
                // Rows for SKUs not requested by this chunk are ignored. Because of putIfAbsent, a
                // SKU resolved on an earlier page keeps its first row.
                final String sku = skuOf.apply(row);
                // Only SKUs this chunk asked for; putIfAbsent — first row of a sku wins.
                if (chunkRequestedSkus.contains(sku)) {
                    nextAccumulated.putIfAbsent(sku, row);
                }
            }

            // Keeps the order of the previous request.
            final List<String> nextRemaining = new ArrayList<>(remaining.size());
            for (final String sku : remaining) {
                if (!nextAccumulated.containsKey(sku)) {
                    nextRemaining.add(sku);
                }
            }

            if (page.hasMore() && !nextRemaining.isEmpty()) {
                // Continuing requires at least one SKU resolved this pass, and pageNumber below
                // the chunk size. Example: with 3 SKUs and one resolved per page, passes 1, 2 and
                // 3 each resolve one, and the chunk ends empty after the third request.
                if (nextRemaining.size() != remaining.size() && pageNumber < chunkRequestedSkus.size()) {
                    // Something was resolved and the pass budget (at most one pass per SKU of the
                    // chunk) is not spent yet — keep draining the unresolved SKUs.
                    if (pageNumber == 1) {
                        Logger.warn("[SkuFetch] backend returned has_more for a chunk within the " +
                                "page cap; draining the remaining SKUs (chunk=%d remaining=%d)",
                                chunkRequestedSkus.size(), nextRemaining.size());
                    } else if (Logger.isAllowed(LogLevel.DEBUG)) {
                        Logger.debug("[SkuFetch] chunk draining (pass=%d collected=%d remaining=%d has_more=true)",
                                pageNumber, nextAccumulated.size(), nextRemaining.size());
                    }
                    return drainChunk(chunkRequestedSkus, nextRemaining, nextAccumulated, pageNumber + 1);
                }
                // Nothing was resolved or the pass budget is spent. Stop with what we have — the
                // unresolved SKUs are reported unavailable.
                Logger.warn("[SkuFetch] backend kept signalling has_more without resolving every " +
                        "SKU; stopping drain, the unresolved SKUs will be reported unavailable " +
                        "(reason=%s pass=%d collected=%d unresolved=%d)",
                        nextRemaining.size() == remaining.size()
                                ? "no_progress"
                                : "pass_budget_exhausted",
                        pageNumber, nextAccumulated.size(), nextRemaining.size());
                // Unresolved SKUs are not errors here. fetchChunk maps them to Right with an empty
                // Maybe.
                return FutureUtils.completedAsRight(nextAccumulated);
            }

            // No more pages, or every SKU of the chunk is resolved.
            return FutureUtils.completedAsRight(nextAccumulated);
        }, executorService);
    }

    @NonNull
    private CompletableFuture<Map<String, Either<Error, Maybe<V>>>> fetchChunk(
            @NonNull List<String> chunk
    ) {
        // The Set gives fast membership checks. Collectors.toMap below throws on duplicate keys,
        // but chunks are cut from a Set, so none occur.
        final Set<String> requestedSkus = new HashSet<>(chunk);
        return FutureUtils.fold(
                drainChunk(requestedSkus, chunk, new HashMap<>(), 1),
                error -> chunk.stream().collect(Collectors.toMap(
                        sku -> sku,
                        sku -> Either.<Error, Maybe<V>>left(error))),
                accumulated -> chunk.stream().collect(Collectors.toMap(
                        sku -> sku,
                        sku -> Either.<Error, Maybe<V>>right(Maybe.ofNullable(accumulated.get(sku))))),
                executorService
        );
    }

    @NonNull
    private CompletableFuture<Map<String, Either<Error, Maybe<V>>>>
    fetchChunkLogged(int index, int chunksCount, @NonNull List<String> chunk
    ) {
        // Created only when DEBUG is allowed at start. A null stopwatch skips the completion log
        // even if the level changes later.
        final StartStopWatch stopWatch = Logger.isAllowed(LogLevel.DEBUG)
                ? new StartStopWatch()
                : null;
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug("[SkuFetch] chunk start (index=%d/%d size=%d)",
                    index, chunksCount, chunk.size());
        }
        return FutureUtils.map(
                fetchChunk(chunk),
                res -> {
                    if (stopWatch != null) {
                        stopWatch.stop(
                                "[SkuFetch] chunk done (index=" + index + "/" + chunksCount + ")",
                                s -> Logger.debug(s));
                    }
                    return res;
                },
                executorService
        );
    }

    @NonNull
    @Override
    public CompletableFuture<Map<String, Either<Error, Maybe<V>>>>
    fetch(@NonNull Set<String> skus) {
        // Set iteration order decides which SKUs share a chunk. Each chunk holds at most
        // maxItemsPerChunk SKUs.
        final List<List<String>> chunks = ListUtils.partition(new ArrayList<>(skus), maxItemsPerChunk);

        final StartStopWatch stopWatch = Logger.isAllowed(LogLevel.DEBUG)
                ? new StartStopWatch()
                : null;
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug("[SkuFetch] dispatching (skus=%d chunks=%d max_items=%d max_parallel=%s)",
                    skus.size(), chunks.size(), maxItemsPerChunk,
                    maxParallelChunks <= 0 ? "unbounded" : String.valueOf(maxParallelChunks));
        }
        final List<Supplier<CompletableFuture<Map<String, Either<Error, Maybe<V>>>>>> chunkFetches =
                new ArrayList<>(chunks.size());
        int chunkIndex = 0;
        while (chunkIndex < chunks.size()) {
            // The lambda needs an effectively final copy of the index. The index is logged
            // 1-based.
            final int idx = chunkIndex;
            final List<String> chunk = chunks.get(idx);
            chunkIndex += 1;
            // Suppliers, not futures, so windowed controls when each chunk starts. Creating the
            // futures here would start every chunk at once.
            chunkFetches.add(() -> fetchChunkLogged(idx + 1, chunks.size(), chunk));
        }
        return FutureUtils.map(
                FutureUtils.windowed(chunkFetches, maxParallelChunks, executorService),
                maps -> {
                    final Map<String, Either<Error, Maybe<V>>> res =
                            new HashMap<>((int) (skus.size() / 0.75f) + 1);
                    for (final Map<String, Either<Error, Maybe<V>>> m : maps) {
                        // Chunks hold disjoint SKUs, so putAll never overwrites an entry.
                        res.putAll(m);
                    }
                    if (stopWatch != null) {
                        stopWatch.stop("[SkuFetch] all chunks done (chunks=" + chunks.size() + ")",
                                s -> Logger.debug(s));
                    }
                    return res;
                },
                executorService
        );
    }

}
