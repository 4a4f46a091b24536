package com.evdevel.linkmanager.project;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

/**
 * The <code>URLAliasManager</code> class manages the URL Aliases.
 * It can load and save all aliases from the project storage and it can
 * retrieve the aliases related to a certain domain.
 * aliasCache keeps the loaded aliases in memory. Each time aliases are set,
 * they are also saved back to the project storage.
 */
public class URLAliasManager {

    private Project project;

    private HashSet aliasCache = null;

    public URLAliasManager(Project project) {
        // Both are checked once here, so the other methods can dereference project and its storage
        // directly.
        if (project == null) {
            throw new IllegalArgumentException(
                    "URLAliasManager contstructor: Project cannot be null");
        }

        if (project.getStorage() == null) {
            throw new IllegalArgumentException(
                    "URLAliasManager contstructor: ProjectStorage cannot be null");
        }
        this.project = project;
    }

    /**
     * Returns a {@link HashSet} of String entries matching the <code>aDomain</code>
     * parameter or an empty one if there were no entries matching the parameter.
     * 
     * @param aDomain
     *        a String matching a domain name
     * @return a {@link HashSet} of String entries - the aliases, empty if none
     */
    public HashSet getDomainAliases(String aDomain) {
        if (aDomain == null) {
            throw new IllegalArgumentException(
                    "GetDomainAliases(aDomain) - aDomain cannot be null");
        }

        // A new set is returned on each call, so callers can change it without touching the
        // storage result set.
        HashSet result = new HashSet();

        Collection aliases = (project.getStorage())
                .getDomainAliasesResultSet().GetValues(aDomain);

        if (aliases != null) {
            result.addAll(aliases);
        }

        return result;
    }

    /**
     * Same as {@link #getDomainAliases(String)}.
     */
    public HashSet getAliasesFor(String aDomainName) {
        return getDomainAliases(aDomainName);
    }

    /**
     * Returns all aliases defined in the project, loading them on first use.
     */
    public HashSet getAllAliases() {
        // The cache itself is returned, not a copy, so changes made by callers alter the cached
        // aliases.
        if (aliasCache == null) {
            aliasCache = loadAliases();
        }
        return aliasCache;
    }

    /**
     * Loads the aliases from the {@link ProjectStorage} if aliasCache is not
     * populated with data and the <code>Project</code> field is set.
     * 
     * @return the cached aliases
     */
    public HashSet loadAliases() {
        // An empty cache also counts as not loaded, so a project with no aliases reads storage on
        // every call.
        if ((aliasCache == null || aliasCache.size() == 0) && project != null) {
            aliasCache = (project.getStorage()).loadAliases();
        }

        return aliasCache;

    }

    /**
     * Saves the given aliases to the project storage and replaces the cached
     * aliases with them.
     * 
     * @param aliases
     *        the aliases as <code>String</code>s
     */
    public void setAliases(Vector aliases) {
        // Storage is written first, then the cache is replaced. A null argument leaves the cache
        // as an empty set.
        if (project != null) {
            (project.getStorage()).saveAliases(aliases);
        }

        if (aliasCache == null) {
            aliasCache = new HashSet();
        }

        aliasCache.clear();

        if (aliases != null) {
            aliasCache.addAll(aliases);
        }
    }
}
