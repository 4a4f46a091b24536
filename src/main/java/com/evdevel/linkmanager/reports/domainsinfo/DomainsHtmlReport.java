/*
 * Writes a domain-information report as HTML to up to two UTF-8 files. One is the report's output
 * file, used when the report is saved, zipped, uploaded as zip, sent by FTP or opened; the other
 * is a temporary HTML file, used when the report is e-mailed unzipped. The constructor opens the
 * writers and computes the generation date and filter text once. Each public add method then
 * writes the same section to every open writer, with a flag so ReportRenderer helpers can vary
 * links for the secondary copy. Callers write the header, then the table header or no-data
 * message, one row per domain, the summary and footer, and finally Close; the footer closes the
 * tables the header opens.
 */
package com.evdevel.linkmanager.reports.domainsinfo;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.StatusFlags;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;

public class DomainsHtmlReport implements DomainsInfoWriter 
{
	private DomainsInfoReport context;
	private ReportTemplate report;
	/**
	 * Label of the option selected in filter 2, used as the first argument of the no-data message.
	 */
	private String domainCount;	
	/**
	 * Message key for the rank filter wording; stays null when the filter selects all URLs.
	 */
	private String filterLabelKey;
	private String filterValue;
	/**
	 * The two flags are fixed in the constructor, and each writer is non-null only when its flag
	 * is true.
	 */
	private boolean writesFile;    
	private PrintWriter fileWriter;
	private boolean writesSecondary;
	private PrintWriter secondaryWriter;
	/**
	 * Formatted once so the file and the secondary copy show the same timestamp.
	 */
	private String generatedDate;

	/**
	 * writeStyles prints each entry followed by a line separator; some entries hold several
	 * classes, so the entry count is not the class count.
	 */
	private final String[] cssStyles = new String[] 
			{
			".style-0 { font-family:'Arial'; font-size:18pt; " +
			"font-weight:bold; color:black; vertical-align:middle; " +
			"text-align:center; }",
			".style-1 { font-family:'Arial'; font-size:10pt; " +
			"color:black; vertical-align:middle; " +
			"text-align:center; }",
			".style-2 { font-family:'Arial'; font-size:10pt; " +
			"font-weight:bold; color:black; " +
			"vertical-align:middle;} .style-2:visited{}.style-2:active{}.style-2:hover{}",
			".style-3 { font-family:'Arial'; font-size:10pt; " +
			"font-weight:bold; color:black; vertical-align:middle; " +
			"text-align:right;} .style-3:visited{}.style-3:active{}.style-3:hover{}",
			".style-4 { font-family:'Arial'; font-size:10pt; " +
			"color:#009900; vertical-align:middle;" +
			"text-decoration:none;} ",
			".style-5 { font-family:'Arial'; font-size:10pt; " +
			"color:black; vertical-align:middle; " +
			"text-align:right; } ",
			".style-6 { font-style: italic; font-weight: bold;}",
			".style-7 { font-family:'Arial'; font-size:10pt; " +
			"font-weight:bold; color:black; vertical-align:middle; " +
			"border-bottom:1px solid #666666;} " +
			".style-8 { font-family:'Arial'; font-size:10pt; " +
			"font-weight:bold; color:black; vertical-align:middle; " +
			"text-align:right; " +
			"border-bottom:1px solid #666666;} " +
			".style-se { font-family:'Arial'; font-size:10pt; vertical-align:middle; " + 
			"font-weight:bold; color:black; line-height=12pt;} ",
			".style-query { font-family:'Arial'; font-size:10pt; vertical-align:middle;" +
			"color:black; line-height=12pt; text-decoration:none;} ",
			".style-table {border-spacing:0pt; padding-left:0pt; padding-right:0pt } ",
			".style-hl { font-family:'Arial'; font-size:10pt;"
			 + "font-style: italic; font-weight: bold;}",
			".style-normal { font-family:'Arial'; font-size:10pt; vertical-align:middle;}",
			".style-change { font-family:'Arial'; font-size:10pt; " +
			"font-weight:bold; color:black; vertical-align:middle; " +
			"text-align:center; border-bottom:1px solid #666666;} .style-3:visited{}.style-3:active{}.style-3:hover{}",
			".style-header { font-family:'Arial'; font-size:10pt; " +
			"color:black; vertical-align:bottom; border-bottom: 1px solid #666666;} ",
			".style-footer { font-family:'Arial'; font-size:10pt; " +
			"color:black; vertical-align:bottom;} ",
			".style-bottomborder {border-bottom: 1px solid #666666;} ",
			".style-topborder {border-top: 1px solid #666666;} ",
			".style-headerfooterlink {text-decoration:none;}",
			".style-general { font-family:'Arial'; color:black;" +
			"font-size:10pt; border-bottom:0px; border-top:0px; " +
			"vertical-align:middle; text-decoration:none; padding-top:0px; " +
			"padding-bottom:0px; margin-top:0px; margin-bottom:0px} .style-general:visited{}.style-general:active{}.style-general:hover{}"
			}; 

