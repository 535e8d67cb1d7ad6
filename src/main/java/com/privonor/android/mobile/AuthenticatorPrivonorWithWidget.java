/*
 * Authenticates by starting the login widget with arguments fixed at construction, opening
 * silently and falling back to an interactive login when needed. The widget's future is mapped so
 * that an Error becomes a BillingResult and a successful LoginInfo yields its token. The identity
 * getters forward to the widget configuration.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithWidget extends IAuthenticatorPrivonorWithOAuth2 {

    @NonNull private final LoginPrivonorWidget.Args loginArgs;
    @NonNull private final Config.Integration.Privonor.Authentication.ForWidget forWidget;

    @Override
    @NonNull
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(
        @NonNull final Context context,
        @NonNull final ThreadPool threadPool
    ) {
        return FutureUtils.mapBoth(
            LoginPrivonorWidget.startInternal(context, loginArgs),
            Error::toBillingResult,
            LoginInfo::getToken,
            threadPool.getExecutorService()
        );
    }

    @NonNull
    @Override
    public LoginUuid getLoginUuid() {
        return forWidget.getLoginUuid();
    }

    @NonNull
    @Override
    public OAuth2ClientId getOAuth2ClientId() {
        return forWidget.getOAuth2ClientId();
    }

    @Override
    public boolean isSocialClaimsDecayAllowed() {
        return forWidget.isSocialClaimsDecayAllowed();
    }

    AuthenticatorPrivonorWithWidget(@NonNull final Config.Integration.Privonor.Authentication.ForWidget forWidget, @NonNull final JWTCache jwtCache) {
        super(jwtCache);
        this.forWidget = forWidget;
        // An absent locale is passed as null. The arguments are built once and reused by every
        // authenticate call.
        loginArgs = new LoginPrivonorWidget.Args(
            forWidget.getLoginUuid(),
            forWidget.getOAuth2ClientId(),
            forWidget.getLocale().orElse(null),
            LoginPrivonorWidget.OpenMode.SilentWithInteractiveFallback
        );
    }
}
