// Stand-in (stubs/): the D8 desugaring helper an app build generates for Map.entry; PrivonorPurchaseManagerEvents
// calls it. Not shipped (README).
package com.google.android.gms.measurement.internal;

import java.util.Map;

public final class zzlj$$ExternalSyntheticBackport0 {

    private zzlj$$ExternalSyntheticBackport0() {}

    public static <K, V> Map.Entry<K, V> m(K key, V value) {
        return Map.entry(key, value);
    }
}
