/*
 * Writes one section of the link text report for the report's current target domain and path,
 * driving the report through its write callbacks. It loads the section's link texts first. Unless
 * the template shows only the summary, it writes a detail group with one row per link text URL.
 * Unless the summary is excluded, it then writes a summary group with one total row per link text,
 * and in paginated format it adds a pie chart of the link texts built on the inherited chart. An
 * empty section gets at most a header and a no-data message.
 */
package com.evdevel.linkmanager.reports.export2;

import com.evdevel.linkmanager.charts.AbstractPieChart;
import com.evdevel.linkmanager.db.LinkTextArray;
import com.evdevel.linkmanager.db.LinkTextURL;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.util.ArrayList;

import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

public class LinkTextReportSection extends AbstractPieChart {

  private LinkTextPieReport reportSource;
  private ArrayList linkTextArrays;
  private boolean headerVisible;
  private boolean subtotalVisible;

  public LinkTextReportSection(LinkTextPieReport rep) {
    super(rep);
    reportSource = rep;
  }

  public void setHeaderVisible(boolean headerVisible) {
    this.headerVisible = headerVisible;
  }

  public void setSubtotalVisible(boolean subtotalVisible) {
    this.subtotalVisible = subtotalVisible;
  }

  @Override
  public String getTitleKey() {
    return "gen.report.section.level1";
  }

  /**
   * The section title takes the report's row count, its section count, and the target URL combined
   * with its domain.
   */
  @Override
  public String[] getTitleArguments() {
    return new String[]{String.valueOf(reportSource.getRowCount()),
                        String.valueOf(report.getSectionCount()),
                        WebUtils.CombineURLandDomain(
                            reportSource.getTargetUrlPath().GetPath(),
                            reportSource.getTargetDomain().GetDomain())};
  }

  /**
   * write sections and rows for link text report
   */
  @Override
  public void writeSection() {
    // bail out if the operation was aborted
    if (isAborted())
      return;

    TargetDomain targetDomain = reportSource.getTargetDomain();
    TargetURLPath targetPath = reportSource.getTargetUrlPath();

    // determine what link text items should appear in this report section
    Integer pathIndex = reportSource.getSettings().getValue(targetDomain.GetID(), targetPath);
    // The size of this list decides whether the section is only a header with a no-data message.
    linkTextArrays = reportSource.loadLinkTexts(this, pathIndex);
    boolean headerOnly = linkTextArrays.size() == 0;

    ReportTemplate template = (ReportTemplate) reportSource.getTemplate();
    if (!((ReportTemplate) report.getTemplate()).isShowOnlySummary()) {
      // When the template excludes empty sections, an empty section is dropped entirely, including
      // its summary and chart.
      if (headerOnly && template.isExcludeEmptySections()) {
        return;
      }

      reportSource.writeGroup(headerOnly, false);
      // The counter runs across all link texts, so stripes alternate over the whole table instead
      // of restarting for each text.
      int row_counter = 0;

      // for each existing link text array, write its rows, one row per link text url

      ReferrerCategoryResultset cats = ((Project) reportSource.getProject()).getSettings().refreshReferrerCategories(false, this);

      for (int i = 0; i < linkTextArrays.size(); i++) {
        LinkTextArray ltArray = (LinkTextArray) linkTextArrays.get(i);
        ArrayList ltUrls = ltArray.GetLinkTextURLs();
        for (int j = 0; j < ltUrls.size(); j++) {

          // color the row by the referrer category, falling back to the domain's category
          LinkTextURL ltUrl = (LinkTextURL) ltUrls.get(j);
          // URLs in the default category take the color of their referrer domain's category, and a
          // category id missing from the result set gives black.
          int refCatId = ltUrl.GetReferrerURLInfo().GetCategoryID();
          if (refCatId == ReferrerCategory.GetDefaultCategory().GetId()) {
            refCatId = ltUrl.GetReferrerDomain().GetCategoryID();
          }
          ReferrerCategory cat = (ReferrerCategory) cats.GetValue(Integer.valueOf(refCatId));
          if (cat == null) {
            ltUrl.SetForeColor(Color.black);
          } else {
            ltUrl.SetForeColor(cat.GetColor());
          }

          reportSource.writeLinkRow(ltArray, (LinkTextURL) ltUrls.get(j), row_counter++);
        }
      }

      if (headerOnly) {
        reportSource.writeNoData();
      }

      reportSource.finishGroup();
    }

    // An empty section never gets a summary or a chart.
    if (headerOnly)
        return;

    if (!((ReportTemplate) report.getTemplate()).isExcludeSummary()) {
      // write second layer - total row
      reportSource.writeGroup(headerOnly, true);
      for (int i = 0; i < linkTextArrays.size(); i++) {
        // The link text's index serves as the row counter for striping.
        reportSource.writeTotalRow((LinkTextArray) linkTextArrays.get(i), i);
      }

      reportSource.finishGroup();
    }

    // if paginated - add a pie chart of the link texts
    if (template.isPaginatedFormat()) {
      DefaultPieDataset ds = reportSource.createPieDataset();
      setPieDataset(ds);
      PiePlot plot = (PiePlot) getChart().getPlot();
      getChart().setBackgroundPaint(Color.WHITE);
      reportSource.stylePie(plot, ds);
      // The chart is notified of the new dataset and styling before it is handed to the report for
      // writing.
      getChart().fireChartChanged();

      reportSource.writeChart(getChart());
      reportSource.finishGroup();
    }

  }

  @Override
  public String getSubtitle() {
    return null;
  }

  @Override
  public int getSelectedIndex() {
    return -1;
  }

  @Override
  public String getDescription() {
    return "LinkText Report section # " + reportSource.getRowCount();
  }

  @Override
  public AbstractResultSet getResultSet() {
    return null;
  }

  @Override
  public int getLevel() {
    return 1;
  }

  @Override
  public JulianDay getEndDate() {
    return null;
  }

  @Override
  public JulianDay getStartDate() {
    return null;
  }

  @Override
  public void refresh() {

  }
}
