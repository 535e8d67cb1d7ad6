/*
 * Wraps an authenticator-with-token value and tags it with one of two types, WithNewToken or
 * WithOldToken, each created by its own static factory. Neither subclass adds state, so callers
 * can tell them apart only by type. The wrapped value is public and final, so it cannot be
 * replaced after construction.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

abstract class AuthPayload {
    @NonNull public final AuthenticatorWithToken authenticatorWithToken;

    protected AuthPayload(@NonNull AuthenticatorWithToken authenticatorWithToken) {
        this.authenticatorWithToken = authenticatorWithToken;
    }

    @NonNull
    public static WithNewToken forNewToken(@NonNull AuthenticatorWithToken authenticatorWithToken) {
        return new WithNewToken(authenticatorWithToken);
    }

    @NonNull
    public static WithOldToken forOldToken(@NonNull AuthenticatorWithToken authenticatorWithToken) {
        return new WithOldToken(authenticatorWithToken);
    }


    final static class WithNewToken extends AuthPayload {
        public WithNewToken(@NonNull AuthenticatorWithToken authenticatorWithToken) {
            super(authenticatorWithToken);
        }
    }


    final static class WithOldToken extends AuthPayload {
        public WithOldToken(@NonNull AuthenticatorWithToken authenticatorWithToken) {
            super(authenticatorWithToken);
        }
    }
}