	public DomainsHtmlReport (DomainsInfoReport context) throws IOException 
	{
		this.context = context;
		report = context.getReport();

		// A zipped e-mail does not get the secondary copy.
		writesSecondary = this.context.getReport().isEmail() && (!this.context.getReport().isZip());

		writesFile = this.context.getReport().isSave() ||
		this.context.getReport().isZip ()          || 
		this.context.getReport().isUploadAsZip() ||
		this.context.getReport().isUseFtp() ||
		this.context.getReport().isOpen();

		if (writesFile)
		{
			// Encoded as UTF-8 to match the charset the header declares in its meta tag.
			fileWriter = new PrintWriter ( new BufferedWriter 
					( new OutputStreamWriter ( new FileOutputStream (this.context.getOutputFile()), "utf-8" )));
		}
		
		if (writesSecondary) {
			String path = this.context.getReport().getTempHtmlPath();
			// Parent folders of the temporary path are created so opening the stream does not fail
			// on a missing directory.
			File parentFile = new File (path).getParentFile ();
			if (!parentFile.exists ())
				parentFile.mkdirs();
			
			try {
				secondaryWriter = new PrintWriter (new BufferedWriter 
						(new OutputStreamWriter ( new FileOutputStream (this.context.getReport().getTempHtmlPath()), "utf-8"  )));			
			} catch (IOException e) {
				// If the second file cannot be opened, the first is closed before rethrowing, so a
				// failed constructor leaves no open stream.
				if (fileWriter != null) fileWriter.close();
				throw e;
			}
		}
		
		generatedDate = Application.GetDateFormatter().do_(new Date());

		int s = report.getFilter(2);
		domainCount = report.getComponentLabel(2, s);
		int rankIndex = report.getRankFilterIndex();
		// -100 selects all URLs; 100 and above select an exact rank, offset by 100
		if (rankIndex == -100) {
			filterValue = Message.Arg(Application.ds(), "filter.allurls");
		} else if (rankIndex >= 100) {
			filterValue = String.valueOf(rankIndex-100);
			filterLabelKey = "filter.rank.exact";
		} else if (rankIndex >= 0) {
			filterValue = String.valueOf(rankIndex);
			filterLabelKey = "filter.rank.above";
		} else if (rankIndex < 0) {
			filterValue = String.valueOf(-rankIndex);
			filterLabelKey = "filter.rank.beyond";
		}
	}

	// Report Header Section
	public void AddHeader() 
	{
		if (writesFile)
			writeHeader (fileWriter, false);
		
		if (writesSecondary)
			writeHeader (secondaryWriter, true);
	}	

