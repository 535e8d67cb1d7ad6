/*
 * Immutable holder for an access token's TokenValue, built only through of() because the
 * constructor is private.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public final class AuthToken
{
    @NonNull
    private final TokenValue value;

    @NonNull
    public TokenValue getValue() {
        return value;
    }

    /**
     * Wraps the given value unchanged.
     */
    @NonNull
    public static AuthToken of(@NonNull TokenValue value) {
        return new AuthToken(value);
    }

    private AuthToken(@NonNull TokenValue value) {
        this.value = value;
    }
}
