/*
 * Fetches a list in consecutive pages through a caller-supplied callback and joins the pages into
 * one list. The public fetch starts at offset 0. The private overload asks the callback for one
 * page, appends it to the items gathered so far, and recurses at the next offset. It stops when a
 * page is shorter than the page size or carries no items. Each step is chained through FutureUtils
 * on the given executor, and the final FetchResult is mapped to its optional item list.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

final class PagedFetcher {
    /**
     * Upper bound on the page size requested from the callback.
     */
    public static final int MAX_ITEM_COUNT_PER_PAGE = 50;

    /**
     * Carries one page's items, where null means the page had no list; fetch reads only the items,
     * not which subclass was built.
     */
    public static abstract class FetchResult<T> {
        @NonNull
        public static <U> FetchResult<U> forContinue(@Nullable List<U> items) {
            return new Continue<>(items);
        }

        @NonNull
        public static <U> FetchResult<U> forFinished() {
            return new Finished<>(null);
        }

        @NonNull
        public static <U> FetchResult<U> forFinished(@Nullable List<U> items) {
            return new Finished<>(items);
        }

        @NonNull
        public Optional<List<T>> getItems() {
            return Optional.ofNullable(items);
        }

        @Nullable
        private final List<T> items;

        protected FetchResult(@Nullable List<T> items) {
            this.items = items;
        }

        public final static class Continue<U> extends FetchResult<U> {
            Continue(@Nullable List<U> items) {
                super(items);
            }
        }

        public final static class Finished<U> extends FetchResult<U> {
            Finished(@Nullable List<U> items) {
                super(items);
            }
        }
    }

    public interface ICallback<U> {
        CompletableFuture<FetchResult<U>> onFetch(int offset, int limit);
    }

    @NonNull
    public static <T> CompletableFuture<Optional<List<T>>> fetch(
            int maxItems, @NonNull ExecutorService executor, @NonNull ICallback<T> callback) {
        final CompletableFuture<FetchResult<T>> future = fetch(
                0, Math.min(maxItems, MAX_ITEM_COUNT_PER_PAGE), executor, callback, null);
        return FutureUtils.map(future, FetchResult::getItems, executor);
    }

    private static <T> CompletableFuture<FetchResult<T>> fetch(
            int offset,
            int limit,
            @NonNull ExecutorService executor,
            @NonNull ICallback<T> callback,
            @Nullable List<T> curItems) {
        // The first call passes null, so the accumulated list starts out absent.
        final Optional<List<T>> curItemsOption = Optional.ofNullable(curItems);

        final CompletableFuture<FetchResult<T>> fetchFuture = callback.onFetch(offset, limit);
        // A page without items ends the fetch and keeps what was gathered so far, which is null if
        // the very first page had none.
        return FutureUtils.flatMap(fetchFuture, result -> OptionalUtils.fold(
            result.getItems(),
            items -> {
                // On the first page the returned list itself becomes the accumulator; later pages
                // are appended to it in place, so that first list must be mutable.
                final Optional<List<T>> itemsOptional = Optional.of(OptionalUtils.fold(
                    curItemsOption,
                    curItemMutable -> {
                        curItemMutable.addAll(items);
                        return curItemMutable;
                    },
                    () -> items));

                // A short page marks the end. With limit 50, pages of 50, 50 and 12 items mean
                // requests at offsets 0, 50 and 100, finishing with 112 items. A full page always
                // triggers one more request.
                if (items.size() < limit) {
                    return CompletableFuture.completedFuture(FetchResult.forFinished(itemsOptional.orElse(null)));
                }

                return fetch(offset + limit, limit, executor, callback, itemsOptional.orElse(null));
            },
            () -> CompletableFuture.completedFuture(FetchResult.forFinished(curItemsOption.orElse(null)))), executor);
    }
}
