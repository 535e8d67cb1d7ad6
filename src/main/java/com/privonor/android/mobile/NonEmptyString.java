/*
 * Wraps a String that holds at least one character, with factories that return Either, Optional or
 * Maybe, and joining methods that keep that guarantee.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;
import java.util.function.Supplier;

final class NonEmptyString {
    @NonNull
    public static Either<Error, NonEmptyString> of(@Nullable String string, @NonNull Supplier<Error> error) {
        // Null or empty input becomes a Left from the error supplier; otherwise the result is a
        // Right wrapping the string.
        return Either.ofOptional(
            Optional.ofNullable(string)
                .filter(str -> !TextUtils.isEmpty(str))
                .map(NonEmptyString::new),
            error
        );
    }

    @NonNull
    public static NonEmptyString of(char first, @Nullable String string) {
        // The leading char alone guarantees a non-empty result, so string needs no check.
        return new NonEmptyString(first + string);
    }

    @NonNull
    public static Optional<NonEmptyString> of(@Nullable String string) {
        return Optional.ofNullable(string)
            .filter(str -> !TextUtils.isEmpty(str))
            .map(NonEmptyString::new);
    }

    @NonNull
    static Maybe<NonEmptyString> maybeOf(@Nullable String string) {
        // Wraps the text only when StringUtils.isNonEmpty accepts it; null gives none.
        return Maybe.ofNullable(string)
            .flatMap(v -> Maybe.when(StringUtils.isNonEmpty(v), () -> new NonEmptyString(v)));
    }

    @NonNull
    private final String string;

    private NonEmptyString(@NonNull String string) {
        this.string = string;
    }

    @NonNull
    public NonEmptyString concat(@NonNull NonEmptyString other) {
        // Two non-empty strings joined together are non-empty, so no check is needed.
        return new NonEmptyString(string.concat(other.string));
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // A null argument fails the instanceof test and gives false.
        if (!(obj instanceof NonEmptyString)) return false;
        final var other = (NonEmptyString) obj;
        return this.string.equals(other.string);
    }

    @NonNull
    public String getString() {
        return string;
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }

    @NonNull
    public NonEmptyString join(@NonNull NonEmptyString other, @NonNull String sep) {
        // The result is this string, then sep, then other's string. For example, "a" with
        // other "c" and sep "-" gives "a-c".
        return new NonEmptyString(string.concat(sep).concat(other.string));
    }

    @Override
    @NonNull
    public String toString() {
        return getString();
    }
}
