/*
 * Each row of domain id, category id and priority is added to that domain's
 * ReferrerDomainCategories, which is created on the domain's first row.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.resultset.HashtableResultSet;

/**
 * For each domain, add the corresponding categories and their priority
 *
 */
public class ReferrerDomainCategoriesResultSet extends HashtableResultSet {
	
	public final static long serialVersionUID = 1111111L;
	
	public ReferrerDomainCategoriesResultSet(){
		
		super(new int[] {0,-1,1});
		
	}
	
	protected boolean AddNewRow(String[] row){
		Integer domainID = Integer.valueOf(row[0]);
		Integer categID = Integer.valueOf(row[1]);
		int priority = Integer.parseInt(row[2]);
		
		ReferrerDomainCategories	s = (ReferrerDomainCategories) GetValue(domainID);
    	// Later rows for the same domain go into the existing object, so its count of URLs per
    	// category grows.
    	if(s != null){
    		s.AddCategory(categID, priority);
    	}
    	else{
    		s = new ReferrerDomainCategories();
    		s.AddCategory(categID, priority);
    		PutKeyValue(domainID, s);
    	}
    	
		return false;
	}
}
