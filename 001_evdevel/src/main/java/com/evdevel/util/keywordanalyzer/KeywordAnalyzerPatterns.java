package com.evdevel.util.keywordanalyzer;

import java.util.regex.Pattern;

/**
 * The patterns that read a page's parts: group 1 is the text of the title, or the content of the
 * meta description.
 */
public class KeywordAnalyzerPatterns
{
	public static final Pattern TITLE_PATTERN = Pattern.compile("<title[^>]*>(.*?)</title>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static final Pattern DESCRIPTION_PATTERN = Pattern.compile(
			"<meta\\s+name\\s*=\\s*[\"']?description[\"']?\\s+content\\s*=\\s*[\"']([^\"']*)[\"']",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
}
