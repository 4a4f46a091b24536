package com.evdevel.linkmanager.reports.referrersinfo;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkCategory;
import com.evdevel.linkmanager.db.LinkCategoryItem;
import com.evdevel.linkmanager.db.LinkCategoryItemResultSet;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.reports.PrintableReport;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.sort.ColumnDescriptor;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

/**
 * Provides the data for the printable Referrers report
 */
public class ReferrersInfoPrintableSection extends ReportSection
{
    // The data object
	private ReferrerDataCallback referrerData = new ReferrerDataCallback();
	
	// The report object
	private ReferrersInfoReport report;

	private boolean pageBreak;

	private boolean repeatHeaders;
	
	/**
	 * Creates the section for the specified report
	 * @param report the report to print
	 */
	public ReferrersInfoPrintableSection(PrintableReport report)
	{
		super(report);
		// The cast requires a ReferrersInfoReport; any other PrintableReport throws
		// ClassCastException here.
		this.report = (ReferrersInfoReport)report;
	}

	/**
	 * Provides the report title based on the resource key
	 * @return The report title
	 */
	@Override
	public String getTitleKey()
	{
		return "gen.report.title";
	}
	
	/**
	 * Provides the string arguments for the report title
	 * @return The report title arguments
	 */
	@Override
	public String[] getTitleArgs()
	{
		return new String[] { Message.Arg(Application.getResources(), "report.refinfo") };
	}
	
	/**
	 * Builds the report
	 */
	@Override
	public void buildReport()
	{
		// The writer is the format-specific writer chosen by the report's constructor, so it must
		// implement ReferrerReportWriter.
		ReferrerReportWriter writer = (ReferrerReportWriter)report.getWriter();
		Vector referrerRecords = buildReferrerList(referrerData.GetData());
		
		// Create the records
		if (referrerRecords.size() == 0)
			writer.AddNoDataMessage();
		else
			for (int i = 0; i < referrerRecords.size(); i++)
			{
				ReferrerRecord tmpReferrer = (ReferrerRecord)referrerRecords.get(i);
				// idx 0 makes the text writer emit its column header first, and isLast lets it
				// omit the line break after the final row.
				writer.writeReferrer(tmpReferrer, i, i == referrerRecords.size()-1);
				
				// end this line
				writer.endRow();
			}
	}
	
	// Returns a sorted list of ReferrerRecord elements starting from the list of
	// ReferrerURLID ID's
	public void setPageBreak(boolean pageBreak)
	{
		this.pageBreak = pageBreak;
	}

	public void setRepeatHeaders(boolean repeatHeaders)
	{
		this.repeatHeaders = repeatHeaders;
	}

