package com.evdevel.resultset;

/**
 * The project categories (ProjectCategory), by id.
 */
public class ProjectCategoriesResultSet extends HashtableResultSet
{
	public static final long serialVersionUID = 1111111L;

	public ProjectCategoriesResultSet()
	{
		super(new int[] { 0, -1, -1 }, true, true);
	}
}
