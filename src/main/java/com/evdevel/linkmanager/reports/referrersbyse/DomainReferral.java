/*
 * Holds a domain id with a URL id, set once in the constructor and read through getters; toString
 * yields only the domain id, or "null" when it is null.
 */
package com.evdevel.linkmanager.reports.referrersbyse;

public class DomainReferral {
     private Integer domainId;
    private Integer urlId;

    @Override
	public String toString() {
        return String.valueOf(domainId);
    }

    public DomainReferral(Integer domainId, Integer urlId) {
        super();
        this.domainId = domainId;
        this.urlId = urlId;
    }

    public Integer getDomainId() {
        return domainId;
    }

    public Integer getUrlId() {
        return urlId;
    }
}