	private Vector buildReferrerList(Vector urlIDs)
	{
		Vector results = new Vector();
		Project prj = (Project)report.getProject();
		ReferrerCategoryResultset referrerCategories = prj.getDatabase().refreshReferrerCategories(false, this);
		LinkCategoryResultSet linkCategories = prj.getDatabase().refreshLinkCategories(false, this);
		LinkCategoryItemResultSet linkCategoryItems = prj.getDatabase().refreshLinkCategoryItems(false, this);
		
		int referrerCategoryID = report.getTemplate().getFilter(5);
		
		int keywordsFltIdx = report.getTemplate().getFilter(10);
		int descrFltIdx = report.getTemplate().getFilter(11);
		int titleFltIdx = report.getTemplate().getFilter(12);
		
		// Create the sorted list
		ReferrerRankComparator comp = new ReferrerRankComparator();
		// Order index 0 becomes comparator column 1 (URL) and 1 becomes column 2 (rank). Any other
		// column compares as equal.
		comp.setSortColumn(((ReportTemplate)report.getTemplate()).getOrderBy() + 1);
		comp.setAscending(!((ReportTemplate)report.getTemplate()).isSortDescending());
		
		for (int i = 0; i < urlIDs.size(); i++)
		{
			// Each collected value is a numeric ID string; a non-numeric value throws
			// NumberFormatException.
			Integer URLID = Integer.valueOf((String)urlIDs.get(i));
			
			// get the ReferrerURLInfo, ReferrerDomain and category
			ReferrerURLInfo urlInfo = prj.getDatabase().getReferrerUrlByReferrerId(URLID, false, this);
			ReferrerDomain domain = prj.getDatabase().getReferrerDomainById(urlInfo.GetDomainID(), false, this);
			
			int categID = urlInfo.GetCategoryID();
			// A URL left in the default category inherits its domain's category before the
			// category filter is applied.
			if (categID == ReferrerCategory.GetDefaultCategory().GetId())
				categID = domain.GetCategoryID();
			
			ReferrerCategory category = referrerCategories.GetReferrerCategory(categID);
			
			// -2 selects all referrer categories
			if ( ((referrerCategoryID == -2) ||
					(category.GetId() == referrerCategoryID)) &&
				 matchesRankFilter(urlInfo) && 
				 matchesTextFilter(urlInfo.GetMetaKwds(), keywordsFltIdx) &&
	             matchesTextFilter(urlInfo.GetMetaDescr(), descrFltIdx) &&
	             matchesTextFilter(urlInfo.GetTitle(), titleFltIdx))
			{
				// retrieve the Link categories for this ReferrerURLInfo record
				ArrayList items = linkCategoryItems.LinkCategoryItemsByGatheredURLID(URLID);
				ArrayList tagsList = buildTagList(items, linkCategories);
				
				// create a new ReferrerRecord element
				String url = domain.GetDomain() + (urlInfo.GetURLPath().startsWith("/") 
															? urlInfo.GetURLPath()
															: "/" + urlInfo.GetURLPath());
				// url joins domain and path, adding a slash only when the path lacks one, so
				// "a.org" with "x" or "/x" gives "a.org/x".
				ReferrerRecord rec = new ReferrerRecord(url, 
														domain.GetIP(), 
														urlInfo.GetTitle(), 
														urlInfo.GetMetaKwds(),
														urlInfo.GetMetaDescr(),
														category,
														tagsList,
														urlInfo.GetRank());
				
				results.add(rec);
			}
		}
		
		// Sorting runs once after all filtering. Collections.sort is stable, so records comparing
		// equal keep query order.
		Collections.sort(results, comp);
		
		return results;
	}
	
	// Build the list of LinkCategoryTag elements starting from the
	// list of LinkCategoryItem
	private ArrayList buildTagList(ArrayList items, LinkCategoryResultSet categories)
	{
		ArrayList results = new ArrayList();
		
		// A null item list yields an empty list rather than null, so the writers can call size()
		// on the tags directly.
		if (items == null)
			return results;
		
		for (int i = 0; i < items.size(); i++)
		{
			LinkCategoryItem item = (LinkCategoryItem)items.get(i);
			
			LinkCategory cat = categories.GetLinkCategoryByID(item.GetLinkCategoryID());
			
			// create the LinkCategoryTag element
			LinkCategoryTag tag = new LinkCategoryTag(item, cat.GetName());
			results.add(tag);
		}
		
		return results;
	}
	
	/**
	 * Provides the data for the report
	 * @return the underlying data collection
	 */
	@Override
	public AbstractResultSet getData()
	{
		return referrerData;
	}
	
	/**
	 * The start date of the period, for period reports
	 * @return The start date of the period
	 */
	@Override
	public JulianDay getStartDate()
	{
		// Returns null because this report has no period.
		return null;
	}
	
	/**
	 * The end date of the period, for period reports
	 * @return The end date of the period
	 */
	@Override
	public JulianDay getEndDate()
	{
		return null;
	}
	
	@Override
	public int getResourceId()
	{
		return -1;
	}
	
	@Override
	public String getSectionName() { return "DomainsInfoPrintableReport"; }
	
	@Override
	public String getQuery()
	{
		// get the selected gathered referrerURLID's
		return SqlStatements.selectUnprocessedGatheredReferrerURLIds();
	}
	
	@Override
	public int getSectionCount()
	{
		// we only have one section to print
		return 1;
	}

	// called right before printing this section
	@Override
	public void beforePrint()
	{}

