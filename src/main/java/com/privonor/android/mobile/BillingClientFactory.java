/*
 * Builds the billing client implementation that matches the configured integration and hands it
 * back in an already completed future. The full Config is first narrowed to the integration-free
 * argument base. The integration is then folded: the Privonor kind builds
 * BillingClientImplPrivonor, Google Play gives FEATURE_NOT_SUPPORTED, and the automatic kind tries
 * each allowed integration in order, keeping the first that succeeds.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;

/**
 * Creates the client implementation for the configured integration.
 */
final class BillingClientFactory {
    private BillingClientFactory() {
    }

    /**
     * The returned future is already completed.
     */
    @NonNull
    static CompletableFuture<Either<BillingResult, IBillingClientImpl>> create(@NonNull final BillingClientImplArgs args) {
        // The integration is read from the full config here, so the implementation receives only
        // the ConfigWithoutIntegration view.
        final BillingClientImplArgsBase<ConfigWithoutIntegration> baseArgs = new BillingClientImplArgsBase<>(
                args.getConfig(),
                args.getContext(),
                args.getThreadPool(),
                args.getListener());
        return FutureUtils.completed(create(args.getConfig().getIntegration(), baseArgs));
    }

    @NonNull
    private static Either<BillingResult, IBillingClientImpl> create(
            @NonNull final Config.Integration integration,
            @NonNull final BillingClientImplArgsBase<ConfigWithoutIntegration> baseArgs) {
        // Example: allowed integrations [googlePlay, privonor] give a left result for the first
        // entry and the Privonor client for the second. An empty list, or one holding only
        // unsupported kinds, ends in DEVELOPER_ERROR.
        return integration.<Either<BillingResult, IBillingClientImpl>>fold(
                // The stream is lazy, so only the first entry that can be built is created.
                auto -> auto.getAllowedIntegrations().stream()
                        .map(allowed -> create(allowed, baseArgs))
                        .filter(Either::isRight)
                        .findFirst()
                        .orElseGet(() -> Either.left(BillingResult.create(
                                BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                                "None of the allowed integrations is supported"))),
                privonor -> Either.right(new BillingClientImplPrivonor(privonor, baseArgs)),
                googlePlay -> Either.left(BillingResult.create(
                        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                        "Google Play integration is not supported")));
    }
}
