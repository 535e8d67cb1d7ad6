/*
 * Turns an authentication config into a pending authentication result. createAuthenticator checks
 * the config type and builds one of six Privonor authenticators, each given the caller's JWTCache.
 * authenticate then runs that authenticator and pairs the token it yields with the authenticator
 * itself inside an AuthPayload. A config that cannot be handled does not throw; it yields an
 * already completed future whose Left holds a BillingResult.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;

final class AuthenticatorFactory
{
    @NonNull
    public static CompletableFuture<Either<BillingResult, AuthPayload>> authenticate(
        @NonNull IAuthentication config,
        @NonNull Context context,
        @NonNull ThreadPool threadPool,
        @NonNull JWTCache validJWTCache
    ) {
        // Creation errors are turned into a BillingResult, so both fold branches return the same
        // future type.
        return createAuthenticator(config, validJWTCache)
        .fold(
            error -> {
                return FutureUtils.completedAsLeft(error.toBillingResult());
            },
            authenticator -> {
                // The token is mapped into an AuthPayload together with the authenticator that
                // produced it, on the pool's executor service.
                return FutureUtils.mapRight(
                    authenticator.authenticate(context, threadPool),
                    token -> AuthPayload.forNewToken(new AuthenticatorWithToken(token, authenticator)),
                    threadPool.getExecutorService());
            });
    }

    @NonNull
    private static Either<Error, IAuthenticator> createAuthenticator(
        @NonNull IAuthentication config,
        @NonNull JWTCache validJWTCache
    ) {
        // Only Privonor authentication configs are supported. Any other IAuthentication yields Left.
        return Either.ofBoolean(
            config instanceof Config.Integration.Privonor.Authentication,
            () -> Error.of("Failed to create an authenticator for an unknown configuration"),
            () -> {
                // The cast depends on the instanceof test above having passed.
                return createAuthenticatorForPrivonor(((Config.Integration.Privonor.Authentication)config), validJWTCache);
            });
    }

    @NonNull
    private static IAuthenticator createAuthenticatorForPrivonor(
        @NonNull Config.Integration.Privonor.Authentication config,
        @NonNull JWTCache validJWTCache
    ) {
        // The fold takes six lambdas, each building a different authenticator, and every one
        // receives the same JWTCache passed into authenticate.
        return config.fold(
            config_ -> {
                return new AuthenticatorPrivonorWithDeviceId(config_, validJWTCache);
            },
            config_ -> {
                return new AuthenticatorPrivonorWithJWT(config_, validJWTCache);
            },
            config_ -> {
                return new AuthenticatorPrivonorWithAutoJWT(config_, validJWTCache);
            },
            config_ -> {
                return new AuthenticatorPrivonorWithWidget(config_, validJWTCache);
            },
            config_ -> {
                return new AuthenticatorPrivonorSocialWithOAuth2(config_, validJWTCache);
            },
            config_ -> {
                return new AuthenticatorPrivonorSocial(config_, validJWTCache);
            });
    }
}
