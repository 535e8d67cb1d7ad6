/*
 * Callback that receives the outcome of starting a billing connection, as a BillingResult.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Receives the result of {@link BillingClient#startConnection(BillingClientStateListener)}.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(@NonNull BillingResult billingResult);
}
