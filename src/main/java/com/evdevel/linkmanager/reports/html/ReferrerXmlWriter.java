/*
 * Turns a referrer report into an XML document written in UTF-8 to the report's output file. The
 * constructor works out the header dates, the min/max labels and the rank filter once and opens
 * the file. Callers then write the header, then for each target URL a table header followed by its
 * referrer rows, then the footer, and finally call Close. The groupOpen flag tracks whether a
 * group/table element is still unclosed, so that a new table header or the footer can close it
 * first.
 */
package com.evdevel.linkmanager.reports.html;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.linkmanager.db.StatusFlags;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.reports.TargetInputReport;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.PrintableReport;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

/**
 * Receives the report through both the report writer and table writer interfaces and emits nested
 * XML elements with tab indentation.
 */
public class ReferrerXmlWriter implements IReportWriter, ReportTableWriter {

   private PrintableReport reportSettings;

   private PrintWriter writer;

   private String lastUpdateDate;
   private String previousUpdateDate;
   private String minValue;
   private String maxValue;
   private String rankFilterName;
   private String rankFilterValue;

   /**
    * True between addTableHeader and the next closeGroup; keeps each group element closed exactly
    * once.
    */
   private boolean groupOpen = false;

   /**
    * Quality ratios always get four decimals, e.g. 0.5 is written as "0.5000".
    */
   private final static NumberFormat qualityFormat = new DecimalFormat("0.0000");

