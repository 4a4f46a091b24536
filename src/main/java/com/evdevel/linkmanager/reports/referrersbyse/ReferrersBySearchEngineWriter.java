/*
 * Declares the calls that a referrers-by-search-engine report writer takes on top of
 * IReportWriter: starting a domain section with either an engine list or one engine name, adding
 * numbered referrer rows, and ending a section.
 */
package com.evdevel.linkmanager.reports.referrersbyse;

import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.reports.IReportWriter;

import java.util.Collection;

public interface ReferrersBySearchEngineWriter extends IReportWriter	{

    public void addDomainRows(TargetDomain domain, Collection targetDomains, boolean currDate);

    public void addDomainSectionRow(TargetDomain domain, String string, boolean currDate);

    public void addReferrerRow(ReferrerRow row, int counter);

    public void endSection();

}
