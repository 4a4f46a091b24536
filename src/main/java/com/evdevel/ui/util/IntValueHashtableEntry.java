package com.evdevel.ui.util;

import java.io.Serializable;

/** One mapping of a hash table chain: key, hash, int value and the next entry. */
class IntValueHashtableEntry implements Cloneable, Serializable
{
    public static final long serialVersionUID = 1111111;

    int hash;
    Object key;
    int value;
    IntValueHashtableEntry next;

    /** A copy of this entry and of the entries chained after it. */
    protected Object clone()
    {
        IntValueHashtableEntry entry = new IntValueHashtableEntry();
        entry.hash = hash;
        entry.key = key;
        entry.value = value;
        entry.next = (next != null) ? (IntValueHashtableEntry) next.clone() : null;
        return entry;
    }
}
