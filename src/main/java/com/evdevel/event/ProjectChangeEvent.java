package com.evdevel.event;

/**
 * Tells what changed in a project, as bit flags.
 */
public class ProjectChangeEvent
{
	private final int flags;

	public ProjectChangeEvent(int flags)
	{
		this.flags = flags;
	}

	public int getFlags()
	{
		return flags;
	}

	/** True when the event holds any bit of the flag. */
	public boolean has(int flag)
	{
		return (flags & flag) != 0;
	}
}
