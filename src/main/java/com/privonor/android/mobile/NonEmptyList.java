/*
 * Keeps a list's first element apart from a copied tail, so the list is known to hold at least one
 * element.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

final class NonEmptyList<T> {
    @NonNull
    private final T first;

    @Nullable
    private final List<T> remaining;

    private NonEmptyList(@NonNull T first, @Nullable List<T> remaining) {
        this.first = first;
        this.remaining = remaining;
    }

    @NonNull
    public static <U> Maybe<NonEmptyList<U>> of(@Nullable List<U> list) {
        // Null or empty input gives none; the tail is copied with List.copyOf, so later changes to
        // the input list do not show through.
        return Maybe
            .ofNullable(list)
            .filter(v -> !v.isEmpty())
            .map(v -> new NonEmptyList<>(
                v.get(0),
                List.copyOf(v.subList(1, v.size()))
            ));
    }

    public NonEmptyList<T> concat(@NonNull NonEmptyList<T> other) {
        return concat(other.toList());
    }

    public NonEmptyList<T> concat(@NonNull List<T> other) {
        return new NonEmptyList<>(first, remaining != null
            ? ListUtils.concat(remaining, other)
            : List.copyOf(other)
        );
    }

    @NonNull
    public T getFirst() {
        return first;
    }

    @NonNull
    public Maybe<NonEmptyList<T>> getRemaining() {
        // None when the tail is empty, so a one-element list has no remaining part.
        return NonEmptyList.of(remaining);
    }

    @NonNull
    public List<T> toList() {
        return ListUtils.concat(Collections.singletonList(first), remaining);
    }
}