   /**
    * Throws if the output file cannot be opened or UTF-8 is unavailable; on success the writer is
    * open and must later be released through Close.
    */
   public ReferrerXmlWriter(PrintableReport settings) throws UnsupportedEncodingException, FileNotFoundException {
      reportSettings = settings;

      int updateDay = reportSettings.getTemplate().getUpdateDate();
      // A day of -1 means no update has happened and becomes the localized "cr.noupdate" text; any
      // other value is treated as a Julian day and formatted with the application's date
      // formatter.
      lastUpdateDate = (updateDay == -1 ? Message.Arg(Application.getResourceBundle(), "cr.noupdate") :
              Application.GetDateFormatter().format(new JulianDay(updateDay).GetGregorianDate()));

      int prevDay = reportSettings.getTemplate().getPreviousUpdateDay();
      previousUpdateDate = (prevDay == -1 ? Message.Arg(Application.getResourceBundle(), "cr.noupdate") :
              Application.GetDateFormatter().format(new JulianDay(prevDay).GetGregorianDate()));

      // The min and max labels come from template components 2 and 3 and are only used as
      // arguments of the no-data message.
      int minComponentindex = reportSettings.getTemplate().getComponentIndex(2);
      minValue = reportSettings.getTemplate().getComponentLabel(2, minComponentindex);

      int maxComponentindex = reportSettings.getTemplate().getComponentIndex(3);
      maxValue = reportSettings.getTemplate().getComponentLabel(3, maxComponentindex);

      // -100 means all URLs, 100 and above an exact rank, other non-negative values a minimum rank
      int rankIndex = ((ReportTemplate)reportSettings.getTemplate()).getRankFilterIndex();
      // With -100 no rank filter name is set, so rankFilterName stays null and AddNoDataMessage
      // passes an empty string in its place.
      if (rankIndex == -100) {
         rankFilterValue = Message.Arg(Application.getResourceBundle(), "filter.allurls");
      } else if (rankIndex >= 100) {
         // Exact rank is offset by 100, e.g. an index of 105 gives the value "5".
         rankFilterValue = String.valueOf(rankIndex - 100);
         rankFilterName = "filter.rank.exact";
      } else if (rankIndex >= 0) {
         rankFilterValue = String.valueOf(rankIndex);
         rankFilterName = "filter.rank.above";
      } else if (rankIndex < 0) {
         // Any other negative index is stored as its absolute value, e.g. -4 gives "4" with the
         // "beyond" wording.
         rankFilterValue = String.valueOf(-rankIndex);
         rankFilterName = "filter.rank.beyond";
      }

      // Buffered, so nothing is guaranteed to reach the file until Close.
      writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(reportSettings.getOutputFile()), "utf-8")));
   }

   public void AddHeader() {
      writer.println("<report>");
      writer.println("\t<reportheader>");

      // Company details are written only when the template has a header/footer id other than -1,
      // matching the footer check in AddFooter.
      if (reportSettings.getTemplate().getHeaderFooterId() != -1)
         ReportRenderer.writeCompanyXml(writer, (ReportTemplate)reportSettings.getTemplate());

      // Title and project name are escaped; the two dates are inserted as already formatted text.
      writer.println("\t\t<title>"+ReportRenderer.escapeXml(reportSettings.getTemplate().getTitle())+"</title>");
      writer.println("\t\t<project>"+ReportRenderer.escapeXml(reportSettings.getProject().getProjectName())+"</project>");
      writer.println("\t\t<date>"+lastUpdateDate+"</date>");
      writer.println("\t\t<previousdate>"+previousUpdateDate+"</previousdate>");
      writer.println("\t</reportheader>");
   }

   public void AddNoDataMessage() {
      // The previous date is only reported when the template shows a comparison; otherwise the "no
      // update" text stands in its place.
      String prevDate =  (reportSettings.getTemplate().isShowComparison()) ? previousUpdateDate :
              Message.Arg(Application.getResourceBundle(), "cr.noupdate");

      int componentIndex = reportSettings.getTemplate().getComponentIndex(6);
      String qualityRatioName = reportSettings.getTemplate().getComponentLabel(6, componentIndex);

      writer.print("\t\t<nodata>");
      // Arguments go in a fixed order: last update date, previous date, max label, min label, rank
      // filter wording, rank filter value and the label of component 6. The localized message
      // pattern relies on this order.
      writer.print(ReportRenderer.wrapMessageParagraph(reportSettings.getTemplate(), "report.referrers.nodata",
              new String [] { lastUpdateDate, prevDate, maxValue, minValue,
              (rankFilterName == null ? "" : Message.Arg(Application.getResourceBundle(), rankFilterName)),
              rankFilterValue, qualityRatioName }) );

      // Printed without a line break, unlike the other elements.
      writer.print("\t\t</nodata>");
   }

   public void AddFooter() {
       // Closes the last group opened by addTableHeader before the root element ends.
       closeGroup();

       if (reportSettings.getTemplate().getHeaderFooterId() != -1) {
           //write the report footer only when a header/footer is set
           writer.println("\t<reportfooter>");
           ReportRenderer.writeReportFooter(writer, (ReportTemplate) reportSettings.getTemplate());
           writer.println("\t</reportfooter>");
       }

       writer.println("</report>");
   }

   public void Close() {
      // Closing the PrintWriter flushes the buffered output to the file.
      if (writer != null)
         writer.close();
   }

   private void closeGroup() {
      if (groupOpen) {
         writer.println("\t\t\t</table>");
         writer.println("\t</group>");

         groupOpen = false;
      }
   }

   public void addTableHeader(String url, Color color, boolean showDate) {
      // A new target URL starts a new group, so any table left open by the previous one is closed
      // first.
      closeGroup();

      groupOpen = true;

      // The template delegate must be a TargetInputReport, or the cast fails with a
      // ClassCastException.
      TargetInputReport targetInputReport = (TargetInputReport)reportSettings.getTemplate().getTemplateDelegate();

      writer.println("\t<group>");
      writer.println("\t\t<targeturl>");
      writer.println("\t\t\t<url>"+ReportRenderer.escapeXml(url)+"</url>");
      writer.println("\t\t\t<color>"+WebUtils.GetHexStringFromColor(color)+"</color>");
      writer.println("\t\t</targeturl>");
      writer.println("\t\t<table>");

      // The first two columns, index and column 0 (the referrer URL), are always written; only
      // columns from 1 upward are subject to enabledColumns.
      writer.println("\t\t\t<tablecolumn>"+Message.Arg(Application.getResourceBundle(), "index")+"</tablecolumn>");
      writer.println("\t\t\t<tablecolumn>"+ReportRenderer.escapeXml(targetInputReport.describe(0))+"</tablecolumn>");

      int[] typeCodes = targetInputReport.getTypeCodes();
      boolean[] enabledColumns = reportSettings.getTemplate().getEnabledColumns();

      // enabledColumns is indexed by the same position as typeCodes, so it needs at least
      // typeCodes.length entries.
      for (int i = 1; i < typeCodes.length; i++) {
         if (!enabledColumns[i])
            continue;

         writer.println("\t\t\t<tablecolumn>"+ReportRenderer.escapeXml(
                 targetInputReport.describe(i))+"</tablecolumn>");
      }
   }

   /**
    * Positions in the vector become the row indexes, so numbering starts again at 1 on each call.
    */
   public void addReferrers(Vector referrers) {
      for (int i = 0; i < referrers.size(); i++) {
         addReferrer(i, (Referrer)referrers.elementAt(i));
      }
   }

   /**
    * Rows belong inside a table opened by addTableHeader; the enabled-column test here mirrors the
    * header so that each row lines up with its header columns.
    */
   public void addReferrer(int index, Referrer ref) {
      String refurl = ref.GetURLInfo().getUrl();
      TargetInputReport targetInputReport = (TargetInputReport)reportSettings.getTemplate().getTemplateDelegate();

      writer.println("\t\t\t<tablerow>");

      writer.println("\t\t\t\t<tablecolumn>");
      writer.println("\t\t\t\t\t<name>"+Message.Arg(Application.getResourceBundle(), "index")+"</name>");
      // Displayed index is one-based, e.g. index 0 is written as "1".
      writer.println("\t\t\t\t\t<value>"+String.valueOf(index + 1)+"</value>");
      writer.println("\t\t\t\t</tablecolumn>");

      writer.println("\t\t\t\t<tablecolumn>");
      writer.println("\t\t\t\t\t<name>"+ReportRenderer.escapeXml(targetInputReport.describe(0))+"</name>");
      writer.println("\t\t\t\t\t<value>"+ReportRenderer.escapeXml(refurl)+"</value>");
      writer.println("\t\t\t\t</tablecolumn>");

      int[] typeCodes = targetInputReport.getTypeCodes();
      boolean[] enabledColumns = reportSettings.getTemplate().getEnabledColumns();

      for (int i = 1; i < typeCodes.length; i++) {
         if (!enabledColumns[i])
            continue;

         writer.println("\t\t\t\t<tablecolumn>");
         writer.println("\t\t\t\t\t<name>"+ReportRenderer.escapeXml(
                 targetInputReport.describe(i))+"</name>");

         // Each case below chooses its value by column position i. A position without a case
         // writes a column with a name but no value element.
         String data = null;

         switch (i) {
            case 3:
               // Non-positive added dates count as unknown and show "n.a".
               String addDate = (ref.GetAddedDate() > 0 ?
                              Application.GetDateFormatter().format(
                              new JulianDay(ref.GetAddedDate()).GetGregorianDate()) :
                              Message.Arg(Application.getResourceBundle(), "n.a"));
               writer.println("\t\t\t\t\t<value>"+addDate+"</value>");
               break;
            case 1:
               // A negative rank shows "n.a", while a negative previous rank or non-positive
               // change date shows "-". The change date is written as the raw number, not a
               // formatted date.
               String rank = (ref.GetRank() < 0 ? Message.Arg(Application.getResourceBundle(), "n.a") :
                              Integer.toString(ref.GetRank()));
               String prevRank = (ref.GetPreviousRank() < 0 ? "-" :
                              Integer.toString(ref.GetPreviousRank()));
               String rankDate = (ref.GetDateOfPreviousRank() <= 0 ? "-" :
                              Integer.toString(ref.GetDateOfPreviousRank()));
               writer.println("\t\t\t\t\t<value>"+rank+"</value>");
               writer.println("\t\t\t\t\t<previousvalue>"+prevRank+"</previousvalue>");
               writer.println("\t\t\t\t\t<changedate>"+rankDate+"</changedate>");
               // The color is looked up from the current rank even when that rank is negative.
               Color color = Application.GetColorForPR(ref.GetRank());
               writer.println("\t\t\t\t\t<color>"+WebUtils.GetHexStringFromColor(color)+"</color>");
               break;
            case 2:
               // A domain rank of -1 is written as the StatusFlags.NOT_APPLICABLE constant rather
               // than the localized "n.a" text.
               String alexaRank = (ref.GetDomain().GetRankInfo().GetAlexaRank() == -1 ? StatusFlags.NOT_APPLICABLE :
                               Integer.toString(ref.GetDomain().GetRankInfo().GetAlexaRank()));
               writer.println("\t\t\t\t\t<value>"+alexaRank+"</value>");
               break;
            case 5:
               String lastUpdate = (ref.GetLastUpdateDate() > 0 ? Application.GetDateFormatter().format(
                               new JulianDay(ref.GetLastUpdateDate()).GetGregorianDate()) :
                               Message.Arg(Application.getResourceBundle(), "n.a"));
               writer.println("\t\t\t\t\t<value>"+lastUpdate+"</value>");
               break;
            case 4:
               StatusFlags status = ref.GetStatus();
               // The checks run in a fixed order and the first one that matches sets the label, so
               // several set flags still give one label. When flag 1 is set and flag 2 is not, the
               // text is "timeout" if flag 1024 is also set and "status.new" otherwise; only after
               // that are flags 2048 and 512 checked.
               if (status.hasFlag(1) && !status.hasFlag(2)) {
                  if (status.hasFlag(1024))
                     data = Message.Arg(Application.getResourceBundle(), "timeout");
                  else
                     data = Message.Arg(Application.getResourceBundle(), "status.new");
               } else if (status.hasFlag(2048)) {
                  data = Message.Arg(Application.getResourceBundle(), "exceeded");
               } else if (status.hasFlag(512)) {
                  data = Message.Arg(Application.getResourceBundle(), "unauthorized");
               } else if (status.hasFlag(256) ||
                           status.hasFlag(4096) ||
                           status.hasFlag(8192)) {
                  data = Message.Arg(Application.getResourceBundle(), "redirect");
                  // Both suffixes can apply, giving the redirect text followed by " 301 302".
                  if (status.hasFlag(4096))
                     data += " 301";
                  if (status.hasFlag(8192))
                     data += " 302";
               } else if (status.hasFlag(8) && !status.hasFlag(2)) {
                  data = Message.Arg(Application.getResourceBundle(), "notfound");
               } else if (status.hasFlag(4) && !status.hasFlag(2)) {
                  data = Message.Arg(Application.getResourceBundle(), "status.updated");
               } else if (status.hasFlag(2)) {
                  data = Message.Arg(Application.getResourceBundle(), "deleted");
               } else {
                  data = Message.Arg(Application.getResourceBundle(), "n.a");
               }
               writer.println("\t\t\t\t\t<value>"+data+"</value>");
               break;
            case 6:
               // The IP is compared as the string "-1", which marks an unknown address.
               data = (ref.GetIP().equals("-1") ? Message.Arg(Application.getResourceBundle(), "n.a")
                       : String.valueOf(ref.GetIP()));
               writer.println("\t\t\t\t\t<value>"+data+"</value>");
               break;
            case 8:
               // A negative outbound link count is treated as unknown.
               data = (ref.GetReferrerURLInfo().GetOutboundLinks() >= 0 ?
                       String.valueOf(ref.GetReferrerURLInfo().GetOutboundLinks()) :
                       Message.Arg(Application.getResourceBundle(), "n.a"));
               writer.println("\t\t\t\t\t<value>"+data+"</value>");
               break;
            case 7:
               // The referrer computes its ratio from the application-wide quality setting; a
               // negative result means no value and shows "n.a".
               double qualityRatio = ref.GetQualityRatio(Application.GetQualityRatio());
               data = (qualityRatio < 0 ? Message.Arg(Application.getResourceBundle(), "n.a") :
                       qualityFormat.format(qualityRatio));
               writer.println("\t\t\t\t\t<value>"+data+"</value>");
               break;
         }
         
         writer.println("\t\t\t\t</tablecolumn>");
      }

      writer.println("\t\t\t</tablerow>");
   }

   /**
    * Rows need no opening element because addTableHeader already opens the table.
    */
   public void beginRows() {
      //nothing to do here
   }
}
