package com.evdevel.linkmanager.ui;

import java.util.ArrayList;

/**
 * The search options of a reciprocal links update together with what it covers: all targets or
 * only the selected ones, all domains or only the given domain ids.
 */
public class UpdateScope extends SearchOptions {

    private boolean selectedOnly;
    private boolean allDomains = true;

    public UpdateScope(boolean skipDups, boolean followLinks, boolean matchCase) {
        super(skipDups, followLinks, matchCase);
    }

    public void setSelectedOnly(boolean selectedOnly) {
        this.selectedOnly = selectedOnly;
    }

    /** The targets, read by the reciprocal update as its keywords (the link pages' targets). */
    public void setTargets(String[] targets) {
        setKeywords(targets);
    }

    /** The domain ids, read by the reciprocal update as its results. */
    public void setDomainIds(ArrayList domainIds) {
        setResults(domainIds);
    }

    public void setAllDomains(boolean allDomains) {
        this.allDomains = allDomains;
    }
}
