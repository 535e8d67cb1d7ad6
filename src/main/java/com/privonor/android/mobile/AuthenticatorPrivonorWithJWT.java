/*
 * Serves an auth token from a JWT supplied in configuration, which can be replaced by newer JWTs
 * pushed through an optional refresher callback. A pushed JWT is only queued at first.
 * hasAuthTokenExpired reports expiry while one is queued, and the next authenticate call promotes
 * it to the current JWT. No network call is made, and token refresh always fails.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithJWT extends IAuthenticator {

    @NonNull private JWT currentJWT;
    /**
     * Volatile because hasAuthTokenExpired reads it without taking stateLock.
     */
    @Nullable private volatile JWT queuedJWT = null;

    private final Object stateLock = new Object();

    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(
        @NonNull final Context context,
        @NonNull final ThreadPool threadPool
    ) {
        return authenticateImpl();
    }

    @Override
    public boolean hasAuthTokenExpired(@NonNull final AuthToken authToken) {
        // The given token is ignored: any pending queued JWT makes the caller treat its token as
        // expired and authenticate again, which picks up the queued JWT.
        return queuedJWT != null;
    }

    @NonNull
    @Override
    public Optional<AuthRefreshToken> allowsAuthTokenRefresh(@NonNull final AuthToken authToken) {
        return Optional.empty();
    }

    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
        @NonNull final AuthRefreshToken authRefreshToken,
        @NonNull final Context context,
        @NonNull final ThreadPool threadPool
    ) {
        return FutureUtils.completedAsLeft(Error.of("Refreshing JWT token is not supported").toBillingResult(-2));
    }

    AuthenticatorPrivonorWithJWT(@NonNull final Config.Integration.Privonor.Authentication.ForJWT forJWT, @NonNull final JWTCache jwtCache) {
        super(jwtCache);
        currentJWT = forJWT.getJwt();
        if (forJWT.getRefresher() != null) {
            final AuthenticatorPrivonorWithJWT self = this;
            forJWT.getRefresher().getSink().setCallback(newJwt -> {
                synchronized (self.stateLock) {
                    // A JWT with the same token string as the current one is dropped, so
                    // re-sending the current JWT does not signal expiry.
                    if (!currentJWT.getToken().equals(newJwt.getToken())) {
                        queuedJWT = newJwt;
                    }
                }
            });
        }
    }

    private CompletableFuture<Either<BillingResult, AuthToken>> authenticateImpl() {
        synchronized (stateLock) {
            final JWT jwt = queuedJWT;
            if (jwt != null) {
                currentJWT = jwt;
                queuedJWT = null;
                Logger.debug("[AuthenticatorPrivonorWithJWT] Switched to a new JWT token");
            }
        }
        // If no JWT is held, the result is a Left carrying a billing result instead of a token.
        return CompletableFuture.completedFuture(
            Either.ofNullable(
                currentJWT,
                () -> Error.of("JWT required for authentication is missing").toBillingResult()
            ).mapRight(JWT::toAuthToken)
        );
    }
}
