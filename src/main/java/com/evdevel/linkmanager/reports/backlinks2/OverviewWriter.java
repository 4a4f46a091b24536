/*
 * Contract for rendering the links overview: section titles, a two-sided domain comparison, the
 * referrer table header, one row per referrer with per-domain column data, and the end of a
 * section.
 */
package com.evdevel.linkmanager.reports.backlinks2;

import com.evdevel.linkmanager.db.LinkArray;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Interface for rendering the links overview report
 */
public interface OverviewWriter {

	public void addSectionTitle( String title, Color color ) throws Exception;

	public void addDomainComparison( ArrayList leftHandDomains, ArrayList rightHandDomains, boolean blockAdvanceSection ) throws Exception;
	
	public void addReferrerTable( boolean blockAdvancedSection ) throws Exception; 

	public void addReferrerRow(int rowIndex, LinkArray rowData, Hashtable columnData) throws Exception;
	
	public void endSection();
	
}
