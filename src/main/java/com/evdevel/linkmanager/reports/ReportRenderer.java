/*
 * Builds the parts that reports are assembled from: HTML fragments (search-engine logos, rank and
 * count change arrows, charts, go-to-top rows, legends, a navigation script, template and project
 * summaries), iText PDF cells and title blocks, and plain-text, CSV and XML header and footer
 * lines. Each image-producing method first copies its icon from the bundled resources into the
 * template's images folder. It then points the img src at one of three targets: a relative path,
 * imageBaseUrl when exportMode is 1, or a cid: name registered in the inherited embeddedImages map
 * for mail. Chart methods write PNG files and add them to the inherited attachments vector, whose
 * size numbers the cid names. exportMode and imageBaseUrl are static and shared by every caller,
 * and initStatics resets them. Many public methods are plain aliases that forward to one
 * implementation.
 */
package com.evdevel.linkmanager.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.reporttemplate.ReportSettings;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.SearchEngineRegistry2;
import com.evdevel.linkmanager.prefs.PerformancePrefs;
import com.evdevel.linkmanager.project.ALMProjectInformation;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.ui.ReferrerRankFilter;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;
import com.evdevel.util.StringComparator;
import com.evdevel.util.ReportHtmlBuilder;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * Utility class for rendering report cells (images and change arrows).
 * Covers HTML (images, charts, titles, layout fragments) and PDF cells.
 */
public class ReportRenderer extends ReportHtmlBuilder
{
	/**
	 * Prefix for img src values when exportMode is 1 and images are not embedded.
	 * searchEngineImageTag appends a trailing slash to this static field itself, so the change
	 * persists for later calls. initStatics sets it to the empty string.
	 */
	private static String imageBaseUrl;
	// 1 when report images are referenced from imageBaseUrl instead of being copied next to the report
	private static int exportMode;

	// CSV keys used by the getter methods below
	public static final String csvExtensionKey = "ApplicationCSVExtension";
	public static final String csvSeparatorKey = "ApplicationCSVSeparator";

	/**
	 * Default CSV separator that csvSeparator returns when no stored value exists.
	 */
	public static final String tabSeparator = "\t";

	/**
	 * Parallel arrays of preference keys, indexed by report page index 0 to 3. pageRectangle reads
	 * entry pPageIndex from each, so all three arrays and pagePortraitDefaults must keep the same
	 * length and order.
	 */
	public static final String[] pageWidthKeys      = { "ReferrersReportPageSizeWidth",      "BacklinksReportPageSizeWidth",      "SearchEnginesReportPageSizeWidth",      "BacklinksOverviewReportPageSizeWidth" };
	public static final String[] pageHeightKeys     = { "ReferrersReportPageSizeHeight",     "BacklinksReportPageSizeHeight",     "SearchEnginesReportPageSizeHeight",     "BacklinksOverviewReportPageSizeHeight" };
	public static final String[] pagePortraitKeys   = { "ReferrersReportPageSizePortrait",   "BacklinksReportPageSizePortrait",   "SearchEnginesReportPageSizePortrait",   "BacklinksOverviewReportPageSizePortrait" };

	/**
	 * Default page size in inches. iText sizes are in points, 72 to the inch, so A4's 595 by 842
	 * points becomes about 8.26 by 11.69 inches.
	 */
	public static float pageWidthInches            = PageSize.A4.getWidth() / 72.0f;
	public static float pageHeightInches           = PageSize.A4.getHeight() / 72.0f;
	/**
	 * Fallback for all four page margins read by the pageXMargin methods.
	 */
	public static double defaultPageMargin         = 0.5;

	/**
	 * Every report defaults to non-portrait, so pageRectangle turns the page to landscape unless a
	 * stored preference says otherwise.
	 */
	public static final boolean[] pagePortraitDefaults = { false,	false,	false,	false };

	/**
	 * Preference keys for the four margins. Unlike the page size keys, they are shared by every
	 * report.
	 */
	public static final String pageLeftKey = "pageleft";
	public static final String pageRightKey = "pageright";
	public static final String pageTopKey = "pagetop";
	public static final String pageBottomKey = "pagebottom";

	/**
	 * Entities used by escapeXml and encodeMarkupText. encodeMarkupText writes the apostrophe as a
	 * numeric reference instead of aposEntity.
	 */
	private static final String ampEntity = "&amp;";
	private static final String aposEntity = "&apos;";
	private static final String gtEntity = "&gt;";
	private static final String ltEntity = "&lt;";
	private static final String quotEntity = "&quot;";

	/**
	 * CSS class name and its rule text. The visited, active and hover pseudo-class rules are
	 * empty.
	 */
	public static final String generalStyleClass = "style-general";
	public static final String generalStyleCss = ".style-general { font-family:'Arial'; color:black;font-size:10pt; border-bottom:0px; border-top:0px; vertical-align:middle; text-decoration:none; padding-top:0px; padding-bottom:0px; margin-top:0px; margin-bottom:0px} .style-general:visited{}.style-general:active{}.style-general:hover{}";

	/**
	 * Only static members are used. The constructor is protected so no instances are made outside
	 * the class hierarchy.
	 */
	protected ReportRenderer()
	{
	}

	/**
	 * Same as buildLegendRows with no rows, which yields two line breaks and an empty legend
	 * table.
	 */
	public static String buildLegend(boolean pImages, ReportTemplate pReportTemplate)
	{
		return buildLegendRows(pImages, pReportTemplate, null);
	}

	/**
	 * Each element of pRows must be a ColumnStyle, and a null list gives an empty table. Every row
	 * is an anchor with the style label as class, "#" plus the description as href, and the key as
	 * text in the style's color.
	 */
	public static String buildLegendRows(boolean pImages, ReportTemplate pReportTemplate, ArrayList pRows)
	{
		StringBuffer legend = new StringBuffer();
		legend.append("<br><br>");
		legend.append("<table class=\"style-legend\"");
		legend.append(">");
		for (int i = 0; pRows != null && i < pRows.size(); i++)
		{
			ColumnStyle columnStyle = (ColumnStyle) pRows.get(i);
			legend.append("<tr><td>");
			legend.append("<a class=\"").append(columnStyle.getLabel()).append("\" href=\"#").append(
					columnStyle.getDescription()).append("\">");
			// toHexRgb gives six hex digits without a hash, so the hash is written here first.
			legend.append("<font color=#").append(toHexRgb(columnStyle.getColor())).append(">");
			legend.append(columnStyle.getKey()).append("</font></a>");
			legend.append("</td></tr>");
		}
		legend.append("</table>");
		return legend.toString();
	}

	/**
	 * Wraps the bold formatted message in a left-aligned paragraph. A null template gives an empty
	 * paragraph.
	 */
	public static String formatEmphasizedMessage(ReportTemplate pReportTemplate, String pMessage, String[] pArgs)
	{
		StringBuffer text = new StringBuffer();
		text.append("<p align='left'>");
		text.append(formatEmphasizedMessage(pReportTemplate, "<br>", "&nbsp;&nbsp;&nbsp;-&nbsp;", true, pMessage, pArgs));
		text.append("</p>");
		return text.toString();
	}

	/**
	 * Formats a report message. The message may contain arguments. The method
	 * replaces the {0} and {1} substrings with the provided args.
	 * 
	 * @param pReportTemplate represents the template associated with the message
	 * @param pMessage represents the message which will be formatted
	 * @param pArgs represents the array of arguments
	 * @return the formatted message
	 */
	public static String formatReportMessage(AbstractReportTemplate pReportTemplate, String pMessage, String[] pArgs)
	{
		return (Message.Arg(messages, pMessage, pArgs));
	}

	/**
	 * Returns an empty string when the template is null. Otherwise the message is formatted with
	 * its arguments from the messages bundle and optionally wrapped in B tags.
	 */
	private static String formatEmphasizedMessage(ReportTemplate pReportTemplate, String pLineBreak, String pIndent,
			boolean pBold, String pMessage, String[] pArgs)
	{
		StringBuffer line = new StringBuffer();
		if (pReportTemplate != null)
		{
			String message = Message.Arg(messages, pMessage, pArgs);

			if (!pBold)
			{
				line.append(message);
			}
			else
			{
				line.append("<B>");
				line.append(message);
				line.append("</B>");
			}
		}
		return (line.toString());
	}

	/**
	 * Same formatting as formatReportMessage, but without a template.
	 */
	public static String wrapMessageParagraph(String pTemplate, String[] pArgs)
	{
		return (Message.Arg(messages, pTemplate, pArgs));
	}

	/**
	 * Writes one colored query link per distinct key. The lookup set remembers keys already
	 * written, so repeats are skipped. Nothing is written when the buffer or the lookup set is
	 * null.
	 */
	public static void appendQueryLink(StringBuffer pBuffer, HashSet pLookup, ColumnStyle pStyle)
	{
		if (pBuffer == null || pLookup == null)
		{
			return;
		}
		String key = pStyle.getKey();
		// Keys longer than 40 characters are cut to 37 plus "...", which keeps the visible text at
		// 40 characters. The lookup still uses the full, uncut key.
		if (key.length() > 40)
		{
			key = key.substring(0, 40 - 3) + "...";
		}
		if (!pLookup.contains(pStyle.getKey()))
		{
			// Only the visible text is escaped. Label and description go into the
			// attributes unchanged.
			String lText = encodeMarkupText(key);
			pBuffer.append("<span class=\"style-query\">");
			pBuffer.append("<a class=\"").append(pStyle.getLabel()).append("\" href=\"#").append(
					pStyle.getDescription()).append("\">");
			pBuffer.append("<font color=#").append(toHexRgb(pStyle.getColor())).append(">");
			pBuffer.append(lText).append("</font></a>");
			pBuffer.append("</span><br>" + Application.LINE_SEPARATOR);
			// The key is recorded only after its link is written, so a later call with the same
			// style writes nothing.
			pLookup.add(pStyle.getKey());
		}
	}

	/**
	 * Returns an img tag followed by a non-breaking space. The logo file name is the trimmed
	 * lower-case engine name plus ".gif", taken from the search-engine resource folder.
	 */
	public static String searchEngineImageTag(ISearchEngine fEngine, ReportTemplate pReportTemplate, boolean pImages,
			String pSearchEngineName)
	{
		String lSearchEngineRelImagePath = "com/evdevel/linkmanager/searchengine/"
				+ searchEngineImageName(pSearchEngineName);
		// Example: with images folder "/out/report/images" and engine name " Foo ", the copy goes
		// to "/out/report/images/foo.gif".
		String lReportDirectory = pReportTemplate.getImagesFolder();
		String lReportSearchEngineFileName = lSearchEngineRelImagePath.substring(lSearchEngineRelImagePath
				.lastIndexOf("/") + 1);
		String lReportSearchEngineImgPath = lReportDirectory + File.separator + lReportSearchEngineFileName;
		// The file is copied unless images are only referenced through imageBaseUrl. Embedding for
		// mail needs the local copy even in export mode 1.
		if (exportMode != 1 || pImages)
		{
			File lReportDirectoryFile = new File(lReportDirectory);
			// mkdirs also creates any missing parent folders.
			if (!lReportDirectoryFile.exists())
				lReportDirectoryFile.mkdirs();

			copyResourceFile(lSearchEngineRelImagePath, lReportSearchEngineImgPath, true);
		}

		// The relative src is the images folder's last path segment plus the file name, e.g.
		// "images/foo.gif".
		String lReportRelSearchEnginePath = lReportDirectory.substring(
				lReportDirectory.lastIndexOf(File.separator) + 1, lReportDirectory.length())
				+ "/" + lReportSearchEngineFileName;

		StringBuffer lSeNameHtmlText = new StringBuffer("<img ");
		lSeNameHtmlText.append("align=\"top\" src=\"");
		// With embedding, src is the resource path behind a cid: prefix. The map entry from that
		// resource path to the copied file lets the mail code attach the file under the same name.
		if (pImages)
		{
			lSeNameHtmlText.append("cid:" + lSearchEngineRelImagePath);
			// The check is on the file path, so each copied logo is registered once.
			if (!embeddedImages.containsValue(lReportSearchEngineImgPath))
			{
				embeddedImages.put(lSearchEngineRelImagePath, lReportSearchEngineImgPath);
			}
		}
		else
		{
			String lImageTag = lReportRelSearchEnginePath;
			// In export mode 1 only the file name is kept and prefixed with imageBaseUrl:
			// "images/foo.gif" becomes imageBaseUrl plus "foo.gif".
			if (exportMode == 1)
			{
				int lLinkParameterPosition = lReportRelSearchEnginePath.lastIndexOf("/");
				// This changes the shared static field, not a local copy.
				if (!imageBaseUrl.endsWith("/"))
					imageBaseUrl += "/";
				if (lLinkParameterPosition >= 0)
					lImageTag = imageBaseUrl
							+ lReportRelSearchEnginePath.substring(lLinkParameterPosition + 1);
				else
					lImageTag = imageBaseUrl + lReportRelSearchEnginePath;
			}

			lSeNameHtmlText.append(lImageTag);
		}
		lSeNameHtmlText.append("\">&nbsp;");
		return lSeNameHtmlText.toString();
	}

