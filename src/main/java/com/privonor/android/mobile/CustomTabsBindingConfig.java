/*
 * Holds the URLs that a binding warms up on each new session. Instances cannot change, and
 * withWarmupUrls returns a new one.
 */
package com.privonor.android.mobile;

import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

@AnyThread
final class CustomTabsBindingConfig {

    @NonNull
    private static final CustomTabsBindingConfig DEFAULT
            = new CustomTabsBindingConfig(Collections.emptyList());

    @NonNull
    private final List<Uri> warmupUrls;

    private CustomTabsBindingConfig(@NonNull List<Uri> warmupUrls) {
        this.warmupUrls = warmupUrls;
    }

    @NonNull
    public static CustomTabsBindingConfig getDefault() {
        return DEFAULT;
    }

    @NonNull
    public List<Uri> getWarmupUrls() {
        return warmupUrls;
    }

    @NonNull
    public CustomTabsBindingConfig withWarmupUrls(@NonNull List<Uri> warmupUrls) {
        // List.copyOf makes the stored list unmodifiable and rejects null elements; this instance
        // stays unchanged.
        return new CustomTabsBindingConfig(List.copyOf(warmupUrls));
    }

}
