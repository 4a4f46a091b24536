package com.evdevel.keywordanalyzer;

/**
 * Told by a running analysis or Wayback import (KeywordAnalyzerProgress,
 * WayBackInTimeMachineProgress) when it ends, whether it finished or was canceled.
 */
public interface AnalysisListener
{
	void clearAnalysis();
}
