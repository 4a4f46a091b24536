/*
 * Writes the link text report as a UTF-8 XML file at the report's output file. The constructor
 * computes the snapshot date, rank-filter text and top-N label once, and AddHeader and
 * AddNoDataMessage reuse them. The expected call order is AddHeader, then for each target URL
 * addTableHeader followed by its rows, then AddFooter and Close. endTable writes nothing, so each
 * group's table and group elements stay open, tracked by groupOpened, until the next
 * addTableHeader or AddFooter closes them. AddFooter must therefore run before Close for the
 * closing tags to be written.
 */
package com.evdevel.linkmanager.reports.export2;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkTextArray;
import com.evdevel.linkmanager.db.LinkTextURL;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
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

import org.jfree.chart.JFreeChart;

/**
 * Writes the link text report as XML.
 */
public class XmlReportWriter implements LinkTextReportWriter {

    private LinkTextPieReport report;

    private PrintWriter output;

    private String reportDate;

    private String rankFilterKey;

    private String rankFilterValue;

    private String periodText;

    public XmlReportWriter(LinkTextPieReport report2) throws UnsupportedEncodingException,
	    FileNotFoundException {

	// Day -1 counts as no snapshot yet and is shown as a localized message. Any other value is a
	// Julian day number, converted to a Gregorian date and formatted with the application's
	// formatter.
	this.report = report2;
	//we need the requested snapshot date and the time period

	int snapshotDate = this.report.getTemplate().getDay();
	//compute the date
	if (snapshotDate == -1) {
	    //no update yet
	    reportDate = Message.Arg(Application.getMessageBundle(), "cr.noupdate");
	} else {
	    //format the snapshot day
	    reportDate = Application.GetDateFormatter().format(
		    (new JulianDay(snapshotDate)).GetGregorianDate());
	}

	//load the rank filter
	int rankFilter = ((ReportTemplate) this.report.getTemplate()).getRankFilter();
	// The decoding mirrors LinkTextPieReport.matchesRank. 103 gives key filter.rank.exact with
	// value 3, 4 gives filter.rank.above with 4, and -5 gives filter.rank.beyond with 5. For -100
	// only the value is set, and rankFilterKey stays null.
	if (rankFilter == -100) {
	    //All URLs will be included
	    rankFilterValue = Message.Arg(Application.getMessageBundle(), "filter.allurls");
	} else if (rankFilter >= 100) {
	    //only URLs with the exact rank specified will be included
	    rankFilterValue = String.valueOf(rankFilter - 100);
	    rankFilterKey = "filter.rank.exact";
	} else if (rankFilter >= 0) {
	    //URLs with all ranks above a given number will be included
	    rankFilterValue = String.valueOf(rankFilter);
	    rankFilterKey = "filter.rank.above";
	} else if (rankFilter < 0) {
	    //URLs with all ranks below a given number will be included (negative)
	    rankFilterValue = String.valueOf(-rankFilter);
	    rankFilterKey = "filter.rank.beyond";
	}

	//load the top n
	int npairs = this.report.getTemplate().getSetting(4);
	// Setting 4 is the top-N code; its display text, not the raw code, is kept for the no-data
	// message.
	periodText = this.report.getTemplate().getSettingText(4, npairs);

	// The file is opened here, so constructing the writer already creates or truncates the output
	// file, and it throws if the file cannot be opened.
	output = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
		this.report.getOutputFile()), "utf-8")));

    }

    public void addTableHeader(String groupName, Color groupColor, boolean renderOnly,
	    boolean renderTotals) {
	// The previous group is closed first because endTable leaves it open. groupOpened then marks
	// this group as open for the next call or for AddFooter.
	closeGroup();
	groupOpened = true;

	output.println("\t<group>");
	output.println("\t\t<targeturl>");
	output.println("\t\t\t<url>" + ReportRenderer.escapeXml(groupName) + "</url>");
	output.println("\t\t\t<color>" + WebUtils.GetHexStringFromColor(groupColor) + "</color>");
	output.println("\t\t</targeturl>");

	output.println("\t\t<table>");
	// With renderOnly no column headings are written. Otherwise renderTotals picks the summary
	// columns written by addSummaryRow over the detail columns written by addTableRow.
	if (!renderOnly) {
	    // Link Text 
	    // Referrer URL
	    // Page Rank
	    if (!renderTotals) {
		output.println("\t\t\t<tablecolumn>"
			+ ReportRenderer.escapeXml(Message.Arg(Application.getMessageBundle(), "link.text"))
			+ "</tablecolumn>");
		output.println("\t\t\t<tablecolumn>"
			+ ReportRenderer.escapeXml(Message.Arg(Application.getMessageBundle(), "referrer"))
			+ "</tablecolumn>");
		output.println("\t\t\t<tablecolumn>"
			+ ReportRenderer.escapeXml(Message.Arg(Application.getMessageBundle(), "pagerank"))
			+ "</tablecolumn>");
	    } else {
		// Link Text
		// Total Links
		// Linking Domains
		output.println("\t\t\t<tablecolumn>"
			+ ReportRenderer.escapeXml(Message.Arg(Application.getMessageBundle(), "link.text"))
			+ "</tablecolumn>");
		output.println("\t\t\t<tablecolumn>"
			+ ReportRenderer.escapeXml(Message.Arg(Application.getMessageBundle(), "total.links"))
			+ "</tablecolumn>");
		output.println("\t\t\t<tablecolumn>"
			+ ReportRenderer.escapeXml(Message.Arg(Application.getMessageBundle(), "linking.domains"))
			+ "</tablecolumn>");
	    }
	}

    }

    public void addTableRow(LinkTextArray linkArray, LinkTextURL turl, int nkeywords) {

	// Each cell carries its localized column name alongside its value.
	output.println("\t\t\t<tablerow>");

	// Link Text 
	output.println("\t\t\t\t<tablecolumn>");
	output.println("\t\t\t\t\t<name>"
		+ ReportRenderer.escapeXml(Message.Arg(Application.getMessageBundle(), "link.text"))
		+ "</name>");
	output.println("\t\t\t\t\t<value>" + ReportRenderer.escapeXml(linkArray.GetText())
		+ "</value>");
	output.println("\t\t\t\t</tablecolumn>");

	// Referrer URL
	output.println("\t\t\t\t<tablecolumn>");
	output.println("\t\t\t\t\t<name>"
		+ ReportRenderer.escapeXml(Message.Arg(Application.getMessageBundle(), "referrer")) + "</name>");
	output.println("\t\t\t\t\t<value>"
		+ ReportRenderer.escapeXml(ReportRenderer.joinUrl(turl.GetReferrerDomain()
			.GetDomain(), turl.GetReferrerURLInfo().GetURLPath())) + "</value>");
	output.println("\t\t\t\t</tablecolumn>");

	// Page Rank, or n/a when the rank is unknown
	output.println("\t\t\t\t<tablecolumn>");
	output.println("\t\t\t\t\t<name>"
		+ ReportRenderer.escapeXml(Message.Arg(Application.getMessageBundle(), "pagerank")) + "</name>");
	// A rank of -1 prints the localized "n.a" text instead of a number; a numeric rank needs no
	// escaping.
	output.println("\t\t\t\t\t<value>"
		+ ((turl.GetReferrerURLInfo().GetRank() != -1) ? Integer.toString(turl
			.GetReferrerURLInfo().GetRank()) : ReportRenderer.escapeXml(Message.Arg(
			Application.getMessageBundle(), "n.a")))
		+ "</value>");
	output.println("\t\t\t\t</tablecolumn>");

	output.println("\t\t\t</tablerow>");

    }

    public void addSummaryRow(LinkTextArray linkArray, int nkeywords) {
	//add summary row

	output.println("\t\t\t<tablerow>");

	// Link Text 
	output.println("\t\t\t\t<tablecolumn>");
	output.println("\t\t\t\t\t<name>"
		+ ReportRenderer.escapeXml(Message.Arg(Application.getMessageBundle(), "link.text"))
		+ "</name>");
	output.println("\t\t\t\t\t<value>" + ReportRenderer.escapeXml(linkArray.GetText())
		+ "</value>");
	output.println("\t\t\t\t</tablecolumn>");

	// Total Links
	output.println("\t\t\t\t<tablecolumn>");
	output.println("\t\t\t\t\t<name>"
		+ ReportRenderer.escapeXml(Message.Arg(Application.getMessageBundle(), "total.links"))
		+ "</name>");
	// Counts are written as plain integers without escaping.
	output.println("\t\t\t\t\t<value>" + linkArray.GetTotalLinks() + "</value>");
	output.println("\t\t\t\t</tablecolumn>");
	// Linking Domains
	output.println("\t\t\t\t<tablecolumn>");
	output.println("\t\t\t\t\t<name>"
		+ ReportRenderer.escapeXml(Message.Arg(Application.getMessageBundle(), "linking.domains"))
		+ "</name>");
	output.println("\t\t\t\t\t<value>" + linkArray.GetLinkingDomains() + "</value>");
	output.println("\t\t\t\t</tablecolumn>");

	output.println("\t\t\t</tablerow>");

    }

    /**
     * Charts are not written to the XML output.
     */
    public void addChart(String groupName, JFreeChart chart) {
	//do nothing

    }

    /**
     * Left empty: the table is closed by closeGroup, called from the next addTableHeader or from
     * AddFooter.
     */
    public void endTable() {
	//do nothing

    }

    public void AddHeader() {
	//rep header
	output.println("<report>");

	output.println("\t<reportheader>");

	// A custom template id other than -1 adds the company block here and a footer block in
	// AddFooter.
	if (report.getTemplate().getCustomTemplateId() != -1) {
	    //non-default template
	    ReportRenderer.writeCompanyXml(output, (ReportTemplate) report.getTemplate());
	}

	//the standard report title will be used
	output.println("\t\t<title>"
		+ ReportRenderer.escapeXml(report.getTemplate().getTitle()) + "</title>");

	output.println("\t\t<project>"
		+ ReportRenderer.escapeXml(report.getProject().getName()) + "</project>");
	output.println("\t\t<date>" + reportDate + "</date>");
	output.println("\t</reportheader>");

    }

    /**
     * Writes the no-data message instead of the report data.
     */
    public void AddNoDataMessage() {
	// Setting 7 is the referrer category id, and its display text fills the last placeholder. The
	// placeholders are the date, the top-N text, the rank filter label (empty for all URLs), the
	// rank value and the category.
	int npairs = report.getTemplate().getSetting(7);

	String message = ReportRenderer.wrapMessageParagraph(report.getTemplate(), "nodata.linktext",
		new String[] {
		    reportDate,
		    periodText,
		    rankFilterKey == null ? "" : Message.Arg(Application.getMessageBundle(), rankFilterKey),
		    rankFilterValue, report.getTemplate().getSettingText(7, npairs) });

	// print adds no line break, so the opening tag and the message share one line.
	output.print("\t\t\t<nodata>");

	output.println(ReportRenderer.escapeXml(message));

	output.println("\t\t\t</nodata>");
    }

    public void AddFooter() {
	// Closes a last group that is still open before the report element ends.
	closeGroup();
	if (report.getTemplate().getCustomTemplateId() != -1) {
	    //non-default template
	    output.println("\t<reportfooter>");
	    ReportRenderer.writeReportFooter(output, (ReportTemplate) report.getTemplate());
	    output.println("\t</reportfooter>");
	}
	output.println("</report>");
    }

    public void Close() {

	if (output != null) {
	    output.close();
	}

    }

    /**
     * True from an addTableHeader until the closeGroup that ends that group.
     */
    private boolean groupOpened = false;

    private void closeGroup() {

	if (groupOpened) {
	    output.println("\t\t</table>");
	    output.println("\t</group>");

	    // Clearing the flag makes a second call, such as AddFooter with no new header in between,
	    // write nothing.
	    groupOpened = false;
	}

    }

}
