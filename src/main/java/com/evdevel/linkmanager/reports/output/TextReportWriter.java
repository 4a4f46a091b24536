/*
 * Writes a search engine report as UTF-8 delimited text to the report source's output file. The
 * constructor resolves the dates, the range labels and the rank filter text once, then opens the
 * file. The header, group, row, no-data and footer calls then print lines in the order they are
 * made, and Close ends the stream.
 */
package com.evdevel.linkmanager.reports.output;

import com.evdevel.charts.Chart;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.IReportWriter;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Writes the report as delimited text. Each cell is quoted by csvQuote, cells are joined by
 * the CSV separator, and lines end with LINE_SEPARATOR. Groups are only heading lines, so nothing
 * has to be closed later.
 */
public class TextReportWriter implements IReportWriter, ReportOutput
{
    private SearchEngineReport reportSource;
    private PrintWriter writer;
    private String firstRange;
    private String secondRange;
    private String date;
    private String previousDate;
    /**
     * Message key for the rank filter text; it stays null when every URL is shown, and
     * AddNoDataMessage then substitutes an empty string.
     */
    private String filterKey;
    private String filterValue;
    /**
     * Read once here; AddHeader and AddFooter fetch the separator from ReportRenderer again.
     */
    private String separator;

    public TextReportWriter(SearchEngineReport reportSource) throws FileNotFoundException, UnsupportedEncodingException
    {
        this.reportSource = reportSource;
        separator = ReportRenderer.csvSeparator();
        int updateDay = this.reportSource.getTemplate().getLastUpdateDay();
        // A day value of -1 means there has been no update and is shown as the localized no-update
        // text; otherwise the day is converted through JulianDay to a Gregorian date and
        // formatted.
        date = (updateDay == -1) ? Message.Arg(Application.getMessages(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(updateDay).GetGregorianDate());

        updateDay = this.reportSource.getTemplate().getPrevDayValue();
        previousDate = (updateDay == -1) ? Message.Arg(Application.getMessages(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(updateDay).GetGregorianDate());

        // Range labels for components 2 and 3, used only by AddNoDataMessage, which passes them in
        // reverse order.
        int predefRange = this.reportSource.getTemplate().getFilter(2);
        firstRange = this.reportSource.getTemplate().getComponentLabel(2, predefRange);
        predefRange = this.reportSource.getTemplate().getFilter(3);
        secondRange = this.reportSource.getTemplate().getComponentLabel(3, predefRange);

        // -100 means all URLs, 100 and above an exact rank (offset by 100),
        // 0 and above a rank above, negative a rank beyond the given value
        int rankFltIndex = ((ReportTemplate)this.reportSource.getTemplate()).getRankFilterIndex();
        // The -100 test must come before the negative branch. For example, 105 gives exact rank 5,
        // 7 gives above 7, and -3 gives beyond 3.
        if (rankFltIndex == -100)
        {
            filterValue = Message.Arg(Application.getMessages(), "filter.allurls");
        }
        else if (rankFltIndex >= 100)
        {
            filterValue = String.valueOf(rankFltIndex - 100);
            filterKey = "filter.rank.exact";
        }
        else if (rankFltIndex >= 0)
        {
            filterValue = String.valueOf(rankFltIndex);
            filterKey = "filter.rank.above";
        }
        else if (rankFltIndex < 0)
        {
            filterValue = String.valueOf(-rankFltIndex);
            filterKey = "filter.rank.beyond";
        }

        String tmplName = this.reportSource.getTemplate().getTemplateFile();
        File dir = new File(tmplName).getParentFile();
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        // PrintWriter reports write errors only through checkError, and buffered text reaches the
        // file when Close closes it.
        writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.reportSource.getOutputFile()),"utf-8")));
    }

    public void AddHeader() 
	{
        // The header and footer are written only when a header/footer id other than -1 is set.
        if(reportSource.getTemplate().getHeaderFooterId() != -1)
            ReportRenderer.writeTextHeader(writer, reportSource.getTemplate(), ReportRenderer.csvSeparator());
    }

    public void AddNoDataMessage()
    {
        // Without comparison, the previous date is always the no-update text, whatever previous
        // day is stored.
        String prevDate = reportSource.getTemplate().isShowComparison() ? previousDate :  Message.Arg(Application.getMessages(), "cr.noupdate");
        // Arguments are passed by position: date, previous date, second range, first range, filter
        // text, filter value.
        writer.print(ReportRenderer.wrapMessageParagraph(reportSource.getTemplate(), "report.ses.nodata", new String[]{date, prevDate, secondRange, firstRange, filterKey == null ? "" : Message.Arg(Application.getMessages(), filterKey), filterValue}));
        writer.print(ReportRenderer.LINE_SEPARATOR);
    }

	public void AddFooter()
    {
        if(reportSource.getTemplate().getHeaderFooterId() != -1)
            ReportRenderer.writeTextFooter(writer, reportSource.getTemplate(), ReportRenderer.csvSeparator());
    }

	public void Close()
	{
		if(writer != null)
			writer.close();
	}

	/**
	 * Prints the URL cell, then one cell for each non-null DomainStats entry in vct; a null entry
	 * adds neither a separator nor a cell. A null url falls back to the name, and an empty url to
	 * the localized index page text.
	 */
	public void writeRow(int page, String name, String url, Color color, ArrayList vct, boolean highlight)
    {
        String value = url == null ? name :  url.equals("")  ? Message.Arg(Application.getMessages(), "index.page") : url;
        writer.print(ReportHtmlBuilder.csvQuote(value));
        for (int i = 0; i < vct.size(); i++)
        {
            DomainStats st = (DomainStats) vct.get(i);
            if (st != null)
            {
                writer.print(separator);
				// Each stats cell holds the rank and count text that
				// ReportRenderer.changeCountText builds with the report template.
				writer.print(ReportHtmlBuilder.csvQuote(ReportRenderer.changeCountText(st.getRank(),st.getCount(),(ReportTemplate) reportSource.getTemplate())));
            }
        }
        writer.print(ReportRenderer.LINE_SEPARATOR);
    }

	/**
	 * Every item must be a ReportRow, or the cast fails with ClassCastException.
	 */
	public void writeRows(ArrayList items)
	{
		for (int i = 0; i < items.size(); i++) 
		{
			ReportRow ri = (ReportRow) items.get(i);
			writeRow(ri.getPageNumber(), ri.getName(), ri.getUrl(), ri.getColor(), ri.getItems(), ri.isHighlighted()); 
		}
	}
	
	/**
	 * Charts have no text form here, so this call prints nothing.
	 */
	public void writeChart(Chart chart, String caption, String description)
	{		
	}

    /**
     * Nothing is flushed here; buffered text goes out when Close closes the writer.
     */
    public void flush()
    {
    }

    /**
     * Prints a blank line, the caption line, then a header line: URL, a Total cell only when
     * showURL is set, and one cell per top URL. Color and isColored do not affect the text.
     */
    public void writeSummaryGroup(Vector topUrls, boolean showURL, String caption, Color color, boolean isColored)
	{
        writer.print(ReportRenderer.LINE_SEPARATOR);
		writer.print(ReportHtmlBuilder.csvQuote(caption));
        writer.print(ReportRenderer.LINE_SEPARATOR);
		writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "cr.url")));
        if (showURL)
        {
            writer.print(separator);
			writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "total")));
        }
        for (int i = 0; i < topUrls.size(); i++)
        {
            String url = (String) topUrls.elementAt(i);
			writer.print(separator);
			writer.print(ReportHtmlBuilder.csvQuote(url));
        }
        writer.print(ReportRenderer.LINE_SEPARATOR);
    }

	/**
	 * Heading for the report's search engine: a blank line, the engine id, then the URL and link
	 * count column headers.
	 */
	public void beginSearchEngineGroup(boolean isColored)
	{
		String name = reportSource.getSearchEngineId();
	    writer.print(ReportRenderer.LINE_SEPARATOR);
		writer.print(ReportHtmlBuilder.csvQuote(name));
		writer.print(ReportRenderer.LINE_SEPARATOR);
		writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "cr.url")));
		writer.print(separator);
		writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "chart.searchengines.links.count")));
		writer.print(ReportRenderer.LINE_SEPARATOR);
	}

	/**
	 * Works like beginSearchEngineGroup, but the title line holds the searchEngine argument and
	 * the caption as two cells.
	 */
	public void beginGroup(String caption, String searchEngine, Color color, boolean isColored)
    {
        writer.print(ReportRenderer.LINE_SEPARATOR);
        writer.print(ReportHtmlBuilder.csvQuote(searchEngine));
		writer.print(separator);
		writer.print(ReportHtmlBuilder.csvQuote(caption));
        writer.print(ReportRenderer.LINE_SEPARATOR);
        writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "cr.url")));
        writer.print(separator);
        writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "chart.searchengines.links.count")));
        writer.print(ReportRenderer.LINE_SEPARATOR);
	}
}
