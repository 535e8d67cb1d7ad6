/*
 * Immutable parameter object naming the purchase token to consume. It is built through a nested
 * builder that refuses to build without a token.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Parameters of {@link BillingClient#consumeAsync(ConsumeParams, ConsumeResponseListener)}.
 */
@AnyThread
public final class ConsumeParams {
    /**
     * Not synchronized; setPurchaseToken overwrites any earlier value and returns the builder for
     * chaining.
     */
    public static final class Builder {
        @Nullable
        private String purchaseToken = null;

        private Builder() {
        }

        /**
         * @throws IllegalArgumentException if the purchase token has not been set.
         */
        @NonNull
        public ConsumeParams build() throws IllegalArgumentException {
            // Only a token that was never set (null) is rejected. Unlike BillingFlowTokenParams,
            // an empty string is accepted here.
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token is required to build " +
                    "ConsumeParams");
            }
            return new ConsumeParams(purchaseToken);
        }

        @NonNull
        public Builder setPurchaseToken(@NonNull final String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }

    @NonNull
    private final String purchaseToken;

    /* package-private */ ConsumeParams(@NonNull final String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    @NonNull
    public static ConsumeParams.Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }
}
