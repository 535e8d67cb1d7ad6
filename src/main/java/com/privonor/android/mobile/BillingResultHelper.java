/*
 * Creates once, when the class loads, the fixed BillingResult values the SDK returns for success,
 * cancellation, a lost connection, unsupported features and misuse. The two private helpers give
 * every feature-gap constant the FEATURE_NOT_SUPPORTED code and every misuse constant the
 * DEVELOPER_ERROR code, so constants that share a code differ only by message and by identity.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Shared results. Each constant is a single instance, so callers may compare by identity (e.g.
 * {@link #USER_CANCELED}).
 */
final class BillingResultHelper {
    /**
     * Private and empty, and no code in this class calls it, so the class is never instantiated
     * and only holds constants.
     */
    private BillingResultHelper() {
    }

    @NonNull
    static final BillingResult OK = BillingResult.create(
            BillingClient.BillingResponseCode.OK, "The operation has completed successfully");

    @NonNull
    static final BillingResult USER_CANCELED = BillingResult.create(
            BillingClient.BillingResponseCode.USER_CANCELED, "The operation has been cancelled");

    @NonNull
    static final BillingResult SERVICE_DISCONNECTED = BillingResult.create(
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "The billing client is not connected");

    /**
     * NOT_SUPPORTED is the generic feature gap. The specific constants below carry the same
     * FEATURE_NOT_SUPPORTED code, so a caller that must tell, say, SUBSCRIPTIONS_UNSUPPORTED from
     * INAPP_MESSAGES_UNSUPPORTED has to compare by identity or by message, not by response code.
     */
    @NonNull
    static final BillingResult NOT_SUPPORTED = notSupported("This operation is not supported");

    @NonNull
    static final BillingResult PRICE_CHANGE_CONFIRMATION_UNSUPPORTED = notSupported(
            "Price change confirmation is not supported");

    @NonNull
    static final BillingResult SUBSCRIPTIONS_UPDATE_UNSUPPORTED = notSupported(
            "Subscriptions update is not supported");

    @NonNull
    static final BillingResult INAPP_MESSAGES_UNSUPPORTED = notSupported(
            "In-app messages are not supported");

    @NonNull
    static final BillingResult SUBSCRIPTIONS_UNSUPPORTED = notSupported(
            "Subscriptions are not supported");

    @NonNull
    static final BillingResult BILLING_CONFIG_UNSUPPORTED = notSupported(
            "Billing config is not supported");

    @NonNull
    static final BillingResult ALTERNATE_BILLING_UNSUPPORTED = notSupported(
            "Alternative billing is not supported");

    @NonNull
    static final BillingResult MULTI_ITEM_PURCHASES_UNSUPPORTED = notSupported(
            "Purchasing multiple products at once is not supported");

    /**
     * This constant and the three after it use DEVELOPER_ERROR rather than a failure code. By
     * their messages they report a call the caller should not have made, such as connecting while
     * a connection is already starting or purchasing an empty product list.
     */
    @NonNull
    static final BillingResult ALREADY_CONNECTING = developerError(
            "The billing client is already connecting");

    @NonNull
    static final BillingResult EMPTY_SKU_LIST = developerError(
            "The list of products to purchase is empty");

    @NonNull
    static final BillingResult UNKNOWN_FEATURE = developerError(
            "Unknown feature");

    @NonNull
    static final BillingResult VIRTUAL_CURRENCY_NOT_PURCHASABLE = developerError(
            "Purchasing virtual currencies is not allowed by the configuration");

    @NonNull
    private static BillingResult notSupported(@NonNull final String message) {
        return BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, message);
    }

    @NonNull
    private static BillingResult developerError(@NonNull final String message) {
        return BillingResult.create(BillingClient.BillingResponseCode.DEVELOPER_ERROR, message);
    }
}