	private void writeHeader(PrintWriter writer, boolean secondary) 
	{
		// The go-to-top link is built per writer because the secondary flag changes it.
		String topLink = ReportRenderer.gotoTopLink( context.getReport(), 
				secondary);		
		writer.println("<html><head><meta http-equiv=\"Content-Type\" " +
				"content=\"text/html;charset=utf-8\"><title>" + 
				context.getReport().getTitle() + "</title>");
		writer.println("<STYLE TYPE=\"text/css\">" + ReportRenderer.LINE_SEPARATOR + "<!--");
		writeStyles(writer);
		String name = context.getReport().getName ();
		// An unnamed report shows the localized "new template" text under the title.
		if (name == null)
			name = Message.Arg(AbstractApplication.ds(), "new.template");

		writer.print (new StringBuilder ("-->")
		.append (ReportRenderer.LINE_SEPARATOR).append ("</STYLE>")
		.append (ReportRenderer.LINE_SEPARATOR).append ("</head><body>")
		.append (topLink)
		.append ("<p>")
		.append (ReportRenderer.LINE_SEPARATOR)
		.append ("<a name=\"top\"></a>")
		.append ("<table width=\"100%\">")
		.append ("<tr class=\"style-normal\">")
		.append (ReportRenderer.LINE_SEPARATOR)	
		.append ("<td width=\"100%\" ")
		.append(" colspan=\"11\" class=\"style-0\">"
				).append(context.getReport().getTitle())
		.append("</td></tr>")
		.append(ReportRenderer.LINE_SEPARATOR).append("<td width=\"100%\" ")
		.append(" colspan=\"11\" class=\"style-1\">"
				).append(name)
		.append("</td></tr>")
		.append(ReportRenderer.LINE_SEPARATOR)	
		.append("<td width=\"100%\" ")
		.append(" colspan=\"11\" class=\"style-1\">"
				).append(generatedDate
						+ ReportRenderer.comparisonDateSuffix(context.getReport()))
		.append("</td></tr>")
		.append("</table>")
		.append("<table width=\"100%\">")
		.append(ReportRenderer.LINE_SEPARATOR)
		.append("<tr class=\"style-normal\" width=\"100%\">").toString());
		// With a legend, an empty cell and a spacer cell come before the main cell; writeFooter
		// prints the legend itself.
		if (context.getReport().isShowLegend()) {			
			writer.print("<td nowrap valign=\"top\">");
			writer.print("</td><td>&nbsp;</td>");
		}
		// Opens the inner table that holds the rows; writeFooter closes it along with this cell
		// and row.
		writer.print("<td width=\"100%\" valign=\"top\">"
				+ "<table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">"
				+ ReportRenderer.LINE_SEPARATOR);
		writeSpacerRow(writer);
	}

	private void writeSpacerRow(PrintWriter writer) 
	{
		writer.print ("<tr class=\"style-normal\" "
				+ "height=10>" + ReportRenderer.LINE_SEPARATOR);
		writer.print("<td></td></tr>" + ReportRenderer.LINE_SEPARATOR);
	}

	public void AddNoDataMessage() 
	{
		// Arguments are the filter 2 label, the localized rank wording (empty for all URLs) and
		// the filter value. For the all-URLs case the value is the localized "all URLs" text.
		String s = ReportRenderer.wrapMessageParagraph(
				context.getReport(), "report.domains.nodata", 
				new String [] { 
						domainCount, 
						filterLabelKey == null 
						? "" 
								: Message.Arg(Application.ds(), filterLabelKey), 
								filterValue 
				});

		if (writesFile)
		{
			// The file copy gets the style-normal row class, while the secondary copy uses a bare
			// row tag.
			fileWriter.print ("<tr class=\"style-normal\">");
			fileWriter.print ("<td " + " class=\"style-topborder\"" + " colspan=\"11\" align=\"left\">");
			fileWriter.print (s);
			fileWriter.print ("</td>");
			fileWriter.println ("</tr>");
		}
		
		if (writesSecondary)
		{
			secondaryWriter.print ("<tr>");
			secondaryWriter.print ("<td " + " class=\"style-topborder\"" + " colspan=\"11\" align=\"left\">");
			secondaryWriter.print (s);
			secondaryWriter.print ("</td>");
			secondaryWriter.println ("</tr>");
		}
	}

	public void addTableHeader() 
	{	
		// The extra spacer row is written only to the file copy.
		if (writesFile)
			writeSpacerRow(fileWriter);

		if (writesFile)
			writeColumnTitlesTo(fileWriter, false);		
		
		if (writesSecondary)
			writeColumnTitlesTo(secondaryWriter, true);		
	}

	private void writeColumnTitlesTo(PrintWriter writer, boolean secondary) 
	{
		writer.print("<tr class=\"style-normal\">" + 
				ReportRenderer.LINE_SEPARATOR);
		
		DomainsInfoColumns columns = 
			((DomainsInfoColumns) context.getReport().getTemplateDelegate());
		// columnOrder lists column codes in display order, and enabledColumns is indexed by code,
		// so hidden columns are skipped without changing the order.
		int [] columnOrder = (context.getReport()).getColumnOrder2();
		boolean [] enabledColumns = context.getReport().getColumnFlags();

		for (int i = 0; i < columnOrder.length; i++) {
			if (!enabledColumns [columnOrder[i]]) continue;
			
			// column 1 is the domain column
			if (columnOrder[i] == 1)
			{
				writer.print ("<td class=\"style-7\">" + 
						columns.describe(columnOrder[i]) + 
						"&nbsp;&nbsp;</td>" + ReportRenderer.LINE_SEPARATOR);
			}
			else
			{
				String title = columns.describe(columnOrder[i]);
				// A title equal to the localized "index" text is left blank, so the row-number
				// column has no heading.
				if (title.equals (Message.Arg (Application.ds(), "index")))  title = "";
				writer.print ("<td class=\"style-8\">" + 
						title + 
				"&nbsp;&nbsp;</td>");
			}
		}
		writer.print (ReportRenderer.LINE_SEPARATOR);
		
		writer.print ("</tr>");
	}

