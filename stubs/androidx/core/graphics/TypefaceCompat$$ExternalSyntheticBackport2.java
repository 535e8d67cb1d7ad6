// Stand-in (stubs/): the D8 desugaring helper an app build generates for List.of; ObjectListBackport and
// GooglePlayBillingClientReflector$$ExternalSyntheticBackport0 call it. Not shipped (README).
package androidx.core.graphics;

import java.util.List;

public final class TypefaceCompat$$ExternalSyntheticBackport2 {

    private TypefaceCompat$$ExternalSyntheticBackport2() {}

    public static List m(Object[] elements) {
        return List.of(elements);
    }
}
