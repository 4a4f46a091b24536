/*
 * Wraps one project's information as a list element that compares, hashes and prints by that
 * project's id and name.
 */
package com.evdevel.resultset;

import com.evdevel.project.ProjectInformation;

/**
 * One project of a project list.
 */
public class ProjectListElement
{
	private ProjectInformation projectInformation;

	public ProjectListElement(ProjectInformation projectInformation)
	{
		this.projectInformation = projectInformation;
	}

	public ProjectInformation GetProjectInformation()
	{
		return projectInformation;
	}

	@Override
	public boolean equals(Object o)
	{
		// Equal only when both hold information with the same project id; null information equals
		// no element.
		return o instanceof ProjectListElement && projectInformation != null
			&& ((ProjectListElement) o).projectInformation != null
			&& projectInformation.GetProjectId() == ((ProjectListElement) o).projectInformation.GetProjectId();
	}

	@Override
	public int hashCode()
	{
		// Null information hashes to 0.
		return projectInformation == null ? 0 : projectInformation.GetProjectId();
	}

	@Override
	public String toString()
	{
		return projectInformation == null ? "" : projectInformation.GetProjectName();
	}
}
