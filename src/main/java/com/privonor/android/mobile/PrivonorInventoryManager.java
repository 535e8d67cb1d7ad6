/*
 * Binds one project to an InventoryApi.Api and forwards each inventory, balance and consume call
 * to it with that project's id, adding no logic of its own.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Inventory API access for one project.
 */
final class PrivonorInventoryManager {
  @NonNull
  private final ProjectId projectId;
  @NonNull
  private final InventoryApi.Api api;

  PrivonorInventoryManager(
    @NonNull final ProjectId projectId,
    @NonNull final PrivonorApiAnalytics analytics
  ) {
    this.projectId = projectId;
    // The api is built once per manager from the analytics passed in, so all three calls share it.
    this.api = new InventoryApi.Api(analytics);
  }

  @NonNull
  public CompletableFuture<Either<Error, InventoryApi.Inventory>> queryInventoryAsync(
    @NonNull final AuthToken authToken,
    final int limit,
    final int offset,
    @Nullable final ExecutorService executorService
  ) {
    // limit, offset and the executor are passed on unchanged, a null executor included.
    return api.queryInventoryAsync(projectId, authToken, limit, offset, executorService);
  }

  @NonNull
  public CompletableFuture<Either<Error, InventoryApi.VirtualBalance>> queryVirtualBalanceAsync(
    @NonNull final AuthToken authToken,
    @Nullable final ExecutorService executorService
  ) {
    return api.queryVirtualBalanceAsync(projectId, authToken, executorService);
  }

  @NonNull
  public CompletableFuture<Either<Error, Unit>> consumeItemAsync(
    @NonNull final AuthToken authToken,
    @NonNull final String sku,
    @Nullable final Long quantity,
    @Nullable final String instanceId,
    @Nullable final ExecutorService executorService
  ) {
    // quantity and instanceId may be null and are forwarded as null.
    return api.consumeItemAsync(projectId, authToken, sku, quantity, instanceId, executorService);
  }
}
