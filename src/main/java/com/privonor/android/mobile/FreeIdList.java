/*
 * Fixed-size pool of integer IDs, with one boolean slot per ID, guarded by the object's lock. IDs
 * start at 1, so 0 can signal that the pool is exhausted.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;

/**
 * Hands out IDs 1..capacity, each to one holder at a time.
 */
@AnyThread
final class FreeIdList {
    FreeIdList(final int capacity) {
        this.used = new boolean[capacity];
    }

    /**
     * @return the lowest free ID, or 0 when all are in use
     */
    synchronized int alloc() {
        for (int i = 0; i < used.length; ++i) {
            if (!used[i]) {
                used[i] = true;
                // Slot i maps to ID i+1. For example, with capacity 3 and slot 0 taken, alloc
                // returns 2.
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Returns an ID to the list; IDs out of range or already free are ignored.
     */
    synchronized void free(final int id) {
        if (id >= 1 && id <= used.length) {
            // Freeing an ID that is already free just clears its slot again.
            used[id - 1] = false;
        }
    }

    private final boolean[] used;
}
