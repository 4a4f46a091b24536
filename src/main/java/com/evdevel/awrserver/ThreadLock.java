package com.evdevel.awrserver;

/**
 * A lock held by one server thread (client connection) at a time, such as a project's update or
 * backup/restore lock. Callers synchronize on the lock object.
 */
public class ThreadLock
{
	private Integer ownerThread;

	/**
	 * @param owner the object the lock belongs to (the project); callers synchronize on the lock
	 */
	public ThreadLock(Object owner)
	{
	}

	public boolean isLocked()
	{
		return ownerThread != null;
	}

	public boolean isOwner(Integer id)
	{
		return ownerThread != null && ownerThread.equals(id);
	}

	/**
	 * Gives the lock to the thread, or, with locked false, clears it.
	 */
	public void setOwner(Integer id, boolean locked)
	{
		ownerThread = locked ? id : null;
	}

	/**
	 * Releases the lock when the thread holds it.
	 *
	 * @return true if the thread held the lock
	 */
	public boolean releaseOwner(Integer id)
	{
		if (!isOwner(id))
			return false;
		ownerThread = null;
		return true;
	}
}
