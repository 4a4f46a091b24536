package com.evdevel.linkmanager.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class ReferrerDomainCategories implements Serializable{

	public final static long serialVersionUID = 1111111L;

	/**
	 * Caches the winner, recomputed on the next read after any AddCategory call.
	 */
	private Integer mHighestCateg = null;
	private boolean mCategsAdded = false;
	private HashSet mCategories = new HashSet();
	private Hashtable mCats = new Hashtable();
	
	public boolean ContainsCategory(Integer categID) {
		return mCategories.contains (categID);
	}

	/**
	 * Each call counts one more URL for the category. Only the priority given on the first call
	 * for an id is kept.
	 */
	public void AddCategory(Integer categID, int priority) {
		mCategories.add(categID);
		AddCat(categID, priority);
		mCategsAdded = true;
		
	}
	
	public Integer GetHighestCateg(){
		if (mCategsAdded == false)
			return mHighestCateg;
		else {
			ComputeCateg();
			mCategsAdded = false;
			//then get the higher categ
		}
		
		return mHighestCateg;
	}
	
	public HashSet GetCategories(){
		return mCategories;
	}
	
	/**
	 * The lowest priority number wins, and ties go to the category with most URLs. Example: A
	 * priority 1 with 3 URLs, B priority 1 with 5 URLs, C priority 2 gives B. Equal URL counts
	 * keep whichever comes first in Hashtable order, which is unspecified. With no categories the
	 * result stays null.
	 */
	private void ComputeCateg(){
		//mCats contains the priority of the category and its number of urls
		//the highest priority is the lowest number as we order them 
		//upwards from top
		if(mCats.keySet() == null)
			return;
		
		//compute the highest priority
		int highestPriority = -1000;
		Iterator it = mCats.keySet().iterator();
		while(it.hasNext()){
			Categ ct = (Categ)mCats.get(it.next());
			if (highestPriority == -1000)
				highestPriority = ct.mPriority;
			else {
				if (ct.mPriority < highestPriority)
					highestPriority = ct.mPriority;
			}
		}
		
		//collect the categories that have the highest priority
		ArrayList tempHash = new ArrayList();
		it = mCats.keySet().iterator();
		while(it.hasNext()){
			Categ ct = (Categ) mCats.get(it.next());
			if (ct.mPriority == highestPriority){
				tempHash.add(ct);
			}
		}
		
		if(tempHash.size() == 1) {
			//if there is only one element in tempHash this 
			//is the highest categ
			Categ ct = (Categ) tempHash.get(0);
			mHighestCateg = ct.mId;
		}
		else{
			//if there is more than 1 element, check how many urls hit each category
			int highestU = -1;
			for(int i = 0; i<tempHash.size(); i++){
				if(mHighestCateg == null){
					Categ ct = (Categ)tempHash.get(i);
					mHighestCateg = ct.mId;
					highestU = ct.mURLs;
				}
				else{
					Categ ct = (Categ)tempHash.get(i);
					if(ct.mURLs  > highestU){
						mHighestCateg = ct.mId;
						highestU = ct.mURLs;
					}
				}
			}
		}
	}
	
	private void AddCat(Integer categID, int priority){
		// count one more url for this category

		Categ ct = (Categ) mCats.get(categID);
		if(ct == null){
			ct = new Categ(categID, priority);
			mCats.put(categID, ct);
		}
		ct.AddURL();
	}
	
	
	class Categ implements Serializable{
		public final static long serialVersionUID = 1111111L;

		private Integer mId;
		private int mPriority;
		private int mURLs = 0;
		
		public Categ(Integer categID, int priority){
			mId = categID;
			mPriority = priority;
		}
		
		public void AddURL(){
			mURLs++;
		}
	}
}
