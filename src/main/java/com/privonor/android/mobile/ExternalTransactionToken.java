/*
 * Wraps an external transaction token string. create relies on NonEmptyString.of to reject null or
 * empty input, returning a Left in that case, and toString gives back the stored string.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Token of an external transaction from an external source / service.
 */
final class ExternalTransactionToken {
    @NonNull
    private final String value;

    private ExternalTransactionToken(@NonNull String value) {
        this.value = value;
    }

    static Either<Error, ExternalTransactionToken> create(@Nullable String value) {
        return Either.ofOptional(
            NonEmptyString.of(value).map(v -> new ExternalTransactionToken(v.toString())),
            () -> Error.of("Invalid external transaction token string")
        );
    }

    @Override
    @NonNull
    public String toString() {
        return value;
    }
}