	/**
	 * A single search-engine cell without a trailing comma.
	 */
	public static PdfPCell searchEngineCell(String pSearchEngine, int pAlignment)
	{
		return searchEngineCellLabeled(pSearchEngine, pAlignment, false);
	}

	/**
	 * Builds one borderless cell that lists every engine in the collection as a 12 by 12 point
	 * logo followed by its name, with ", " after each name but the last. The collection must hold
	 * strings.
	 */
	public static PdfPCell searchEngineCellList(Collection fSesList, int pAlignment)
	{
		Phrase content = new Phrase(20.0f);
		for (Iterator it = fSesList.iterator(); it.hasNext();)
		{
			String seName = (String) it.next();
			URL imageURL = searchEngineImageUrl(seName);
			Image logo = null;

			// A logo that cannot be loaded is logged and left out, but the name is still written.
			try
			{
				logo = Image.getInstance(imageURL);
				logo.scaleAbsolute(12.0f, 12.0f);
				content.add(new Chunk(logo, 0, 0));
			}
			catch (Exception e)
			{
				AbstractApplication.log(Level.INFO, "Could not add search engine image for SE=" + seName, e);
			}
			Chunk textPart;
			Font font = null;
			try
			{
				// If the font cannot be created, the chunk is built with a null font.
				font = getFont(10, Font.NORMAL, java.awt.Color.BLACK);
			}
			catch (Exception e)
			{
				AbstractApplication.log(Level.INFO, "Could not get pdf font", e);
			}
			textPart = new Chunk(" " + seName + (it.hasNext() ? ", " : ""), font);
			// The name links to the logo's URL.
			textPart.setAnchor(imageURL);
			content.add(textPart);
		}

		PdfPCell cell = new PdfPCell(content);
		// Leading is 6 points fixed plus 1 times the font size.
		cell.setLeading(6, 1);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setBorderWidth((float) 1);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(pAlignment);
		return (cell);
	}

	/**
	 * Builds a borderless PDF cell holding the engine's logo, scaled to 12 by 12 points, and its
	 * name. The name can be followed by ", " so that cells placed in a row read as a list.
	 */
	public static PdfPCell searchEngineCellLabeled(String pSearchEngine, int pAlignment, boolean pAddComaSeparator)
	{
		URL imageURL = searchEngineImageUrl(pSearchEngine);
		Phrase content = new Phrase(20.0f);
		Image logo = null;

		try
		{
			logo = Image.getInstance(imageURL);
			logo.scaleAbsolute(12.0f, 12.0f);

			content.add(new Chunk(logo, 0, 0));
		}
		catch (Exception e)
		{
			AbstractApplication.log(Level.INFO, "Could not add search engine image for SE=" + pSearchEngine, e);
		}
		Chunk textPart;
		Font font = null;
		try
		{
			font = getFont(10, Font.NORMAL, java.awt.Color.BLACK);
		}
		catch (Exception e1)
		{
			AbstractApplication.log(Level.INFO, "Could not get pdf font", e1);
		}

		textPart = new Chunk(" " + pSearchEngine + (pAddComaSeparator ? ", " : ""), font);
		textPart.setAnchor(imageURL);
		content.add(textPart);

		PdfPCell cell = new PdfPCell(content);
		cell.setLeading(6, 1);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setBorderWidth((float) 1);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(pAlignment);
		return (cell);
	}

	/**
	 * Writes the chart as a PNG and appends its HTML rows to string buffers, with a column span of
	 * 11.
	 */
	public static void appendChartImage(JFreeChart pChart, String pImageName, String pImageDirectoryName,
			String pOutputPath, StringBuffer pHtmlFileContent, StringBuffer pMailBodyContent, boolean pChartPictureFlag,
			boolean pMailFlag) throws IOException
	{
		saveChartImageWithSpan(
				pChart,
				pImageName,
				pImageDirectoryName,
				pOutputPath,
				pHtmlFileContent,
				pMailBodyContent,
				pChartPictureFlag,
				pMailFlag,
				11,
				null,
				null);
	}

	/**
	 * Same as appendChartImage but prints to writers. The flag order here is mail first, then
	 * chart picture, and both are passed on in the order saveChartImageWithSpan expects.
	 */
	public static void writeChartImage(
			JFreeChart pChart,
			String pImageName,
			String pImageDirectoryName,
			String pOutputPath,
			PrintWriter pHtmlFileContent,
			PrintWriter pMailBodyContent,
			boolean pMailFlag,
			boolean pChartPictureFlag) throws IOException
	{
		saveChartImageWithSpan(
				pChart,
				pImageName,
				pImageDirectoryName,
				pOutputPath,
				null,
				null,
				pChartPictureFlag,
				pMailFlag,
				11,
				pHtmlFileContent,
				pMailBodyContent);
	}

	/**
	 * Saves the chart as a 640 by 480 PNG under pOutputPath and emits table rows spanning pSpan
	 * columns. It writes a relative img row for the report when pChartPictureFlag is set, and a
	 * cid: img row for mail when pMailFlag is set. Each row goes to whichever of the buffer and
	 * the writer of that kind is non-null, so either or both may be given.
	 */
	public static void saveChartImageWithSpan(
			JFreeChart pChart,
			String pImageName,
			String pImageDirectoryName,
			String pOutputPath,
			StringBuffer pHtmlFileContent,
			StringBuffer pMailBodyContent,
			boolean pChartPictureFlag,
			boolean pMailFlag,
			int pSpan,
			PrintWriter pHtmlPrintWriter,
			PrintWriter pMailPrintWriter) throws IOException
	{
		// The file name is stable for a given image name: an optional folder prefix and dash, then
		// the MD5 of the image name, then ".png". For example, prefix "ref" gives "ref-" plus the
		// digest plus ".png".
		String lFileName = ((pImageDirectoryName != null ? pImageDirectoryName + "-" : "")
				+ AbstractApplication.getStringMD5(pImageName) + ".png");
		// Creates the output folder and any parents before the PNG is written.
		new File(pOutputPath).mkdirs();
		ChartUtilities.saveChartAsPNG(new File(pOutputPath + File.separator + lFileName), pChart, 640, 480);
		// The src is relative to the report: the output folder's last path segment, a slash, then
		// the file name.
		String pFullPathToImage = pOutputPath.substring(pOutputPath.lastIndexOf(File.separator) + 1, pOutputPath.length())
				+ "/" + lFileName;
		if (pChartPictureFlag)
		{
			String htmlImage = "<tr><td colspan=\"" + pSpan + "\"><div align=\"center\"><img src=\"" + pFullPathToImage
					+ "\" align=\"middle\"></div></td></tr>" + EOL;

			if (pHtmlFileContent != null)
			{
				pHtmlFileContent.append(htmlImage);
			}
			if (pHtmlPrintWriter != null)
			{
				pHtmlPrintWriter.print(htmlImage);
			}
		}
		if (pMailFlag)
		{
			// The content ID uses the attachment count before this chart is added, so it equals
			// the index the path gets at the add below. The first chart in a mail is number 0. The
			// add must stay after this line.
			String mailImage = "<tr><td colspan=\"" + pSpan + "\"><div align=\"center\"><img src=\"" + "cid:"
					+ "AWRGENID" + Integer.toString(attachments.size()) + "\" align=\"middle\"></div></td></tr>"
					+ EOL;

			if (pMailBodyContent != null)
			{
				pMailBodyContent.append(mailImage);
			}
			if (pMailPrintWriter != null)
			{
				pMailPrintWriter.print(mailImage);
			}
			// The attachment list stores the same relative path used by the report row.
			attachments.addElement(pFullPathToImage);
		}
	}

	/**
	 * Returns the change marker for a position pair, where a negative value means absent. Both
	 * negative gives not found, only the first negative gives dropped, and only the second
	 * negative gives added. Otherwise the difference second minus first picks moved up (negative),
	 * moved down (positive) or unchanged, and moves are followed by the absolute difference.
	 */
	public static String addChangeCellHtml(int pFirstValue, int pSecondValue, ReportTemplate pReportTemplate,
			boolean pImages)
	{
		String lIconPath = null;
		StringBuffer lImgTxt = new StringBuffer();
		if (pFirstValue < 0)
		{
			if (pSecondValue < 0)
			{
				lImgTxt.append(iconImgTag(imagePathFor("com/evdevel/ui/images/notfound.png"), "not.ranked", pImages,
						"com/evdevel/ui/images/notfound.png"));
				lIconPath = "com/evdevel/ui/images/notfound.png";
			}
			else
			{
				lImgTxt.append(iconImgTag(imagePathFor("com/evdevel/ui/images/dropped.png"), "dropped", pImages,
						"com/evdevel/ui/images/dropped.png"));
				lIconPath = "com/evdevel/ui/images/dropped.png";
			}

		}
		else
		{
			if (pSecondValue < 0)
			{
				lImgTxt.append(iconImgTag(imagePathFor("com/evdevel/ui/images/added.png"), "added", pImages,
						"com/evdevel/ui/images/added.png"));
				lIconPath = "com/evdevel/ui/images/added.png";
			}
			else
			{
				// Example: first 8 and second 5 give -3, an up arrow and "3". First 5 and second 8
				// give a down arrow and "3".
				int lDifference = pSecondValue - pFirstValue;
				if (lDifference < 0)
				{
					lImgTxt.append(iconImgTag(imagePathFor("com/evdevel/ui/images/moved-up.png"), "up", pImages,
							"com/evdevel/ui/images/moved-up.png"));
					lImgTxt.append(Math.abs(lDifference));
					lIconPath = "com/evdevel/ui/images/moved-up.png";
				}
				else if (lDifference > 0)
				{
					lImgTxt.append(iconImgTag(imagePathFor("com/evdevel/ui/images/moved-down.png"), "down", pImages,
							"com/evdevel/ui/images/moved-down.png"));
					lImgTxt.append(Math.abs(lDifference));
					lIconPath = "com/evdevel/ui/images/moved-down.png";
				}
				else
				{
					lImgTxt.append(iconImgTag(imagePathFor("com/evdevel/ui/images/notchanged.png"), "not.changed", pImages,
							"com/evdevel/ui/images/notchanged.png"));
					lIconPath = "com/evdevel/ui/images/notchanged.png";
				}
			}
		}

		// Every branch above sets lIconPath, so the file name can always be taken from it here.
		String lReportDirectory = pReportTemplate.getImagesFolder();
		String lReportIconFileName = lIconPath.substring(lIconPath.lastIndexOf("/") + 1);
		String lReportIconImgPath = lReportDirectory + File.separator + lReportIconFileName;
		// Each icon is copied once, and an existing file in the images folder is kept. mkdir
		// creates only the last folder level, so the parent must already exist.
		if (exportMode != 1 || pImages)
		{
			File lReportDirectoryFile = new File(lReportDirectory);
			if (!lReportDirectoryFile.exists())
				lReportDirectoryFile.mkdir();
			File lReportIconImgFile = new File(lReportIconImgPath);
			if (!lReportIconImgFile.exists())
				copyResourceFile(lIconPath, lReportIconImgPath, false);
		}
		// Registers the icon under the same resource path that titledImgTag puts after cid:.
		if (pImages)
		{
			embeddedImages.put(lIconPath, lReportIconImgPath);
		}

		return (lImgTxt.toString());
	}

	/**
	 * Like addChangeCellHtml, but the image title carries the second date, and some cases produce
	 * other output. First absent and second present gives the localized not-available text. First
	 * present with second absent, or no change, gives an empty string.
	 */
	public static String lastChangeDateHtml(int pFirstValue, int pSecondValue, String pSecondDateString,
			ReportTemplate pReportTemplate, boolean pImages)
	{
		String lIconPath = null;
		StringBuffer lImgTxt = new StringBuffer();
		if (pFirstValue < 0)
		{
			if (pSecondValue < 0)
			{
				lImgTxt.append(titledImgTag(imagePathFor("com/evdevel/ui/images/notfound.png"),
						"chart.referrers.last.change.date", pSecondDateString, pImages,
						"com/evdevel/ui/images/notfound.png"));
				lIconPath = "com/evdevel/ui/images/notfound.png";
			}
			else
			{
				lImgTxt.append(Message.Arg(Application.getResourceBundle(), "n.a"));
			}
		}
		else if (pSecondValue >= 0)
		{
			int lDifference = pSecondValue - pFirstValue;
			if (lDifference < 0)
			{
				lImgTxt.append(titledImgTag(imagePathFor("com/evdevel/ui/images/moved-up.png"),
						"chart.referrers.last.change.date", pSecondDateString, pImages, "com/evdevel/ui/images/moved-up.png"));
				lImgTxt.append(Math.abs(lDifference));
				lIconPath = "com/evdevel/ui/images/moved-up.png";
			}
			else if (lDifference > 0)
			{
				lImgTxt.append(titledImgTag(imagePathFor("com/evdevel/ui/images/moved-down.png"),
						"chart.referrers.last.change.date", pSecondDateString, pImages,
						"com/evdevel/ui/images/moved-down.png"));
				lImgTxt.append(Math.abs(lDifference));
				lIconPath = "com/evdevel/ui/images/moved-down.png";
			}
		}

		// Only cases that produced an icon need the file copied or registered.
		if (lIconPath != null)
		{
			String lReportDirectory = pReportTemplate.getImagesFolder();
			String lReportIconFileName = lIconPath.substring(lIconPath.lastIndexOf("/") + 1);
			String lReportIconImgPath = lReportDirectory + File.separator + lReportIconFileName;
			if (exportMode != 1 || pImages)
			{
				File lReportDirectoryFile = new File(lReportDirectory);
				if (!lReportDirectoryFile.exists())
					lReportDirectoryFile.mkdir();
				File lReportIconImgFile = new File(lReportIconImgPath);
				if (!lReportIconImgFile.exists())
					copyResourceFile(lIconPath, lReportIconImgPath, false);
			}
			if (pImages)
			{
				embeddedImages.put(lIconPath, lReportIconImgPath);
			}
		}
		return (lImgTxt.toString());
	}

