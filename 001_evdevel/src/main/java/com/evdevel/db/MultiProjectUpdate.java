package com.evdevel.db;

public class MultiProjectUpdate extends UpdateStatus
{
	public String getTitle()
	{
		return label;
	}
}
