/*
 * Reads one referrer URL by its gathered ID from the project storage, then the referrer domain
 * that URL refers to, and joins both into a full URL string. setUrlId must come before runQuery.
 * After it runs, the getters expose the URL record, the domain name and ID, and the joined URL;
 * until then they return null.
 */
package com.evdevel.linkmanager.project;

import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.project.ProjectDbReaderTask;

public class ReferrerURLReader extends ProjectDbReaderTask {

    private static final String READER_NAME = "ReferrerURLReader";

    private Integer urlId;

    private ReferrerDomain domain;

    private ReferrerURLInfo urlInfo;

    private Project project;

    private String description;

    private String url;

    public ReferrerURLReader(Project aProject, String fileName) {
        super();
        project = aProject;
        // Returned by getReaderName, so each reader names the report file it serves.
        description = READER_NAME + " for report " + fileName;
    }

    public void setUrlId(Integer urlId) {
        // Must be set before runQuery.
        this.urlId = urlId;
    }

    public String getDomainName() {
        return domain == null ? null : domain.GetDomain();
    }

    public Integer getDomainId() {
        return domain == null ? null : domain.GetID();
    }

    public ReferrerURLInfo getUrlInfo() {
        return urlInfo;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void runQuery() throws SQLite.Exception {
        // The URL must be read first, because the domain is looked up by its domain ID.
        urlInfo = (project.getStorage()).getReferrerUrlByGatheredId(urlId, false, this);
        domain = (project.getStorage()).getReferrerDomainById(urlInfo.GetDomainID(), false, this);

        url = urlInfo.GetProtocol() + "://" + domain.GetDomain() + "/" + urlInfo.GetURLPath();
    }

    /**
     * @see com.evdevel.project.ProjectDbReaderTask#getReaderName()
     */
    @Override
    public String getReaderName() {
        return description;
    }

}