	/**
	 * Resource paths of the PDF change icons, which addChangeCell loads through the system class
	 * loader.
	 */
	private static String movedUpIcon = "com/evdevel/ui/images/moved-up.png";
	private static String movedDownIcon = "com/evdevel/ui/images/moved-down.png";
	private static String addedIcon = "com/evdevel/ui/images/added.png";
	private static String droppedIcon = "com/evdevel/ui/images/dropped.png";
	private static String notFoundIcon = "com/evdevel/ui/images/notfound.png";
	private static String notChangedIcon = "com/evdevel/ui/images/notchanged.png";

	/**
	 * An icon tag whose title is the plain bundle text for the description key.
	 */
	private static String iconImgTag(String pEngineImageName, String pIconDescription, boolean pImages, String pIconName)
	{
		return titledImgTag(pEngineImageName, pIconDescription, null, pImages, pIconName);
	}

	/**
	 * Builds an img tag whose title is the bundle text for pMessageKey, formatted with
	 * pMessageQuantity when given. The src is either the image path with forward slashes or, for
	 * embedded images, cid: followed by the icon's resource path.
	 */
	private static String titledImgTag(String pEngineImageName, String pMessageKey, String pMessageQuantity,
			boolean pImages, String pIconName)
	{
		StringBuffer lPathToImg = new StringBuffer();
		String srcFile = null;
		// On Windows, backslashes in the path become slashes so the src is a valid URL path.
		if (File.separator.equals("\\"))
			srcFile = pEngineImageName.replace('\\', '/');
		else
			srcFile = pEngineImageName;
		if (!pImages)
			lPathToImg.append("<img title=\""
					+ (pMessageQuantity != null ? Message.Arg(messages, pMessageKey, pMessageQuantity) : messages
							.getString(pMessageKey)) + "\" align=\"top\" src=\"" + srcFile + "\">");
		else
		{
			lPathToImg.append("<img title=\""
					+ (pMessageQuantity != null ? Message.Arg(messages, pMessageKey, pMessageQuantity) : messages
							.getString(pMessageKey)) + "\" align=\"top\" src=\"" + "cid:" + pIconName
					+ "\">");
		}
		return (lPathToImg.toString());
	}

	/**
	 * Copies a bundled resource to pFileName, searching the application jar, the search-engine jar
	 * and one fixed jar name. A fixed default name stands in when the application reports no jar
	 * name.
	 */
	public static void copyResourceFile(String pResourcePath, String pFileName, boolean pInApplicationFolder)
	{
		String lApplicationJarName = Application.GetApplicationJarName();
		if (lApplicationJarName == null)
		{
			lApplicationJarName = "linkmanager.jar";
		}

		com.evdevel.util.ResourceCopier.copyResourceToFile(
				pResourcePath,
				pFileName,
				pInApplicationFolder,
				lApplicationJarName,
				SearchEngineRegistry2.getJarName(),
				"linkmanagerse.jar");
	}

	/**
	 * Go-to-top row spanning 11 columns.
	 */
	public static String gotoTopLink(ReportTemplate pReportTemplate, boolean pImages)
	{
		return gotoTopLinkWithSpan(pReportTemplate, pImages, 11);
	}

	/**
	 * Builds a right-aligned table row that links to the "#top" anchor, showing the localized
	 * go-top text and an arrow icon. The icon is copied into the images folder when absent and,
	 * for mail, registered for embedding under its resource path.
	 */
	public static String gotoTopLinkWithSpan(ReportTemplate pReportTemplate, boolean pImages, int pSpan)
	{
		StringBuffer lLinkTxt = new StringBuffer();
		lLinkTxt.append("<tr><td  class=\"style-topborder\" colspan=\"" + pSpan + "\" align=\"right\">"
				+ "<a class=\"style-se\" href=\"#top\" target=\"_self\">"
				+ Application.getResourceBundle().getString("report.gotop"));
		String lReportDirectory = pReportTemplate.getImagesFolder();
		String lIconResourceFile = "com/evdevel/ui/images/to-top.png";
		String lReportIconFileName = lIconResourceFile.substring(lIconResourceFile.lastIndexOf("/") + 1);
		String lReportIconImgPath = lReportDirectory + File.separator + lReportIconFileName;
		if (exportMode != 1 || pImages)
		{
			File lReportDirectoryFile = new File(lReportDirectory);
			if (!lReportDirectoryFile.exists())
				lReportDirectoryFile.mkdirs();
			File lReportIconImgFile = new File(lReportIconImgPath);
			if (!lReportIconImgFile.exists())
				copyResourceFile(lIconResourceFile, lReportIconImgPath, false);
		}
		if (pImages)
		{
			embeddedImages.put(lIconResourceFile, lReportIconImgPath);
		}
		// The embedded src must use the same resource path as the map key registered just above.
		if (pImages)
		{
			lLinkTxt.append("<img align=\"middle\" border=\"0\" " + "src=\"" + "cid:"
					+ lIconResourceFile + "\">");
		}
		else
		{
			String lImgHrefPath = imagePathFor("com/evdevel/ui/images/to-top.png");
			if (File.separator.equals("\\"))
				lImgHrefPath = lImgHrefPath.replace('\\', '/');

			String lHrefPath;
			// In export mode 1 the src is built from imageBaseUrl and a fixed file name instead of
			// the copied icon.
			if (exportMode == 1)
			{
				lHrefPath = imageBaseUrl + "to-top.gif";
			}
			else
			{
				lHrefPath = lImgHrefPath;
			}
			lLinkTxt.append("<img align=\"middle\" border=\"0\" " + "src=\"" + lHrefPath
					+ "\">");
		}
		lLinkTxt.append("</a>" + "</td></tr>");
		return lLinkTxt.toString();
	}

	/** Resets the image settings to their defaults: report images are copied next to the report. */
	public static void initStatics()
	{
		exportMode = 0;
		imageBaseUrl = "";
	}

	/** Ends the document with the company lines of the template's header and footer. */
	public static void addWatermark(Document pDocument, ReportTemplate pReportTemplate) throws Exception
	{
		writeCompanyHeader(pDocument, pReportTemplate);
	}

	/**
	 * Adds the template's footer text as a centered 10 point paragraph. It then adds the company
	 * web address as a centered blue link when the setting asks for it. Nothing is added when the
	 * template has no header and footer settings.
	 */
	public static void writeCompanyHeader(Document pDocument, ReportTemplate pReportTemplate)
			throws Exception
	{
		ReportSettings lRepSettings = pReportTemplate.getHeaderFooter();
		if (lRepSettings == null)
		{
			return;
		}
		String pCompanyHeader = lRepSettings.getFooterText();
		if (isNotEmpty(pCompanyHeader))
		{
			Font lCompanyHeadFont = getFont(10, Font.NORMAL, java.awt.Color.BLACK);
			Chunk lCompanyHeaderChunk = new Chunk(pCompanyHeader + "\n", lCompanyHeadFont);
			Paragraph lPara = new Paragraph(14, lCompanyHeaderChunk);
			lPara.setAlignment(Paragraph.ALIGN_CENTER);
			pDocument.add(lPara);
		}
		String pCompanyWebAdr = lRepSettings.getCompanyWebAddress();
		if (isNotEmpty(pCompanyWebAdr) && !pCompanyWebAdr.matches("\\w+://.*"))
		{
			pCompanyWebAdr = "http://" + pCompanyWebAdr;
		}

		if (lRepSettings.getAddCompanyWebAddress() && isNotEmpty(pCompanyWebAdr))
		{
			Chunk lCompanyWebChunk = new Chunk(pCompanyWebAdr);
			lCompanyWebChunk.setAnchor(pCompanyWebAdr);
			lCompanyWebChunk.setFont(getFont(10, Font.NORMAL, java.awt.Color.BLUE));
			Paragraph lCompanyWebPara = new Paragraph(lCompanyWebChunk);
			lCompanyWebPara.setAlignment(Paragraph.ALIGN_CENTER);
			pDocument.add(lCompanyWebPara);
		}
	}

	/**
	 * Title block without a default date string.
	 */
	public static void writeReportTitle(Document pDocument, AbstractReportTemplate pReportTemplate,
			AbstractProject pAbsProject) throws Exception
	{
		writeReportTitleWithDefault(pDocument, pReportTemplate, pAbsProject, null);
	}
	/**
		Write the title and the date information in the document header.
	
		@param pDocument the document object
		@param pReportTemplate the report template
	*/
	public static void writeReportTitleWithDefault(
			Document pDocument,
			AbstractReportTemplate pReportTemplate,
			AbstractProject pAbsProject,
			String pDefaultDateString) throws Exception
	{
		// The header goes first so the title and date follow it in the document.
		addHeaderToDocument(pDocument, pReportTemplate, false);

		String pTitle = pReportTemplate.getTitle();
		if (isNotEmpty(pTitle))
		{
			Font lReportTitleFont = getFont(16, Font.BOLD, java.awt.Color.BLACK);
			Chunk lReportTitleCh = new Chunk(pTitle, lReportTitleFont);
			Paragraph lPara = new Paragraph(new Phrase(20, lReportTitleCh));
			lPara.setAlignment(Paragraph.ALIGN_CENTER);
			pDocument.add(lPara);
		}

		ResourceBundle rb = Application.getResourceBundle();
		// The day the report shows (a template day of -1 is the latest update's), as in the HTML
		// reports. The default string is used only when it is -1. Without one the "no update"
		// message is shown.
		int lDate = pReportTemplate.getLastUpdateDay();
		String lUpdateString = (pDefaultDateString != null ? pDefaultDateString : Message.Arg(
				AbstractApplication.getResourceBundle(),
				"cr.noupdate"));

		StringBuffer lProjectAndDateTitle = new StringBuffer();
		// The project name and the date are separated by a line break within one centered
		// paragraph.
		lProjectAndDateTitle.append(Message.Arg(rb, "prj.project") + " " + pAbsProject.getProjectName()
				+ AbstractApplication.LINE_SEPARATOR
				+ (lDate == -1 ? lUpdateString : AbstractApplication.GetDateFormatter().formatDate(
						new JulianDay(lDate).GetGregorianDate())));
		// Types 0 and 3 get no comparison date suffix, but every other template type does.
		if (pReportTemplate.getTemplateType() != 0
				&& pReportTemplate.getTemplateType() != 3)
		{
			lProjectAndDateTitle.append(comparisonDateSuffix(pReportTemplate));
		}
		Font lReportDateFont = getFont(10, Font.NORMAL, java.awt.Color.BLACK);

		Chunk lReportDateCh = new Chunk(lProjectAndDateTitle.toString(), lReportDateFont);
		Paragraph lPara = new Paragraph(new Phrase(14, lReportDateCh));
		lPara.setAlignment(Paragraph.ALIGN_CENTER);
		pDocument.add(lPara);
	}

	/**
	 * Returns the page size in points for report page index 0 to 3, using stored inches or the A4
	 * defaults, multiplied by 72. A non-portrait page is rotated, which swaps width and height, so
	 * the A4 defaults give about 842 by 595 points.
	 */
	public static Rectangle pageRectangle(int pPageIndex)
	{
		ApplicationStorage fAppStorage = AbstractApplication.GetApplicationStorage();
		float lWidth = fAppStorage.getFloat(pageWidthKeys[pPageIndex], pageWidthInches);
		float lHeight = fAppStorage.getFloat(pageHeightKeys[pPageIndex], pageHeightInches);
		boolean lPortrait = fAppStorage.getBoolean(pagePortraitKeys[pPageIndex], pagePortraitDefaults[pPageIndex]);
		Rectangle lRect = new Rectangle(lWidth * 72, lHeight * 72);
		return (lPortrait ? lRect : lRect.rotate());
	}

	/**
	 * Stored left margin, or defaultPageMargin when none is stored. The three methods below work
	 * the same way for their sides.
	 */
	public static double pageLeftMargin()
	{
		return (AbstractApplication.GetApplicationStorage().getDouble(pageLeftKey, defaultPageMargin));
	}

	public static double pageRightMargin()
	{
		return (AbstractApplication.GetApplicationStorage().getDouble(pageRightKey, defaultPageMargin));
	}

