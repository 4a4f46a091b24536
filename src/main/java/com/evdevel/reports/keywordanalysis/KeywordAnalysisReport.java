/*
 * Defines an abstract keyword analysis report whose sections come from a subclass hook run during
 * construction. One keyword section is created lazily and reused, rebound to each website passed
 * in, while the other section lookup and build methods return null. The report is neither
 * paginated nor cacheable.
 */
package com.evdevel.reports.keywordanalysis;

import com.evdevel.AbstractApplication;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.PrintableReport;
import com.evdevel.reports.ReportSection;
import com.evdevel.util.Message;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.Collection;

public abstract class KeywordAnalysisReport extends PrintableReport {

	/**
	 * Null until the first getKeywordSection call, then the one shared instance for this report.
	 */
	private KeywordAnalysisSection keywordSection = null;
	protected KeywordAnalysisReportWriter writer;

	public KeywordAnalysisReport(
			AbstractProject project,
			AbstractReportTemplate template, 
			boolean allowsResize) throws IOException, DocumentException 
			{
		// initSections is abstract and runs inside this constructor, so a subclass override runs
		// before the subclass's own fields are initialized. It must not rely on them.
		super(project, template, allowsResize);
		initSections();

	}

	protected abstract void initSections() throws IOException, DocumentException;

	/**
	 * @return the keywordSection
	 */
	@Override
	public ReportSection getKeywordSection(Object object,Object section) {
		if (keywordSection == null) {
			// The cast throws ClassCastException for a non-Website argument, on this path and the
			// rebind path alike.
			keywordSection = new KeywordAnalysisSection(this, (Website) object);
		} else {
			// Rebinding changes the shared section, so a section returned earlier now shows the
			// new website too.
			keywordSection.setWebsite((Website) object);
		}		
		return keywordSection;
	}
	

	@Override
	public ReportSection createSection(Object metricSections, Object advertisersClickThroughs, Object campaignImpressions, Object matchTypes) {
		return null;
	}

	@Override
	public ReportSection findSection(Object ds, Object defaultForeignId) {		
		return null;
	}

	@Override
	public ReportSection findSectionFor(Object oj, Collection collection) {		
		return null;
	}

	@Override
	public String getTitle() {		
		// Looked up from the application resources on each call rather than cached.
		return Message.Arg(AbstractApplication.getResources(), "kw.analysis.opt.title");
	}

	@Override
	public boolean isPaginated() {
		return false;
	}
	
	@Override
	public boolean isCacheable(){
		return false;
	}

	@Override
	public ReportSection mergeSections(Collection sections, Collection results) {	
		return null;
	}

	@Override
	public ReportSection selectSections(Collection collection, Object type) {		
		return null;
	}

	@Override
	public ReportSection getParentSection() {
		return null;
	}

	@Override
	public ReportSection buildSection(Object target, Object ds, Collection results) {
		return null;
	}

	@Override
	public IReportWriter getWriter() {
		// This class never assigns the field, so this returns null unless a subclass sets it.
		return writer;
	}

	
}
