/*
 * Holds one value or nothing, in the manner of Optional, with mapping, filtering, folding and
 * conversion to Optional, Stream and Either. The empty case is a single shared instance whose
 * field is a private sentinel object; isNone compares identity with that instance, and every
 * method branches on it. Methods that take a Maybe from a supplier or mapper require it to be
 * non-null and throw NullPointerException otherwise, while map, when and zip turn a null result
 * into none.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;

public final class Maybe<T> {
    @NonNull
    @Contract(pure = true)
    public static <T> Maybe<T> fromOptional(@NonNull Optional<T> optional) {
        return optional.isPresent()
            ? Maybe.of(optional.get())
            : Maybe.none();
    }

    @NonNull
    @Contract(pure = true)
    public static <T> Maybe<T> none() {
        // The unchecked cast is harmless because none's sentinel is never handed out: get throws
        // before it would cast.
        return (Maybe<T>) NoneInstanceHolder.INSTANCE;
    }

    @NonNull
    @Contract(pure = true, value = "_ -> new")
    public static <T> Maybe<T> of(@NonNull T value) {
        return new Maybe<>(value);
    }

    @NonNull
    @Contract(pure = true)
    public static <T> Maybe<T> ofNullable(@Nullable T value) {
        return value == null ? Maybe.none() : Maybe.of(value);
    }

    @NonNull
    @Contract(pure = true)
    public static <T> Maybe<T> when(boolean condition, @NonNull Supplier<? extends T> factory) {
        // The factory runs only when condition is true, and a null from it gives none.
        return condition ? Maybe.ofNullable(factory.get()) : Maybe.none();
    }

    @NonNull
    @Contract(pure = true)
    public static <T> Maybe<T> whenFlat(boolean condition, @NonNull Supplier<? extends Maybe<? extends T>> factory) {
        if (condition) {
            return (Maybe<T>) Objects.requireNonNull(factory.get());
        } else {
            return Maybe.none();
        }
    }

    @NonNull
    private final Object value;

    private Maybe(@NonNull Object value) {
        this.value = value;
    }

    @Contract(pure = true)
    public boolean contains(@NonNull Predicate<? super T> pred) {
        return isSome() && pred.test(get());
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Maybe)) return false;
        Maybe<?> maybe = (Maybe<?>) obj;
        // Two some values are equal when their values are equal; none matches only none, since the
        // sentinel is equal only to itself.
        return Objects.equals(value, maybe.value);
    }

    @NonNull
    public Maybe<T> filter(@NonNull Predicate<? super T> pred) {
        return isSome() && pred.test(get()) ? this : Maybe.none();
    }

    @NonNull
    public <U> Maybe<U> flatMap(@NonNull Function<? super T, ? extends Maybe<? extends U>> mapper) {
        if (isSome()) {
            return (Maybe<U>) Objects.requireNonNull(mapper.apply(get()));
        } else {
            return Maybe.none();
        }
    }

    public <U> U fold(@NonNull Function<T, ? extends U> ifSome, @NonNull Supplier<? extends U> ifNone) {
        return isSome() ? ifSome.apply(get()) : ifNone.get();
    }

    @NonNull
    @Contract(pure = true)
    public T get() {
        // On none this throws IllegalStateException, so test isSome first or use orElse, orElseGet
        // or fold.
        if (isNone()) {
            throw new IllegalStateException("Maybe.get(): value is none");
        }
        return (T) value;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    /**
     * Returns whether the action ran, which is true only for none; ifSome mirrors this for some.
     */
    public boolean ifNone(@NonNull Runnable action) {
        if (isSome()) {
            return false;
        } else {
            action.run();
            return true;
        }
    }

    public boolean ifSome(@NonNull Consumer<? super T> action) {
        if (isNone()) {
            return false;
        } else {
            action.accept(get());
            return true;
        }
    }

    @Contract(pure = true)
    public boolean isNone() {
        return this == NoneInstanceHolder.INSTANCE;
    }

    @Contract(pure = true)
    public boolean isSome() {
        return !isNone();
    }

    @NonNull
    public <U> Maybe<U> map(@NonNull Function<? super T, ? extends U> mapper) {
        // For example, Maybe.of("a").map(s -> null) is none rather than a some holding null.
        return isSome() ? Maybe.ofNullable(mapper.apply(get())) : Maybe.none();
    }

    @NonNull
    public Maybe<T> or(@NonNull Supplier<? extends Maybe<? extends T>> other) {
        // The supplier is called only when this is none.
        return isSome() ? this : (Maybe<T>) Objects.requireNonNull(other.get());
    }

    @Contract(pure = true)
    public T orElse(@Nullable T other) {
        return isSome() ? get() : other;
    }

    @Contract(pure = true)
    public T orElseGet(@NonNull Supplier<? extends T> other) {
        return isSome() ? get() : other.get();
    }

    @NonNull
    public Stream<T> stream() {
        return isSome() ? Stream.of(get()) : Stream.empty();
    }

    @NonNull
    public <A> Either<A, T> toEither(@NonNull Supplier<A> ifNone) {
        return isSome() ? Either.right(get()) : Either.left(ifNone.get());
    }

    @NonNull
    public Optional<T> toOptional() {
        return isSome() ? Optional.of(get()) : Optional.empty();
    }

    @Override
    @NonNull
    public String toString() {
        return isSome()
            ? "Maybe.some(" + value + ")"
            : "Maybe.none()";
    }

    public void voidFold(@NonNull Consumer<? super T> ifSome, @NonNull Runnable ifNone) {
        if (isSome()) {
            ifSome.accept(get());
        } else {
            ifNone.run();
        }
    }

    @NonNull
    public <U, K> Maybe<K> zip(@NonNull Maybe<U> other, @NonNull BiFunction<? super T, ? super U, ? extends K> mapper) {
        // The mapper runs only when both are some, and a null result from it still gives none.
        return isSome() && other.isSome() ? Maybe.ofNullable(mapper.apply(get(), other.get())) : Maybe.none();
    }

    private static final class NoneInstanceHolder {
        @NonNull
        public static final Maybe<Object> INSTANCE = new Maybe<>(new Object());
    }
}
