package com.evdevel.util;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders texts (the toString of any object) alphabetically for the user's language, ignoring
 * case; null comes first.
 */
public class StringComparator2 implements Comparator
{
	private final Collator collator = Collator.getInstance();

	public StringComparator2()
	{
		collator.setStrength(Collator.SECONDARY);
	}

	public int compare(Object o1, Object o2)
	{
		if (o1 == null || o2 == null)
			return o1 == null ? (o2 == null ? 0 : -1) : 1;
		return collator.compare(o1.toString(), o2.toString());
	}
}
