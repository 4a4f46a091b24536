/*
 * Extends the generic report writer with the overview's own steps: a domain header row, one row
 * per link text, and a body end.
 */
package com.evdevel.linkmanager.reports.linktextoverview;

import com.evdevel.reports.IReportWriter;

import java.awt.Color;
import java.util.Vector;

public interface LinkReportWriter extends IReportWriter
{

	public void writeDomainHeaders(boolean drawForSend, Vector domainRows);

	public void writeLinkRow(int index, String linkText, Vector row, Color linkColor);
	
	public void writeBodyEnd();

}
