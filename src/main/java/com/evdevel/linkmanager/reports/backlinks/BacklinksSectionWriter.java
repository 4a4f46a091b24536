/*
 * Declares the output steps a backlinks section writer offers: a heading with stripe color and
 * page-break choice, a table with target column titles, an overview header, link rows, a titled
 * chart and a per-domain summary row, plus finish; all but finish may throw any Exception.
 */
package com.evdevel.linkmanager.reports.backlinks;

import com.evdevel.charts.Chart;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Vector;

public interface BacklinksSectionWriter {
    public void writeHeading(String title, Color stripeColor, boolean newPage) throws Exception;
    public void writeTable(ArrayList linkCount, ArrayList targetColumnTitles, boolean newPage) throws Exception;
    public void writeOverview(boolean emptyTable) throws Exception;
    public void writeRows(Vector links) throws Exception;
    public void writeSection(Chart chart, String chartTitle) throws Exception;
    public void writeSummaryRow(int nLinks, String domainText, Color color, ReportRow row) throws Exception;
    public void finish();
}
