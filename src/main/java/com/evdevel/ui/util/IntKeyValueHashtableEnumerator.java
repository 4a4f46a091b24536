/*
 * Walks the table from the last bucket to the first, and within a bucket follows the next links.
 * The field entry holds the next entry to return, and index holds the bucket last looked at. Both
 * methods move these two fields, so hasMoreElements can be called any number of times before
 * nextElement without skipping anything.
 */
package com.evdevel.ui.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** Walks the keys or the values (as Integer) of a hash table's chains. */
class IntKeyValueHashtableEnumerator implements Enumeration
{
    private final boolean keys;
    private final IntKeyValueHashtableEntry[] table;
    private int index;
    private IntKeyValueHashtableEntry entry;

    IntKeyValueHashtableEnumerator(IntKeyValueHashtableEntry[] table, boolean keys)
    {
        this.table = table;
        this.keys = keys;
        // Starting one past the end lets the first decrement land on the last bucket.
        this.index = table.length;
    }

    public boolean hasMoreElements()
    {
        if (entry != null)
            return true;
        while (index-- > 0)
        {
            if ((entry = table[index]) != null)
                return true;
        }
        return false;
    }

    public Object nextElement()
    {
        if (entry == null)
        {
            // index is decremented before each test, so an empty table leaves entry null and the
            // call throws.
            while ((index-- > 0) && ((entry = table[index]) == null))
                ;
        }
        if (entry != null)
        {
            IntKeyValueHashtableEntry e = entry;
            entry = e.next;
            // The int key or value is boxed as an Integer.
            return keys ? Integer.valueOf(e.key) : Integer.valueOf(e.value);
        }
        throw new NoSuchElementException("IntKeyValueHashtableEnumerator");
    }
}
