/*
 * Writer callbacks for the link text report: a header opens each table, detail and summary rows
 * fill it, endTable closes it, and addChart places a captioned chart.
 */
package com.evdevel.linkmanager.reports.export2;

import com.evdevel.linkmanager.db.LinkTextArray;
import com.evdevel.linkmanager.db.LinkTextURL;
import com.evdevel.reports.IReportWriter;

import java.awt.Color;

import org.jfree.chart.JFreeChart;

public interface LinkTextReportWriter extends IReportWriter {

  public void addTableHeader(String caption
      , Color tableBackgroundColor, boolean addRankingInfo, boolean summaryType);

  public void addTableRow(LinkTextArray entry
          , LinkTextURL link, int rowCounter);

  public void addSummaryRow(LinkTextArray entry, int rowCounter);

  public void addChart(String caption, JFreeChart chart);

  public void endTable();

}
