/*
 * Adds the table header, domain row and summary steps to the base report writer contract.
 */
package com.evdevel.linkmanager.reports.domainsinfo;

import com.evdevel.reports.IReportWriter;

public interface DomainsInfoWriter extends IReportWriter {

	public void addTableHeader();
	public void addDomainRow(DomainData data, int position);
	public void addSummary();
}
