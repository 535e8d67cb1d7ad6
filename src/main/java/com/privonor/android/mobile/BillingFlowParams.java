/*
 * Holds the parameters for launching a billing flow and validates them when they are built.
 * Callers fill a Builder with a list of ProductDetailsParams, optional subscription update
 * parameters and optional identifiers. Builder.build then checks the product list and builds the
 * nested SubscriptionUpdateParams before creating the immutable BillingFlowParams.
 * ProductDetailsParams and SubscriptionUpdateParams each have their own builder with its own
 * checks. The string setters on the outer builder turn empty strings into null, so only non-empty
 * values reach the result, and invalid input surfaces as IllegalArgumentException from the build
 * methods or from setQuantity.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * All fields are final and package-private and are set once by Builder.build; only the canceller
 * also has a getter.
 */
public final class BillingFlowParams {
    final boolean isOfferPersonalized;
    @Nullable
    final String obfuscatedAccountId;
    @Nullable
    final String obfuscatedProfileId;
    /**
     * Always a non-empty copy made by Builder.setProductDetailsParamsList, because build refuses
     * an absent list.
     */
    @NonNull
    final List<ProductDetailsParams> productDetailsParamsList;
    @Nullable
    final SubscriptionUpdateParams subscriptionUpdateParams;
    @Nullable
    final String developerPayload;
    @Nullable
    final String externalTransactionId;
    @Nullable
    final String externalTransactionToken;
    @Nullable
    final String trackingId;
    /**
     * Filled from Builder.setForcePaymentMethodId; null means no payment method was forced.
     */
    @Nullable
    final Integer paymentMethodId;
    @Nullable
    final BillingFlowCanceller canceller;

