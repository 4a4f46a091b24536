package com.evdevel.linkmanager.ui.wizard.sekeyword.prospectsgatherwizard;

import com.evdevel.linkmanager.searchengine.ISearchInLangCountry;

import java.util.Comparator;

public class CountryComparator implements Comparator{

	private ISearchInLangCountry searchData;
	
	public CountryComparator(ISearchInLangCountry theSearchData){
		super();		
		searchData = theSearchData;
	}

	/**
	 * Orders country keys by display string. Keys with a null display string sort before all
	 * others.
	 */
	public int compare(Object o1, Object o2)
	{
		String s1 = (String) o1;
		String s2 = (String) o2;
		String disp1 = searchData.GetDisplayCountryString(s1);
		String disp2 = searchData.GetDisplayCountryString(s2);
		if (disp1 == null || disp2 == null) return disp1 == disp2 ? 0 : (disp1 == null ? -1 : 1);
		return disp1.compareTo(disp2);
	}    
}