	public void addDomainRow(DomainData dd, int rowNum) 
	{
		if (writesFile)
			writeDomainRow (fileWriter, rowNum, dd, false);
		if (writesSecondary)
			writeDomainRow (secondaryWriter, rowNum, dd, true);
	}

	public void writeDomainRow(PrintWriter writer, int rowNumber, DomainData linkData, boolean isSecondary) 
	{
		// The test uses the incoming number, and the printed index is one higher: row 0 is grey
		// and shows 1, row 1 is plain and shows 2.
		boolean greyBackground = (rowNumber++ % 2) == 0 && true;
		writeDomainCells(rowNumber, writer, linkData, greyBackground, "style-general", false, isSecondary);
	}

	/**
	 * bold chooses the highlighted row class; writeDomainRow always passes false.
	 */
	private void writeDomainCells(int rowNumber, PrintWriter writer, DomainData dd,
			boolean greyBackground, String tagCSSClass, boolean bold, boolean isSecondary) 
	{
		String domain = dd.GetDomain();

		if (!bold)
			writer.print ("<tr class=\"style-normal\">" + ReportRenderer.LINE_SEPARATOR);
		else
			writer.print ("<tr class=\"style-hl\" >" + ReportRenderer.LINE_SEPARATOR);

		DomainsInfoColumns columns = 
			(DomainsInfoColumns) context.getReport().getTemplateDelegate();
		int [] columnCodes = 
			columns.getTypeCodes ();
		int [] columnOrder = 
			(context.getReport()).getColumnOrder2();
		boolean [] enabledColumns = 
			context.getReport().getColumnFlags();

		for (int i = 0; i < columnOrder.length; i++) 
		{
			if (!enabledColumns [columnOrder[i]]) continue;

			String title = columns.describe(columnCodes[columnOrder[i]]);

			int code = columnOrder[i];

			String value = "value for col " + title;
			
			// Reset for each column, so only the rank column gets a colour other than black.
			Color theOneTrueColor = Color.BLACK;

			switch (code) 
			{
			case 0: // row index
				writer.print("<td");
				if (greyBackground) 
				{
					writer.print(" bgcolor=\"#");
					// Grey rows take the renderer's alternate row colour as a hex bgcolor; the
					// same block repeats for every cell type.
					writer.print(ReportRenderer.toHexRgb(ReportRenderer.getAlternateRowColor()));
					writer.print("\"");
				}
				writer.print(" align=\"right\"");
				writer.print(" class=\"" + tagCSSClass + "\" nowrap>");
				writer.print(rowNumber);
				writer.print("&nbsp;&nbsp;</td>" + ReportRenderer.LINE_SEPARATOR);
				break;
			case 1: // domain link
				writer.print("<td");
				if (greyBackground) 
				{
					writer.print(" bgcolor=\"#");
					writer.print(ReportRenderer.toHexRgb(ReportRenderer.getAlternateRowColor()));
					writer.print("\"");
				}
				writer.print(">");
				// The link target gets an http prefix if needed and is escaped for the attribute
				// value.
				writer.print("<a class=\"" + tagCSSClass + "\" href=\""
						+ escapeHtml(ReportRenderer.ensureHttpPrefix(domain)) + "\">");
				// The text is cut to 95 characters before escaping, so an entity such as &amp; is
				// never split.
				writer.print(escapeHtml(ReportRenderer.truncateText(domain, 95)));
				writer.print("</a></td>" + ReportRenderer.LINE_SEPARATOR);
				break;
			case 2: // page rank
				// The previous-rank date is stored as a Julian day number; zero or below means
				// none, and null is passed on.
				String previousRankDate = dd.GetDateOfPreviousRank() <= 0 ? null : Application.GetDateFormatter().do_(new JulianDay(dd.GetDateOfPreviousRank()).GetGregorianDate());
				if (previousRankDate != null &&
				dd.GetRank() >= 0 && dd.GetPreviousRank() >= 0 && (dd.GetRank() != dd.GetPreviousRank())) {}
						// A negative rank prints no number, only whatever lastChangeDateHtml
						// returns for the rank pair.
						value = (dd.GetRank() < 0 ? "" : String.valueOf (dd.GetRank())) + ReportRenderer.lastChangeDateHtml (dd.GetRank(), dd.GetPreviousRank(), previousRankDate, context.getReport(), isSecondary);

						// The text colour depends on the rank value, with black used when the
						// application returns no colour.
						theOneTrueColor = Application.GetColorForPR(dd.GetRank());	
						if (theOneTrueColor == null) theOneTrueColor = Color.BLACK;
						break;
			case 3: // Alexa rank
				if (dd.GetAlexaRank() == -1)
					value = StatusFlags.NOT_APPLICABLE;
				else
					value = Integer.toString(dd.GetAlexaRank());
				break;
			case 4: // IP address
				// A null IP, the text "null" and "-1" all count as unknown and show the localized
				// n.a. text.
				if (dd.GetIPAddress () == null || dd.GetIPAddress ().equalsIgnoreCase ("null") || dd.GetIPAddress ().equals ("-1"))
					value = Message.Arg(Application.ds(), "n.a");
				else
					value = escapeHtml(dd.GetIPAddress ());
				
				break;
			case 5: // domain age
				// Ages of zero or below show n.a.; otherwise the renderer formats the age.
				value = dd.GetDomainAge () > 0 ? ReportRenderer.formatAge (dd.GetDomainAge()) : Message.Arg(Application.ds(), "n.a");
				break;
			}

			// Codes 0 and 1 have written their own cells. Every other column shares this
			// right-aligned cell, with the value plus two spaces wrapped in a font tag of the
			// chosen colour.
			if (code != 0 && code != 1) 
			{
				String cs = value + "&nbsp;&nbsp;";
				writer.print("<td");
				if (greyBackground) 
				{
					writer.print(" bgcolor=\"#");
					writer.print(ReportRenderer.toHexRgb(ReportRenderer.getAlternateRowColor()));
					writer.print("\"");
				}
				writer.print(" align=\"right\"");
				writer.print(" class=\"" + tagCSSClass + "\" nowrap>"
						+ "<font color=#" + ReportRenderer.toHexRgb(theOneTrueColor) + ">"
						+ cs + "</font>" + "</td>");
					
			}
		}
		writer.print("</tr>" + ReportRenderer.LINE_SEPARATOR);
	}

