package com.evdevel.ui.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * An integer value hash table <hashtable, int, int>
 */
public class IntKeyValueHashTable implements Cloneable, Serializable
{
	/**
	 * Maps int keys to int values using chained buckets, with no boxing on the int methods.
	 */
	public static final long serialVersionUID = 1111111;
	
	/**
	 * Returned by get, put and remove for "no mapping"; a stored value equal to this cannot be
	 * told apart from a missing key.
	 */
	public static final int NULL_VALUE = -0x7fffffff;

	/**
	 * The hash table data.
	 */
	private IntKeyValueHashtableEntry table[];
	
	/**
	 * The total number of entries in the hash table.
	 */
	private int count;
	/**
	 * Rehashes the table when count exceeds this threshold.
	 */
	private int threshold;
	
	/**
	 * The load factor for the hashtable.
	 */
	private float loadFactor;
	
	/**
	 * Constructs a new, empty hashtable with the specified initial 
	 * capacity and the specified load factor. 
	 * @param      initialCapacity   the initial capacity of hashtable.
	 * @param      loadFactor        a number between 0 and 1.0, it defines
	 *                               the threshold for rehashing hashtable into
	 *                               a bigger one.
	 * @exception  IllegalArgumentException  if the initial capacity is not
	 *             positive, or if the load factor is nonpositive.
	 */
	public IntKeyValueHashTable(int initialCapacity, float loadFactor) 
	{
		// Both must be positive; a zero capacity would make the modulo in every lookup divide by
		// zero.
		if (initialCapacity <= 0 || loadFactor <= 0.0)
	    {
	    	throw new IllegalArgumentException();
	    }
	    this.loadFactor = loadFactor;
	    table = new IntKeyValueHashtableEntry[initialCapacity];
	    // Example: 101 * 0.75 = 75.75, truncated to 75; the put that finds 75 entries already
	    // stored grows the table first.
	    threshold = (int)(initialCapacity * loadFactor);
	}

	/**
     * Constructs a copy of the given hashtable. All the 
     * structure of the hashtable itself is copied. This is a 
     * relatively expensive operation.
     */	
	public IntKeyValueHashTable(IntKeyValueHashTable t) 
	{
		table = new IntKeyValueHashtableEntry[t.table.length];
		
		// The counters are copied as they are, so they describe the cloned chains only if each
		// head's clone carries its whole chain.
		count = t.count;
	    threshold = t.threshold;
	    loadFactor = t.loadFactor;

	    int tableLength = t.table.length;
	    while(tableLength-- > 0)
	    {
	    	table[tableLength] = (t.table[tableLength] != null)
	    		? (IntKeyValueHashtableEntry)t.table[tableLength].clone()
	    		: null;
	    }
	}	
	/**
	 * Constructs a new, empty hashtable with the specified initial 
	 * capacity and default load factor. 
	 * @param   initialCapacity   the initial capacity of the hashtable.
	 */
	public IntKeyValueHashTable(int initialCapacity) 
	{
		this(initialCapacity, 0.75f);
	}
	
    /**
     * Constructs a new, empty hashtable with a default capacity and load
     * factor.
     */	
	public IntKeyValueHashTable() 
	{
		this(101, 0.75f); // default load factor of 0.75
	}

    /**
     * Returns the number of keys in this hashtable.
     *
     * @return  the number of keys in this hashtable.
     */
	public int size() 
	{
		return count;
	}
	
    /**
     * Gets an array of all the keys.
     *
     * @return  an array of all the keys.
     */
	public int[] keySetInt() 
	{
	    // Sized from count, so count must equal the number of chained entries or the fill below
	    // overruns or leaves trailing zeros.
	    int arr[] = new int[count];	   
	    int index = 0;
	    for(int i = 0; i < table.length; i++) 
	    {
	    	if(table[i] != null)
	    	{
	    		index = keySetInt(arr, index, table[i]);
	    	}
	    }

	    return(arr);
	}
	
