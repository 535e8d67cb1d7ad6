/*
 * Holds one optional retry profile per SDK operation, plus a default override. A Builder collects
 * the overrides and build() copies them into an immutable instance. The getters return only what
 * was set, with null meaning no override; this class never falls back to the default override or
 * the built-in profile itself. toString() prints every slot and shows "<default>" where nothing
 * was set.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Per-operation retry profile overrides, created through {@link #newBuilder()}. An operation
 * without an override uses the default override, and without that the SDK's built-in profile
 * ({@link RetryProfile#getDefault()}).
 */
@AnyThread
public final class RetryPolicies {
    /**
     * Mutable; each setter returns this builder, and every build() creates a new RetryPolicies from
     * the current settings. Nothing is overridden until set.
     */
    public static final class Builder {
        /**
         * Builder state: every slot starts null, and a setter given null clears an override set
         * earlier. Each build() reads these fields as they are at that moment.
         */
        @Nullable
        private RetryProfile defaultRetryProfileOverride = null;
        @Nullable
        private RetryProfile authenticateRetryProfileOverride = null;
        @Nullable
        private RetryProfile consumePurchasesRetryProfileOverride = null;
        @Nullable
        private RetryProfile createOrderRetryProfileOverride = null;
        @Nullable
        private RetryProfile queryProductsRetryProfileOverride = null;
        @Nullable
        private RetryProfile queryPurchasesRetryProfileOverride = null;
        @Nullable
        private RetryProfile pendingOrderStatusQueryRetryProfileOverride = null;

        private Builder() {}

        /**
         * The profile for every operation that has no override of its own.
         */
        @NonNull
        public Builder withDefaultRetryProfileOverride(@Nullable final RetryProfile profile) {
            // Only this slot is stored. No other override is changed, so an operation with its own
            // override keeps it whether this is set before or after.
            this.defaultRetryProfileOverride = profile;
            return this;
        }

        @NonNull
        public Builder withAuthenticateRetryProfileOverride(@Nullable final RetryProfile profile) {
            this.authenticateRetryProfileOverride = profile;
            return this;
        }

        @NonNull
        public Builder withConsumePurchasesRetryProfileOverride(@Nullable final RetryProfile profile) {
            this.consumePurchasesRetryProfileOverride = profile;
            return this;
        }

        @NonNull
        public Builder withCreateOrderRetryProfileOverride(@Nullable final RetryProfile profile) {
            this.createOrderRetryProfileOverride = profile;
            return this;
        }

        @NonNull
        public Builder withQueryProductsRetryProfileOverride(@Nullable final RetryProfile profile) {
            this.queryProductsRetryProfileOverride = profile;
            return this;
        }

        @NonNull
        public Builder withQueryPurchasesRetryProfileOverride(@Nullable final RetryProfile profile) {
            this.queryPurchasesRetryProfileOverride = profile;
            return this;
        }

        @NonNull
        public Builder withPendingOrderStatusQueryRetryProfileOverride(@Nullable final RetryProfile profile) {
            this.pendingOrderStatusQueryRetryProfileOverride = profile;
            return this;
        }

        @NonNull
        public RetryPolicies build() {
            // The constructor copies every slot, so setters called on this builder later do not
            // reach a RetryPolicies already built. The RetryProfile objects are shared rather than
            // copied; their fields are final.
            return new RetryPolicies(this);
        }
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @Nullable
    public RetryProfile getDefaultRetryProfileOverride() {
        // Returns the value as given to the builder, null if it was never set or was cleared. No
        // fallback to the built-in profile happens here.
        return defaultRetryProfileOverride;
    }

    @Nullable
    public RetryProfile getAuthenticateRetryProfileOverride() {
        // Null means no override for this operation. This class does not resolve it to the default
        // override.
        return authenticateRetryProfileOverride;
    }

    @Nullable
    public RetryProfile getConsumePurchasesRetryProfileOverride() {
        return consumePurchasesRetryProfileOverride;
    }

    @Nullable
    public RetryProfile getCreateOrderRetryProfileOverride() {
        return createOrderRetryProfileOverride;
    }

    @Nullable
    public RetryProfile getQueryProductsRetryProfileOverride() {
        return queryProductsRetryProfileOverride;
    }

    @Nullable
    public RetryProfile getQueryPurchasesRetryProfileOverride() {
        return queryPurchasesRetryProfileOverride;
    }

    @Nullable
    public RetryProfile getPendingOrderStatusQueryRetryProfileOverride() {
        return pendingOrderStatusQueryRetryProfileOverride;
    }

    @NonNull
    @Override
    public String toString() {
        // Null slots print "<default>" through orDefault. For the default slot itself, "<default>"
        // therefore means the built-in profile, and for the others it means the default override
        // or the built-in profile.
        return "RetryPolicies("
            + "default=" + orDefault(defaultRetryProfileOverride)
            + " authenticate=" + orDefault(authenticateRetryProfileOverride)
            + " consume_purchases=" + orDefault(consumePurchasesRetryProfileOverride)
            + " create_order=" + orDefault(createOrderRetryProfileOverride)
            + " query_products=" + orDefault(queryProductsRetryProfileOverride)
            + " query_purchases=" + orDefault(queryPurchasesRetryProfileOverride)
            + " pending_order_status_query=" + orDefault(pendingOrderStatusQueryRetryProfileOverride)
            + ")";
    }

    @NonNull
    private static String orDefault(@Nullable final RetryProfile profile) {
        // Delegates to the profile's own toString, so a backoff override prints, for example,
        // "Backoff(base_interval=500ms ...)".
        return profile != null ? profile.toString() : "<default>";
    }

    /**
     * Private, so the only way to get an instance is Builder.build(). The seven assignments must
     * match the seven builder fields one to one; a slot added to Builder but not copied here would
     * always read null.
     */
    private RetryPolicies(@NonNull final Builder builder) {
        this.defaultRetryProfileOverride = builder.defaultRetryProfileOverride;
        this.authenticateRetryProfileOverride = builder.authenticateRetryProfileOverride;
        this.consumePurchasesRetryProfileOverride = builder.consumePurchasesRetryProfileOverride;
        this.createOrderRetryProfileOverride = builder.createOrderRetryProfileOverride;
        this.queryProductsRetryProfileOverride = builder.queryProductsRetryProfileOverride;
        this.queryPurchasesRetryProfileOverride = builder.queryPurchasesRetryProfileOverride;
        this.pendingOrderStatusQueryRetryProfileOverride = builder.pendingOrderStatusQueryRetryProfileOverride;
    }

    /**
     * Final fields, so a built instance never changes and can be read from any thread once
     * published.
     */
    @Nullable
    private final RetryProfile defaultRetryProfileOverride;
    @Nullable
    private final RetryProfile authenticateRetryProfileOverride;
    @Nullable
    private final RetryProfile consumePurchasesRetryProfileOverride;
    @Nullable
    private final RetryProfile createOrderRetryProfileOverride;
    @Nullable
    private final RetryProfile queryProductsRetryProfileOverride;
    @Nullable
    private final RetryProfile queryPurchasesRetryProfileOverride;
    @Nullable
    private final RetryProfile pendingOrderStatusQueryRetryProfileOverride;
}
