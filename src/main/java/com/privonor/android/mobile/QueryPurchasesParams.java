package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holder class for the parameters used to query purchases.
 */
public class QueryPurchasesParams {

  // region [Static API]

  /**
   * Returns a builder for {@link QueryPurchasesParams}.
   */
  @NonNull
  public static QueryPurchasesParams.Builder newBuilder() {
    return new QueryPurchasesParams.Builder();
  }

  // endregion [Static]

  // region [Constructors]

  private QueryPurchasesParams(@NonNull String productType) {
    this.productType = productType;
  }

  // endregion [Constructors]

  // region [Fields]

  @NonNull
  private final String productType;

  // endregion [Fields]

  // region [Public API]

  /**
   * Returns product type that is set in {@link QueryPurchasesParams}.
   */
  @NonNull
  public String getProductType() {
    return productType;
  }

  // endregion [Public API]

  // region [Builder]

  /**
   * Builder for {@link QueryPurchasesParams}.
   */
  public static final class Builder {

    // region [Public API]

    /** Creates an instance of {@link QueryPurchasesParams}. */
    @NonNull
    public QueryPurchasesParams build() {
      // The setter accepts any string; the only check is that one was set, so calling build before
      // setProductType throws.
      if (productType == null) {
        throw new IllegalArgumentException("Product type must be set!");
      }
      return new QueryPurchasesParams(productType);
    }

    /**
     * Method for setting a product type.
     * @param productType the product type.
     */
    @NonNull
    public Builder setProductType(@NonNull String productType) {
      // Calling again replaces the earlier value.
      this.productType = productType;
      return this;
    }

    // endregion [Public API]

    // region [Fields]

    /**
     * Product type that needs to be set in {@link QueryPurchasesParams}.
     */
    @Nullable
    private String productType;

    // endregion [Fields]

  }

  // endregion [Builder]

}
