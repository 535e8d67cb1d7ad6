/*
 * Wraps a Play Billing library result and sorts its response code into cases: isRecoverable
 * matches SERVICE_DISCONNECTED or NETWORK_ERROR, isSuccessful matches OK, and both test membership
 * through isAnyOf. toBillingResult hands the code and debug message to the package's own
 * BillingResult.create.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.List;

@SuppressWarnings("WeakerAccess")
final class GooglePlayBillingResult {
    /**
     * Codes outside both lists, such as an error code, make both isRecoverable and isSuccessful
     * false.
     */
    @NonNull
    private static final List<Integer> RECOVERABLE_RESPONSE_CODES = List.of(
        com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        com.android.billingclient.api.BillingClient.BillingResponseCode.NETWORK_ERROR
    );

    @NonNull
    private static final List<Integer> SUCCESSFUL_RESPONSE_CODES = List.of(
        com.android.billingclient.api.BillingClient.BillingResponseCode.OK
    );

    @NonNull
    private final com.android.billingclient.api.BillingResult nativeBillingResult;

    public GooglePlayBillingResult(@NonNull com.android.billingclient.api.BillingResult nativeBillingResult) {
        this.nativeBillingResult = nativeBillingResult;
    }

    @NonNull
    public com.android.billingclient.api.BillingResult getNativeBillingResult() {
        return nativeBillingResult;
    }

    /**
     * Reads the wrapped result again on each call and builds a new value every time.
     */
    public com.privonor.android.mobile.BillingResult toBillingResult() {
        return com.privonor.android.mobile.BillingResult.create(
            getNativeBillingResult().getResponseCode(),
            getNativeBillingResult().getDebugMessage()
        );
    }

    @AnyThread
    public boolean isRecoverable() {
        return isAnyOf(RECOVERABLE_RESPONSE_CODES);
    }

    @AnyThread
    public boolean isSuccessful() {
        return isAnyOf(SUCCESSFUL_RESPONSE_CODES);
    }

    @AnyThread
    @NonNull
    public static GooglePlayBillingResult of(@NonNull com.android.billingclient.api.BillingResult nativeBillingResult) {
        return new GooglePlayBillingResult(nativeBillingResult);
    }

    @AnyThread
    private boolean isAnyOf(@NonNull List<Integer> responseCodes) {
        // The boxed code is unboxed against the int response code, so matching is by value; an
        // empty list gives false.
        return responseCodes.stream().anyMatch(code -> code == nativeBillingResult.getResponseCode());
    }
}
