/*
 * Immutable pair of a search engine ID and a target ID for use as a hash key; two keys are equal
 * when both IDs match.
 */
package com.evdevel.linkmanager.project;

public class TargetSearchEngineKey
{
	private int targetID;
	private int searchEngineID;

	/**
	 * Takes the engine ID first, the reverse of the field order.
	 */
	public TargetSearchEngineKey (int seID, int targetID)
	{
		this.searchEngineID = seID;
		this.targetID = targetID;
	}
	
	public int getSearchEngineID()
	{
		return searchEngineID;
	}
	
	public int getTargetID()
	{
		return targetID;
	}
	public boolean equals(Object o)
	{
		if( !(o instanceof TargetSearchEngineKey))
		{
			return false;
		}
		
		TargetSearchEngineKey key = (TargetSearchEngineKey)o;
		return key.searchEngineID == searchEngineID && key.targetID == targetID;
	}
	
	public int hashCode()
	{
		// Target 2 with engine 5 gives 2*31+5 = 67.
		return targetID*31 + searchEngineID;
	}
	
	public String toString()
	{
		return "TargetID = " + targetID + " SearchEngineID = " + searchEngineID;
	}
}
