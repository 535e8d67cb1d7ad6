/*
 * Immutable bundle of an order id, its access token and the purchase parameters of one billing
 * flow. Everything is set in the constructor and read directly through package-visible final
 * fields, with no getters.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.data.AccessToken;

/**
 * An order created on Privonor for one billing flow, with the purchase details it was made with.
 */
final class OrderInfo {
    final long orderId;
    @NonNull
    final AccessToken accessToken;
    @NonNull
    final NonEmptyString skuNe;
    final int quantity;
    @Nullable
    final String developerPayload;
    @Nullable
    final String externalTransactionId;
    @Nullable
    final String obfuscatedAccountId;
    @Nullable
    final String obfuscatedProfileId;
    @NonNull
    final ConfigWithoutIntegration.Payments.Activity activityType;

    /**
     * Stores the arguments as given, with no checks, so quantity may be zero or negative and the
     * nullable strings stay null rather than empty.
     */
    OrderInfo(final long orderId,
              @NonNull final AccessToken accessToken,
              @NonNull final NonEmptyString skuNe,
              final int quantity,
              @Nullable final String developerPayload,
              @Nullable final String externalTransactionId,
              @Nullable final String obfuscatedAccountId,
              @Nullable final String obfuscatedProfileId,
              @NonNull final ConfigWithoutIntegration.Payments.Activity activityType) {
        this.orderId = orderId;
        this.accessToken = accessToken;
        this.skuNe = skuNe;
        this.quantity = quantity;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.activityType = activityType;
    }
}
