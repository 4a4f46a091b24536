package com.evdevel.project;

/**
 * The database task under the name the project storage uses; its body is write().
 */
public abstract class DatabaseWriter extends DatabaseTask
{
	/** Cleared by a body that stops before its end. */
	protected boolean success = true;

	@Override
	public boolean isSuccessful()
	{
		return success && super.isSuccessful();
	}
}
