package com.evdevel.resultset;

import com.evdevel.ui.ReportUITemplate;

import java.util.Iterator;
import java.util.Set;

/**
 * The report templates, by group (the project id; -1 for the global templates), then by template
 * id.
 */
public class ReportTemplatesResultSet extends HashtableResultSet
{
	public static final long serialVersionUID = 1111111L;

	public ReportTemplatesResultSet()
	{
		super(new int[] { 0, 1, -1 }, true, true);
	}

	/** The template of the id, whatever its group; null when there is none. */
	public ReportUITemplate GetReportTemplate(int templateId)
	{
		return GetReportTemplate(Integer.valueOf(templateId));
	}

	public ReportUITemplate GetReportTemplate(Integer templateId)
	{
		for (Iterator it = GetKeys().iterator(); it.hasNext();)
		{
			Object template = GetValue(it.next(), templateId);
			if (template != null)
				return (ReportUITemplate) template;
		}
		return null;
	}
}
