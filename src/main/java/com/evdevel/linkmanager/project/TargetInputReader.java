/*
 * Maps target URL IDs to full URL strings, optionally narrowed by an InputData filter of domain
 * names and per-domain paths. setFilter sets the filter used by later calls. getUrlIdMap refreshes
 * the project's target domain and URL result sets through the given database and walks the chosen
 * domain names. It keeps the matching paths of each domain and joins every kept path with its
 * domain name through WebUtils.
 */
package com.evdevel.linkmanager.project;

import com.evdevel.data.InputData;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.util.DatabaseReader;
import com.evdevel.util.WebUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class TargetInputReader extends DatabaseReader {

    private static final String READER_NAME = "TargetInputReader";

    private Project project;

    private String description;

    /**
     * Replaced by each getUrlIdMap call, and the map returned to the caller is this same object.
     */
    private Hashtable urlIdToUrl;

    private InputData filter;

    public TargetInputReader(Project aProject, String attributeName) {
        project = aProject;
        description = READER_NAME + " for report " + attributeName;
    }

    public void setFilter(InputData filter) {
        this.filter = filter;
    }

    /**
     * Rebuilt on every call. Without a filter, all domains and all their paths are included.
     * Returns null when nothing matched.
     */
    public Hashtable getUrlIdMap(DelegatingDatabase db)
            throws SQLite.Exception {
        TargetDomainResultSet domains = project.getProjectStorage()
                .refreshTargetDomains(db);

        TargetURLResultSet urlResults = project.getProjectStorage().refreshTargetUrls(db);

        urlIdToUrl = new Hashtable();

        Collection c;

        // With a filter, the names come from the filter, and any name that is not a known target
        // domain is dropped by the lookup below.
        if (filter != null)
            c = filter.getDomainNames();
        else
            c = domains.GetDomainNames();

        TargetDomain t;
        Collection urlPaths;
        ArrayList pathsToFilter;
        String domainName;
        for (Iterator i = c.iterator(); i.hasNext();) {
            domainName = (String) i.next();

            t = domains
                    .GetValueByDomainName(domainName);

            // Domains missing from the cache, or without an ID, are skipped.
            if (t == null || t.GetID() == null)
                continue;

            // If the filter has no path list for this domain, so that getPaths returns null, every
            // path of the domain is kept.
            if (filter != null) {
                pathsToFilter = filter.getPaths(domainName);
            } else
                pathsToFilter = null;

            urlPaths = urlResults.GetURLPathsByDomainID(t.GetID());

            if (urlPaths != null) {
                for (Iterator j = urlPaths.iterator(); j.hasNext();) {
                    TargetURLPath p = (TargetURLPath) j.next();

                    // For example, a path list of ["index.html"] keeps a domain's "index.html"
                    // path and drops its "about.html" path.
                    if (pathsToFilter != null) {
                        if (!pathsToFilter.contains(p.GetPath()))
                            continue;
                    }

                    // A URL ID seen twice keeps the URL of its last path, since put replaces the
                    // earlier value.
                    Integer urlId = (Integer) urlResults.GetValue(t
                            .GetID(), p);
                    // URL IDs that are null are skipped, since a Hashtable rejects null keys.
                    if (urlId != null)
                        urlIdToUrl.put(urlId, WebUtils.CombineURLandDomain(p.GetPath(), t
                                .GetDomain()));
                }
            }
        }

        return urlIdToUrl.size() > 0 ? urlIdToUrl : null;
    }

    public String getDescription() {
        return description;
    }

}
