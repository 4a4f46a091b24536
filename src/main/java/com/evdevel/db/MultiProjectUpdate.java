package com.evdevel.db;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An update of several projects one after another, started at startTime; its criteria name the
 * projects.
 */
public class MultiProjectUpdate extends UpdateStatus
{
	private final ArrayList projectIds;
	private final int scheduleId;
	private final String criteria;

	public MultiProjectUpdate(long startTime, ArrayList projectIds, int scheduleId, String name, String criteria)
	{
		this.startTime = startTime;
		this.projectIds = projectIds == null ? new ArrayList() : projectIds;
		this.scheduleId = scheduleId;
		this.label = name;
		this.criteria = criteria;
		this.description = criteria;
		this.kind = TYPE_UPDATE;
	}

	/** The criteria text of an update of the named projects: their names, comma separated. */
	public static String toUpdateCriteria(ArrayList projectNames)
	{
		StringBuffer text = new StringBuffer();
		for (Iterator it = projectNames.iterator(); it.hasNext();)
		{
			if (text.length() > 0)
				text.append(", ");
			text.append(it.next());
		}
		return text.toString();
	}

	/** The ids (Integer) of the projects updated. */
	public ArrayList getProjectIds()
	{
		return projectIds;
	}

	public int getScheduleId()
	{
		return scheduleId;
	}

	public String getCriteria()
	{
		return criteria;
	}

	@Override
	public String getTitle()
	{
		return label == null ? "" : label;
	}
}
