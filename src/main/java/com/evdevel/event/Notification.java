package com.evdevel.event;

/**
 * A change told to the views: a set of bit flags saying what changed (see DataListener for the
 * flags). A test for a flag is true when the change holds any of its bits.
 */
public class Notification
{
	private int changes;

	public Notification(int changes)
	{
		this.changes = changes;
	}

	/** The flags of the event. */
	public int getChanges()
	{
		return changes;
	}

	public int getType()
	{
		return changes;
	}

	public int getChangeType()
	{
		return changes;
	}

	public int getInfo()
	{
		return changes;
	}

	public int getChangeInfo()
	{
		return changes;
	}

	/** Adds the flags of another change. */
	public void add(int flags)
	{
		changes |= flags;
	}

	public void addChange(int flags)
	{
		add(flags);
	}

	public void addChanges(int flags)
	{
		add(flags);
	}

	public void addType(int flags)
	{
		add(flags);
	}

	/** True when the event holds any bit of the flag. */
	public boolean isSet(int flag)
	{
		return (changes & flag) != 0;
	}

	public boolean is(int flag)
	{
		return isSet(flag);
	}

	public boolean hasChange(int flag)
	{
		return isSet(flag);
	}

	public boolean matches(int flag)
	{
		return isSet(flag);
	}

	public boolean affects(int flag)
	{
		return isSet(flag);
	}

	public boolean containsChange(int flag)
	{
		return isSet(flag);
	}

	public boolean contains(int flag)
	{
		return isSet(flag);
	}

	public boolean hasType(int flag)
	{
		return isSet(flag);
	}

	public boolean isType(int flag)
	{
		return isSet(flag);
	}

	public boolean hasFlag(int flag)
	{
		return isSet(flag);
	}

	public boolean isOfType(int flag)
	{
		return isSet(flag);
	}

	public boolean hasEvent(int flag)
	{
		return isSet(flag);
	}

	public String toString()
	{
		return "[" + getClass().getSimpleName() + "] changes " + Integer.toHexString(changes);
	}
}