	public static double pageTopMargin()
	{
		return (AbstractApplication.GetApplicationStorage().getDouble(pageTopKey, defaultPageMargin));
	}

	public static double pageBottomMargin()
	{
		return (AbstractApplication.GetApplicationStorage().getDouble(pageBottomKey, defaultPageMargin));
	}

	/**
	 * Builds a complete HTML page summarizing a template: name, type, title, optional description,
	 * the compared dates, the inputs and then the output options.
	 */
	public static String reportSummaryHtml(ReportTemplate pReportTemplate)
	{
		StringBuffer fSB = new StringBuffer();
		// begin html and body tags
		fSB.append("<html>");
		fSB.append("<head><STYLE type=\"text/css\">h2 {font-size:14px; border-width: 0; text-align: left; text-width:bold;font-family: Verdana; margin-top:10px; margin-bottom: 2px} div {font-family:Verdana} h1 {text-align: left; text-width:bold;font-family:Verdana; font-size:16px; margin-top:0px;} body {font-family:Verdana} b {color:#FD4A03}</STYLE></head>");
		fSB.append("<body><table><tr><td nowrap><h1 style=\"color: #254EA0\">");
		fSB
				.append(Message.Arg(Application.getResourceBundle(), "report.summary"));
		fSB.append("</h1>");

		// name, type and title
		fSB.append(styledPairRow(
				Message.Arg(Application.getResourceBundle(), "customreport.customname"),
				pReportTemplate.getTemplateName(),
				"style=\"color: #FD4A03\"",
				null));
		// The template type indexes ReportTemplate.reportNames, so it must lie inside that array.
		fSB.append(styledPairRow(
				Message.Arg(Application.getResourceBundle(), "rep.type") + ":",
				ReportTemplate.reportNames[pReportTemplate.getTemplateType()],
				"style=\"color: #FD4A03\"",
				null));
		fSB.append(styledPairRow(
				Message.Arg(Application.getResourceBundle(), "report.title.lbl"),
				pReportTemplate.getTitle(),
				"style=\"color: #FD4A03\"",
				null));

		String lPrefix = pReportTemplate.getPrefix();
		if (lPrefix != null && lPrefix.length() > 0)
		{
			fSB.append(styledPairRow(
					Message.Arg(Application.getResourceBundle(), "event.description") + ":",
					pReportTemplate.getPrefix(),
					"style=\"color: #FD4A03\"",
					null));
		}

		// The date line comes from compareDateText, with or without the compared-to date.
		fSB.append(divWithClass(compareDateText(pReportTemplate), "style=\"color: #254EA0\""));

		// inputs
		String inputsString = inputsHtml(pReportTemplate);
		// inputsHtml returns null when the template has no inputs, and the section is then left
		// out.
		if (inputsString != null)
		{
			fSB.append(inputsString);
		}

		// outputs
		fSB.append(outputHtml(pReportTemplate));

		fSB.append("</font></td></tr></table></body></html>");

		return fSB.toString();
	}

	/**
	 * A div with a label span and a value span. Both texts are escaped, and a null style gives
	 * black text.
	 */
	protected static String styledPairRow(
			String pLabel,
			String pValue,
			String pLabelStyle,
			String pValueStyle)
	{
		StringBuffer fResult = new StringBuffer();
		fResult.append("<div>");

		fResult.append("<span");
		if (pLabelStyle != null)
		{
			fResult.append(" " + pLabelStyle);
		}
		else
		{
			fResult.append(" style=\"color:black\"");
		}
		fResult.append(">");
		fResult.append(escapeHtml(pLabel));
		fResult.append("</span>&nbsp;");

		fResult.append("<span");
		if (pValueStyle != null)
		{
			fResult.append(" " + pValueStyle);
		}
		else
		{
			fResult.append(" style=\"color:black\"");
		}
		fResult.append(">");
		fResult.append(escapeHtml(pValue));
		fResult.append("</span>");

		fResult.append("</div>");

		return fResult.toString();
	}

	/**
	 * Describes the report date and, when comparison is shown, the date it is compared to. A day
	 * of -1 means the latest update. A previous day of -1 means the previous update, and -2 means
	 * a custom number of days ago. Other values are Julian day numbers formatted as dates.
	 */
	protected static String compareDateText(AbstractReportTemplate pReportTemplate)
	{
		String lFirstDateString = null;

		if (pReportTemplate.getJulianDay() == -1)
		{
			lFirstDateString = "[" + Message.Arg(AbstractApplication.getResourceBundle(), "last.upd") + "]";
		}
		else
		{
			lFirstDateString = AbstractApplication.GetDateFormatter().formatDate(
					new JulianDay(((ReportTemplate) pReportTemplate).getJulianDay()).GetGregorianDate());
		}

		String lSecondDateString = null;
		if (pReportTemplate.isShowComparisonFlag())
		{

			if (pReportTemplate.getPrevDay() == -1)
			{
				lSecondDateString = "[" + Message.Arg(AbstractApplication.getResourceBundle(), "prev.upd") + "]";
			}
			else if (pReportTemplate.getPrevDay() == -2)
			{
				lSecondDateString = "["
						+ Message.Arg(
								Application.getResourceBundle(),
								"days.ago",
								Integer.valueOf(pReportTemplate.getCustomPreviousDateValue()))
						+ "]";
			}
			else
			{
				lSecondDateString = AbstractApplication.GetDateFormatter().formatDate(
						new JulianDay(pReportTemplate.getPrevDay()).GetGregorianDate());
			}
		}

		if (lSecondDateString == null)
		{
			return Message.Arg(
					AbstractApplication.getResourceBundle(),
					"report.date.no.compare.to",
					lFirstDateString);
		}
		else
		{
			return Message.Arg(
					AbstractApplication.getResourceBundle(),
					"report.date.compare.to",
					lFirstDateString,
					lSecondDateString);
		}
	}

	/**
	 * Lists each input type with its short label in bold and its values below. Each value is
	 * escaped and indented, values are separated by line breaks, and null values show as empty
	 * text.
	 */
	private static String inputsHtml(AbstractReportTemplate pReportTemplate)
	{
		if (pReportTemplate.getTemplateDelegate().size3() == 0)
		{
			return null;
		}

		String nbsp = "&nbsp;&nbsp;&nbsp;&nbsp;";

		StringBuffer fHtml = new StringBuffer();
		fHtml.append(headingWithClass(
				Message.Arg(Application.getResourceBundle(), "input"),
				"style=\"color: #254EA0\""));

		int lTypeIndexCount = pReportTemplate.getTemplateDelegate().size3();
		// Advanced backlink templates list only the first input type. The cast requires a
		// ReportTemplate.
		if (((ReportTemplate) pReportTemplate).isBacklinksAdvanced())
		{
			lTypeIndexCount = 1;
		}

		for (int i = 0; i < lTypeIndexCount; i++)
		{
			String lDivTagValue = pReportTemplate.getTemplateDelegate().getShortLabel(i);
			fHtml.append(nbsp);
			fHtml.append("<b>");
			fHtml.append(escapeHtml(lDivTagValue));
			fHtml.append("</b>");

			Collection lValues = pReportTemplate.getTemplateDelegate().findAll(i, null, 0);
			StringBuffer lPackedValues = new StringBuffer();
			Iterator lValuesIter = lValues.iterator();
			while (lValuesIter.hasNext())
			{
				lPackedValues.append(nbsp);
				lPackedValues.append(nbsp);
				Object lEachValue = lValuesIter.next();
				lPackedValues.append(escapeHtml(lEachValue != null ? lEachValue.toString() : ""));

				if (lValuesIter.hasNext())
				{
					lPackedValues.append("<br>");
				}
			}
			fHtml.append("<div>");
			fHtml.append(lPackedValues.toString());
			fHtml.append("</div>");
		}

		return fHtml.toString();
	}

	/**
	 * Builds the output section in fixed order: format, chart, filters, header and footer, sort
	 * and group, columns, and URL coloring.
	 */
	private static String outputHtml(AbstractReportTemplate pReportTemplate)
	{
		String nbsp = "&nbsp;&nbsp;&nbsp;&nbsp;";

		StringBuffer fHtml = new StringBuffer();
		fHtml.append(headingWithClass(
				Message.Arg(Application.getResourceBundle(), "output"),
				"style=\"color: #254EA0\""));

		fHtml.append(reportFormatHtml(pReportTemplate, nbsp));
		fHtml.append(chartOptionsHtml(pReportTemplate, nbsp));
		fHtml.append(filtersHtml(pReportTemplate, nbsp));
		fHtml.append(headerFooterHtml(pReportTemplate, nbsp));
		fHtml.append(sortGroupHtml(pReportTemplate, nbsp));
		fHtml.append(columnsHtml(pReportTemplate, nbsp));

		fHtml.append(colorUrlsHtml(pReportTemplate, nbsp));

		return fHtml.toString();
	}

	/**
	 * Empty when the template is not displayed. With charts off, only "no" follows the label. With
	 * charts on, the time range, maximum value and legend setting follow on indented lines.
	 */
	private static String chartOptionsHtml(
			AbstractReportTemplate pAbstractReportTemplate,
			String pNbsp)
	{
		if (!pAbstractReportTemplate.isDisplayed())
		{
			return "";
		}

		StringBuffer fHtml = new StringBuffer();
		fHtml.append("<div>");
		fHtml.append(pNbsp);
		fHtml.append("<b>");
		fHtml.append(Message.Arg(Application.getResourceBundle(), "cr.chart") + ": ");
		fHtml.append("</b>");

		if (!pAbstractReportTemplate.isCharts())
		{
			fHtml.append(Message.Arg(Application.getResourceBundle(), "no"));
			return fHtml.toString();
		}

		fHtml.append(Message.Arg(Application.getResourceBundle(), "yes"));
		fHtml.append("<br>");
		fHtml.append(pNbsp);
		fHtml.append(pNbsp);

		fHtml.append(Message.Arg(Application.getResourceBundle(), "pref.tab.timerange")
				+ ": ");
		fHtml.append(timeRangeLabel(pAbstractReportTemplate.getChartTimeRangeIndex()));
		fHtml.append("<br>");
		fHtml.append(pNbsp);
		fHtml.append(pNbsp);

		fHtml.append(Message.Arg(Application.getResourceBundle(), "maximum.value")
				+ ": ");
		fHtml.append(pAbstractReportTemplate.getComponentTitle(pAbstractReportTemplate
				.getChartPosRangeIndex()));
		fHtml.append("<br>");
		fHtml.append(pNbsp);
		fHtml.append(pNbsp);

		fHtml.append(Message.Arg(Application.getResourceBundle(), "show.legend")
				+ ": ");
		if (pAbstractReportTemplate.isLegend())
		{
			fHtml.append(Message.Arg(Application.getResourceBundle(), "yes"));
		}
		else
		{
			fHtml.append(Message.Arg(Application.getResourceBundle(), "no"));
		}

		fHtml.append("</div>");

		return fHtml.toString();
	}

	/**
	 * Empty when the template has no row order. Otherwise each row index gives a component name
	 * and the label of its current filter value. Templates with an order option add the rank
	 * filter text last. The template must be a ReportTemplate.
	 */
	private static String filtersHtml(
			AbstractReportTemplate pAbstractReportTemplate,
			String pIndentation)
	{
		StringBuffer fHtml = new StringBuffer();
		fHtml.append("<div>");
		int[] lRowOrder = pAbstractReportTemplate.getRowOrder();
		// The div already written to the buffer is dropped along with it.
		if (lRowOrder == null)
		{
			return "";
		}

		fHtml.append(pIndentation);
		fHtml.append("<b>");
		fHtml.append(Message.Arg(Application.getResourceBundle(), "filters"));
		fHtml.append("</b>");
		for (int i = 0; i < lRowOrder.length; i++)
		{
			fHtml.append("<br>");

			String lLabel = pAbstractReportTemplate.getComponentName(lRowOrder[i]);
			fHtml.append(pIndentation);
			fHtml.append(pIndentation);
			fHtml.append(lLabel); // no need to escape;

			fHtml.append(": ");
			int lFiltValue = pAbstractReportTemplate.getFilter(lRowOrder[i]);
			fHtml.append(pAbstractReportTemplate.getComponentLabel(lRowOrder[i], lFiltValue));
		}
		if (((ReportTemplate) pAbstractReportTemplate).hasOrderOption())
		{
			fHtml.append("<br>");
			fHtml.append(pIndentation);
			fHtml.append(pIndentation);
			fHtml.append(ReferrerRankFilter.GetRankFilterText(((ReportTemplate) pAbstractReportTemplate)
					.getRankFilterIndex()));
		}
		fHtml.append("</div>");
		return fHtml.toString();
	}