    BillingFlowParams(
            boolean isOfferPersonalized,
            @Nullable String obfuscatedAccountId,
            @Nullable String obfuscatedProfileId,
            @NonNull List<ProductDetailsParams> productDetailsParamsList,
            @Nullable SubscriptionUpdateParams subscriptionUpdateParams,
            @Nullable String developerPayload,
            @Nullable String externalTransactionId,
            @Nullable String externalTransactionToken,
            @Nullable String trackingId,
            @Nullable Integer paymentMethodId,
            @Nullable BillingFlowCanceller canceller) {
        this.isOfferPersonalized = isOfferPersonalized;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.productDetailsParamsList = productDetailsParamsList;
        this.subscriptionUpdateParams = subscriptionUpdateParams;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.externalTransactionToken = externalTransactionToken;
        this.trackingId = trackingId;
        this.paymentMethodId = paymentMethodId;
        this.canceller = canceller;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    // region Package-private getters
    @Nullable
    BillingFlowCanceller getCanceller() {
        return this.canceller;
    }
    // endregion

    // region Internal classes
    public final static class Builder {
        /**
         * Optional; null leaves the flow without a canceller.
         */
        @Nullable
        private BillingFlowCanceller canceller = null;
        /**
         * Kept as a builder rather than built params, so the token and transaction-id checks run
         * during BillingFlowParams.build.
         */
        @Nullable
        private SubscriptionUpdateParams.Builder subscriptionUpdateParamsBuilder = null;
        private boolean isOfferPersonalized = false;
        @Nullable
        private String obfuscatedAccountId = null;
        @Nullable
        private String obfuscatedProfileId = null;
        @Nullable
        private String developerPayload = null;
        @Nullable
        private String externalTransactionId = null;
        @Nullable
        private String externalTransactionToken = null;
        @Nullable
        private String trackingId = null;
        @Nullable
        private Integer paymentMethodId = null;
        /**
         * Empty both when the list was never set and when it was set to an empty list; build then
         * throws the empty-list exception in both cases.
         */
        @NonNull
        private Optional<List<ProductDetailsParams>>
                maybeProductDetailsParamsList = Optional.empty();

        Builder() {}

        @NonNull
        public BillingFlowParams build() {
            // Runs the validation only when a list is present; otherwise orElseThrow reports that
            // the list cannot be empty.
            return maybeProductDetailsParamsList
                    .map(productDetailsParamsList -> {
                        // Index 0 exists because empty lists are never stored. If that element is
                        // null, or its product details are null, the Optional is empty and
                        // building fails.
                        final Optional<ProductDetails> maybeFirstProductDetails =
                                Optional.ofNullable(productDetailsParamsList.get(0))
                                        .map(ProductDetailsParams::getProductDetails);
                        if (!maybeFirstProductDetails.isPresent()) {
                            throw new IllegalArgumentException(
                                    "ProductDetailsParams cannot be null");
                        }

                        final ProductDetails firstProductDetails =
                                maybeFirstProductDetails.get();
                        // The first product's type and package display name become the reference
                        // values every later item is compared against.
                        final String productType = firstProductDetails.getProductType();
                        final String packageDisplayName =
                                firstProductDetails.getPackageDisplayName();

                        // Checks items 2 onward. Each item maps to an error or to null, the nulls
                        // are filtered out, and findFirst stops at the first failing item, so only
                        // one problem is reported.
                        final Optional<Error> maybeError = productDetailsParamsList.stream()
                                .skip(1) // We don't need to check the first item in the list
                                .map(productDetailsParams -> {
                                    // A null element later in the list is reported as an error
                                    // instead of causing a NullPointerException in the checks
                                    // below.
                                    if (productDetailsParams == null) {
                                        return Error.of("ProductDetailsParams cannot be null");
                                    }

                                    final ProductDetails productDetails =
                                            productDetailsParams.getProductDetails();

                                    // Items of type play_pass_subs skip the type comparison. For
                                    // example, with a first item of type subs, a later
                                    // play_pass_subs item passes and a later inapp item fails. The
                                    // exemption does not apply to the first item.
                                    if (!productDetails.getProductType()
                                            .equals("play_pass_subs") &&
                                            !productDetails.getProductType().equals(productType)) {
                                        return Error.of("All products must have same ProductType");
                                    }

                                    // Checked even for play_pass_subs items, so every product must
                                    // share the first product's package display name.
                                    if (!productDetails.getPackageDisplayName()
                                            .equals(packageDisplayName)) {
                                        return Error.of("All products must have the same " +
                                                "package name");
                                    }

                                    return null;
                                })
                                .filter(Objects::nonNull)
                                .findFirst();
                        if (maybeError.isPresent()) {
                            // The exception message is the string form of the first error found.
                            throw new IllegalArgumentException(maybeError.get().toString());
                        }

                        // Built here so its either-or check runs now: supplying both an old
                        // purchase token and an original external transaction id, or neither,
                        // makes this build throw.
                        @Nullable
                        final SubscriptionUpdateParams subscriptionUpdateParams =
                                this.subscriptionUpdateParamsBuilder != null
                                        ? this.subscriptionUpdateParamsBuilder.build()
                                        : null;
                        return new BillingFlowParams(
                                this.isOfferPersonalized,
                                this.obfuscatedAccountId,
                                this.obfuscatedProfileId,
                                productDetailsParamsList,
                                subscriptionUpdateParams,
                                this.developerPayload,
                                this.externalTransactionId,
                                this.externalTransactionToken,
                                this.trackingId,
                                this.paymentMethodId,
                                this.canceller
                        );
                    })
                    .orElseThrow(() ->
                            new IllegalArgumentException(
                                    "ProductDetailsParams list cannot be empty")
                    );
        }

        @NonNull
        public Builder setCanceller(@Nullable BillingFlowCanceller canceller) {
            this.canceller = canceller;
            return this;
        }

        @NonNull
        public Builder setDeveloperPayload(@Nullable String developerPayload) {
            // Normalises empty input, so both null and an empty string are stored as null. The
            // following setters that call TextUtils.isEmpty do the same.
            this.developerPayload = TextUtils.isEmpty(developerPayload) ? null : developerPayload;
            return this;
        }

        @NonNull
        public Builder setExternalTransactionId(@Nullable String externalTransactionId) {
            this.externalTransactionId = TextUtils.isEmpty(externalTransactionId)
                    ? null
                    : externalTransactionId;
            return this;
        }

        @NonNull
        public Builder setExternalTransactionToken(@Nullable String externalTransactionToken) {
            this.externalTransactionToken = TextUtils.isEmpty(externalTransactionToken)
                    ? null
                    : externalTransactionToken;
            return this;
        }

        @NonNull
        public Builder setForcePaymentMethodId(@Nullable Integer forcePaymentMethodId) {
            // Stored unchanged; null clears a previously forced payment method.
            this.paymentMethodId = forcePaymentMethodId;
            return this;
        }

        @NonNull
        Builder setIsOfferPersonalized(boolean isOfferPersonalized) {
            this.isOfferPersonalized = isOfferPersonalized;
            return this;
        }

        @NonNull
        public Builder setObfuscatedAccountId(@Nullable String obfuscatedAccountId) {
            this.obfuscatedAccountId = TextUtils.isEmpty(obfuscatedAccountId)
                    ? null
                    : obfuscatedAccountId;
            return this;
        }

        @NonNull
        public Builder setObfuscatedProfileId(@Nullable String obfuscatedProfileId) {
            this.obfuscatedProfileId = TextUtils.isEmpty(obfuscatedProfileId)
                    ? null
                    : obfuscatedProfileId;
            return this;
        }

        @SuppressWarnings("UnusedReturnValue")
        @NonNull
        public Builder setProductDetailsParamsList(
                @NonNull List<ProductDetailsParams> productDetailsParamsList) {
            // An empty list is stored as Optional.empty, which build then rejects. A non-empty
            // list is copied into a new ArrayList, so later changes to the caller's list do not
            // reach the built params.
            this.maybeProductDetailsParamsList = Optional.of(productDetailsParamsList)
                    .filter(list -> !list.isEmpty())
                    .map(list -> new ArrayList<>(productDetailsParamsList));
            return this;
        }

        @NonNull
        Builder setSubscriptionUpdateParams(
                @NonNull SubscriptionUpdateParams subscriptionUpdateParams) {
            // Copies the given params into a fresh builder, so they are validated again when
            // BillingFlowParams.build runs.
            this.subscriptionUpdateParamsBuilder =
                    new SubscriptionUpdateParams.Builder(subscriptionUpdateParams);
            return this;
        }

        @SuppressWarnings("UnusedReturnValue")
        @NonNull
        public Builder setTrackingId(@Nullable String trackingId) {
            this.trackingId = TextUtils.isEmpty(trackingId) ? null : trackingId;
            return this;
        }
    }

    static final class SubscriptionUpdateParams {
        @Retention(RetentionPolicy.SOURCE)
        @IntDef(value = {
                ReplacementMode.UNKNOWN_REPLACEMENT_MODE,
                ReplacementMode.WITH_TIME_PRORATION,
                ReplacementMode.CHARGE_PRORATED_PRICE,
                ReplacementMode.WITHOUT_PRORATION,
                ReplacementMode.CHARGE_FULL_PRICE,
                ReplacementMode.DEFERRED })
        public @interface ReplacementMode {
            @SuppressWarnings("unused")
            int UNKNOWN_REPLACEMENT_MODE = 0;
            int WITH_TIME_PRORATION = 1;
            int CHARGE_PRORATED_PRICE = 2;
            int WITHOUT_PRORATION = 3;
            int CHARGE_FULL_PRICE = 5;
            int DEFERRED = 6;
        }

        /**
         * The two identifiers are held as Optionals; the builder allows exactly one of them to be
         * present.
         */
        @NonNull
        private final Optional<String> maybeOldPurchaseToken;
        @NonNull
        private final Optional<String> maybeOriginalExternalTransactionId;
        private final int subscriptionReplacementMode;

        @SuppressWarnings("SameParameterValue")
        private SubscriptionUpdateParams(
                @NonNull Optional<String> maybeOldPurchaseToken,
                @NonNull Optional<String> maybeOriginalExternalTransactionId,
                @ReplacementMode int subscriptionReplacementMode) {
            this.maybeOldPurchaseToken = maybeOldPurchaseToken;
            this.maybeOriginalExternalTransactionId = maybeOriginalExternalTransactionId;
            this.subscriptionReplacementMode = subscriptionReplacementMode;
        }

        @NonNull
        @SuppressWarnings("unused")
        public static Builder newBuilder() {
            return new Builder();
        }

        public final static class Builder {
            private Optional<String> maybeOldPurchaseToken = Optional.empty();
            private Optional<String> maybeOriginalExternalTransactionId = Optional.empty();
            @ReplacementMode
            private int subscriptionReplacementMode =
                    ReplacementMode.UNKNOWN_REPLACEMENT_MODE;

            private Builder() {}

            /**
             * Copy constructor used by BillingFlowParams.Builder.setSubscriptionUpdateParams to
             * turn built params back into a builder.
             */
            private Builder(@NonNull SubscriptionUpdateParams subscriptionUpdateParams) {
                this.maybeOldPurchaseToken = subscriptionUpdateParams.maybeOldPurchaseToken;
                this.maybeOriginalExternalTransactionId =
                        subscriptionUpdateParams.maybeOriginalExternalTransactionId;
                this.subscriptionReplacementMode =
                        subscriptionUpdateParams.subscriptionReplacementMode;
            }

            @NonNull
            SubscriptionUpdateParams build() {
                // Throws when an old purchase token and an original external transaction id are
                // both set.
                if (maybeOldPurchaseToken.isPresent() &&
                        maybeOriginalExternalTransactionId.isPresent()) {
                    throw new IllegalArgumentException(
                            "Old SKU purchase information(token/id) or original external " +
                                    "transaction id must be provided");
                }

                // Throws when both identifiers have the same presence. Because both-present has
                // already thrown above, this only triggers when neither was set, for example a
                // builder with only the replacement mode set.
                if (maybeOldPurchaseToken.isPresent() == maybeOriginalExternalTransactionId
                        .isPresent()) {
                    throw new IllegalArgumentException(
                            "Please provide Old SKU purchase information(token/id) or " +
                                    "original external transaction id, not both");
                }

                // The replacement mode is not checked and defaults to UNKNOWN_REPLACEMENT_MODE
                // when never set.
                return new SubscriptionUpdateParams(
                        maybeOldPurchaseToken,
                        maybeOriginalExternalTransactionId,
                        this.subscriptionReplacementMode
                );
            }

            @NonNull
            public Builder setOldPurchaseToken(@NonNull String oldPurchaseToken) {
                this.maybeOldPurchaseToken = Optional.of(oldPurchaseToken);
                return this;
            }

            @NonNull
            public Builder setOriginalExternalTransactionId(
                    @NonNull String originalExternalTransactionId) {
                this.maybeOriginalExternalTransactionId =
                        Optional.of(originalExternalTransactionId);
                return this;
            }

            @SuppressWarnings("UnusedReturnValue")
            @NonNull
            public Builder setSubscriptionReplacementMode(
                    @ReplacementMode int subscriptionReplacementMode) {
                this.subscriptionReplacementMode = subscriptionReplacementMode;
                return this;
            }
        }
    }

    /**
     * One product entry in a billing flow: its product details, an offer token and a quantity of
     * at least 1.
     */
    public static final class ProductDetailsParams {
        @NonNull
        private final ProductDetails productDetails;
        @NonNull
        private final String offerToken;
        private final int quantity;

        private ProductDetailsParams(
                @NonNull ProductDetails productDetails,
                @NonNull String offerToken,
                int quantity
        ) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
            this.quantity = quantity;
        }

        @NonNull
        public static Builder newBuilder() {
            return new Builder();
        }

        @NonNull
        public String getOfferToken() {
            return this.offerToken;
        }

        @NonNull
        public ProductDetails getProductDetails() {
            return this.productDetails;
        }

        @SuppressWarnings("unused")
        public int getQuantity() {
            return this.quantity;
        }

        public final static class Builder {
            @Nullable
            private ProductDetails productDetails = null;
            @Nullable
            private String offerToken = null;
            /**
             * Defaults to 1; setQuantity rejects anything lower.
             */
            private int quantity = 1;

            private Builder() {}

            @NonNull
            public ProductDetailsParams build() throws IllegalArgumentException {
                // Product details are the only required input; a builder without them cannot
                // build.
                if (productDetails == null) {
                    throw new IllegalArgumentException("ProductDetails is required for " +
                            "constructing ProductDetailsParams");
                }

                return new ProductDetailsParams(
                        this.productDetails,
                        offerToken == null ? "" : offerToken,
                        this.quantity
                );
            }

            @NonNull
            Builder setOfferToken(@Nullable String offerToken) {
                // Trims the token and treats a blank result as absent, so "  " is stored as null.
                this.offerToken = Optional.ofNullable(offerToken)
                        .map(String::trim)
                        .filter(token -> !TextUtils.isEmpty(token))
                        .orElse(null);
                return this;
            }

            @NonNull
            public Builder setProductDetails(@NonNull ProductDetails productDetails) {
                this.productDetails = productDetails;
                // Derives the token from the one-time purchase offer details when they exist and
                // their token is non-empty; otherwise it stores null. Because this overwrites any
                // earlier token, setOfferToken must be called after setProductDetails to take
                // effect.
                final String token = Optional.ofNullable(
                        productDetails.getOneTimePurchaseOfferDetails()).flatMap(offerDetails ->
                        Optional.of(offerDetails.getOfferIdToken())
                                .filter(offerIdToken -> !TextUtils.isEmpty(offerIdToken))).orElse(null);
                return setOfferToken(token);
            }

            @NonNull
            public Builder setQuantity(int quantity) {
                // Rejects zero and negatives; for example, setQuantity(0) throws with quantity=0
                // in the message.
                if ((quantity < 1)) {
                    throw new IllegalArgumentException(
                            "Quantity must be at least 1 (quantity=" + quantity + ")");
                }

                this.quantity = quantity;
                return this;
            }
        }
    }
    // endregion
}
