package com.evdevel.reports;

/**
 * The output of one printable report (HTML, PDF, text, XML or CSV). The generation task adds the
 * header, lets the report's sections write their content, then adds the footer and closes it.
 */
public interface IReportWriter
{
	void AddHeader();

	void AddFooter();

	/** Written in place of the content when a section finds no data. */
	void AddNoDataMessage();

	void Close();
}
