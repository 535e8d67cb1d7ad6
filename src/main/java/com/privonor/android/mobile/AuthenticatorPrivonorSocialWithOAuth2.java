/*
 * Authenticates by exchanging a social provider's access token, taken from configuration, for
 * login info through an asynchronous server call, then reduces that result to an auth token or a
 * billing-style failure. The provider, token and OAuth2 settings are fixed at construction, so
 * every authenticate call sends the same access token. The identity getters forward to the same
 * configuration object.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorSocialWithOAuth2 extends IAuthenticatorPrivonorWithOAuth2 {

    @NonNull private final LoginUtils.SocialProvider socialProvider;
    @NonNull private final String socialAccessToken;
    @NonNull private final Config.Integration.Privonor.Authentication.ForSocialWithOAuth2 forSocial;

    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(
        @NonNull final Context context,
        @NonNull final ThreadPool threadPool
    ) {
        // Both sides are mapped on the pool's executor: an Error becomes a BillingResult, and a
        // LoginInfo yields its token.
        return FutureUtils.mapBoth(
            Server.socialAccessTokenToLoginInfoAsync(
                socialProvider,
                socialAccessToken,
                forSocial.getOAuth2ClientId(),
                threadPool.getExecutorService()
            ),
            Error::toBillingResult,
            LoginInfo::getToken,
            threadPool.getExecutorService()
        );
    }

    @Override
    @NonNull
    public LoginUuid getLoginUuid() {
        return forSocial.getLoginUuid();
    }

    @NonNull
    @Override
    public OAuth2ClientId getOAuth2ClientId() {
        return forSocial.getOAuth2ClientId();
    }

    @Override
    public boolean isSocialClaimsDecayAllowed() {
        return forSocial.isSocialClaimsDecayAllowed();
    }

    AuthenticatorPrivonorSocialWithOAuth2(
        @NonNull final Config.Integration.Privonor.Authentication.ForSocialWithOAuth2 params,
        @NonNull final JWTCache jwtCache
    ) {
        super(jwtCache);
        forSocial = params;
        socialProvider = params.getSocialProvider();
        socialAccessToken = params.getSocialAccessToken();
    }
}
