/*
 * Runs Privonor Login authentication on the main thread and reports an Either holding an Error or
 * a LoginInfo to the caller's callback, which is also posted to the main thread. start and
 * refreshToken both wait on a CompletableFuture that the scheduled work completes. refreshToken
 * loads the stored tokens into XLogin and asks it to refresh, and when asked to it falls back to
 * startInternal on failure. startInternal initializes XLogin and, for the silent modes, tries the
 * current token first. Otherwise it opens ProxyActivity, whose opened and closed callbacks start
 * and then finish the widget flow. Every success result is read back through
 * makeResultForCurrentToken.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * A helper class for performing authentication via the Privonor Login widget.
 */
public final class LoginPrivonorWidget {

    /**
     * Specifies the way in which the authentication through the Privonor Login widget will be carried out.
     */
    public enum OpenMode {
        /**
         * Silent - attempt to log in silently, no user input will be required if the login information is present
         * and valid.
         *
         * @implNote On Android, opening the proxy activity will be skipped entirely, the logic will be performed
         *  on the host activity.
         */
        Silent,
        /**
         * Silent with interactive fallback - first, attempt to log in silently, if the login information is valid
         * then no user input will be required. If the silent authorization cannot be performed for any reason, then
         * the authentication widget will be opened and user will have to perform the interaction
         * with the widget to authenticate.
         */
        SilentWithInteractiveFallback,
        /**
         * Interactive - the authentication procedure will always open the user authentication window.
         */
        Interactive
    }

    /**
     * Arguments of the authentication procedure through the Privonor Login widget.
     */
    public static final class Args {
        @NonNull
        private final LoginUuid loginUuid;
        @NonNull
        private final OAuth2ClientId oauth2ClientId;
        @Nullable
        private final LocaleInfo locale;
        @NonNull
        private final OpenMode openMode;

        /**
         * Defaults to no locale and the SilentWithInteractiveFallback mode.
         */
        public Args(@NonNull LoginUuid loginUuid, @NonNull OAuth2ClientId oauth2ClientId) {
            this(loginUuid, oauth2ClientId, null, OpenMode.SilentWithInteractiveFallback);
        }

        /**
         * Values are stored as given and never change afterwards; each with* method below returns
         * a new instance that differs in one field.
         */
        public Args(
            @NonNull LoginUuid loginUuid,
            @NonNull OAuth2ClientId oauth2ClientId,
            @Nullable LocaleInfo locale,
            @NonNull OpenMode openMode
        ) {
            this.loginUuid = loginUuid;
            this.oauth2ClientId = oauth2ClientId;
            this.locale = locale;
            this.openMode = openMode;
        }

        /**
         * A locale for the authentication widget, or null if none was given.
         */
        @Nullable
        public LocaleInfo getLocale() {
            return locale;
        }

        /**
         * A unique identifier of the login project.
         */
        @NonNull
        public LoginUuid getLoginUuid() {
            return loginUuid;
        }

        /**
         * OAuth 2.0 client identifier of the application.
         */
        @NonNull
        public OAuth2ClientId getOAuth2ClientId() {
            return oauth2ClientId;
        }

        /**
         * The behavior of the authentication procedure.
         */
        @NonNull
        public OpenMode getOpenMode() {
            return openMode;
        }

        /**
         * Only the login UUID and client ID go into the config, while locale and open mode are
         * applied later by startInternal; both flows pass this config to XLogin.init.
         */
        @NonNull
        LoginConfig toLoginConfig() {
            return AuthUtilsPrivonor.buildLoginConfig(loginUuid, oauth2ClientId);
        }

        @NonNull
        public Args withLocale(@Nullable LocaleInfo locale) {
            // For example, args.withLocale(x) keeps the UUID, client ID and open mode of args, and
            // passing null clears the locale.
            return new Args(getLoginUuid(), getOAuth2ClientId(), locale, getOpenMode());
        }

