package com.evdevel.keywordanalyzer;

import com.evdevel.ApplicationStorage;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.keywordanalyzer.AnalysisSummary;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

/**
 * The optimization of a page for a keyword made in the website analysis window, with the name and
 * version of the product that made it.
 */
public class SiteAnalysis extends AnalysisSummary
{
	private String productName;
	private String productVersion;

	public SiteAnalysis(String keyword, String url, ProxySettings proxy, byte rank, File page,
			ApplicationStorage settings, ResourceBundle messages, String productName, String productVersion)
			throws IOException
	{
		super(keyword, url, proxy, rank, page, settings, messages);
		this.productName = productName;
		this.productVersion = productVersion;
	}

	public String getProductName()
	{
		return productName;
	}

	public String getProductVersion()
	{
		return productVersion;
	}
}
