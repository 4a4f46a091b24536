package com.evdevel.project;

import java.util.ArrayList;

/**
 * Marks a project update as running or finished (AbstractProject.isUpdateRunning and the names of
 * the projects in use while it runs).
 */
public class UpdateState
{
	private UpdateState()
	{
	}

	/**
	 * The update of the project starts. A single-project update names its project as the one in
	 * use; a multiple update names its projects itself.
	 */
	public static synchronized void setUpdating(String projectPath, String projectName, boolean multipleUpdate,
			AbstractProject project)
	{
		if (!multipleUpdate)
		{
			ArrayList names = new ArrayList();
			names.add(projectName);
			AbstractProject.setRunningProjectNames(names);
		}
		AbstractProject.setUpdateRunning(true);
	}

	public static synchronized void setUpdating(boolean running)
	{
		AbstractProject.setUpdateRunning(running);
		if (!running)
			AbstractProject.setRunningProjectNames(null);
	}
}
