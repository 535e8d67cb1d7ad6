/*
 * Maps each item kind to a wire value and a product type string; parse turns an incoming string
 * back into a constant, yielding an empty Maybe for null, empty or unrecognised input.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

enum PrivonorItemType {
  /**
   * Only this constant has a product type different from its value.
   */
  VIRTUAL_GOOD("virtual_good", "inapp"),
  VIRTUAL_CURRENCY("virtual_currency", "virtual_currency"),
  BUNDLE("bundle", "bundle");

  @NonNull
  private final String value;
  @NonNull
  private final String productType;

  @NonNull
  static Maybe<PrivonorItemType> parse(final @Nullable String value) {
    if (value == null || value.isEmpty()) {
      return Maybe.none();
    }

    // Matching ignores case, so "BUNDLE" or "Bundle" both parse to BUNDLE.
    for (final PrivonorItemType itemType : PrivonorItemType.values()) {
      if (itemType.value.equalsIgnoreCase(value)) {
        return Maybe.of(itemType);
      }
    }

    return Maybe.none();
  }

  @NonNull
  String getValue() {
    return value;
  }

  @NonNull
  String getProductType() {
    return productType;
  }

  PrivonorItemType(final @NonNull String value, final @NonNull String productType) {
    this.value = value;
    this.productType = productType;
  }
}
