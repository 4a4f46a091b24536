package com.evdevel.reports.keywordanalysis;

import com.evdevel.reports.IReportWriter;

/**
 * The output of a keyword analysis report.
 */
public interface KeywordAnalysisReportWriter extends IReportWriter
{
}
