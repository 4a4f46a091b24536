/*
 * Extends a gathered prospect URL with the state of a reciprocal-link check: a relation id and
 * index, a status code, a target URL and an alias manager, each held in a plain field and read or
 * written through an accessor.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.linkmanager.project.URLAliasManager;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatheredProspectURL;

import java.net.MalformedURLException;

public class ReciprocalCheckURL extends GatheredProspectURL {

	private int mReciprocalRelationID;
	private int mReciprocalRelationIndex;
	private int mReciprocalStatus;
	private URLAliasManager mURLAliasManager;
	private String mURLTo;

	public ReciprocalCheckURL( String url )throws MalformedURLException{
		super(url);
		// A new instance starts with status 0 and both relation fields at -1 until the setters
		// assign them.
		mReciprocalStatus = 0;
		mReciprocalRelationID = -1;
		mReciprocalRelationIndex = -1;
	}
	
	public void SetURLAliasManager( URLAliasManager manager ){
		mURLAliasManager = manager;
	}
	
	public URLAliasManager GetAliasManager(){
		return mURLAliasManager;
	}

	public int GetReciprocalRelationID(){
		return mReciprocalRelationID;
	}
	


	public int GetReciprocalRelationIndex(){
		return mReciprocalRelationIndex;
	}

	public void SetReciprocalRelationID(int i){
		mReciprocalRelationID = i;
	}

	public void SetReciprocalRelationIndex(int i){
		mReciprocalRelationIndex = i;
	}


	public int GetReciprocalRelationStatus()
	{
		return mReciprocalStatus;
	}

	public void SetReciprocalRelationStatus(int aStatus)
	{
		mReciprocalStatus = aStatus;
	}
	
	public void SetURLTo(String aURLTo)
	{
		mURLTo = aURLTo;
	}

	/**
	 * Returns the reciprocal URLTo.
	 */
	public String GetURLTo()
	{
		return mURLTo;
	}

}
