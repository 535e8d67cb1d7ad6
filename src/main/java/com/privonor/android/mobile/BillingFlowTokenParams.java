/*
 * Immutable parameters for starting a purchase paid with an externally created payment token, plus
 * an optional developer payload and an optional canceller. Instances come only from the builder,
 * whose build() requires a non-empty token. The payload and the canceller may stay null.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Parameters of a purchase flow paid with a payment token created elsewhere.
 */
@AnyThread
public final class BillingFlowTokenParams {
    @NonNull
    private final String paymentToken;
    /**
     * May be null; it is passed through without any checks.
     */
    @Nullable
    private final String developerPayload;
    @Nullable
    private final BillingFlowCanceller canceller;

    /**
     * Private, so values arrive only through Builder.build(), after the token check.
     */
    private BillingFlowTokenParams(@NonNull final String paymentToken,
                                   @Nullable final String developerPayload,
                                   @Nullable final BillingFlowCanceller canceller) {
        this.paymentToken = paymentToken;
        this.developerPayload = developerPayload;
        this.canceller = canceller;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public String getPaymentToken() {
        return paymentToken;
    }

    @Nullable
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Nullable
    public BillingFlowCanceller getCanceller() {
        return canceller;
    }

    /**
     * Mutable and not synchronized. Each setter returns the builder for chaining, and calling a
     * setter again overwrites the earlier value.
     */
    public static final class Builder {
        @Nullable
        private String paymentToken = null;
        @Nullable
        private String developerPayload = null;
        @Nullable
        private BillingFlowCanceller canceller = null;

        private Builder() {
        }

        @NonNull
        public Builder setPaymentToken(@NonNull final String paymentToken) {
            this.paymentToken = paymentToken;
            return this;
        }

        @NonNull
        public Builder setDeveloperPayload(@Nullable final String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        @NonNull
        public Builder setCanceller(@Nullable final BillingFlowCanceller canceller) {
            this.canceller = canceller;
            return this;
        }

        /**
         * @throws IllegalArgumentException if the payment token is missing or empty.
         */
        @NonNull
        public BillingFlowTokenParams build() throws IllegalArgumentException {
            // A token that was never set and one set to the empty string both fail here. The
            // payload and the canceller are not checked at all.
            if (paymentToken == null || paymentToken.isEmpty()) {
                throw new IllegalArgumentException("A non-empty payment token is required to build " +
                    "BillingFlowTokenParams");
            }
            return new BillingFlowTokenParams(paymentToken, developerPayload, canceller);
        }
    }
}
