package com.evdevel.util;

/**
 * Takes the keywords an import finds.
 */
public interface KeywordSink
{
	void addKeyword(String keyword);
}
