package com.evdevel.resultset;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Result set kept as a table keyed by one column, or by two columns (primary, then secondary).
 * The column array names the primary key, secondary key (-1 for none) and value columns; the
 * default AddNewRow stores those columns of each row. Rows with a null key or value are refused.
 */
public class HashtableResultSet extends AbstractResultSet
{
	public static final long serialVersionUID = 1111111L;

	protected int[] mColumnIndexes;
	/** Keys read by the default AddNewRow are stored as Integer. */
	protected boolean mIntegerKeys;
	/** Keys are returned in the order they were first stored. */
	protected boolean mKeepOrder;

	/** primary key -> value, or primary key -> Map(secondary key -> value) */
	private Map mTable;

	public HashtableResultSet()
	{
		this(new int[] { 0, -1, 1 });
	}

	public HashtableResultSet(int[] columnIndexes)
	{
		this(columnIndexes, false, false);
	}

	public HashtableResultSet(int[] columnIndexes, boolean integerKeys, boolean keepOrder)
	{
		mColumnIndexes = columnIndexes;
		mIntegerKeys = integerKeys;
		mKeepOrder = keepOrder;
		mTable = newMap();
	}

	/** A copy of other sharing its values. */
	public HashtableResultSet(HashtableResultSet other)
	{
		this(other.mColumnIndexes, other.mIntegerKeys, other.mKeepOrder);
		ShallowCopy(other);
	}

	private Map newMap()
	{
		return mKeepOrder ? Collections.synchronizedMap(new LinkedHashMap()) : new Hashtable();
	}

	private Object key(String text)
	{
		if (text == null || !mIntegerKeys)
			return text;
		return Integer.valueOf(text.trim());
	}

	@Override
	protected boolean AddNewRow(String[] row)
	{
		int keyIndex = mColumnIndexes[0];
		int secondaryIndex = mColumnIndexes.length > 1 ? mColumnIndexes[1] : -1;
		int valueIndex = mColumnIndexes.length > 2 ? mColumnIndexes[2] : -1;
		Object value = valueIndex != -1 ? row[valueIndex] : null;
		Object k = keyIndex != -1 ? key(row[keyIndex]) : null;
		if (secondaryIndex == -1)
			PutKeyValue(k, value, true);
		else
			PutKeyValue(k, key(row[secondaryIndex]), value, true);
		return false;
	}

	private static Object copy(Object value, boolean deepCopy)
	{
		return deepCopy && value instanceof String ? new String((String) value) : value;
	}

	public boolean PutKeyValue(Object key, Object value)
	{
		return PutKeyValue(key, value, false);
	}

	/** Stores value under key, replacing the old one; deepCopy copies string values. */
	public boolean PutKeyValue(Object key, Object value, boolean deepCopy)
	{
		if (key == null || value == null)
			return false;
		mTable.put(copy(key, deepCopy), copy(value, deepCopy));
		return true;
	}

	public boolean PutKeyValue(Object key, Object secondaryKey, Object value)
	{
		return PutKeyValue(key, secondaryKey, value, false);
	}

	public boolean PutKeyValue(Object key, Object secondaryKey, Object value, boolean deepCopy)
	{
		if (key == null || secondaryKey == null || value == null)
			return false;
		synchronized (mTable)
		{
			Object inner = mTable.get(key);
			if (!(inner instanceof Map))
			{
				inner = newMap();
				mTable.put(copy(key, deepCopy), inner);
			}
			((Map) inner).put(copy(secondaryKey, deepCopy), copy(value, deepCopy));
		}
		return true;
	}

	/** The value of key; with a secondary key column, the table of its secondary keys. */
	public Object GetValue(Object key)
	{
		return key == null ? null : mTable.get(key);
	}

	public Object GetValue(Object key, Object secondaryKey)
	{
		if (key == null)
			return null;
		Object inner = mTable.get(key);
		// Without a secondary key the value stored under key alone is meant.
		if (secondaryKey == null)
			return inner instanceof Map ? null : inner;
		return inner instanceof Map ? ((Map) inner).get(secondaryKey) : null;
	}

	public boolean ContainsPrimaryKey(Object key)
	{
		return key != null && mTable.containsKey(key);
	}

	public Object RemoveKey(Object key)
	{
		return key == null ? null : mTable.remove(key);
	}

	/** Removes key, inside the table's lock when synchronize is set. */
	public Object RemovePrimaryKey(Object key, boolean synchronize)
	{
		if (!synchronize)
			return RemoveKey(key);
		synchronized (mTable)
		{
			return RemoveKey(key);
		}
	}

	public Set GetKeys()
	{
		return mTable.keySet();
	}

	/** The secondary keys stored under key, or null. */
	public Set GetSecondaryKeys(Object key)
	{
		Object inner = key == null ? null : mTable.get(key);
		return inner instanceof Map ? ((Map) inner).keySet() : null;
	}

	/** The secondary keys stored under all the primary keys. */
	public Set GetSecondaryKeys()
	{
		Set all = new java.util.LinkedHashSet();
		synchronized (mTable)
		{
			for (Object inner : mTable.values())
				if (inner instanceof Map)
					all.addAll(((Map) inner).keySet());
		}
		return all;
	}

	/** The first secondary key stored under key, or null. */
	public Object GetSecondaryKey(Object key)
	{
		Set keys = GetSecondaryKeys(key);
		if (keys == null)
			return null;
		synchronized (mTable)
		{
			return keys.isEmpty() ? null : keys.iterator().next();
		}
	}

	public Collection GetValues()
	{
		return mTable.values();
	}

	/**
	 * The values stored under key: those of its secondary keys, a stored collection, or the one
	 * value; null when key holds nothing.
	 */
	public Collection GetValues(Object key)
	{
		Object value = GetValue(key);
		if (value == null || value instanceof Collection)
			return (Collection) value;
		if (value instanceof Map)
			return ((Map) value).values();
		return Collections.singletonList(value);
	}

	/** The values stored under key and secondary key: a stored collection, or the one value. */
	public Collection GetValues(Object key, Object secondaryKey)
	{
		Object value = GetValue(key, secondaryKey);
		if (value == null || value instanceof Collection)
			return (Collection) value;
		return Collections.singletonList(value);
	}

	public Vector GetValuesAsVector()
	{
		synchronized (mTable)
		{
			return new Vector(mTable.values());
		}
	}

	public int GetSize()
	{
		return mTable.size();
	}

	public int GetRowCount()
	{
		return mTable.size();
	}

	@Override
	public void CleanupAll()
	{
		mTable = newMap();
		super.CleanupAll();
	}

	@Override
	public void ShallowCopy(AbstractResultSet source)
	{
		super.ShallowCopy(source);
		if (!(source instanceof HashtableResultSet))
			return;
		Map copy = newMap();
		Map other = ((HashtableResultSet) source).mTable;
		synchronized (other)
		{
			copy.putAll(other);
		}
		mTable = copy;
	}
}
