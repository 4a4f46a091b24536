/*
 * Keeps an int bit mask with set, clear and test operations. It also holds localized status
 * strings that Message.Arg looks up when the class is first initialized, so Application.ds() must
 * be usable by then.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.schema.LinkFlags;
import com.evdevel.util.Message;

/**
 * Holds status flags as a bit mask; more than one flag can be set at a time.
 */
public class StatusFlags extends LinkFlags {
    public static final String TIMEOUT 		= Message.Arg(Application.ds(), "timeout");
    public static final String STATUS_NEW 	= Message.Arg(Application.ds(), "status.new");
    public static final String STATUS_UPDATED = Message.Arg(Application.ds(), "status.updated");
    public static final String NOT_FOUND 	= Message.Arg(Application.ds(), "notfound");
    public static final String UNAUTHORIZED = Message.Arg(Application.ds(), "unauthorized");
    public static final String REDIRECT 	= Message.Arg(Application.ds(), "redirect");
    public static final String DELETED 		= Message.Arg(Application.ds(), "deleted");
    public static final String NOT_APPLICABLE   = Message.Arg(Application.ds(), "n.a");
    public static final String EXCEEDED 	= Message.Arg(Application.ds(), "exceeded");

	private int flags;
	
	public StatusFlags(int flags) {
		this.flags = flags;
	}
	/**
	 * True only when all bits of the argument are set. With flags 0x5, hasFlag(0x4) is true,
	 * hasFlag(0x6) is false, and hasFlag(0) is always true.
	 */
	public boolean hasFlag(int flag) {
		return (flags & flag) == flag;
	}
	
	public void addFlag(int flag) {
		flags |= flag;
	}

	/**
	 * A null array is ignored, as it is in removeFlags.
	 */
	public void addFlags(int[] flagValues) {
		for (int i = 0; flagValues != null && i < flagValues.length; i++)
			addFlag(flagValues[i]);
	}

	/**
	 * Clears only the given bits: removing 0x4 from 0x5 leaves 0x1, and clearing an unset bit
	 * changes nothing.
	 */
	public void removeFlag(int flag) {
		flags &= ~flag;
	}

	public void removeFlags(int[] flagValues) {
		for (int i = 0; flagValues != null && i < flagValues.length; i++)
			removeFlag(flagValues[i]);
	}
	
	public int getFlags() {
		return flags;
	}

	@Override
	public String toString() {
		// Prints the mask in decimal, so 0x5 shows as 5.
		return String.valueOf(flags);
	}
}
