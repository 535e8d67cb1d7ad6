/*
 * Small static helpers that branch on whether a java.util.Optional holds a value. fold and
 * voidFold choose between a value handler and a fallback. contains is built on fold. The two of
 * variants build an Optional from a boolean condition, and or chains a lazy alternative. Each
 * supplier or handler runs only on its own branch, so a costly fallback is never evaluated when a
 * value exists.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

final class OptionalUtils {
    /**
     * Returns the predicate's answer for a present value and false for an empty one, by handing
     * fold a constant fallback.
     */
    public static <T> boolean contains(@NonNull Optional<T> underlying,
                                       @NonNull Function<T, Boolean> predicate) {
        return fold(underlying, predicate, () -> false);
    }

    /**
     * Exactly one of the two callbacks runs, and its return value is passed straight back, even
     * when that value is null.
     */
    public static <T, U> U fold(@NonNull Optional<T> underlying,
                                @NonNull Function<T, ? extends U> onValue,
                                @NonNull Supplier<? extends U> onNoValue) {
        if (underlying.isPresent()) {
            return onValue.apply(underlying.get());
        }

        return onNoValue.get();
    }

    @NonNull
    public static <T> Optional<T> of(boolean condition,
                                      @NonNull Supplier<? extends T> onTrue) {
        // The supplier is called only when condition holds, and a null result becomes an empty
        // Optional instead of an exception.
        if (condition) {
            return Optional.ofNullable(onTrue.get());
        }

        return Optional.empty();
    }

    @NonNull
    public static <T> Optional<T> ofFlat(boolean condition,
                                        @NonNull Supplier<? extends Optional<? extends T>> onTrue) {
        if (condition) {
            Optional<? extends T> result = onTrue.get();
            // A supplier that returns null instead of an Optional is treated the same as an empty
            // result.
            if (result != null) {
                // Cast is safe because result is an Optional<? extends T>
                @SuppressWarnings("unchecked")
                final Optional<T> resultT = (Optional<T>) result;
                return resultT;
            }
        }

        return Optional.empty();
    }

    @NonNull
    public static <T> Optional<T> or(@NonNull Optional<T> underlying,
                                     @NonNull Supplier<? extends Optional<? extends T>> alternative) {
        // A present input comes back as the same instance and the alternative is never called.
        // Unlike ofFlat, a null returned by the alternative throws NullPointerException.
        if (underlying.isPresent()) {
            return underlying;
        }

        // Cast is safe because of the way Optional::or works under the hood, i.e.
        // it simply positions the caller (i.e. underlying) as the return value when
        // underlying is present (see the JDK reference implementation of Optional::or).
        @SuppressWarnings("unchecked")
        final Optional<T> alternativeT = (Optional<T>) Objects.requireNonNull(alternative.get());
        return alternativeT;
    }

    public static <T> void voidFold(@NonNull Optional<T> underlying,
                                    @NonNull Consumer<T> onValue,
                                    @NonNull Runnable onNoValue) {
        if (underlying.isPresent()) {
            onValue.accept(underlying.get());
        }
        else {
            onNoValue.run();
        }
    }
}
