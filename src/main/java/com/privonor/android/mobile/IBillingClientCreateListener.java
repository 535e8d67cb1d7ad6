/*
 * Callback for asynchronous client creation, receiving either the built client or the
 * BillingResult that explains the failure.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Receives the outcome of {@link BillingClient.Builder#buildAsync(IBillingClientCreateListener)}.
 */
public interface IBillingClientCreateListener {
    void onBillingClientCreated(@NonNull BillingClient client);

    void onBillingClientCreateFailed(@NonNull BillingResult billingResult);
}
