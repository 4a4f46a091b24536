package com.evdevel.util.keywordanalyzer;

/**
 * The keyword row that heads a category of the optimization report; the overview leaves it out.
 */
public class KeywordHeading extends KeywordItem
{
	public KeywordHeading(String key, int type, String keyword)
	{
		super(key, type, keyword);
	}
}
