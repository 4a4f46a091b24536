/*
 * Declares the section-writing calls that IndexedPagesReport2 forwards to its chosen output
 * writer.
 */
package com.evdevel.linkmanager.reports.export;

import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.reports.IReportWriter;

import java.util.Vector;

public interface IndexedPagesWriter extends IReportWriter {
    public void writeSection(TargetDomain domain, boolean noData);

    public void writeRows(Vector rows);

    public void endSection();

}
