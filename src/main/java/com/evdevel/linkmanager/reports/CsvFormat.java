package com.evdevel.linkmanager.reports;

/**
 * The CSV (delimited text) format of the reports: the file extension and the cell separator set
 * in the report preferences.
 */
public class CsvFormat
{
	private CsvFormat()
	{
	}

	/** The extension of the CSV report files (without the dot). */
	public static String getCsvExtension()
	{
		return ReportRenderer.csvExtension();
	}

	/**
	 * A separator must be given and may not contain a quote, a line break or a letter or digit,
	 * since those belong to the cell values.
	 */
	public static boolean isValidCsvSeparator(String separator)
	{
		if (separator == null || separator.length() == 0)
			return false;
		for (int i = 0; i < separator.length(); i++)
		{
			char c = separator.charAt(i);
			if (c == '"' || c == '\r' || c == '\n' || Character.isLetterOrDigit(c))
				return false;
		}
		return true;
	}
}
