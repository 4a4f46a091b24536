/*
 * Static helpers for scheduled task templates: the list of task type ids, their display names, a
 * one-line description of a task, and the shared folder of the executable. describeTask reads the
 * task's mapped type, index, project id and name, and looks up project or project list names from
 * the given storage only when it needs them.
 */
package com.evdevel.reporttemplate;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.data.ProjectList;

/**
 * Base template for scheduled tasks: project updates, backups and report generation.
 */
abstract public class ReportType extends SchedulerTemplate
{

	/**
	 * The ids getTaskTypeName can name; getTaskTypes hands out this same array, so a caller that
	 * changes it changes it for every later reader.
	 */
	public static final int TASK_TYPES[] =
	{
		0,
		3,
		1
	};

	/**
	 * Shared by all tasks; setDefaultBinPath keeps it ending in a slash.
	 */
	public static String defaultBinPath = "/usr/bin/";

	public ReportType(int templateType, int mappedType, String label, int entityIndex, ApplicationStorage system)
	{
		super(templateType, mappedType, label, entityIndex, system);
	}

	public static int[] getTaskTypes()	{ return TASK_TYPES; }

	/**
	 * Any id outside the three cases gives null.
	 */
	static public String getTaskTypeName(int id)
	{
		String name = null;

		switch(id)
		{
			case 1:
				name = com.evdevel.util.Message.Arg(AbstractApplication.getResourceBundle(), "sch.backup");
				break;
			case 0:
				name = com.evdevel.util.Message.Arg(AbstractApplication.getResourceBundle(), "sch.update");
				break;
			case 3:
				name = com.evdevel.util.Message.Arg(AbstractApplication.getResourceBundle(), "sch.rep.gen");
				break;
		}

		return name;
	}


	/**
	 * An index of -1 names a project list found by project id; any other index names a project,
	 * taken from projectName when given and otherwise looked up in the database. With mapped type
	 * 1, index 5, projectName Alpha and task name Nightly the result is Backup project - Alpha -
	 * Nightly. An unknown mapped type adds no leading word, and a missing list or project name is
	 * left blank.
	 */
	static public String describeTask(ApplicationStorage system, ReportType task, String projectName)
	{
		StringBuffer label = new StringBuffer();
		switch(task.getMappedType())
		{
			case 1:
				label.append("Backup ");
				break;
			case 0:
				label.append("Update ");
				break;
			case 3:
				label.append("Generate Reports ");
				break;
		}		
		if (task.getIndex() == -1)
		{
			label.append("project list - ");
			ProjectList projectList = system.getProjectList(task.getProjectId());
			if (projectList != null)
				label.append(projectList.GetName());
		}
		else
		{
			label.append("project - ");
			if (projectName == null)
			{
				String projectNameTe = system.getDatabase((com.evdevel.db.CachedDatabaseBase)null).GetProjectName(task.getIndex());
				if (projectNameTe != null)
					label.append(projectNameTe);
			}
			else
			{
				label.append(projectName);
			}
		}

		label.append(" - ");
		label.append(task.getName());

		return label.toString();
	}


	// the path to the executable (java)
	static public void setDefaultBinPath(String jBinPath)
	{
		// A path ending in /java loses those four letters but keeps the slash: /usr/bin/java
		// becomes /usr/bin/. Otherwise a missing trailing slash is added: /opt/jdk/bin becomes
		// /opt/jdk/bin/.
		defaultBinPath = jBinPath;
		if (defaultBinPath.endsWith("/java"))
		{ // if the path ends with "/java"
			defaultBinPath = defaultBinPath.substring(0,defaultBinPath.length()-4);
		}
		else
		if (!defaultBinPath.endsWith("/"))
		{
			defaultBinPath += "/";
		}
				
	}

}