	/**
	 * Writes the sort block when the delegate is enabled and the grouping block when it is ready.
	 * Either, both or neither may appear, and with neither the result is empty.
	 */
	private static String sortGroupHtml(
			AbstractReportTemplate pTemplate,
			String pIndentation)
	{
		StringBuffer fHtml = new StringBuffer();
		if (pTemplate.getTemplateDelegate().isEnabled())
		{
			fHtml.append("<div>");
			fHtml.append(pIndentation);
			fHtml.append("<b>");
			fHtml.append(Message.Arg(Application.getResourceBundle(), "sort.ref.tip"));
			fHtml.append("</b>");

			fHtml.append("<br>");
			fHtml.append(pIndentation);
			fHtml.append(pIndentation);
			String lSortBy = pTemplate.getTemplateDelegate().describe(
					((ReportTemplate) pTemplate).getOrderBy());
			fHtml.append(Message.Arg(Application.getResourceBundle(), "order.by") + " ");
			fHtml.append(lSortBy); // no need to escape;

			fHtml.append("<br>");
			fHtml.append(pIndentation);
			fHtml.append(pIndentation);
			fHtml.append(Message.Arg(Application.getResourceBundle(), "order") + " ");
			fHtml.append(((ReportTemplate) pTemplate).isSortAscending() ? Message.Arg(
					Application.getResourceBundle(),
					"asc") : Message.Arg(Application.getResourceBundle(), "des"));
			fHtml.append("</div>");
		}
		if (pTemplate.getTemplateDelegate().isReady())
		{
			fHtml.append("<div>");
			fHtml.append(pIndentation);
			fHtml.append("<b>");
			fHtml.append(Message.Arg(Application.getResourceBundle(), "group.by") + " ");
			fHtml.append("</b>");
			fHtml.append(pTemplate.getTemplateDelegate().getLabel(
					pTemplate.getGroupByValue())); // no need to escape;
			fHtml.append("</div>");
		}

		return fHtml.toString();
	}

	/**
	 * Written only when the delegate is dirty. Shows "yes" when every path selection is true.
	 * Otherwise it shows "no" and the escaped label of each selected column, looked up through the
	 * type code at the same index, so the type code array must be at least as long as the
	 * selection array.
	 */
	private static String columnsHtml(
			AbstractReportTemplate pTemplate,
			String pIndentation)
	{
		StringBuffer fHtml = new StringBuffer();
		if (pTemplate.getTemplateDelegate().isDirty())
		{
			fHtml.append("<div>");
			fHtml.append(pIndentation);
			fHtml.append("<b>");
			fHtml.append(Message.Arg(Application.getResourceBundle(), "show.all.cols"));
			fHtml.append("</b> :");

			boolean lAllColumns = true;
			boolean[] lPathSelection = pTemplate.getPathSelection();
			for (int i = 0; i < lPathSelection.length; i++)
			{
				if (!lPathSelection[i])
				{
					lAllColumns = false;
					break;
				}
			}

			if (lAllColumns)
			{
				fHtml.append(Message.Arg(Application.getResourceBundle(), "yes"));
			}
			else
			{
				fHtml.append(Message.Arg(Application.getResourceBundle(), "no"));

				int[] lTypeCodes = pTemplate.getTemplateDelegate().getTypeCodes();
				for (int j = 0; j < lPathSelection.length; j++)
				{
					if (lPathSelection[j])
					{
						String lLabel = pTemplate.getTemplateDelegate().describe(
								lTypeCodes[j]);
						fHtml.append("<br>");
						fHtml.append(pIndentation);
						fHtml.append(pIndentation);
						fHtml.append(escapeHtml(lLabel));
					}
				}
			}
			fHtml.append("</div>");
		}
		return fHtml.toString();
	}

	private static String colorUrlsHtml(
			AbstractReportTemplate pAbstractReportTemplate,
			String pIndentation)
	{
		StringBuffer fHtml = new StringBuffer();
		fHtml.append("<div>");
		fHtml.append(pIndentation);
		fHtml.append("<b>");
		fHtml.append(Message.Arg(Application.getResourceBundle(), "color.urls") + ": ");
		fHtml.append("</b>");
		fHtml.append(Message.Arg(Application.getResourceBundle(),
				(pAbstractReportTemplate.isColor()) ? "yes" : "no"));
		fHtml.append("</div>");
		return fHtml.toString();
	}

	/** The line break of the text and HTML reports, under the names the writers use for it. */
	public static final String NEWLINE = LINE_SEPARATOR;
	public static final String NEW_LINE = LINE_SEPARATOR;
	public static final String LINE_BREAK = LINE_SEPARATOR;
	public static final String LINE_END = LINE_SEPARATOR;
	public static final String EOL = LINE_SEPARATOR;

	/** The company header of a text or CSV report (see writePlainHeader). */
	public static void writeReportHeader(PrintWriter writer, AbstractReportTemplate template, String lineBreak)
	{
		writePlainHeader(writer, template, lineBreak);
	}

	/**
	 * Same plain header as writeReportHeader. The aliases below differ only in name and, for the
	 * company variants, in requiring a ReportTemplate.
	 */
	public static void writeTextHeader(PrintWriter writer, AbstractReportTemplate template, String lineBreak)
	{
		writePlainHeader(writer, template, lineBreak);
	}

	public static void writeHeader(PrintWriter writer, AbstractReportTemplate template, String lineBreak)
	{
		writePlainHeader(writer, template, lineBreak);
	}

	public static void writeCsvHeader(PrintWriter writer, AbstractReportTemplate template, String lineBreak)
	{
		writePlainHeader(writer, template, lineBreak);
	}

	public static void writeCompanyCsv(PrintWriter writer, ReportTemplate template, String lineBreak)
	{
		writePlainHeader(writer, template, lineBreak);
	}

	public static void writeCompanyDelimited(PrintWriter writer, ReportTemplate template, String lineBreak)
	{
		writePlainHeader(writer, template, lineBreak);
	}

	/** The company footer of a text or CSV report (see writePlainFooter). */
	public static void writeTextFooter(PrintWriter writer, AbstractReportTemplate template, String lineBreak)
	{
		writePlainFooter(writer, template, lineBreak);
	}

	/**
	 * Same plain footer as writeTextFooter.
	 */
	public static void writeFooter(PrintWriter writer, AbstractReportTemplate template, String lineBreak)
	{
		writePlainFooter(writer, template, lineBreak);
	}

	public static void writeCsvFooter(PrintWriter writer, AbstractReportTemplate template, String lineBreak)
	{
		writePlainFooter(writer, template, lineBreak);
	}

	/**
	 * Formats the key from the messages bundle with the given arguments.
	 */
	public static String formatMessage(String key, String[] args)
	{
		return wrapMessageParagraph(key, args);
	}

	/** Breaks a long text at spaces (see insertBreaks). */
	public static String wrap(String text, int charsBeforeBreak, String breakString)
	{
		return insertBreaks(text, charsBeforeBreak, breakString);
	}

	public static String getCsvSeparator()
	{
		return csvSeparator();
	}

	public static String getCsvExtension()
	{
		return csvExtension();
	}

	/** A report message with its arguments, as formatReportMessage. */
	public static String wrapMessageParagraph(AbstractReportTemplate pReportTemplate, String pMessage, String[] pArgs)
	{
		return formatReportMessage(pReportTemplate, pMessage, pArgs);
	}

	/** The PDF font of the given size, style and color. */
	public static Font createFont(int size, int style, Color color) throws Exception
	{
		return getFont(size, style, color);
	}

	/** The background of a table row: every other row gets the shading color. */
	public static Color getRowBackground(int row, Color evenRowColor)
	{
		return pickRowColor(row, evenRowColor);
	}

	/**
	 * Same row color as getRowBackground with a color.
	 */
	public static Color getRowColor(int row, Color evenRowColor)
	{
		return pickRowColor(row, evenRowColor);
	}

	/**
	 * Row color for a Swing table, chosen by getRowColorFor.
	 */
	public static Color getRowBackground(int row, javax.swing.JTable table)
	{
		return getRowColorFor(row, table);
	}

	public static Color getRowColor(int row, javax.swing.JTable table)
	{
		return getRowColorFor(row, table);
	}

	/** The color as six hex digits, e.g. "FF0000". */
	public static String toHex(Color color)
	{
		return toHexRgb(color);
	}

	/**
	 * Same six hex digits as toHex.
	 */
	public static String toHexColor(Color color)
	{
		return toHexRgb(color);
	}

	public static String colorToHex(Color color)
	{
		return toHexRgb(color);
	}

	/** The background of the table headings: the shading of the alternate rows. */
	public static Color headerBackgroundColor()
	{
		return getAlternateRowColor();
	}

	public static Color getHeaderColor()
	{
		return getAlternateRowColor();
	}

	public static Color getShadingColor()
	{
		return getAlternateRowColor();
	}

	/**
	 * Another name for the striped row color of getRowBackground.
	 */
	public static Color rowBackground(int row, Color evenRowColor)
	{
		return pickRowColor(row, evenRowColor);
	}

	public static Color getStripeColor(int row, Color evenRowColor)
	{
		return pickRowColor(row, evenRowColor);
	}

	public static Color rowColorFor(int row, Color evenRowColor)
	{
		return pickRowColor(row, evenRowColor);
	}

	/**
	 * True only for non-null text with at least one non-whitespace character, so "  " gives false.
	 */
	public static boolean hasText(String value)
	{
		return value != null && value.trim().length() > 0;
	}

	public static boolean hasValue(String value)
	{
		return hasText(value);
	}

	/**
	 * The value must not be null, as in truncateText.
	 */
	public static String truncate(String pValue, int len)
	{
		return truncateText(pValue, len);
	}

	/**
	 * The stored separator, or a tab when none is stored.
	 */
	public static String csvSeparator()
	{
		return (Application.GetApplicationStorage().getString(csvSeparatorKey, tabSeparator));
	}

	/**
	 * The stored CSV file extension, or "csv".
	 */
	public static String csvExtension()
	{
		return (Application.GetApplicationStorage().getString(csvExtensionKey, "csv"));
	}

	/**
	 * Writes one XML element, indented by two tabs, for each company and client field that is not
	 * empty. Values are trimmed and escaped by escapeXml. Nothing is written when the template has
	 * no header and footer settings.
	 */
	public static void writeCompanyXml(PrintWriter pWriter, ReportTemplate pRep)
	{
		ReportSettings lSettings = pRep.getHeaderFooter();

		if (lSettings == null)
		{
			return;
		}

		if (isNotEmpty(lSettings.getCompanyName()))
		{
			pWriter.println("\t\t<company_name>" + escapeXml(lSettings.getCompanyName())
					+ "</company_name>");
		}
		if (isNotEmpty(lSettings.getCompanyAddress()))
		{
			pWriter.println("\t\t<company_address>"
					+ escapeXml(lSettings.getCompanyAddress()) + "</company_address>");
		}
		if (isNotEmpty(lSettings.getCompanyWebAddress()))
		{
			pWriter.println("\t\t<company_web>"
					+ escapeXml(lSettings.getCompanyWebAddress()) + "</company_web>");
		}
		if (isNotEmpty(lSettings.getCompanyWebLogo()))
		{
			pWriter.println("\t\t<logopath>" + escapeXml(lSettings.getCompanyWebLogo())
					+ "</logopath>");
		}
		if (isNotEmpty(lSettings.getClientName()))
		{
			pWriter.println("\t\t<client_name>" + escapeXml(lSettings.getClientName())
					+ "</client_name>");
		}
		if (isNotEmpty(lSettings.getClientWebAddress()))
		{
			pWriter.println("\t\t<client_web>" + escapeXml(lSettings.getClientWebAddress())
					+ "</client_web>");
		}

	}

	/**
	 * Writes the footer text as one escaped reportfooter element indented by one tab, or nothing
	 * when the settings or the text are missing.
	 */
	public static void writeReportFooter(PrintWriter pWriter, ReportTemplate pReportTemplate)
	{
		ReportSettings lFooterSettings = pReportTemplate.getHeaderFooter();
		if (lFooterSettings == null)
		{
			return;
		}

		String lFooterStr = lFooterSettings.getFooterText();
		if (isNotEmpty(lFooterStr))
		{

			pWriter.println("\t<reportfooter>" + escapeXml(lFooterStr) + "</reportfooter>");
		}
	}

