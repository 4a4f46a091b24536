package com.evdevel.util.keywordanalyzer;

import com.evdevel.ApplicationStorage;
import com.evdevel.util.ProxySettings;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

/**
 * The optimization of one of the top pages for a keyword, as the keyword optimization overview
 * compares them; the rank is the page's rank.
 */
public class KeywordEntry extends AnalysisSummary
{
	public KeywordEntry(String keyword, String url, ProxySettings proxy, byte rank, File page,
			ApplicationStorage settings, ResourceBundle messages) throws IOException
	{
		super(keyword, url, proxy, rank, page, settings, messages);
	}
}
