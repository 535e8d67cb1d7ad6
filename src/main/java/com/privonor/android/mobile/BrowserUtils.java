/*
 * Finds installed packages that can host Custom Tabs and packages that open https links. It
 * queries the package manager through FutureUtils on the given executor and keeps one cached
 * future for each kind, shared by all callers. Each getter creates its future under its own lock,
 * so concurrent first calls share one query. A failed query is logged and becomes an empty list.
 * An empty result clears the cache once the future completes, so a later call queries again; a
 * non-empty list stays cached, as nothing else clears the field. The picker maps the Custom Tabs
 * list to its first entry.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Utility methods for browser interaction.
 */
final class BrowserUtils {

    /**
     * The class holds only static members and is never instantiated.
     */
    private BrowserUtils() {
    }

    /**
     * Packages in this set are dropped from the Custom Tabs result even when they export a usable
     * service.
     */
    @NonNull
    private static final Set<String> CUSTOM_TABS_BLACKLIST = Set.of(
            "org.mozilla.firefox",
            "org.mozilla.klar",
            "org.mozilla.firefox_beta",
            "org.mozilla.fenix",
            "com.yandex.browser",
            "com.localiza.mobile",
            "com.yandex.searchapp",
            "com.microsoft.emmx"
    );

    /**
     * Guards the cached Custom Tabs future; the completion callback takes the same lock when it
     * clears the field.
     */
    @NonNull
    private static final Object cachedCompatibleBrowsersFutureLock = new Object();
    @GuardedBy("cachedCompatibleBrowsersFutureLock")
    private static @Nullable CompletableFuture<List<String>>
            cachedCompatibleBrowsersFuture = null;

    /**
     * Returns the cached future if there is one, otherwise starts the query and caches its future,
     * so callers arriving while the query runs get the same future.
     */
    @AnyThread
    @NonNull
    static CompletableFuture<List<String>> getCustomTabsCapableBrowsersAsync(
            @NonNull Context context, @Nullable ExecutorService executorService
    ) {
        synchronized (cachedCompatibleBrowsersFutureLock) {
            if (cachedCompatibleBrowsersFuture == null) {
                // A failed query is logged as a warning and yields an empty list; a successful one
                // is copied with List::copyOf.
                CompletableFuture<List<String>> newFuture = FutureUtils
                        .async(() -> queryCustomTabsCapableBrowsers(AppContext.of(context)).fold(
                                error -> {
                                    Logger.warnD(error.withTag("BrowserUtils"));
                                    return Collections.emptyList();
                                },
                                List::copyOf), executorService);
                cachedCompatibleBrowsersFuture = newFuture;
                // An empty result is not kept in the cache, so the next call queries again.
                //noinspection resource
                FutureUtils.ifCompleted(
                        newFuture,
                        compatibleBrowsers -> {
                            // Only an empty list drops the cache; a non-empty list is kept so
                            // later calls skip the query.
                            if (compatibleBrowsers.isEmpty()) {
                                synchronized (cachedCompatibleBrowsersFutureLock) {
                                    cachedCompatibleBrowsersFuture = null;
                                }
                            }
                        },
                        executorService
                );
            }
            return cachedCompatibleBrowsersFuture;
        }
    }

    /**
     * Could return an empty list indicating that there are no any browsers available.
     */
    @AnyThread
    @NonNull
    private static Either<Error, List<String>> queryCustomTabsCapableBrowsers(
            @NonNull AppContext appContext
    ) {
        try {
            // Custom Tabs providers declare a service for this action; GET_RESOLVED_FILTER asks
            // for the matched intent filter in each result.
            final Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
            final List<ResolveInfo> resolveInfos = appContext.get().getPackageManager()
                    .queryIntentServices(serviceIntent, PackageManager.GET_RESOLVED_FILTER);

            final ArrayList<String> compatibleBrowserPackageNames = new ArrayList<>(resolveInfos.size());

            for (final ResolveInfo r : resolveInfos) {
                // An entry without service info names no package, so it is skipped.
                if (r.serviceInfo == null) {
                    continue;
                }

                final String p = r.serviceInfo.packageName;
                // Null or empty package names and any blacklisted package are skipped before the
                // usability check.
                if (p == null || p.isEmpty() || CUSTOM_TABS_BLACKLIST.contains(p)) {
                    continue;
                }

                // A service counts only if it is exported and either requires no permission or
                // requires one this app holds; for example, an exported service guarded by a
                // permission this app lacks is left out.
                final boolean serviceCanBeUsed =
                        // Service is exported.
                        r.serviceInfo.exported
                            // We have required permission to use it if it requires any.
                            && (r.serviceInfo.permission == null
                                    || ContextCompat.checkSelfPermission(appContext.get(), r.serviceInfo.permission)
                                            == PackageManager.PERMISSION_GRANTED);

                if (serviceCanBeUsed) {
                    compatibleBrowserPackageNames.add(p);
                }
            }

            // Minimizing memory waste.
            compatibleBrowserPackageNames.trimToSize();

            // Entries keep the order the package manager returned them in.
            return Either.right(Collections.unmodifiableList(compatibleBrowserPackageNames));
        } catch (Exception e) {
            // Any exception from the query becomes a Left carrying the cause, which the caller
            // logs and maps to an empty list.
            return Either.left(Error.of(e, "Failed to query custom tabs capable browsers"));
        }
    }

