/*
 * Immutable holder for the refresh token's TokenValue, created only through of() because the
 * constructor is private.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public final class AuthRefreshToken
{
    @NonNull
    private final TokenValue value;

    @NonNull
    public TokenValue getValue() {
        return value;
    }

    /**
     * Wraps the given value as is, without checks.
     */
    @NonNull
    public static AuthRefreshToken of(@NonNull TokenValue value) {
        return new AuthRefreshToken(value);
    }

    private AuthRefreshToken(@NonNull TokenValue value) {
        this.value = value;
    }
}
