/*
 * Wraps an external transaction ID string that is never null or empty. create returns a Left for
 * either case and otherwise wraps the value unchanged, which toString returns as-is.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

/**
 * ID of a transaction from an external source / service.
 */
final class ExternalTransactionId {
    @NonNull
    private final String value;

    private ExternalTransactionId(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public static Either<Error, ExternalTransactionId> create(@Nullable String value) {
        // TextUtils.isEmpty rejects ""; ofNullable has already turned null into an empty Optional.
        return Either.ofOptional(
            Optional.ofNullable(value)
                .filter(v -> !TextUtils.isEmpty(v))
                .map(ExternalTransactionId::new),
            () -> Error.of("Invalid external transaction ID string")
        );
    }

    @Override
    @NonNull
    public String toString() {
        return value;
    }
}
