/*
 * Callback for billing config queries. The config parameter is a plain Object, so callers cannot
 * rely on any specific type for it.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the result of a billing config query (not supported, so the config is always null).
 */
interface BillingConfigResponseListener {
    void onBillingConfigResponse(@NonNull BillingResult billingResult, @Nullable Object billingConfig);
}
