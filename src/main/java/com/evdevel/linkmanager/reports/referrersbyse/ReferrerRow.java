/*
 * Bundles one domain/URL pair with the URL details and the referring domain looked up for it, and
 * builds display strings from those two. Both URL builders insert a single slash between domain
 * and path only when the path does not already start with one.
 */
package com.evdevel.linkmanager.reports.referrersbyse;

import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerURLInfo;

/**
 * Holds a DomainReferral together with its ReferrerURLInfo and ReferrerDomain
 */
public class ReferrerRow {

    private static String PROTOCOL_SEPARATOR = "://";
    private static char PATH_SEPARATOR = '/';

    private DomainReferral pair;
    private ReferrerURLInfo urlInfo;
    private ReferrerDomain domain;

    public ReferrerRow(DomainReferral pair, ReferrerURLInfo urlInfo, ReferrerDomain domain) {
        super();
        this.pair = pair;
        this.urlInfo = urlInfo;
        this.domain = domain;
    }

    public DomainReferral getPair() {
        return pair;
    }

    public ReferrerURLInfo getUrlInfo() {
        return urlInfo;
    }

    public ReferrerDomain getDomain() {
        return domain;
    }

    /**
     * 
     * @return the referrer URL as domain/path
     */
    public String getPathUrl() {
        StringBuffer sb = new StringBuffer();
        sb.append(domain.GetDomain());
        // Domain "d" with an empty path gives "d/", with path "p" gives "d/p", and with "/p" stays
        // "d/p". The length test comes first so charAt never runs on an empty path.
        if (urlInfo.GetURLPath().length() == 0 || urlInfo.GetURLPath().charAt(0) != PATH_SEPARATOR) {
            sb.append(PATH_SEPARATOR);
        }
        sb.append(urlInfo.GetURLPath());
        return sb.toString();
    }

    /**
     * 
     * @return the referrer URL as protocol://domain/path
     */
    public String getFullUrl() {
        StringBuffer sb = new StringBuffer();
        sb.append(urlInfo.GetProtocol());
        sb.append(PROTOCOL_SEPARATOR);
        sb.append(domain.GetDomain());
        if (urlInfo.GetURLPath().length() == 0 || urlInfo.GetURLPath().charAt(0) != PATH_SEPARATOR) {
            sb.append(PATH_SEPARATOR);
        }
        sb.append(urlInfo.GetURLPath());
        return sb.toString();
    }

}
