/*
 * Obtains an auth token by asking the server for a JWT on behalf of a device identity that is
 * created on first use and then reused. authenticate and refreshAuthToken run the same request, so
 * a refresh ignores the given refresh token and fetches a fresh JWT. The identity lives in a
 * nested holder that creates it lazily under a lock, so concurrent callers share one identity. A
 * failed creation is not stored, so it is retried on the next call.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithAutoJWT extends IAuthenticator {

    @NonNull private final LoginUuid loginUuid;
    @NonNull private final IdentityHolder identityHolder;
    private final boolean forceLogoutExistingJWTs;

    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(
        @NonNull final Context context,
        @NonNull final ThreadPool threadPool
    ) {
        return authenticateImpl(context, threadPool);
    }

    @Override
    @NonNull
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
        return authenticateImpl(context, threadPool);
    }

    AuthenticatorPrivonorWithAutoJWT(@NonNull final Config.Integration.Privonor.Authentication.ForAutoJWT params, @NonNull final JWTCache jwtCache) {
        super(jwtCache);
        loginUuid = params.getLoginUuid();
        forceLogoutExistingJWTs = params.isForceLogoutExistingJWTs();
        identityHolder = new IdentityHolder(params.getDeviceIdGenerationMethod());
    }

    @NonNull
    private CompletableFuture<Either<BillingResult, AuthToken>> authenticateImpl(@NonNull final Context context, @NonNull final ThreadPool threadPool) {
        // The identity lookup is synchronous, so its Either is wrapped in a completed future. A
        // Left skips the server request and is then mapped to a BillingResult, while a returned
        // JWT is converted to an auth token.
        return FutureUtils.mapBoth(
            FutureUtils.flatMapRight(
                CompletableFuture.completedFuture(identityHolder.getIdentity(context)),
                identity -> Server.requestJWTAsync(
                    identity, loginUuid, forceLogoutExistingJWTs, null, threadPool.getExecutorService()
                ),
                threadPool.getExecutorService()
            ),
            Error::toBillingResult,
            JWT::toAuthToken,
            threadPool.getExecutorService()
        );
    }

    private static final class IdentityHolder {

        /**
         * Volatile so that the unlocked fast-path read in getIdentity sees an identity published
         * by another thread.
         */
        @Nullable private volatile RequestJWTIdentity identity;
        @NonNull private final Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod method;

        public IdentityHolder(@NonNull final Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod method) {
            this.method = method;
        }

        @NonNull
        public Either<Error, RequestJWTIdentity> getIdentity(@NonNull final Context context) {
            // Double-checked: the field is read once without locking, then again inside the lock,
            // so only one thread creates the identity.
            final RequestJWTIdentity localIdentity = identity;
            if (localIdentity != null) {
                return Either.right(localIdentity);
            }
            synchronized (this) {
                final RequestJWTIdentity localIdentityAgain = identity;
                if (localIdentityAgain != null) {
                    return Either.right(localIdentityAgain);
                }
                Logger.debug("AutoJWT method: " + method);
                final Either<Error, RequestJWTIdentity> identity = createIdentity(context, method);
                // Only a Right is cached. On a Left the field is set to null, so the next call
                // tries again to create the identity. The local variable shadows the field, hence
                // this.identity.
                this.identity = identity.getRightOr((RequestJWTIdentity) null);
                return identity;
            }
        }

        private static Either<Error, RequestJWTIdentity> createIdentity(
            @NonNull final Context context,
            @NonNull final Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod method
        ) {
            switch (method) {
                case RANDOM_UUID:
                    return RequestJWTIdentity.withUuid();
                case NATIVE_DEVICE_ID:
                    return RequestJWTIdentity.withDeviceId(context);
                // Reached for any method value without a case here, which yields an error rather
                // than an identity.
                default:
                    return Either.left(Error.of("Unknown JWT method: " + method));
            }
        }
    }
}
