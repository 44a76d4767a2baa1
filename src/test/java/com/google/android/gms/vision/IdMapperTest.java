/*
 * Checks that IdMapper gives each new key the next index, returns the same index for a key seen
 * before, and maps indices back to their keys, without assuming the first index.
 */
package com.google.android.gms.vision;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdMapperTest {

    @Test
    public void eachNewKeyGetsTheNextIndex() {
        final IdMapper mapper = new IdMapper();
        final int first = mapper.toIndex(700);
        assertEquals(first + 1, mapper.toIndex(-3));
        assertEquals(first, mapper.toIndex(700));
        assertEquals(-3, mapper.toKey(first + 1));
        assertEquals(700, mapper.toKey(first));
    }
}
