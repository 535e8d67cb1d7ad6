// Stand-in (stubs/): the D8 desugaring helper an app build generates for Set.of; SetFactory calls it.
// Not shipped (README).
package com.google.android.gms.measurement.internal;

import java.util.Set;

public final class zzpk$$ExternalSyntheticBackport0 {

    private zzpk$$ExternalSyntheticBackport0() {}

    public static Set m(Object[] elements) {
        return Set.of(elements);
    }
}