        @NonNull
        public Args withLoginUuid(@NonNull LoginUuid loginUuid) {
            return new Args(loginUuid, getOAuth2ClientId(), getLocale(), getOpenMode());
        }

        @NonNull
        public Args withOAuth2ClientId(@NonNull OAuth2ClientId oauth2ClientId) {
            return new Args(getLoginUuid(), oauth2ClientId, getLocale(), getOpenMode());
        }

        @NonNull
        public Args withOpenMode(@NonNull OpenMode openMode) {
            return new Args(getLoginUuid(), getOAuth2ClientId(), getLocale(), openMode);
        }
    }

    /**
     * Create an instance of login info for the present token and refresh token.
     */
    @NonNull
    static Either<Error, LoginInfo> makeResultForCurrentToken() {
        // Left when AuthUtilsPrivonor has no current token; otherwise Right with that token and
        // the current refresh token, or null for the refresh token if none is stored. It reads
        // stored state at call time, which is why the success callbacks call it only after XLogin
        // reports success.
        return Either.ofOptional(
            AuthUtilsPrivonor.getCurrentToken(),
            () -> Error.of("Authentication token is invalid")
        ).mapRight(token -> LoginInfo.create(token, AuthUtilsPrivonor.getCurrentRefreshToken().orElse(null)));
    }

    /**
     * Perform a manual refresh of the login token (without utilizing the silent login mechanism,
     * instead the previously obtained refresh token is used).
     */
    @AnyThread
    public static void refreshToken(
        @NonNull LoginInfo loginInfo,
        @NonNull Context context,
        @NonNull Args args,
        boolean fallbackToStart,
        @NonNull Consumer<Either<Error, LoginInfo>> callback
    ) {
        // Completed by whichever branch of the scheduled work below ends the attempt, possibly
        // later from an XLogin callback; its outcome then decides whether the start flow runs.
        final var future = new CompletableFuture<Either<Error, LoginInfo>>();

        // All XLogin work happens on the main thread; the first lambda runs when the LoginInfo
        // carries a refresh token, and the second fails at once when it does not.
        MainThreadScheduler.schedule(() -> OptionalUtils.voidFold(
            loginInfo.getRefreshToken(),
            refreshToken -> {
                final var sw = new StartStopWatch();
                try {
                    // Initialization comes first, ahead of setTokenData and canRefreshToken below.
                    XLogin.init(context, args.toLoginConfig());
                    sw.stop(false, "[RefreshToken] Initialized XLogin", Logger::debug);

                    final var token = loginInfo.getToken().getValue();
                    // Expiry is chosen in order: the token's custom expiry time, else the expiry
                    // decoded from the token as a JWT, else the current time, then converted to
                    // epoch seconds. A token with no custom expiry whose JWT fails to parse is
                    // therefore sent as expiring now.
                    final long expiryTime = OptionalUtils
                        .or(
                            token.getCustomExpiryTime(),
                            () -> DecodedJWT
                                .parse(token.toString())
                                .asRight()
                                .flatMap(DecodedJWT::getExpiryTime)
                        )
                        .orElse(ExpiryTime.now())
                        .toEpochSecs();

                    Logger.debug(
                        "[RefreshToken] Updating token data (expiryTime=%d)",
                        expiryTime
                    );
                    // Loads this LoginInfo's access token, refresh token and expiry into XLogin
                    // before the refresh check below.
                    XLogin.setTokenData(
                        token.toString(),
                        refreshToken.getValue().toString(),
                        expiryTime
                    );
                    // When XLogin rejects the loaded data, the future fails without a refresh
                    // call, and that failure can still trigger the start fallback.
                    if (XLogin.canRefreshToken()) {
                        XLogin.refreshToken(new RefreshTokenCallback() {
                            @Override
                            public void onError(@Nullable Throwable error, @Nullable String message) {
                                // The throwable is classified for recoverability, and XLogin's
                                // message, which may be null, is embedded in the error text.
                                final var thisError = Error.of(
                                    Recoverability.classifyThrowable(error),
                                    "Received a failure callback from Privonor:\n%s",
                                    message
                                );
                                Logger.error(thisError.withPrefix("[RefreshToken]"));
                                FutureUtils.completeAsLeft(future, thisError);
                            }

                            @Override
                            public void onSuccess() {
                                Logger.debug("[RefreshToken] Received a success callback from Privonor");
                                // The new tokens are read back from storage, so this can still be
                                // Left if no current token is present.
                                future.complete(LoginPrivonorWidget.makeResultForCurrentToken());
                            }
                        });
                    } else {
                        FutureUtils.completeAsError(future, "The login token cannot be refreshed due to the invalid refresh data");
                    }
                } catch (Exception error) {
                    // Any exception from initialization, token parsing or the XLogin calls becomes
                    // an error result instead of escaping the main-thread task.
                    Logger.errorD("Failed to refresh the login token", error);
                    FutureUtils.completeAsError(future, "Failed to refresh the login token", error);
                }
            },
            () -> FutureUtils.completeAsError(future, "A valid refresh token is required to be able to refresh the login token"))
        );

        // A Left result is replaced by the full start flow when fallbackToStart is true, using
        // args' open mode. For example, a missing refresh token with the default mode may still
        // succeed silently from the current token or open the widget. The final result is posted
        // to the main thread before the callback runs.
        FutureUtils.ifCompleted(FutureUtils.flatMapLeft(
            future,
            error -> fallbackToStart
                ? startInternal(context, args)
                : FutureUtils.completedAsLeft(error)
        ), result -> MainThreadScheduler.schedule(() -> callback.accept(result)));
    }