	/**
	 * Recurses once per chain entry and returns the next free index in arr.
	 */
	private int keySetInt(int[] arr, int index, IntKeyValueHashtableEntry entry) 
	{
		if (entry == null)
		{
			return index;
		}
		arr[index] = entry.key;
		index++;
		return keySetInt(arr, index, entry.next);
	}
	
	/**
	 * Values go into a set, so duplicate values collapse and the result can be smaller than
	 * size().
	 */
	@SuppressWarnings("unchecked")
	public Set values()
	{
		HashSet s = new HashSet();
		for (int i=0; i< table.length; i++)
		{
			values (s, table[i]);
		}
		return s;
	}
	
	/**
	 * Adds e's value and those of every entry chained after it, one recursion level per entry.
	 */
	public void values(Set s, IntKeyValueHashtableEntry e) 
	{
		if(e == null)
		{
			return;
		}
		s.add(e.value);
		values(s, e.next);
	}

    /**
     * Tests if this hashtable maps no keys to values.
     *
     * @return  <code>true</code> if this hashtable maps no keys to values;
     *          <code>false</code> otherwise.
     */	
	public boolean isEmpty() 
	{
		return count == 0;
	}
	
    /**
     * Returns an enumeration of the hashtable's keys.
     *
     * @return  an enumeration of the hashtable's keys.
     * @see     Enumeration
     * @see     #elements() 
     */
	public Enumeration keys() 
	{
		return new IntKeyValueHashtableEnumerator(table, true);
	}

    /**
     * Returns an enumeration of the values in this hashtable.
     * Use the Enumeration methods on the returned object to fetch the elements
     * sequentially.
     *
     * @return  an enumeration of the values in this hashtable.
     * @see     java.util.Enumeration
     * @see     #values()
     * @see     #keys
     */
	public Enumeration elements() 
	{
		return new IntKeyValueHashtableEnumerator(table, false);
	}

    /**
     * Tests if some key maps into the specified value in this hashtable.
     * This operation is more expensive than the <code>containsKey</code>
     * method.
     *
     * @param   value   a value to search for. 
     * @return  <code>true</code> if some key maps to the 
     *           <code>value</code> argument in this hashtable; 
     *           <code>false</code> otherwise.
     * @see     #containsKey
     * @see     #keys
     * @see     #get
     */
	public boolean contains(int value) 
	{
		IntKeyValueHashtableEntry tab[] = table;
		// Scans every bucket and chain, so the cost grows with capacity as well as entry count.
		for(int i = tab.length; i-- > 0; ) 
		{
			for(IntKeyValueHashtableEntry e = tab[i] ; e != null; e = e.next) 
			{
				if (e.value == value) 
				{
					return true;
	    		}
			}
		}
		return false;
	}
	
    /**
     * Tests if the specified object is a key in this hashtable.
     *
     * @param   key   possible key.
     * @return  <code>true</code> if the specified object is a key in this 
     *          table; <code>false</code> otherwise.
     * @see     #contains 
     * @see     #get
     */
	public boolean containsKey(int key) 
	{
		IntKeyValueHashtableEntry tab[] = table;
	    // The key is its own hash. The mask clears the sign bit so negative keys still give a
	    // valid index; example: -5 & 0x7FFFFFFF = 2147483643, and 2147483643 % 101 = 29.
	    int hash = key;
	    int index = (hash & 0x7FFFFFFF) % tab.length;
	    for(IntKeyValueHashtableEntry e = tab[index] ; e != null ; e = e.next) 
	    {
	    	if ((e.hash == hash) && e.key == key) 
	    	{
	    		return true;
	    	}
	    }
	    return false;
	}

    /**
     * Returns the value to which the key is mapped in this hashtable.
     *
     * @param   key   a key in the hashtable.
     * @return  the value to which the key is mapped in this hashtable;
     *          <code>NULL_VALUE</code> if the key is not mapped to any value in 
     *          this hashtable.
     * @see     put
     */
	public int get(int key) 
	{
		IntKeyValueHashtableEntry tab[] = table;
		int hash = key;
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for(IntKeyValueHashtableEntry e = tab[index] ; e != null ; e = e.next) 
		{
	    	if ((e.hash == hash) && e.key == key) 
	    	{
	    		return e.value;
	    	}
		}
		return NULL_VALUE;
	}
	
