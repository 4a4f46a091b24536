/*
 * Writes the report as XML into a UTF-8 file opened by the constructor. AddHeader opens the root
 * report element and writes a reportheader with the optional company block, the template title and
 * the project name. Each writeReferrer call appends one referrer element with url, title, ip,
 * rank, category, tags and meta children. AddFooter adds an optional reportfooter and closes the
 * root, so header and footer must bracket all rows for the nesting to close. Close flushes and
 * releases the file.
 */
package com.evdevel.linkmanager.reports.referrersinfo;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Writes the XML data for the Referrers Info printable section
 */
public class XmlReportWriter implements ReferrerReportWriter
{
	/**
	 * The report's template is cast to ReportTemplate, and the output file is created or truncated
	 * immediately.
	 */
	public XmlReportWriter(ReferrersInfoReport report) 
		throws FileNotFoundException, UnsupportedEncodingException
	{
		rt = (ReportTemplate)report.getTemplate();
		prt = report;
		out = new PrintWriter(new BufferedWriter(
				new OutputStreamWriter(
						new FileOutputStream(prt.getOutputFile()), "utf-8")));
	}
	
	public void AddHeader()
	{
		// The root element opened here is closed only in AddFooter.
		out.println("<report>");
		
		out.println("\t<reportheader>");
		// The company info
		if (rt.getCompanyIndex() != -1)
			ReportRenderer.writeCompanyXml(out, rt);
		
		// The report title and project name
		out.println("\t\t<title>" + WebUtils.XmlEncodeSpecialCharacters(rt.getTitle()) + "</title>");
		// The project name is XML-encoded like the title.
		out.println("\t\t<project>" + 
						WebUtils.XmlEncodeSpecialCharacters(prt.getProject().getName()) + "</project>");
		
		out.println("\t</reportheader>");
	}
	
	public void AddNoDataMessage()
	{
		String nodata = Message.Arg(Application.getResources(), "nodata.refinfo");
		// The localized message is written into a tab-indented nodata element without XML
		// encoding.
		out.print("\t<nodata>" + nodata + "</nodata>");
		out.print(ReportRenderer.LINE_END);
	}
	
	/**
	 * The closing root tag is always written, while the footer block depends on a company index
	 * other than -1.
	 */
	public void AddFooter()
	{
		// add the company info if needed
		
		if (rt.getCompanyIndex() != -1)
		{
			out.println("\t<reportfooter>");
			ReportRenderer.writeReportFooter(out, rt);
			out.println("\t</reportfooter>");
		}
		
		out.println("</report>");
	}
	
	public void Close()
	{
		if (out != null) 
			out.close();
	}
	
	/**
	 * idx and isLast are not used here; every record produces the same element shape whatever its
	 * position.
	 */
	public void writeReferrer(ReferrerRecord referrer, int idx, boolean isLast)
	{
		out.println("\t<referrer>");
		
		// the URL
		out.println("\t\t<url>" + 
						WebUtils.XmlEncodeSpecialCharacters(referrer.getUrl()) + 
						"</url>");
		
		// the TITLE
		String title = "";
		if (!ReportRenderer.hasText(referrer.getTitle()))
			title = Message.Arg(Application.getResources(), "n.a");
		else
			title = referrer.getTitle();
		
		out.println("\t\t<title>" + 
						WebUtils.XmlEncodeSpecialCharacters(title) +
						"</title>");
		
		// IP address
		String ip;
		// The same 7-character minimum as the text writer applies. The IP, and the rank below, are
		// written without XML encoding.
		if (ReportRenderer.hasText(referrer.getIp()) && referrer.getIp().length() >= 7)
			ip = referrer.getIp();
		else
			ip = Message.Arg(Application.getResources(), "n.a");
		out.println("\t\t<ip>" + ip + "</ip>");
		
		// Rank	
		String rank = "";
		// Only negative ranks become "n.a".
		if (referrer.getRank() < 0)
			rank = Message.Arg(Application.getResources(), "n.a");
		else
			rank = "" + referrer.getRank();
		out.println("\t\t<rank>" + rank + "</rank>");
			
		// Referrer category
		out.println("\t\t<category>" + 
								WebUtils.XmlEncodeSpecialCharacters(referrer.getCategory().GetName()) + 
						    "</category>");
		
		// Link category tags
		out.println("\t\t<tags>");
		
		// With no tags, an empty tags element is written, with no "n.a" placeholder.
		if (referrer.getTags().size() > 0)
			for (int i = 0; i < referrer.getTags().size(); i++)	
			{
				LinkCategoryTag tmpTag = (LinkCategoryTag)referrer.getTags().get(i);
				out.println("\t\t\t<tag>" + 
										WebUtils.XmlEncodeSpecialCharacters(tmpTag.getCategoryName()) + 
									    "</tag>");
			}
		
		out.println("\t\t</tags>");
		
		// Meta information
		out.println("\t\t<meta>");
		
		// description
		String desc = !ReportRenderer.hasText(referrer.getDescription()) 
						? Message.Arg(Application.getResources(), "n.a")
						: (referrer.getDescription()).replaceAll("\\s+", " ");
		// The collapsed description sits on its own indented line, so the element's text includes
		// the surrounding line breaks and tabs.
		out.println("\t\t\t<description>");
		out.println("\t\t\t\t" + WebUtils.XmlEncodeSpecialCharacters(desc));
		out.println("\t\t\t</description>");
		
		// keywords
		String keywords = !ReportRenderer.hasText(referrer.getKeywords())
						? Message.Arg(Application.getResources(), "n.a")
						: (referrer.getKeywords()).replaceAll("\\s+", " ");
		out.println("\t\t\t<keywords>");
		out.println("\t\t\t\t" + WebUtils.XmlEncodeSpecialCharacters(keywords));
		out.println("\t\t\t</keywords>");
			
		out.println("\t\t</meta>");						    					
		
		out.println("\t</referrer>");
	}
	
	/**
	 * Each referrer element is already closed inside writeReferrer, so nothing is needed here.
	 */
	public void endRow()
	{}
	
	private ReportTemplate rt;
	/**
	 * Kept so AddHeader can read the project name and so the output file can be opened.
	 */
	private ReferrersInfoReport prt;
	private PrintWriter out;
}
