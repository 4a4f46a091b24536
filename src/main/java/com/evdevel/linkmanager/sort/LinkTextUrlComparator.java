/*
 * Orders LinkTextURL rows by referrer location, link count, rank, outbound count or title, chosen
 * by a code from 0 to 4. The referrer key is the referrer domain, a slash, then the URL path,
 * compared ignoring case. If asc is false, the result is multiplied by -1.
 */
package com.evdevel.linkmanager.sort;

import com.evdevel.common.ColumnDescriptor;
import com.evdevel.linkmanager.db.LinkTextURL;

public class LinkTextUrlComparator extends ColumnDescriptor {

	public LinkTextUrlComparator()
	{
	}


	@Override
	protected int compareByColumn(Object obj1, Object obj2, int mode, boolean asc)
	{
		LinkTextURL ltu1 = (LinkTextURL)obj1;
		LinkTextURL ltu2 = (LinkTextURL)obj2;
		
		int result = 0;
		switch(mode)
		{
			case SORT_REFERRER:
				// For domain "example.com" and path "a/b" the key is "example.com/a/b".
				result = (ltu1.GetReferrerDomain().GetDomain() + "/" + ltu1.GetReferrerURLInfo().GetURLPath()).compareToIgnoreCase
					(ltu2.GetReferrerDomain().GetDomain() + "/" + ltu2.GetReferrerURLInfo().GetURLPath());
				break;
			
			case SORT_LINKS:
				// Rows with more links come first, and equal counts fall back to the referrer key
				// so they still get a defined order.
				result = ltu2.GetLinks().size() - ltu1.GetLinks().size();
				if (result == 0)
				{
					result = (ltu1.GetReferrerDomain().GetDomain() + "/" + ltu1.GetReferrerURLInfo().GetURLPath()).compareToIgnoreCase
					(ltu2.GetReferrerDomain().GetDomain() + "/" + ltu2.GetReferrerURLInfo().GetURLPath());
				}
				break;
				
			case SORT_RANK:
				// The added 1 on each side cancels, so this orders by referrer rank, higher first.
				result = ltu2.GetReferrerURLInfo().GetRank() + 1 - (ltu1.GetReferrerURLInfo().GetRank() + 1);
				break;
				
			case SORT_OUTBOUND:
				result = ltu2.GetOutboundLinks() - ltu1.GetOutboundLinks();
				break;
				
			case SORT_TITLE:
				// Titles compare ignoring case, A before Z when asc is true.
				result = ltu1.GetTitle().compareToIgnoreCase(ltu2.GetTitle());
				break;
		}

		return (asc ? 1 : -1) * result;
	}

	public static final int SORT_REFERRER = 0;
	public static final int SORT_LINKS = 1;
	public static final int SORT_RANK = 2;
	public static final int SORT_OUTBOUND = 3;
	public static final int SORT_TITLE = 4;
}
