/*
 * Loads the target domains with their URL IDs for a report input of a report template, in three
 * tables: all targets, those selected for the report input, and optionally those selected for a
 * secondary input. setIds or setReportIds picks the IDs and empties the cached result sets.
 * runQuery then reads the sort setting, refreshes the domain and URL result sets, and rebuilds the
 * three Hashtables, each keyed by TargetDomain with a collection of URL IDs as the value. The
 * getters copy keys or values into new Vectors and sort domains by the stored sort type. Each
 * getter returns null while its table is unset.
 */
package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.db.DatabaseQueries;
import com.evdevel.linkmanager.db.DomainComparator;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

public class TargetInputInfoReader extends ProjectDbReaderTask {

    /**
     * Kept across runs and emptied by setIds; getUrlResultSet hands it to callers after runQuery
     * has filled it.
     */
    private TargetURLResultSet urlResults = new TargetURLResultSet();

    private TargetDomainResultSet domainResults = new TargetDomainResultSet();

    private static final String READER_NAME = "TargetInputInfoReader";

    /**
     * Used for the input-domain queries and in every log message.
     */
    private int templateId;

    private int reportId;

    private String description;

    /**
     * Maps each domain selected for report input reportId to its selected URL IDs. runQuery
     * rebuilds it, and setSelectedTargets replaces it.
     */
    private Hashtable selectedTargets;

    private Hashtable selectedSecondaryTargets;

    /**
     * Holds each stored target domain whose URL ID list is non-null. It is also the source of the
     * values that the setSelected methods and getUrlIdsForDomains look up.
     */
    private Hashtable allTargets;

    /**
     * Read by runQuery, with 0 when no setting row exists, and passed to every DomainComparator
     * built here.
     */
    private int sortType;

    /**
     * A value of -1 means there is no secondary input; runQuery then leaves
     * selectedSecondaryTargets empty.
     */
    private int secondaryId;

    public TargetInputInfoReader(DatabaseOperation dbop, String reportName) {
        description = READER_NAME + " for report " + reportName;
    }

    public void setReportIds(int templateId, int reportId) {
        // A secondary ID of -1 turns the secondary input off.
        setIds(templateId, reportId, -1);
    }

    public void setIds(int templateId, int reportId, int secondaryId) {
        this.templateId = templateId;
        this.reportId = reportId;
        this.secondaryId = secondaryId;
        // Drops the rows loaded for the previous IDs.
        domainResults.CleanupAll();
        urlResults.CleanupAll();
    }

    public void setSelectedTargets(Collection selectedDomains) {
        // Each domain's URL IDs are looked up in allTargets, so runQuery must have run first.
        // Because Hashtable rejects null values, a domain missing from allTargets makes put throw
        // NullPointerException.
        selectedTargets = new Hashtable();
        Iterator iter = selectedDomains.iterator();
        while (iter.hasNext()) {
            TargetDomain o = (TargetDomain) iter.next();
            selectedTargets.put(o, allTargets.get(o));
        }
    }

    public void setSelectedSecondaryTargets(Collection selectedDomains) {
        // Follows the same rules as setSelectedTargets, but fills the secondary table.
        selectedSecondaryTargets = new Hashtable();
        Iterator iter = selectedDomains.iterator();
        while (iter.hasNext()) {
            TargetDomain o = (TargetDomain) iter.next();
            selectedSecondaryTargets.put(o, allTargets.get(o));
        }
    }

    public Vector getAllDomainsSorted() {
        if (allTargets == null)
            return null;

        Vector result = new Vector();

        result.addAll(allTargets.keySet());
        // The sort works on a fresh copy, so the Hashtable itself is untouched.
        Collections.sort(result, new DomainComparator(sortType));

        return result;
    }

    public Vector getSelectedDomainsSorted() {
        if (selectedTargets == null)
            return null;

        Vector result = new Vector();

        result.addAll(selectedTargets.keySet());
        Collections.sort(result, new DomainComparator(sortType));

        return result;
    }

