package com.evdevel.linkmanager.project;

import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.project.ProjectDbReaderTask;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

/**
 * The <code>TargetReader</code> class is a <code>ProjectDbReaderTask</code>
 * that loads the target domains and the paths for each of them.
 */

public class TargetReader extends ProjectDbReaderTask {

    private static final String READER_NAME = "TargetReader";

    /** To keep the target domains */
    private Vector domains;

    /**
     * Keeps key - domain name and the value - a sorted vector with all the
     * corresponding paths
     */
    private HashMap pathsByDomain;

    private Project project;

    private String description;

    /**
     * Creates a reader for the given project and report.
     * 
     * @param aProject
     * @param reportName
     */
    public TargetReader(Project aProject, String reportName) {
        project = aProject;
        description = READER_NAME + " for report " + reportName;
    }

    /**
     * @return Returns the pathsByDomain.
     */
    public HashMap getPathsByDomain() {
        return pathsByDomain;
    }

    /**
     * @return Returns the domains.
     */
    public Vector getDomains() {
        return domains;
    }

    /**
     * @see com.evdevel.project.ProjectDbReaderTask#runQuery()
     */
    @Override
    public void runQuery() throws SQLite.Exception {

        // Both sets come from the project's shared target cache, refreshed through this reader.
        TargetDomainResultSet targetDomainsResultSet = project.getProjectStorage()
                .refreshTargetDomains(this);
        TargetURLResultSet urlResultSet = project.getProjectStorage().refreshTargetUrls(
                this);

        Collection c = targetDomainsResultSet.GetValues();
        // A null value collection yields an empty domain list, so getDomains never returns null
        // after a run.
        if (c == null)
            domains = new Vector();
        else
            domains = new Vector(c);

        pathsByDomain = new HashMap();

        TargetDomain td;
        Vector paths;
        Collection pathValues;
        for (int i = 0; i < domains.size(); i++) {
            td = (TargetDomain) domains.elementAt(i);
            paths = new Vector();
            pathValues = urlResultSet
                    .GetSecondaryKeys(td.GetID());
            if (pathValues != null)
                paths.addAll(pathValues);
            // Paths are sorted in natural order, so all of them must be mutually Comparable.
            Collections.sort(paths);

            // Keyed by domain name, so if two domains share a name the later one overwrites the
            // earlier.
            pathsByDomain.put(td.GetDomain(), paths);
        }

    }

    /**
     * @see com.evdevel.project.ProjectDbReaderTask#getReaderName()
     */
    @Override
    public String getReaderName() {
        return description;
    }

}
