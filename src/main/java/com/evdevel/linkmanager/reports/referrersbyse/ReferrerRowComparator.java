/*
 * Orders ReferrerRow objects for report sorting: the column index given to the constructor picks
 * the key, and the ascending flag keeps or negates the comparison. Column 0 compares referrer
 * domain names and then URL paths, both ignoring case. Column 1 compares URL ranks, 2 the domain's
 * rank info, and 3 URL ids. Any other index treats every pair as equal.
 */
package com.evdevel.linkmanager.reports.referrersbyse;

import java.util.Comparator;

public class ReferrerRowComparator implements Comparator
{
	private int sortColumn;
	private boolean ascending;

	/*
	 * This is the constructor that take the column and if the order is ascending or descending
	 */
	public ReferrerRowComparator(int sortColumn, boolean ascending)
	{
		this.sortColumn = sortColumn;
		this.ascending = ascending;
	}

	public int compare(Object o1, Object o2)
	{
		ReferrerRow r1 = (ReferrerRow)o1;
		ReferrerRow r2 = (ReferrerRow)o2;

		int val = 0;

		switch(sortColumn)
		{
			case 0:
				val = r1.getDomain().GetDomain().compareToIgnoreCase(r2.getDomain().GetDomain());
				//second criteria
				if (val == 0)
					val = r1.getUrlInfo().GetURLPath().compareToIgnoreCase(r2.getUrlInfo().GetURLPath()); 
			break;

			case 1:
				val = r1.getUrlInfo().GetRank() - r2.getUrlInfo().GetRank();
			break;

			case 2:
				val = r1.getDomain().GetRankInfo().GetAlexaRank() - r2.getDomain().GetRankInfo().GetAlexaRank();
			break;

			case 3:
				val = r1.getPair().getUrlId().intValue() - r2.getPair().getUrlId().intValue();
			break;
		}

		return ascending ? val : -val;
	}

}
