/*
 * Translates arbitrary int keys into sequential indices and back, storing each pair in both
 * directions. The counter and the lock are static, so indices are unique across all instances
 * rather than per mapper.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public class IdMapper {
    private static final Object LOCK;
    private static int nextIndex;
    private SparseArray<Integer> indexToKey;
    private SparseArray<Integer> keyToIndex;

    static {
        LOCK = new Object();
        nextIndex = 0;
    }

    public IdMapper() {
        this.keyToIndex = new SparseArray<>();
        this.indexToKey = new SparseArray<>();
    }

    /**
     * A repeated key returns its first index: on a freshly loaded class, toIndex(500), toIndex(7),
     * toIndex(500) yield 0, 1, 0.
     */
    public int toIndex(int key) {
        synchronized (LOCK) {
            Integer existing = keyToIndex.get(key);
            int index;
            if (existing != null) {
                index = existing;
            } else {
                // unknown key: assign the next free index and remember both directions
                index = nextIndex;
                nextIndex++;
                keyToIndex.append(key, index);
                indexToKey.append(index, key);
            }
            return index;
        }
    }

    /**
     * Precondition: the index was returned by toIndex on this same instance.
     */
    public int toKey(int index) {
        synchronized (LOCK) {
            return indexToKey.get(index).intValue();
        }
    }
}
