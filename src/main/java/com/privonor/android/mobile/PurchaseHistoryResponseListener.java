/*
 * Package-private callback with one method, handing back a billing result and a purchase list that
 * may be null.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the result of a purchase history query (not supported, so the list is always null).
 */
interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
