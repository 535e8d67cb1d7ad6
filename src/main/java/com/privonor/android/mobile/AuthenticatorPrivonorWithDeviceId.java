/*
 * Authenticates through the XLogin library's device-ID flow and bridges its callback into a
 * CompletableFuture. The login configuration is built once from the OAuth2 settings in the
 * constructor, but XLogin is initialised with it on every authenticate call before the flow
 * starts. Success completes the future through the inherited helper for the current auth token.
 * Failures reported by the callback, and exceptions thrown while starting, complete it with a
 * billing result.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.AuthViaDeviceIdCallback;

import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithDeviceId extends IAuthenticatorPrivonorWithOAuth2 {

    @NonNull private final LoginConfig loginConfig;
    @NonNull private final Config.Integration.Privonor.Authentication.ForOAuth2 forOAuth2;

    @Override
    @NonNull
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(
        @NonNull final Context context,
        @NonNull final ThreadPool threadPool
    ) {
        // Created up front so that the callback, the catch block and the caller all share one
        // future; it is returned before the flow finishes.
        final CompletableFuture<Either<BillingResult, AuthToken>> future = new CompletableFuture<>();
        try {
            final StartStopWatch startStopWatch = new StartStopWatch();
            XLogin.init(context, loginConfig);
            startStopWatch.stop(false, "Initialized XLogin", s -> Logger.debug(s));
            XLogin.authenticateViaDeviceId(
                new AuthViaDeviceIdCallback() {
                    @Override
                    public void onSuccess() {
                        Logger.verbose("Privonor authentication with device ID has completed");
                        completeFutureForCurrentAuthToken(future);
                    }

                    @Override
                    public void onError(
                        @Nullable final Throwable throwable,
                        @Nullable final String errorMessage
                    ) {
                        // The throwable may be null; it is passed to the recoverability classifier
                        // along with the library's message.
                        final Error error = Error.of(Recoverability.classifyThrowable(throwable), "Privonor authentication with device ID has failed ('%s')", errorMessage);
                        Logger.errorD(error);
                        FutureUtils.completeAsLeft(future, error.toBillingResult());
                    }
                },
                null
            );
            startStopWatch.stop("Started XLogin authentication", s -> Logger.debug(s));
            return future;
        } catch (final Exception e) {
            completeFutureForError(future, "Failed to authenticate", e);
            return future;
        }
    }

    @NonNull
    @Override
    public LoginUuid getLoginUuid() {
        return forOAuth2.getLoginUuid();
    }

    @NonNull
    @Override
    public OAuth2ClientId getOAuth2ClientId() {
        return forOAuth2.getOAuth2ClientId();
    }

    @Override
    public boolean isSocialClaimsDecayAllowed() {
        return forOAuth2.isSocialClaimsDecayAllowed();
    }

    AuthenticatorPrivonorWithDeviceId(@NonNull final Config.Integration.Privonor.Authentication.ForOAuth2 forOAuth2, @NonNull final JWTCache jwtCache) {
        super(jwtCache);
        this.forOAuth2 = forOAuth2;
        loginConfig = AuthUtilsPrivonor.buildLoginConfig(forOAuth2);
    }
}
