/*
 * Fetches items for a set of SKUs asynchronously, one result per SKU: an Error, an empty Maybe
 * when the item does not exist, or the item.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Fetches items by SKU. Each requested SKU maps to its own result: an error, no item, or the item.
 */
interface SkuFetcher<V> {
    @NonNull
    CompletableFuture<Map<String, Either<Error, Maybe<V>>>> fetch(@NonNull Set<String> skus);
}
