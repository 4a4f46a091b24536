package com.evdevel.reports;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * Page event of the PDF reports: the report title at the top of each page and, when page numbers
 * are on, the page number at the bottom, counted from the given first number.
 */
public class HeaderFooterEvent extends PdfPageEventHelper
{
	private String title;
	private Font font;
	private boolean pageNumbers;
	private int firstPageNumber;

	public HeaderFooterEvent(String title, Font font, boolean pageNumbers, int firstPageNumber)
	{
		this.title = title;
		this.font = font;
		this.pageNumbers = pageNumbers;
		this.firstPageNumber = firstPageNumber;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document)
	{
		Rectangle page = document.getPageSize();
		float center = (document.left() + document.right()) / 2;
		if (title != null && title.length() > 0)
		{
			ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
					new Phrase(title, font), center, page.getTop() - document.topMargin() / 2, 0);
		}
		if (pageNumbers)
		{
			String number = String.valueOf(writer.getPageNumber() - 1 + firstPageNumber);
			ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
					new Phrase(number, font), center, page.getBottom() + document.bottomMargin() / 2, 0);
		}
	}
}