	/**
	 * Checks if a domain matches the current rank filter
	 * @param rankOwner the object which provides this info
	 * @return true if the rankOwner matches the current rank filter
	 */
	public boolean matchesRankFilter(IRankChange rankOwner)
	{
		// Mode 0 keeps every row. Modes 1, 2 and 3 also require a recorded previous-rank date and
		// a current rank other than -1. Any other value keeps no row, since the switch has no
		// default and the flag starts false.
		int changeRanks = printableReport.getTemplate().getFilter(2); // TODO: Hard-coded value
		
		boolean includePreviousRank = changeRanks == 0;
		
		switch (changeRanks)
		{
			case 1: // Increasing
				includePreviousRank = 
					rankOwner.GetDateOfPreviousRank() != -1 &&
					rankOwner.GetRank() > rankOwner.GetPreviousRank() &&
					rankOwner.GetRank() != -1;
				break;
			case 2: // Decreasing
				includePreviousRank = 
					rankOwner.GetDateOfPreviousRank() != -1 &&
					rankOwner.GetRank() < rankOwner.GetPreviousRank() &&
					rankOwner.GetRank() != -1;
				break;
			case 3: // Varying
				includePreviousRank = 
					rankOwner.GetDateOfPreviousRank() != -1 &&
					rankOwner.GetRank() != rankOwner.GetPreviousRank() &&
					rankOwner.GetRank() != -1;
				break;
		}
				
		// filter by the rank value
		boolean includeCurrentRank = false;
		int rankIndex = ((ReportTemplate)printableReport.getTemplate()).getRankFilterIndex();
		
		// -100 keeps all ranks and must be tested before the negative branch. 100 and above keeps
		// one exact rank (103 keeps rank 3). 0 to 99 keeps ranks above it (4 keeps 5 and up).
		// Other negatives keep ranks below the magnitude (-4 keeps ranks under 4, including -1).
		if (rankIndex == -100)
			includeCurrentRank = true;
		else if (rankIndex >= 100)
			includeCurrentRank = rankOwner.GetRank() == rankIndex-100;
		else if (rankIndex >= 0)
			includeCurrentRank = rankOwner.GetRank() > rankIndex;
		else if (rankIndex < 0)
			includeCurrentRank = rankOwner.GetRank() < -rankIndex;
		return includePreviousRank && includeCurrentRank;
	}
	
	/**
	 * Checks if the specified text matches the given filter
	 * @param txt the string to be filtered
	 * @param flt index of the filter
	 * @return true if the text matches the filter
	 */
	public boolean matchesTextFilter(String txt, int flt)
	{
		// 27 counts null, empty and whitespace-only text as empty. 26 accepts any non-null text
		// that still has characters after trimming. Other values apply no filter.
		switch(flt)
		{
			case 27: // Filter by Empty
					return (txt == null || txt.trim().length() == 0);
			case 26: // Filter by 'Not Empty'
					return (txt != null && txt.trim().length() > 0);
			default: 
					return true;
		}
	}
	
	// The comparator for the ReferrerRecord objects
	class ReferrerRankComparator extends ColumnDescriptor
	{
		@Override
		protected int compareColumn(Object rec1, Object rec2, int col, boolean asc)
		{
			ReferrerRecord ref1 = (ReferrerRecord)rec1;
			ReferrerRecord ref2 = (ReferrerRecord)rec2;
				
			int compResult = 0;
			
			// Both cases compare ref2 against ref1, and asc then decides whether the sign is
			// flipped.
			switch (col)
			{
				case 1: compResult = ((ref2.getUrl())
											.compareToIgnoreCase(ref1.getUrl()));
					    break;
					    
				case 2: compResult = ref2.getRank() - ref1.getRank();
						break;
			}
			
			return asc ? compResult : -compResult;
		}
	}
	
	// The referrers info data obtained by using a callback object
	class ReferrerDataCallback extends AbstractResultSet
	{
		public static final long serialVersionUID = 1111111;
		
		public ReferrerDataCallback()
		{
			mData = new Vector();
		}

		// No need for this, col info is static
		public void columns(String cols[]) {}

		// No types info
		public void types(String types[]) {}
		
		// returns the collected data
		public Vector GetData() { return mData; }

		public boolean newrow(String data[])
		{
			// Only the first column is kept; buildReferrerList later parses each value as an
			// integer ID.
			String url = data[0];
			
			mData.add(url);
			return false;
		}

		@Override
		public void CleanupAll()
		{
			mData.clear();
		}
		
		@Override
		public void ShallowCopy(AbstractResultSet rs)
		{
			if ((rs == null) || !(rs instanceof ReferrerDataCallback))
				return;
			
			ReferrerDataCallback cb = (ReferrerDataCallback)rs;
			
			// Copying into a new Vector keeps later changes to the source list out of this one.
			// Any other result set type leaves this object unchanged.
			mData = new Vector(cb.mData);
			mInSync = cb.mInSync;
		}

		private Vector mData;
	}
}
