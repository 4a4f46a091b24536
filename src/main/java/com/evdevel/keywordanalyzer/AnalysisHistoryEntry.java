package com.evdevel.keywordanalyzer;

import com.evdevel.ConfigurationException;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.util.keywordanalyzer.AnalysisCategory;
import com.evdevel.util.keywordanalyzer.AnalysisItem;
import com.evdevel.util.keywordanalyzer.AnalysisSummary;

import java.util.ArrayList;

/**
 * Stores keyword optimizations in the project: a WebsiteOptimization row for each (page, keyword
 * and time), which gives the analysis its id, and a WebsiteOptimizationValues row for the value of
 * each of its checks.
 */
public class AnalysisHistoryEntry extends ProjectDbReaderTask
{
	private ArrayList entries = new ArrayList();

	/** The analysis to store, in place of any set or added before. */
	public void setAnalysis(AnalysisSummary analysis)
	{
		entries.clear();
		entries.add(analysis);
	}

	public void addEntry(AnalysisSummary analysis)
	{
		entries.add(analysis);
	}

	@Override
	public void runQuery() throws SQLite.Exception, ConfigurationException
	{
		for (int i = 0; i < entries.size(); i++)
		{
			AnalysisSummary analysis = (AnalysisSummary) entries.get(i);
			execute("insert into WebsiteOptimization (Website, Keyword, Date) values (%Q, %Q, %Q);",
					new String[] {analysis.getUrl(), analysis.getKeyword(), Long.toString(analysis.getTime())});
			analysis.setId(getLastInsertId());
			ArrayList categories = analysis.getCategories();
			for (int c = 0; c < categories.size(); c++)
			{
				ArrayList items = ((AnalysisCategory) categories.get(c)).getItems();
				for (int j = 0; j < items.size(); j++)
				{
					AnalysisItem item = (AnalysisItem) items.get(j);
					execute("insert into WebsiteOptimizationValues (WebsiteOptimizationID, KEY, VALUE) values (%Q, %Q, %Q);",
							new String[] {Integer.toString(analysis.getId()), item.getKey(), item.getValue()});
				}
			}
		}
	}

	@Override
	public String getReaderName()
	{
		return "AnalysisHistoryEntry";
	}
}
