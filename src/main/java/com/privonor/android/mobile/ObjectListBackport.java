package com.privonor.android.mobile;

import androidx.core.graphics.TypefaceCompat$$ExternalSyntheticBackport2;

import java.util.List;

/**
 * Declared abstract so it cannot be instantiated itself; its one member is static.
 */
public abstract class ObjectListBackport {
    // Builds a list of the seven given elements through the backported list factory.
    public static List listOf(Object element1, Object element2, Object element3, Object element4, Object element5, Object element6, Object element7) {
        return TypefaceCompat$$ExternalSyntheticBackport2.m(new Object[]{element1, element2, element3, element4, element5, element6, element7});
    }
}
