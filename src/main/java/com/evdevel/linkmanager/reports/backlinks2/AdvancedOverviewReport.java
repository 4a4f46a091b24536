/*
 * Builds the advanced section of the backlinks overview by loading link changes for the report's
 * domain path maps and then writing through the owning report. The report passed in must be a
 * BacklinksOverviewReport, because every method casts it. After the changes are loaded, the method
 * writes the domain pairs and the summary, then either a no-data notice or one row per link, and
 * finally flushes the writer. Failures while writing the header or a single row are logged at INFO
 * and do not stop the build.
 */
package com.evdevel.linkmanager.reports.backlinks2;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.PrintableReport;

import java.util.Hashtable;
import java.util.logging.Level;

/**
 * Advanced section of the backlinks overview. It loads link changes and hands domain pairs, the
 * summary and rows to the BacklinksOverviewReport.
 */
public class AdvancedOverviewReport extends ReferrerAggregateSection
{
	public AdvancedOverviewReport( PrintableReport report ) {
		super(report);
	}

	protected void adjustSpacing(int sc, int bn, int rl, int ft, int tc, int hc ) {
	}
	
	@Override
	public String[] getSubtitleArgs()
	{
		return new String[]{ String.valueOf( ((BacklinksOverviewReport)report).getMode() ), String.valueOf ( report.getSectionIndex() ) };
	}
	
	@Override
	public void buildReport() 
	{
		Hashtable referrers = ((BacklinksOverviewReport)report).getDomainPathMap();
		Hashtable intersectedReferrers = ((BacklinksOverviewReport)report).getSelectedDomainPathMap();
		ReportTemplate info = (ReportTemplate)report.getTemplate();
		report2.loadChanges( this, referrers, intersectedReferrers, findCurrentItem(), findPreviousItem(), 
			info.getHeaderFooterType(), true);
		super.loadLinks( report2.getChangeResultSet() );
		// A null or empty link list both count as no data, and this one flag steers both the
		// header block and the early return below.
		boolean noData = links2 == null || links2.size() == 0;
		try {
			// When empty sections are excluded, the domain pairs are skipped but the summary is
			// still written with the no-data flag.
			if( noData ) {
				if( !info.isExcludeEmptySections() ) {
					((BacklinksOverviewReport)report).writeDomainPairs( noData );
				}
				((BacklinksOverviewReport)report).writeSummary( noData );
			}else {
				((BacklinksOverviewReport)report).writeDomainPairs( noData );
				((BacklinksOverviewReport)report).writeSummary( noData );
			}
		} catch (Exception e) {
			Application.log(Level.INFO, "Could not add report overview header", e);
		}
		// With no data the method returns here, and the writer is flushed only if the no-data
		// notice was shown.
		if( noData ) {
			if( !info.isExcludeEmptySections() ) {
				((BacklinksOverviewReport)report).showNoData();
				((BacklinksOverviewReport)report).flushWriter();
			}
			return;
		}
		for( int i = 0 ; i < links2.size(); i++ ) {	
			LinkArray url = (LinkArray)links2.elementAt(i);
			try {
				// Links whose referrer ID has no change data are skipped, but i still advances, so
				// the index passed to writeLinks counts skipped entries too.
				Hashtable referrerData = ((BacklinksOverviewReport)report).getChangesForKey( url.GetReferrerURLInfo().GetGatheredReferrerID() );
				if( referrerData != null )
				{
					((BacklinksOverviewReport)report).writeLinks( i, url, referrerData );
				}
			} catch( Exception e ) {
				Application.log(Level.INFO, "Failed to add overview section table row for referrer : " + url.GetDisplayString(), e );
			}
		}
		((BacklinksOverviewReport)report).flushWriter();
	}
	
	@Override
	public String getTitle() {
		return "Backlinks Overview Report advanced section # " + ((BacklinksOverviewReport)report).getMode();
	}
	
	@Override
	public void addFooterSection() {
		// The footer hook only calls loadItems and writes no footer content of its own.
		loadItems();
	}

	public boolean isSectionEnabled() {
		return true;
	}

}
