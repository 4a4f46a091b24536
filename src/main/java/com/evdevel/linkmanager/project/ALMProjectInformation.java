/*
 * Extends the base project information with three settable collections (search engine short names,
 * target URLs and target domains) and adds clearing of the inherited logger events to the base
 * reset. The setters store the given references as they are, and each collection stays null until
 * set. GetSortedSearchEngineNames is the only method here that reads a collection itself: it turns
 * the stored short names into display names through the application's search engine manager.
 */
package com.evdevel.linkmanager.project;

import com.evdevel.data.ProjectCategory;
import com.evdevel.linkmanager.Application;
import com.evdevel.project.ProjectInformation;
import com.evdevel.util.StringComparator2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

public class ALMProjectInformation extends ProjectInformation
{
	private Vector mSearchEngines;
	private HashMap mTargetURLs;
	private Vector mTargetDomains;
	/**
	 * Shared by every instance; used only to order the names returned by
	 * GetSortedSearchEngineNames.
	 */
	private static StringComparator2 kSENamesConparator = new StringComparator2();
	
	public ALMProjectInformation()
	{
		super();
	}	
	
    public ALMProjectInformation(int projectVersion, String reportPeriod, String projectDirectory,
            int startYear, int startMonth, int endYear, int endMonth, ProjectCategory category)
    {
    	super(projectVersion, reportPeriod, projectDirectory, startYear, startMonth, 
    			endYear, endMonth, category);
    }
	
    public ALMProjectInformation(int startYear, String reportPeriod, String projectDirectory,
			int startMonth, int startDay, int endMonth, int endDay)
	{
		super(startYear, reportPeriod, projectDirectory, startMonth, startDay, endMonth, endDay);
	}
    
    public ALMProjectInformation(String projectName, int year, int month)
    {
    	super(projectName, year, month);
    }
    
    public ALMProjectInformation(String projectName, ProjectInformation formerProject)
    {
    	super(projectName, formerProject);
    }
    
    public ALMProjectInformation(String directoryPath)
    {
    	super(directoryPath);
    }

	public Vector GetSearchEngines()
	{
		return mSearchEngines;
	}

	public void SetSearchEngines(Vector _mSearchEngines)
	{
		this.mSearchEngines = _mSearchEngines;
	}

	public Vector GetTargetDomains()
	{
		return mTargetDomains;
	}

	public void SetTargetDomains(Vector _mTargetDomains)
	{
		this.mTargetDomains = _mTargetDomains;
	}

	public HashMap GetTargetURLs()
	{
		return mTargetURLs;
	}

	public void SetTargetURLs(HashMap _mTargetURLs)
	{
		this.mTargetURLs = _mTargetURLs;
	}
	
	/**
	 * Returns null when no engine list was set, and otherwise a new vector, which may be empty.
	 * Each entry must be a String short name. Names the manager cannot resolve come back null and
	 * are dropped, so three stored short names with one unknown give two sorted names.
	 */
	public Vector GetSortedSearchEngineNames()
	{
		if(mSearchEngines == null) return null;
		
		Vector seNames = new Vector();
		for(int i=0; i<mSearchEngines.size(); i++)
		{
			String engineShortName = (String)mSearchEngines.get(i);
			String engineName = Application.GetSearchEngineManager().getSearchEngineName(engineShortName);
			if(engineName != null)
			{
				seNames.add(engineName);	
			}	
		}	
		Collections.sort(seNames, kSENamesConparator);
		return seNames;
	}
	
	
	public void Reset()
	{
		// The inherited logger events are cleared as well, and IsReset below checks for exactly
		// this, so the two methods must stay in step.
		super.Reset();
		mLoggerEvents = null;
	}
	
	
	public boolean IsReset()
	{
		return super.IsReset() && mLoggerEvents==null;
	}
}
