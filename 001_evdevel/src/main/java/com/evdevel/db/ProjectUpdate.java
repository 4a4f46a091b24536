package com.evdevel.db;

public class ProjectUpdate extends UpdateStatus
{
	public String getTitle()
	{
		return label;
	}
}
