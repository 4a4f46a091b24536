package com.evdevel.linkmanager.reports;

import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.itextpdf.text.Document;

/**
 * The PDF side of ReportRenderer (iText 5), under the names the PDF writers use: page margins in
 * inches, the report title and the company header, row shading and cell texts.
 */
public class PdfRenderer extends ReportRenderer
{
	public static double getLeftMargin()
	{
		return pageLeftMargin();
	}

	public static double getRightMargin()
	{
		return pageRightMargin();
	}

	public static double getTopMargin()
	{
		return pageTopMargin();
	}

	public static double getBottomMargin()
	{
		return pageBottomMargin();
	}

	/** The report title and the project and date line at the top of the document. */
	public static void writeReportHeader(Document document, AbstractReportTemplate template, AbstractProject project)
		throws Exception
	{
		writeReportTitle(document, template, project);
	}

	/** The company header and footer set for the template. */
	public static void writeHeaderFooter(Document document, ReportTemplate template) throws Exception
	{
		writeCompanyHeader(document, template);
	}

	public static String formatDomain(String domain)
	{
		return domain == null ? "" : domain;
	}

	/** The RGB value of the shading of every other row. */
	public static int getShadeColor()
	{
		return getAlternateRowColor().getRGB();
	}

	/** The address a cell's text links to. */
	public static String toLink(String text)
	{
		return ensureHttpPrefix(text);
	}
}