    public Vector getSecondaryDomainsSorted() {
        if (selectedSecondaryTargets == null)
            return null;

        Vector result = new Vector();

        result.addAll(selectedSecondaryTargets.keySet());
        Collections.sort(result, new DomainComparator(sortType));

        return result;
    }

    public Vector getAllUrlIds() {
        if (allTargets == null)
            return null;

        Vector result = new Vector();
        // Each element is one domain's whole collection of URL IDs, not a single ID. The elements
        // come in Hashtable order, which need not match the order of getAllDomainsSorted.
        result.addAll(allTargets.values());

        return result;
    }

    public Vector getSelectedUrlIds() {
        if (selectedTargets == null)
            return null;

        Vector result = new Vector();
        result.addAll(selectedTargets.values());

        return result;
    }

    public Vector getSecondaryUrlIds() {
        if (selectedSecondaryTargets == null)
            return null;

        Vector result = new Vector();
        result.addAll(selectedSecondaryTargets.values());

        return result;
    }

    @Override
    public void runQuery() throws SQLite.Exception {
        ResultSet rs = new ResultSet();
        executeQuery(DatabaseQueries.getSetting("TargetsSortType"), rs);
        // With no stored setting, the sort type falls back to 0. Otherwise the first column of the
        // first row is parsed, and a non-numeric value throws NumberFormatException.
        if (rs.GetRowCount() == 0)
            sortType = 0;
        else {
            sortType = Integer.parseInt(((String[]) rs.GetRows().get(0))[0]);
        }

        // New tables on every run, so the results of an earlier run or of setSelectedTargets calls
        // are discarded.
        selectedTargets = new Hashtable();
        selectedSecondaryTargets = new Hashtable();
        allTargets = new Hashtable();

        // go through the target domains
        refresh(domainResults, SqlStatements.selectTargetDomains(), true);
        refresh(urlResults, SqlStatements.selectTargetURLs(), true);

        TargetDomain aDomain;
        ArrayList urlIds;

        // Domains are walked from the freshly refreshed domain result set, and each one's URL IDs
        // come from the URL result set refreshed just before.
        Collection domains = domainResults.GetValues();

        for (Iterator iterDomains = domains.iterator(); iterDomains.hasNext();) {
            aDomain = (TargetDomain) iterDomains.next();

            if (aDomain == null) {
                AbstractApplication.log(
                        Level.INFO,
                        "Null target domain found when reading all targets for the report template ID: " + templateId);
            } else {
                // A domain whose URL ID list is null is only logged and is left out of allTargets,
                // so later lookups of that domain find nothing.
                urlIds = urlResults.GetURLIDsByDomainID(aDomain.GetID());

                if (urlIds != null)
                    allTargets.put(aDomain, urlIds);
                else
                    AbstractApplication.log(
                            Level.INFO,
                            "Null target URL IDs found for domain: " + aDomain
                                    + " found when reading all targets for the report template ID: "
                                    + templateId);
            }
        }

        // As the loop below reads it, this result set groups rows by domain ID string, with the
        // URL ID strings as the values.
        HashtableResultSet hrs = new HashtableResultSet(new int[] { 0, -1, 1 });
        executeQuery(SqlStatements.selectReportTemplateInputDomains(reportId,
                templateId), hrs);
        // go through all the selected domains for this report template and
        // store their URL IDs in the selected targets Hashtable
        if (hrs.GetKeys().size() > 0) {
            Collection allUrls;
            Collection selectedUrls;
            Integer nextDomainId;

            for (Iterator iterKeys = hrs.GetKeys().iterator(); iterKeys
                    .hasNext();) {
                // Keys arrive as Strings and are parsed to Integer for the domain lookup, then
                // turned back into a String to fetch the values. A non-numeric key throws
                // NumberFormatException.
                nextDomainId = Integer.valueOf((String) iterKeys.next());

                // A domain ID with no matching stored domain is logged and skipped, so it never
                // appears among the selected targets.
                aDomain = domainResults.GetValueByDomainID(nextDomainId);

                if (aDomain == null)
                    AbstractApplication
                            .log(
                                    Level.INFO,
                                    "Null target domain found when reading the selected targets for the report template ID: "
                                            + templateId);
                else {
                    selectedUrls = hrs.GetValues(nextDomainId.toString());

                    if (selectedUrls != null) {
                        // Each URL ID string becomes an Integer. For example, the values "4" and
                        // "9" give the list [4, 9].
                        allUrls = new ArrayList();

                        for (Iterator iterUrls = selectedUrls.iterator(); iterUrls
                                .hasNext();) {
                            allUrls
                                    .add(Integer.valueOf((String) iterUrls
                                            .next()));
                        }

                        // mark all urls
                        selectedTargets.put(aDomain, allUrls);
                    } else
                        AbstractApplication
                                .log(
                                        Level.INFO,
                                        "Null target URL IDs found for domain: "
                                                + aDomain
                                                + " found when reading the selected targets for the report template ID: "
                                                + templateId);
                }
            }
        }

        // do the same with the secondary targets selected, if this optional
        // input is used
        if (secondaryId > -1) {
            // Runs only when secondaryId is 0 or more, which setReportIds never passes.
            HashtableResultSet shrs = new HashtableResultSet(
                    new int[] { 0, -1, 1 });
            // Runs the same query as for the primary input, with secondaryId in place of reportId,
            // within the same template.
            executeQuery(SqlStatements.selectReportTemplateInputDomains(
                    secondaryId, templateId), shrs);
            // go through all the selected secondary domains for this report
            // template and store their URL IDs in the secondary targets
            // Hashtable
            if (shrs.GetKeys().size() > 0) {
                Collection allUrls;
                Collection selectedUrls;
                Integer nextDomainId;

                for (Iterator iterKeys = shrs.GetKeys().iterator(); iterKeys
                        .hasNext();) {
                    nextDomainId = Integer.valueOf((String) iterKeys.next());
                    // Values are fetched before the domain lookup here, but the resulting table
                    // follows the same rules as the primary branch.
                    selectedUrls = shrs.GetValues(nextDomainId.toString());

                    aDomain = domainResults.GetValueByDomainID(nextDomainId);

                    if (aDomain == null)
                        AbstractApplication
                                .log(
                                        Level.INFO,
                                        "Null target domain found when reading the selected secondary targets for the report template ID: "
                                                + templateId);
                    else {
                        if (selectedUrls != null) {
                            allUrls = new ArrayList();

                            for (Iterator iterUrls = selectedUrls.iterator(); iterUrls
                                    .hasNext();) {
                                allUrls.add(Integer.valueOf((String) iterUrls
                                        .next()));
                            }

                            // mark all urls
                            selectedSecondaryTargets.put(aDomain, allUrls);
                        } else
                            AbstractApplication
                                    .log(
                                            Level.INFO,
                                            "Null target URL IDs found for domain: "
                                                    + aDomain
                                                    + " found when reading the selected secondary targets for the report template ID: "
                                                    + templateId);
                    }
                }
            }
        }
    }

    /**
     * @return Returns the domainResults.
     */
    public TargetDomainResultSet getDomainResultSet() {
        return domainResults;
    }

    /**
     * @return Returns the urlResults.
     */
    public TargetURLResultSet getUrlResultSet() {
        return urlResults;
    }

    /**
     * @see com.evdevel.project.ProjectDbReaderTask#getReaderName()
     */
    @Override
    public String getReaderName() {
        // Returns the description built in the constructor, which includes the report name, rather
        // than the fixed reader name.
        return description;
    }

    /**
     * @param aDomainIds
     *        a list with keys of the all targets table
     * @return a list with the URL IDs of all the given keys
     */
    public ArrayList getUrlIdsForDomains(ArrayList aDomainIds) {
        // Concatenates the URL ID lists of the given allTargets keys, in the order given. For
        // example, keys [A, B] with A holding [1, 2] and B holding [3] give [1, 2, 3]. runQuery
        // must have run first, and a key absent from allTargets makes addAll throw
        // NullPointerException.
        ArrayList urlIds = new ArrayList();
        for (int i = 0; i < aDomainIds.size(); i++)
            urlIds.addAll((ArrayList) allTargets.get(aDomainIds.get(i)));
        return urlIds;
    }
}