    /**
     * Returns the value to which the key is mapped in this hashtable.
     *
     * @param   key   a key in the hashtable, must be a <code>Number</code>.
     * @return  the value to which the key is mapped in this hashtable;
     *          <code>NULL_VALUE</code> if the key is not mapped to any value in 
     *          this hashtable.
     * @see     put
     */
	public int get(Object key) 
	{
    	// A null or non-Number key throws InternalError. intValue() narrows, so 3.9 and 3 address
    	// the same key.
    	if(!(key instanceof Number))
    	{
    		throw new InternalError("key is not an Number");
    	}
    	
    	return get(((Number)key).intValue());
	}

	/**
     * Rehashes the contents of the hashtable into a hashtable with a
     * larger capacity. This method is called automatically when the 
     * number of keys in the hashtable exceeds this hashtable's capacity 
     * and load factor. 
     */
	protected void rehash() 
	{
		int oldCapacity = table.length;
		IntKeyValueHashtableEntry oldTable[] = table;

	    // Odd sizes again: 101 becomes 203, and the new threshold is (int)(203 * 0.75) = 152.
	    int newCapacity = oldCapacity * 2 + 1;
	    IntKeyValueHashtableEntry newTable[] = new IntKeyValueHashtableEntry[newCapacity];

	    threshold = (int)(newCapacity * loadFactor);
	    table = newTable;

	    // Existing entries are relinked into the new table rather than copied; their order within
	    // a chain may reverse.
	    for(int i = oldCapacity ; i-- > 0;) 
	    {
	    	for(IntKeyValueHashtableEntry old = oldTable[i] ; old != null ; ) 
	    	{
	    		IntKeyValueHashtableEntry e = old;
	    		old = old.next;

	    		int index = (e.hash & 0x7FFFFFFF) % newCapacity;
	    		e.next = newTable[index];
	    		newTable[index] = e;
	    	}
	    }
	}

    /**
     * Maps the specified <code>key</code> to the specified 
     * <code>value</code> in this hashtable.
     *
     * @param key   the hashtable key.
     * @param value the value.
     * @return the previous value of the specified key in this hashtable,
     *         or <code>NULL_VALUE</code> if it did not have one.     
     * @see     #get
     */
	public int put(int key, int value) 
	{
		IntKeyValueHashtableEntry tab[] = table;
		int hash = key;
	    int index = (hash & 0x7FFFFFFF) % tab.length;

	    for(IntKeyValueHashtableEntry e = tab[index] ; e != null ; e = e.next) 
	    {
	    	if ((e.hash == hash) && e.key == key) 
	    	{
	    		int old = e.value;
	    		e.value = value;
	    		return old;
	    	}
	    }

	    // Reached only when the key is absent, so updating an existing key never triggers growth.
	    if (count >= threshold) 
	    {
	    	// Rehash the table if the threshold is exceeded
	    	rehash();
	    	// Recursion is needed because tab and index still refer to the old table.
	    	return put(key, value);
	    }

	    // Creates the new entry.
	    IntKeyValueHashtableEntry e = new IntKeyValueHashtableEntry();
	    e.hash = hash;
	    e.key = key;
	    e.value = value;
	    // New entries go at the head of their bucket's chain.
	    e.next = tab[index];
	    tab[index] = e;
	    
	    count++;
	    return NULL_VALUE;
	}
	
    /**
     * Maps the specified <code>key</code> to the specified 
     * <code>value</code> in this hashtable. Both must be 
     * <code>Number</code> instances. 
     *
     * @param key   the hashtable key.
     * @param value the value.
     * @return the previous value of the specified key in this hashtable,
     *         or <code>NULL_VALUE</code> if it did not have one.     
     * @exception  InternalError  if the key or value is not a
     *               <code>Number</code>.
     * @see     #get
     */
	public int put(Object key, Object value)
	{
		// Both arguments are checked before either is converted; null fails the instanceof test
		// and throws too.
		if(!(key instanceof Number))
		{
			throw new InternalError("key is not an Number");
		}

		if(!(value instanceof Number))
		{
			throw new InternalError("value is not an Number");
		}

		Number keyN = (Number)key;
		Number valueN = (Number)value;
		return put(keyN.intValue(), valueN.intValue());
	}

