/*
 * Writes the indexed pages report as XML to the context's output file in UTF-8. The document is
 * built across calls. AddHeader opens <report> and writes a <reportheader>. writeSection opens a
 * <table> holding the domain. writeRows closes that table after its rows, or AddNoDataMessage
 * closes it after the message. AddFooter closes <report>. Each <row> holds one element per visible
 * column, in getColumnOrder2 order and named by column id.
 */
package com.evdevel.linkmanager.reports.export;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

public class XmlReportWriter implements IndexedPagesWriter {

  private IndexedPagesReport2 context;
  private ReportTemplate options;
  private PrintWriter  writer;

  private String dateRange;
  private String filterValue; 
  private String filterLabel; 

  public XmlReportWriter(IndexedPagesReport2 context) throws IOException {  	
    this.context = context; 
    options = (ReportTemplate) this.context.getTemplate();
    writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter
        (new FileOutputStream(context.getOutputFile()), "utf-8")));
    
    int dateRangeIdx = options.getFilter(2);
    dateRange = options.getComponentLabel(2, dateRangeIdx); 
    
    // Decoded as in TextReportWriter: e.g. 105 gives exact 5, 7 gives above 7, -3 gives beyond 3,
    // and -100 gives the all-URLs message with an empty label.
    int rankFilterIndex = options.getRankFilterIndex();
    
    if (rankFilterIndex == -100) {
    	filterValue =  Message.Arg(Application.ds(), "filter.allurls");
    	filterLabel = "";
    } 
    else if (rankFilterIndex >= 100) {
      rankFilterIndex = rankFilterIndex - 100;
      filterValue = String.valueOf(rankFilterIndex);
      filterLabel = "filter.rank.exact"; 
    }
    else if (rankFilterIndex >= 0) {
      filterValue = String.valueOf(rankFilterIndex);
      filterLabel = "filter.rank.above"; 
    }
    else if (rankFilterIndex < 0) {
      filterValue = String.valueOf(-rankFilterIndex);
      filterLabel = "filter.rank.beyond";
    }
    
  }

  public void AddHeader() {
    writer.println("<report>");
    writer.println("\t<reportheader>");
    // Company details depend on a header/footer id other than -1; the title and project are always
    // written.
    if (options.getHeaderFooterId() != -1) {
      ReportRenderer.writeCompanyXml(writer, options);
    }

    // XML special characters in the title and project name are escaped.
    String title = ReportRenderer.escapeXml(options.getTitle());
    writer.println("\t\t<title>" + title + "</title>");

    String projectName = ReportRenderer.escapeXml(context.getProject().getProjectName());        
    writer.println("\t\t<project>" + projectName + 
                   "</project>");

    writer.println("\t</reportheader>");
  }

  /**
   * Ends the <table> opened by writeSection, so only one of this and writeRows should end a given
   * section.
   */
  public void AddNoDataMessage() {
    String noDataMessage =  ReportRenderer.formatReportMessage(options,
        "report.domains.nodata", new String[] {dateRange, filterLabel, filterValue});
    
    writer.println("\t\t<nodata>" + noDataMessage + "</nodata>");        
    writer.println("\t</table>");        
  }

  /**
   * The footer element depends on a header/footer id other than -1, but </report> is always
   * written.
   */
  public void AddFooter() {
    if (options.getHeaderFooterId() != -1) {
      writer.println("\t<reportfooter>");
      ReportRenderer.writeReportFooter(writer, options);
      writer.println("\t</reportfooter>");
    }
    writer.println("</report>");
  }

  public void Close() {
    if (writer != null) {
      writer.close();
    }
  }

  /**
   * The <table> stays open after this call; emptyResultSet is not read, and the domain name is
   * written as returned.
   */
  public void writeSection(TargetDomain domain, boolean emptyResultSet) {
    writer.println("\t<table>");
    String domainName = domain.GetDomain();
    writer.println("\t\t<domain>" + domainName + "</domain>");
  }

  /**
   * Nothing is closed here, because writeRows or AddNoDataMessage ends the table.
   */
  public void endSection() {    
  }

  public void writeRows(Vector pages) {
    for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
      ReportRow reportRow = (ReportRow) iterator.next();
      writeRow(reportRow);
    }
    // Closes the section's <table> even when pages is empty.
    writer.println("\t</table>");   
  }
  
  private void writeRow(ReportRow row) {
    writer.println("\t\t\t<row>");
    int[] orderedColumnIds = options.getColumnOrder2();
    boolean[] columnVisibility = options.getColumnVisibility();
    
    // Hidden column ids produce no element at all, not an empty one.
    for (int i = 0; i < orderedColumnIds.length; i++) {
      if (columnVisibility[orderedColumnIds[i]]){
        int columnId = orderedColumnIds[i];
        String value = "N/A";
        String tagName = null;
        
        switch (columnId) {
          case 0:
            value = row.getProjectUrl();
            tagName = "projecturl";
            break;

          case 1:
            // -1 means ReportRow had no record, so the element holds "N/A".
            if (row.getRank() != -1) {
              value = Byte.toString(row.getRank());
            }
            tagName = "rank";
            break;

          case 2:
            if (row.getLastUpdate() != -1) {
              value = Integer.toString(row.getLastUpdate());
            }
            tagName = "lastupdate";
            break;

          case 3:
            if (row.getOnsiteLinks() != -1) {
              value = Integer.toString(row.getOnsiteLinks());
            }
            tagName = "onsitelinks";
            break;

          case 4:
            if (row.getOutboundLinks() != -1) {
              value = Integer.toString(row.getOutboundLinks());
            }
            tagName = "outboundlinks";
            break;

          case 5:
            if (row.getHttpResponse() != -1) {
              value = Integer.toString(row.getHttpResponse());
            }
            tagName = "httpresponse";
            break;

          case 6:
            if (row.getTitle() != null) {
              value = row.getTitle();
            }
            tagName = "title";
            break;

          case 7:
            if (row.getMetaDescription() != null) {
              value = row.getMetaDescription();
            }
            tagName = "metadescription";
            break;

          case 8:
            if (row.getMetaKeywords() != null) {
              value = row.getMetaKeywords();
            }
            tagName = "metakeywords";
            break;

          case 9:
            if (row.getMetaRobots() != null) {
              value = row.getMetaRobots();
            }
            tagName = "metarobots";
            break;

          case 10:
            if (row.getMetaAuthor() != null) {
              value = row.getMetaAuthor();
            }
            tagName = "metaauthor";
            break;
        }           

        // Each visible column becomes one element named by tagName, e.g. column 1 becomes a <rank>
        // element; the value passes through WebUtils.XmlEncodeSpecialCharacters first.
        writer.print("\t\t\t\t<" + tagName + ">");
        writer.print(WebUtils.XmlEncodeSpecialCharacters(value));
        writer.println("</" + tagName + ">");                
      }        
    }
    writer.println("\t\t\t</row>");    
  }  
}
