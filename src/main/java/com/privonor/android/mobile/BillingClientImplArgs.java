/*
 * Argument bundle that still carries the full Config with its integration choice, so that
 * BillingClientFactory can choose an implementation before passing the narrower base on.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Keeps the full {@link Config}, so the factory can pick the implementation by its integration.
 */
final class BillingClientImplArgs extends BillingClientImplArgsBase<Config> {
    BillingClientImplArgs(@NonNull final Config config,
                          @NonNull final Context context,
                          @NonNull final ThreadPool threadPool,
                          @NonNull final PurchasesUpdatedListener listener) {
        super(config, context, threadPool, listener);
    }
}
