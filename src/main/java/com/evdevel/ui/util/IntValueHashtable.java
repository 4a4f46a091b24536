package com.evdevel.ui.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Maps object keys to int values. Keys are matched by hashCode and then by reference (==), so an
 * equal but distinct object counts as a different key.
 */
public class IntValueHashtable implements Cloneable, Serializable
{
	public static final long serialVersionUID = 1111111;
	
	/**
	 * Returned for "no mapping"; a stored value equal to this is indistinguishable from absence.
	 */
	public static final int NULL_VALUE = -0x7fffffff;
	
	/**
	 * The hash table data.
	 */
	private IntValueHashtableEntry table[];
	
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
    public IntValueHashtable(int initialCapacity, float loadFactor) 
    {
    	// Both must be positive; a zero capacity would make the modulo in lookups divide by zero.
    	if (initialCapacity <= 0 || loadFactor <= 0.0) 
    	{
    	    throw new IllegalArgumentException();
    	}
    	    
    	this.loadFactor = loadFactor;
    	table = new IntValueHashtableEntry[initialCapacity];
    	// Example: 101 * 0.75 truncates to 75; the put that finds 75 entries already stored
    	// rehashes first.
    	threshold = (int)(initialCapacity * loadFactor);
	}
    
    /**
     * Constructs a copy of the given hashtable. All the 
     * structure of the hashtable itself is copied, but the keys 
     * are not cloned. This is a relatively expensive 
     * operation.
     */
    public IntValueHashtable(IntValueHashtable t) 
    {
        table = new IntValueHashtableEntry[t.table.length];

        count = t.count;
        threshold = t.threshold;
        loadFactor = t.loadFactor;

        int tableLength = t.table.length;
        while(tableLength-- > 0)
        {
        	table[tableLength] = (t.table[tableLength] != null)
        		? (IntValueHashtableEntry)t.table[tableLength].clone()
        		: null;
        }
    }
    
    /**
     * Constructs a new, empty hashtable with the specified initial 
     * capacity and default load factor. 
     * @param   initialCapacity   the initial capacity of the hashtable.
     */
    public IntValueHashtable(int initialCapacity) 
    {
    	this(initialCapacity, 0.75f);
    }
    
    /**
     * Constructs a new, empty hashtable with a default capacity and load
     * factor.
     */
    public IntValueHashtable() 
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
     * HashSet compares with equals, so two keys that are distinct here by reference but equal
     * collapse to one element.
     */
    public Set getKeys()
    {
    	HashSet s = new HashSet();
    	for (int i=0; i< table.length; i++)
    	{
    		for (IntValueHashtableEntry e = table[i]; e != null; e = e.next)
    			s.add(e.key);
    	}
		return s;    	
    }
    
