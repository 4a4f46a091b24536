package com.evdevel.linkmanager.project;

import com.evdevel.data.InputData;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.util.WebUtils;
import com.evdevel.util.DatabaseReader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Helper class used in reading the referrer IDs needed when getting the indexed pages report data.
 * <p>Needs the inputData set in order to know for what domains and what urls to get the referrer ids</p>
 * <p>After the reader task is run, the referrerIDs are stored in a hash set and <code>findReferrerIDs()</code>
 * returns this hash set, or <code>null</code> if no referrerIDs were read</p>
 *
 */
public class ReferrerIDReader extends DatabaseReader
{
    private static final String NAME = "ReferrerIDReader";

    private Project project = null;
    private HashSet referrerIDs = null;
    private InputData referrerData = null;
    private String description= null;
    
    public ReferrerIDReader(Project project, String sReportDisplayName)
    {
        this.project = project;
        this.description =  "ReferrerIDReader for report " + sReportDisplayName;  
    }
    
    public void setReferrerData(InputData referrerData)
    {
        this.referrerData = referrerData;
    }
    
    /**
     * Returns null when no referrer data is set or no ID was found, and never an empty set.
     * Domains unknown to storage and URLs with no stored info are skipped.
     */
    public HashSet findReferrerIDs(DelegatingDatabase db) throws SQLite.Exception
    {
        if( referrerData == null )
        {
            return null;
        }
        
        // A new set on each call, so IDs from an earlier call do not carry over.
        referrerIDs = new HashSet();
        
        // find the referrer domain ids based on the domain names in the referrer list data
        // We need to get domain for each element in the current data domain names 
        Set trackedReferrerDomainNames = referrerData.getDomainNames();
        Iterator it = trackedReferrerDomainNames.iterator();
        
        while( it.hasNext() )
        {
            String currentDomain = (String)it.next();
            
            com.evdevel.linkmanager.db.ReferrerDomain referrerDomain = project.getProjectStorage().getReferrerDomainByName(currentDomain, false, db);
            
            if( referrerDomain == null )
            {
                // bypass this domain 
                continue;
            }
            
            // get the url list available for this referrer domain and get the IDs for those urls
            ArrayList urls = referrerData.getURLs(currentDomain);

            for( int i=0; i<urls.size(); i++ )
            {
                String url = (String)urls.get(i);
                // URLs are looked up by their WebUtils.GetConnectURL form, not by their raw text,
                // so the stored value must match that form.
                ReferrerURLInfo referrerURLInfo = project.getProjectStorage().getReferrerUrlByPath(referrerDomain.GetID(), WebUtils.GetConnectURL(url), false, db);
                if( referrerURLInfo == null )
                {
                    // nothing to do
                    continue;
                }
                // we got the url we want, extract just it's id
                referrerIDs.add(referrerURLInfo.GetReferrerID());
            }
        }
        
        // return the ids if we found any, else return null since nothing to do
        return referrerIDs.size() > 0 ? referrerIDs : null;
        
    }
    
    public String getDescription()
    {
        return description;
    }

}