	/**
	 * Escapes the five XML special characters. Null comes back as null. Other input is trimmed
	 * first, so leading and trailing whitespace never reaches the XML. Example: " a<b " becomes
	 * "a&lt;b".
	 */
	public static String escapeXml(String s)
	{
		if (s == null)
		{
			return s;
		}

		s = s.trim();
		int len = s.length();
		// A string that is blank after trimming comes back as the empty string.
		if (len == 0)
		{
			return s;
		}

		// Created only at the first special character, so text without any is returned without
		// copying.
		StringBuffer buff = null;

		// chunkStart..chunkEnd is the run of plain characters not yet copied. After every
		// replacement both jump past the escaped character. Example for "a<b": at '<' "a" is
		// copied, then "&lt;", and both indexes become 2.
		int chunkStart = 0;
		int chunkEnd = 0;

		for (int i = 0; i < len; i++)
		{

			char ch = s.charAt(i);
			switch (ch)
			{

				case '&':
				{

					if (buff == null)
					{
						buff = new StringBuffer();
					}
					// Copies the pending plain run, steps past the special character and writes
					// its entity. The other cases repeat this with their own entity.
					buff.append(s.substring(chunkStart, chunkEnd));
					chunkStart = ++chunkEnd;
					buff.append(ampEntity);
					break;
				}

				case '<':
				{

					if (buff == null)
					{
						buff = new StringBuffer();
					}
					buff.append(s.substring(chunkStart, chunkEnd));
					chunkStart = ++chunkEnd;
					buff.append(ltEntity);
					break;
				}

				case '>':
				{

					if (buff == null)
					{
						buff = new StringBuffer();
					}
					buff.append(s.substring(chunkStart, chunkEnd));
					chunkStart = ++chunkEnd;
					buff.append(gtEntity);
					break;
				}
				case '\'':
				{

					if (buff == null)
					{
						buff = new StringBuffer();
					}
					buff.append(s.substring(chunkStart, chunkEnd));
					chunkStart = ++chunkEnd;
					buff.append(aposEntity);
					break;
				}
				case '"':
				{
					if (buff == null)
					{
						buff = new StringBuffer();
					}
					buff.append(s.substring(chunkStart, chunkEnd));
					chunkStart = ++chunkEnd;
					buff.append(quotEntity);
					break;
				}
				default:
				{
					// Plain characters only widen the pending run.
					chunkEnd++;
					break;
				}
			}
		}

		// chunkStart stays 0 only if nothing was escaped, because every escape moves it to an
		// index of at least 1.
		if (chunkStart == 0)
		{
			return s;
		}
		else
		{
			// Copies the plain tail after the last escaped character. For "a<b" this adds "b".
			if (chunkStart != chunkEnd)
			{
				buff.append(s.substring(chunkStart, chunkEnd));
			}
			return buff.toString();
		}
	}

	/**
	 * Returns the first value, or "-" when it is negative. When comparison is shown, the change
	 * follows in brackets. The arguments to compareMarker are swapped, so the change is first
	 * minus second: first 5 and second 8 give "5 (-3)". The no-change "-" and the both-absent "?"
	 * markers are left out.
	 */
	public static String changeCountText(
			int pFirstValue,
			int pSecondValue,
			ReportTemplate pReportTemplate)
	{
		StringBuffer fSB = new StringBuffer();
		if (pFirstValue < 0)
		{
			fSB.append("-");
		}
		else
		{
			fSB.append(Integer.toString(pFirstValue));
		}
		if (pReportTemplate.isShowComparisonFlag())
		{
			String lChange = compareMarker(pSecondValue, pFirstValue);
			if (!lChange.equals("-") && !lChange.equals("?"))
				fSB.append(" (" + lChange + ")");
		}
		return fSB.toString();
	}

	/**
	 * Marker for the move from pFirstValue to pSecondValue, where negative means absent. Both
	 * absent gives "?", only the first absent gives "+", and only the second absent gives "x".
	 * Otherwise it is the signed difference second minus first: 3 and 7 give "+4", 7 and 3 give
	 * "-4", and equal values give "-".
	 */
	public static String compareMarker(int pFirstValue, int pSecondValue)
	{
		if (pFirstValue < 0)
		{
			if (pSecondValue < 0)
			{
				return "?";
			}
			else
			{
				return "+";
			}
		}
		else
		{
			if (pSecondValue < 0)
			{
				return "x";
			}
			else
			{
				StringBuffer fSB = new StringBuffer();
				int lDiff = pSecondValue - pFirstValue;
				if (lDiff > 0)
				{
					fSB.append("+");
					fSB.append(Math.abs(lDiff));
				}
				else if (lDiff < 0)
				{
					fSB.append("-");
					fSB.append(Math.abs(lDiff));
				}
				else
				{
					fSB.append("-");
				}
				return fSB.toString();
			}
		}
	}

	/**
	 * Cuts text longer than len to len minus 3 characters plus "...", so the result is len
	 * characters long. Shorter text is returned unchanged. Example: 50 characters with len 40 give
	 * 37 characters plus "...".
	 */
	public static String truncateText(String pValue, int len)
	{
		int bs = len;
		if (pValue.length() > bs)
		{
			return pValue.substring(0, bs - 3) + "...";
		}
		else
		{
			return pValue;
		}
	}

	/**
	 * Truncates to at most 60 characters, as truncateText does.
	 */
	public static String truncateLabel(String pStyleDescription)
	{
		return truncateText(pStyleDescription, 60);
	}

	/**
	 * Example: " Foo " gives "foo.gif".
	 */
	public static String searchEngineImageName(String pSearchEngineName)
	{
		return pSearchEngineName.trim().toLowerCase() + ".gif";
	}

	/**
	 * Looks up the logo through the system class loader first. When that finds nothing, it looks
	 * inside the application and search-engine jars.
	 */
	public static URL searchEngineImageUrl(String pSearchEngine)
	{
		URL systemResource = ClassLoader.getSystemResource("com/evdevel/linkmanager/searchengine/"
				+ searchEngineImageName(pSearchEngine));

		if (systemResource == null)
		{
			systemResource = Application.GetURLOfImageFromJar(
					"com/evdevel/linkmanager/searchengine/" + searchEngineImageName(pSearchEngine),
					true,
					"linkmanager.jar",
					SearchEngineRegistry2.getJarName(),
					"linkmanagerse.jar");
		}

		return systemResource;
	}

	/**
	 * Copies the resource into the folder under its own file name, the part after the last slash,
	 * and returns that name.
	 */
	public static String copyImageToDir(String pSourceFile, String pDestinationPath)
	{
		String lImageFile = pSourceFile.substring(pSourceFile.lastIndexOf("/") + 1);
		copyResourceFile(pSourceFile, pDestinationPath + File.separator + lImageFile, true);
		return lImageFile;
	}

	/**
	 * Adds a PDF change cell for counts, where zero or less means absent. Equal positive values
	 * show the no-change icon and the count. First absent with second present shows the dropped
	 * icon and the second value. First present with second absent shows the added icon and the
	 * first value. Both absent show the not-found icon. Otherwise it shows a move icon, the first
	 * value and the difference. Example: 7 and 4 give moved up, "7" and "3". A null color means
	 * black.
	 */
	public static void addChangeCell(
			int pFirstValue,
			int pSecondValue,
			PdfPTable pTable,
			boolean pAlternate,
			java.awt.Color newRowColor) throws Exception
	{
		Image icon = null;
		String countLabel = null;
		String changeLabel = null;
		if (pFirstValue > 0 && pSecondValue > 0 && pFirstValue == pSecondValue)
		{ //No change
			icon = Image.getInstance(ClassLoader.getSystemResource(notChangedIcon));
			countLabel = Integer.toString(pFirstValue);
			changeLabel = "";
		}
		else if (pFirstValue <= 0 && pSecondValue > 0)
		{ //Dropped
			icon = Image.getInstance(ClassLoader.getSystemResource(droppedIcon));
			countLabel = "";
			changeLabel = Integer.toString(pSecondValue);
		}
		else if (pFirstValue > 0 && pSecondValue <= 0)
		{ //Added
			icon = Image.getInstance(ClassLoader.getSystemResource(addedIcon));
			countLabel = Integer.toString(pFirstValue);
			changeLabel = "";
		}
		else if (pFirstValue <= 0 && pSecondValue <= 0)
		{ //Not Ranked
			icon = Image.getInstance(ClassLoader.getSystemResource(notFoundIcon));
			countLabel = "";
			changeLabel = "";
		}
		else if (pFirstValue > pSecondValue)
		{ //Moved Up
			icon = Image.getInstance(ClassLoader.getSystemResource(movedUpIcon));
			countLabel = Integer.toString(pFirstValue);
			changeLabel = Integer.toString(Math.abs(pFirstValue - pSecondValue));
		}
		else if (pFirstValue < pSecondValue)
		{ //Moved Down
			icon = Image.getInstance(ClassLoader.getSystemResource(movedDownIcon));
			countLabel = Integer.toString(pFirstValue);
			changeLabel = Integer.toString(Math.abs(pFirstValue - pSecondValue));
		}

		pTable.addCell(buildChangeCell(
				countLabel,
				changeLabel,
				icon,
				pAlternate,
				newRowColor == null ? java.awt.Color.BLACK : newRowColor,
				Element.ALIGN_CENTER,
				false));
	}

	/**
	 * Adds a rank cell, where a negative rank means absent. It shows "-" when the first rank is
	 * absent, and the first rank alone when the second is absent or equal. Otherwise it shows the
	 * first rank with an up arrow when it is larger than the second, or a down arrow when smaller,
	 * plus the distance. Example: 3 and 9 give "3", a down arrow and "6".
	 */
	public static void addRankChangeCell(
			int pFirstValue,
			int pSecondValue,
			PdfPTable pTable,
			boolean pAlternate,
			java.awt.Color newRowColor) throws Exception
	{
		String fRankChange = null;
		String fRankPosition = null;
		Image fRankIcon = null;
		if (pFirstValue < 0)
		{
			fRankChange = "-";
			fRankPosition = "";
		}
		else
		{
			if (pSecondValue < 0)
			{
				fRankChange = Integer.toString(pFirstValue);
				fRankPosition = "";
			}
			else
			{
				fRankChange = Integer.toString(pFirstValue);
				if (pFirstValue == pSecondValue)
				{
					fRankPosition = "";
				}
				else
				{
					if (pFirstValue > pSecondValue)
					{
						fRankIcon = Image.getInstance(ClassLoader
								.getSystemResource("com/evdevel/ui/images/moved-up.png"));
					}
					else if (pFirstValue < pSecondValue)
					{
						fRankIcon = Image.getInstance(ClassLoader
								.getSystemResource("com/evdevel/ui/images/moved-down.png"));
					}

					if (fRankIcon != null)
					{
						fRankPosition = Integer.toString(Math.abs(pFirstValue - pSecondValue));
					}
					else
					{
						fRankPosition = " ";
					}
				}
			}
		}

		PdfPCell fCell = buildChangeCell(
				fRankChange,
				fRankPosition,
				fRankIcon,
				pAlternate,
				newRowColor == null ? java.awt.Color.BLACK : newRowColor,
				Element.ALIGN_CENTER,
				false);
		pTable.addCell(fCell);
	}

	/**
	 * Builds a borderless cell holding a two-column table of equal widths. The text is
	 * right-aligned in the left half, and the icon and count are left-aligned in the right half.
	 * Without an icon, a space keeps the right half's layout.
	 */
	private static PdfPCell buildChangeCell(
			String pChText,
			String pChCount,
			Image pChImage,
			boolean pAlternate,
			java.awt.Color pChColor,
			int pHorizontalAlignment,
			boolean pBold) throws Exception
	{
		int lStyle = Font.NORMAL;
		// Bold here means bold and italic, since the two style flags are added together.
		if (pBold)
			lStyle = Font.BOLD + Font.ITALIC;
		Font lChangeFont = getFont(10, lStyle, pChColor);
		Chunk lChangeCountText = new Chunk(pChText, lChangeFont);
		PdfPTable fCellTable = new PdfPTable(2);
		fCellTable.setWidths(new float[]
		{ 50, 50 });
		fCellTable.setWidthPercentage(100f);

		PdfPCell fPhraseCell = new PdfPCell(new Phrase(lChangeCountText));
		fPhraseCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		fPhraseCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		fPhraseCell.setBorder(Rectangle.NO_BORDER);
		fPhraseCell.setLeading(8, 0);
		fCellTable.addCell(fPhraseCell);

		Phrase fImageTextPhase = new Phrase();
		Chunk fImgChunk;
		if (pChImage != null)
		{
			// The icon is lowered by 5 points so it sits on the text line.
			fImgChunk = new Chunk(pChImage, 0, -5);
		}
		else
		{
			fImgChunk = new Chunk(" ", getFont(10, Font.NORMAL, java.awt.Color.BLACK));
		}
		fImageTextPhase.add(fImgChunk);

		Chunk lTextChunk = new Chunk(pChCount, lChangeFont);
		fImageTextPhase.add(lTextChunk);

		PdfPCell fImageCell = new PdfPCell(fImageTextPhase);
		fImageCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		fImageCell.setHorizontalAlignment(Element.ALIGN_LEFT);
		fImageCell.setBorder(Rectangle.NO_BORDER);
		fImageCell.setLeading(8, 0);
		fCellTable.addCell(fImageCell);

		PdfPCell fCell = new PdfPCell(fCellTable);
		fCell.setBorder(Rectangle.NO_BORDER);
		fCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		fCell.setHorizontalAlignment(pHorizontalAlignment);
		fCell.setNoWrap(false);
		// Alternate rows take the shared shading color, converted to iText's color through its RGB
		// value.
		if (pAlternate)
		{
			fCell.setBackgroundColor(new BaseColor(getAlternateRowColor().getRGB()));
		}
		return fCell;
	}

