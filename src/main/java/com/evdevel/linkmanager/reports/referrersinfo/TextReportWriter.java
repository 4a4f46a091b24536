/*
 * Writes the report as separator-delimited text into a UTF-8 file opened by the constructor.
 * AddHeader and AddFooter add the company block only when the template has a company selected.
 * Each writeReferrer call emits one record of eight quoted fields, preceded by a column-title row
 * when idx is 0. Missing values are replaced by the localized "n.a" text. Close must be called
 * last, because output is buffered until the writer is closed.
 */
package com.evdevel.linkmanager.reports.referrersinfo;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;
import com.evdevel.reports.PrintableReport;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Writes the Text data for the Referrers Info printable section
 */
public class TextReportWriter implements ReferrerReportWriter
{
	/**
	 * Opening the FileOutputStream creates or truncates the report's output file right away. It
	 * throws FileNotFoundException if the file cannot be opened for writing.
	 */
	public TextReportWriter(PrintableReport report, ReportTemplate rt)
		throws FileNotFoundException, UnsupportedEncodingException
	{
		this.rt = rt;
		// The separator is read once here and reused for every row, while AddHeader and AddFooter
		// ask ReportRenderer for it again.
		csvSeparator = ReportRenderer.csvSeparator();
			
		out = new PrintWriter(new BufferedWriter(
				new OutputStreamWriter(
						new FileOutputStream(report.getOutputFile()), "utf-8")));
	}
	
	/**
	 * A company index of -1 means no company block is written.
	 */
	public void AddHeader()
	{
		// render the company info
		if (rt.getCompanyIndex() != -1)
			ReportRenderer.writeCompanyCsv(out, rt, ReportRenderer.csvSeparator());
	}
	
	/**
	 * The message is printed without quoting and ends with ReportRenderer.LINE_END, not println.
	 */
	public void AddNoDataMessage()
	{
		String nodata = Message.Arg(Application.getResources(), "nodata.refinfo");
		out.print(nodata);
		out.print(ReportRenderer.LINE_END);
	}
	
	public void AddFooter()
	{
		// render the footer
		if (rt.getCompanyIndex() != -1)
			ReportRenderer.writeCsvFooter(out, rt, ReportRenderer.csvSeparator());
	}
	
	/**
	 * Closing the PrintWriter flushes the BufferedWriter, so skipping this call can leave the file
	 * incomplete.
	 */
	public void Close()
	{
		if (out != null) 
			out.close();
	}
	
	// Writes one referrer row; the column header row is written before the first one
	public void writeReferrer(ReferrerRecord referrer, int idx, boolean isLast)
	{
		// Render table header
		if (idx==0)
		{
			// The eight column titles must stay in the same order as the data fields printed
			// below. Reordering one side alone misaligns every column.
			out.print(ReportHtmlBuilder.csvQuote(
					Message.Arg(Application.getResources(), "referrer")));
			out.print(csvSeparator);
			
			out.print(ReportHtmlBuilder.csvQuote(
					Message.Arg(Application.getResources(), "url.title")));
			out.print(csvSeparator);

			out.print(ReportHtmlBuilder.csvQuote(
					Message.Arg(Application.getResources(), "ip")));
			out.print(csvSeparator);	

			out.print(ReportHtmlBuilder.csvQuote(
					Message.Arg(Application.getResources(), "filter.rank")));
			out.print(csvSeparator);
		
			out.print(ReportHtmlBuilder.csvQuote(
					Message.Arg(Application.getResources(), "categ")));
			out.print(csvSeparator);
			
			out.print(ReportHtmlBuilder.csvQuote(
					Message.Arg(Application.getResources(), "tags")));
			out.print(csvSeparator);	
			
			out.print(ReportHtmlBuilder.csvQuote(
					Message.Arg(Application.getResources(), "meta.desc")));
			out.print(csvSeparator);	
			
			out.print(ReportHtmlBuilder.csvQuote(
					Message.Arg(Application.getResources(), "meta.key")));
			// The last title ends the header line instead of adding a separator.
			out.println();	
		}
		
		// the URL
		out.print(ReportHtmlBuilder.csvQuote(referrer.getUrl()));
		out.print(csvSeparator);	

		// the TITLE
		String title = "";
		// hasText rejects null or empty titles, which then print as "n.a".
		if (!ReportRenderer.hasText(referrer.getTitle()))
			title = Message.Arg(Application.getResources(), "n.a");
		else
			title = referrer.getTitle();
		
		out.print(ReportHtmlBuilder.csvQuote(title));
		
		// IP address
		String ip;
		if (ReportRenderer.hasText(referrer.getIp()) && referrer.getIp().length() >= 7)
			ip = referrer.getIp();
		else
			ip = Message.Arg(Application.getResources(), "n.a");
		
		out.print(csvSeparator);
		out.print(ReportHtmlBuilder.csvQuote(ip));	
		
		// Rank	
		String rank = "";
		// Only negative ranks become "n.a"; a rank of 0 prints as "0".
		if (referrer.getRank() < 0)
			rank = Message.Arg(Application.getResources(), "n.a");
		else
			rank = "" + referrer.getRank();
		
		out.print(csvSeparator);
		out.print(ReportHtmlBuilder.csvQuote(rank));	
		
		// Referrer category
		out.print(csvSeparator);
		// The record's category must be non-null here, because its name is read without a check.
		out.print(ReportHtmlBuilder.csvQuote(referrer.getCategory().GetName()));
		
		// Link category tags
		StringBuffer tmpBuff = new StringBuffer();
		
		// Tag names are joined with commas and no spaces. For example, tags named News and Blogs
		// become "News,Blogs", and an empty list leaves the buffer empty.
		if (referrer.getTags().size() > 0)
			for (int i = 0; i < referrer.getTags().size(); i++)	
			{
				LinkCategoryTag tmpTag = (LinkCategoryTag)referrer.getTags().get(i);
				if (i > 0) tmpBuff.append(","); // separate tag names with a comma
				tmpBuff.append(tmpTag.getCategoryName());
			}
		
		out.print(csvSeparator);
		// An empty buffer means no tags, and prints as "n.a".
		out.print(ReportHtmlBuilder.csvQuote(
							(tmpBuff.length() == 0) ? 
							 	Message.Arg(Application.getResources(), "n.a") : 
							 	tmpBuff.toString()));
		
		// information from META tags
		
		// description
		String desc = !ReportRenderer.hasText(referrer.getDescription()) 
						? Message.Arg(Application.getResources(), "n.a")
						: (referrer.getDescription()).replaceAll("\\s+", " ");
		// The description was collapsed so each run of whitespace, including line breaks, becomes
		// one space. For example, "a\n\n b" becomes "a b", which keeps the record on a single
		// line.
		out.print(csvSeparator);
		out.print(ReportHtmlBuilder.csvQuote(desc));
		
		// keywords
		String keywords = !ReportRenderer.hasText(referrer.getKeywords())
						? Message.Arg(Application.getResources(), "n.a")
						: (referrer.getKeywords()).replaceAll("\\s+", " ");
		out.print(csvSeparator);
		out.print(ReportHtmlBuilder.csvQuote(keywords));
		
		// Every record except the last ends with a line break, so the next record starts on a
		// fresh line and the last one adds no trailing break.
		if (!isLast)
			out.println();
	}
	
	/**
	 * Line breaks are already handled inside writeReferrer, so nothing is needed here.
	 */
	public void endRow()
	{}
	
	private ReportTemplate rt;
	private PrintWriter out;
	private String csvSeparator;
}
