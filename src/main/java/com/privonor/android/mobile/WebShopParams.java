/*
 * Immutable parameters for a webshop launch: the webshop URL, SKU, user ID, redirect URL and a
 * purchase-country strategy. Instances come only from Builder, which rejects a null string but
 * lets an empty one through. WebShop.launchBillingFlow later turns an empty string into an error
 * result via TextUtils.isEmpty.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class WebShopParams {
    @NonNull
    private final String webshopUrl;

    @NonNull
    private final String sku;

    @NonNull
    private final String userId;

    @NonNull
    private final String redirectUrl;

    @NonNull
    private final PurchaseCountry purchaseCountry;

    private WebShopParams(
        @NonNull String webshopUrl,
        @NonNull String sku,
        @NonNull String userId,
        @NonNull String redirectUrl,
        @NonNull PurchaseCountry purchaseCountry
    ) {
        this.webshopUrl = webshopUrl;
        this.sku = sku;
        this.userId = userId;
        this.redirectUrl = redirectUrl;
        this.purchaseCountry = purchaseCountry;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public PurchaseCountry getPurchaseCountry() {
        return purchaseCountry;
    }

    @NonNull
    public String getRedirectUrl() {
        return redirectUrl;
    }

    @NonNull
    public String getSku() {
        return sku;
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    @NonNull
    public String getWebshopUrl() {
        return webshopUrl;
    }

    /**
     * Mutable and reusable: setters overwrite earlier values, and each build returns a new
     * instance holding the current values.
     */
    public static final class Builder {
        @Nullable
        private String webshopUrl = null;

        @Nullable
        private String sku = null;

        @Nullable
        private String userId = null;

        @Nullable
        private String redirectUrl = null;

        /**
         * Defaults to forNone, which WebShop resolves to no purchase-country query parameter.
         * Calling setPurchaseCountry is therefore optional.
         */
        @NonNull
        private PurchaseCountry purchaseCountry = PurchaseCountry.forNone();

        private Builder() {

        }

        /**
         * Fields are checked in a fixed order, and the first null one throws. For example, with
         * sku and userId both unset, the message is "sku is required". Empty strings pass.
         */
        @NonNull
        public WebShopParams build()
            throws IllegalArgumentException {
            if (webshopUrl == null) {
                throw new IllegalArgumentException("webshopUrl is required");
            }

            if (sku == null) {
                throw new IllegalArgumentException("sku is required");
            }

            if (userId == null) {
                throw new IllegalArgumentException("userId is required");
            }

            if (redirectUrl == null) {
                throw new IllegalArgumentException("redirectUrl is required");
            }

            return new WebShopParams(webshopUrl, sku, userId, redirectUrl, purchaseCountry);
        }

        /**
         * <p>Set the user's country behaviour.</p>
         *
         * @param purchaseCountry an option that specifies how the user's country should be resolved.
         * For details see comments to {@link PurchaseCountry} variants.
         *
         * @return a builder instance.
         */
        @NonNull
        public Builder setPurchaseCountry(@NonNull PurchaseCountry purchaseCountry) {
            // Replaces any earlier strategy. The country is only resolved later, when WebShop
            // builds the query parameters.
            this.purchaseCountry = purchaseCountry;

            return this;
        }

        @NonNull
        public Builder setRedirectUrl(@NonNull String redirectUrl) {
            this.redirectUrl = redirectUrl;

            return this;
        }

        @NonNull
        public Builder setSku(@NonNull String sku) {
            this.sku = sku;

            return this;
        }

        @NonNull
        public Builder setUserId(@NonNull String userId) {
            this.userId = userId;

            return this;
        }

        @NonNull
        public Builder setWebshopUrl(@NonNull String webshopUrl) {
            this.webshopUrl = webshopUrl;

            return this;
        }
    }
}
