/*
 * Immutable holder of the config, context, thread pool and purchases listener that an
 * implementation is built from. The type parameter lets the same holder carry either the full
 * Config or the narrower ConfigWithoutIntegration, and the factory relies on this.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Everything a billing client implementation is created from.
 */
class BillingClientImplArgsBase<T extends ConfigWithoutIntegration> {
    @NonNull
    private final T config;
    @NonNull
    private final Context context;
    @NonNull
    private final ThreadPool threadPool;
    @NonNull
    private final PurchasesUpdatedListener listener;

    /**
     * Stores the references as they are given; no null checks or copies are made here.
     */
    BillingClientImplArgsBase(@NonNull final T config,
                              @NonNull final Context context,
                              @NonNull final ThreadPool threadPool,
                              @NonNull final PurchasesUpdatedListener listener) {
        this.config = config;
        this.context = context;
        this.threadPool = threadPool;
        this.listener = listener;
    }

    @NonNull
    T getConfig() {
        return config;
    }

    @NonNull
    Context getContext() {
        return context;
    }

    @NonNull
    ThreadPool getThreadPool() {
        return threadPool;
    }

    @NonNull
    PurchasesUpdatedListener getListener() {
        return listener;
    }
}
