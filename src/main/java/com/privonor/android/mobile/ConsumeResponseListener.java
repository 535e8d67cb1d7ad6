/*
 * Callback for an asynchronous consumption, pairing the outcome with the purchase token it
 * concerns; that token may be null.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the result of a consumption; the token is the consumed purchase token on success.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(@NonNull BillingResult billingResult, @Nullable String purchaseToken);
}
