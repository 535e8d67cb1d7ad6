package com.privonor.android.mobile;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p>Provides a webshop payment interface upon launching. To launch a payment flow, a webshop URL,
 * SKU of a purchasable item, user ID, redirect URL must be provided.</p>
 *
 * <p>The user's country can optionally be attached via {@link WebShopParams.Builder#setPurchaseCountry(PurchaseCountry)}.</p>
 *
 * <p>Launch a payment flow with use of the following snippet:</p>
 *
 * <pre>
 * public class PayStationApiStep {
 *     private final WebShopParams webShopParams;
 *
 *     public PayStationApiStep() {
 *         webShopParams = WebShopParams.newBuilder()
 *             .setWebshopUrl("https://...")
 *             .setSku("123")
 *             .setUserId("abcdef123")
 *             .setRedirectUrl("https://...")
 *             .build();
 *     }
 *
 *     public void launchStoreFlow(final Context context) {
 *         WebShop.launchBillingFlow(context, webShopParams, result -> {
 *             result.fold(
 *                 (cause) -> {
 *                     // ...
 *                 },
 *                 (info) -> {
 *                     // ...
 *                 });
 *         });
 *     }
 * }
 * </pre>
 */
public final class WebShop {
    /**
     * <p>Callback to receive result of {@link #launchBillingFlow(Context, WebShopParams,
     * ILaunchBillingFlowCallback)}.</p>
     */
    public interface ILaunchBillingFlowCallback {
        /**
         * <p>An error or a result of opening a web browser with a URL.</p>
         *
         * <p>A right value means that no error occurred and purchase flow is opened. A left value
         * describes the error that occurred.</p>
         *
         * @param result Right if the purchase flow opened successfully, otherwise left with an error.
         */
        void onLaunchBillingFlow(@NonNull Either<Error, Void> result);
    }

    // region Methods

    // region Private

    // region Static
    /**
     * <p>Resolves the {@code purchase-country} query parameter from the given country strategy.</p>
     *
     * @param purchaseCountry The purchase country strategy from {@link WebShopParams}.
     * @return A {@link WebUtils.QueryParam} carrying the country code of the resolved locale, or an
     * empty value when no country should be attached (e.g. {@link PurchaseCountry#forNone()}).
     */
    @NonNull
    private static Optional<WebUtils.QueryParam> resolvePurchaseCountryQueryParam(
        @NonNull PurchaseCountry purchaseCountry
    ) {
        // The current device locale is captured at call time, not at strategy-build time.
        return purchaseCountry.<Optional<LocaleInfo>>fold(
            Optional::empty,
            () -> Optional.of(LocaleInfo.getDefault()),
            customCountry -> Optional.of(customCountry.getLocaleInfo())
        ).flatMap(localeInfo -> NonEmptyString.of(localeInfo.getLocale().getCountry())
            .map(country -> WebUtils.QueryParam.of(
                "purchase-country",
                country.getString()
            )));
    }
    // endregion

    // region Public

    // region Static
    /**
     * <p>Launches a webshop payment process in a web browser. A parameters object is used to
     * configure the webshop request.</p>
     *
     * <p>Failures, including a missing browser, are delivered to the callback as an error.</p>
     *
     * @param context Android context.
     * @param webShopParams An object of type {@link WebShopParams} that contains various web shop parameters.
     * @param callback A callback to receive result of {@link #launchBillingFlow(Context, WebShopParams,
     * ILaunchBillingFlowCallback)} invocation.
     * @see ILaunchBillingFlowCallback#onLaunchBillingFlow(Either)
     */
    @AnyThread
    public static void launchBillingFlow(
        @NonNull Context context,
        @NonNull WebShopParams webShopParams,
        @NonNull ILaunchBillingFlowCallback callback
    ) {
        // Every path completes this future before the method returns. Routing all outcomes through
        // it delivers success and failure to the callback the same way.
        final CompletableFuture<Either<Error, Unit>> future = new CompletableFuture<>();

        // Checks run in this order and stop at the first failure, so only one message is reported.
        // TextUtils.isEmpty treats null and "" alike.
        if (TextUtils.isEmpty(webShopParams.getWebshopUrl())) {
            FutureUtils.completeAsError(future, "Webshop URL is invalid");
        } else if (TextUtils.isEmpty(webShopParams.getSku())) {
            FutureUtils.completeAsError(future, "Webshop SKU is invalid");
        } else if (TextUtils.isEmpty(webShopParams.getUserId())) {
            FutureUtils.completeAsError(future, "Webshop user ID is invalid");
        } else if (TextUtils.isEmpty(webShopParams.getRedirectUrl())) {
            FutureUtils.completeAsError(future, "Webshop redirect URL is invalid");
        } else {
            try {
                // The country parameter is null when none should be attached; nulls are filtered out.
                final List<WebUtils.QueryParam> queryParams = Arrays.asList(
                    WebUtils.QueryParam.of("user-id", webShopParams.getUserId()),
                    WebUtils.QueryParam.of("purchase-sku", webShopParams.getSku()),
                    WebUtils.QueryParam.of("redirect-url", webShopParams.getRedirectUrl()),
                    WebUtils.QueryParam.of("utm_content", "buy_button"),
                    resolvePurchaseCountryQueryParam(webShopParams.getPurchaseCountry()).orElse(null)
                );

                // Parameters keep this order: user-id, purchase-sku, redirect-url, utm_content,
                // then purchase-country if present. For example, a custom country whose locale
                // country is DE adds purchase-country=DE.
                future.complete(
                    WebUtils.openUrl(
                        context,
                        webShopParams.getWebshopUrl(),
                        queryParams.stream()
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList())
                    )
                );
            } catch (final Exception e) {
                // Any exception from building the parameters or opening the URL becomes a left
                // result instead of reaching the caller. The message carries the URL, SKU, user ID
                // and redirect URL.
                FutureUtils.completeAsLeft(
                    future,
                    Error.of(
                        e,
                        "Failed to launch a webshop billing flow (" +
                            "url=%s " +
                            "sku=%s " +
                            "userId=%s " +
                            "redirectUrl=%s)",
                        webShopParams.getWebshopUrl(),
                        webShopParams.getSku(),
                        webShopParams.getUserId(),
                        webShopParams.getRedirectUrl()
                    )
                );
            }
        }

        // The callback always runs on the main thread, even when the launch fails synchronously.
        // The Unit on success is mapped to a null Void.
        FutureUtils.ifCompleted(future, result -> MainThreadScheduler.schedule(() ->
            callback.onLaunchBillingFlow(result.mapRight((Function<Unit, Void>) unit -> null))
        ));
    }

    @AnyThread
    public static void launchBillingFlow(
        @NonNull Context context,
        @NonNull String webshopUrl,
        @NonNull String sku,
        @NonNull String userId,
        @NonNull String redirectUrl,
        @NonNull ILaunchBillingFlowCallback callback
    ) {
        // A null argument makes build throw IllegalArgumentException to the caller instead of
        // reaching the callback. Empty strings reach the callback as errors.
        launchBillingFlow(context, WebShopParams.newBuilder()
            .setWebshopUrl(webshopUrl)
            .setSku(sku)
            .setUserId(userId)
            .setRedirectUrl(redirectUrl)
            .build(), callback);
    }
    // endregion

    // endregion

    // endregion
}
