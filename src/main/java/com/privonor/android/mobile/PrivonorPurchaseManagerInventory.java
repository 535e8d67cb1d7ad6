/*
 * Serves purchase queries, consumption and billing-flow completion from a remote item inventory
 * and a virtual-currency balance, both reached through PrivonorInventoryManager. query sends the
 * virtual_currency product type to queryVirtualBalance and every other type to queryInventory.
 * Both wrap their remote calls in FutureUtils.runWithRetry and turn the fetched records into
 * locally generated Purchase objects through createBatchedPurchase. Inventory items are read page
 * by page: the interrupt callback is checked before each page, and the first failed page turns the
 * whole fetch into an error. Optional StartStopWatch consumers receive timing watches once
 * fetching and processing finish.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

  /**
   * Holds only configuration fixed in the constructor plus the inventory manager, so all per-query
   * state lives in the futures and locals that each call builds.
   */
  final class PrivonorPurchaseManagerInventory extends PrivonorPurchaseManager {
    /**
     * Checked by the inventory fetch before each page with that page's offset and limit and a
     * fixed tag. Returning true ends paging without recording an error, so the fetch still
     * completes as a success.
     */
    interface ICheckIfInterruptedCallback {
      boolean onCheckIfInterrupted(int page, int pageSize, @NonNull String tag);
    }

    private final int maxItemsPerPage;
    /**
     * When true, each inventory SKU is restored as one purchase carrying its full quantity instead
     * of being split per unit.
     */
    private final boolean collapseRestoredMultiUnitPurchases;
    @NonNull
    private final ICheckIfInterruptedCallback checkIfInterruptedCallback;
    @NonNull
    private final PrivonorInventoryManager inventoryManager;

    PrivonorPurchaseManagerInventory(
      final int maxItemsPerPage,
      final boolean collapseRestoredMultiUnitPurchases,
      @NonNull final ICheckIfInterruptedCallback checkIfInterruptedCallback,
      @NonNull final PrivonorInventoryManager inventoryManager
    ) {
      this.maxItemsPerPage = maxItemsPerPage;
      this.collapseRestoredMultiUnitPurchases = collapseRestoredMultiUnitPurchases;
      this.checkIfInterruptedCallback = checkIfInterruptedCallback;
      this.inventoryManager = inventoryManager;
    }

    /**
     * Builds a synthetic Purchase for a SKU and quantity under a freshly drawn random ID. It
     * yields a Left billing result when no signature can be generated for that ID, and any Left
     * from createForPrivonor passes through flatMapRight unchanged.
     */
    @NonNull
    private static Either<BillingResult, Purchase> createBatchedPurchase(
        @NonNull final NonEmptyString sku,
        final int quantity
    ) {
      // One random value serves as both the invoice ID and the order ID.
      final long invoiceId = MiscUtils.randomInclusive(Integer.MAX_VALUE);
      final long orderId = invoiceId;
      return Either.ofNullable(
          Purchase.generateSignature(invoiceId, orderId),
          () -> Error.of(
              "Failed to generate a signature (sku=%s order_id=%d invoice_id=%d quantity=%d)",
              sku,
              orderId,
              invoiceId,
              quantity
          ).toBillingResult()
      ).flatMapRight(
          signature -> Purchase.createForPrivonor(
              sku,
              quantity,
              signature,
              orderId,
              invoiceId,
              null,
              null,
              null,
              null,
              null,
              null
          )
      );
    }

    /**
     * Quantity at which per-unit splitting stops when collapsing is off. Below it, each unit
     * becomes its own purchase; at or above it, the whole quantity becomes one purchase, so one
     * SKU produces at most 99 purchases.
     */
    private static final int HARD_SPLIT_QUANTITY_CAP_PER_SKU = 100;

    /**
     * Gathers inventory items across pages through PagedFetcher, sending each page request only
     * after the interrupt check passes. A failed page is logged, stored in recordedError and ends
     * paging. The final mapping then returns that error as a Left, dropping items already fetched;
     * otherwise it returns the gathered list.
     */
    @AnyThread
    @NonNull
    private CompletableFuture<Either<BillingResult, List<InventoryApi.InventoryItem>>> fetchInventoryItemsAsync(
        @NonNull final AuthToken authToken,
        final int count,
        @NonNull final BiFunction<Integer, Integer, Boolean> isInterrupted,
        @NonNull final ThreadPool threadPool,
        @Nullable final Consumer<StartStopWatch> onWatchAvailable
    ) {
      final StartStopWatch watch;
      if (onWatchAvailable != null) {
        watch = new StartStopWatch();
      } else {
        watch = null;
      }
      // Holds the first error that stopped the paged fetch, if any.
      final AtomicReference<Maybe<Error>> recordedError = new AtomicReference<>(Maybe.none());
      return FutureUtils.map(
          PagedFetcher.fetch(
              Math.max(0, Math.min(count, 50)),
              threadPool.getExecutorService(),
              (offset, limit) -> {
                // An interruption finishes paging without touching recordedError, so it reads as
                // success rather than failure.
                if (isInterrupted.apply(offset, limit)) {
                  return CompletableFuture.completedFuture(
                      PagedFetcher.FetchResult.forFinished()
                  );
                }
                final CompletableFuture<PagedFetcher.FetchResult<InventoryApi.InventoryItem>> future$ = FutureUtils.map(
                    inventoryManager.queryInventoryAsync(
                        authToken,
                        limit,
                        offset,
                        threadPool.getExecutorService()
                    ),
                    value -> value.fold(
                        error -> {
                          Logger.errorD(error);
                          // Both this branch and a normal end of data return forFinished, so
                          // storing the error here is the only way the final mapping can tell a
                          // failed page from a finished one.
                          recordedError.set(Maybe.of(error));
                          return PagedFetcher.FetchResult.forFinished();
                        },
                        inventory -> PagedFetcher.FetchResult.forContinue(
                            inventory.getItems()
                        )
                    ),
                    threadPool.getExecutorService()
                );
                return future$;
              }
          ),
          value -> {
            // The watch is handed over before the result is built, on success and failure alike.
            if (onWatchAvailable != null) {
              onWatchAvailable.accept(
                  watch
              );
            }
            return recordedError.get().fold(
                error -> Either.left(
                    error.toBillingResult()
                ),
                () -> Either.right(
                    value.orElseGet(
                        ArrayList::new
                    )
                )
            );
          },
          threadPool.getExecutorService()
      );
    }

    /**
     * Fetches all inventory items with retry, keeps those matching the requested product type, and
     * expands each kept item into one or more synthetic purchases by quantity. A fetch error
     * surfaces as the Left of the returned future; per-item problems only log and drop that item.
     */
    @NonNull
    private CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> queryInventory(
        @NonNull final AuthToken authToken,
        @NonNull final QueryPurchasesParams params,
        @Nullable final AsyncRetryScheduler.RetryPolicy retryPolicy,
        @NonNull final ThreadPool threadPool,
        @Nullable final Consumer<StartStopWatch> onWatchAvailable
    ) {
      final StartStopWatch watch;
      if (onWatchAvailable != null) {
        watch = new StartStopWatch();
      } else {
        watch = null;
      }
      // Each call of the supplier runs a fresh paged fetch. Its consumer stops the watch made
      // inside that fetch and logs it as fetch time, separately from the watch created on entry
      // here.
      final CompletableFuture<Either<BillingResult, List<InventoryApi.InventoryItem>>> future = FutureUtils.runWithRetry(
          () -> fetchInventoryItemsAsync(
              authToken,
              maxItemsPerPage,
              (page, pageSize) -> checkIfInterruptedCallback.onCheckIfInterrupted(
                  page,
                  pageSize,
                  "PrivonorPurchaseManagerInventory"
              ),
              threadPool,
              watch != null ? watch_ -> watch_.stop(
                  "[PrivonorPurchaseManagerInventory] Fetched inventory items",
                  Logger::verbose
              ) : null
          ),
          retryPolicy,
          threadPool.getExecutorService()
      );
      return FutureUtils.mapRight(
          future,
          items -> {
            final StartStopWatch watch_;
            if (watch != null) {
              watch_ = new StartStopWatch();
            } else {
              watch_ = null;
            }
            Logger.debug(
                String.format(
                    "[PrivonorPurchaseManagerInventory] Filtering purchases fetch request (type=%s)",
                    params.getProductType()
                )
            );
            // Lists over 256 items are filtered in parallel; collecting to a list keeps the
            // original item order either way.
            final List<Purchase> purchases = ((items.size() > 256)
                ? items.parallelStream()
                : items.stream()).filter(
                inventoryItem -> !inventoryItem.getVirtualItemType().contains(
                    type -> type == InventoryApi.VirtualItemType.TIME_LIMITED_ITEM
                ) && inventoryItem.getType().fold(
                    type -> {
                      if (type == InventoryApi.ItemType.VIRTUAL_CURRENCY) {
                        Logger.warn("[PrivonorPurchaseManagerInventory] The item inventory listed an owned virtual currency; skipping it, currency is restored from the balance endpoint (sku=%s)", inventoryItem.getSku());
                        return false;
                      }
                      return type.getPrivonorItemType().getProductType().equals(params.getProductType());
                    },
                    () -> {
                      Logger.warn("[PrivonorPurchaseManagerInventory] Skipping an inventory item of an unsupported type (sku=%s)", inventoryItem.getSku());
                      return false;
                    }
                )
            ).map(
                inventoryItem -> OptionalUtils.<NonEmptyString, List<Purchase>>fold(
                    NonEmptyString.of(inventoryItem.getSku()),
                    sku -> {
                      // Reached only for a non-empty SKU, since an empty one maps to an empty
                      // list. A missing quantity counts as one unit.
                      final int totalQuantity = inventoryItem.getQuantity().map(Long::intValue).orElse(1);
                      final int maxQuantityPerPurchase;
                      // Worked split: with collapsing off, a quantity of 3 gives a max of 1 and
                      // batches [1, 1, 1]; a quantity of 150 reaches the cap, giving a max of 150
                      // and batches [150]. With collapsing on, a quantity of 3 gives [3].
                      if (collapseRestoredMultiUnitPurchases) {
                        maxQuantityPerPurchase = totalQuantity;
                      } else if (totalQuantity < HARD_SPLIT_QUANTITY_CAP_PER_SKU) {
                        maxQuantityPerPurchase = 1;
                      } else {
                        Logger.warn(
                            "[PrivonorPurchaseManagerInventory] Purchase quantity (%d) for SKU '%s' exceeds hard split cap (%d); collapsing into a single batch.",
                            totalQuantity, sku, HARD_SPLIT_QUANTITY_CAP_PER_SKU
                        );
                        maxQuantityPerPurchase = totalQuantity;
                      }
                      // Capacity is the ceiling of total over max, which is exactly the number of
                      // batches the loop adds; for 3 and 1 it is (3 + 1 - 1) / 1 = 3.
                      final List<Integer> batchSizes = new ArrayList<>(
                          (totalQuantity + maxQuantityPerPurchase - 1) / maxQuantityPerPurchase
                      );
                      int remaining = totalQuantity;
                      while (remaining > 0) {
                        // Each batch takes up to max units; the last takes whatever remains.
                        final int batchSize = Math.min(maxQuantityPerPurchase, remaining);
                        remaining -= batchSize;
                        batchSizes.add(batchSize);
                      }
                      // Makes one purchase per batch, each with its own random ID. If collecting
                      // the batch results gives no success, the fallback logs it and this SKU
                      // contributes no purchases at all.
                      return ListUtils.collect(
                          batchSizes,
                          quantity -> createBatchedPurchase(sku, quantity).mapRight(Maybe::of)
                      ).getRightOr(
                          right -> {
                            Logger.errorD(
                                String.format(
                                    "[PrivonorPurchaseManagerInventory] Failed to create a purchase, while fetching the inventory (sku=%s): %s",
                                    sku,
                                    right
                                )
                            );
                            return Collections.emptyList();
                          }
                      );
                    },
                    ArrayList::new
                )
            ).flatMap(
                Collection::stream
            ).collect(
                Collectors.toList()
            );
            if (watch_ != null) {
              watch_.stop("[PrivonorPurchaseManagerInventory] Processed inventory items", Logger::verbose);
            }
            // The caller receives the watch created on entry to this method, after both fetching
            // and processing are done.
            if (onWatchAvailable != null) {
              onWatchAvailable.accept(watch);
            }
            return new PrivonorPurchaseManager.QueryResult(purchases);
          },
          threadPool.getExecutorService()
      );
    }

    /**
     * Reads the virtual-currency balance with retry and maps each positive balance to a single
     * synthetic purchase carrying the whole amount, never split per unit as inventory quantities
     * can be. Entries with an empty SKU or a zero or negative amount are dropped.
     */
    @NonNull
    private CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> queryVirtualBalance(
        @NonNull final AuthToken authToken,
        @Nullable final AsyncRetryScheduler.RetryPolicy retryPolicy,
        @NonNull final ThreadPool threadPool,
        @Nullable final Consumer<StartStopWatch> onWatchAvailable
    ) {
      final StartStopWatch watch;
      if (onWatchAvailable != null) {
        watch = new StartStopWatch();
      } else {
        watch = null;
      }
      return FutureUtils.mapRight(
          FutureUtils.runWithRetry(
              () -> FutureUtils.map(
                  inventoryManager.queryVirtualBalanceAsync(
                      authToken,
                      threadPool.getExecutorService()
                  ),
                  value -> value.fold(
                      error -> {
                        Logger.errorD(error);
                        return Either.left(
                            error.toBillingResult()
                        );
                      },
                      Either::right
                  ),
                    threadPool.getExecutorService()
              ),
              retryPolicy,
              threadPool.getExecutorService()
          ),
          response -> {
            final StartStopWatch watch_;
            if (watch != null) {
              watch_ = new StartStopWatch();
            } else {
              watch_ = null;
            }
            Logger.debug(
                "[PrivonorPurchaseManagerInventory] Mapping virtual currency balance to purchases (item_count=%d)",
                response.getItems().size()
            );
            final List<Purchase> purchases = response.getItems().stream().map(
                item -> NonEmptyString.maybeOf(item.getSku()).<List<Purchase>>fold(
                    sku -> {
                      final long longAmount = item.getAmount();
                      if (longAmount <= 0) {
                        Logger.debug(
                            "[PrivonorPurchaseManagerInventory] Skipping a non-positive virtual balance (sku=%s amount=%d)",
                            sku,
                            longAmount
                        );
                        return Collections.emptyList();
                      }
                      final int amount;
                      // Amounts above Integer.MAX_VALUE are clamped rather than cast, because a
                      // plain cast would wrap to an unrelated value; 5,000,000,000 becomes
                      // 2,147,483,647.
                      if (longAmount > Integer.MAX_VALUE) {
                        Logger.warn(
                            "[PrivonorPurchaseManagerInventory] Virtual balance for SKU '%s' (%d) exceeds %d; clamping.",
                            sku,
                            longAmount,
                            Integer.MAX_VALUE
                        );
                        amount = Integer.MAX_VALUE;
                      } else {
                        amount = (int) longAmount;
                      }
                      // A creation failure logs and drops only this balance entry.
                      return createBatchedPurchase(sku, amount).fold(
                          right -> {
                            Logger.errorD(
                                String.format(
                                    "[PrivonorPurchaseManagerInventory] Failed to create a purchase, while fetching the virtual balance (sku=%s): %s",
                                    sku,
                                    right
                                )
                            );
                            return Collections.emptyList();
                          },
                          Collections::singletonList
                      );
                    },
                    ArrayList::new
                )
            ).flatMap(
                Collection::stream
            ).collect(
                Collectors.toList()
            );
            if (watch_ != null) {
              watch_.stop("[PrivonorPurchaseManagerInventory] Processed virtual balance", Logger::verbose);
            }
            if (onWatchAvailable != null) {
              onWatchAvailable.accept(watch);
            }
            return new PrivonorPurchaseManager.QueryResult(purchases);
          },
          threadPool.getExecutorService()
      );
    }

    /**
     * Turns a payment result into the caller's billing-flow result. With an invoice ID, it
     * resolves the SKU's bundle contents and passes the order, invoice ID and contents to the
     * callback; without one, it completes with a Left. Each branch wraps its result in
     * Optional.of, so failures are reported as Left values, not as an empty Optional.
     */
    @Override
    @NonNull
    public CompletableFuture<Optional<Either<BillingResult, List<Purchase>>>> completeBillingFlow(
        @NonNull final XPayments.Result result,
        @NonNull final OrderInfo orderInfo,
        @NonNull final IBundleContentResolver bundleContentResolver,
        @NonNull final ICreateBillingFlowResultCallback onCreateYieldResultCallback,
        @NonNull final ThreadPool threadPool
    ) {
      // The outer catch covers exceptions thrown synchronously while extracting the invoice ID or
      // starting the bundle lookup; exceptions from the callback are caught by the inner handler.
      try {
        return PrivonorUtils.extractInvoiceIdFromResult(result).fold(
            invoiceId -> {
              return FutureUtils.map(
                  bundleContentResolver.resolveBundleContentsAsync(orderInfo.skuNe),
                  content -> {
                    try {
                      // If the callback returns null, Optional.of throws and the catch below
                      // reports it as a Left.
                      return Optional.of(
                          onCreateYieldResultCallback.onCreateBillingFlowResult(
                              orderInfo,
                              invoiceId,
                              content
                          )
                      );
                    } catch (final Exception exc) {
                      return Optional.of(
                          Either.left(
                              Error.of(
                                  exc,
                                  "Failed to build the billing flow result (sku=%s order_id=%d)",
                                  orderInfo.skuNe,
                                  orderInfo.orderId
                              ).toBillingResult()
                          )
                      );
                    }
                  },
                  threadPool.getExecutorService()
              );
            },
            () -> {
              return FutureUtils.completed(
                  Optional.of(
                      Either.left(
                          Error.of(
                              "Payment result doesn't have a valid invoice ID (sku=%s order_id=%d)",
                              orderInfo.skuNe,
                              orderInfo.orderId
                          ).toBillingResult()
                      )
                  )
              );
            }
        );
      } catch (final Exception exc) {
        return FutureUtils.completed(
            Optional.of(
                Either.left(
                    Error.of(
                        exc,
                        "Failed to complete the billing flow (sku=%s order_id=%d)",
                        orderInfo.skuNe,
                        orderInfo.orderId
                    ).toBillingResult()
                )
            )
        );
      }
    }

    /**
     * Consumes units of the token's SKU from the inventory with retry and succeeds with the same
     * decoded token it was given. A Privonor token consumes its own quantity, for example 3 units
     * for a token holding 3.
     */
    @Override
    @NonNull
    public CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
        @NonNull final AuthToken authToken,
        @NonNull final ConsumeParams consumeParams,
        @NonNull final DecodedPurchaseToken decodedToken,
        @Nullable final AsyncRetryScheduler.RetryPolicy retryPolicy,
        @NonNull final ThreadPool threadPool,
        @Nullable final Consumer<StartStopWatch> onWatchAvailable
    ) {
      final StartStopWatch watch;
      if (onWatchAvailable != null) {
        watch = new StartStopWatch();
      } else {
        watch = null;
      }
      final CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> future = FutureUtils.runWithRetry(
          () -> {
            // Tokens that aren't Privonor tokens consume a single unit.
            final long quantity = decodedToken.asPrivonor().map(
                privonor -> (long) privonor.getQuantity()
            ).orElse(1L);
            return FutureUtils.map(
                inventoryManager.consumeItemAsync(
                    authToken,
                    decodedToken.getSkuNe().getString(),
                    quantity,
                    null,
                    threadPool.getExecutorService()
                ),
                value -> value.fold(
                    error -> {
                      Logger.errorD(error);
                      return Either.left(
                          error.toBillingResult()
                      );
                    },
                    unit -> Either.right(
                        decodedToken
                    )
                ),
                threadPool.getExecutorService()
            );
          },
          retryPolicy,
          threadPool.getExecutorService()
      );
      // The watch is passed on once the retried call completes, whatever its outcome; the value
      // passes through unchanged.
      return FutureUtils.map(
          future,
          value -> {
            if (onWatchAvailable != null) {
              onWatchAvailable.accept(
                  watch
              );
            }
            return value;
          },
          threadPool.getExecutorService()
      );
    }

    @Override
    @NonNull
    public CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> query(
        @NonNull final AuthToken authToken,
        @NonNull final QueryPurchasesParams queryPurchasesParams,
        @Nullable final AsyncRetryScheduler.RetryPolicy retryPolicy,
        @NonNull final ThreadPool threadPool,
        @Nullable final Consumer<StartStopWatch> onWatchAvailable
    ) {
      // Dispatch is by exact string match, so only virtual_currency reaches the balance path. Any
      // other value goes to the inventory path, where it is compared with each item's mapped
      // product type.
      if ("virtual_currency".equals(queryPurchasesParams.getProductType())) {
        return queryVirtualBalance(
            authToken,
            retryPolicy,
            threadPool,
            onWatchAvailable
        );
      } else {
        return queryInventory(
            authToken,
            queryPurchasesParams,
            retryPolicy,
            threadPool,
            onWatchAvailable
        );
      }
    }
  }
