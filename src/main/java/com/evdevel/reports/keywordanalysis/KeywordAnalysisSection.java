/*
 * A report section that holds a Website and supplies fixed metadata to the report: no result set,
 * no start or end date, no subtitle, a maximum row count of -1 and section type 1. Its title is
 * the generic "gen.report.title" key filled with a localized keyword-analysis title, and prepare
 * and close do nothing.
 */
package com.evdevel.reports.keywordanalysis;

import com.evdevel.AbstractApplication;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.reports.PrintableReport;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

public class KeywordAnalysisSection extends ReportSection{
	
    private Website website;
    
	public KeywordAnalysisSection(PrintableReport report, Website website) {
		super(report);		
		this.website = website;
	}

	@Override
	public AbstractResultSet getResultSet() {		
		return null;
	}

	@Override
	public void prepare() {
	}

	@Override
	public void close() {		
	}

	@Override
	public JulianDay getEndDate() {
		return null;
	}	

	@Override
	public int getMaxRows() {
		return -1;
	}
	
	@Override
	public int getSectionType() {
		return 1;
	}

	@Override
	public String getSectionName() {		
		return "KeywordAnalysisReportSection";
	}

	@Override
	public JulianDay getStartDate() {
		return null;
	}

	@Override
	public String getSubtitle() {		
		return null;
	}

	@Override
	public String getTitleKey() {		
		return "gen.report.title";
	}

	@Override
	public String[] getTitleArgs() {
		// The single title argument is looked up in the application resources at each call, so it
		// follows the current resource bundle rather than being fixed at construction.
		String reportTitle = Message.Arg(AbstractApplication.getResources(), "kw.analysis.opt.title");
		return new String[] {reportTitle};
	}
	
	public void setWebsite(Website website){
		this.website = website;
		
	}

}
