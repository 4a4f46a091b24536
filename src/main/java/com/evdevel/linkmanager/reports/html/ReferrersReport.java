/*
 * Drives the referrers report for each target. The constructor picks a writer for the template's
 * output format. beginReport records the current domain and path and returns one shared
 * ReferrerSection, and the package-level methods forward header, row and no-data calls to that
 * writer. Link-count results and update-date entries are loaded on the first getReferrerIds call
 * and kept until resetCache clears them. The summary, group, collection, list, mixed and
 * sub-report factories all return null.
 */
package com.evdevel.linkmanager.reports.html;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.linkmanager.db.LinksCountEvolutionResultSet;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.EmailNotifyingReport;
import com.evdevel.linkmanager.reports.TargetInputReport;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;
import com.itextpdf.text.DocumentException;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

public class ReferrersReport extends EmailNotifyingReport
{
    /**
     * Counts beginReport calls, one per target begun.
     */
    private int referrerCount = 0;
    private TargetDomain targetDomain;
    private TargetURLPath targetPath;
    private ReferrerSection referrerView;

    private ReportTableWriter reportWriter;
    private TargetInputReport dataModel;
    private LinksCountEvolutionResultSet linkCountResults;
    private Vector evolutionEntries;

    public ReferrersReport(AbstractProject project, AbstractReportTemplate template, boolean useSummaryResults)
            throws IOException, DocumentException
    {
        super(project, template, useSummaryResults);
        dataModel = (TargetInputReport)template.getTemplateDelegate();
        // Extension codes: 2 HTML, 0 PDF, 3 text, 5 XML. The checks are separate but the values
        // exclude each other, so at most one writer is made, and any other code leaves
        // reportWriter null. The PDF writer opens its output file here, hence the declared
        // exceptions.
        if (template.getExtension() == 2) {
            reportWriter = new HtmlReportWriter(this);
        } if (template.getExtension() == 0) {
            reportWriter = new PdfReportWriter(this);
        } if (template.getExtension() == 3) {
            reportWriter = new ReferrerTextWriter(this);
        } if (template.getExtension() == 5) {
            reportWriter = new ReferrerXmlWriter(this);
        }
    }
    
    @Override
    public String getReportTitle()
    {
        return Message.Arg(AbstractApplication.getMessages(), "report.referrers");
    }

    public void onPrepare()
    {
        
    }

    @Override
    public ReportSection beginReport(Object container, Object target)
    {
        targetDomain = (TargetDomain)container;
        targetPath = (TargetURLPath)target;
        // One section object is created on first use and reused for every target; only its
        // referrer id, looked up for the current domain and path, changes.
        if (referrerView == null) referrerView = new ReferrerSection(this);
        referrerView.setReferrerId(dataModel.getPageValue(targetDomain.GetID(), targetPath));
        referrerCount++;
        return referrerView;
    }
    
    int getReferrerCount() {
    	return referrerCount;
    }
    
    TargetDomain getTargetDomain() {
    	return targetDomain;
    }
    
    TargetURLPath getTargetPath() {
    	return targetPath;
    }

    @Override
    public ReportSection createSummaryReport(Object container, Object info, Object extra1, Object extra2)
    {
        return null;
    }

    @Override
    public IReportWriter getReportWriter()
    {
        // The cast needs the chosen writer to implement IReportWriter as well, as PdfReportWriter
        // does.
        return (IReportWriter)reportWriter;
    }

    @Override
    public void resetCache()
    {
        // The next getReferrerIds call rebuilds both caches.
        linkCountResults = null;
        evolutionEntries = null;
    }

    public Set getReferrerIds(ReportSection refView, ArrayList targets)
    {
        // Built for the section passed on the first call and reused by later calls, whatever
        // section they pass, until resetCache.
        if (linkCountResults == null) {
            linkCountResults = new LinksCountEvolutionResultSet(0, 1, 2, 3);
            try {
                ((Project)this.getProject()).getLinksCountEvolutionForDay(refView, linkCountResults, findEvolutionEntry(refView));
            } catch (SQLite.Exception e) {
                AbstractApplication.log(Level.INFO, "Failed to retrieve referrers linking back for prinatble report ", e);
                // Left null on failure so the next call retries; the caller gets null rather than
                // an empty set.
                linkCountResults = null;
                return null;
            } catch (ConfigurationException e) {
                AbstractApplication.log(Level.INFO, "Failed to retrieve referrers linking back for prinatble report ", e);
                linkCountResults = null;
                return null;
            }
        }
        return linkCountResults.GetReferrerIDs(targets);
    }

    private DataRangeFilter findEvolutionEntry(ReportSection refView)
    {
        int updateDate = getTemplate().getLastUpdate();
        if (this.evolutionEntries == null) this.evolutionEntries = ((Project)this.getProject()).getStep2UpdateDates(true, refView);
        // indexOf relies on DataRangeFilter equality to find the entry for the template's last
        // update day.
        int pos = this.evolutionEntries.indexOf(new DataRangeFilter(updateDate, false));
        if (pos == -1) {
            // With no matching entry, a filter for day -1 is used.
            return new DataRangeFilter(-1, false);
        }
        return (DataRangeFilter)this.evolutionEntries.get(pos);
    }

    @Override
    public boolean isGroupable()
    {
        return false;
    }

    @Override
    public ReportSection createGroupReport(Object type, Object container)
    {
        return null;
    }

    @Override
    public ReportSection createCollectionReport(Collection collectionA, Collection collectionB)
    {
        return null;
    }

    @Override
    public ReportSection createCollectionItemReport(Collection items, Object target)
    {
        return null;
    }

    @Override
    public ReportSection createListReport(Object container, Collection itemTargets)
    {
        return null;
    }

    @Override
    public ReportSection createMixedReport(Object container, Object target, Collection itemTargets)
    {
        return null;
    }
    
    void writeTargetLine(boolean isPrinting) 
    {
        // A missing path passes null, and the combined path and domain become the header text. The
        // color follows the domain only when the template is in color. isPrinting becomes the
        // writer's singleRow flag, which for the PDF writer means a domain row without column
        // titles.
        reportWriter.addTableHeader(
                WebUtils.CombineURLandDomain(this.targetPath != null ? this.targetPath.GetPath() : null, this.targetDomain.GetDomain()),
                getTemplate().isColor() ? this.targetDomain.GetColor() : Color.BLACK,
                isPrinting);
    }

    void addReferrer(int refIndex, Referrer refInfo) 
    {
        reportWriter.addReferrer(refIndex, refInfo);
    }
    

    void addReferrers(Vector referrers)
    {
        reportWriter.addReferrers(referrers);

    }

    void beginRows()
    {
        reportWriter.beginRows();
    }

    void writeNoDataMessage() {
        reportWriter.AddNoDataMessage();
        
    }

    @Override
    public boolean isPaged()
    {
        return false;
    }


    @Override
    public ReportSection createSubReport()
    {
        return null;
    }

}