    /**
     * Duplicate values collapse, so the set can be smaller than size().
     */
    @SuppressWarnings("unchecked")
	public Set values()
	{
		HashSet s = new HashSet();
		for (int i=0; i< table.length; i++)
		{
			for (IntValueHashtableEntry e = table[i]; e != null; e = e.next)
				s.add(e.value);
		}
		return s;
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
		return new IntValueHashtableEnumerator(table, true);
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
		return new IntValueHashtableEnumerator(table, false);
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
		IntValueHashtableEntry tab[] = table;
		for (int i = tab.length; i-- > 0;)
		{
			for (IntValueHashtableEntry e = tab[i]; e != null; e = e.next)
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
	public boolean containsKey(Object key) 
	{
		// A null key is rejected with a message here, while get and remove fail on key.hashCode()
		// instead.
		if(key == null)
		{
			throw new NullPointerException("Key cannot be null");
		}
		IntValueHashtableEntry tab[] = table;
	    int hash = key.hashCode();
	    // The mask clears the sign bit, so a negative hashCode still gives an index in range.
	    int index = (hash & 0x7FFFFFFF) % tab.length;

	    for (IntValueHashtableEntry e = tab[index] ; e != null ; e = e.next)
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
	public int get(Object key) 
	{
		IntValueHashtableEntry tab[] = table;
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % tab.length;

		for (IntValueHashtableEntry e = tab[index] ; e != null ; e = e.next)
		{
	    	if ((e.hash == hash) && e.key == key)
	    	{
	    		return e.value;
	    	}
		}
		return NULL_VALUE;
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
		IntValueHashtableEntry oldTable[] = table;

	    // 101 becomes 203, and the threshold becomes (int)(203 * 0.75) = 152.
	    int newCapacity = oldCapacity * 2 + 1;
	    IntValueHashtableEntry newTable[] = new IntValueHashtableEntry[newCapacity];

	    threshold = (int)(newCapacity * loadFactor);
	    table = newTable;

	    // Entries are relinked, not copied, and chain order may reverse.
	    for (int i = oldCapacity ; i-- > 0 ;)
	    {
	    	for (IntValueHashtableEntry old = oldTable[i] ; old != null ; )
	    	{
	    		IntValueHashtableEntry e = old;
	    		old = old.next;

	    		int index = (e.hash & 0x7FFFFFFF) % newCapacity;
	    		e.next = newTable[index];
	    		newTable[index] = e;
	    	}
	    }
	}
	
    /**
     * Maps the specified <code>key</code> to the specified 
     * <code>value</code> in this hashtable. The key cannot be 
     * <code>null</code>. 
     *
     * @param key   the hashtable key.
     * @param value the value.
     * @return the previous value of the specified key in this hashtable,
     *         or <code>NULL_VALUE</code> if it did not have one.     
     * @exception  NullPointerException  if the key is 
     *               <code>null</code>.
     * @see     #get
     */
	public int put(Object key, int value)
	{
		if(key == null)
		{
			throw new NullPointerException();
		}
		IntValueHashtableEntry tab[] = table;
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % tab.length;

		for (IntValueHashtableEntry e = tab[index] ; e != null ; e = e.next) 
		{
			if ((e.hash == hash) && e.key == key) 
			{
				int old = e.value;
				e.value = value;
				return old;
			}
		}

		// Reached only for a new key; the recursive call recomputes the index, because tab and
		// index refer to the old table.
		if (count >= threshold)
		{
			// Rehash the table if the threshold is exceeded
			rehash();
			return put(key, value);
		}

		// Creates the new entry.
		IntValueHashtableEntry e = new IntValueHashtableEntry();
		e.hash = hash;
		e.key = key;
		e.value = value;
		// New entries go at the head of the chain.
		e.next = tab[index];
		tab[index] = e;
		count++;
		return NULL_VALUE;
	}
	
    /**
     * Removes the key (and its corresponding value) from this 
     * hashtable. This method does nothing if the key is not in the hashtable.
     *
     * @param   key   the key that needs to be removed.
     * @return  the value to which the key had been mapped in this hashtable,
     *          or <code>NULL_VALUE</code> if the key did not have a mapping.
     */
	public int remove(Object key) 
	{
		IntValueHashtableEntry tab[] = table;
	    int hash = key.hashCode();
	    int index = (hash & 0x7FFFFFFF) % tab.length;
	    IntValueHashtableEntry e = tab[index];
	    for (IntValueHashtableEntry prev = null ; e != null ; prev = e, e = e.next) 
	    {
	    	if ((e.hash == hash) && e.key == key)
	    	{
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
     * Clears this hashtable so that it contains no keys.
     */
	public void clear() 
	{
	    IntValueHashtableEntry tab[] = table;
	    // Capacity and threshold are kept; only the buckets are emptied.
	    for (int index = tab.length; --index >= 0; )
	    {
	    	tab[index] = null;
	    }
	    count = 0;
	}
	
    /**
     * Creates a clone of this hashtable. The entries are cloned into 
     * a new table, the keys themselves are not cloned.
     *
     * @return  a clone of this hashtable.
     */
	@Override
	public Object clone()
	{
		try 
		{ 
			// The table is replaced so the clone does not share the bucket array with this one.
			IntValueHashtable t = (IntValueHashtable)super.clone();
			t.table = new IntValueHashtableEntry[table.length];
			
			int tableLength = table.length;
			while(tableLength-- > 0)
			{
				t.table[tableLength] = (table[tableLength] != null)
		    		? (IntValueHashtableEntry)table[tableLength].clone()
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
		// Pairs keys and values from two separate enumerations, so both must visit entries in the
		// same order. An empty table prints "{}".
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
