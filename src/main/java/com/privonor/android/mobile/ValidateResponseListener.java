/*
 * Callback for a validation result: the BillingResult gives the outcome, and the token is non-null
 * when validation succeeds.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the result of a validation; the token is the validated purchase token on success.
 */
public interface ValidateResponseListener {
    void onValidateResponse(@NonNull BillingResult billingResult, @Nullable String purchaseToken);
}
