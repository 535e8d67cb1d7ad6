package com.privonor.android.mobile;

import java.util.Set;

/**
 * Eight-element factory sized for the Custom Tabs blacklist.
 */
public abstract class SetFactory {
	/** Returns an immutable set containing the given elements. */
	public static Set of(Object object0, Object object1, Object object2, Object object3, Object object4, Object object5,
			Object object6, Object object7) {

		return Set.of(object0, object1, object2, object3, object4, object5, object6, object7);
	}
}
