/*
 * Turns an InputData filter into lists of target domain IDs and target URL IDs. setFilter stores
 * the filter, and the first getUrlIds or getDomainIds call builds both lists in one pass over
 * project storage. Later calls reuse those lists until setFilter is called again.
 */
package com.evdevel.linkmanager.project;

import com.evdevel.data.InputData;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.util.DatabaseReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/*
 <code>TargetIDReader</code> returns the IDs of the target domains and URLs selected by an input filter.
 */
public class TargetIDReader extends DatabaseReader {

    private static final String READER_NAME = "TargetIDReader";

    private Project project;

    private String description;

    /**
     * Cleared by setFilter, so the next getter call rebuilds both lists.
     */
    private boolean loaded = false;

    private InputData filter;

    private ArrayList urlIds;

    private ArrayList domainIds;

    /**
     * Creates a reader for the given project and report.
     * 
     * @param aProject
     * @param attributeName
     */
    public TargetIDReader(Project aProject, String attributeName) {
        project = aProject;
        description = READER_NAME + " for report " + attributeName;
    }

    public void setFilter(InputData filter) {
        this.filter = filter;
        this.loaded = false;
    }

    private void loadTargets(DelegatingDatabase db) {
        // Set before the null check, so with no filter the lists are never built. Both getters
        // return null before reaching them in that case.
        loaded = true;

        if (filter == null) {
            return;
        }

        TargetDomainResultSet domains = project.getProjectStorage()
                .refreshTargetDomains(db);

        TargetURLResultSet urlResults = project.getProjectStorage().refreshTargetUrls(db);

        urlIds = new ArrayList();
        domainIds = new ArrayList();

        Collection c;
        // The earlier return makes filter non-null here, so domain names always come from the
        // filter, never from the stored domains.
        if (filter != null)
            c = filter.getDomainNames();
        else
            c = domains.GetDomainNames();

        TargetDomain t;
        Collection urlPaths;
        Collection pathsToFilter;
        String domainName;
        for (Iterator i = c.iterator(); i.hasNext();) {
            domainName = (String) i.next();

            t = domains
                    .GetValueByDomainName(domainName);

            // A domain name in the filter with no stored target domain is skipped and contributes
            // no IDs.
            if (t == null)
                continue;
            else {
                domainIds.add(t.GetID());
            }

            if (filter != null) {
                // A null path collection leaves the domain unrestricted, so all its URLs are
                // added. Otherwise only URLs whose path the filter lists are added: with paths P
                // and Q stored and only P listed, just P's URL ID is added.
                pathsToFilter = filter.getPaths(domainName);
            } else
                pathsToFilter = null;

            urlPaths = urlResults.GetURLPathsByDomainID(t
                    .GetID());

            if (urlPaths != null) {
                for (Iterator j = urlPaths.iterator(); j.hasNext();) {
                    TargetURLPath p = (TargetURLPath) j.next();

                    if (pathsToFilter != null) {
                        if (!pathsToFilter.contains(p.GetPath()))
                            continue;
                    }

                    urlIds.add(urlResults.GetValue(t
                            .GetID(), p));
                }
            }
        }
    }

    public ArrayList getUrlIds(DelegatingDatabase db)
            throws SQLite.Exception {
        if (filter == null)
            return null;

        if (!loaded)
            loadTargets(db);

        // An empty list comes back as null, so null means either that there is no filter or that
        // nothing matched.
        return urlIds.size() > 0 ? urlIds : null;
    }

    public ArrayList getDomainIds(DelegatingDatabase db)
            throws SQLite.Exception {
        if (filter == null)
            return null;

        if (!this.loaded) {
            loadTargets(db);
        }

        return domainIds.size() > 0 ? domainIds : null;
    }

    public String getDescription() {
        return description;
    }

}
