package com.evdevel.util;

import java.util.HashMap;

/**
 * A table from byte keys to objects. A key may also be given as any Number holding the value.
 */
public class ByteHashTable
{
	private final HashMap map = new HashMap();

	private static Integer key(Number n)
	{
		return Integer.valueOf(n.byteValue());
	}

	public Object put(byte key, Object value)
	{
		return map.put(Integer.valueOf(key), value);
	}

	public Object get(byte key)
	{
		return map.get(Integer.valueOf(key));
	}

	public Object get(Number key)
	{
		return map.get(key(key));
	}

	public boolean containsKey(byte key)
	{
		return map.containsKey(Integer.valueOf(key));
	}

	public boolean containsKey(Number key)
	{
		return map.containsKey(key(key));
	}

	public Object remove(byte key)
	{
		return map.remove(Integer.valueOf(key));
	}
}
