/*
 * Base for backlink reports scoped to a domain and URL path. The constructor runs the subclass
 * hooks in a fixed order: initData, then loadSettings with the template. Later calls turn template
 * chart values into Julian days and collect data-source ids for a domain and path, or for every
 * path of each domain in a list. The hooks run before subclass field initializers, so a subclass
 * field with an initializer overwrites anything a hook stored in it.
 */
package com.evdevel.linkmanager.reports.backlinks;

import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.reports.EmailNotifyingReport;
import com.evdevel.linkmanager.reports.ReportBase;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.util.JulianDay;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class DomainReport extends EmailNotifyingReport
{

	/**
	 * A null domain sends getDomainPaths to the flat link list of the data source.
	 */
	protected TargetDomain domain;
	protected TargetURLPath path;
	/**
	 * Read by getDomainSummaries and getDomainPathMap. Both need it to be non-null.
	 */
	protected ArrayList domains;
	protected ArrayList selectedDomains;
	protected int mode = 0;

    public DomainReport(AbstractProject project, AbstractReportTemplate template, boolean enabled)
      throws IOException, DocumentException
	{
        super(project, template, enabled);
		initData();
		loadSettings(template);
    }

	abstract protected void initData();

	abstract protected ReportBase getDataSource();

	abstract protected void loadSettings(AbstractReportTemplate template) throws IOException, DocumentException ;

	// Non-positive values are day offsets relative to today
	public int getStartDay()
	{
		// Zero or less counts back from today: -30 gives today's Julian day minus 30, and 0 gives
		// today.
		int i = getTemplate().getChartStopDateValue();
		if (i <= 0) i = new JulianDay().GetJulianDay() + i;
		return i;
	}

	// Negative values are day offsets relative to today
	public int getEndDay()
	{
		int i = getTemplate().getChartStartDateFromRange();
		// Only negative values are offsets here. A stored 0 is returned as 0, not as today.
		if (i < 0) i = new JulianDay().GetJulianDay() + i;
		return i;
	}

	public int getFirstDay()
	{
		int days = getTemplate().getChartStopDate();
		// -1 is checked before the offset step, so it stays a "no date" marker and never means
		// yesterday. Other values of zero or less count back from today.
		if (days == -1) return -1;
		if (days <= 0) days = new JulianDay().GetJulianDay() + days;
		return days;
	}

	public int getLastDay()
	{
		int days = getTemplate().getChartStartDate();
		// As in getFirstDay, -1 passes through. Here only negative values count back, so 0 stays
		// 0.
		if (days == -1) return -1;
		if (days < 0) days = new JulianDay().GetJulianDay() + days;
		return days;
	}

	public ArrayList getDomainPaths()
	{
		Integer domain_id = domain == null ? null : domain.GetID();
		// Tries the exact domain and path pair first. A missing pair falls through to the per-path
		// or flat lists below.
		Integer id = getDataSource().getValue(domain_id, path);
		ArrayList result = new ArrayList();
		if (id != null){
			result.add(id);
		}else if (domain_id != null){
			Iterator path_iter = getDataSource().getSecondaryKeys(domain_id).iterator();
			TargetURLPath domain_path;
			while(path_iter.hasNext()){
				domain_path = (TargetURLPath)path_iter.next();
				// Each lookup result is added as returned. The list keeps the iteration order of
				// the domain's paths.
				id = getDataSource().getValue(domain_id, domain_path);
				result.add(id);
			}
		}else{
			result = new ArrayList(getDataSource().getFlatDomainLinks());
		}
		return result;
	}

	public Hashtable getAllDomainPaths(){
		ArrayList domains = new ArrayList();
		TargetURLPath domain_path;
		Hashtable domain_paths_table = new Hashtable();
		// This uses the data source's visible domains, not the domains field. The local variables
		// shadow the field.
		domains.addAll(getDataSource().getVisibleDomains());
		TargetDomain domain;
		Iterator path_iter;
		for(int i = 0; i < domains.size(); i++){
			domain = (TargetDomain)domains.get(i);
			ArrayList domain_path_ids = new ArrayList();
			path_iter = getDataSource().getSecondaryKeys(domain.GetID()).iterator();
			while(path_iter.hasNext()){
				domain_path = (TargetURLPath)path_iter.next();
				domain_path_ids.add(getDataSource().getValue(domain.GetID(), domain_path));
			}
			// Keys are domain ids. Hashtable throws on a null id.
			domain_paths_table.put(domain.GetID(), domain_path_ids);
		}
		return domain_paths_table;
	}

	public ArrayList getDomainSummaries()
	{
		return getDataSource().filterDomains(domains);
	}

	public Hashtable getDomainPathMap(){
		Hashtable domain_paths_table = new Hashtable();
		TargetDomain domain;
		TargetURLPath domain_path;
		Iterator path_iter;
		// Same table as getAllDomainPaths, built from the domains field instead.
		for(int i = 0; i < domains.size(); i++){
			domain = (TargetDomain)domains.get(i);
			ArrayList domain_path_ids = new ArrayList();
			path_iter = getDataSource().getSecondaryKeys(domain.GetID()).iterator();
			while(path_iter.hasNext()){
				domain_path = (TargetURLPath)path_iter.next();
				domain_path_ids.add(getDataSource().getValue(domain.GetID(), domain_path));
			}
			domain_paths_table.put(domain.GetID(), domain_path_ids);
		}
		return domain_paths_table;
	}

	public Hashtable getSelectedDomainPathMap(){
		Hashtable domain_paths_table = new Hashtable();
		TargetDomain domain;
		TargetURLPath domain_path;
		Iterator path_iter;
		// Same table again, built from selectedDomains.
		for(int i = 0; i < selectedDomains.size(); i++){
			domain = (TargetDomain)selectedDomains.get(i);
			ArrayList domain_path_ids = new ArrayList();
			path_iter = getDataSource().getSecondaryKeys(domain.GetID()).iterator();
			while(path_iter.hasNext()){
				domain_path = (TargetURLPath)path_iter.next();
				domain_path_ids.add(getDataSource().getValue(domain.GetID(), domain_path));
			}
			domain_paths_table.put(domain.GetID(), domain_path_ids);
		}
		return domain_paths_table;
	}

	public ArrayList getSelectedDomainSummaries()
	{
		// Uses filterLinks, whereas getDomainSummaries uses filterDomains.
		return getDataSource().filterLinks(selectedDomains);
	}

	public TargetDomain getDomain()
	{
		return domain;
	}

	public TargetURLPath getPath() {
		return path;
	}

	public ArrayList getDomains() {
		return domains;
	}

	public ArrayList getSelectedDomains() {
		return selectedDomains;
	}

	public int getMode()
	{
		return mode;
	}
}
