/*
 * Storage contract for consumption tallies, with a factory that returns a
 * PreferencesConsumedTallyStore bound to the given application context.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.Set;

/**
 * Persists, per project and user, the SKUs already taken from partly consumed events, keyed by
 * event ID.
 */
interface ConsumedTallyStore {
    @NonNull
    Map<Integer, Set<String>> load(@NonNull ProjectId appId, @NonNull String userId);

    /**
     * Receives the whole tally map for one project and user, in the same shape that load returns.
     */
    void save(@NonNull ProjectId appId, @NonNull String userId, @NonNull Map<Integer, Set<String>> tally);

    @NonNull
    static ConsumedTallyStore of(@NonNull final AppContext ctx) {
        return new PreferencesConsumedTallyStore(ctx);
    }
}
