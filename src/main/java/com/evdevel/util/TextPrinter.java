package com.evdevel.util;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;

/**
 * Prints a plain text on the printer the user picks, line by line over as many pages as needed.
 */
public class TextPrinter implements Printable
{
	private final String[] lines;
	private final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 10);

	private TextPrinter(String text)
	{
		ArrayList list = new ArrayList();
		String[] raw = (text == null ? "" : text).split("\\r?\\n", -1);
		for (int i = 0; i < raw.length; i++)
			list.add(raw[i]);
		lines = (String[]) list.toArray(new String[list.size()]);
	}

	/** Asks for a printer and prints; false when the user cancels or printing fails. */
	public static boolean print(String text)
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(new TextPrinter(text));
		if (!job.printDialog())
			return false;
		try
		{
			job.print();
			return true;
		}
		catch (PrinterException e)
		{
			return false;
		}
	}

	public int print(Graphics g, PageFormat format, int pageIndex)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setFont(font);
		int lineHeight = g2.getFontMetrics().getHeight();
		int perPage = Math.max(1, (int) (format.getImageableHeight() / lineHeight));
		int first = pageIndex * perPage;
		if (first >= lines.length)
			return NO_SUCH_PAGE;
		g2.translate(format.getImageableX(), format.getImageableY());
		for (int i = 0; i < perPage && first + i < lines.length; i++)
			g2.drawString(lines[first + i], 0, (i + 1) * lineHeight);
		return PAGE_EXISTS;
	}
}
