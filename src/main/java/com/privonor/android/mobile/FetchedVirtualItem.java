/*
 * Pairs a store virtual item with a locale that may be null. The pair is immutable, and the locale
 * is exposed only through an Optional.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.Optional;

final class FetchedVirtualItem {
    @NonNull private final StoreApi.VirtualItem virtualItem;
    @Nullable private final Locale locale;

    public FetchedVirtualItem(@NonNull StoreApi.VirtualItem virtualItem, @Nullable Locale locale) {
        this.virtualItem = virtualItem;
        this.locale = locale;
    }

    @NonNull
    public StoreApi.VirtualItem getVirtualItem() {
        return this.virtualItem;
    }

    @NonNull
    public Optional<Locale> getLocale() {
        // Returns an empty Optional when the constructor received a null locale.
        return Optional.ofNullable(this.locale);
    }
}