	public void addSummary() 
	{
		if (writesFile)
		{
			fileWriter.print (ReportRenderer.gotoTopLink(context.getReport(), false));
			writeSpacerRow(fileWriter);
		}
		
		if (writesSecondary)
		{
			secondaryWriter.append(ReportRenderer.gotoTopLink(context.getReport(), true));
			writeSpacerRow(secondaryWriter);
		}
		        
	}

	/**
	 * Replaces the five characters that are special in HTML text and attributes with entities;
	 * other characters pass through, and null input returns null.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void writeStyles(PrintWriter writer) 
	{
		// All styles are gathered first and printed in one call.
		StringBuffer styles = new StringBuffer();
		for (int i = 0; i < cssStyles.length; i++) 
		{
			styles.append(cssStyles[i] + ReportRenderer.LINE_SEPARATOR);
		}
		writer.print(styles);
	}

	public void AddFooter() 
	{		
		if (writesFile)
		{
			writeFooter (fileWriter, false);
		}
		
		if (writesSecondary)
		{
			writeFooter (secondaryWriter, true);
		}
		
	}

	private void writeFooter(PrintWriter writer, boolean secondary) 
	{
		// Closes the inner table, cell and row opened at the end of writeHeader.
		writer.print("</table></td></tr>");
		if (context.getReport().isShowLegend()) 
		{
			// The legend is built with the secondary flag so its markup can differ for the
			// e-mailed copy.
			if (secondary)
				writer.print(ReportRenderer.buildLegend (true, report));
			else
				writer.print(ReportRenderer.buildLegend (false, report));
		}

		writer.print("</table>");

		// Ends the document, so no section should be added after the footer.
		writer.print (ReportRenderer.footerHtmlFor (context.getReport()) +
		ReportRenderer.LINE_SEPARATOR + "</body>" +
		ReportRenderer.LINE_SEPARATOR + "</html>" + ReportRenderer.LINE_SEPARATOR);
	}
     
	/**
	 * Closing flushes the buffered content to disk. PrintWriter does not throw IOException on
	 * writes or close; errors are only reported through checkError.
	 */
	public void Close ()
	{
		if (writesFile)
			fileWriter.close();
		
		if (writesSecondary)
			secondaryWriter.close();
	}

}
