/*
 * Public callback with one method, receiving the billing result and the purchases; the list may be
 * null.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives purchases completed by a billing flow, or the result of a failed flow.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
