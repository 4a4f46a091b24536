package com.evdevel.ui.util;

import java.io.Serializable;

/** One mapping of a hash table chain: key, hash, int value and the next entry. */
class IntKeyValueHashtableEntry implements Cloneable, Serializable
{
    public static final long serialVersionUID = 1111111;

    int hash;
    int key;
    int value;
    IntKeyValueHashtableEntry next;

    /** A copy of this entry and of the entries chained after it. */
    protected Object clone()
    {
        IntKeyValueHashtableEntry entry = new IntKeyValueHashtableEntry();
        entry.hash = hash;
        entry.key = key;
        entry.value = value;
        entry.next = (next != null) ? (IntKeyValueHashtableEntry) next.clone() : null;
        return entry;
    }
}
