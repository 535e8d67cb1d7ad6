package com.privonor.android.mobile;

import android.annotation.SuppressLint;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Contract;

/**
 * A container object which may contain one of two values: "Left" or "Right". Similar to Kotlin's Arrow
 * (Left, Right).
 * <p>
 * It can be used by methods that can receive multiple types of data (typically, success and error)
 * instead of having a single container object and a flag to determine which value is the right
 * one. In this case, conventionally "Left" instance is used as error
 * <p>
 * @param <A> Left value's Java type (typically used as an error).
 * @param <B> Right value's Java type (typically used in success case).
 */
public final class Either<A, B> {
    /**
     * Source retention only: at runtime the tag is a plain int, 0 for Left and 1 for Right.
     */
    @SuppressWarnings("unused")
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ Type.LEFT, Type.RIGHT })
    private @interface Type {
        int LEFT = 0;
        int RIGHT = 1;
    }

    /**
     * Every accessor branches on this tag, never on the class of the stored value.
     */
    @Type
    private final int type;
    /**
     * Held as Object so one field serves both sides. The type parameters exist only at compile
     * time.
     */
    @NonNull
    private final Object value;

    private <T> Either(@Type int type, @NonNull T value) {
        this.type = type;
        this.value = value;
    }

    @NonNull
    @Contract(pure = true, value = "_ -> new")
    public static <A, B> Either<A, B> left(@NonNull A value) {
        // left, right, leftUnit and rightUnit are the only ways to build an instance, so the tag
        // always matches the side the caller chose.
        return new Either<>(Type.LEFT, value);
    }

    @SuppressWarnings("SameReturnValue")
    @NonNull
    @Contract(pure = true, value = "-> new")
    public static <B> Either<Unit, B> leftUnit() {
        // A Left that carries nothing beyond being Left. The Right type stays free for the caller.
        return new Either<>(Type.LEFT, Unit.getInstance());
    }

    @NonNull
    @SuppressWarnings("unused")
    public static <A, B> Either<A, List<B>> merge(@NonNull List<Either<A, B>> eithers) {
        // Folds left to right, starting from a Right holding an empty list, and each Right value
        // is added with ListUtils.append. Once a Left is met, flatMapRight stops adding, so the
        // first Left in list order is the result. An empty input gives a Right of an empty list.
        // The third argument combines partial results and is used only by parallel streams.
        return eithers.stream()
            .reduce(
                Either.right(Collections.emptyList()),
                (left, right) -> left.flatMapRight(leftResult -> right.mapRight(rightResult -> ListUtils.append(leftResult, rightResult))),
                (left, right) -> left.flatMapRight(leftResult -> right.mapRight(rightResult -> ListUtils.concat(leftResult, rightResult)))
            );
    }

    /**
     * Create a new "Either" instance from a condition.
     * <p>
     * > [!CAUTION]
     * > Please note that this method will NOT catch any exceptions neither in condition nor in
     * > values lambda.
     *
     * @param condition  Condition to check.
     * @param leftValue  A lambda to provide "Left" value in case if condition is NOT fulfilled.
     * @param rightValue A lambda to provide "Right" value in case if condition is fulfilled.
     * @param <A>        "Left" value's Java type.
     * @param <B>        "Right" value's Java type.
     * @return Instance of "Either" object with either "Left" or "Right" value depending on the
     * condition value.
     */
    @NonNull
    @Contract(pure = true)
    public static <A, B> Either<A, B> ofBoolean(
        boolean condition,
        @NonNull Supplier<? extends A> leftValue,
        @NonNull Supplier<? extends B> rightValue
    ) {
        // Only the supplier for the chosen side is called, so a costly or side-effecting supplier
        // runs at most once.
        return condition
            ? right(rightValue.get())
            : left(leftValue.get());
    }

    /**
     * Create a new "Either" instance depending on a "Maybe" instance value.
     * <p>
     * > [!CAUTION]
     * > Please note that this method will NOT catch any exceptions neither in maybe nor in value
     * > lambda.
     *
     * @param maybe Maybe instance to base on.
     * @param leftValue Lambda to provide "Left" value in case if the Maybe instance has no value.
     * @param <A> "Left" value's Java type.
     * @param <B> "Right" value's Java type.
     * @return Instance of "Either" object with "Left" or "Right" value depending on the Maybe instance type.
     */
    @NonNull
    @Contract(pure = true)
    public static <A, B> Either<A, B> ofMaybe(
        @NonNull Maybe<B> maybe,
        @NonNull Supplier<A> leftValue
    ) {
        // Delegates to Maybe.toEither, so the empty-input rules are those of Maybe.
        return maybe.toEither(leftValue);
    }

    /**
     * Create a new "Either" instance from a nullable object.
     * <p>
     * > [!CAUTION]
     * > Please note that this method will NOT catch any exceptions neither in nullable object's
     * > value nor in leftValue supplier.
     *
     * @param nullable A nullable object to wrap into "Either" instance.
     * @param leftValue A lambda to provide "Left" value in case if nullable object is null.
     * @param <A> "Left" value's type.
     * @param <B> "Right" value's type.
     * @return Instance of "Either" object with either "Left" or "Right" value depending on the
     * nullable object value.
     */
    @NonNull
    @Contract(pure = true)
    public static <A, B> Either<A, B> ofNullable(
        @Nullable B nullable,
        @NonNull Supplier<? extends A> leftValue
    ) {
        // A null input gives a Left. leftValue is not called for a non-null input.
        return nullable == null
            ? left(leftValue.get())
            : right(nullable);
    }

    /**
     * Create a new "Either" instance from an "Optional" instance.
     * <p>
     * > [!CAUTION]
     * > Please note that this method will NOT catch any exceptions neither in "Optional" instance
     * > nor in leftValue lambda.
     *
     * @param optional "Optional" instance to convert into "Either".
     * @param leftValue Lambda to provide "Left" value in case if Optional didn't contain a value.
     * @param <A> "Left" value's Java type.
     * @param <B> "Right" value's Java type.
     * @return Instance of "Either" object with either "Left" or "Right" value depending on the
     * "Optional" instance type.
     */
    @NonNull
    @Contract(pure = true)
    public static <A, B> Either<A, B> ofOptional(
        @NonNull Optional<B> optional,
        @NonNull Supplier<A> leftValue
    ) {
        // Right when the Optional holds a value, otherwise a Left built from leftValue.
        return OptionalUtils.fold(
            optional,
            Either::right,
            () -> Either.left(leftValue.get())
        );
    }

    @NonNull
    @Contract(pure = true, value = "_ -> new")
    public static <A, B> Either<A, B> right(@NonNull B value) {
        return new Either<>(Type.RIGHT, value);
    }

    @SuppressWarnings("SameReturnValue")
    @NonNull
    @Contract(pure = true, value = "-> new")
    public static <A> Either<A, Unit> rightUnit() {
        return new Either<>(Type.RIGHT, Unit.getInstance());
    }

    /**
     * Convert this instance into an "Optional" instance by target type ("Left" or
     * "Right").
     *
     * @return An "Optional" instance with "Left" value if it was present or "Optional.EMPTY" if it
     * wasn't.
     */
    @NonNull
    @Contract(pure = true)
    public Optional<A> asLeft() {
        if (type == Type.LEFT) {
            // Optional.of throws on null, so this relies on the stored value being non-null, as
            // the factories' @NonNull parameters require.
            return Optional.of(getLeft());
        } else {
            return Optional.empty();
        }
    }

    @NonNull
    @Contract(pure = true)
    public Maybe<A> asMaybeLeft() {
        if (type == Type.LEFT) {
            // Same as asLeft, but wraps the value in a Maybe instead of an Optional.
            return Maybe.of(getLeft());
        } else {
            return Maybe.none();
        }
    }

    @NonNull
    @Contract(pure = true)
    public Maybe<B> asMaybeRight() {
        if (type == Type.RIGHT) {
            return Maybe.of(getRight());
        } else {
            return Maybe.none();
        }
    }

    /**
     * Convert this instance into an "Optional" instance by target type ("Left" or
     * "Right").
     *
     * @return An "Optional" instance with "Right" value if it was present or "Optional.EMPTY" if it
     * wasn't.
     */
    @NonNull
    @Contract(pure = true)
    public Optional<B> asRight() {
        if (type == Type.RIGHT) {
            return Optional.of(getRight());
        } else {
            return Optional.empty();
        }
    }

    /**
     * Check if instance contains left value which respects specified condition.
     *
     * @param condition A lambda with what condition left value must fulfill to return true.
     * @return True if left value respects the condition and false if this instance doesn't contain
     * left value or left value doesn't respect the condition.
     */
    @Contract(pure = true)
    public boolean containsLeft(@NonNull Function<A, Boolean> condition) {
        // The condition is never evaluated for a Right instance.
        return type == Type.LEFT && condition.apply(getLeft());
    }

    /**
     * Check if instance contains right value which respects specified condition.
     *
     * @param condition A lambda with what condition right value must fulfill to return true.
     * @return True if right value respects the condition and false if this instance doesn't contain
     * right value or right value doesn't respect the condition.
     */
    @Contract(pure = true)
    public boolean containsRight(@NonNull Function<B, Boolean> condition) {
        return type == Type.RIGHT && condition.apply(getRight());
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (this == object) return true;
        if (!(object instanceof Either)) return false;
        Either<?, ?> that = (Either<?, ?>) object;
        // Equal only when the side and the value both match, so Left(1) does not equal Right(1).
        return type == that.type && Objects.equals(value, that.value);
    }

    /**
     * Transform "Left" value with "Either"-emitting transformer. If this instance contains "Right"
     * value nothing will happen. A more relaxed form of "mapLeft" method for when required value
     * transformation is "Either"-based instead of being a simple value.
     * <p>
     * > [!CAUTION]
     * > Please note that this method will NOT catch any exceptions neither in "Left" value nor in
     * > function lambda.
     *
     * @param transform "Either"-emitting transformation of "Left" value to other "Left" value.
     * @param <A1> "Left" value's target type.
     * @return New instance of "Either" with transformed "Left" or previous one if it contains
     * "Right" value.
     */
    @NonNull
    @Contract(pure = true)
    public <A1> Either<A1, B> flatMapLeft(@NonNull Function<A, Either<A1, B>> transform) {
        if (type == Type.LEFT) {
            return transform.apply(getLeft());
        } else {
            // The Right value does not depend on the Left type, so this instance is returned
            // unchanged. Because of erasure the cast has no effect at runtime.
            return (Either<A1, B>) this;
        }
    }

    /**
     * Transform "Right" value with "Either"-emitting transformer. If this instance contains "Left"
     * value nothing will happen. A more relaxed form of "mapRight" method for when required value
     * transformation is "Either"-based instead of being a simple value.
     * <p>
     * > [!CAUTION]
     * > Please note that this method will NOT catch any exceptions neither in "Right" value nor in
     * > function lambda.
     *
     * @param transform "Either"-emitting transformation of "Right" value to other "Right" value.
     * @param <B1> "Right" value's target type.
     * @return New instance of "Either" with transformed "Right" or previous one if it contains
     * "Left" value.
     */
    @NonNull
    @Contract(pure = true)
    public <B1> Either<A, B1> flatMapRight(@NonNull Function<B, Either<A, B1>> transform) {
        if (type == Type.RIGHT) {
            return transform.apply(getRight());
        } else {
            // Same as flatMapLeft: a Left is returned as is and transform is not called.
            return (Either<A, B1>) this;
        }
    }

    /**
     * Fold this instance into single result value by applying corresponding function on existing
     * value.
     * <p>
     * > [!CAUTION]
     * > Please note that this method will NOT catch any exceptions in any of its lambdas.
     *
     * @param leftValue Function to apply if this instance contains "Left" value.
     * @param rightValue Function to apply if this instance contains "Right" value.
     * @param <U> Fold function's result type.
     * @return Result of applying corresponding fold function value.
     */
    @Contract(pure = true)
    public <U> U fold(
        @NonNull Function<A, ? extends U> leftValue,
        @NonNull Function<B, ? extends U> rightValue
    ) {
        // Exactly one of the two functions runs, chosen by the tag.
        if (type == Type.LEFT) {
            return leftValue.apply(getLeft());
        } else {
            return rightValue.apply(getRight());
        }
    }

    /**
     * Get "Left" value. If this instance is actually not "Left" an unchecked exception will
     * be thrown.
     *
     * @return "Left" value.
     * @throws ClassCastException If value is not an instance of left type. If checking if this is
     * left type is required, use getLeftOrThrow method or getLeftOr one instead.
     */
    @NonNull
    @Contract(pure = true)
    public A getLeft() {
        //noinspection unchecked
        return (A) value;
    }

    /**
     * Get "Left" value. If this instance contains "Right" value it will be mapped to "Left" with
     * mapper provided with as a parameter.
     *
     * @param defaultValueMapper Mapper to apply to "Right" value if this instance contains "Right"
     * value.
     * @return Mapped "Left" value.
     */
    @NonNull
    @Contract(pure = true)
    public A getLeftOr(@NonNull Function<B, A> defaultValueMapper) {
        // The Right value is passed to defaultValueMapper. getRight returns the same object as
        // rightValue.
        return fold(
            leftValue -> leftValue,
            rightValue -> defaultValueMapper.apply(getRight())
        );
    }

    /**
     * Get "Left" value. If this instance is not left, an exception will be thrown.
     *
     * @return "Left" value.
     * @throws IllegalStateException If this instance is not left.
     */
    @NonNull
    @Contract(pure = true)
    public A getLeftOrThrow() throws IllegalStateException {
        // Checked here so a Right never reaches the unchecked getLeft.
        if (isLeft()) {
            return getLeft();
        }
        throw new IllegalStateException("Either is not left");
    }

    /**
     * Get "Right" value. If this instance is actually not "Right" an unchecked exception will be
     * thrown.
     *
     * @return "Right" value.
     * @throws ClassCastException If value is not an instance of right type. If checking if this is
     * right type is required, use getRightOrThrow method or getRightOr one instead.
     */
    @NonNull
    @Contract(pure = true)
    public B getRight() {
        //noinspection unchecked
        return (B) value;
    }

    /**
     * Get "Right" value. If this instance is NOT "Right" a default value provided will be returned.
     *
     * @param defaultValue Default value to return if this instance is NOT "Right".
     * @return "Right" or default value.
     */
    @NonNull
    @Contract(pure = true)
    public B getRightOr(@Nullable B defaultValue) {
        // A Left yields defaultValue exactly as given, including null.
        return fold(
            leftValue -> defaultValue,
            rightValue -> rightValue
        );
    }

    /**
     * Get "Right" value. If this instance is NOT "Right" a default value will be provided by mapping
     * "Left" value with a function.
     *
     * @param defaultValueMapper Default value mapper to apply to "Left" value if this instance is
     * NOT "Right".
     * @return "Right" or mapped default value.
     */
    @NonNull
    @Contract(pure = true)
    public B getRightOr(@NonNull Function<A, B> defaultValueMapper) {
        // defaultValueMapper receives the Left value and is not called for a Right.
        return fold(
            defaultValueMapper,
            rightValue -> rightValue
        );
    }

    /**
     * Get "Right" value. If this instance is not right, an exception will be thrown.
     *
     * @return "Right" value.
     * @throws IllegalStateException If this instance is not right.
     */
    @NonNull
    @Contract(pure = true)
    public B getRightOrThrow() throws IllegalStateException {
        // Checked here so a Left never reaches the unchecked getRight.
        if (isRight()) {
            return getRight();
        }
        throw new IllegalStateException("Either is not right");
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Objects.hash(type, value);
    }

    /**
     * Consume "Left" value if this instance contains it. If this instance contains "Right" value
     * nothing will happen.
     * <p>
     * > [!CAUTION]
     * > Please note that this method will NOT catch any exceptions neither in "Left" value nor in
     * > consumer lambda.
     *
     * @param consumer Consumer lambda to get "Left" value.
     */
    @SuppressLint("MissingPermission")
    public void ifLeft(@NonNull Consumer<? super A> consumer) {
        if (type == Type.LEFT) consumer.accept(getLeft());
    }

    /**
     * Consume "Right" value if this instance contains it. If this instance contains "Left" value
     * nothing will happen.
     * <p>
     * > [!CAUTION]
     * > Please note that this method will NOT catch any exceptions neither in "Right" value nor in
     * > consumer lambda.
     *
     * @param consumer Consumer lambda to get "Right" value.
     */
    @SuppressLint("MissingPermission")
    public void ifRight(@NonNull Consumer<? super B> consumer) {
        if (type == Type.RIGHT) consumer.accept(getRight());
    }

    /**
     * Verify a value type. This method needs to be used before going to get "Left" value in some
     * generic algorithms.
     *
     * @return True if this instance contains a "Left" value.
     */
    @Contract(pure = true)
    public boolean isLeft() {
        return type == Type.LEFT;
    }

    /**
     * Verify a value type. This method needs to be used before going to get "Right" value in some
     * generic algorithms.
     *
     * @return True if this instance contains a "Right" value.
     */
    @Contract(pure = true)
    public boolean isRight() {
        return type == Type.RIGHT;
    }

    /**
     * Transform a value into a plain "Left" or "Right" one.
     * <p>
     * > [!CAUTION]
     * > Please note that this method will NOT catch any exceptions in both value lambdas.
     *
     * @param leftValue Function to apply if this instance contains "Left" value.
     * @param rightValue Function to apply if this instance contains "Right" value.
     * @param <A1> "Left" value's target type.
     * @param <B1> "Right" value's target type.
     * @return New instance of "Either" with transformed value.
     */
    @NonNull
    @Contract(pure = true)
    public <A1, B1> Either<A1, B1> mapBoth(
        @NonNull Function<A, A1> leftValue,
        @NonNull Function<B, B1> rightValue
    ) {
        // Always builds a new instance, even though only one of the functions is applied.
        if (type == Type.LEFT) {
            return Either.left(leftValue.apply(getLeft()));
        } else {
            return Either.right(rightValue.apply(getRight()));
        }
    }

    /**
     * Transform "Left" value. If this instance contains "Right" value it will be returned as-is.
     * <p>
     * > [!CAUTION]
     * > Please note that this method will NOT catch any exceptions neither in "Left" value nor in
     * > transform lambda.
     *
     * @param transform Leftward transform function.
     * @param <A1> "Left" value target type.
     * @return New instance of same type ("Left" or "Right") with transformed value if instance
     * contains "Left".
     */
    @NonNull
    @Contract(pure = true)
    public <A1> Either<A1, B> mapLeft(@NonNull Function<A, A1> transform) {
        if (type == Type.LEFT) {
            return Either.left(transform.apply(getLeft()));
        } else {
            // A Right is returned unchanged, not copied. The cast only changes the compile-time
            // Left type.
            return (Either<A1, B>) this;
        }
    }

    /**
     * Transform "Right" value. If this instance contains "Left" value it will be returned as-is.
     * <p>
     * > [!CAUTION]
     * > Please note that this method will NOT catch any exceptions neither in "Right" value nor in
     * > transform lambda.
     *
     * @param transform Rightward transform function.
     * @param <B1> "Right" value target type.
     * @return New instance of same type ("Left" or "Right") with transformed value if instance
     * contains "Right".
     */
    @NonNull
    @Contract(pure = true)
    public <B1> Either<A, B1> mapRight(@NonNull Function<B, B1> transform) {
        if (type == Type.RIGHT) {
            return Either.right(transform.apply(getRight()));
        } else {
            // A Left passes through unchanged, so in a chain of mapRight calls the first error
            // reaches the end.
            return (Either<A, B1>) this;
        }
    }

    /**
     * Swap values, i.e. "Left" value becomes "Right" while "Right" value becomes "Left".
     *
     * @return Swapped "Either" instance.
     */
    @NonNull
    @Contract(pure = true)
    public Either<B, A> swap() {
        // Swapping twice gives an instance equal to the original.
        if (type == Type.LEFT) {
            return Either.right(getLeft());
        } else {
            return Either.left(getRight());
        }
    }

    @Override
    @NonNull
    public String toString() {
        // For example, a Right holding "x" prints as Either.right(x).
        return (type == Type.LEFT ? "Either.left(" : "Either.right(") + value + ")";
    }

    /**
     * Do a void function on a value, i.e. a consumer.
     * <p>
     * > [!CAUTION]
     * > Please note that this method will NOT catch any exceptions neither in value nor in both
     * > consumer lambdas.
     *
     * @param leftValue Left value consumer lambda (used if this instance contains "Left" value).
     * @param rightValue Right value consumer lambda (used if this instance contains "Right" value).
     */
    @SuppressLint("MissingPermission")
    public void voidFold(
        @NonNull Consumer<? super A> leftValue,
        @NonNull Consumer<? super B> rightValue
    ) {
        // Exactly one consumer runs, chosen by the tag.
        if (type == Type.LEFT) {
            leftValue.accept(getLeft());
        } else {
            rightValue.accept(getRight());
        }
    }
}