	/**
	 * Copies the template for a preview: no mail, no save, output to the temp folder of the
	 * application folder, opened after generation and marked ready. A blank title is replaced by
	 * the preview title. The name then gets the current time in milliseconds so each preview name
	 * differs.
	 */
	public static ReportTemplate previewCopy(ReportTemplate pReportTemplate)
	{
		ReportTemplate fReportTemplate = new ReportTemplate(pReportTemplate);
		fReportTemplate.setEmail(false);
		fReportTemplate.setSave(false);
		fReportTemplate.setUseProjectReportsPath(false);
		fReportTemplate.setPath(Application.GetApplicationFolder() + "/temp");
		fReportTemplate.setOpen(true);
		if (fReportTemplate.getTitle() == null || fReportTemplate.getTitle().trim().length() == 0)
		{
			fReportTemplate.setTitle(Message.Arg(Application.getResourceBundle(), "preview.title"));
			fReportTemplate.setTemplateName(Message.Arg(Application.getResourceBundle(), "preview.title")
					+ System.currentTimeMillis());
		}
		fReportTemplate.setReady(true);
		return fReportTemplate;
	}

	/**
	 * Inserts pBreakString before the first space found at or beyond every pCharsBeforeBreak
	 * characters. Text no longer than the limit is returned as is. Example: "aaa bbb ccc" with 3
	 * and "<br>" becomes "aaa<br> bbb<br> ccc".
	 */
	public static String insertBreaks(String pInputStringToBreak, int pCharsBeforeBreak, String pBreakString)
	{
		if (pInputStringToBreak.length() <= pCharsBeforeBreak)
		{
			return pInputStringToBreak;
		}

		// break the label
		StringBuffer fBuffer = new StringBuffer(pInputStringToBreak);

		int fSpaceInx;
		// search a space sign starting from the current index and insert the break string before it
		for (int fCurrentLabelInx = pCharsBeforeBreak; (fSpaceInx = fBuffer.toString().indexOf(" ",
				fCurrentLabelInx)) != -1; fCurrentLabelInx = fSpaceInx + pBreakString.length() + pCharsBeforeBreak)
		{
			fBuffer.replace(fSpaceInx, fSpaceInx, pBreakString);
		}
		return fBuffer.toString();
	}

	/**
	 * Approximates an age using 365-day years and 30-day months. 400 days gives "1y 1m", 365 gives
	 * "1y " with a trailing space, and anything under 30 days gives an empty string.
	 */
	public static String formatAge(int pDays)
	{
		int fYears = pDays / 365;
		int fMonths = (pDays % 365) / 30;

		return (fYears > 0 ? fYears + "y" + " " : "") + (fMonths > 0 ? "" + fMonths + "m" : "");
	}

