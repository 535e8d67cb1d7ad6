package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * <p>Parameters for validating a purchase.</p>
 *
 * <p>An instance can be obtained via a builder available through
 * {@link ValidateParams#newBuilder()} method.</p>
 *
 * <p>Minimal usage example:</p>
 *
 * <pre>{@code
 * final ValidateParams params = ValidateParams.newBuilder()
 *     .setPurchaseToken("purchase.token.string")
 *     .build();
 * }</pre>
 */
@AnyThread
public final class ValidateParams {
    /**
     * <p>A builder of {@link ValidateParams} instances.</p>
     */
    public static final class Builder {
        /**
         * <p>A purchase token string.</p>
         */
        @Nullable
        private String purchaseToken = null;

        // region Methods

        // region Private

        // region Constructors
        /**
         * <p>Disable direct creation of {@link Builder} instances via the public constructor.</p>
         *
         * <p>The only way to obtain an instance of the builder is via
         * {@link ValidateParams#newBuilder()} static method.</p>
         */
        private Builder() {
        }
        // endregion

        // endregion

        // region Public
        /**
         * <p>Builds a new {@link ValidateParams} instance.</p>
         *
         * <p>There are some required parameters of which values must be set prior to calling
         * {@link #build()}.</p>
         *
         * @return A new {@link ValidateParams} instance.
         * @throws IllegalArgumentException if required parameters are missing.
         */
        @NonNull
        public ValidateParams build()
            throws IllegalArgumentException {
            // Only null is rejected, so an empty token passes. setPurchaseToken takes a non-null
            // value, so null here means it was never called.
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token is required to build " +
                    "ValidateParams");
            }

            // Each build makes a new instance from the token held at that moment. The builder can
            // keep being used afterwards.
            return new ValidateParams(purchaseToken);
        }

        /**
         * <p>Returns the builder with the updated purchase token value.</p>
         *
         * <p>This is a required parameter.</p>
         *
         * @param purchaseToken The purchase token to set.
         * @return The same builder with the updated purchase token value.
         */
        @NonNull
        public Builder setPurchaseToken(@NonNull String purchaseToken) {
            // A second call replaces the earlier token.
            this.purchaseToken = purchaseToken;

            return this;
        }
        // endregion

        // endregion
    }

    /**
     * <p>A purchase token string.</p>
     */
    @NonNull
    private final String purchaseToken;

    // region Methods

    // region Private

    // region Constructors
    /**
     * <p>Disable direct creation of {@link ValidateParams} instances via the public constructor.</p>
     *
     * <p>In order to obtain an instance of a {@link ValidateParams} class a {@link #newBuilder()}
     * method should be used.</p>
     *
     * @param purchaseToken A purchase token string.
     */
    /* package-private */ ValidateParams(@NonNull String purchaseToken) {
        // Package-private, so code in this package can create instances without the builder's null
        // check.
        this.purchaseToken = purchaseToken;
    }
    // endregion

    // endregion

    // region Public

    // region Static
    /**
     * <p>Creates a new {@link Builder} instance.</p>
     *
     * <p>The only way to create new instances of a {@link ValidateParams} class is via such a
     * builder.</p>
     *
     * @return A new builder instance.
     * @see Builder#build() - the result of its invocation is a {@link ValidateParams} instance.
     */
    @NonNull
    public static ValidateParams.Builder newBuilder() {
        // Every call returns a fresh builder with no token set.
        return new Builder();
    }
    // endregion

    // region Getters
    /**
     * <p>Obtains a purchase token string.</p>
     *
     * @return A purchase token string.
     */
    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }
    // endregion

    // endregion

    // endregion
}
