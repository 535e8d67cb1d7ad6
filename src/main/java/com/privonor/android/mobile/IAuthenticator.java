package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Base class for authenticators. It owns the JWT cache that subclasses use when they decode or
 * check tokens.
 */
abstract class IAuthenticator {

    /**
     * Checks if the provided authentication token has expired according to internal rules of the
     * authenticator implementation. This method doesn't take refresh tokens into account, but one
     * can obtain it with {@link #allowsAuthTokenRefresh(AuthToken)} which in turn expects
     * an authentication token.
     *
     * @param authToken An auth token to check expiration of.
     * @return true - if token has expired, false - if still is valid.
     */
    public boolean hasAuthTokenExpired(@NonNull AuthToken authToken) {
        // Expiry is judged on the token value alone, using the shared cache, so refresh tokens
        // play no part in this check.
        return authToken.getValue().isExpired(getJWTCache());
    }

    /**
     * Checks if the provided authentication token's expiration can be resolved by refreshing the
     * token with {@link #refreshAuthToken(AuthRefreshToken, Context, ThreadPool)}.
     *
     * @param authToken An authentication token to verify whether it has been refreshed or not.
     * @return Some refresh token if the provided auth token is allows a refresh.
     */
    @NonNull
    public abstract Optional<AuthRefreshToken> allowsAuthTokenRefresh(@NonNull AuthToken authToken);

    /**
     * Initiates an authentication to obtain a new authentication token for further usage.
     *
     * @param context An application context.
     * @param threadPool A background thread pool to perform execution in a background thread.
     * @return An authentication token wrapped into a future object.
     */
    @NonNull
    public abstract CompletableFuture<Either<BillingResult, AuthToken>> authenticate(@NonNull Context context, @NonNull ThreadPool threadPool);

    /**
     * Refresh an authentication token for further usage.
     *
     * @param refreshToken A refresh token to refresh the authentication token with.
     * @param context An application context.
     * @param threadPool A background thread pool to perform execution in a background thread.
     * @return An authentication token wrapped into a future object.
     */
    @NonNull
    public abstract CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(@NonNull AuthRefreshToken refreshToken, @NonNull Context context, @NonNull ThreadPool threadPool);

    /**
     * Set once in the constructor and never replaced, so every expiry check and decode goes
     * through the same cache.
     */
    @NonNull
    private final JWTCache jwtCache;

    protected IAuthenticator(@NonNull JWTCache jwtCache) {
        this.jwtCache = jwtCache;
    }

    @NonNull
    protected JWTCache getJWTCache() {
        return jwtCache;
    }

}
