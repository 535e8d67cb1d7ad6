/*
 * Wraps a validated client ID. The constructor is private and reached only through parse, so every
 * instance holds a value above zero.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * The OAuth 2.0 client ID of a Privonor login project, a positive integer.
 */
@AnyThread
public final class OAuth2ClientId {
    private final int value;

    private OAuth2ClientId(final int value) {
        this.value = value;
    }

    @NonNull
    public static Either<Error, OAuth2ClientId> parse(final int value) {
        // Zero and negatives give the error: parse(0) is a left, while parse(5) is a right holding
        // 5.
        return Either.ofBoolean(
            value > 0,
            () -> Error.of("Failed to parse OAuth2 client ID."),
            () -> new OAuth2ClientId(value));
    }

    public int toInteger() {
        return value;
    }

    @NonNull
    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
