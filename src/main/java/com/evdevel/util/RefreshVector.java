package com.evdevel.util;

import java.util.Vector;

/**
 * The components a change asks to refresh, each listed once in the order first asked.
 */
public class RefreshVector extends Vector
{
	public synchronized boolean add(Object component)
	{
		if (contains(component))
			return false;
		return super.add(component);
	}
}
