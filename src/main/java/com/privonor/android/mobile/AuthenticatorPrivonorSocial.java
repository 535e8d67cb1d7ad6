/*
 * Authenticates by sending a social provider's access token, together with the login UUID, to the
 * server and taking the token from the returned login info. Authentication and refresh both run
 * this same exchange. No refresh token is ever offered, so a token is renewed only by repeating
 * the exchange.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** Exchanges a social provider access token for a login token. */
final class AuthenticatorPrivonorSocial extends IAuthenticator {
    @NonNull private final LoginUuid loginUuid;
    @NonNull private final LoginUtils.SocialProvider socialProvider;
    @NonNull private final String socialAccessToken;

    AuthenticatorPrivonorSocial(
            @NonNull Config.Integration.Privonor.Authentication.ForSocial config,
            @NonNull JWTCache jwtCache
    ) {
        super(jwtCache);
        this.loginUuid = config.getLoginUuid();
        this.socialProvider = config.getSocialProvider();
        this.socialAccessToken = config.getSocialAccessToken();
    }

    /**
     * Server errors become billing results through Error.toBillingResult; the request and both
     * mappings use the thread pool's executor.
     */
    @NonNull
    private CompletableFuture<Either<BillingResult, AuthToken>> authImpl(@NonNull ThreadPool threadPool) {
        return FutureUtils
                .mapBoth(
                        Server.socialAccessTokenToLoginInfoAsync(
                                socialProvider, socialAccessToken, loginUuid, threadPool.getExecutorService()
                        ),
                        Error::toBillingResult,
                        LoginInfo::getToken,
                        threadPool.getExecutorService()
                );
    }


    @Override
    @NonNull
    public Optional<AuthRefreshToken> allowsAuthTokenRefresh(@NonNull AuthToken token) {
        return Optional.empty();
    }


    @Override
    @NonNull
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(
            @NonNull Context context,
            @NonNull ThreadPool threadPool
    ) {
        return authImpl(threadPool);
    }


    @Override
    @NonNull public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
            @NonNull AuthRefreshToken refreshToken,
            @NonNull Context context,
            @NonNull ThreadPool threadPool
    ) {
         // The refresh token is ignored; the stored social access token is exchanged again.
         return authImpl(threadPool);
    }
}
