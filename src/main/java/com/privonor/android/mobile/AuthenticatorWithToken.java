/*
 * Pairs an authentication token with the authenticator that issued it, so that a later
 * reauthenticate call can keep, refresh or replace the token through that same authenticator. The
 * call yields an AuthPayload that tells the old token apart from a new one. A new token is wrapped
 * again with the same authenticator, so the pairing carries over into the next round.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;

/**
 * An authentication token together with the authenticator that produced it.
 */
final class AuthenticatorWithToken {
    @NonNull
    final AuthToken authToken;
    @NonNull
    private final IAuthenticator authenticator;

    AuthenticatorWithToken(@NonNull final AuthToken authToken, @NonNull final IAuthenticator authenticator) {
        this.authToken = authToken;
        this.authenticator = authenticator;
    }

    /**
     * Keeps the token while it has not expired; otherwise refreshes it when the authenticator
     * allows a refresh, or authenticates anew.
     */
    @NonNull
    CompletableFuture<Either<BillingResult, AuthPayload>> reauthenticate(
            @NonNull final Context context,
            @NonNull final ThreadPool threadPool) {
        // The expiry check goes first: authenticators may record why the token expired there.
        if (!authenticator.hasAuthTokenExpired(authToken)) {
            return FutureUtils.completedAsRight(AuthPayload.forOldToken(this));
        }
        // allowsAuthTokenRefresh yields an optional refresh token. When one is present the refresh
        // path runs; otherwise a full authentication runs.
        final CompletableFuture<Either<BillingResult, AuthToken>> tokenFuture = authenticator
                .allowsAuthTokenRefresh(authToken)
                .map(refreshToken -> authenticator.refreshAuthToken(refreshToken, context, threadPool))
                .orElseGet(() -> authenticator.authenticate(context, threadPool));
        // A token obtained by either path is paired with the same authenticator, and the mapping
        // runs on the thread pool's executor.
        return FutureUtils.mapRight(
                tokenFuture,
                token -> AuthPayload.forNewToken(new AuthenticatorWithToken(token, authenticator)),
                threadPool.getExecutorService());
    }
}
