/*
 * Writes the indexed pages report as delimited text to the context's output file in UTF-8. The
 * constructor opens the file and works out the date range and rank filter texts once, for use in
 * the no-data message. writeSection prints a domain and, when it has rows, a column header.
 * writeRows then prints one line per ReportRow. The header and the rows both walk getColumnOrder2
 * filtered by getColumnVisibility, so each value sits in its label's position. Output is buffered
 * and only complete after Close.
 */
package com.evdevel.linkmanager.reports.export;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

public class TextReportWriter implements IndexedPagesWriter{
    
    private IndexedPagesReport2 context;
    private ReportTemplate options; 
    private String columnSeparator;
    private PrintWriter writer;

    private String dateRange;
    private String filterValue; 
    private String filterLabel;
    
    /**
     * Stays true until the first writeSection, so the two blank lines appear only between
     * sections, never before the first.
     */
    private boolean firstDomain = true; 
    
    public TextReportWriter(IndexedPagesReport2 context) throws IOException{
      this.context = context; 
      options = (ReportTemplate) this.context.getTemplate();
      // This separator goes between every pair of visible values in both the header and the rows.
      columnSeparator = ReportRenderer.csvSeparator();
      writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter
          (new FileOutputStream(context.getOutputFile()), "utf-8")));
      
      // The date range label is looked up once here and reused by every no-data message.
      int dateRangeIdx = options.getFilter(2);
      dateRange = options.getComponentLabel(2, dateRangeIdx); 
      
      int rankFilterIndex = options.getRankFilterIndex();
      
      // Rank filter decoding: -100 uses the "filter.allurls" message with an empty label; 100 or
      // more is an exact rank offset by 100, e.g. 105 gives 5; 0 to 99 is "above", e.g. 7 gives 7;
      // any other negative is "beyond" with the sign dropped, e.g. -3 gives 3.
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
          
    /**
     * The leading LINE_SEPARATOR puts the header on its own line after the domain name that
     * writeSection printed.
     */
    private void writeColumnHeader() {
      writer.print(ReportRenderer.LINE_SEPARATOR);
      // The template delegate must be a ColumnLayout; its describe gives each column's label by
      // id.
      ColumnLayout layout =(ColumnLayout)options.getTemplateDelegate();
      
      int[] orderedColumnIds = options.getColumnOrder2();
      boolean csvFormat = true; // do not write separator before the first column's data
      boolean[] columnVisibility = options.getColumnVisibility();
      for (int i = 0; i < orderedColumnIds.length; i++) {
        // Visibility is indexed by column id, not by position in the order, e.g. the order [3,0]
        // checks entries 3 and 0.
        if (columnVisibility[orderedColumnIds[i]] ) {
          if (!csvFormat) {
            writer.print(columnSeparator);
          }
          else {
            csvFormat = false;
          }
          writer.print(ReportHtmlBuilder.csvQuote(layout.describe(orderedColumnIds[i])));
        }
      }         
    }

	public void AddHeader() {
      // A header/footer id of -1 turns the plain header off; AddFooter uses the same check.
      if (options.getHeaderFooterId() != -1) {
        ReportRenderer.writePlainHeader(writer, options, ReportRenderer.csvSeparator());
      }		
	}

	/**
	 * The message arguments are the date range label, the rank filter label key and its value, in
	 * that order, with a blank line before and a line separator after.
	 */
	public void AddNoDataMessage() {      
      String noDataMessage =  ReportRenderer.formatReportMessage(options,
          "report.domains.nodata", new String[] {dateRange, filterLabel, filterValue});          
      writer.println();
      writer.print(noDataMessage);
      writer.print(ReportRenderer.LINE_SEPARATOR);
	}

	public void AddFooter() {
      if (options.getHeaderFooterId() != -1) {
        ReportRenderer.writePlainFooter(writer, options, ReportRenderer.csvSeparator());
      }		
	}

	/**
	 * Closing the PrintWriter flushes the buffered text; until then some output may not be in the
	 * file.
	 */
	public void Close() {
	   if (writer != null) {
	      writer.close();
	    }		
	}

    /**
     * Section layout: two blank lines before each section except the first, then the quoted domain
     * name, and the column header only when the result set is not empty.
     */
    public void writeSection(TargetDomain domain, boolean emptyResultSet) {
      if (!firstDomain) {
        writer.println();
        writer.println();
      }
      else {
        firstDomain = false;
      }
      String domainText = domain.GetDomain(); 
      domainText = ReportHtmlBuilder.csvQuote(domainText);
      writer.print(domainText);        
    	
      if (!emptyResultSet) {
        writeColumnHeader();
      }    
    }

	/**
	 * Text output has nothing to close at the end of a section.
	 */
	public void endSection() {
	}

	/**
	 * Every element must be a ReportRow, or the cast throws ClassCastException.
	 */
	public void writeRows(Vector pages) {
	  for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
	    ReportRow reportRow = (ReportRow) iterator.next();
	    writeRow(reportRow);
	  }	  	
	}
    
    private void writeRow(ReportRow row) {
      writer.print(ReportRenderer.LINE_SEPARATOR);        
      // Rows use the same column order and visibility as writeColumnHeader(), so values line up
      // under the labels.
      int[] orderedColumnIds = options.getColumnOrder2();        
      boolean[] columnVisibility = options.getColumnVisibility();
      boolean csvFormat = true; // do not write separator before the first column's data  
      for (int i = 0; i < orderedColumnIds.length; i++) {
        if (!columnVisibility[orderedColumnIds[i]]) {
          continue;
        }
        if (!csvFormat) {
          writer.print(columnSeparator);
        }
        else {
          csvFormat = false;
        }  
        
        // Ids outside 0 to 10 leave the value as "N/A".
        String value = "N/A";
          
        int columnId = orderedColumnIds[i]; 
          
        switch (columnId) {
          case 0:
            value = row.getProjectUrl();
            break;

          case 1:
            // ReportRow gives -1 for a missing record, so such cells print "N/A".
            if (row.getRank() != -1) {
              value = Byte.toString(row.getRank());
            }
            break;

          case 2:
            if (row.getLastUpdate() != -1) {
              value = Integer.toString(row.getLastUpdate());
            }
            break;

          case 3:
            if (row.getOnsiteLinks() != -1) {
              value = Integer.toString(row.getOnsiteLinks());
            }
            break;

          case 4:
            if (row.getOutboundLinks() != -1) {
              value = Integer.toString(row.getOutboundLinks());
            }
            break;

          case 5:
            if (row.getHttpResponse() != -1) {
              value = Integer.toString(row.getHttpResponse());
            }
            break;

          case 6:
            // These checks only catch a null coming from the record; ReportRow already maps a
            // missing record to "N/A".
            if (row.getTitle() != null) {
              value = row.getTitle();
            }
            break;

          case 7:
            if (row.getMetaDescription() != null) {
              value = row.getMetaDescription();
            }
            break;

          case 8:
            if (row.getMetaKeywords() != null) {
              value = row.getMetaKeywords();
            }
            break;

          case 9:
            if (row.getMetaRobots() != null) {
              value = row.getMetaRobots();
            }
            break;

          case 10:
            if (row.getMetaAuthor() != null) {
              value = row.getMetaAuthor();
            }
            break;
        }                                                      
            
        // Newlines become spaces before quoting, so each row stays on one output line.
        value = value.replaceAll("\n", " ");
        value = ReportHtmlBuilder.csvQuote(value);
        writer.print(value);
      } 
    }		
}
