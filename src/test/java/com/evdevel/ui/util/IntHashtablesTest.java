/*
 * Two int hash tables are each filled from a tiny starting size, read back, cloned and enumerated.
 * Each test changes the clone and then checks that the original kept its own values. Each test
 * passes every enumerated key through a HashSet, whose add fails on a repeat, and then checks the
 * set's size, so a key walked twice or skipped fails the test.
 */
package com.evdevel.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The int hash tables behind the charts' per-day counts: their chains (entries) must survive a
 * rehash, a clone must not share entries with the original, and keys() and elements() must walk
 * every mapping once.
 */
public class IntHashtablesTest
{
    @Test
    public void intValueTableKeepsMappingsThroughRehashAndClone()
    {
        // Fifty keys go into a table built with 3, so all fifty mappings have to stay readable
        // after the table grows.
        IntValueHashtable t = new IntValueHashtable(3);
        String[] keys = new String[50];
        for (int i = 0; i < keys.length; i++)
        {
            keys[i] = "k" + i;
            t.put(keys[i], i * 10);
        }
        assertEquals(50, t.size());
        for (int i = 0; i < keys.length; i++)
            assertEquals(i * 10, t.get(keys[i]));

        IntValueHashtable copy = (IntValueHashtable) t.clone();
        copy.put(keys[7], -1);
        copy.remove(keys[8]);
        assertEquals(70, t.get(keys[7]));
        assertEquals(80, t.get(keys[8]));
        // A key removed from the copy reads back as the NULL_VALUE constant, while the original
        // still holds 80.
        assertEquals(IntValueHashtable.NULL_VALUE, copy.get(keys[8]));

        Set seen = new HashSet();
        // HashSet.add returns false for a key it already holds, so a key enumerated twice fails
        // here; the size check below catches one that was skipped.
        for (Enumeration e = t.keys(); e.hasMoreElements();)
            assertTrue(seen.add(e.nextElement()));
        assertEquals(50, seen.size());
        int sum = 0;
        for (Enumeration e = t.elements(); e.hasMoreElements();)
            sum += ((Integer) e.nextElement()).intValue();
        // The values are i * 10 for i from 0 to 49, so the sum is 10 * 1225 = 12250.
        assertEquals(10 * (49 * 50 / 2), sum);
    }

    @Test
    public void intKeyValueTableEnumeratesIntKeysAndClonesDeeply()
    {
        IntKeyValueHashTable t = new IntKeyValueHashTable(2);
        for (int i = 1; i <= 40; i++)
            t.put(i, i * i);
        IntKeyValueHashTable copy = (IntKeyValueHashTable) t.clone();
        copy.put(5, 0);
        // Key 5 was stored as 25, and only the copy was set to 0.
        assertEquals(25, t.get(5));
        assertEquals(0, copy.get(5));

        Set seen = new HashSet();
        for (Enumeration e = t.keys(); e.hasMoreElements();)
            assertTrue(seen.add(e.nextElement()));
        assertEquals(40, seen.size());
        // Keys come back boxed as Integer: 40 was put and 41 never was.
        assertTrue(seen.contains(Integer.valueOf(40)));
        assertFalse(seen.contains(Integer.valueOf(41)));
    }
}
