/*
 * Builds a two-page PDF in memory with a HeaderFooterEvent registered on its writer, then reads
 * each page's text back to check that the title and the page number are on it.
 */
package com.evdevel.reports;

import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The PDF reports register a HeaderFooterEvent on their writer: every page carries the report
 * title and its page number, counted from the first number given.
 */
public class HeaderFooterEventTest
{
	@Test
	public void everyPageGetsTheTitleAndItsNumber() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, out);
		// The numbering starts at 5, so page one must show 5 and page two 6: the count runs from
		// the number given, not from 1.
		writer.setPageEvent(new HeaderFooterEvent("Weekly backlinks", new Font(Font.FontFamily.HELVETICA, 10), true, 5));
		document.open();
		document.add(new Paragraph("first page"));
		document.newPage();
		document.add(new Paragraph("second page"));
		document.close();

		// Text extraction shows only that the strings are on the page, not where.
		PdfReader reader = new PdfReader(out.toByteArray());
		String first = PdfTextExtractor.getTextFromPage(reader, 1);
		String second = PdfTextExtractor.getTextFromPage(reader, 2);
		assertTrue(first, first.contains("Weekly backlinks") && first.contains("5"));
		assertTrue(second, second.contains("Weekly backlinks") && second.contains("6"));
		reader.close();
	}
}
