/*
 * Declares the asynchronous contract for consuming purchase tokens, completing a billing flow and
 * querying purchases, each answering through a CompletableFuture that holds either a BillingResult
 * or the operation's result. Completing a flow takes two collaborators: one that looks up bundle
 * contents by SKU and one that turns an order into purchases.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

abstract class PrivonorPurchaseManager {
  /**
   * The retry policy and the stopwatch consumer are both nullable; the successful side hands back
   * a DecodedPurchaseToken.
   */
  @NonNull
  public abstract CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
      final @NonNull AuthToken authToken,
      final @NonNull ConsumeParams params,
      final @NonNull DecodedPurchaseToken token,
      final @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
      final @NonNull ThreadPool threadPool,
      final @Nullable Consumer<StartStopWatch> onWatchAvailable
  );

  /**
   * The outer Optional lets the future complete with no outcome at all, which is distinct from
   * completing with a BillingResult.
   */
  @NonNull
  public abstract CompletableFuture<Optional<Either<BillingResult, List<Purchase>>>> completeBillingFlow(
      final @NonNull XPayments.Result paymentsResult,
      final @NonNull OrderInfo orderInfo,
      final @NonNull IBundleContentResolver bundleContentResolver,
      final @NonNull ICreateBillingFlowResultCallback callback,
      final @NonNull ThreadPool threadPool
  );

  @NonNull
  public abstract CompletableFuture<Either<BillingResult, QueryResult>> query(
      final @NonNull AuthToken authToken,
      final @NonNull QueryPurchasesParams params,
      final @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
      final @NonNull ThreadPool threadPool,
      final @Nullable Consumer<StartStopWatch> onWatchAvailable
  );

  /**
   * The list is kept as passed, and the getter returns that same reference.
   */
  static final class QueryResult {
    @NonNull
    private final List<Purchase> purchases;

    QueryResult(@NonNull List<Purchase> purchases) {
      this.purchases = purchases;
    }

    @NonNull
    List<Purchase> getPurchases() {
      return purchases;
    }
  }

  /**
   * The returned Maybe may be empty when no bundle details are found for the SKU.
   */
  interface IBundleContentResolver {
    @NonNull
    CompletableFuture<Maybe<ProductDetails.BundleDetails>> resolveBundleContentsAsync(
        final @NonNull NonEmptyString sku
    );
  }

  /**
   * Receives the order info, a numeric order id and possibly empty bundle details, and returns
   * either a BillingResult or the purchases.
   */
  interface ICreateBillingFlowResultCallback {
    @NonNull
    Either<BillingResult, List<Purchase>> onCreateBillingFlowResult(
        final @NonNull OrderInfo orderInfo,
        final long orderId,
        final @NonNull Maybe<ProductDetails.BundleDetails> maybeBundleDetails
    );
  }
}
