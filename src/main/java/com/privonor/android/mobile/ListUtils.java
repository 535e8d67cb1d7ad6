package com.privonor.android.mobile;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class ListUtils {

    /**
     * Mutates the provided {@code list} to add the specified {@code value} if it is not {@code null}.
     * @param list A {@link List}.
     * @param value (Maybe-)value.
     * @param <T> Value's type.
     */
    public static <T> void appendIfNotNull(@NonNull final List<T> list, @Nullable final T value) {
        if (value != null) {
            list.add(value);
        }
    }

    /**
     * Mutates the provided {@code list} to add the result of applying the {@code function} to the {@code value} if it
     * is not {@code null}.
     * @param list A {@link List}.
     * @param value (Maybe-)value.
     * @param function A mapping function.
     * @param <T> A {@link List}'s elements' type.
     * @param <U> Value's type.
     */
    public static <T, U> void appendIfNotNull(@NonNull final List<T> list,
                                              @Nullable final U value,
                                              @NonNull final Function<U, ? extends T> function) {
        if (value != null) {
            list.add(function.apply(value));
        }
    }

    /**
     * Mutates the provided {@code list} to add {@code value}'s {@link Object#hashCode() hashcode} if it is not {@code
     * null}.
     * @param list A {@link List}.
     * @param value Optional reference value.
     * @param <T> Value's type.
     */
    public static <T> void appendHashIfNotNull(@NonNull final List<Integer> list,
                                               @Nullable final T value) {
        // Uses Object.hashCode, so the value's own hashCode override decides the hash.
        appendIfNotNull(list, value, Object::hashCode);
    }

    /**
     * Mutates the provided {@code list} to add the hash produced by the {@code function} for the {@code value}, if the
     * value is not {@code null} and the function produces one.
     * @param list A {@link List}.
     * @param value Optional reference value.
     * @param function A mapping function.
     * @param <T> Value's type.
     */
    public static <T> void appendHashIfNotNull(@NonNull final List<Integer> list,
                                               @Nullable final T value,
                                               @NonNull final Function<T, Optional<Integer>> function) {
        // Optional.flatMap requires the function to return a non-null Optional; an empty one adds
        // nothing.
        final Optional<Integer> hash = Optional.ofNullable(value).flatMap(function);
        hash.ifPresent(list::add);
    }

    /**
     * Mutates the provided {@code list} to add {@code valueList}'s hash if it is not {@code null} or empty.
     * @param list A {@link List}.
     * @param valueList Optional list value.
     * @param function A mapping function.
     * @param <T> A {@link List}'s element's type.
     */
    public static <T> void appendHashIfNotNullList(@NonNull final List<Integer> list,
                                                   @Nullable final List<T> valueList,
                                                   @NonNull final Function<T, Optional<Integer>> function) {
        HashUtils.computeHashIfNotNullList(valueList, function).ifPresent(list::add);
    }

    /**
     * Mutates the provided {@code list} to add the {@link Object#hashCode() hashcode} of the list produced by the
     * {@code function} for the {@code value}, if the value is not {@code null} and the produced list is not empty.
     * @param list A {@link List}.
     * @param value Optional reference value.
     * @param function A mapping function.
     * @param <T> Value's type.
     */
    public static <T> void appendHashIfNotNullAsList(@NonNull final List<Integer> list,
                                                     @Nullable final T value,
                                                     @NonNull final Function<T, List<Integer>> function) {
        // An empty produced list adds nothing rather than its hashCode, which would be 1.
        final Function<T, Optional<Integer>> hashFunction = function.andThen(hashList ->
                hashList.isEmpty() ? Optional.empty() : Optional.of(hashList.hashCode()));
        appendHashIfNotNull(list, value, hashFunction);
    }

    /**
     * Maps each element of a {@link List} into an {@link Either}, changing the representation from
     * { list(either(a, maybe(b))) } to { either(a, list(b)) }.
     * <p>
     * That is to say, in the case all mapped elements are {@code (Right)}, the {@code (Some)} values are collected
     * and the {@code (None)}s are omitted; otherwise, the result is the first erronic {@code (Left)} case.
     * @param list A {@link List}.
     * @param function Mapping function.
     * @param <A> Error's type.
     * @param <B> {@link Maybe} element's type.
     * @return A result.
     */
    @SuppressWarnings("DataFlowIssue")
    @NonNull
    public static <T, A, B> Either<A, List<B>> collect(@NonNull final List<T> list,
                                                       @NonNull final Function<T, Either<A, Maybe<B>>> function) {
        // Starts from an immutable empty list and builds each accumulator through append, so no
        // intermediate list is mutated. The combiner runs only for parallel streams.
        return list.stream().reduce(Either.right(Collections.emptyList()),
                (erronic, e) -> erronic.flatMapRight(acc -> function.apply(e).mapRight(maybe ->
                        maybe.fold(elem -> append(acc, elem), () -> acc))),
                (erronic1, erronic2) -> erronic1.flatMapRight(acc1 -> erronic2.mapRight(acc2 ->
                        concat(acc1, acc2))));
    }

    /**
     * Concatenates two {@link List lists} into one {@link List}. If either of those is {@code null} or empty, the
     * other one is returned.
     * @param first First {@link List}.
     * @param second Second {@link List}.
     * @param <T> Elements' type.
     * @return Concatenated {@link List}.
     */
    @NonNull
    public static <T> List<T> concat(@Nullable final List<T> first, @Nullable final List<T> second) {
        // The result may be one of the arguments or an immutable empty list rather than a new
        // list, so callers must not mutate it. Example: concat([], [x]) returns that same [x]
        // instance.
        if (first == null || first.isEmpty()) {
            return second != null ? second : Collections.emptyList();
        }

        if (second == null || second.isEmpty()) {
            return first;
        }

        final List<T> merged = new ArrayList<>(first.size() + second.size());
        merged.addAll(first);
        merged.addAll(second);
        return merged;
    }

    /**
     * Appends a single {@code value} to the {@code list}, via {@link #concat(List, List)}.
     * @param list A {@link List}.
     * @param value A value.
     * @param <T> Elements' type.
     * @return A {@link List} with the value appended.
     */
    @NonNull
    public static <T> List<T> append(@Nullable final List<T> list, @Nullable final T value) {
        // With a null or empty list, the result is an immutable one-element list. A null value is
        // added as a null element.
        return concat(list, Collections.singletonList(value));
    }

    /**
     * Splits a {@link List list} into its first element and a copy of the remaining elements.
     * <p>
     * The original list is <em>not</em> mutated.
     * @param list A {@link List}.
     * @param <T> Element's type.
     * @return A {@link Pair} of the first element and the rest, or an empty {@link Optional} if the {@code list} is
     * empty.
     */
    @NonNull
    public static <T> Optional<Pair<T, List<T>>> ejectFirst(@NonNull final List<T> list) {
        // List.copyOf throws on null elements, so every element after the first must be non-null;
        // the returned rest is immutable.
        return OptionalUtils.of(!list.isEmpty(), () -> list).map(spread ->
                Pair.create(spread.get(0), List.copyOf(spread.subList(1, spread.size()))));
    }

    /**
     * Similar to {@link #flatten(Stream, Function) flatten(Stream, Function)}, but returns an accumulated result.
     * @param list A {@link List}.
     * @param function A filtering function.
     * @param <T> Reference type.
     * @param <U> Value type.
     * @return A flattened {@link List}.
     */
    @NonNull
    public static <T, U> List<U> flatten(@NonNull final List<T> list,
                                         @NonNull final Function<T, Maybe<U>> function) {
        return flatten(list.stream(), function).collect(Collectors.toList());
    }

    /**
     * Maps the elements into {@link Maybe}s, replacing {@code (Some)}s with the wrapped values (for example, {@code
     * Maybe<String> -> String}), and <b>omitting</b> {@code (None)}s.
     * @param stream A {@link Stream}.
     * @param function A filtering function.
     * @param <T> Reference type.
     * @param <U> Value type.
     * @return A flattened {@link Stream}.
     */
    @NonNull
    public static <T, U> Stream<U> flatten(@NonNull final Stream<T> stream,
                                           @NonNull final Function<T, Maybe<U>> function) {
        // Order is kept: each Some becomes a one-element stream and each None an empty one.
        return stream.flatMap(e -> function.apply(e).fold(Stream::of, Stream::empty));
    }

    /**
     * Evaluates a {@link List} of {@link Either}s, changing the representation from { list(either(a, b)) } to
     * { either(a, list(b)) }.
     * <p>
     * That is to say, given a list of either's, in the case all elements are {@code (Right)}, {@code either(a,
     * list(b))} is what we obtain; otherwise, the result is the first erronic {@code (Left)} case.
     * @param list A {@link List}.
     * @param <A> Error's type.
     * @param <B> Value's type.
     * @return A result.
     */
    @SuppressWarnings("DataFlowIssue")
    @NonNull
    public static <A, B> Either<A, List<B>> join(@NonNull final List<Either<A, B>> list) {
        return collect(list, e -> e.mapRight(Maybe::of));
    }

    /** Splits a list into sublists of size {@code size}.
     * @param list A {@link List}.
     * @param size A size of each partition.
     * @param <T> List's type.
     * @return A list of partitions. Every partition holds {@code size} elements, except possibly the last one, which
     * holds the remainder.
     */
    @NonNull
    public static <T> List<List<T>> partition(@NonNull final List<T> list, final int size) {
        // Non-positive sizes are rejected up front; a size of zero would otherwise never advance
        // the loop.
        if (size <= 0) {
            throw new IllegalArgumentException("Partition size must be positive (size=" + size + ")");
        }

        // The capacity is a ceiling division. Example: 10 elements in threes gives (10+2)/3 = 4
        // partitions, holding 3, 3, 3 and 1 elements.
        final List<List<T>> partitions = new ArrayList<>((list.size() + size - 1) / size);
        for (int startIndex = 0, endIndex; startIndex < list.size(); startIndex = endIndex) {
            // endIndex is assigned inside the call and may pass the list's end; min clamps the
            // sublist, and the loop then stops. Each partition is copied, so it does not track
            // later changes to list.
            partitions.add(new ArrayList<>(list.subList(
                    startIndex, Math.min(endIndex = (startIndex + size), list.size()))));
        }
        return partitions;
    }

    /**
     * Reduces a {@link NonEmptyList} of {@link NonEmptyString strings} into a single comma-separated {@link String}.
     * @param list A {@link NonEmptyList}.
     * @return A canonical representation.
     */
    @NonNull
    public static <T> String reduceToString(@NonNull final NonEmptyList<NonEmptyString> list) {
        return reduceToString(list.toList(), NonEmptyString::toString, ",");
    }

    /**
     * Reduces a {@link NonEmptyList non-empty list} of elements into a single comma-separated {@link String}, using
     * the {@code mapping} {@link Function}.
     * @param list A {@link List}.
     * @param mapping A mapping {@link Function}.
     * @param <T> List's type.
     * @return A canonical representation.
     */
    @NonNull
    public static <T> String reduceToString(@NonNull final NonEmptyList<? extends T> list,
                                            @NonNull final Function<T, String> mapping) {
        return reduceToString(list.toList(), mapping, ",");
    }

    /**
     * Reduces a {@link List} of {@link String strings} into a single comma-separated {@link String}.
     * @param list A {@link List}.
     * @return A canonical representation.
     */
    @NonNull
    public static String reduceToString(@NonNull final List<String> list) {
        return reduceToString(list, ",");
    }

    /**
     * Reduces a {@link List} of {@link String strings} into a single separator-separated {@link String}.
     * @param list A {@link List}.
     * @param separator A separator.
     * @return A canonical representation.
     */
    @NonNull
    public static String reduceToString(@NonNull final List<String> list, @NonNull final String separator) {
        // Example: [a, b, c] gives "a,b,c", and an empty list gives an empty string.
        return String.join(separator, list);
    }

    /**
     * Reduces a {@link List} of elements into a single comma-separated {@link String}, using the {@code mapping}
     * {@link Function}.
     * @param list A {@link List}.
     * @param mapping A mapping {@link Function}.
     * @param <T> List's type.
     * @return A canonical representation.
     */
    @NonNull
    public static <T> String reduceToString(@NonNull final List<? extends T> list,
                                            @NonNull final Function<T, String> mapping) {
        return reduceToString(list, mapping, ",");
    }

    /**
     * Reduces a {@link List} of elements into a separator-separated {@link String}, using the {@code mapping}
     * {@link Function}; {@code null} elements are skipped.
     * @param list A {@link List}.
     * @param mapping A mapping {@link Function}.
     * @param separator A separator.
     * @param <T> List's type.
     * @return A canonical representation.
     */
    @NonNull
    public static <T> String reduceToString(@NonNull final List<? extends T> list,
                                            @NonNull final Function<T, String> mapping,
                                            @NonNull final String separator) {
        // Null elements are skipped without adding a separator.
        return list.stream().filter(e -> e != null).map(mapping).collect(Collectors.joining(separator));
    }
}
