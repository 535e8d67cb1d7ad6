package com.privonor.android.mobile;

import java.util.List;

/**
 * Declared abstract so it cannot be instantiated itself; its one member is static.
 */
public abstract class ObjectListBackport {
    // Builds a list of the seven given elements with List.of.
    public static List listOf(Object element1, Object element2, Object element3, Object element4, Object element5, Object element6, Object element7) {
        return List.of(element1, element2, element3, element4, element5, element6, element7);
    }
}