    /**
     * Start authentication via the Privonor Login widget.
     */
    @AnyThread
    public static void start(@NonNull Context context, @NonNull Args args, @NonNull Consumer<Either<Error, LoginInfo>> callback) {
        // The callback goes through MainThreadScheduler, so it arrives on the main thread.
        FutureUtils.ifCompleted(
            startInternal(context, args),
            result -> MainThreadScheduler.schedule(() -> callback.accept(result))
        );
    }

    /**
     * Returns at once with a pending future that the main-thread work below completes.
     */
    @AnyThread
    @NonNull
    static CompletableFuture<Either<Error, LoginInfo>> startInternal(@NonNull Context context, @NonNull Args args) {
        final var future = new CompletableFuture<Either<Error, LoginInfo>>();

        MainThreadScheduler.schedule(() -> {
            final var sw = new StartStopWatch();
            // The widget needs a real Activity to host ProxyActivity; any other Context ends the
            // attempt with an error.
            if (context instanceof Activity) {
                try {
                    final var activity = (Activity) context;
                    XLogin.init(context, args.toLoginConfig());
                    sw.stop(false, "Initialized XLogin", Logger::debug);

                    // Starts as true so that Interactive mode skips the stored-token check
                    // entirely.
                    boolean shouldOpenWidget = true;
                    if ((args.getOpenMode() == OpenMode.Silent) ||
                        (args.getOpenMode() == OpenMode.SilentWithInteractiveFallback)) {
                        // The silent attempt succeeds only if a current token is stored, and that
                        // token becomes the result without opening any UI.
                        final var silentResult = makeResultForCurrentToken().asRight();
                        if (silentResult.isPresent()) {
                            FutureUtils.completeAsRight(future, silentResult.get());
                            shouldOpenWidget = false;
                        } else {
                            // Only the fallback mode may continue with the interactive widget
                            shouldOpenWidget = args.getOpenMode() == OpenMode.SilentWithInteractiveFallback;
                            if (!shouldOpenWidget) {
                                FutureUtils.completeAsError(
                                    future,
                                    "Were unable to login silently as no valid login information was present"
                                );
                            }
                        }
                    }

                    if (shouldOpenWidget) {
                        // ProxyActivity reports opened first, where the widget is started on the
                        // proxy activity. It reports closed later, where its activity result is
                        // handed to XLogin to finish authentication.
                        ProxyActivity.open(activity, new ProxyActivity.IListener() {
                            @Override
                            public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
                                sw.stop(false, "Closed the authentication widget's proxy activity", Logger::debug);
                                // A null result means the proxy closed without an activity result
                                // to pass on, so authentication cannot be finished.
                                if (result != null) {
                                    // finishAuth is given the host activity, not the proxy,
                                    // together with the proxy's request code, result code and
                                    // data.
                                    XLogin.finishAuthWithPrivonorWidget(
                                        activity,
                                        result.getRequestCode(),
                                        result.getCode(),
                                        result.getData(),
                                        new FinishPrivonorWidgetAuthCallback() {
                                            @Override
                                            public void onAuthCancelled() {
                                                Logger.verbose("Authentication via the widget has been canceled.");
                                                sw.stop(false, "Authentication widget cancelled", Logger::debug);
                                                FutureUtils.completeAsError(
                                                    future,
                                                    "Authentication using the widget has been canceled."
                                                );
                                            }

                                            @Override
                                            public void onAuthError(@Nullable Throwable error, @Nullable String errorMessage) {
                                                sw.stop(false, "Authentication widget failed", Logger::debug);
                                                FutureUtils.completeAsError(
                                                    future,
                                                    String.format(Locale.getDefault(), "Authentication using the widget has failed (%s).", errorMessage),
                                                    error
                                                );
                                            }

                                            @Override
                                            public void onAuthSuccess() {
                                                Logger.verbose("Authentication using the widget has been successful.");
                                                sw.stop(false, "Authentication widget succeeded", Logger::debug);
                                                // As in the refresh path, the result is read back
                                                // from the stored token.
                                                future.complete(makeResultForCurrentToken());
                                            }
                                        }
                                    );
                                } else {
                                    FutureUtils.completeAsError(future, "Privonor Login activity closed unexpectedly.");
                                }
                            }

                            @Override
                            public void onProxyActivityOpened(@NonNull Activity proxyActivity) {
                                sw.stop(false, "Opened a proxy activity for authentication widget", Logger::debug);
                                // The locale is passed in its string form, or as null when Args
                                // has none.
                                XLogin.startAuthWithPrivonorWidget(proxyActivity, new StartPrivonorWidgetAuthCallback() {
                                    @Override
                                    public void onAuthStarted() {
                                        // Opening the widget does not complete the future; the
                                        // result comes when the proxy activity closes.
                                        Logger.verbose("Authentication widget has been successfully opened.");
                                        sw.stop(false, "Opened an authentication widget", Logger::debug);
                                    }

                                    @Override
                                    public void onError(@Nullable Throwable error, @Nullable String errorMessage) {
                                        // A failure to open the widget ends the attempt here with
                                        // XLogin's message and throwable.
                                        FutureUtils.completeAsError(
                                            future,
                                            String.format(Locale.getDefault(), "Failed to open authentication widget (%s)", errorMessage),
                                            error
                                        );
                                    }
                                }, Optional
                                    .ofNullable(args.getLocale())
                                    .map(LocaleInfo::toString)
                                    .orElse(null)
                                );
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Exceptions from XLogin.init or from opening the proxy activity are turned
                    // into an error result.
                    Logger.errorD("Failed to start a proxy activity for the authentication widget.", ex);
                    FutureUtils.completeAsError(future, "Failed to start a proxy activity for the authentication widget.", ex);
                }
            } else {
                Logger.errorD("Failed to open the authentication widget due to the passed context not being a valid activity.");
                FutureUtils.completeAsError(future,
                    "Failed to open the authentication widget due to the passed context not being a valid activity.");
            }
        });

        return future;
    }
}
