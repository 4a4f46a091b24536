package com.evdevel.util.keywordanalyzer;

/**
 * What the website crawler reports its progress to, and asks whether to go on and which encoding
 * to read a page in when the page names none.
 */
public interface ImportMonitor
{
	boolean isAborted();

	void showCurrentPage(String message);

	void showParsingInfo(String message);

	String getDefaultEncoding();
}
