package com.evdevel.resultset;

import com.evdevel.util.IntHashSet;

import java.util.Hashtable;

/**
 * Result set of integer pairs, kept as a set of values per key (a day, for example, with the ids
 * that had no links on it).
 */
public class IntSetResultSet extends AbstractResultSet
{
	public static final long serialVersionUID = 1111111L;

	private final int keyIndex;
	private final int valueIndex;
	private Hashtable sets = new Hashtable();

	public IntSetResultSet(int keyIndex, int valueIndex)
	{
		this.keyIndex = keyIndex;
		this.valueIndex = valueIndex;
	}

	@Override
	protected boolean AddNewRow(String[] row)
	{
		if (row[keyIndex] == null || row[valueIndex] == null)
			return false;
		Integer key = Integer.valueOf(row[keyIndex].trim());
		IntHashSet values = (IntHashSet) sets.get(key);
		if (values == null)
		{
			values = new IntHashSet();
			sets.put(key, values);
		}
		values.add(Integer.parseInt(row[valueIndex].trim()));
		return false;
	}

	/** The values of key, or null. */
	public IntHashSet GetValues(int key)
	{
		return (IntHashSet) sets.get(Integer.valueOf(key));
	}

	public boolean ContainsValue(int key, Integer value)
	{
		IntHashSet values = GetValues(key);
		return values != null && value != null && values.contains(value);
	}

	@Override
	public void CleanupAll()
	{
		sets = new Hashtable();
		super.CleanupAll();
	}

	@Override
	public void ShallowCopy(AbstractResultSet source)
	{
		super.ShallowCopy(source);
		if (source instanceof IntSetResultSet)
			sets = new Hashtable(((IntSetResultSet) source).sets);
	}
}
