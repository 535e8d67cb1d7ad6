/*
 * Callback interface through which an asynchronous purchase acknowledgement reports its outcome as
 * one BillingResult.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Receives the result of a purchase acknowledgement.
 */
interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
