package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per project and user, stores a map from app version to consumed event IDs as one JSON string.
 */
@AnyThread
final class PreferencesConsumedTallyStore implements ConsumedTallyStore {

    PreferencesConsumedTallyStore(@NonNull AppContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Loads the map associated with an (appId, userId) pair.
     * @param appId the app ID
     * @param userId the user ID
     * @return the map, which might be empty if nothing is stored for the given key
     */
    @Override
    @NonNull
    public Map<Integer, Set<String>> load(@NonNull ProjectId appId, @NonNull String userId) {
        // This never throws. A failure part-way returns whatever entries were already parsed,
        // possibly none.
        final Map<Integer, Set<String>> result = new HashMap<>();

        try {
            final PreferenceStore prefStore = getPreferenceStore();
            final String key = makeKey(appId, userId);

            // App version -> event ID sets
            prefStore.getString(key).ifSome(tallyJsonString -> {
                Json.parse(tallyJsonString).voidFold(
                    jsonErr -> Logger.debug(
                        "[ConsumedTally] Failed to parse the stored partial tally, ignoring: %s", jsonErr),
                    json -> {
                        json.getKeys().forEach(appVersionString -> {
                            // Keys that do not parse as integers are skipped silently.
                            MiscUtils.parseInt(appVersionString).ifSome(appVersion -> {
                                // Set -> list (due to JSON array parsing)
                                result.put(appVersion, new HashSet<>(json.getStringList(appVersionString)));
                            });
                        });
                    });
            });
        } catch (Exception ex) {
            Logger.debug("[ConsumedTally] Failed to load the partial tally, ignoring: %s", ex);
        }

        return result;
    }

    /**
     * Saves the map associated with an (appId, userId) pair.
     * @param appId the app ID
     * @param userId the user ID
     * @param consumeTally the map to store; an empty map removes the stored entry
     */
    @Override
    public void save(
            @NonNull ProjectId appId, @NonNull String userId, @NonNull Map<Integer, Set<String>> consumeTally) {
        try {
            final PreferenceStore prefStore = getPreferenceStore();
            final String key = makeKey(appId, userId);
            final PreferenceStore.Editor prefEdt = prefStore.edit();

            // An empty map removes the key, so a later load returns an empty map.
            if (consumeTally.isEmpty()) {
                prefEdt.remove(key);
            }
            else {
                // App version -> event ID sets
                final Json json = Json.empty();
                for (Map.Entry<Integer, Set<String>> entry : consumeTally.entrySet()) {
                    // Integer keys become JSON object keys, for example 42 becomes "42"; load
                    // parses them back.
                    json.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                prefEdt.putString(key, json.unwrap().toString());
            }

            // apply is asynchronous, and any failure here is logged and swallowed.
            prefEdt.apply();
        } catch (Exception ex) {
            Logger.debug("[ConsumedTally] Failed to save the partial tally, ignoring: %s", ex);
        }
    }

    @NonNull
    private PreferenceStore getPreferenceStore() {
        return PreferencesManager.of(appContext).open(PreferenceStoreId.EVENTS_CONSUME_TALLY);
    }

    @NonNull
    private static String makeKey(@NonNull ProjectId appId, @NonNull String userId) {
        // For example, project 123 and user "u1" give "123:u1".
        return appId.value + ":" + userId;
    }

    @NonNull
    private final AppContext appContext;
}
