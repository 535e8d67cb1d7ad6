package com.privonor.android.mobile;

import androidx.core.graphics.TypefaceCompat$$ExternalSyntheticBackport2;

import java.util.List;

public abstract class GooglePlayBillingClientReflector$$ExternalSyntheticBackport0 {
    /**
     * Passes its three arguments, in order, as one array to
     * TypefaceCompat$$ExternalSyntheticBackport2.m.
     */
    public static List m(Object o, Object o1, Object o2) {
        return TypefaceCompat$$ExternalSyntheticBackport2.m(new Object[]{o, o1, o2});
    }
}
