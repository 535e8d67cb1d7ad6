package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ListCopy {
  /** Returns an unmodifiable copy of the given collection; null elements are rejected. */
  public static List copyOf(Collection collection) {
    // Presized to the source size.
    ArrayList list = new ArrayList<>(collection.size());
    for (Object element : collection) {
      // Throws NullPointerException at the first null, before any list is returned.
      Objects.requireNonNull(element);
      list.add(element);
    }
    return Collections.unmodifiableList(list);
  }
}
