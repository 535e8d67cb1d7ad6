package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.List;

/**
 * Holder class for the parameters used to query product details.
 */
public final class QueryProductDetailsParams {

  // region [Static API]

  /**
   * Builder for {@link QueryProductDetailsParams}.
   */
  @AnyThread
  @NonNull
  public static QueryProductDetailsParams.Builder newBuilder() {
    return new QueryProductDetailsParams.Builder();
  }

  // endregion [Static]

  // region [Fields]

  @NonNull
  private final List<Product> productList;

  // endregion [Fields]

  // region [Constructors]

  private QueryProductDetailsParams(@NonNull List<Product> productList) {
    this.productList = productList;
  }

  // endregion [Constructors]

  // region [Public API]

  /**
   * List of requested items.
   */
  @AnyThread
  @NonNull
  public List<Product> getProductList() {
    return productList;
  }

  /**
   * Returns the product type of the products to be queried.
   */
  @AnyThread
  @NonNull
  public String getProductType() {
    // build rejects an empty list, so the first product is present. Its type stands for the whole
    // query, even when later items are "play_pass_subs".
    return productList.get(0).getProductType();
  }

  // endregion [Public API]

  /**
   * A builder for {@link QueryProductDetailsParams}.
   */
  public static final class Builder {

    // region [Constructors]

    private Builder() {}

    // endregion [Constructors]

    // region [Public API]

    /** Creates an instance of {@link QueryProductDetailsParams}. */
    @NonNull
    public QueryProductDetailsParams build() {
      // A builder with no list set, or an empty one, throws rather than building.
      if (productList == null || productList.isEmpty()) {
        throw new IllegalArgumentException("Product list cannot be empty.");
      }
      // The first product fixes the expected type, and items typed "play_pass_subs" pass whatever
      // that type is. E.g. ["inapp", "play_pass_subs"] builds, ["inapp", "subs"] throws. If the
      // first item is "play_pass_subs", every other item must be too.
      final String productType = productList.get(0).getProductType();
      boolean productTypeConsistent =
          productList.stream().allMatch(product -> {
            final String itemType = product.getProductType();
            return itemType.equals("play_pass_subs") || itemType.equals(productType);
          });
      if (!productTypeConsistent) {
        throw new IllegalArgumentException("All products should be of the same product type.");
      }
      return new QueryProductDetailsParams(productList);
    }

    /**
     * List of {@link Product}.
     */
    @NonNull
    public Builder setProductList(@NonNull List<Product> productList) {
      // The list is stored as given; all validation waits until build.
      this.productList = productList;
      return this;
    }

    // endregion [Public API]

    // region [Internal API]

    private List<Product> productList;

    // endregion [Internal API]

  }

  /** Represents a product to be queried. */
  @SuppressWarnings({"unused", "ClassCanBeStatic"})
  public static final class Product {

    // region [Static API]

    @NonNull
    public static Builder newBuilder() {
      return new Builder();
    }

    // endregion [Static API]

    // region [Constructors]

    Product(@NonNull String productId, @NonNull String productType) {
      this.productId = productId;
      this.productType = productType;
    }

    // endregion [Constructors]

    // region [Fields]

    @NonNull
    private final String productId;

    @NonNull
    private final String productType;

    // endregion [Fields]

    // region [Public API]

    @NonNull
    public String getProductId() {
      return productId;
    }

    @NonNull
    public String getProductType() {
      return productType;
    }

    // endregion [Public API]

    // region [Object]

    @Override
    public int hashCode() {
      return (productId + productType).hashCode();
    }

    // endregion [Object]

    // region [Builder]

    /**
     * A {@link Builder} for {@link Product}.
     */
    public static final class Builder {

      // region [Constructors]

      private Builder() {}

      // endregion [Constructors]

      // region [Public API]

      @NonNull
      public Product build() {
        // Checks run in order: missing id, missing type, then the "first_party" type. That type is
        // always rejected because this builder has no way to take a serialized doc id.
        if (mProductId == null) {
          throw new IllegalArgumentException("Product id must be provided.");
        }
        if (mProductType == null) {
          throw new IllegalArgumentException("Product type must be provided.");
        }
        if (mProductType.equals("first_party")) {
          throw new IllegalArgumentException("Serialized doc id must be provided for first party products.");
        }
        return new Product(mProductId, mProductType);
      }

      /**
       * Product id for the product to be queried.
       */
      @NonNull
      public Builder setProductId(@NonNull String productId) {
        mProductId = productId;
        return this;
      }

      /**
       * Product type of the product to be queried.
       */
      @NonNull
      public Builder setProductType(@NonNull String productType) {
        mProductType = productType;
        return this;
      }

      // endregion [Public API]

      // region [Fields]

      private String mProductId;
      private String mProductType;

      // endregion [Fields]

    }

    // endregion [Builder]

  }

}