    /**
     * Removes the key (and its corresponding value) from this 
     * hashtable. This method does nothing if the key is not in the hashtable.
     *
     * @param   key   the key that needs to be removed.
     * @return  the value to which the key had been mapped in this hashtable,
     *          or <code>NULL_VALUE</code> if the key did not have a mapping.
     */
	public int remove(int key) 
	{
		IntKeyValueHashtableEntry tab[] = table;
		int hash = key;
		int index = (hash & 0x7FFFFFFF) % tab.length;
		IntKeyValueHashtableEntry e = tab[index];
		for(IntKeyValueHashtableEntry prev = null ; e != null ; prev = e, e = e.next) 
		{
			if ((e.hash == hash) && e.key == key) 
			{
				// Unlinking differs for the bucket head, which has no predecessor.
				if (prev != null) 
				{
					prev.next = e.next;
				}
				else 
				{
					tab[index] = e.next;
				}
				
				count--;
				return e.value;
			}
		}
		return NULL_VALUE;
	}
	
    /**
     * Removes the key (and its corresponding value) from this 
     * hashtable. This method does nothing if the key is not in the hashtable.
     *
     * @param   key   the key that needs to be removed, must be a <code>Number</code>.
     * @return  the value to which the key had been mapped in this hashtable,
     *          or <code>NULL_VALUE</code> if the key did not have a mapping.
     */
	public int remove(Object key) 
	{
		if(!(key instanceof Number))
		{
			throw new InternalError("key is not an Number");
		}
		
		return remove(((Number)key).intValue());
	}

    /**
     * Clears this hashtable so that it contains no keys.
     */
	public void clear() 
	{
	    IntKeyValueHashtableEntry tab[] = table;
	    // Only the buckets are emptied; capacity and threshold stay as they were.
	    for (int index = tab.length; --index >= 0; )
	    {	
	    	tab[index] = null;
	    }
	    count = 0;
	}

    /**
     * Creates a clone of this hashtable. The entries are cloned 
     * into a new table.
     *
     * @return  a clone of this hashtable.
     */
	@Override
	public Object clone() 
	{
		try 
		{ 
			// super.clone() copies count, threshold and loadFactor; the table is replaced so the
			// clone does not share the bucket array.
			IntKeyValueHashTable t = (IntKeyValueHashTable)super.clone();
			t.table = new IntKeyValueHashtableEntry[table.length];
			
			int tableLength = table.length;
			while(tableLength-- > 0)
			{
				t.table[tableLength] = (table[tableLength] != null)
		    		? (IntKeyValueHashtableEntry)table[tableLength].clone()
		    		: null;
		    }
			return t;
		} 
		catch (CloneNotSupportedException e) 
		{ 
			// this shouldn't happen, since we are Cloneable
			throw new InternalError();
		}
	}

    /**
     * Returns a string representation of this <tt>Hashtable</tt> object 
     * in the form of set of entries, enclosed in braces and separated
     * by the ASCII characters "<tt>,&nbsp;</tt>" (comma and space). Each
     * entry is rendered as the key, an equals sign <tt>=</tt>, and the
     * associated element, where the <tt>toString</tt> method is used to
     * convert the key and element to strings. 
     *
     * @return  a string representation of this hashtable.
     */
	@Override
	public String toString() 
	{
		// Walks the key and value enumerations in lockstep, which pairs them correctly only if
		// both visit entries in the same order. An empty table gives max = -1 and prints "{}".
		int max = size() - 1;
		StringBuffer buf = new StringBuffer();
		Enumeration k = keys();
		Enumeration e = elements();
		buf.append("{");

		for (int i = 0; i <= max; i++) 
		{
			String s1 = k.nextElement().toString();
			String s2 = e.nextElement().toString();
			buf.append(s1 + "=" + s2);
			if (i < max)
			{
				buf.append(", ");
			}
		}
		buf.append("}");
		return buf.toString();
	}
}
