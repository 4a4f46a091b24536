package com.evdevel.util.keywordanalyzer;

/**
 * A row of the optimization report that shows a keyword instead of a check: it has no points.
 */
public class KeywordItem extends AnalysisItem
{
	public KeywordItem(String key, int type, String keyword)
	{
		super(key, type, 0, 0, 0);
		setValue(keyword);
	}
}
