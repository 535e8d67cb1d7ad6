/*
 * Collects a purchase token through a builder; build() creates a new params instance with no
 * fields of its own, so the token is held only in the builder's public field.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class AcknowledgePurchaseParams {
    private AcknowledgePurchaseParams() { }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder {
        private Builder() { }

        @Nullable public String purchaseToken;

        @NonNull AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(); }

        @NonNull
        public Builder setPurchaseToken(@NonNull String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }
}
