package com.privonor.android.mobile;

import java.util.List;

public abstract class GooglePlayBillingClientReflector$$ExternalSyntheticBackport0 {
    /** Returns List.of its three arguments, in order. */
    public static List m(Object o, Object o1, Object o2) {
        return List.of(o, o1, o2);
    }
}
