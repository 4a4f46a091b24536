/*
 * Writes a search engine report as a UTF-8 XML document with a report root that holds a header, a
 * sequence of group elements and an optional footer. AddHeader must come first and AddFooter last,
 * since only they open and close the root; Close then ends the stream. Each group holds either a
 * table or a summarytable. The inTable and inSummaryTable flags record which one is open, and
 * closeGroup ends it before the next group begins or the footer is written, so groups never nest.
 * writeRow adds rows to whichever group is open.
 */
package com.evdevel.linkmanager.reports.output;

import com.evdevel.charts.Chart;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.IReportWriter;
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
import java.util.ArrayList;
import java.util.Vector;

public class XmlReportWriter implements IReportWriter, ReportOutput
{
    private SearchEngineReport reportSource;

    private PrintWriter writer;
    /**
     * At most one of inTable and inSummaryTable is true, because each group opener calls
     * closeGroup before it sets its own flag.
     */
    private boolean inTable = false;
    private boolean inSummaryTable = false;
    private String range;
    private String date;
    private String previousDate;

    public XmlReportWriter(SearchEngineReport reportSource) throws UnsupportedEncodingException, FileNotFoundException
    {
        this.reportSource = reportSource;
        int updateDay = this.reportSource.getTemplate().getLastUpdateDay();
        date = (updateDay == -1) ? Message.Arg(Application.getMessages(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(updateDay).GetGregorianDate());

        updateDay = this.reportSource.getTemplate().getPrevDayValue();
        previousDate = (updateDay == -1) ? Message.Arg(Application.getMessages(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(updateDay).GetGregorianDate());

        // Only one range label is kept, and the no-data message uses it.
        int predefRange = this.reportSource.getTemplate().getFilter(0);
        range = this.reportSource.getTemplate().getComponentLabel(2, predefRange);

        // The file is opened after the dates and range are resolved; output is buffered and
        // reaches the file on Close.
        writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.reportSource.getOutputFile()),"utf-8")));
    }

    public void AddHeader() 
	{
        writer.println("<report>");
        writer.println("\t<reportheader>");
        // Company details appear in both the header and the footer only when a header/footer id
        // other than -1 is set.
        if(reportSource.getTemplate().getHeaderFooterId() != -1)
            ReportRenderer.writeCompanyXml(writer, (ReportTemplate) reportSource.getTemplate());
        writer.println("\t\t<title>"+ReportRenderer.escapeXml(reportSource.getTemplate().getTitle())+"</title>");
        writer.println("\t\t<project>"+ReportRenderer.escapeXml(reportSource.getProject().getName())+"</project>");
        writer.println("\t\t<date>"+date+"</date>");
        writer.println("\t\t<previousdate>"+previousDate+"</previousdate>");
        writer.println("\t</reportheader>");
	}

    public void AddNoDataMessage()
    {
        // Without comparison, the previous date becomes the no-update text; only the date, the
        // previous date and the range reach the message.
        String prevDate = reportSource.getTemplate().isShowComparison() ? previousDate :  Message.Arg(Application.getMessages(), "cr.noupdate");

        writer.print("\t\t<nodata>");
        writer.print(ReportRenderer.wrapMessageParagraph(reportSource.getTemplate(), "report.ses.nodata", new String[]{date, prevDate, range}));
        writer.print("\t\t</nodata>");
    }

	public void AddFooter()
	{
		// Closes any open table or summary table first, so the group's end tag comes before the
		// footer and the root end tag.
		closeGroup();
		if(reportSource.getTemplate().getHeaderFooterId() != -1)
		{
			writer.println("\t<reportfooter>");
			ReportRenderer.writeCompanyXml(writer, (ReportTemplate) reportSource.getTemplate());
			writer.println("\t</reportfooter>");
		}
		writer.println("</report>");
	}
	
	public void Close()
	{
		if(writer != null)
		{
			writer.close();
		}
	}
	
	/**
	 * Writes the end tags for whichever kind of group is open and clears its flag. With no group
	 * open it writes nothing, so calling it twice is harmless.
	 */
	private void closeGroup()
    {
        if(inTable)
        {
            writer.println("\t\t</table>");
            writer.println("\t</group>");
            inTable = false;
        }
        else if (inSummaryTable)
        {
            writer.println("\t\t</summarytable>");
            writer.println("\t</group>");
            inSummaryTable = false;
        }
    }

	/**
	 * Each row starts with a URL column; a null url falls back to the name and an empty url to the
	 * localized index page text. One column follows for each non-null DomainStats entry.
	 */
	public void writeRow(int page, String name, String url, Color color, ArrayList vct, boolean highlight)
    {
        writer.println("\t\t\t<tablerow>");

		writer.println("\t\t\t\t<tablecolumn>");
        String value = url == null ? name :  url.equals("")  ? Message.Arg(Application.getMessages(), "index.page") : url;
        writer.println("\t\t\t\t\t<name>"+ReportRenderer.escapeXml(Message.Arg(Application.getMessages(), "cr.url"))+"</name>");
		writer.println("\t\t\t\t\t<value>"+ReportRenderer.escapeXml(value)+"</value>");
        writer.println("\t\t\t\t</tablecolumn>");

        for (int i = 0; i < vct.size(); i++)
        {
            DomainStats st = (DomainStats) vct.get(i);
            if (st != null)
            {
                writer.println("\t\t\t\t<tablecolumn>");
				
				// When component 1 is enabled, each column is named after its stats entry;
				// otherwise every column gets the localized link count label.
				boolean singleGroup = reportSource.getTemplate().isComponentEnabled(1);
				String searchEngine = ReportRenderer.escapeXml(st.getName());
				if(!singleGroup)
					searchEngine = ReportRenderer.escapeXml(Message.Arg(Application.getMessages(), "chart.searchengines.links.count"));
				writer.println("\t\t\t\t\t<name>"+ searchEngine +"</name>");

				// A negative rank or count is written as "-". For example, rank -1 gives value
				// "-", and count 12 gives previousvalue 12.
				value = (st.getRank() < 0) ? "-" : Integer.toString(st.getRank());
				writer.println("\t\t\t\t\t<value>"+ value +"</value>");

				String prevDate = (st.getCount() < 0) ? "-" : Integer.toString(st.getCount());
				writer.println("\t\t\t\t\t<previousvalue>"+ prevDate +"</previousvalue>");

				writer.println("\t\t\t\t</tablecolumn>");
            }
        }

		writer.println("\t\t\t</tablerow>");
    }

	public void writeRows(ArrayList items)
	{
		for (int i = 0; i < items.size(); i++) 
		{
			// Every item must be a ReportRow, or the cast fails with ClassCastException.
			ReportRow ri = (ReportRow) items.get(i);
			writeRow(ri.getPageNumber(), ri.getName(), ri.getUrl(), ri.getColor(), ri.getItems(), ri.isHighlighted()); 
		}
	}
	
	/**
	 * Charts are not written in XML; this method and flush do nothing.
	 */
	public void writeChart(Chart chart, String caption, String description)
	{}
	
	public void flush()
	{
	}

    /**
     * Opens a summary group: a target URL block with the caption and the hex color, then column
     * headers for URL, Total when showURL is set, and each top URL. The summarytable stays open
     * for writeRow until closeGroup ends it.
     */
    public void writeSummaryGroup(Vector topUrls, boolean showURL,	String caption,
        Color color, boolean isColored) 
	{
        closeGroup();
        inSummaryTable = true;

        writer.println("\t<group>");
        writer.println("\t\t<targeturl>");
        writer.println("\t\t\t<url>"+ ReportRenderer.escapeXml(caption) +"</url>");
		writer.println("\t\t\t<color>"+ WebUtils.GetHexStringFromColor(color) +"</color>");
        writer.println("\t\t</targeturl>");
        writer.println("\t\t<summarytable>");
        writer.println("\t\t\t<tablecolumn>"+ Message.Arg(Application.getMessages(), "cr.url") +"</tablecolumn>");
        if (showURL)
        {
            writer.println("\t\t\t<tablecolumn>"+ Message.Arg(Application.getMessages(), "total") +"</tablecolumn>");
        }
        for (int i = 0; i < topUrls.size(); i++)
        {
            String url = (String) topUrls.elementAt(i);
            writer.println("\t\t\t<tablecolumn>"+ ReportRenderer.escapeXml(url) +"</tablecolumn>");
        }
    }

	/**
	 * Opens a summary-table group titled by the report's search engine id, with URL and link count
	 * column headers; rows follow through writeRow.
	 */
	public void beginSearchEngineGroup(boolean isColored)
	{
		closeGroup();

        String ses = reportSource.getSearchEngineId();
		inSummaryTable = true;

		writer.println("\t<group>");
        writer.println("\t\t<searchengine>" + ReportRenderer.escapeXml(ses) + "</searchengine>");

		writer.println("\t\t<summarytable>");

		writer.println("\t\t\t<tablecolumn>"+ReportRenderer.escapeXml(Message.Arg(Application.getMessages(), "cr.url"))+"</tablecolumn>");
		writer.println("\t\t\t<tablecolumn>"+ReportRenderer.escapeXml(Message.Arg(Application.getMessages(), "chart.searchengines.links.count"))+"</tablecolumn>");
	}

	/**
	 * Opens a table group whose element order depends on component 1. When it is enabled the
	 * target URL block comes before the search engine, otherwise after it. The caption goes into
	 * searchengine and the searchEngine argument into url.
	 */
	public void beginGroup(String caption, String searchEngine, Color color, boolean isColored)
    {
		closeGroup();

		writer.println("\t<group>");
        boolean singleGroup = reportSource.getTemplate().isComponentEnabled(1);
        if(singleGroup)
        {
            writer.println("\t\t<targeturl>");
            writer.println("\t\t\t<url>"+ ReportRenderer.escapeXml(searchEngine) +"</url>");
			writer.println("\t\t\t<color>"+ WebUtils.GetHexStringFromColor(color) +"</color>");
            writer.println("\t\t</targeturl>");
            writer.println("\t\t<searchengine>"+ ReportRenderer.escapeXml(caption) +"</searchengine>");
        }
        else
        {
            writer.println("\t\t<searchengine>"+ ReportRenderer.escapeXml(caption) +"</searchengine>");
            writer.println("\t\t<targeturl>");
            writer.println("\t\t\t<url>"+ ReportRenderer.escapeXml(searchEngine) +"</url>");
			writer.println("\t\t\t<color>"+ WebUtils.GetHexStringFromColor(color) +"</color>");
            writer.println("\t\t</targeturl>");
        }
        writer.println("\t\t<table>");
        // Set after the table element is written, so the next closeGroup or AddFooter closes it.
        inTable = true;
		writer.println("\t\t\t<tablecolumn>"+ReportRenderer.escapeXml(Message.Arg(Application.getMessages(), "cr.url"))+"</tablecolumn>");
		writer.println("\t\t\t<tablecolumn>"+ReportRenderer.escapeXml(Message.Arg(Application.getMessages(), "chart.searchengines.links.count"))+"</tablecolumn>");
	}
}
