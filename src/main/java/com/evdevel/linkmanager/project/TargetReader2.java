/*
 * Reads the domain and path of one target URL through the project's database. setTargetUrlId must
 * be called before runQuery. A missing domain or path is logged and left null, and the getters
 * return null for it.
 */
package com.evdevel.linkmanager.project;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.project.ProjectDbReaderTask;

import java.util.logging.Level;

public class TargetReader2 extends ProjectDbReaderTask
{
    private static final String DEFAULT_NAME = "TargetReader";

    private TargetDomain domain;
    private TargetURLPath path;
    private Integer targetUrlId;
    private Project project;
    private String description;
    public TargetReader2(Project proj, String dateRange)
    {
        project = proj;
        // The reader name carries the date range given at construction.
        description = DEFAULT_NAME + " for report " + dateRange;
    }
    public void setTargetUrlId(Integer id) { this.targetUrlId = id; }
    public String getDomainName() { return domain == null ? null : domain.GetDomain(); }
    public Integer getDomainId() { return domain == null ? null : domain.GetID(); }
    public String getPath() { return path == null ? null : path.GetPath(); }
    
    @Override
    public void runQuery() throws SQLite.Exception
    {
	// The domain and path are looked up separately, so one can be null while the other is found.
	domain = (project.getDatabase()).getTargetDomainForUrlId(targetUrlId, this);
    
        if (domain == null)
        {
            Application.log(Level.INFO, "Null domain found for target URL ID: "+targetUrlId);
        }

        path = (project.getDatabase()).getTargetUrlPathForId(targetUrlId, this);
        
        if (path == null)
        {
            Application.log(Level.INFO, "Null path found for target URL ID: "+targetUrlId);
        }
    }
    @Override
    public String getReaderName() {
        return description;
    }
}
