/*
 * Opens web URLs from Android code in two ways. The first openUrl overload builds the URI, checks
 * that some activity handles ACTION_VIEW, and starts it on the main thread. The other overloads go
 * through openUrlInternal, which opens a ProxyActivity over the caller's Activity and launches a
 * CustomTrustedWebActivity inside it. Their CompletableFuture completes when the proxy closes, or
 * earlier on an error. Results and errors are then handed to the caller's consumers on the main
 * thread. QueryParam carries each appended query parameter, and QueryResult wraps the proxy's
 * closing result.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.widget.ImageView;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsSession;

import com.privonor.android.payments.caching.PayStationCache;
import com.privonor.android.payments.ui.utils.CustomTabsHelper;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

final class WebUtils {
    /**
     * Appends the parameters in list order to the parsed URL. Any exception becomes a Left whose
     * message lists the parameters, or "[]" when the list is null.
     */
    @NonNull
    private static Either<Error, Uri> buildUri(@NonNull String url, @Nullable List<QueryParam> queryParams) {
        try {
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            if (queryParams != null) {
                for (QueryParam queryParam : queryParams) {
                    uriBuilder.appendQueryParameter(queryParam.getName(), queryParam.getValue());
                }
            }
            return Either.right(uriBuilder.build());
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to build an URL (url=%s params=%s)", url, queryParamsToString(queryParams).orElse("[]")));
        }
    }

    /**
     * Right means only that the start was scheduled. A later failure of startActivity on the main
     * thread is logged and is not reported to the caller.
     */
    @AnyThread
    @NonNull
    public static Either<Error, Unit> openUrl(@NonNull final Context context, @NonNull String url, @Nullable List<QueryParam> queryParams) {
        return buildUri(url, queryParams)
                .flatMapRight(uri -> {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        Logger.debug(String.format(Locale.getDefault(), "[WebUtils][OpenURL] Opening URL: uri=%s", uri.toString()));
                        // Resolving the intent first lets a missing handler come back to the
                        // caller as a Left, instead of failing inside the scheduled task.
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            MainThreadScheduler.schedule(() -> {
                                try {
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    Logger.error(Error.of(e, "Failed to start an activity for the `ACTION_VIEW` intent: %s", uri.toString()));
                                }
                            });
                            return Either.rightUnit();
                        } else {
                            return Either.left(Error.of("Tried to open the URL, but there's no browser available on the device (uri=%s)", uri.toString()));
                        }
                    } catch (Exception e) {
                        return Either.left(Error.of(e, "Failed to open the URL (uri=%s)", uri.toString()));
                    }
                });
    }

    /**
     * Read-only view of the ProxyActivity result, exposing its code and optional data Intent.
     */
    public static final class QueryResult {
        @NonNull
        private final ProxyActivity.Result result;

        QueryResult(@NonNull ProxyActivity.Result result) {
            this.result = result;
        }

        public int getCode() {
            return result.getCode();
        }

        @Nullable
        public Intent getData() {
            return result.getData();
        }
    }

    /**
     * The name is held as a NonEmptyString, so getName never returns an empty string.
     */
    public static final class QueryParam {
        @NonNull
        private final NonEmptyString nameNE;
        @NonNull
        private final String value;

        private QueryParam(@NonNull NonEmptyString nameNE, @NonNull String value) {
            this.nameNE = nameNE;
            this.value = value;
        }

        /**
         * Public entry point that validates the name. An empty name yields a Left instead of
         * throwing.
         */
        @NonNull
        public static Either<Error, QueryParam> create(@NonNull String name, @NonNull String value) {
            return Either.ofOptional(
                    NonEmptyString.of(name).map(nameNE -> QueryParam.create(nameNE, value)),
                    () -> Error.of("Query parameter name is empty."));
        }

        @NonNull
        static QueryParam create(@NonNull NonEmptyString nameNE, @NonNull String value) {
            return new QueryParam(nameNE, value);
        }

        /**
         * Precondition: name must be non-empty, because charAt(0) throws on an empty string. A
         * null value is stored as an empty string.
         */
        @NonNull
        static QueryParam of(@NonNull String name, @Nullable String value) {
            return new QueryParam(NonEmptyString.of(name.charAt(0), name.substring(1)), value == null ? "" : value);
        }

        @NonNull
        public String getName() {
            return nameNE.toString();
        }

        @NonNull
        public String getValue() {
            return value;
        }
    }

    public interface IOpenUrlCallback {
        void onOpenUrl(@NonNull Either<Error, QueryResult> result);
    }

    /**
     * Routes both outcomes through the consumer overload into the same callback, as a
     * Right(result) or a Left(error).
     */
    @AnyThread
    public static void openUrl(@NonNull Context context, @NonNull String url, @Nullable List<QueryParam> queryParams, @NonNull IOpenUrlCallback callback) {
        openUrl(context, url, queryParams, result -> callback.onOpenUrl(Either.right(result)), error -> callback.onOpenUrl(Either.left(error)));
    }

    /**
     * The result passed to resultConsumer is null when the proxy closed without a result. Errors
     * are dropped when errorConsumer is null.
     */
    @AnyThread
    public static void openUrl(@NonNull Context context,
                               @NonNull String url,
                               @Nullable List<QueryParam> queryParams,
                               @NonNull Consumer<QueryResult> resultConsumer,
                               @Nullable Consumer<Error> errorConsumer) {
        final CompletableFuture<Either<Error, Optional<QueryResult>>> future = openUrlInternal(context, url, queryParams);
        // Consumers run only after the future completes, and each is rescheduled onto the main
        // thread whatever thread completed it.
        FutureUtils.ifCompleted(
                future,
                either -> either.voidFold(
                        (@NonNull Error error) -> {
                            if (errorConsumer != null) {
                                MainThreadScheduler.schedule(() -> errorConsumer.accept(error));
                            }
                        },
                        optionalResult -> MainThreadScheduler.schedule(() -> resultConsumer.accept(optionalResult.orElse(null)))));
    }

    /**
     * The whole chain runs on the main thread. The returned future stays incomplete until the
     * proxy activity closes or an error completes it.
     */
    @AnyThread
    @NonNull
    static CompletableFuture<Either<Error, Optional<QueryResult>>> openUrlInternal(@NonNull final Context context, @NonNull String url, @Nullable List<QueryParam> queryParams) {
        final CompletableFuture<Either<Error, Optional<QueryResult>>> future = new CompletableFuture<>();
        // The context must be an Activity, because ProxyActivity.open needs one to start from. Any
        // other context fails the future with a Left.
        MainThreadScheduler.schedule(() -> Either.<Error, Context>right(context)
                .flatMapRight(context_ -> Either.ofNullable(context_ instanceof Activity ? (Activity) context_ : null, () -> Error.of("The supplied context is not an activity")))
                .flatMapRight(activity -> buildUri(url, queryParams).mapRight(uri -> Pair.create(activity, uri)))
                .voidFold(
                        (@NonNull Error error) -> FutureUtils.completeAsLeft(future, error),
                        pair -> {
                            final Activity activity = pair.first;
                            final Uri uri = pair.second;
                            try {
                                // Opening the URL happens in onProxyActivityOpened, with the proxy
                                // as the launching activity. Completion happens only in
                                // onProxyActivityClosed.
                                ProxyActivity.open(activity, new ProxyActivity.IListener() {
                                    @Override
                                    public void onProxyActivityOpened(@NonNull Activity proxyActivity) {
                                        Logger.debug("[WebUtils] Opening URL='" + url + "' (query_params=[" + queryParamsToString(queryParams).orElse("") + "])");
                                        // The splash screen is built from an empty image reference
                                        // and the open-URL background colour.
                                        CustomTrustedWebActivityImageRef imageRef = CustomTrustedWebActivityImageRef.getEmpty();
                                        final CustomTrustedWebActivity.SplashScreen splash = new CustomTrustedWebActivity.SplashScreen(imageRef, ImageView.ScaleType.CENTER, R.color.privonor_open_url_background, 100);
                                        final CustomTrustedWebActivity.Request request = new CustomTrustedWebActivity.Request(proxyActivity,
                                                uri.toString(),
                                                7,
                                                splash);
                                        // Reuses the CustomTabsSession cached by PayStationCache
                                        // when one exists. Otherwise it passes null to launch.
                                        final CustomTabsSession session = Optional.ofNullable(PayStationCache.Companion.getInstance(proxyActivity).getCachedSession()).map(CustomTabsHelper.CustomTabsSessionHolder::getSession).orElse(null);
                                        CustomTrustedWebActivity.getInstance().launch(request, session);
                                    }

                                    @Override
                                    public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
                                        // A null result completes the future with
                                        // Right(Optional.empty()), not with an error.
                                        future.complete(Either.right(Optional.ofNullable(result).map(QueryResult::new)));
                                    }
                                });
                            } catch (Exception e) {
                                Logger.error("[WebUtils] Failed to open an URL", e);
                                // An exception thrown while opening the proxy completes the future
                                // with an error. Without it, the future would stay incomplete and
                                // no consumer would be called.
                                FutureUtils.completeAsError(future, "Failed to open an URL (url='" + url + "', query_params=[" + queryParamsToString(queryParams).orElse("") + "])", e);
                            }
                        }));
        return future;
    }

    /**
     * Returns Optional.empty for a null list, so callers choose their own placeholder with orElse,
     * such as "[]" or "".
     */
    @NonNull
    static Optional<String> queryParamsToString(@Nullable List<QueryParam> queryParams) {
        return Optional.ofNullable(queryParams).map(queryParams_ -> ListUtils.<QueryParam>reduceToString(queryParams_, Object::toString));
    }
}