	/**
	 * Returns a head element with the styles of the project information page. style-0 to style-2
	 * are its heading and value classes.
	 */
	public static String reportCss()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(
				"<head><STYLE type=\"text/css\">").append(
				"h2 {font-size:14px; border-width: 0; text-align: left; text-width:bold; font-family: Verdana; margin-top:10px; margin-bottom: 2px; color:#254EA0} ").append(
				"h1 {text-align: left; text-width:bold;font-family:Verdana; font-size:16px; margin-top:0px; color:#254EA0} ").append(
				"div {font-family:Verdana} ").append(
				"body {font-family:Verdana} ").append(
				".style-0 { ").append(
				"font-family:'Arial'; font-size:18pt; font-weight:bold; color:#254EA0; vertical-align:middle; text-align:left; }").append(
				".style-1 { ").append(
				"font-family:'Arial'; font-size:16pt; font-weight:bold; color:#254EA0; vertical-align:middle; text-align:left; }").append(
				".style-2 { ").append(
				"font-family:'Verdana'; font-size:14pt; font-weight:normal; color:black; vertical-align:middle; text-align:left;").append(" } ").append(
				"b {color:#FD4A03} ").append(
				"</STYLE></head>");
		return sb.toString();
	}

	/**
	 * Builds the project information page: name and encoded description, target domains in their
	 * colors, search engines, search depth, report folder, the templates with the date in their
	 * name, and the proxy settings. A null project gives an empty string.
	 */
	public static String projectInfoHtml(ALMProjectInformation pInfo)
	{
		if (pInfo == null)
		{
			return "";
		}

		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append(reportCss());

		String valueStyle = "font-family:'Verdana'; font-size:14pt; font-weight:normal; color:black; vertical-align:middle; text-align:left;";
		sb.append("<h1>");
		sb.append(Message.Arg(messages, "detailed.info"));
		sb.append("</h1>");
		sb.append("<body>");
		sb.append("<table>");

		// project name and description
		sb.append("<tr><td class=\"style-2\">");
		sb.append("<b>" + Message.Arg(messages, "project.name") + ":</b> ");
		// The name is written as is, while the description below is encoded.
		sb.append(pInfo.GetProjectName());
		sb.append("</td></tr>");

		sb.append("<tr><td class=\"style-2\">");
		sb.append("<b>" + Message.Arg(messages, "event.description") + ":</b> ");
		sb.append(WebUtils.HtmlEncodeSpecialCharacters(pInfo.GetProjectDescription()));
		sb.append("</td></tr>");

		sb.append("<tr><td class=\"style-0\">");
		sb.append(divText(Message.Arg(messages, "input") + ":"));
		sb.append("</td></tr>");

		Vector lDomains = pInfo.GetTargetDomains();
		if (lDomains != null)
		{
			// The sort works on the project's own vector, so its order stays changed afterwards.
			Collections.sort(lDomains, new StringComparator());
			sb.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
			sb.append(Message.Arg(messages, "domains"));
			sb.append("</td></tr>");

			int domainCount = 0;

			Iterator iter = lDomains.iterator();
			// The count is tested before it is incremented, so domains are written until the count
			// passes 100. Any domains left over are summarized by the "and more" row.
			while (iter.hasNext() && domainCount++ <= 100)
			{
				TargetDomain lDomain = (TargetDomain) iter.next();
				java.awt.Color lCurrColor = lDomain.GetColor();
				// Each domain row takes its color by replacing the black in the value style.
				sb.append(buildStyledRow(
						valueStyle.replaceFirst("color:black", "color:" + toHexRgb(lCurrColor)),
						lDomain.GetDomain(),
						lCurrColor));
			}
			if (iter.hasNext())
			{
				sb.append(buildStyledRow(
						valueStyle,
						Message.Arg(AbstractApplication.getResourceBundle(), "and.more"),
						java.awt.Color.black));
			}
		}

		Vector lSearchEngines = pInfo.GetSortedSearchEngineNames();
		if (lSearchEngines != null)
		{
			sb.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
			sb.append(Message.Arg(messages, "ses"));
			sb.append("</td></tr>");
			for (Iterator iter = lSearchEngines.iterator(); iter.hasNext();)
			{
				String lSeName = (String) iter.next();
				sb.append(buildRow("style-2", lSeName));
			}
		}

		HashtableResultSet lPropertyBag = pInfo.GetPreferences();

		sb.append("<tr><td class=\"style-0\">");
		sb.append(divText(Message.Arg(messages, "prj.prefs.db1")));
		sb.append("</td></tr>");

		sb.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
		String lValue = ProjectStorage.getPreferenceValue("SearchDepth", lPropertyBag);
		// Used when the project has no search depth of its own: the global depth, or the "get all"
		// text when that depth is 0 or less.
		String lLabel = PerformancePrefs.getSearchDepth() > 0
				? Integer.toString(PerformancePrefs.getSearchDepth())
				: Message.Arg(messages, "pref.tab.performance.getall");
		sb.append("<b>" + Message.Arg(messages, "pref.tab.srcdepth") + "</b> "
				+ (lValue == null ? lLabel : lValue));
		sb.append("</td></tr>");

		sb.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
		String fGlobalPath = "<b>" + Message.Arg(messages, "report.location.pref") + ":</b>&nbsp;";
		String usingGlobal = ProjectStorage.getPreferenceValue(
				"kUseGlobalReportsSaveFolder",
				lPropertyBag);
		String fFinalPath = null;

		// No stored flag means the global reports folder alone, and a flag of 1 adds the project
		// name to it. Any other number uses the project's own folder, or a reports folder under
		// the application folder when that is unset. A flag that is not a number makes parseInt
		// throw.
		if (usingGlobal == null)
		{
			fFinalPath = fGlobalPath + Application.GetGlobalReportsPath();
		}
		else
		{
			boolean lUseGlobal = Integer.parseInt(usingGlobal) == 1 ? true : false;
			if (lUseGlobal)
			{
				fFinalPath = fGlobalPath + Application.GetGlobalReportsPath() + File.separator
						+ pInfo.GetProjectName();
			}
			else
			{
				String path = ProjectStorage.getPreferenceValue(
						"ReportsSaveFolder",
						lPropertyBag);
				if (path == null)
				{
					path = AbstractApplication.GetApplicationFolder() + File.separator + "reports"
							+ File.separator + pInfo.GetProjectName();
				}
				fFinalPath = fGlobalPath + path;
			}
		}
		sb.append(fFinalPath);

		sb.append("</td></tr>");

		ArrayList lDateReports = null;
		Collection reports = pInfo.GetReportTemplates();
		if (reports != null)
		{
			for (Iterator itr = reports.iterator(); itr.hasNext();)
			{
				ReportTemplate rt = (ReportTemplate) itr.next();
				// Only templates with the date in their name are listed, sorted by name.
				if (rt.isDateInName())
				{
					if (lDateReports == null)
						lDateReports = new ArrayList();
					lDateReports.add(rt.getName());
				}
			}
		}
		if (lDateReports != null)
		{
			Collections.sort(lDateReports);
			sb.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
			sb.append("<b>" + Message.Arg(messages, "prj.reports.generate.after.update") + ":</b></td></tr>");
			for (Iterator ite = lDateReports.iterator(); ite.hasNext();)
			{
				String reportName = (String) ite.next();
				sb.append(buildIndentedRow("style-2", reportName, (java.awt.Color)null, "&nbsp;&nbsp;&nbsp;"));
			}
		}

		// proxy settings
		sb.append(proxySettingsHtml(pInfo));

		sb.append("</table>");
		sb.append("</body>");
		sb.append("</html>");

		return sb.toString();
	}

	/**
	 * Lists the proxy settings. When the project uses the global proxy, which is the default when
	 * unset, only that line is shown. Otherwise each value is read with its default: off for the
	 * flags, empty for server and user, and a fixed port string.
	 */
	protected static String proxySettingsHtml(ALMProjectInformation pInfo)
	{
		StringBuffer fHtml = new StringBuffer();

		HashtableResultSet fPropertyBag = pInfo.GetPreferences();

		fHtml.append("<tr><td class=\"style-0\">");
		fHtml.append(divText(Message.Arg(messages, "pref.tab.proxy")));
		fHtml.append("</td></tr>");

		// use global proxy
		boolean lGlobalProxy = true;
		String lValue = ProjectStorage.getPreferenceValue(
				"AbstractProject.kUseGlobalProxy",
				fPropertyBag);
		if (lValue != null)
		{
			lGlobalProxy = Integer.parseInt(lValue) == 1 ? true : false;
		}
		fHtml.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
		fHtml.append("<b>"
				+ Message.Arg(messages, "use.global.proxy")
				+ ": </b> "
				+ yesNo(lGlobalProxy));
		fHtml.append("<td></tr>");

		if (lGlobalProxy)
		{
			return fHtml.toString();
		}

		// use proxy
		boolean lUseProxy = false;
		lValue = ProjectStorage.getPreferenceValue("UseProxy", fPropertyBag);
		if (lValue != null)
		{
			lUseProxy = Integer.parseInt(lValue) == 1 ? true : false;
		}

		fHtml.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
		fHtml.append("<b>" + Message.Arg(messages, "pref.tab.proxy.use") + ": </b> "
				+ yesNo(lUseProxy));
		fHtml.append("<td></tr>");

		// server
		lValue = ProjectStorage.getPreferenceValue("ProxyServer", fPropertyBag);
		if (lValue == null)
		{
			lValue = "";
		}
		fHtml.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
		fHtml.append("<b>" + Message.Arg(messages, "pref.tab.proxy.server") + " </b> "
				+ lValue);
		fHtml.append("<td></tr>");

		//port
		lValue = ProjectStorage.getPreferenceValue("ProxyPort", fPropertyBag);
		if (lValue == null)
		{
			lValue = "8080";
		}
		fHtml.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
		fHtml.append("<b>" + Message.Arg(messages, "pref.tab.proxy.port") + " </b> "
				+ lValue);
		fHtml.append("<td></tr>");

		// use auth
		boolean lUseAuth = false;
		lValue = ProjectStorage.getPreferenceValue(
				"UseProxyAuth",
				fPropertyBag);
		if (lValue != null)
		{
			lUseAuth = Integer.parseInt(lValue) == 1 ? true : false;
		}
		fHtml.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
		fHtml.append("<b>" + Message.Arg(messages, "pref.tab.proxy.useauth") + ": </b> "
				+ yesNo(lUseAuth));
		fHtml.append("<td></tr>");

		// user
		lValue = ProjectStorage.getPreferenceValue("ProxyUser", fPropertyBag);
		if (lValue == null)
		{
			lValue = "";
		}
		fHtml.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
		fHtml.append("<b>" + Message.Arg(messages, "pref.tab.proxy.user") + " </b> "
				+ lValue);
		fHtml.append("<td></tr>");

		// NTLM
		boolean lUseNTLM = false;
		lValue = ProjectStorage.getPreferenceValue(
				"ProxyNtlm",
				fPropertyBag);
		if (lValue != null)
		{
			lUseNTLM = Integer.parseInt(lValue) == 1 ? true : false;
		}
		fHtml.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
		fHtml.append("<b>" + Message.Arg(messages, "ntlm.proxy.auth") + ": </b>"
				+ yesNo(lUseNTLM));
		fHtml.append("<td></tr>");

		return fHtml.toString();
	}

	/**
	 * Logs a warning event with the template name, dates and client name through the client's
	 * named logger. Nothing is logged when no such logger exists.
	 */
	public static void logNoDataWarning(AbstractReportTemplate pTemplate)
	{
		String lMessageString = Message.Arg(
				messages,
				"report.nodata",
				new Object[]
				{ pTemplate.getName(), pTemplate.getDateText(), pTemplate.getPrevDayText(), pTemplate.getClientName() });
		UserLogger lLogger = UserLogger.getNamedInstance(pTemplate.getClientName());
		if (lLogger != null)
		{
			lLogger.logEvent(
					1,
					5,
					Message.Arg(messages, "event.report.warn", pTemplate.getName(), lMessageString));
		}
	}

	/**
	 * Builds a script that fills the element with id "navdata" with a select listing each entry.
	 * Changing the selection moves the page to the anchor of the chosen value. The script calls
	 * render at once, so navigationPlaceholder's row must come earlier in the page.
	 */
	public static String navigationSelectHtml(ArrayList pList)
	{
		StringBuffer fSelectTag = new StringBuffer(Message.Arg(
				AbstractApplication.getResourceBundle(),
				"navigation"));
		fSelectTag.append("&nbsp;<select name='nd' id='nd' onChange='javascript:gotoAnchor(nd.options[nd.selectedIndex].value);'>");
		for (Iterator it = pList.iterator(); it.hasNext();)
		{
			String element = (String) it.next();
			// The same encoded text is used as value and label, so it must also match the anchor
			// names.
			String lEncoded = encodeMarkupText(element);
			fSelectTag.append("<option value='");
			fSelectTag.append(lEncoded);
			fSelectTag.append("'>");
			fSelectTag.append(lEncoded);
			fSelectTag.append("</option>");
		}
		fSelectTag.append("</select>");
		return "<script type=\"text/javascript\">"
				+ "function gotoAnchor(anchor){window.location='#' + anchor;}"
				+ "function render(divcontent) {document.getElementById('navdata').innerHTML=divcontent;}"
				+ "render(\"" + encodeScriptString(fSelectTag.toString()) + "\");"
				+ "</script>";
	}

	/**
	 * Escapes the five markup characters, and null gives an empty string.
	 */
	private static String encodeMarkupText(String pText)
	{
		if (pText == null)
		{
			return "";
		}
		StringBuffer fOut = new StringBuffer(pText.length());
		for (int i = 0; i < pText.length(); i++)
		{
			char ch = pText.charAt(i);
			switch (ch)
			{
				case '&': fOut.append(ampEntity); break;
				case '<': fOut.append(ltEntity); break;
				case '>': fOut.append(gtEntity); break;
				case '"': fOut.append(quotEntity); break;
				case '\'': fOut.append("&#39;"); break;
				default: fOut.append(ch); break;
			}
		}
		return fOut.toString();
	}

	/**
	 * Escapes text for a double-quoted JavaScript string. Angle brackets become unicode escapes so
	 * no closing script tag can appear inside the script. The two Unicode line separators are
	 * escaped because older JavaScript treats them as line ends inside string literals.
	 */
	private static String encodeScriptString(String pText)
	{
		StringBuffer fOut = new StringBuffer(pText.length());
		for (int i = 0; i < pText.length(); i++)
		{
			char ch = pText.charAt(i);
			switch (ch)
			{
				case '\\': fOut.append("\\\\"); break;
				case '"': fOut.append("\\\""); break;
				case '\n': fOut.append("\\n"); break;
				case '\r': fOut.append("\\r"); break;
				case '<': fOut.append("\\u003c"); break;
				case '>': fOut.append("\\u003e"); break;
				case '\u2028': fOut.append("\\u2028"); break;
				case '\u2029': fOut.append("\\u2029"); break;
				default: fOut.append(ch); break;
			}
		}
		return fOut.toString();
	}

	/**
	 * Returns a placeholder row in the HTML report header that the navigation script fills with a select element.
	 */
	public static String navigationPlaceholder()
	{
		// The div's id must match the one navigationSelectHtml fills.
		return "<tr height=10>"
				+ EOL
				+ "<td colspan=11><div class=\"style-1\" style=\"text-align:left;\" id=\"navdata\"></div></td></tr>"
				+ EOL;
	}

	/**
	 * Joins a host or domain with a path, ensuring the result starts with {@code http://}.
	 */
	public static String joinUrl(String host, String path)
	{
		if (host.indexOf("://") == -1)
			host = "http://" + host;
		if (!path.startsWith("/"))
			path = "/" + path;
		return host + path;
	}

	/**
	 * Ensures a URL starts with {@code http://} if it has no protocol prefix.
	 */
	public static String ensureHttpPrefix(String url)
	{
		if (url.indexOf("://") == -1)
			return "http://" + url;
		return url;
	}


	/* The names the report writers use for the helpers above. */
	public static String gotoTopLink(AbstractReportTemplate pReportTemplate, boolean pImages)
	{
		// Casts to ReportTemplate, so any other template subclass makes this throw.
		return gotoTopLink((ReportTemplate) pReportTemplate, pImages);
	}

	/**
	 * Returns the same go-to-top row as gotoTopLink.
	 */
	public static String buildHeader(AbstractReportTemplate pReportTemplate, boolean pImages)
	{
		return gotoTopLink(pReportTemplate, pImages);
	}

	public static String buildLogoHtml(AbstractReportTemplate pReportTemplate, boolean pImages)
	{
		return gotoTopLink(pReportTemplate, pImages);
	}

	public static String sectionHeaderHtml(ReportTemplate pReportTemplate, boolean pImages)
	{
		return gotoTopLink(pReportTemplate, pImages);
	}

	public static String sectionEnd(ReportTemplate pReportTemplate, boolean pImages)
	{
		return gotoTopLink(pReportTemplate, pImages);
	}

	public static String buildSectionEnd(ReportTemplate pReportTemplate, boolean pImages, int pSpan)
	{
		return gotoTopLinkWithSpan(pReportTemplate, pImages, pSpan);
	}

	/**
	 * Same empty legend as buildLegend.
	 */
	public static String sidePanel(boolean pImages, ReportTemplate pReportTemplate)
	{
		return buildLegend(pImages, pReportTemplate);
	}

	/**
	 * The navigation placeholder row.
	 */
	public static String headerEnd()
	{
		return navigationPlaceholder();
	}

	public static String domainLinks(ArrayList pList)
	{
		return navigationSelectHtml(pList);
	}

	/**
	 * Footer markup from footerHtmlFor.
	 */
	public static String footerHtml(AbstractReportTemplate pReportTemplate)
	{
		return footerHtmlFor(pReportTemplate);
	}

	public static String footer(AbstractReportTemplate pReportTemplate)
	{
		return footerHtmlFor(pReportTemplate);
	}

	public static String getFooter(AbstractReportTemplate pReportTemplate)
	{
		return footerHtmlFor(pReportTemplate);
	}

	public static String buildFooter(AbstractReportTemplate pReportTemplate)
	{
		return footerHtmlFor(pReportTemplate);
	}

	/**
	 * The comparison date suffix from comparisonDateSuffix, which the PDF title block also uses.
	 */
	public static String dateSuffix(AbstractReportTemplate pReportTemplate)
	{
		return comparisonDateSuffix(pReportTemplate);
	}

	public static String getSubtitleSuffix(AbstractReportTemplate pReportTemplate)
	{
		return comparisonDateSuffix(pReportTemplate);
	}

	public static String generatedDateSuffix(AbstractReportTemplate pReportTemplate)
	{
		return comparisonDateSuffix(pReportTemplate);
	}

	public static String headerDetails(AbstractReportTemplate pReportTemplate)
	{
		return comparisonDateSuffix(pReportTemplate);
	}

	public static String buildUpdateInfo(AbstractReportTemplate pReportTemplate)
	{
		return comparisonDateSuffix(pReportTemplate);
	}

	public static String toLink(String url)
	{
		return ensureHttpPrefix(url);
	}

	public static String toHref(String url)
	{
		return ensureHttpPrefix(url);
	}

	public static String toLinkTarget(String url)
	{
		return ensureHttpPrefix(url);
	}

	/**
	 * Same as lastChangeDateHtml.
	 */
	public static String formatRankChange(int pFirstValue, int pSecondValue, String pSecondDateString,
		ReportTemplate pReportTemplate, boolean pImages)
	{
		return lastChangeDateHtml(pFirstValue, pSecondValue, pSecondDateString, pReportTemplate, pImages);
	}

	public static String rankChangeMarkup(int pFirstValue, int pSecondValue, String pSecondDateString,
		ReportTemplate pReportTemplate, boolean pImages)
	{
		return lastChangeDateHtml(pFirstValue, pSecondValue, pSecondDateString, pReportTemplate, pImages);
	}

	/**
	 * Same as addChangeCellHtml.
	 */
	public static String formatCountChange(int pFirstValue, int pSecondValue, ReportTemplate pReportTemplate, boolean pImages)
	{
		return addChangeCellHtml(pFirstValue, pSecondValue, pReportTemplate, pImages);
	}

	public static String changeIndicatorHtml(int pFirstValue, int pSecondValue, ReportTemplate pReportTemplate, boolean pImages)
	{
		return addChangeCellHtml(pFirstValue, pSecondValue, pReportTemplate, pImages);
	}

	/**
	 * Same as addRankChangeCell.
	 */
	public static void addRankCell(int pFirstValue, int pSecondValue, PdfPTable pTable, boolean pAlternate,
		Color newRowColor) throws Exception
	{
		addRankChangeCell(pFirstValue, pSecondValue, pTable, pAlternate, newRowColor);
	}

	/**
	 * Same as searchEngineImageTag.
	 */
	public static String searchEngineLink(ISearchEngine fEngine, ReportTemplate pReportTemplate, boolean pImages,
		String pSearchEngineName)
	{
		return searchEngineImageTag(fEngine, pReportTemplate, pImages, pSearchEngineName);
	}

	/**
	 * Writes the plain company header through writeCompanyDelimited.
	 */
	public static void writePlainSection(PrintWriter writer, ReportTemplate template, String lineBreak)
	{
		writeCompanyDelimited(writer, template, lineBreak);
	}

	/**
	 * Same as saveChartImageWithSpan.
	 */
	public static void saveChartImage(JFreeChart pChart, String pImageName, String pImageDirectoryName,
		String pOutputPath, StringBuffer pHtmlFileContent, StringBuffer pMailBodyContent, boolean pChartPictureFlag,
		boolean pMailFlag, int pSpan, PrintWriter pHtmlPrintWriter, PrintWriter pMailPrintWriter) throws IOException
	{
		saveChartImageWithSpan(pChart, pImageName, pImageDirectoryName, pOutputPath, pHtmlFileContent,
			pMailBodyContent, pChartPictureFlag, pMailFlag, pSpan, pHtmlPrintWriter, pMailPrintWriter);
	}

	/**
	 * Draws the chart onto the PDF page through drawChartOnPage.
	 */
	public static void addChartImage(Document document, PdfWriter writer, JFreeChart chart, boolean showCaption)
		throws Exception
	{
		drawChartOnPage(document, writer, chart, showCaption);
	}

	public static void drawChart(Document document, PdfWriter writer, JFreeChart chart, boolean showCaption)
		throws Exception
	{
		drawChartOnPage(document, writer, chart, showCaption);
	}

	/**
	 * The alternate row shading color.
	 */
	public static Color getHighlightColor()
	{
		return getAlternateRowColor();
	}

	/**
	 * The shading color as a packed RGB int.
	 */
	public static int getHeaderFillColor()
	{
		return getAlternateRowColor().getRGB();
	}

	public static int getBackgroundRgb()
	{
		return getAlternateRowColor().getRGB();
	}

	/**
	 * Same as pageLeftMargin.
	 */
	public static double getPageLeftMargin()
	{
		return pageLeftMargin();
	}

	public static double getPageRightMargin()
	{
		return pageRightMargin();
	}

	public static double getPageTopMargin()
	{
		return pageTopMargin();
	}

	public static double getPageBottomMargin()
	{
		return pageBottomMargin();
	}

	/** The summary of the template's settings shown by the report wizard. */
	public static String getSummaryText(ReportTemplate pReportTemplate)
	{
		return reportSummaryHtml(pReportTemplate);
	}

	/**
	 * Same striped row color as getRowBackground.
	 */
	public static Color alternateRowColor(int row, Color evenRowColor)
	{
		return getRowBackground(row, evenRowColor);
	}
}
