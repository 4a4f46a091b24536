package com.evdevel.resultset;

/**
 * The project lists (ProjectList), by id.
 */
public class ProjectListResultSet extends HashtableResultSet
{
	public static final long serialVersionUID = 1111111L;

	public ProjectListResultSet()
	{
		super(new int[] { 0, -1, -1 }, true, true);
	}
}
