/*
 * Wraps the store API for one project, attaching the current auth token to requests and caching
 * virtual items by SKU and order statuses by order ID. updateAuthToken stores the token and each
 * request reads it. createOrderBySkuAsync and queryOrderStatusAsync fail with an Error while no
 * token is stored, while the item queries send the token only when appendUserGroups is true.
 * queryVirtualItemsBySkusAsync builds a chunked fetcher over querySellableItemsAsync and hands it,
 * with the requested SKUs, to the SKU cache. shutdown clears both caches.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

final class PrivonorStoreManager {
  @NonNull
  private final ProjectId projectId;
  @NonNull
  private final StoreApi.Api api;
  @NonNull
  private final PrivonorSkuCache<FetchedVirtualItem> virtualItemCache;
  @NonNull
  private final PrivonorOrderStatusCache orderStatusCache;
  /**
   * Null until updateAuthToken first runs, and no method here resets it; volatile makes a new
   * token visible to threads that issue requests.
   */
  @Nullable
  private volatile AuthToken authToken;

  public PrivonorStoreManager(
    @NonNull final ProjectId projectId,
    @NonNull final PrivonorApiAnalytics analytics,
    @Nullable final Long virtualItemCacheExpiryTimeNs
  ) {
    this.projectId = projectId;
    this.api = new StoreApi.Api(analytics);
    this.virtualItemCache = new PrivonorSkuCache<>(virtualItemCacheExpiryTimeNs);
    this.orderStatusCache = new PrivonorOrderStatusCache();
  }

  @NonNull
  private <T> CompletableFuture<Either<Error, T>> withAuthToken(
    @NonNull final Function<AuthToken, CompletableFuture<Either<Error, T>>> onWithAuthToken,
    @NonNull final Supplier<Error> onUserAuthenticationRequired
  ) {
    // Read once into a local so the null check and the call use the same token even if
    // updateAuthToken runs at the same time.
    final AuthToken authToken = this.authToken;
      return authToken != null
          ? onWithAuthToken.apply(authToken)
          : FutureUtils.completedAsLeft(onUserAuthenticationRequired.get());
  }

  @NonNull
  public CompletableFuture<Either<Error, StoreApi.CreateOrderResult>> createOrderBySkuAsync(
    @NonNull final String sku,
    @Nullable final StoreApi.PaymentOptions paymentOptions,
    final long quantity,
    @Nullable final String promoCode,
    @Nullable final ExecutorService executorService
  ) {
    return withAuthToken(
        authToken -> api.createOrderBySkuAsync(
            projectId,
            authToken,
            sku,
            paymentOptions,
            quantity,
            promoCode,
            executorService
        ),
        () -> Error.of(
            "Couldn't create an order without an auth token (sku=%s)",
            sku
        )
    );
  }

  @NonNull
  public CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> queryOrderStatusAsync(
    final long orderId,
    @Nullable final ExecutorService executorService
  ) {
    // The cache receives a supplier, so the authenticated request, or its missing-token error,
    // happens only when the cache invokes it.
    return orderStatusCache.query(
        orderId,
        () -> withAuthToken(
            authToken -> api.queryOrderStatusAsync(
                projectId,
                authToken,
                orderId,
                executorService
            ),
            () -> Error.of(
                "Couldn't query an order without an auth token (order_id=%d)",
                orderId
            )
        ),
        executorService
    );
  }

  /**
   * Unlike the order methods, this never fails for a missing token. With appendUserGroups false
   * the token is withheld; with it true, whatever token is stored is sent.
   */
  @NonNull
  public CompletableFuture<Either<Error, StoreApi.VirtualItems>> querySellableItemsAsync(
    final int pageSize,
    final int pageOffset,
    @Nullable final List<String> skus,
    @Nullable final String locale,
    @Nullable final List<String> additionalFields,
    @Nullable final String country,
    @Nullable final Boolean withGeo,
    final boolean appendUserGroups,
    @Nullable final ExecutorService executorService
  ) {
    return api.querySellableItemsAsync(
        projectId,
        // The authToken may be null; this is not an error.
        appendUserGroups ? authToken : null,
        pageSize,
        pageOffset,
        skus,
        locale,
        additionalFields,
        country,
        withGeo,
        executorService
    );
  }

  /**
   * Same token handling as querySellableItemsAsync, but the request goes through
   * api.queryVirtualItemsAsync.
   */
  @NonNull
  public CompletableFuture<Either<Error, StoreApi.VirtualItems>> queryVirtualItemsAsync(
    final int pageSize,
    final int pageOffset,
    @Nullable final List<String> skus,
    @Nullable final String locale,
    @Nullable final List<String> additionalFields,
    @Nullable final String country,
    @Nullable final Boolean withGeo,
    final boolean appendUserGroups,
    @Nullable final ExecutorService executorService
  ) {
    return api.queryVirtualItemsAsync(
        projectId,
        appendUserGroups ? authToken : null,
        pageSize,
        pageOffset,
        skus,
        locale,
        additionalFields,
        country,
        withGeo,
        executorService
    );
  }

  /**
   * Resolves each requested SKU to a result entry through the SKU cache. Fetches go through
   * querySellableItemsAsync, using ChunkedSkuFetcher with the given chunk size, parallel-chunk
   * limit and retry policy.
   */
  @NonNull
  public CompletableFuture<Map<String, Either<Error, Maybe<FetchedVirtualItem>>>> queryVirtualItemsBySkusAsync(
    @NonNull final Set<String> skusNe,
    @Nullable final String language,
    @Nullable final String country,
    final boolean appendUserGroups,
    final boolean withGeo,
    final int maxItemsPerChunk,
    final int maxParallelChunks,
    @Nullable final AsyncRetryScheduler.RetryPolicy retryPolicy,
    @Nullable final ExecutorService executorService,
    @Nullable final Consumer<StartStopWatch> onWatchAvailable
  ) {
    final StartStopWatch watch;
    if (onWatchAvailable != null) {
      watch = new StartStopWatch();
    } else {
      watch = null;
    }
    final Locale geoLocale;
    {
      // A locale is built when either part is given, with the missing part left empty; language en
      // with no country gives Locale("en", ""). With neither part given, it stays null.
      if (language != null || country != null) {
        geoLocale = new Locale(
            language != null
                ? language
                : "",
            country != null
                ? country
                : ""
        );
      } else {
        geoLocale = null;
      }
    }
    final ChunkedSkuFetcher.PerChunkFetch<FetchedVirtualItem> perChunkFetch;
    {
      // Each chunk requests exactly its own SKUs as one page at offset 0, so the page size equals
      // the chunk length.
      perChunkFetch = requestedSkus -> FutureUtils.mapRight(
          querySellableItemsAsync(
              requestedSkus.size(),
              0,
              requestedSkus,
              language,
              null,
              country,
              Boolean.valueOf(withGeo),
              appendUserGroups,
              executorService
          ),
          result -> {
            // A locale reported in the response takes precedence; the requested one is only the
            // fallback and may be null.
            final Locale geoLocale_ = result.getGeoLocale().toOptional().orElse(geoLocale);
            return new ChunkedSkuFetcher.Page<>(
                result.getItems().stream().filter(
                    virtualItem -> {
                      final Maybe<String> type = virtualItem.getType();
                      // Items whose type doesn't parse as an PrivonorItemType are dropped and
                      // logged.
                      if (type.flatMap(PrivonorItemType::parse).isSome()) {
                        return true;
                      } else {
                        Logger.warn(
                            "[SkuFetch] Skipping item with unsupported type (sku=%s type=%s)",
                            virtualItem.getSku(),
                            type.orElse("unknown")
                        );
                        return false;
                      }
                    }
                ).map(
                    virtualItem -> new FetchedVirtualItem(
                        virtualItem,
                        geoLocale_
                    )
                ).collect(
                    Collectors.toList()
                ),
                result.hasMore()
            );
          },
          executorService
      );
    }
    // Fetched items are keyed by their virtual item's SKU.
    final ChunkedSkuFetcher<FetchedVirtualItem> fetcher = new ChunkedSkuFetcher<>(
        perChunkFetch,
        item -> item.getVirtualItem().getSku(),
        maxItemsPerChunk,
        maxParallelChunks,
        retryPolicy,
        executorService
    );
    final CompletableFuture<Map<String, Either<Error, Maybe<FetchedVirtualItem>>>> future = virtualItemCache.acquire(
        skusNe,
        fetcher,
        executorService
    );
    // The watch is delivered once the cache future completes. When no consumer was given, no watch
    // exists and nothing is attached.
    if (watch != null) {
      FutureUtils.ifCompleted(
          future,
          value -> onWatchAvailable.accept(watch),
          executorService
      );
    }
    return future;
  }

  /**
   * Clears cached items and order statuses but keeps the auth token.
   */
  public void shutdown() {
    virtualItemCache.clear();
    orderStatusCache.clear();
  }

  /**
   * Replaces the token for later requests; a request that has already read the old token keeps
   * using it.
   */
  public void updateAuthToken(@NonNull final AuthToken authToken) {
    this.authToken = authToken;
  }
}
