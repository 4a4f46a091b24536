/*
 * Defines the calls a report output format receives (group headings, rows given singly or as
 * ReportRow lists, charts, a no-data message and a flush), so one report builder can drive several
 * formats.
 */
package com.evdevel.linkmanager.reports.output;

import com.evdevel.charts.Chart;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Vector;

public interface ReportOutput
{
	void writeRow(int pageNumber, String name, String url, Color color,	ArrayList items, boolean markRow);

	void writeRows(ArrayList items);

	void writeChart(Chart chart, String caption, String description);

	void flush();
	
	void AddNoDataMessage();

	void writeSummaryGroup(Vector topUrls, boolean showURL, String caption,
			Color color, boolean isColored);

	void beginSearchEngineGroup(boolean isColored);

	void beginGroup(String caption, String searchEngine, Color color, boolean isColored);
}
