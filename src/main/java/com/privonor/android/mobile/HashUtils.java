/*
 * Helpers that compute optional hash codes for nullable values and lists, giving empty when there
 * is nothing to hash.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

final class HashUtils {
    private HashUtils() {}

    @NonNull
    static <T> Optional<Integer> computeHashIfNotNull(@Nullable final T value) {
        // A null value gives empty instead of throwing.
        return Optional.ofNullable(value).map(Object::hashCode);
    }

    /**
     * The hash of the list of the elements' present hashes, in order; empty for a null or empty
     * list, or when no element yields a hash.
     */
    @NonNull
    static <T> Optional<Integer> computeHashIfNotNullList(
        @Nullable final List<T> list,
        @NonNull final Function<T, Optional<Integer>> function
    ) {
        if (list == null || list.isEmpty()) {
            return Optional.empty();
        }
        // Empty results from the function are skipped, not recorded. So [a, x, b] hashes the same
        // as [a, b] when x yields empty.
        final List<Integer> hashes = new ArrayList<>(list.size());
        for (final T element : list) {
            function.apply(element).ifPresent(hashes::add);
        }
        // List.hashCode folds the elements in order as 31*h + e, so the same hashes in a different
        // order usually give a different result.
        return hashes.isEmpty() ? Optional.empty() : Optional.of(hashes.hashCode());
    }
}
