/*
 * Orders language keys by the display strings their search data gives, compared with
 * String.compareTo, so the order is case-sensitive by character code, e.g. "English" comes before
 * "french".
 */
package com.evdevel.linkmanager.ui.wizard.sekeyword.prospectsgatherwizard;

import com.evdevel.linkmanager.searchengine.ISearchInLangCountry;

import java.util.Comparator;

public class LanguageComparator implements Comparator
{
	private ISearchInLangCountry searchData;
	
	public LanguageComparator(ISearchInLangCountry theSearchData){
		super();		
		searchData = theSearchData;
	}

	public int compare(Object o1, Object o2)
	{
		String s1 = (String) o1;
		String s2 = (String) o2;
		return searchData.GetDisplayLanguageString(s1).compareTo(searchData.GetDisplayLanguageString(s2));
	}

}
