/*
 * Public callback with one method that receives the billing result and a purchase list, which may
 * be null.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the result of a purchases query.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
