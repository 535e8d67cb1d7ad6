/*
 * Static helper that turns a stream of map entries back into a map.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

final class MapUtils {
    private MapUtils() {}

    /**
     * Collects map entries into a map; a duplicate key throws IllegalStateException.
     */
    @NonNull
    static <K, V> Collector<Map.Entry<K, V>, ?, Map<K, V>> toMap() {
        // Besides duplicate keys, a null entry value also throws, with NullPointerException.
        return Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue);
    }
}
