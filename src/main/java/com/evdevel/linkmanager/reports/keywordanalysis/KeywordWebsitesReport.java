package com.evdevel.linkmanager.reports.keywordanalysis;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.linkmanager.db.DomainComparator;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.reports.keywordanalysis.KeywordDataSource;
import com.evdevel.util.StringComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import SQLite.Exception;

/**
 * Supplies the target websites of a project, each with its sorted URLs.
 */
public class KeywordWebsitesReport extends KeywordDataSource {

    public KeywordWebsitesReport(DatabaseOperation projectDb) {
	super(projectDb);
    }

    private WebsitesReader	reader;

    /*
     * (non-Javadoc)
     * 
     * @see com.evdevel.reports.keywordanalysis.KeywordDataSource#loadItems(com.evdevel.db.DatabaseOperation)
     */
    @Override
    public Vector loadItems(DatabaseOperation projectDb) {
	// The reader is created once and then reused. Each runQuery builds a new websites vector, so a
	// vector returned by an earlier call is not refilled.
	if (reader == null) {
	    reader = new WebsitesReader();
	}

	// getWebsites returns the vector built by the reader's last runQuery.
	AbstractProject.readProjectData(projectDb, reader);
	return reader.getWebsites();
    }

    /**
     * Reads the target domains and their URLs from the project database.
     */
    class WebsitesReader extends ProjectDbReaderTask {

	Vector websites;

	/**
	 * converts a collection into a list, having all null elements removed
	 */
	public ArrayList nonNull(Collection collection) {
	    // Returns a new list, which is empty for a null collection. Non-null elements keep the
	    // iteration order of the source.
	    ArrayList list = new ArrayList();
	    if (collection == null) {
		return list;
	    }

	    Iterator iter = collection.iterator();
	    while (iter.hasNext()) {
		Object object = iter.next();
		if (object != null) {
		    list.add(object);
		}
	    }

	    return list;
	}

	@Override
	public String getReaderName() {
	    return "KeywordAnalysisWebsitesReader";
	}

	public Vector getWebsites() {
	    return websites;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdevel.project.ProjectDbReaderTask#runQuery()
	 */
	@Override
	public void runQuery() throws Exception, ConfigurationException {

	    //create a vector to store data in
	    websites = new Vector();

	    //load all target domains
	    TargetDomainResultSet targetDomainResults = fillResultSet(new TargetDomainResultSet(),
		    SqlStatements.selectTargetDomains(), false);

	    //load all target urls
	    TargetURLResultSet targetURLResults = fillResultSet(new TargetURLResultSet(), SqlStatements
		    .selectTargetURLs(), false);

	    //ArrayList of target domains
	    ArrayList targetDomains = nonNull(targetDomainResults.GetValues());
	    // Sorting happens after nonNull, so DomainComparator never receives a null domain.
	    // Websites are appended in this order.
	    Collections.sort(targetDomains, new DomainComparator(0));

	    //Each target domain may have several urls
	    //associate a list of urls for each target domain.
	    //null domains were removed by nonNull

	    for (int i = 0; i < targetDomains.size(); i++) {
		//access the domain name
		TargetDomain targetDomain = (TargetDomain) targetDomains.get(i);

		//get the list of IDs associated with this domain
		Collection urlIDs = targetURLResults.GetURLIDsByDomainID(targetDomain
			.GetID());
		//skip the domain if no IDs were found (domain without urls)
		if (urlIDs != null) {
		    //we have found URL IDs for the given domain

		    //collect the URL paths of this domain
		    ArrayList targetURLPaths = new ArrayList();
		    Iterator iIDs = urlIDs.iterator();
		    while (iIDs.hasNext()) {
			Integer ID = (Integer) iIDs.next();

			//access the URL path for this ID
			TargetURLPath targetURLPath = targetURLResults
				.GetURLByURLID(ID);
			// An ID without a path is logged and dropped. The domain is still added below, even
			// when every one of its paths was dropped, so a Website can carry an empty URL list.
			if (targetURLPath != null) {
			    //the path exists for this ID
			    targetURLPaths.add(new WebsiteURL(targetURLPath.GetPath(), ID
				    .intValue()));
			} else {
			    AbstractApplication
				    .log(
					    Level.INFO,
					    "Null TargetURLPath found for targetDomain '"
						    + targetDomain.GetDomain()
						    + "' and target url path id="
						    + ID);
			}
		    }
		    // Only the URLs inside one domain are sorted here; the domain order comes from the
		    // sort above.
		    Collections.sort(targetURLPaths, new StringComparator());

		    //add a result in our returning list
		    websites.add(new Website(targetDomain.GetDomain(), targetDomain
			    .GetID().intValue(), targetURLPaths, targetDomain.GetColor(),
			    targetDomain.GetIndex().intValue()));

		}
	    }
	}

    }

}
