package com.evdevel.resultset;

import java.util.Hashtable;
import java.util.Set;

/**
 * A HashtableResultSet that also keeps a reverse table. The column array names the key,
 * secondary key (-1 for none), value, reverse key and reverse value columns; a project set, for
 * example, maps id to information and name to the same information.
 */
public class DoubleHashtableResultSet extends HashtableResultSet
{
	public static final long serialVersionUID = 1111111L;

	private Hashtable mReversed = new Hashtable();

	public DoubleHashtableResultSet(int[] columnIndexes)
	{
		super(columnIndexes);
	}

	@Override
	protected boolean AddNewRow(String[] row)
	{
		super.AddNewRow(row);
		if (mColumnIndexes.length > 4 && mColumnIndexes[3] != -1 && mColumnIndexes[4] != -1)
		{
			String key = row[mColumnIndexes[3]];
			String value = row[mColumnIndexes[4]];
			if (key != null && value != null)
				mReversed.put(key, value);
		}
		return false;
	}

	/** Stores value under key and reversedValue under reversedKey. */
	public boolean PutKeyValue(Object key, Object value, Object reversedKey, Object reversedValue, boolean deepCopy)
	{
		if (!PutKeyValue(key, value, deepCopy))
			return false;
		if (reversedKey != null && reversedValue != null)
			mReversed.put(reversedKey, reversedValue);
		return true;
	}

	public Object GetValueReversed(Object reversedKey)
	{
		return reversedKey == null ? null : mReversed.get(reversedKey);
	}

	public Set GetKeysReversed()
	{
		return mReversed.keySet();
	}

	@Override
	public void CleanupAll()
	{
		mReversed = new Hashtable();
		super.CleanupAll();
	}

	@Override
	public void ShallowCopy(AbstractResultSet source)
	{
		super.ShallowCopy(source);
		if (source instanceof DoubleHashtableResultSet)
			mReversed = new Hashtable(((DoubleHashtableResultSet) source).mReversed);
	}
}
