package com.evdevel.linkmanager.event;

/*** Holds a set of bit flags.
 */
public class ChangeFlags {
   public static final int FLAG_1 = 1;
   public static final int FLAG_2 = 2;
   public static final int FLAG_4 = 4;
   public static final int FLAG_8 = 8;
   public static final int FLAG_16 = 16;
   
	private int flags;	//flagS which can be changed
	
	/***
	 * Create an object which holds a set of flags.
	 *
	 * @param flags 0 if no flag is set. 
	 * @see #FLAG_1 ...
	 */
	public ChangeFlags(int flags) {
		this.flags = flags;
	}
	
	/***
	 * Verify if the flagS contain the given flag.
	 * @param flag The flag to be verified got.
	 * @return true - the bit of the flag has a value of 1, false - if the bit has a value of 0
	 */
	public boolean hasFlag(int flag) {
		// With a multi-bit mask this is true only if every bit is set. With flags 5, hasFlag(5) is
		// true and hasFlag(3) is false. hasFlag(0) is always true.
		return (flags & flag) == flag;
	}
	
	/***
	 * Set the desired flag as active.
	 *
	 * @param flag The flag to be set.
	 */
	public void addFlag(int flag) {
		this.flags |= flag;	
	}
	 
	/***
	 * Set the desired flag as inactive
	 *
	 * @param flag The flag to be turned off.
	 */
	public void removeFlag(int flag) {
		// Clears every bit in the mask and leaves the others. With flags 7, removeFlag(2) leaves
		// 5.
		this.flags &= ~flag;	
	}

	/***
	 * Retrieves the flagS.
	 *
	 * @return a value representing the flagS.
	 */
	public int getFlags()
	{
		return flags;
	}	
}