    /**
     * Guards the cached plain-browser future, following the same pattern as the Custom Tabs lock.
     */
    @NonNull
    private static final Object cachedPlainBrowsersFutureLock = new Object();
    @GuardedBy("cachedPlainBrowsersFutureLock")
    private static @Nullable CompletableFuture<List<String>>
            cachedPlainBrowsersFuture = null;

    /**
     * Could return an empty list indicating that there are no any browsers available.
     */
    @AnyThread
    @NonNull
    public static CompletableFuture<List<String>> getPlainBrowsers(
            @NonNull Context context, @Nullable ExecutorService executorService
    ) {
        // Same caching as the Custom Tabs getter, except that a failed query is logged as an error
        // instead of a warning.
        synchronized (cachedPlainBrowsersFutureLock) {
            if (cachedPlainBrowsersFuture == null) {
                CompletableFuture<List<String>> newFuture = FutureUtils
                        .async(() -> queryPlainBrowsers(AppContext.of(context)).fold(
                                error -> {
                                    Logger.error(error.withTag("BrowserUtils"));
                                    return Collections.emptyList();
                                },
                                List::copyOf), executorService);
                cachedPlainBrowsersFuture = newFuture;
                // An empty result is not kept in the cache, so the next call queries again.
                //noinspection resource
                FutureUtils.ifCompleted(
                        newFuture,
                        plainBrowsers -> {
                            if (plainBrowsers.isEmpty()) {
                                synchronized (cachedPlainBrowsersFutureLock) {
                                    cachedPlainBrowsersFuture = null;
                                }
                            }
                        },
                        executorService);
            }
            return cachedPlainBrowsersFuture;
        }
    }

    @AnyThread
    @NonNull
    private static Either<Error, List<String>> queryPlainBrowsers(
            @NonNull AppContext appContext
    ) {
        try {
            // An https link in the BROWSABLE category matches apps that open web links. From
            // Android 6 MATCH_ALL is needed, or a default browser hides the others.
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
                    .addCategory(Intent.CATEGORY_BROWSABLE);

            // Below Android 6 the flags value is 0.
            final List<ResolveInfo> resolveInfos =
                    appContext.get().getPackageManager().queryIntentActivities(browserIntent,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0);

            final ArrayList<String> browserPackageNames = new ArrayList<>(resolveInfos.size());

            for (final ResolveInfo r : resolveInfos) {
                if (r.activityInfo == null) {
                    continue;
                }

                final String p = r.activityInfo.packageName;
                if (p == null || p.isEmpty()) {
                    continue;
                }

                // A package with several matching activities is added once.
                if (!browserPackageNames.contains(p)) {
                    browserPackageNames.add(p);
                }
            }

            // Minimizing memory waste.
            browserPackageNames.trimToSize();

            // The list is returned mutable; the caller copies it with List::copyOf before caching.
            return Either.right(browserPackageNames);
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to query plain browsers"));
        }
    }

    @AnyThread
    @NonNull
    public static CompletableFuture<Maybe<String>> pickCustomTabsBrowserPackageNameAsync(
            @NonNull Context context, @Nullable ExecutorService executorService
    ) {
        // Yields the first package of the cached Custom Tabs list, or an empty Maybe when the list
        // is empty; for example, a list of two packages yields the first one.
        return FutureUtils.map(
                getCustomTabsCapableBrowsersAsync(context, executorService),
                customTabsCapableBrowsers ->
                        Maybe.when(!customTabsCapableBrowsers.isEmpty(), () -> customTabsCapableBrowsers.get(0)),
                executorService
        );
    }

}
