package com.privonor.android.mobile;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A thread-safe, in-memory, access-ordered cache of {@link DecodedJWT}s, keyed by the encoded token string.
 * <p>
 * The instance registers itself for memory-related callbacks with the application {@link Context} and
 * unregisters on {@link #shutdown()}; after that it can no longer be used.
 */
@AnyThread
final class JWTCache implements ComponentCallbacks2 {

    /**
     * Non-positive capacities fall back to this value.
     */
    private static final int DEFAULT_MAX_CAPACITY = 8;
    /**
     * Five minutes, counted from an entry's last access rather than its creation, because every
     * hit re-stamps the entry.
     */
    private static final long DEFAULT_ENTRY_TTL_MILLIS = 300000L;

    @NonNull
    private final Object stateLock = new Object();
    @NonNull
    private final LinkedHashMap<String, CacheEntry> /* @GuardedBy(stateLock) */ entries;
    @Nullable
    private Context /* @GuardedBy(stateLock) */context;
    private final int maxCapacity;
    private final long entryTtlMillis;

    private JWTCache(@NonNull final Context context,
                     final int maxCapacity,
                     @Nullable final Long ttlMillis) {
        // Arrange
        this.context = context;
        // A null TTL selects five minutes. A non-positive TTL keeps entries until they are evicted
        // by size or by memory pressure.
        this.maxCapacity = maxCapacity > 0 ? maxCapacity : DEFAULT_MAX_CAPACITY;
        entryTtlMillis = ttlMillis != null ? ttlMillis : DEFAULT_ENTRY_TTL_MILLIS;
        // Access order (the third argument is true) makes iteration run from the least to the most
        // recently used entry, and get() moves an entry to the tail. Every access also stamps
        // elapsedRealtime under stateLock, so iteration order is ascending by
        // lastAccessTimeMillis. That ordering is what lets evictOldestUnsafe stop at the first
        // entry that fails its predicate.
        entries = new LinkedHashMap<>(this.maxCapacity, 0.75f, true);

        // Log
        Logger.debug("[JWTCache] Initialized (max_capacity=%d ttl=%s)",
                this.maxCapacity, entryTtlMillis <= 0 ? "persistent" : (entryTtlMillis / 1000.0f) + "sec");
    }

    /**
     * Initializes a new instance of this class, while registering a callback with the specified
     * {@link Context app context}.
     * @param context A {@link Context}, whose application context subscribes to memory-related callbacks.
     * @param maxCapacity Maximum number of cached JWTs (a non-positive value selects the default).
     * @param ttlMillis Time-To-Live value for each individual cache entry (either a positive value
     *                  or - for "persistent" entries - any non-positive one; {@code null} selects the default).
     * @return A result, containing either an usable instance of this class, or an {@link Error}.
     */
    @NonNull
    public static Either<Error, JWTCache> create(@NonNull final Context context,
                                                 final int maxCapacity,
                                                 @Nullable final Long ttlMillis) {
        try {
            // Holding the application context rather than the one passed in avoids keeping a
            // shorter-lived component alive for the cache's lifetime.
            final Context applicationContext = context.getApplicationContext();
            final JWTCache instance = new JWTCache(
                    applicationContext, maxCapacity, ttlMillis);
            // Registration comes last. If it throws, the instance is dropped and the caller gets a
            // Left.
            applicationContext.registerComponentCallbacks(instance);
            return Either.right(instance);
        } catch (final Exception exception) {
            final String message = "Failed to register a callback with the application context";
            Logger.errorD(exception, message);
            return Either.left(Error.of(message));
        }
    }

    /**
     * Removes entries from the least recently accessed end while the predicate holds and stops at
     * the first one that fails, so it never looks past a fresher entry. Callers must hold
     * stateLock.
     */
    private void evictOldestUnsafe(@NonNull final Function<CacheEntry, Boolean> /* @AnyThread */predicate) {
        if (entries.isEmpty()) {
            return;
        }

        // For each entry in the cache, from the least recently accessed
        final Iterator<Map.Entry<String, CacheEntry>> iterator = entries.entrySet().iterator();
        Map.Entry<String, CacheEntry> entry;
        while (iterator.hasNext()) {
            entry = iterator.next();
            // If the predicate evaluates to `true`
            if (predicate.apply(entry.getValue())) {
                // Then evict the entry and continue
                iterator.remove();
                Logger.debug("[JWTCache] Evicted '%s'", entry.getKey());
            } else {
                // Else halt
                return;
            }
        }
    }

    /**
     * Decodes an encoded JWT into a {@link DecodedJWT}.
     * <p>
     * Caches the result to provide faster subsequent retrieval.
     * @param base64 A string to decode.
     * @return A result, containing either a cached/newly parsed {@link DecodedJWT}, or an {@link Error}.
     */
    @NonNull
    public Either<Error, DecodedJWT> decode(@NonNull final String base64) {
        // Log
        Logger.debug("[JWTCache] Received a request to decode JWT: %s", base64);

        return NonEmptyString.of(base64, () -> Error.of("Tried to decode an invalid token"))
                // Get or create a cache entry
                .flatMapRight(nonEmptyInput -> {
                    // The shutdown check, lookup, eviction and insertion all run under one lock,
                    // so concurrent decodes cannot interleave. Parsing also happens while the lock
                    // is held.
                    synchronized (stateLock) {
                        // If the initially provided context is `null`
                        // Then the instance of this class has already been shut down
                        // And can no longer be used
                        if (context == null) {
                            return Either.left(Error.of("Cache has been shutdown, a new instance must be created"));
                        }

                        // Capture the application's time
                        final long currentTimeMillis = SystemClock.elapsedRealtime();

                        // If the cache finds an entry, then use it
                        // Otherwise, create a new one
                        final Either<Error, CacheEntry /* @Nullable */> entryOrNull;
                        // get() already moves the entry to the tail; the put below then replaces
                        // it with a copy carrying the new access time.
                        final CacheEntry existingEntry = entries.get(nonEmptyInput.toString());
                        if (existingEntry != null) {
                            Logger.debug("[JWTCache] Found an existing cached decoded JWT: %s", base64);
                            entryOrNull = Either.right(
                                    existingEntry.withLastAccessTimeMillis(currentTimeMillis));
                        } else {
                            // Log
                            Logger.debug("[JWTCache] No cached decoded JWT, decoding and caching: %s", base64);

                            // Attempt to decode
                            entryOrNull = DecodedJWT.parse(nonEmptyInput.toString())
                                    .mapRight(json -> new CacheEntry(
                                            json,
                                            currentTimeMillis));

                            // Evict the oldest entries to make room, along with leading expired ones
                            final int[] countdown = {entries.size() - maxCapacity + 1};
                            // The countdown is how many entries must go for the new one to fit.
                            // With capacity 8 and 8 entries it is 1, so only the oldest is forced
                            // out. Below capacity it is zero or negative, and only leading expired
                            // entries go. It decrements on every call and sits in an array because
                            // lambdas need an effectively final variable.
                            evictOldestUnsafe(entry -> countdown[0]-- > 0 || entry.isExpired(currentTimeMillis, entryTtlMillis));
                        }
                        // Only a Right is stored; a parse error returns its Left without caching
                        // anything.
                        entryOrNull.ifRight(entry -> entries.put(nonEmptyInput.toString(), entry));
                        return entryOrNull.mapRight(entry -> entry.decodedJWT);
                    }
                });
    }

    /**
     * Immediately evicts all cached {@link DecodedJWT decoded JWTs}.
     */
    public void evictAll() {
        synchronized (stateLock) {
            Logger.debug("[JWTCache] Evicting everything (num_entries=%d)..", entries.size());
            entries.clear();
        }
    }

    /**
     * Immediately evicts stale {@link DecodedJWT decoded JWTs}, starting from the least recently accessed one.
     */
    public void evictAllStale() {
        // Log
        Logger.debug("[JWTCache] Evicting stale entries..");

        // Capture the current time
        final long currentTimeMillis = SystemClock.elapsedRealtime();

        // Evict all stale entries (≥`TTL` time has passed)
        synchronized (stateLock) {
            // The time is captured before taking the lock. An entry stamped while this call waited
            // gets a negative elapsed time and is never counted as expired.
            evictOldestUnsafe(entry -> entry.isExpired(currentTimeMillis, entryTtlMillis));
        }
    }

    /* ComponentCallbacks2 */

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        // Ignore
    }

    @Override
    public void onLowMemory() {
        Logger.debug("[JWTCache] Handling `onLowMemory`..");
        evictAll();
    }

    @Override
    public void onTrimMemory(final int level) {
        // Unlisted levels are ignored. The running-moderate, running-low and UI-hidden levels drop
        // only stale entries; the listed severe levels empty the cache.
        switch (level) {
            // Moderate memory pressure: evict stale objects only
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_UI_HIDDEN:
                Logger.debug("[JWTCache] onTrimMemory (level=%d): evicting stale only..", level);
                evictAllStale();
            break;
            // Severe memory pressure: evict everything
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                Logger.debug("[JWTCache] onTrimMemory (level=%d): evicting all..", level);
                evictAll();
            break;
        }
    }

    public void shutdown() {
        // Log
        Logger.debug("[JWTCache] Shutdown");

        // Arrange
        final Context context;
        // Nulling the context under the lock makes later decode calls return a Left and makes a
        // second shutdown skip unregistering.
        synchronized (stateLock) {
            entries.clear();
            context = this.context;
            this.context = null;
        }

        // Unregister the callback from the application context
        if (context != null) {
            // Unregistering runs outside stateLock, which the callbacks themselves acquire.
            context.unregisterComponentCallbacks(this);
        }
    }

    /**
     * Immutable; a cache hit replaces the entry rather than mutating it.
     */
    private final static class CacheEntry {

        @NonNull
        public final DecodedJWT decodedJWT;
        public final long lastAccessTimeMillis;

        public CacheEntry(@NonNull final DecodedJWT decodedJWT,
                          final long lastAccessTimeMillis) {
            this.decodedJWT = decodedJWT;
            this.lastAccessTimeMillis = lastAccessTimeMillis;
        }

        public boolean isExpired(final long currentTimeMillis,
                                 final long ttlMillis) {
            // A non-positive TTL means the entries are persistent
            final long elapsedMillis = currentTimeMillis - lastAccessTimeMillis;
            // Example: with ttl 300000 and a last access at 1000, the entry counts as expired from
            // 301000 on.
            return ttlMillis > 0 && elapsedMillis >= ttlMillis;
        }

        @NonNull
        public CacheEntry withLastAccessTimeMillis(final long lastAccessTimeMillis) {
            return new CacheEntry(decodedJWT, lastAccessTimeMillis);
        }
    }
}
