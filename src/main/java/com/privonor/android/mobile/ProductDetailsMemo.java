/*
 * Caches the ProductDetails built for each FetchedVirtualItem so later lookups skip rebuilding. A
 * miss builds through ProductDetails.fromFetchedVirtualItem and stores only a successful right
 * result; a failing BillingResult is returned uncached.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import java.util.Map;
import java.util.WeakHashMap;

@AnyThread
final class ProductDetailsMemo {
  @GuardedBy("memoLock")
  @NonNull
  private final Map<FetchedVirtualItem, ProductDetails> memo = new WeakHashMap<>();

  @NonNull
  private final Object memoLock = new Object();

  @NonNull
  Either<BillingResult, ProductDetails> getOrBuild(@NonNull FetchedVirtualItem item) {
    ProductDetails productDetails;
    synchronized (memoLock) {
      productDetails = memo.get(item);
    }
    if (productDetails != null) {
      if (Logger.isAllowed(LogLevel.DEBUG)) {
        Logger.debug("[ProductDetailsMemo] hit (sku=%s)", item.getVirtualItem().getSku());
      }
      return Either.right(productDetails);
    }
    // Building runs outside the lock, so concurrent misses on one item may both build, and the
    // later put wins.
    final Either<BillingResult, ProductDetails> built = ProductDetails.fromFetchedVirtualItem(item);
    built.ifRight(newProductDetails -> {
          synchronized (memoLock) {
            memo.put(item, newProductDetails);
          }
          if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug("[ProductDetailsMemo] stored (sku=%s)", item.getVirtualItem().getSku());
          }
        });
    return built;
  }
}
