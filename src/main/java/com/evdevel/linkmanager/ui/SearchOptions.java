/*
 * Holds the settings of one link search (skip duplicates, follow links, match case), the keywords,
 * the excluded URLs, the results and a cancel flag, plus flags for an update that uses these
 * options. Setters store the given arrays and sets as they are, and getters return those same
 * references.
 */
package com.evdevel.linkmanager.ui;

import java.util.ArrayList;
import java.util.HashSet;

public class SearchOptions {

    private boolean skipDuplicates;
    private boolean followLinks;
    private boolean matchCase;

    /**
     * results, keywords and excludedUrls stay null until their setters are called.
     */
    private ArrayList results;
    private String[] keywords;
    private HashSet excludedUrls;

    /**
     * The flag is only stored here, so code that runs a search has to poll isCancelled itself.
     */
    private boolean cancelled;

    public SearchOptions() {
        // By default duplicates are kept, links are not followed and case must match.
        this(false, false, true);
    }

    public SearchOptions(boolean skipDups, boolean desc, boolean matchCase) {
        this.skipDuplicates = skipDups;
        // The second parameter, desc, sets followLinks.
        this.followLinks = desc;
        this.matchCase = matchCase;
        cancelled = false;
    }

    public void setFollowLinks(boolean desc) {
        this.followLinks = desc;
    }

    public boolean isFollowLinks() {
        return followLinks;
    }

    public boolean isSkipDuplicates() {
        return skipDuplicates;
    }

    public void setSkipDuplicates(boolean skipDups) {
        this.skipDuplicates = skipDups;
    }

    public void setMatchCase(boolean matchCase) {
        this.matchCase = matchCase;
    }

    public boolean isMatchCase() {
        return matchCase;
    }

    public ArrayList getResults() {
        return results;
    }

    public void setResults(ArrayList result) {
        this.results = result;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public HashSet getExcludedUrls() {
        return excludedUrls;
    }

    public void setExcludedUrls(HashSet excludedUrls) {
        this.excludedUrls = excludedUrls;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /** The options are in use by an update (Project.startUpdate). */
    private boolean enabled;
    /** A report is generated, and the update's period saved, after the update; off unless set. */
    private boolean generateReport;
    private boolean savePeriod;
    /** An update with these options waits to run. */
    private boolean updatePending;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isGenerateReport() {
        return generateReport;
    }

    public boolean isSavePeriod() {
        return savePeriod;
    }

    public void setUpdatePending(boolean updatePending) {
        this.updatePending = updatePending;
    }
}
