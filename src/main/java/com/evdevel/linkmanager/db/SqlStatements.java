/*
 * Builds the SQL text for the project's SQLite tables: targets, referrers and their links, search
 * engine counts, contacts, templates, notes and settings. Each public static method returns one
 * finished statement, or for replaceDomainAliases and deleteTimeRangeRecords an ordered array of
 * them, and runs nothing itself. Values are joined straight into the text: strings go through
 * SqlEscaper.escape and are wrapped in single quotes, while ids and numbers go in unquoted,
 * including ids passed as String. Most writes use SQLite's "or rollback" conflict clause, so a
 * constraint failure undoes the caller's whole transaction. A later group repeats many statements
 * under the names the rest of the program calls, and the last methods return statements with %q or
 * %Q slots that the caller fills in.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.DatabaseQueries;
import com.evdevel.linkmanager.emailtemplates.ContactPlaceholders;
import com.evdevel.linkmanager.project.attributes.TemplateSettings;
import com.evdevel.linkmanager.ui.actions.ActionTemplate;
import com.evdevel.util.JulianDay;
import com.evdevel.util.SqlEscaper;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Every member is static and the class keeps no state, so methods are called on the class and can
 * be used from any thread.
 */
public class SqlStatements extends DatabaseQueries
{
	
	private SqlStatements()
	{
		// to avoid creating objects
	}

	
	public static String selectTableNames()
	{
		// sqlite_master lists every schema object; the type filter keeps only tables, dropping
		// indexes, views and triggers, and the result is sorted by name.
		return "select tbl_name from sqlite_master where type='table' order by tbl_name;";
	}
		
	public static String insertUpdateHistory(int date, int status)
	{
		// Pairs with updateUpdateHistoryStatus, which rewrites the Status of a Date row that
		// already exists; insertDateFlags and updateDateFlags forward to these two.
		return "insert or rollback into UpdateHistory (Date, Status) values (" + date + ", " + status + ");";
	}
	
	public static String updateUpdateHistoryStatus(int date, int status)
	{
		StringBuffer s = new StringBuffer();
		
		// The whole Status value is replaced rather than bits being set, so a caller that wants to
		// add one flag must pass the old bits OR-ed with the new one.
		s.append("update or rollback UpdateHistory set Status = ").append(status);
		s.append(" where Date = " + date + ";");
		
		return s.toString();
	}
	
	// returns only bit 16 of the status
	public static String selectUpdateHistoryWithStatus(int status)
	{
		// In SQLite & binds tighter than =, so the test is (Status & status) = status and every
		// bit of status must be set. For status 5, rows with Status 5, 7 or 13 match and 4 does
		// not; the second column is then 16 or 0.
		return ("select Date, Status & 16 from UpdateHistory where Status & " + status + " = " + status + ";");
	}

	// returns only bit 16 of the status
	public static String selectAllUpdateHistory()
	{
		return ("select Date, Status & 16 from UpdateHistory;");
	}
	
	public static String selectUpdateHistoryStatusByDate(int date)
	{
		// Unlike the other UpdateHistory selects, this one returns the full Status value rather
		// than only bit 16.
		return "select Status from UpdateHistory where Date = " + date + ";";
	}
	
	// returns only bit 16 of the status
	public static String selectUpdateHistoryBeforeDate(int status, int date)
	{
		// Same all-bits test as selectUpdateHistoryWithStatus plus Date <= date, newest first, so
		// the first row is the latest flagged date not after date. With dates 10, 20 and 30
		// flagged and date 25, the rows come back as 20, then 10.
		return ("select Date, Status & 16 from UpdateHistory where Date <= " + date + " and Status & " + status + " = "
			+ status + " order by date desc;");
	}
	
	
	
	public static String deleteTargetDomainsExcept(Vector exceptions)
	{
		StringBuffer s = new StringBuffer();
		
		// Null is checked before size() is called; an empty or null list falls to the else branch,
		// which deletes every TargetDomain row instead of building an empty in-list.
		if (exceptions != null && exceptions.size() > 0)
		{
			s.append("delete from TargetDomain where Domain not in (");
			for(int i=0; i<exceptions.size(); i++)
			{
				 // Each element is cast to TargetDomain, so the Vector must hold only TargetDomain
				 // objects or a ClassCastException is thrown.
				 String domain = ((TargetDomain)exceptions.elementAt(i)).GetDomain();
				 s.append("'"); s.append(SqlEscaper.escape(domain)); s.append("'");
				 // The separator goes after every element but the last: domains example.org and
				 // example.net give "delete from TargetDomain where Domain not in ('example.org',
				 // 'example.net');".
				 s.append(i<exceptions.size()-1 ? ", " : "");				 
			}
			s.append(");");	
		}
		else
		{
			s.append("delete from TargetDomain;");
		}
		
		return s.toString();
	}
	
	public static String updateTargetDomain(TargetDomain domain)
	{
		StringBuffer s = new StringBuffer();
		// Only a non-null domain with a positive id produces a statement; otherwise the empty
		// string is returned, so a caller must not run an empty result. GetID() must be non-null
		// whenever domain is.
		if (domain != null && domain.GetID().intValue() > 0)
		{
			s.append("update TargetDomain set Domain='");
			s.append(SqlEscaper.escape(domain.GetDomain()));
			s.append("', AutomaticAddition=").append(domain.GetAutomaticAddition());
			s.append(", Idx=").append(domain.GetIndex());
			// Booleans are written as 1 and 0, and a null TargetsFilter is stored as '' so the
			// quoted literal always stays well formed.
			s.append(", UseTargetsFilter=" + (domain.GetUseTargetsFilter() ? "1" : "0"));
			s.append(", TargetsMatching=" + domain.GetTargetsFilterMatching());
			String filter = domain.GetTargetsFilter() == null ? "" : SqlEscaper.escape(domain.GetTargetsFilter());
			s.append(", TargetsFilter='" + filter + "'");
	
			s.append(" where ID=" ).append(domain.GetID().intValue()).append(";");
		}
		return s.toString();
	}
	
	public static String deleteTargetURLsExcept( Integer domainID, ArrayList exceptions)
	{
		// Deletes the TargetURL rows of one domain whose id is not in exceptions; the list must be
		// non-null. Elements go in unquoted, so domain 3 with ids 7 and 9 gives "delete from
		// TargetURL where DomainID = 3 and ID not in (7, 9);".
		StringBuffer s = new StringBuffer();
		s.append("delete from TargetURL where DomainID = ");		
		s.append(domainID);
		s.append(" and ID not in (");
		for(int i=0; i<exceptions.size(); i++)
		{
			 s.append(exceptions.get(i));
			 s.append(i<exceptions.size() -1 ? ", " : "");				 
		}
		s.append(");");	
		return s.toString();
	}
	
	
	public static String deleteGatheredReferrerToTargetAll()
	{
		// This and the deleteXxxAll builders after it each empty one whole table with no where
		// clause.
		return ("delete from GatheredReferrerToTarget;");
	}
	
	public static String deleteGatheredReferrerURLAll()
	{
		return ("delete from GatheredReferrerURL;");
	}
	
	public static String deleteReferrerURLAll()
	{
		return ("delete from referrerurl;");
	}
	
	public static String deleteGatheredReferrerDomainAll()
	{
		return ("delete from gatheredreferrerdomain;");
	}
	
	public static String deleteBrokenLinksAll()
	{
		return ("delete from BrokenLinks;");
	}
	
	public static String deleteIndexedPagesAll()
	{
		return ("delete from IndexedPages;");
	}
	
	public static String deleteIndexedPagesDetailsAll()
	{
		return ("delete from IndexedPagesDetails;");
	}
	
	
	
	// delete gathered referrer links that are no longer linked to any target url
	public static String deleteOrphanGatheredReferrerToTarget()
	{
		// Removes link rows whose TargetURL row is gone, such as the rows left behind after
		// deleteTargetURLsExcept has run.
		return ("delete from GatheredReferrerToTarget where TargetID not in (select ID from TargetURL);");
	}
	
	// delete gathered referrer url's that are no longer linked to any referrer to target record
	public static String deleteUnlinkedGatheredReferrerURLs()
	{
		// NotLinkedToTarget=0 limits the purge to URLs that markReferrerURLLinked has marked. URLs
		// just added by insertGatheredReferrerURL carry 1 and survive even with no
		// GatheredReferrerToTarget row; running deleteOrphanGatheredReferrerToTarget first lets
		// this also catch URLs whose last target link that statement removed.
		return ("delete from GatheredReferrerURL where NotLinkedToTarget=0 AND ID NOT in (SELECT URLID FROM GatheredReferrerToTarget);");
	}
	
	public static String selectDomainAliases()
	{
		// Joins each alias to its domain through DomainID and orders by domain, then alias, so all
		// aliases of one domain arrive together.
		return 
			"select td.Domain, ta.ALIAS from DomainAlias ta, TargetDomain td where ta.DomainID=td.id order by td.Domain, ta.ALIAS;";
	}		
	
	public static String [] replaceDomainAliases(String domain, Vector aliases)
	{
		// The array holds one delete in slot 0, then one insert per alias, and must be run in that
		// order so the domain's old aliases are cleared before the new set goes in. Aliases [a, b]
		// give three statements; a null or empty Vector gives only the delete.
		String result[] = new String [aliases == null ?  1 : aliases.size() + 1];
				
		result[0] = "delete from DomainAlias where DomainID in (select id from targetdomain where domain='" 
					+ SqlEscaper.escape(domain) + "');";
		
		if (aliases == null)
		{				
			return result;
		}
		
		for( int i=0; i<aliases.size(); i++ )
		{
			// Elements are cast to String, so aliases must hold strings only.
			String crtDomain = (String)aliases.elementAt(i);
			
			// DomainID comes from a subquery on the domain name, not an id parameter; if no
			// TargetDomain has that name, the scalar subquery yields NULL for DomainID.
			result[i+1] = "insert or rollback into DomainAlias (DomainID, ALIAS) " +
					"values((select id from targetdomain where domain='" 
					+ SqlEscaper.escape(domain) + "'), '" +
					SqlEscaper.escape(crtDomain) + "');";
		}		
		
		return result;
	}
	
	public static String insertTargetURL(Integer domainID, TargetURLPath path)
	{
		StringBuffer s = new StringBuffer();
		// The path text is escaped and quoted, domainID goes in unquoted, and LinkPage and
		// Excluded are stored as 1 or 0.
		s.append("insert or rollback into TargetURL (URL, DomainID, LinkPage, Excluded) ");
		s.append("values (");
		s.append("'").append(SqlEscaper.escape(path.GetPath())).append("', "); 
		s.append(domainID).append(", ");
		s.append(path.IsLinkPage() ? 1 : 0).append(", ");
		s.append(path.IsExcluded() ? 1 : 0).append(");");
		
		return s.toString();
	}
	
	public static String updateTargetURL(Integer id, TargetURLPath path)
	{
		StringBuffer s = new StringBuffer();
		// Only the two flags change; the URL text and DomainID of row id stay as they are.
		s.append("update or rollback TargetURL set ");
		int isLinkPage = path.IsLinkPage() ? 1 : 0;
		s.append("LinkPage = ").append(isLinkPage).append(", ");
		int isExcluded = path.IsExcluded() ? 1 : 0;
		s.append("Excluded = ").append(isExcluded).append(" ");
		s.append("where ID = ").append(id).append(";");
		
		return s.toString();
	}
	
	public static String insertTargetDomain(String color, String domain, byte automaticAddition)
	{		
		// The color column and its value are added together only when color is non-null, keeping
		// both lists the same length. Null color and domain example.org with 1 give "insert or
		// rollback into TargetDomain (Domain,automaticaddition) values ('example.org',1);".
		return "insert or rollback into TargetDomain (Domain" + (color != null ? ", color" : "") + ",automaticaddition) " +
				"values ('" + SqlEscaper.escape(domain) + "'" + (color != null ? ", '" + color + "'" : "") + "," + automaticAddition + ");";
	}

	public static String updateTargetDomainColor(Integer domId, String color)
	{
		// A null color writes "000000" instead of the text null.
		return "update or rollback TargetDomain set Color = '" + (color != null ? color :"000000" ) + "' where ID = " + domId + ";";
	}
	
	public static String selectSchedulerTemplates()
	{
		return "select TemplateID, ID from Scheduler;";
	}	
	
	public static String insertScheduler(String templateID)
	{
		// templateID is a String appended unquoted, so it must hold a numeric id.
		return "insert or rollback into Scheduler (TemplateID) values (" + templateID + ");";
	}
	
	public static String selectSchedulerOptions(String templateID)
	{
		// "limit 1" reads the options of one Scheduler row of the template only, so options tied
		// to any further Scheduler rows of the same template are not returned.
		return "select Name, Value from SchedulerOptions where SchedulerID in (select ID from Scheduler where templateid=" + templateID + " limit 1);";
	}
	
	public static String insertSchedulerOption(String schedulerID, String name, String value)
	{
		// Name and value are escaped and quoted, while schedulerID goes in unquoted.
		String n = SqlEscaper.escape(name);
		String v = SqlEscaper.escape(value);
		
		return  "insert or rollback into SchedulerOptions (SchedulerID, Name, Value) values ("
			+ schedulerID + ", '" + n + "','" + v+ "')";
	}
	
	public static String deleteSchedulerOptions(String templateID)
	{
		// Matches SchedulerID directly against the given value; deleteTemplateSchedulerOptions
		// reaches the options through Scheduler.TemplateID instead.
		return "delete from SchedulerOptions where SchedulerID = " + templateID + ";";		
	}
	
	public static String selectTargetDomains()
	{
		return "select domain, id, color, automaticaddition, idx, usetargetsfilter, targetsmatching, targetsfilter from TargetDomain td order by td.domain;";
	}
		
	public static String selectTargetURLs()
	{
		return "select id, domainid, URL, LinkPage, Excluded from TargetURL tu order by id, URL;";
	}

	public static String selectReferrerURLsToUpdate( int date )
	{
		StringBuilder s = new StringBuilder();
		
		// Picks URLs never updated (LastUpdateDate -1) or last updated before date, skipping those
		// with status bit 2 set. The parentheses keep the or inside the first test; date 100
		// selects rows with 99 or -1 but not 100.
		s.append("select id from gatheredreferrerurl where (LastUpdateDate=-1 or lastupdatedate<").append(date).append(") AND status & ")
			.append(2).append("!=").append(2).append(";");

		return s.toString();
	}
	
	/**
	 * Returns every gathered referrer URL in two halves joined by union all: those with a
	 * ReferrerURL row carry its ID, TotalLinksCount and Title, and those without carry -1, -1 and
	 * ''. Both halves list the same 18 columns in the same order, which union all needs. A false
	 * useBit2 or useBit64 drops URLs whose status has bit 2 or bit 64 set; true keeps them.
	 */
	public static String selectGatheredReferrerURLs(boolean useBit2, boolean useBit64)
	{
		StringBuffer s = new StringBuffer();
		s.append("select ");
		
		s.append("gru.id, ru.ID, gru.domainid, ");
		s.append("gru.URL, gru.protocol, gru.googlepagerank, gru.PrevGPR, gru.DatePrevGPR, gru.LastUpdateDate, ");
		s.append("ru.TotalLinksCount, ru.Title, gru.CategoryID, gru.DateAdded, gru.Status, gru.MetaDescription, gru.MetaKeywords , gru.OpenWithSlash, gru.mozRank ");
		
		s.append("from referrerurl ru , gatheredreferrerurl gru ");
		s.append("where gru.id = ru.URLID ");
		
		// The join condition is already in place, so " and " is needed only when at least one
		// filter follows. With both flags false the tail reads " and gru.status & 2!=2 and
		// gru.status & 64!=64".
		s.append(useBit2 && useBit64 ? "" : " and ");
		if(!useBit2)
		{
			s.append("gru.status & ").append(2).append("!=").append(2);
			if(!useBit64)
			{
				s.append(" and ");
			}
		}
		
		if(!useBit64)
		{
			s.append(" gru.status & ").append(64).append("!=").append(64);
		}
		
		s.append(" union all ");
		
		s.append("select ");
		s.append("id, -1, domainid, ");
		s.append("URL, protocol, googlepagerank, PrevGPR, DatePrevGPR, LastUpdateDate, ");
		s.append("-1, '', gru.CategoryID, gru.DateAdded, gru.Status, gru.MetaDescription, gru.MetaKeywords, gru.OpenWithSlash, gru.MozRank ");
		s.append("from gatheredreferrerurl gru ");
		// except yields the gathered ids that have no ReferrerURL row, so no URL can appear in
		// both halves.
		s.append("where id in (select id from gatheredreferrerurl except select urlid from referrerurl) ");

		// Repeats the same filter on the second half's unaliased columns; the two filter blocks
		// must stay in step so both halves keep the same rows.
		s.append(useBit2 && useBit64 ? "" : " and ");
		if(!useBit2)
		{
			s.append("status & ").append(2).append("!=").append(2);
			if(!useBit64)
			{
				s.append(" and ");
			}
		}
		
		if(!useBit64)
		{
			s.append(" status & ").append(64).append("!=").append(64);
		}
		
		s.append(";");
		
		return s.toString();
	}

	/**
	 * Keeps a domain when one of its URLs has bit 2 clear (for a false useBit2) and one of its
	 * URLs has bit 64 clear (for a false useBit64). The two tests are separate subqueries, so
	 * different URLs can meet them, and a domain with no URLs at all is dropped whenever either
	 * flag is false.
	 */
	public static String selectGatheredReferrerDomains(boolean useBit2, boolean useBit64)
	{
		StringBuffer s = new StringBuffer();
		
		s.append("select domain, ID, googlepagerank, PrevGPR, DatePrevGPR, alexarank, Status, CategoryID, IP, CompeteRank, CompeteVisits, CompeteUniqueVisitors, mozRank from gatheredreferrerdomain ");
		
		// "where " is written only when at least one subquery follows; with both flags true the
		// statement goes straight to order by.
		if(!useBit2 || !useBit64)
		{
			s.append("where ");
		}
		
		if(!useBit2)
		{
			s.append("ID in (select DomainID from GatheredReferrerURL where status & ").append(2).append("!=")
				.append(2).append(") ");
			if(!useBit64)
			{
				s.append(" and ");
			}
		}
		
		if(!useBit64)
		{
			s.append("ID in (select DomainID from GatheredReferrerURL where status & ").append(64).append("!=")
				.append(64).append(") ");
		}
		
		s.append("order by domain;");
		
		return s.toString();
	}

	public static String selectTargetToReferrerByDate( int date )
	{
		StringBuffer s = new StringBuffer("select targetID, referrerID, id from targettoreferrer "); 
				
		s.append("where date= ");
		s.append(date).append(";");	  
		
		return s.toString();
	}	
	
	public static String selectTargetToReferrerByDateAndReferrer( int date, int referrerID)
	{
		StringBuffer s = new StringBuffer("select targetID, id from targettoreferrer "); 
				
		s.append("where date= ");
		s.append(date).append(" and referrerID=").append(referrerID).append(";");	  
		
		return s.toString();
	}

	public static String selectSearchEngineLinksByDate( int date )
	{
		// Ordered by searchengineid so the rows of one engine come back together.
		return "select targetid,searchengineid from searchenginelinksintime where date = " + date + " order by searchengineid ;";
	}
	
	public static String selectSearchEngineIndexedPagesByDate( int date )
	{
		return "select targetid,searchengineid from SearchEngineIndexedPagesInTime where date = " + date + " order by searchengineid ;";
	}

	public static String deleteBacklinksForTargetReferrer(Integer id)
	{
		// Removes all backlink rows of one TargetToReferrer id; id must be non-null since
		// intValue() is called on it.
		return 
			"delete from backlink where targetreferrerid=" + id.intValue() + ";";
	}

	public static String selectBacklinksByDay(ArrayList targetIDs, JulianDay day)
	{
		StringBuffer s = new StringBuffer();
		
		// The first column joins target and referrer ids into one key, so target 4 and referrer 17
		// give "4;17". Only link rows of the day with a positive LinksCount are joined to their
		// backlinks and link texts.
		s.append("select targetid||';'||referrerid, ltx.text, bl.nofollow, bl.image, bl.positioninpage ");
		s.append("from backlink bl, targettoreferrer tr, linktext ltx "); 
		s.append("where ");
		s.append("tr.date = ").append(day.GetJulianDay()).append(" and tr.LinksCount >0 and ");
		// A null or empty targetIDs adds no target filter. Otherwise the last id closes the list
		// and adds the trailing and, so [1, 2] gives "tr.targetid in (1, 2) and " and the join
		// conditions that follow still attach.
		if (targetIDs != null)
		{
			for(int i=0; i < targetIDs.size(); i++)
			{
				s.append(i == 0 ? "tr.targetid in (" : "");
				s.append(targetIDs.get(i));
				s.append(i < targetIDs.size() -1 ? ", " : ") and ");
			}
		}
		s.append("bl.targetreferrerid = tr.id and bl.linktextid=ltx.id;");
		
		return s.toString();
	}
	
	public static String selectTargetToReferrerLinkCounts(ArrayList referrerIDs, ArrayList dates)
	{
		StringBuffer s = new StringBuffer();
		
		// Sums LinksCount per target and referrer pair, optionally limited to some referrers and
		// some days. Each element of dates is a DataRangeFilter whose day gives the Julian day
		// number.
		s.append("select targetid, referrerID, sum(linkscount) from targettoreferrer ");
		if (referrerIDs != null || dates != null)
		{
			boolean includeReferrers = (referrerIDs != null && referrerIDs.size() > 0);
			boolean includeDates = (dates != null && dates.size() > 0);
			// where is written only when a non-empty list follows, so null or empty lists leave
			// the query unfiltered.
			if (includeReferrers || includeDates)
			{
				s.append("where ");
			}
			// fill referrers
			for(int i=0; referrerIDs != null && i < referrerIDs.size(); i++)
			{
				s.append(i == 0 ? " referrerID in (" : "");
				s.append(referrerIDs.get(i));
				s.append(i < referrerIDs.size() -1 ?  ", " : ") ");
			}
			
			// The joining and is needed only when both lists wrote a clause: referrers [3] and one
			// day 100 give a where clause of referrerID in (3) and date in (100).
			if (includeReferrers && includeDates)
			{
				s.append(" and ");
			}
			
			// fill dates
			for(int i=0; dates != null && i < dates.size(); i++)
			{
				s.append(i == 0 ? " date in (" : "");
				
				s.append(((DataRangeFilter)dates.get(i)).getDay().GetJulianDay());
				
				s.append(i < dates.size() -1 ?  ", " : ") ");				
			}						
		}
		
		s.append(" group by targetid, referrerID;");
		
		return s.toString();
	}
					
	
	public static String selectLinkTexts()
	{
		return "select id,text from LinkText order by text;";
	}
	
	public static String insertSearchEngineLinks(Integer targetID, String searchEngineID, int linksCount, int date)
	{
		// searchEngineID is a String appended unquoted, and the values follow the column order:
		// target, engine, count, date.
		StringBuffer s = new StringBuffer("insert or rollback into searchenginelinksintime (targetid, searchengineid, linkscount, date) ");
		s.append("values (");
		s.append(targetID);
		s.append(", ");
		s.append(searchEngineID);
		s.append(", ");
		s.append(linksCount);
		s.append(", ");
		s.append(date);
		s.append(");");
		
		return s.toString();
	}	

	public static String insertSearchEngineIndexedPages(Integer targetID, String searchEngineID, int linksCount, int date)
	{
		// Same shape as insertSearchEngineLinks but for the indexed pages table; the linksCount
		// argument fills pagescount.
		StringBuffer s = new StringBuffer("insert or rollback into SearchEngineIndexedPagesInTime (targetid, searchengineid, pagescount, date) ");
		s.append("values (");
		s.append(targetID);
		s.append(", ");
		s.append(searchEngineID);
		s.append(", ");
		s.append(linksCount);
		s.append(", ");
		s.append(date);
		s.append(");");
		
		return s.toString();
	}	

	
	public static String updateSearchEngineLinks(Integer targetID, String searchEngineID, int linksCount, int date)
	{
		// Rewrites the count of the row keyed by target, engine and date; if no such row exists
		// the update changes nothing and creates no row.
		StringBuffer s = new StringBuffer("update or rollback searchenginelinksintime set LinksCount = ");
		s.append(linksCount);
		s.append(" where targetid = ");
		s.append(targetID);
		s.append(" and searchengineid = ");
		s.append(searchEngineID);
		s.append(" and date = ");
		s.append(date);
		s.append(";");
		return s.toString();		
	}
	
	public static String updateSearchEngineIndexedPages(Integer targetID, String searchEngineID, int linksCount, int date)
	{
		// The linksCount argument sets PagesCount here.
		StringBuffer s = new StringBuffer("update or rollback SearchEngineIndexedPagesInTime set PagesCount = ");
		s.append(linksCount);
		s.append(" where targetid = ");
		s.append(targetID);
		s.append(" and searchengineid = ");
		s.append(searchEngineID);
		s.append(" and date = ");
		s.append(date);
		s.append(";");
		return s.toString();		
	}
	
	public static String insertReferrerURL(Integer urlID, int totalLinksCount)
	{
		// Delegates with a null title, which insertReferrerURLWithTitle stores as ''.
		return insertReferrerURLWithTitle(urlID, null, totalLinksCount);
	}
	
	public static String insertReferrerURLWithTitle(Integer urlID, String title, int totalLinksCount)
	{
		StringBuffer s = new StringBuffer("insert or rollback into ReferrerURL (urlid, title, totallinkscount) values (");
		s.append(urlID.intValue()).append(", ");
		s.append("'");
		// A null title leaves the quotes empty, so the stored value is ''.
		if (title != null)
			s.append(SqlEscaper.escape(title));
		s.append("', ");
		s.append(totalLinksCount);
		s.append(");");
		
		return s.toString();
	}
	
	public static String updateReferrerURL(Integer id, Integer urlID, String title, int totalLinksCount)
	{
		StringBuffer s = new StringBuffer("update or rollback ReferrerURL set ");
		s.append("totallinkscount = ").append(totalLinksCount).append(", ");
		s.append("title = '");			
		if (title != null)
			s.append(SqlEscaper.escape(title));
		s.append("'");
		// The where matches both id and urlid, so a pair that does not belong together updates
		// nothing.
		s.append(" where id = ");
		s.append(id.intValue());
		s.append(" and urlid = ");
		s.append(urlID.intValue());
		s.append(";");
		
		return s.toString();
	}
	
	public static String insertTargetToReferrer(Integer targetID, Integer referrerID, int date, int linksCount)
	{
		// The values follow the columns TargetID, ReferrerID, LinksCount, Date, while the
		// parameters pass date before linksCount; both orders matter when editing.
		StringBuffer s = new StringBuffer("insert or rollback into TargetToReferrer (TargetID, ReferrerID, LinksCount, Date) values (");
		s.append(targetID.intValue());
		s.append(",");
		s.append(referrerID.intValue());
		s.append(", ").append(linksCount).append(", ");
		s.append(date);
		s.append(");");
		
		return s.toString();
	}

	public static String updateTargetToReferrerLinks(Integer id, int linksCount)
	{
		StringBuffer s = new StringBuffer("update or rollback TargetToReferrer set LinksCount = ").append(linksCount);
		s.append(" where ID = ").append(id.intValue());
		s.append(";");
		
		return s.toString();
	}

	public static String insertLinkText(String linkText)
	{
		// No id is given, so the new LinkText row gets its id from the table; insertBacklink needs
		// that id as linkTextID.
		return "insert or rollback into LinkText (Text) values ('" + SqlEscaper.escape(linkText) + "');";
	}
	
	public static String insertBacklink(Integer targetReferrerID, String linkTextID, 
			boolean nofollow, boolean image, int positionInPage)
	{
		// linkTextID arrives as a String and is appended unquoted, so it must hold a number;
		// nofollow and image become 1 or 0, and positionInPage is stored as given.
		StringBuffer s = new StringBuffer("insert or rollback into BackLink (TargetReferrerID, LinkTextID, NoFollow, Image, PositionInPage) values (");
		s.append(targetReferrerID.intValue());
		s.append(",");
		s.append(linkTextID);		
		s.append(", ");
		if (nofollow)
			s.append(1);
		else
			s.append(0);
		s.append(", ");
		if (image)
			s.append(1);
		else
			s.append(0);
		s.append(", ");
		s.append(positionInPage);
		s.append(");");
	
		return s.toString();
	}
	

	// deletes one backlink from the specified targetreferrer to the specified linktext
	public static String deleteBacklink(String targetReferrerID, String linkTextID)
	{
		StringBuffer s = new StringBuffer("delete from BackLink");
		// Both ids are String parameters appended unquoted, and every row matching both is
		// deleted.
		s.append(" where TargetReferrerID = ").append(targetReferrerID);
		s.append(" and LinkTextID = ").append(linkTextID);
		s.append(";");
		
		return s.toString();		
	}


	public static String selectGatheredReferrerURLIds(ArrayList targetIDs, boolean useBit32)
	{
		// allowFiltered is fixed to true, so status bit 2 does not exclude URLs here; useBit32
		// becomes onlyLinkedByTarget.
		return selectGatheredReferrerURLIdsFiltered(targetIDs, true, useBit32);	
	}

	public static String selectGatheredReferrerURLIdsFiltered(ArrayList targetIDs, boolean allowFiltered, boolean onlyLinkedByTarget)
	{
		// Returns gathered referrer URL ids sorted by id. With onlyLinkedByTarget true it picks
		// URLs linked to any listed target, or to any target for a null or empty list, plus every
		// URL with NotLinkedToTarget=1. With it false and a non-empty list it picks URLs linked to
		// some unlisted target and to none of the listed ones. A false allowFiltered also requires
		// status bit 2 clear.
		StringBuffer s = new StringBuffer();
		
		// comma separated target ids
		StringBuffer ids = null;		
		// ids stays null when targetIDs is null, and that null later selects the branch that has
		// no target list.
		if (targetIDs != null)
		{
			ids = new StringBuffer();
			for(int i=0; i<targetIDs.size(); i++)
			{
				ids.append(targetIDs.get(i));
				if (i < targetIDs.size() - 1)
					ids.append(", ");				
			}
		}
		
		s.append("select id ");
		s.append(" from GatheredReferrerURL where ");
		
		if (!allowFiltered)
		{
			s.append("status & ").append(2).append("!=").append(2);
			s.append(" and ");
		}
		// This parenthesis opens the group that either the onlyLinkedByTarget branch or the else
		// branch closes; each path must append exactly one closing parenthesis.
		s.append("(");
		
		
		s.append("id in (select urlid from GatheredReferrerToTarget ");
		if (targetIDs != null && targetIDs.size() > 0)
		{
			// Targets [5, 6] with onlyLinkedByTarget true give "(id in (select urlid from
			// GatheredReferrerToTarget where targetid in (5, 6) )) or NotLinkedToTarget=1".
			s.append("where targetid ").append(onlyLinkedByTarget ? "in" : "not in").append(" (");
			s.append(ids).append(") ");			
		}
		s.append(")");

		if (onlyLinkedByTarget)
		{
			s.append(") or NotLinkedToTarget=1");
		}
		else
		{
			// if the targetIDs is not specified then all links are considered new
			if (ids != null)
			{
				// Excludes every URL with at least one link row to a listed target, so a URL
				// linked to both a listed and an unlisted target is left out.
				s.append(" and id in (select urlid from GatheredReferrerToTarget ");
				s.append("where urlid not in (select urlid from GatheredReferrerToTarget where targetid in (");
				s.append(ids);
				s.append(") group by urlid having count(targetid)>0)");
				s.append(")");
			}
			else
			{
				// With no list, the exclusion covers each URL with a non-null targetid in any link
				// row, since count(targetid) skips NULLs; only URLs whose link rows all lack a
				// targetid remain.
				s.append(" and id in (select urlid from GatheredReferrerToTarget where urlid not in (select urlid from GatheredReferrerToTarget group by urlid having count(targetid)>0))");
			}
			s.append(") ");
		}

		s.append(" order by id;");

		return s.toString();
	}

	public static String selectUnprocessedGatheredReferrerURLIds()
	{
		// The bit 2 test alone; selectUnprocessedURLsWithoutPageRank adds GooglePageRank=-1 to the
		// same test.
		return ("select id  from GatheredReferrerURL where status & 2!=2;");
	}

	
	public static String selectUnprocessedURLsWithoutPageRank()
	{
		return ("select id  from GatheredReferrerURL where status & 2!=2 AND GooglePageRank=-1;");
	}

	
	public static String insertGatheredReferrerToTarget(Integer urlID, Integer targetID)
	{
		StringBuffer s = new StringBuffer("insert or rollback into GatheredReferrerToTarget (urlID, TargetID) values (");
		// urlID must be non-null because toString() is called on it; targetID is appended as
		// given.
		s.append(urlID.toString());
		s.append(", ");
		s.append(targetID);
		s.append(");");
		return s.toString();
	}

	public static String selectGatheredReferrerToSE(String searchEngineID)
	{
		StringBuffer s = new StringBuffer("select LastUpdateDate, URLID from GatheredReferrerToSE");
		s.append(" where SearchEngineID = ").append(searchEngineID);
		s.append(";");
		return s.toString();
	}

	public static String insertGatheredReferrerToSE(Integer urlID, String searchEngineID, int lastUpdateDate)
	{
		StringBuffer s = new StringBuffer("insert or rollback into GatheredReferrerToSE ");
		s.append("(URLID, SearchEngineID, LastUpdateDate) values (");
		s.append(urlID);
		s.append(", ");
		s.append(searchEngineID);
		s.append(", ");
		s.append(lastUpdateDate);
		s.append(");");

		return s.toString();
	}

	public static String updateGatheredReferrerToSE(Integer urlID, String searchEngineID, int lastUpdateDate)
	{
		// Keyed by URL and engine; as with the other update builders here, a missing row is not
		// created.
		StringBuffer s = new StringBuffer("update or rollback GatheredReferrerToSE set LastUpdateDate = ");
		s.append(lastUpdateDate);
		s.append(" where URLID = ").append(urlID);
		s.append(" and SearchEngineID = ").append(searchEngineID);
		s.append(";");

		return s.toString();
	}

	public static String insertTargetURLOutboundLink(Integer urlID, Integer targetID)
	{
		StringBuffer s = new StringBuffer("insert or rollback into TargetURLOutboundLinks (urlID, TargetID) values (");
		s.append(urlID.toString());
		s.append(", ");
		s.append(targetID);
		s.append(");");
		return s.toString();
	}

	public static String deleteTargetURLOutboundLinks(Integer targetID)
	{
		StringBuffer s = new StringBuffer("delete from TargetURLOutboundLinks");
		s.append(" where TargetID = ").append(targetID);
		s.append(";");
		return s.toString();
	}

	public static String updateGatheredReferrerURLStatusWithFlags(Integer id, int clearFlags, int toggleFlags, int lastUpdate)
	{
		// Computes (status & ~clearFlags) | toggleFlags in SQL: the clear bits are removed and
		// then the toggleFlags bits are set, not flipped. Status 19 with clear 2 and toggle 64
		// becomes (19 & ~2) | 64 = 17 | 64 = 81.
		StringBuffer s = new StringBuffer("update or rollback GatheredReferrerURL set status = (status & ~ ");
		s.append(clearFlags).append(") | ").append(toggleFlags);
		// A lastUpdate of -1 keeps the stored LastUpdateDate; any other value overwrites it.
		if (lastUpdate != -1)
		{
			s.append(", LastUpdateDate = ").append(lastUpdate);			
		}
		s.append(" where id=");
		s.append(id.intValue());
		s.append(";");
		return s.toString();				
	}
	
	public static String updateGatheredReferrerURLStatus(Integer id, int status, int lastUpdate)
	{
		// Overwrites every status bit with status, keeping none of the old ones, unlike
		// updateGatheredReferrerURLStatusWithFlags; lastUpdate -1 again leaves LastUpdateDate
		// alone.
		StringBuffer s = new StringBuffer("update or rollback GatheredReferrerURL set status = ");
		s.append(status);
		if (lastUpdate != -1)
		{
			s.append(", LastUpdateDate = ").append(lastUpdate);			
		}
		s.append(" where id=");
		s.append(id.intValue());
		s.append(";");
		return s.toString();		
	}
	
	public static String updateGatheredReferrerURLOpenWithSlash(Integer id, boolean bOpensWithSlash)
	{
		StringBuffer s = new StringBuffer("update or rollback GatheredReferrerURL set OpenWithSlash = ");
		s.append(toSqlBoolean(bOpensWithSlash));
		s.append(" where id=");
		s.append(id.intValue());
		s.append(";");
		return s.toString();					
	}
	
	public static String updateGatheredReferrerURLMeta(Integer id, String metaDescription, String metaKeywords)
	{
		StringBuffer s = new StringBuffer("update or rollback GatheredReferrerURL set ");
		
		s.append("MetaDescription = ");
		// Null meta values become '' so both quoted literals always stay well formed.
		if (metaDescription == null)
			s.append("''");
		else
			s.append("'").append(SqlEscaper.escape(metaDescription)).append("'");
		s.append(", ");
		s.append("MetaKeywords = ");
		if (metaKeywords == null)
			s.append("''");
		else
			s.append("'").append(SqlEscaper.escape(metaKeywords)).append("'");
			
		s.append(" where id=");
		s.append(id.intValue());
		s.append(";");
		return s.toString();					
			
	}
	
	public static String insertGatheredReferrerDomain(String domain, String ip)
	{
		String aDomain = SqlEscaper.escape(domain);
		String aIP	= SqlEscaper.escape(ip);
		
		// Both domain and IP are escaped and quoted; columns not listed are left to the table.
		StringBuffer s = new StringBuffer("insert or rollback into GatheredReferrerDomain (Domain, IP) values ('");
		s.append(aDomain);
		s.append("', '");
		s.append(aIP);
		s.append("');");
		
		return s.toString();
	}

	public static String updateGatheredReferrerDomainCompete(int id, long rank, long visits, long uniques)
	{
		// The three counts are longs written as plain numbers, and this update has no conflict
		// clause, unlike most writes here.
		StringBuffer s = new StringBuffer("UPDATE GatheredReferrerDomain SET CompeteRank=");
		s.append(rank);
		s.append(", CompeteVisits=");
		s.append(visits);
		s.append(", CompeteUniqueVisitors=");
		s.append(uniques);
		s.append(" WHERE ID=");
		s.append(id);
		s.append(";");
		
		return s.toString();
	}
	
	// wrapper to insertGatheredReferrerURL with the arguments in another order
	public static String buildGatheredReferrerURLInsert(Integer domainID, String url, int protocol,
		boolean underTarget, int gpr, boolean noRules, boolean doNotOpenInPopup, int categoryID, int dateAdded)
	{
		// dateAdded moves from the last position to the fourth; every other argument keeps its
		// order.
		return SqlStatements.insertGatheredReferrerURL(domainID, url, protocol, dateAdded, underTarget, gpr, noRules, doNotOpenInPopup, categoryID);
	}
	
	public static String insertGatheredReferrerURL(Integer domainID, String url, int protocol, int dateAdded,
		boolean underTarget, int gpr, boolean noRules, boolean doNotOpenInPopup, int categoryID)
	{
		// Bit 1 is always set, plus 32 for underTarget or 16 otherwise; noRules adds 0x80 and
		// doNotOpenInPopup adds 2. An underTarget URL with popup blocked and an illegal extension
		// gets 1|32|2|0x40 = 99.
		int status = 1 | (underTarget ? 32 : 16); 
		if (noRules)
		{
			status = status | 0x80;
		}
		if (doNotOpenInPopup)
		{
			status = status | 2;
		}
		// 0x40 marks an url with an illegal extension
		if (WebUtils.HasIllegalExtension(url))
		{
			status |= 0x40;
		}
		// NotLinkedToTarget is set to 1 by the constant below, so a new URL survives
		// deleteUnlinkedGatheredReferrerURLs until markReferrerURLLinked sets it to 0.
		StringBuffer s = new StringBuffer("insert or rollback into GatheredReferrerURL (status, domainid, url, protocol, dateadded, GooglePageRank, CategoryId, NotLinkedToTarget) values (");
		s.append(status);
		s.append(", ");
		s.append(domainID.intValue());
		s.append(", ");
		s.append("'" + SqlEscaper.escape(url) + "', ");
		s.append(protocol);
		s.append(", ");
		s.append(dateAdded);
		s.append(",");
		s.append(gpr);
		s.append(",");
		s.append(categoryID);
		s.append(",");
		s.append(1);
		s.append(" );");
		return s.toString();
	}
	
	public static String markReferrerURLLinked(int urlID)
	{
		// After this, the URL falls within what deleteUnlinkedGatheredReferrerURLs may purge once
		// it has no target link rows.
		StringBuffer s = new StringBuffer("update or rollback GatheredReferrerURL set NotLinkedToTarget=0 where ID=");
		s.append(urlID);
		s.append(";");
		
		return s.toString();
	}
	
	public static String updateGatheredReferrerURLStatusFlags(Integer domainID, Integer urlID, boolean underTarget, boolean conditional)
	{
		// Same as the Ex form with reactivateIgnoredURLs false, so bit 2 is left as it is.
		return updateGatheredReferrerURLStatusFlagsEx(domainID, urlID, underTarget, conditional, false);
	}
	
	public static String updateGatheredReferrerURLStatusFlagsEx(Integer domainID, Integer urlID, boolean underTarget, boolean conditional, 
			boolean reactivateIgnoredURLs)
	{
		StatusFlags flags = new StatusFlags(0);
		StringBuffer s = new StringBuffer();
		// flags is built from 0 and only OR-ed into status below, so the statement can set the 32
		// or 16 bit but never clears the other one already in the row.
		if (underTarget)
		{
			flags.removeFlag(16);
			flags.addFlag(32);
		}
		else
		{
			flags.removeFlag(32);
			flags.addFlag(16);
		}
		
		s.append("update or rollback GatheredReferrerURL set status = (status | ").append(flags.getFlags());
		// With reactivation the OR result is masked with ~2, clearing bit 2 in the same write:
		// status 3 OR-ed with 32 gives (3|32) & ~2 = 33.
		if (reactivateIgnoredURLs)
		{
			s.append(") & ~").append(2);
		}
		else
		{
			s.append(")");			
		}		
		s.append(" where domainid = ");		
		s.append(domainID.intValue());
		s.append(" and ID = ");
		s.append(urlID.intValue());
		// conditional limits the update to rows whose bit 2 is clear; a row must also match both
		// domainid and ID.
		if (conditional)
		{
			s.append(" and (status & ");
			s.append(2).append(") != ");
			s.append(2);			
		}
		s.append(";");
		
		return s.toString();		
	}
	
	public static String updateGatheredReferrerURLMozRank(Integer urlID, double mozRank)
	{
		StringBuffer s = new StringBuffer("update or rollback GatheredReferrerURL set mozRank=");
		// mozRank is a double appended in Java's default form, so 3.5 gives 3.5 and 0.00001 gives
		// 1.0E-5, which SQLite reads as a real.
		s.append(mozRank);
		s.append(" where id=");
		s.append(urlID.intValue());
		s.append(";");
		
		return s.toString();
	}
	
	public static String updateGatheredReferrerDomainMozRank(String domain, double mozRank)
	{
		StringBuffer s = new StringBuffer("update or rollback GatheredReferrerDomain set mozRank=");
		s.append(mozRank);
		s.append(" where domain='");
		s.append(SqlEscaper.escape(domain));
		s.append("';");
		
		return s.toString();
	}
	
	// the previous rank and its date are stored only when the rank changed
	public static String updateGatheredReferrerURLPageRank(Integer urlID, int gpr, int prevGPR, int prevGPRDate, double mozRank)
	{		
		StringBuffer s = new StringBuffer("update or rollback GatheredReferrerURL set GooglePageRank=");
		s.append(gpr);
		
		// A prevGPR of -1 counts as no previous rank. gpr 4 with prev 3 writes PrevGPR=3 and its
		// date; prev 4 or -1 writes only GooglePageRank and mozRank.
		if (prevGPR != gpr && prevGPR != -1)
		{
			s.append(", PrevGPR=");
			s.append(prevGPR);
			s.append(", DatePrevGPR=");
			s.append(prevGPRDate);
		}
		
		s.append(", mozRank=").append(mozRank);
		s.append(" where id=");
		s.append(urlID.intValue());
		s.append(";");
		
		return s.toString();		
	}
	
	public static String updateGatheredReferrerDomainPageRank(String domain, int gpr, int alexa, int prevGPR, int prevGPRDate)
	{
		StringBuffer s = new StringBuffer("update or rollback GatheredReferrerDomain set GooglePageRank=");
		s.append(gpr);
		s.append(", AlexaRank=");
		s.append(alexa);
		// Same previous-rank rule as the URL version; AlexaRank is always overwritten.
		if (gpr != prevGPR && prevGPR != -1)
		{
			s.append(", PrevGPR=");
			s.append(prevGPR);
			s.append(", DatePrevGPR=");
			s.append(prevGPRDate);
		}
		s.append(" where domain='");
		s.append(SqlEscaper.escape(domain));
		s.append("';");
		
		return s.toString();		
	}

	public static String selectURLIdsForTarget(int targetID)
	{
		return ("select URLID from GatheredReferrerToTarget WHERE TargetID=" + targetID + ";");
	}
	
	public static String selectTargetIdsForURL(int urlID)
	{
		return ("select TargetId from GatheredReferrerToTarget WHERE URLID=" + urlID + ";");
	}
	
	public static String selectTargetURLOutboundLinks()
	{
		return ("select TargetId, URLID from TargetURLOutboundLinks;");
	}
	
	public static String selectTargetURLOutboundLinksFiltered(ArrayList targetIDs, ArrayList urlIDs)
	{
		StringBuffer query = new StringBuffer();
		query.append("select TargetId, URLID from TargetURLOutboundLinks");

		// Each non-empty list adds one in-clause; null and empty lists are ignored alike, and with
		// both ignored every row is returned. Targets [1] and URLs [8, 9] give "... where TargetID
		// in (1) and URLID in (8, 9);".
		boolean hasTargetID = targetIDs != null && targetIDs.size() > 0;
		boolean hasUrlID = urlIDs != null && urlIDs.size() > 0;

		if (hasTargetID || hasUrlID)
		{
			query.append(" where ");
		}
		
		// fill TargetIDs
		if (hasTargetID)
		{
			query.append("TargetID in (");			
			// The counter tracks the position only to leave out the comma after the last id.
			int i=0;
			for (Object id : targetIDs)
			{
				query.append(id);

				if(i < targetIDs.size() -1)
				{
					query.append(", ");
				}
				i++;
			}
			query.append(")");
		}			

		if (hasTargetID && hasUrlID)
		{
			query.append(" and ");
		}

		// fill URLIDs
		if(urlIDs != null && urlIDs.size() > 0)
		{
			query.append("URLID in (");			
			int i=0;
			for (Object id : urlIDs)
			{
				query.append(id);

				if(i < urlIDs.size() -1)
				{
					query.append(", ");
				}
				i++;
			}
			query.append(")");
		}

		query.append(";");

		return query.toString();
	}
	
	public static String countTargetURLOutboundLinks(Set targetIDs, Set urlIDs)
	{
		StringBuffer query = new StringBuffer();
		// Same filter building as selectTargetURLOutboundLinksFiltered but returning one count;
		// the order in which a Set yields its ids does not matter for an in-list.
		query.append("select count(URLID) from TargetURLOutboundLinks");

		boolean hasTargetID = targetIDs != null && targetIDs.size() > 0;
		boolean hasUrlID = urlIDs != null && urlIDs.size() > 0;

		if (hasTargetID || hasUrlID)
		{
			query.append(" where ");
		}
		
		// fill TargetIDs
		if (hasTargetID)
		{
			query.append("TargetID in (");			
			int i=0;
			for (Object id : targetIDs)
			{
				query.append(id);

				if(i < targetIDs.size() -1)
				{
					query.append(", ");
				}
				i++;
			}
			query.append(")");
		}			

		if (hasTargetID && hasUrlID)
		{
			query.append(" and ");
		}

		// fill URLIDs
		if(urlIDs != null && urlIDs.size() > 0)
		{
			query.append("URLID in (");			
			int i=0;
			for (Object id : urlIDs)
			{
				query.append(id);

				if(i < urlIDs.size() -1)
				{
					query.append(", ");
				}
				i++;
			}
			query.append(")");
		}

		query.append(";");

		return query.toString();
	}
	
	
	public static String selectContactInfo(int filterType, int contactBy, 
			int matching, String contactValue, int dateType, int dateFilterOffsetStart, int dateFilterOffsetEnd )
	{
		StringBuffer queryString = new StringBuffer();
		// Selects DomainID, ID and StatusID of contacts, narrowed by three independent parts: a
		// date window on one of five date columns, a name or e-mail search through
		// ContactAddressBook, and filterType, which picks contacted, never contacted, drafts or
		// all.
		queryString.append("select DomainID, ID, StatusID from ContactInfo");
		StringBuffer dateFilter = null;
		// dateType 0 means no date filter; 1 and 2 pick contact dates, while 3 to 5 pick domain
		// dates compared through abs(), because insertOrUpdateContactInfo stores marked domain
		// dates negated.
		if(dateType != 0)
		{
			dateFilter = new StringBuffer();
			
			String dateField = null;
			boolean absValue = false;
			switch(dateType)
			{
				case 1:
					dateField = "LastContactedOn";
					break;
				case 2:
					dateField = "LastUpdatedOn";
					break;
				case 3:
					dateField = "DomainCreatedOn";
					absValue = true;
					break;
				case 4:
					dateField = "DomainUpdatedOn";
					absValue = true;
					break;
				case 5:
					dateField = "DomainExpiresOn";
					absValue = true;
					break;
			}
			// Both offsets 0 select rows whose date column holds 0 or -1 instead of a window.
			if(dateFilterOffsetStart == 0 && dateFilterOffsetEnd == 0)
			{
				StringBuffer dateFilterString = new StringBuffer();
				dateFilterString.append(dateField).append(" in (0, -1) ");
				dateFilter.append(dateFilterString.toString());
			}
			else
			{
				// Offsets are days relative to today's Julian day. Offsets -30 and 0 on day 2000
				// give "LastContactedOn > 1970 and LastContactedOn <= 2000", so the start is
				// exclusive and the end inclusive.
				int today = new JulianDay().GetJulianDay();
				int startDay = today + dateFilterOffsetStart;
				int endDay = today + dateFilterOffsetEnd;
				
				StringBuffer dateFilterString = new StringBuffer();
				if(absValue)
				{
					dateFilterString.append("abs(").append(dateField).append(")");
				}
				else
				{
					dateFilterString.append(dateField);
				}
				// The signs change only when a computed bound is negative (start, which becomes
				// >=) or exactly 0 (end, which becomes <).
				String startSign = startDay < 0 ? " >= " : " > ";
				dateFilter.append(dateFilterString.toString()).append(startSign).append(startDay);
				dateFilter.append(" and ");
				String stopSign  = endDay == 0 ? " < " : " <= ";
				dateFilter.append(dateFilterString.toString()).append(stopSign).append(endDay);
			}
		}
		StringBuffer seachWord = null;
		// contactBy 0, a null value or an empty value skips the search entirely.
		if(contactBy != 0 && 
				contactValue != null && contactValue.length() > 0)
		{
			String search = SqlEscaper.escape(contactValue);			
			seachWord = new StringBuffer();
			seachWord.append("ID in (select ContactID from ContactAddressBook where ");
			
			StringBuffer match = new StringBuffer();
			// matching 0 is a substring match, 1 a whole-value match and 2 a prefix match, all
			// through like, which in SQLite ignores case for ASCII letters.
			switch(matching)
			{
				case 0: 
					match.append("like '%").append(search).append("%'");
					break;
				case 1:
					match.append("like '").append(search).append("'");
					break;
				case 2:
					match.append("like '").append(search).append("%'");
					break;
			}
			if(contactBy == 1)
			{
				seachWord.append("Email ").append(match);
			}
			if(contactBy == 2)
			{
				// A value with a space is tested against the full name in both orders, so "Jo Doe"
				// also finds a contact stored with FirstName Doe and LastName Jo; without a space
				// each name field is tested on its own.
				if(search.indexOf(' ') == -1)
				{
					seachWord.append("FirstName ").append(match).append(" or ");
					seachWord.append("LastName ").append(match);
				}
				else
				{
					seachWord.append("FirstName||' '||LastName ").append(match).append(" or ");
					seachWord.append("LastName||' '||FirstName ").append(match);
				}
			}
			seachWord.append(")");
		}
		
		switch(filterType)
		{
			case 1:
				// filterType 1 keeps contacts with a positive LastContactedOn and adds each
				// optional filter with and.
				queryString.append(" where LastContactedOn > 0 ");
				if(seachWord != null && seachWord.length() > 0)
				{
					queryString.append(" and ").append(seachWord.toString());
				}
				if(dateFilter != null && dateFilter.length() > 0)
				{
					queryString.append(" and ").append(dateFilter.toString());
				}
				break;
			case 2:
				// filterType 2 keeps contacts never contacted, then appends every referrer domain
				// with no ContactInfo row as (ID, -1, -1), so the domain id lands in the DomainID
				// column; this second half is not searched or date filtered.
				queryString.append(" where LastContactedOn = 0 ");
				if(seachWord != null && seachWord.length() > 0)
				{
					queryString.append(" and ").append(seachWord.toString());
				}
				if(dateFilter != null && dateFilter.length() > 0)
				{
					queryString.append(" and ").append(dateFilter.toString());
				}
				queryString.append(" union all ");
				queryString.append("select ID, -1, -1 from GatheredReferrerDomain where ");
				queryString.append("ID not in (select DomainID from ContactInfo)");
				break;
			case 5:
				// filterType 5 returns contacts with a draft and ignores the search and date
				// filters.
				queryString.append(" where HasDraft = 1 ");
				break;
			default:
				// Any other filterType applies only the optional filters, joined by and when both
				// are present.
				boolean hasSearchWord = seachWord != null && seachWord.length() > 0;
				boolean hasDateFilter = dateFilter != null && dateFilter.length() > 0;
				if(hasSearchWord || hasDateFilter)
				{
					queryString.append(" where ");
					if(hasSearchWord)
					{
						queryString.append(seachWord.toString());
						if(hasDateFilter)
						{
							queryString.append(" and ");
						}
					}
					if(hasDateFilter)
					{
						queryString.append(dateFilter.toString());
					}
				}
				break;
		}
		queryString.append(";");
		return queryString.toString();
	}
	
	/**
	 * Returns null for a null record. A record with a non-null id other than -1 is updated,
	 * keeping its DomainID and HasDraft; otherwise it is inserted with getCategoryId() as its
	 * DomainID, which must then be non-null (getDomainId() holds the StatusID). Null text fields
	 * are stored as '' and a null status as -1.
	 */
	public static String insertOrUpdateContactInfo(ReferrerRecord record)
	{
		if (record == null)
			return null;
		
		String whoIs = record.getWhoisRecord() == null ? "" : SqlEscaper.escape(record.getWhoisRecord());
		String yahooCat = record.getYahooCategories() == null ? "" : SqlEscaper.escape(record.getYahooCategories());
		String dmozCat = record.getDmozCategories() == null ? "" : SqlEscaper.escape(record.getDmozCategories());
		String description = record.getDescription() == null ? "" : SqlEscaper.escape(record.getDescription());
		String note = record.getCustomNote() == null ? "" : SqlEscaper.escape(record.getCustomNote());
		// A null status is stored as -1, in both the update and the insert.
		int statusId = record.getStatusId() == null ? -1 : record.getStatusId().intValue();
		
		StringBuffer s = new StringBuffer();
		
		// update
		if( record.getId() != null && record.getId().intValue() != -1 )
		{
			s.append("update or rollback ContactInfo set ");
			s.append("StatusID = ").append(statusId).append(", ");
			s.append("LastContactedOn = ").append(record.getLastContactedOn()).append(", ");
			s.append("WhoisRecord = '").append(whoIs).append("', ");
			s.append("LastUpdatedOn = ").append(record.getLastUpdatedOn()).append(", ");
			s.append("WhoisLastUpdatedOn = ").append(record.getWhoisLastUpdatedOn()).append(", ");			
			s.append("YahooCategs = '").append(yahooCat).append("', ");
			s.append("DMOZCategs = '").append(dmozCat).append("', ");
			// A marked domain date is stored negated while -1 is kept as is, so 2000 marked
			// becomes -2000; selectContactInfo reads these three columns through abs().
			s.append("DomainCreatedOn = ").append((record.isDomainCreatedOnMarked() && record.getDomainCreatedOn() != -1 ? "-" : "") + record.getDomainCreatedOn()).append(", ");
			s.append("DomainUpdatedOn = ").append((record.isDomainUpdatedOnMarked() && record.getDomainUpdatedOn() != -1 ? "-" : "") + record.getDomainUpdatedOn()).append(", ");
			s.append("DomainExpiresOn = ").append((record.isDomainExpiresOnMarked() && record.getDomainExpiresOn() != -1 ? "-" : "") + record.getDomainExpiresOn()).append(", ");
			s.append("Description = '").append(description).append("', ");
			s.append("CustomNote = '").append(note).append("' ");
			s.append("where ID = ").append(record.getId().toString());
			s.append(";");
		}	
		else // insert
		{
			s.append("insert or rollback into ContactInfo ");
			s.append("(DomainID, StatusID, LastContactedOn, WhoisRecord, " +
					"LastUpdatedOn, WhoisLastUpdatedOn, YahooCategs, DMOZCategs, DomainCreatedOn, DomainUpdatedOn, DomainExpiresOn, Description, CustomNote)" +
					" values ");
			s.append("(").append(record.getCategoryId().toString()).append(", ");
			s.append(statusId).append(", ");
			s.append(record.getLastContactedOn()).append(", ");
			s.append("'").append(whoIs).append("', ");
			s.append(record.getLastUpdatedOn()).append(", ");
			s.append(record.getWhoisLastUpdatedOn()).append(", ");
			s.append("'").append(yahooCat).append("', ");
			s.append("'").append(dmozCat).append("', ");
			// Same negation rule as the update branch, written here as a separate minus sign
			// before each value.
			if(record.isDomainCreatedOnMarked() && record.getDomainCreatedOn() != -1)
			{
				s.append("-");
			}
			s.append(record.getDomainCreatedOn()).append(", ");
			
			if(record.isDomainUpdatedOnMarked() && record.getDomainUpdatedOn() != -1)
			{
				s.append("-");
			}
			s.append(record.getDomainUpdatedOn()).append(", ");
			if(record.isDomainExpiresOnMarked() && record.getDomainExpiresOn() != -1)
			{
				s.append("-");
			}
			s.append(record.getDomainExpiresOn()).append(", ");
			s.append("'").append(description).append("', ");
			s.append("'").append(note).append("');");
		}		
		
		return s.toString();
	}
	
	public static String deleteContactAddressBook( Integer contactID)
	{
		if (contactID == null)
			return null;
		
		// A null contactID returns null instead of a statement, as the other contact builders here
		// do.
		return "delete from ContactAddressBook where ContactID = " + contactID.intValue() + ";";
	}
	
	public static String insertContactAddressBook( EmailContact mailContact)
	{
		if (mailContact == null)
			return null;
		
		String email = mailContact.getEmail() == null ? "" : SqlEscaper.escape(mailContact.getEmail());
		String firstName = mailContact.getFirstName() == null ? "" : SqlEscaper.escape(mailContact.getFirstName());
		String lastName = mailContact.getLastName() == null ? "" : SqlEscaper.escape(mailContact.getLastName());
		String phone = mailContact.getPhone() == null ? "" : SqlEscaper.escape(mailContact.getPhone());
		
		StringBuffer s = new StringBuffer();
		
		// Plain insert with no conflict clause; the four text fields fall back to '' when null,
		// and getContactId() must be non-null.
		s.append("insert into ContactAddressBook (ContactID, Email, FirstName, LastName, Phone) values (");
		s.append(mailContact.getContactId().intValue()).append(", ");
		s.append("'").append(email).append("', ");
		s.append("'").append(firstName).append("', ");
		s.append("'").append(lastName).append("', ");
		s.append("'").append(phone).append("');");
		
		return s.toString();
	}
	
	public static String updateContactInfoLastContacted( Integer infoID, Integer statusID, int date, boolean setUpdatedOn)
	{
		if (infoID == null)
			return null;
		
		StringBuffer s = new StringBuffer();
		
		s.append("update or rollback ContactInfo set ");
		// LastContactedOn comes first so every optional part below can start with a comma.
		// HasDraft is always reset to 0, and setUpdatedOn stamps LastUpdatedOn with today's Julian
		// day.
		s.append("LastContactedOn = ").append(date).append(" ");
		if (statusID != null)
			s.append(", StatusID = ").append(statusID.intValue()).append(" ");
		if(setUpdatedOn)
		{
			JulianDay now = new JulianDay();
			int today = now.GetJulianDay();		
			
			s.append(", LastUpdatedOn = ").append(today).append(" ");			
		}
		s.append(", HasDraft = 0 ");
		s.append("where ID = ").append(infoID.intValue()).append(";");
		return s.toString();
	}
	
	public static String updateContactInfoHasDraft( Integer infoID, boolean hasDraft)
	{
		if (infoID == null)
			return null;
		
		StringBuffer s = new StringBuffer();
		
		s.append("update or rollback ContactInfo set ");
		s.append(" HasDraft = ").append(hasDraft ? "1" : "0").append(" ");

		s.append("where ID = ").append(infoID.intValue()).append(";");
		return s.toString();
	}
	
	public static String selectContactStatuses()
	{
		// Deleted statuses are returned too; the Deleted column, set by saveContactStatus, tells
		// them apart.
		return "select ID, Text, Deleted from ContactStatus";
	}
	
	public static String selectContactInfoById( Integer id)
	{
		return "select DomainID, StatusID, LastContactedOn, WhoisRecord, " +
				"LastUpdatedOn, YahooCategs, DMOZCategs, DomainCreatedOn, DomainUpdatedOn, " +
				"DomainExpiresOn, Description, WhoisLastUpdatedOn, HasDraft, CustomNote" +
				" from ContactInfo where ID = " + id;
	}
	
	public static String selectContactHistory(Integer contactID)
	{
		// Keeps sent entries and unsent ones with Date -1, which deleteUnsentContactHistory
		// removes.
		return "select ContactID, StatusID, Date, Time, Sender, Recipient, CC, BCC, Subject, Message, RequestSent, ErrorMessage" +
			" from ContactHistory where ContactID = " + contactID + " and (RequestSent=1 or Date=-1)";
	}
	
	public static String selectContactAddressBook(Integer contactID)
	{
		return "select ContactID, Email, FirstName, LastName, Phone" +
			" from ContactAddressBook where ContactID = " + contactID;
	}
	
	public static String deleteUnsentContactHistory(int contactID)
	{
		return "delete from ContactHistory where ContactID=" + contactID + " and Date=-1;";
	}
	
	public static String insertContactHistory(ContactHistoryEntry record)
	{		
		StringBuffer s = new StringBuffer();	
		// On a uniqueness clash, insert or replace deletes the old row and inserts this one;
		// getContactId() and getStatusId() must be non-null, and text fields default to ''.
		s.append("insert or replace into ContactHistory ");
		s.append("(ContactID, StatusID, Date, Time, Sender, Recipient, CC, BCC, Subject, Message, RequestSent, ErrorMessage) ");
		s.append("values (");
		s.append(record.getContactId().intValue()).append(", ");
		s.append(record.getStatusId().intValue()).append(", ");
		s.append(record.getDate()).append(", ");
		s.append(record.getTime()).append(", ");
		String sender = record.getSender() == null ? "" : SqlEscaper.escape(record.getSender());
		s.append("'").append(sender).append("', ");
		String recipient = record.getRecipient() == null ? "" : SqlEscaper.escape(record.getRecipient());
		s.append("'").append(recipient).append("', ");
		String cc = record.getCc() == null ? "" : SqlEscaper.escape(record.getCc());
		s.append("'").append(cc).append("', ");
		String bcc = record.getBcc() == null ? "" : SqlEscaper.escape(record.getBcc());
		s.append("'").append(bcc).append("', ");
		String subject = record.getSubject() == null ? "" : SqlEscaper.escape(record.getSubject());
		s.append("'").append(subject).append("', ");
		String message = record.getMessage() == null ? "" : SqlEscaper.escape(record.getMessage());
		s.append("'").append(message).append("', ");
		s.append(record.isRequestSent() ? "1" : "0").append(", ");
		String errorMsg = record.getErrorMessage() == null ? "" : SqlEscaper.escape(record.getErrorMessage());
		s.append("'").append(errorMsg).append("' ");

		s.append(");");
		
		return s.toString();
	}
	
	public static String updateGatheredReferrerDomainIP( Integer domainID, String ip)
	{
		String resolvedIP = SqlEscaper.escape(ip);
		StringBuffer s = new StringBuffer("update or rollback GatheredReferrerDomain set IP='");
		s.append(resolvedIP);
		s.append("' where id=");
		s.append(domainID.intValue());
		s.append(";");
		
		return s.toString();	
	}
	
	public static String selectTargetDomainColors()
	{
		return "select domain, color from TargetDomain";		
	}

	public static String updateTargetDomainColorByName(String domain, Color color)
	{
		String domainName = SqlEscaper.escape(domain);		
		// Color.getRGB packs alpha into the top byte, so an opaque color gives eight hex digits:
		// 0x336699 becomes "ff336699".
		String domainColor = Integer.toHexString(color.getRGB());
		
		StringBuffer s = new StringBuffer("update or rollback targetDomain set color='");
		s.append(domainColor);
		s.append("' where Domain='");
		s.append(domainName);
		s.append("';");
		
		return s.toString();
	}

	
	public static String selectTargetToReferrerLinks( ArrayList targetIDs, int date1, int date2 )
	{
		StringBuffer s = new StringBuffer();
		s.append("select TargetID||';'||ReferrerID, LinksCount, date from TargetToReferrer where ");
		
		// The where always ends with the date test, so the target list can add "and" after itself.
		// Targets [2, 3] with days 10 and 20 give "TargetID in ( 2, 3) and  Date in ( 10, 20)".
		if (targetIDs != null && targetIDs.size() > 0)
		{
			s.append("TargetID in ( ");
			for(int i=0; i<targetIDs.size(); i++)
			{
				 s.append(targetIDs.get(i));
				 s.append(i < targetIDs.size() -1 ? ", " : "");				 
			}
			s.append(") and ");
		}
		s.append(" Date in ( ");
		s.append(date1).append(", ");
		s.append(date2).append(")  order by date;");
		
		return s.toString();
	}

	public static String selectSearchEngineLinksInTime(ArrayList targetIDs, ArrayList seIDs, int date1, int date2)
	{
		StringBuffer s = new StringBuffer();

		// Both lists must be non-null and seIDs must hold Strings; the key column is
		// "engine;target", so engine 1 and target 9 give "1;9". date2 is listed first, which does
		// not change the in-test.
		s.append("select searchengineid||';'||targetid, date, linkscount from SearchEngineLinksInTime ");
		s.append("where date in (").append(date2).append(", ").append(date1).append(") and");
		s.append(" targetid in (");
		for(int i=0; i<targetIDs.size(); i++)
		{
			s.append(targetIDs.get(i));
			s.append(i < targetIDs.size() -1 ? ", " : "");
		}
		s.append(") and ");
		s.append(" searchengineid in (");
		for (int i=0; i < seIDs.size(); i++)
		{
			s.append((String)seIDs.get(i));
			s.append(i < seIDs.size() -1 ? ", " : "");
		}		
		s.append(");");
		
		return s.toString();
	}	

	public static String selectSearchEngineIndexedPagesInTime(ArrayList targetIDs, ArrayList seIDs, int date1, int date2)
	{
		StringBuffer s = new StringBuffer();

		// Mirror of selectSearchEngineLinksInTime over pagescount.
		s.append("select searchengineid||';'||targetid, date, pagescount from SearchEngineIndexedPagesInTime ");
		s.append("where date in (").append(date2).append(", ").append(date1).append(") and");
		s.append(" targetid in (");
		for(int i=0; i<targetIDs.size(); i++)
		{
			s.append(targetIDs.get(i));
			s.append(i < targetIDs.size() -1 ? ", " : "");
		}
		s.append(") and ");
		s.append(" searchengineid in (");
		for (int i=0; i < seIDs.size(); i++)
		{
			s.append((String)seIDs.get(i));
			s.append(i < seIDs.size() -1 ? ", " : "");
		}		
		s.append(");");
		
		return s.toString();
	}	
	
	public static String deleteReportTemplateInputs( int templateID)
	{
		return "delete from ReportTemplateInput where ReportTemplateId=" + templateID + ";";
	}
	
	public static String insertReportTemplateInput( int templateID, int inputType, Object inputID)
	{
		// No column list is given, so the values must match the table's column order: template id,
		// input type, input id. inputID is appended through its string form.
		return "insert or rollback into ReportTemplateInput values (" + templateID + "," + 
			inputType + "," + inputID + ");";
	}
	
	public static String deleteAllReportTemplateInputs()
	{
		return "delete from ReportTemplateInput;";
	}
		
	public static String [] deleteTimeRangeRecords( int fromDate, int toDate)
	{
		// Returns three deletes for the same inclusive day range, one per dated table; 100 to 200
		// also removes rows dated 100 and 200. The caller runs all three.
		String [] result = new String[3];
		
		StringBuffer s1 = new StringBuffer();
		s1.append("delete from TargetToReferrer where date<="); s1.append(toDate); s1.append(" and date>="); s1.append(fromDate);
		s1.append(";");
		result[0] = s1.toString();
		
		StringBuffer s2 = new StringBuffer();
		s2.append("delete from SearchEngineLinksInTime where date<="); s2.append(toDate); s2.append(" and date>="); s2.append(fromDate);
		s2.append(";");
		result[1] = s2.toString();
		
		StringBuffer s3 = new StringBuffer();
		s3.append("delete from SearchEngineIndexedPagesInTime where date<="); s3.append(toDate); s3.append(" and date>="); s3.append(fromDate);
		s3.append(";");
		result[2] = s3.toString();
		
		return result;
	}
	
	public static String deleteUpdateHistoryRange( int fromDate, int toDate)
	{
		StringBuffer s = new StringBuffer();
		// Same inclusive bounds as deleteTimeRangeRecords, applied to UpdateHistory.
		s.append("delete from UpdateHistory where date<="); s.append(toDate); s.append(" and date>="); s.append(fromDate);
		s.append(";");
		
		return s.toString();
	}
	
	public static String selectUpdateHistoryDates()
	{
		return "select date from updatehistory;";
	}
	
	public static String selectTemplateActions( String id )
	{
		// Template ids arrive as Strings in these template builders and are appended unquoted, so
		// they must hold numbers.
		return "select Actions from Template where id=" + id + ";";
	}
	
	public static String selectTemplateSearchEngines( String templateID )
	{
		return "select se.id from TemplateSearchEngines ts, SearchEngine se where ts.templateid = " + templateID + 
			" and se.id=ts.searchengineid;"; 
	}
	
	public static String selectImportFilesByTemplate( String templateID )
	{
		return "select path from ImportFiles where templateid=" + templateID + ";";
	}
	
	public static String selectTemplateIdByName(String templateName )
	{
		String name = SqlEscaper.escape(templateName);
		// Only the name is escaped and quoted; an unknown name returns no row.
		return "select id from Template where name = '" + name + "';";
	}
	
	public static String selectAllSearchEngines()
	{
		return "select * from SearchEngine;";
	}

	public static String deleteAllSearchEngines()
	{
		return "delete from SearchEngine;";
	}

	public static String insertSearchEngine(String values)
	{
		// values is a ready comma separated list for all columns in table order and is inserted as
		// given.
		return "insert or rollback into SearchEngine values(" + values + ");";
	}
	
	public static String deleteUpdatedURLs()
	{
		return "delete from updatedurls;";
	}
	
	public static String selectUpdatedURLs()
	{
		return "select id from updatedurls;";
	}
	
	public static String insertUpdatedURL( Integer urlID)
	{
		return "insert or rollback into updatedurls values(" + urlID.intValue() + ");";
	}
	
	public static String insertTemplate( TemplateSettings template )
	{
		String name = SqlEscaper.escape(template.getName());
		// getActions() is appended unquoted, so it must render as a number.
		return "insert or rollback into Template (name, Actions) values ('" + name + "', " + template.getActions() + ");";
	}
	
	public static String updateTemplate( TemplateSettings template, String id )
	{
		return "update or rollback Template set actions = " + template.getActions() + " where id=" + id + ";";
	}

	public static String deleteTemplateSearchEngines( String templateID) 
	{
		return "delete from TemplateSearchEngines where templateid=" + templateID + ";";
	}
	
	public static String insertTemplateSearchEngine( String id, String seID)
	{
		return "insert or rollback into TemplateSearchEngines (TemplateID, SearchEngineID) values (" + id +
				"," + seID + ");";
	}
	
	public static String deleteImportFiles( String templateID)
	{
		return "delete from ImportFiles where templateid=" + templateID + ";";
	}
	
	public static String insertImportFile( String templateID, String path)
	{
		String result = SqlEscaper.escape(path);
		StringBuffer sb = new StringBuffer();
		
		sb.append("insert or rollback into ImportFiles values (");
		sb.append(templateID);
		sb.append(",'");
		sb.append(result);
		sb.append("');");
		
		return sb.toString();
	}
	
	public static String selectReportTemplateInputIds( int inputType, int templateID)
	{
		return "select inputid from ReportTemplateInput where InputType=" + inputType + " and ReportTemplateID=" + templateID + ";";
	}
	
	public static String selectReportTemplateInputDomains( int inputType, int templateID)
	{
		return "select domainid, inputid from ReportTemplateInput, TargetURL where inputid = ID and InputType=" + inputType + " and ReportTemplateID=" + templateID + " ;";
	}
	
	public static String selectBacklinksForTargetReferrers( int date, ArrayList targetIDs)
	{
		StringBuffer s = new StringBuffer();
		
		// Two halves: the first lists each backlink of the day's TargetToReferrer rows with
		// LinksCount > 0, text first; the second adds one row per link row with LinksCount = 0,
		// carrying empty text, 0, 0 and position -1, so pairs without backlinks are still
		// reported.
		s.append("select ltx.text, trtargetid||';'||trreferrerid, bl.nofollow, bl.image, bl.positioninpage from ");
		s.append("(select id as trid, targetid as trtargetid, referrerid as trreferrerid from targettoreferrer where ");
		
		// In the derived table the target list ends with ") and " so the date test can follow; in
		// the second half it starts with "and" because the date test comes first. A null or empty
		// list adds nothing.
		if (targetIDs != null)
		{
			for(int i=0; i < targetIDs.size(); i++)
			{
				s.append(i==0 ? "targetid in (" : "");
				s.append(targetIDs.get(i));
				s.append(i < targetIDs.size() -1 ? ", " : ") and ");				
			}
		}
		s.append("date =" + date + " and linksCount>0), ");
		s.append("backlink bl, linktext ltx ");
		s.append("where bl.targetreferrerid=trid and bl.linktextid=ltx.id ");
		
		s.append("union all ");
		
		s.append("select '', targetid||';'||referrerid, 0, 0, -1  from targettoreferrer where ");
		s.append("date = ").append(date); 
		s.append(" and LinksCount=0 ");

		if (targetIDs != null)
		{
			for(int i=0; i < targetIDs.size(); i++)
			{
				s.append(i==0 ? "and targetid in (" : "");
				s.append(targetIDs.get(i));
				s.append(i < targetIDs.size() -1 ? ", " : ")");				
			}
		}
		
		s.append(" ;");
		
		return s.toString();		
	}
	
	public static String selectTargetToReferrerByDateFiltered( Collection targetIDs, Collection referrerIDs, int date )
	{
		StringBuffer s = new StringBuffer();
		s.append("select Date, referrerID, targetID, linksCount from TargetToReferrer where ");
		// Each non-empty collection adds an in-list ending with "and", so the Date test always
		// closes the where clause; hasNext decides the commas, so any Collection type works.
		if (targetIDs != null && targetIDs.size() > 0)
		{
			s.append("TargetID in ( ");
			for(Iterator it=targetIDs.iterator(); it.hasNext();)
			{
				 s.append(it.next());
				 s.append(it.hasNext() ? ", " : "");
			}
			s.append(") and ");
		}

		if (referrerIDs != null && referrerIDs.size() > 0)
		{
			s.append("ReferrerID in ( ");
			for(Iterator it=referrerIDs.iterator(); it.hasNext();)
			{
				 s.append(it.next());
				 s.append(it.hasNext() ? ", " : "");
			}
			s.append(") and ");
		}
		
		s.append("Date = ").append(date);
		s.append(" order by Date asc;");
		
		return s.toString();
	}

	public static String selectTargetToReferrerByDates( Collection targetIDs, Collection dates)
	{
		StringBuffer s = new StringBuffer();
		s.append("select Date, referrerID, targetID, linksCount from TargetToReferrer where ");
		if (targetIDs != null && targetIDs.size() > 0)
		{
			s.append("TargetID in ( ");
			for(Iterator it=targetIDs.iterator(); it.hasNext();)
			{
				 // Target ids are cast to String here, so this collection must hold Strings,
				 // unlike the Filtered variant, which appends any object; dates must be non-null
				 // with DataRangeFilter elements.
				 s.append((String)it.next());
				 s.append(it.hasNext() ? ", " : "");
			}
			s.append(") and ");
		}

		s.append("Date in (");
		for(Iterator it=dates.iterator(); it.hasNext();)
		{
			int date = ((DataRangeFilter)it.next()).getDay().GetJulianDay();
			s.append(date);
			s.append(it.hasNext() ? ", " : "");
		}
		s.append(") ");
		
		s.append(" order by Date asc;");
		
		return s.toString();
	}

	public static String updateReferrerDomainIgnored(Integer referrerDomainId, boolean ignore)
	{
		StringBuffer s = new StringBuffer();
		s.append("update gatheredreferrerdomain set status=");
		// Writes the whole status as one of the two ReferrerDomain constants, replacing any other
		// bits.
		s.append(ignore ? ReferrerDomain.kIgnoredStatus : ReferrerDomain.kActiveStatus);
		s.append(" where id=");
		s.append(referrerDomainId.intValue());
		s.append(";");
		
		return s.toString();
	}
	
	public static String selectReferrerCategories()
	{
		return "select id, name, priority, color, parentid from ReferrerCategory;";
		
	}
	
	public static String insertReferrerCategory(ReferrerCategory referrerCategory)
	{
		StringBuffer s = new StringBuffer();
		
		// Plain insert; the color is written as text through WebUtils.GetHexStringFromColor, while
		// priority and parent id go in unquoted.
		s.append("insert into ReferrerCategory (name, color, priority, parentid) values ('");
		s.append(SqlEscaper.escape(referrerCategory.GetName())).append("', '");
		s.append(WebUtils.GetHexStringFromColor(referrerCategory.GetColor())).append("', ");
		s.append(referrerCategory.GetPriority()).append(",");
		s.append(referrerCategory.GetParentID());
		s.append(");");
		
		return s.toString();
	}	
	
	public static String updateReferrerCategory(ReferrerCategory referrerCategory)
	{
		StringBuffer s = new StringBuffer();
		
		s.append("update ReferrerCategory set name='");
		s.append(SqlEscaper.escape(referrerCategory.GetName())).append("', ");
		s.append("color='").append(WebUtils.GetHexStringFromColor(referrerCategory.GetColor())).append("', ");
		s.append("priority=").append(referrerCategory.GetPriority()).append(", ");
		s.append("parentid=").append(referrerCategory.GetParentID());
		s.append(" where id=").append(referrerCategory.GetId());
		s.append(";");
		
		return s.toString();
	}	
	
	public static String deleteReferrerCategory(int categoryID)
	{
		StringBuffer s = new StringBuffer();
		
		s.append("delete from ReferrerCategory where id=");
		s.append(categoryID);
		s.append(";");
		
		return s.toString();
	}
	
	public static String updateGatheredReferrerURLCategory(int urlID, int categoryID)
	{
		StringBuffer s = new StringBuffer();
		
		s.append("update GatheredReferrerURL set CategoryID=");
		s.append(categoryID);
		s.append(" where id=");
		s.append(urlID);
		s.append(";");
		
		return s.toString();
	}

	public static String updateGatheredReferrerDomainCategory(int domainID, int categoryID)
	{
		StringBuffer s = new StringBuffer();
		
		s.append("update GatheredReferrerDomain set CategoryID=");
		s.append(categoryID);
		s.append(" where id=");
		s.append(domainID);
		s.append(";");
		
		return s.toString();		
	}


	public static String insertReciprocalLink(int targetDomainID, int referrerDomainID, int status, int lastChecked)
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append("INSERT OR ROLLBACK INTO ReciprocalLink ");
		buf.append("(TargetDomainID, ReferrerDomainID, ReciprocalStatus");
		// Only status 3 records lastChecked as LastReciprocalDate; for other statuses the column
		// is left out of the insert.
		if (status == 3)
			buf.append(", LastReciprocalDate");
		buf.append(") values (");
		buf.append(targetDomainID);
		buf.append(",").append(referrerDomainID);
		buf.append(",").append(status);
		if (status == 3)
			buf.append(",").append(lastChecked);
		buf.append(");");
		
		return buf.toString();
	}
	
	// inserts a new record or replaces it on conflict
	public static String insertOrReplaceReciprocalLink(int targetDomainID, int referrerDomainID, int status, JulianDay lastChecked, int lastcheckedDate)
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append("INSERT OR REPLACE INTO ReciprocalLink ");
		buf.append("(TargetDomainID, ReferrerDomainID, ReciprocalStatus");
		// The date column is added when status is 3 or a lastChecked day is given; status 3 writes
		// the int lastcheckedDate, any other status writes lastChecked's day number.
		if (status == 3 || lastChecked != null)
			buf.append(", LastReciprocalDate");
		buf.append(") values (");
		buf.append(targetDomainID);
		buf.append(",").append(referrerDomainID);
		buf.append(",").append(status);
		if (status == 3)
			buf.append(",").append(lastcheckedDate);
		else if (lastChecked != null)
			buf.append(",").append(lastChecked.GetJulianDay());
		buf.append(");");
		
		return buf.toString();
	}
	
	public static String updateReciprocalLinkStatus(int targetDomainID, int referrerDomainID, int newStatus)
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append("UPDATE OR ROLLBACK ReciprocalLink set ");
		buf.append(" ReciprocalStatus = ").append(newStatus);
		// Reaching status 3 stamps today's day number; other statuses keep the stored date.
		if (newStatus == 3)
			buf.append(", LastReciprocalDate = ").append(new JulianDay().GetJulianDay());
		buf.append(" where ");
		buf.append("TargetDomainID = ").append(targetDomainID).append(" and ");
		buf.append("ReferrerDomainID = ").append(referrerDomainID);
		buf.append(";");
		
		return buf.toString();
	}
	
	public static String selectReciprocalLinks()
	{
		return "SELECT TargetDomainId, ReferrerDomainId, ReciprocalStatus, LastReciprocalDate FROM ReciprocalLink;";
	}
	
	public static String selectReciprocalLinksForTarget(int targetDomainID)
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append("SELECT ReferrerDomainId, ReciprocalStatus, LastReciprocalDate FROM ReciprocalLink where TargetDomainId="); 
		buf.append(targetDomainID);
		buf.append(";");
		
		return buf.toString();
	}
	
	public static String selectEmailTemplates()
	{
		return "SELECT Name, Subject, Message from ContactEmailTemplates;";
	}
	
	public static String deleteEmailTemplates()
	{
		return "DELETE from ContactEmailTemplates;";
	}
	
	public static String insertEmailTemplate(ContactPlaceholders contact)
	{
		StringBuffer buf = new StringBuffer();
		
		// No column list is given, so display name, token and value must match the table's column
		// order.
		buf.append("INSERT INTO ContactEmailTemplates values('");
		
		buf.append(SqlEscaper.escape(contact.getDisplayName())).append("', '"); 
		buf.append(SqlEscaper.escape(contact.getToken())).append("', '");
		buf.append(SqlEscaper.escape(contact.getValue())).append("');");

		return buf.toString();
	}

	public static String saveContactStatus(LinkStatus contactStatus)
	{
		// Deleting only sets deleted = 1 on the row; a deleted status with no id has no row to
		// flag, so null is returned. A live status with no id is inserted, and one with an id has
		// its text rewritten.
		if (contactStatus.isDeleted() == true)
		{
			if (contactStatus.getId() == null)
				return null;
			else 
				return "update ContactStatus set deleted = 1 where id=" + contactStatus.getId() + ";";
		}
		else
		{
			if (contactStatus.getId() == null)
			{
				return "insert into ContactStatus (Text) values ('" + SqlEscaper.escape(contactStatus.getText()) + "');";
			}
			else
			{
				return "update or rollback ContactStatus set Text='" + SqlEscaper.escape(contactStatus.getText()) + "' " +
					"where ID=" + contactStatus.getId() + ";";				
			}
		}
	}
	
	
	public static String selectLinkCategoryContent()
	{
		return "select URLID, LinkCategoryID, Priority, LinkText, Description from LinkCategoryContent;";
	}
	
	public static String deleteLinkCategoryContent( Integer urlID, Integer categoryID)
	{
		return "delete from LinkCategoryContent where URLID=" + urlID.intValue() + " and LinkCategoryID=" +
				categoryID.intValue() + ";";
	}
		
	public static String insertLinkCategoryContent( Integer urlID, Integer categoryID)
	{
		return "insert into LinkCategoryContent (URLID, LinkCategoryID) values(" + urlID.intValue() + ", " + 
			categoryID.intValue() + ");";
	}
	
	public static String updateLinkCategoryContent( LinkCategoryItem item)
	{
		// Text fields are escaped; GetURLID() and GetLinkCategoryID() must be non-null.
		return "update LinkCategoryContent set Priority=" + item.GetPriority() + ", " +
				"LinkText='" + SqlEscaper.escape(item.GetLinkText())+ "'," +
				"Description='" + SqlEscaper.escape(item.GetDescription()) + "'" +
				" where URLID=" + item.GetURLID().intValue() + " and LinkCategoryID=" +
				item.GetLinkCategoryID().intValue() + ";";
	}
		
	public static String selectLinkCategories()
	{
		return "select ID, Name, Title, Description, PageFile, Priority from LinkCategory;";
	}
	
	public static String insertLinkCategory( LinkCategory category)
	{		
		return "insert into LinkCategory (Name, Title, Description, PageFile, Priority) values (" +
				"'" + SqlEscaper.escape(category.GetName()) + "'," +
				"'" + SqlEscaper.escape(category.GetTitle()) + "'," +
				"'" + SqlEscaper.escape(category.GetDescription()) + "'," +
				"'" + SqlEscaper.escape(category.GetPageFile()) + "'," +
				category.GetPriority() + ");";
	}
	
	public static String updateLinkCategory( LinkCategory category)
	{		
		return "update LinkCategory set Name='" + SqlEscaper.escape(category.GetName()) + "'," +
				"Title='" + SqlEscaper.escape(category.GetTitle()) + "'," +
				"Description='" + SqlEscaper.escape(category.GetDescription()) + "'," +
				"PageFile='" + SqlEscaper.escape(category.GetPageFile()) + "'," +
				"Priority=" + category.GetPriority() +
				" where ID=" + category.GetID().intValue();
	}
		
	public static String deleteLinkCategory( LinkCategory category)
	{		
		return "delete from LinkCategory where ID=" + category.GetID().intValue() + ";";
	}
	
	public static String selectLinkPagesTemplates()
	{
		// Joins templates to their options, one row per option, so a template with no options is
		// not returned.
		return "select ID, Option, Value from LinkPagesTemplate, LinkPagesTemplateOptions " +
			"where ID=TemplateID;";
	}
	
	public static String selectLinkPagesTemplateIds()
	{
		return "select ID from LinkPagesTemplate;";
	}
	
	public static String selectLinkPagesHTMLTemplates()
	{
		return "select ID, Option, Value from LinkPagesHTMLTemplate, LinkPagesHTMLTemplateOptions " +
			"where ID=TemplateID;";
	}
	
	public static String selectLinkPagesHTMLTemplateIds()
	{
		return "select ID from LinkPagesHTMLTemplate;";
	}
	
	public static String insertLinkPagesHTMLTemplate()
	{
		// Passes NULL for the single column, leaving the ID to the table.
		return "insert into LinkPagesHTMLTemplate values(null);";
	}	
	
	public static String insertLinkPagesHTMLTemplateOption(int ID, String option, String value)
	{
		String safeOption = SqlEscaper.escape(option);
		String safeValue = SqlEscaper.escape(value);
		return "insert into LinkPagesHTMLTemplateOptions values(" + ID + ",'" + safeOption + "','" + safeValue + "');";
	}	
	
	public static String deleteLinkPagesHTMLTemplate(int ID)
	{
		// Options live in a separate table; deleteLinkPagesHTMLTemplateOptions removes them by the
		// same ID.
		return "delete from LinkPagesHTMLTemplate where ID=" + ID + ";";				
	}
	
	public static String deleteLinkPagesHTMLTemplateOptions(int ID)
	{
		return "delete from LinkPagesHTMLTemplateOptions where TemplateId=" + ID + ";";				
	}
	
	public static String insertLinkPagesTemplate()
	{
		return "insert into LinkPagesTemplate values(null);";
	}	
	
	public static String deleteLinkPagesTemplate(int ID)
	{
		return "delete from LinkPagesTemplate where id=" + ID + ";";				
	}
	
	public static String insertLinkPagesTemplateOption(int ID, String option, String value)
	{
		String safeOption = SqlEscaper.escape(option);
		String safeValue = SqlEscaper.escape(value);
		return "insert into LinkPagesTemplateOptions values(" + ID + ",'" + safeOption + "','" + safeValue + "');";
	}	
	
	public static String deleteLinkPagesTemplateOptions(int ID)
	{
		return "delete from LinkPagesTemplateOptions where TemplateId=" + ID + ";";				
	}
	
	public static String selectReferrerCategoryPriorities()
	{
		return "select gru.domainid, gru.categoryid, rc.priority from GatheredReferrerURL gru, ReferrerCategory rc " +
				"where gru.categoryid=rc.id;";
	}
	
	public static String selectDomainCreationDates()
	{
		return "select rd.ID, ci.DomainCreatedOn from gatheredreferrerdomain rd, ContactInfo ci where rd.id=ci.DomainID;";
	}
	
	/*
	 * Returns the list of gathered referrer URLs and the date they were considered for update,
	 * for the given list of search engines.
	 */
	public static String selectSearchEngineCountsByURL(ArrayList searchEngines)
	{
		// Groups the engines' rows per URL and keeps a URL only when its row count equals the
		// number of engines given; engines 1 and 3 need two matching rows. max picks the latest
		// LastUpdateDate, and URLs with status bit 2 set are left out. A null list gives an empty
		// in-list and a required count of 0.
		StringBuffer s = new StringBuffer();
		s.append("select urlid, max(LastUpdateDate), count(SearchEngineID) from GatheredReferrerToSE ");
		s.append("where SearchEngineID in (");
		
		for (int i = 0; searchEngines != null && i < searchEngines.size(); i++)
		{
			String id = (String)searchEngines.get(i);			
			s.append(id);
			
			if (i < searchEngines.size() - 1)
				s.append(", ");
		}
		s.append(") ");
		s.append(" and urlid in (");
		s.append("select id from gatheredreferrerurl ");
		s.append("where status & ").append(2).append("!=").append(2);
		s.append(") ");
		s.append("group by URLID having count(SearchEngineID)==");
		s.append(searchEngines == null ? 0 : searchEngines.size());
		s.append(";");
		
		return s.toString();
	}

	
	/*
	 * returns the date for which referrers were considered, for all referrers, for the given list of search engines
	 */
	public static String selectSearchEngineLastUpdates(ArrayList searchEngines)
	{
		StringBuffer s = new StringBuffer();
		// Same as selectSearchEngineCountsByURL without the count test, so URLs known to only some
		// of the engines appear too.
		s.append("select urlid, max(LastUpdateDate) from GatheredReferrerToSE ");
		s.append("where SearchEngineID in (");
		
		for (int i = 0; searchEngines != null && i < searchEngines.size(); i++)
		{
			String id = (String)searchEngines.get(i);			
			s.append(id);
			
			if (i < searchEngines.size() - 1)
				s.append(", ");
		}
		s.append(") ");
		s.append(" and urlid in (");
		s.append("select id from gatheredreferrerurl ");
		s.append("where status & ").append(2).append("!=").append(2);
		s.append(") ");
		s.append("group by URLID;");
		
		return s.toString();
	}
	
	
	/*
	 * returns the last update date of the given gathered url, for each of the given search engines
	 */
	public static String selectSearchEngineLastUpdateForURL(Integer gatheredUrlID, ArrayList searchEngines)
	{
		StringBuffer s = new StringBuffer();
		s.append("select SearchEngineID, LastUpdateDate from GatheredReferrerToSE ");
		s.append("where SearchEngineID in (");
		
		for (int i = 0; searchEngines != null && i < searchEngines.size(); i++)
		{
			String id = (String)searchEngines.get(i);			
			s.append(id);
			
			if (i < searchEngines.size() - 1)
				s.append(", ");
		}
		s.append(") ");
		
		s.append(" and URLID = ").append(gatheredUrlID);
		s.append(";");
		
		return s.toString();		
	}
	
	public static String selectReferrerSearchEngineUpdates(ArrayList referrerURLIDs, ArrayList searchEngines)
	{
		StringBuffer s = new StringBuffer();
		
		// Both lists are joined the same way; engine ids must be Strings and URL ids Integers, as
		// the casts require.
		s.append("select URLID, SearchEngineID, LastUpdateDate from GatheredReferrerToSE ");
		s.append("where SearchEngineID in (");
		
		for (int i = 0; searchEngines != null && i < searchEngines.size(); i++)
		{
			String id = (String)searchEngines.get(i);			
			s.append(id);
			
			if (i < searchEngines.size() - 1)
				s.append(", ");
		}
		s.append(") ");
		
		s.append(" and URLID in ( ");
		for (int i = 0; referrerURLIDs != null && i < referrerURLIDs.size(); i++)
		{
			Integer id = (Integer)referrerURLIDs.get(i);			
			s.append(id);
			
			if (i < referrerURLIDs.size() - 1)
				s.append(", ");
		}
		
		s.append(");");
		return s.toString();
	}

	
	public static String selectGatheredDomainsWithContact()
	{
		StringBuffer s = new StringBuffer();
		
		// Two halves: domains with a ContactInfo row report its DomainCreatedOn, those without
		// report -1, and both skip ignored domains.
		s.append("select gr.domain, gr.IP, gr.GooglePageRank, gr.AlexaRank, gr.PrevGPR, gr.DatePrevGPR, ci.DomainCreatedOn ");
		s.append("from GatheredReferrerDomain gr, ContactInfo ci ");
		s.append("where gr.id=ci.DomainId "); 
		s.append(" and status  != ").append(ReferrerDomain.kIgnoredStatus).append(" ");
		s.append("union all ");
		s.append("select domain, IP, GooglePageRank, AlexaRank, PrevGPR, DatePrevGPR, -1 ");
		s.append("from GatheredReferrerDomain ");
		s.append("where id not in (select DomainId from ContactInfo)");
		s.append(" and status ");
		s.append(" != ").append(ReferrerDomain.kIgnoredStatus).append(";");  
		
		
		return s.toString();
	}
	
	
	public static String selectAllTriggerActions()
	{
		return "select * from TriggerAction";
	}
	
	public static String saveTriggerAction( ActionTemplate template )
	{
		// An id of -1 means not yet stored and produces an insert; any other id updates that row.
		// The value list must follow the column list exactly, with booleans written through
		// toSqlBoolean.
		if (template.getId() == -1) // insert
		{
			StringBuilder s = new StringBuilder();
			s.append("insert into TriggerAction (Name, RankEnabled, RankFilter, TextEnabled, Text," +
					" CategoryEnabled, Category, TagEnabled, Tag, ActionId, AdditionalId, RunBeforeGenerate, Enabled," +
					" TitleEnabled, Title, DomainAgeEnabled, MinDomainAge) values('");
			s.append(SqlEscaper.escape(template.getName())).append("',");
			s.append(toSqlBoolean(template.isRankEnabled())).append(",");
			s.append(template.getRankFilter()).append(",");
			s.append(toSqlBoolean(template.isTextEnabled())).append(",'");
			s.append(SqlEscaper.escape(template.getText())).append("',");			
			s.append(toSqlBoolean(template.isCategoryEnabled())).append(",");
			s.append(template.getCategory()).append(",");			
			s.append(toSqlBoolean(template.isTagEnabled())).append(",");
			s.append(template.getTag()).append(",");			
			s.append(template.getActionId()).append(",");
			s.append(template.getAdditionalId()).append(",");
			s.append(toSqlBoolean(template.isRunBeforeGenerate())).append(",");
			s.append(toSqlBoolean(template.isEnabled())).append(",");
			s.append(toSqlBoolean(template.isTitleEnabled())).append(",'");
			s.append(SqlEscaper.escape(template.getTitle())).append("',");			
			s.append(toSqlBoolean(template.isDomainAgeEnabled())).append(",");
			s.append(template.getMinDomainAge());
			s.append(");");
			
			return s.toString();
		}
		else{
			StringBuilder s = new StringBuilder();
			s.append("update TriggerAction set ");
			s.append("Name='").append(SqlEscaper.escape(template.getName())).append("',");
			s.append("RankEnabled=").append(toSqlBoolean(template.isRankEnabled())).append(",");
			s.append("RankFilter=").append(template.getRankFilter()).append(",");
			s.append("TextEnabled=").append(toSqlBoolean(template.isTextEnabled())).append(",");
			s.append("Text='").append(SqlEscaper.escape(template.getText())).append("',");			
			s.append("CategoryEnabled=").append(toSqlBoolean(template.isCategoryEnabled())).append(",");
			s.append("Category=").append(template.getCategory()).append(",");			
			s.append("TagEnabled=").append(toSqlBoolean(template.isTagEnabled())).append(",");
			s.append("Tag=").append(template.getTag()).append(",");			
			s.append("ActionId=").append(template.getActionId()).append(",");
			s.append("AdditionalId=").append(template.getAdditionalId()).append(",");
			s.append("RunBeforeGenerate=").append(toSqlBoolean(template.isRunBeforeGenerate())).append(",");
			s.append("Enabled=").append(toSqlBoolean(template.isEnabled())).append(",");
			s.append("TitleEnabled=").append(toSqlBoolean(template.isTitleEnabled())).append(",");
			s.append("Title='").append(SqlEscaper.escape(template.getTitle())).append("',");			
			s.append("DomainAgeEnabled=").append(toSqlBoolean(template.isDomainAgeEnabled())).append(",");
			s.append("MinDomainAge=").append(template.getMinDomainAge());
			s.append(" where ID=").append(template.getId()).append(";");
			
			return s.toString();
		}	
	}
	
	public static String deleteTriggerAction( ActionTemplate template)
	{
		return "delete from TriggerAction where ID=" + template.getId() + ";";
	}
	
	public static String selectBrokenLinks()
	{
		return "SELECT WebsiteURLId, OutboundURL, STATUS from BrokenLinks;";
	}
	
	public static String deleteBrokenLink(int id)
	{
		return "DELETE from BrokenLinks WHERE WebsiteURLId=" + id + ";";
	}
	
	public static String insertBrokenLink(int urlID, String outURL, boolean noFollow)
	{
		StringBuilder s = new StringBuilder();
		// No column list is given, so the values follow the table's column order, the last being
		// noFollow as 1 or 0.
		s.append("INSERT INTO BrokenLinks VALUES(");
		s.append(urlID).append(",'");
		s.append(SqlEscaper.escape(outURL)).append("',");
		s.append(toSqlBoolean(noFollow)).append(");");
		
		return s.toString();
	}
	
	public static String selectIndexedPages(ArrayList urlIDs, ArrayList searchEngineIDs)
	{
		StringBuilder s = new StringBuilder();
		
		s.append("SELECT URLId, SEId, URL from IndexedPages");

		// Each non-empty list adds an in-clause, with WHERE on the first one present and AND on
		// the second. Engines [2] and URLs [7, 8] give "... WHERE SEId IN(2) AND URLId IN(7,8);".
		// Elements must be Integers.
		boolean hasSEIDs = searchEngineIDs != null  && searchEngineIDs.size() > 0;
		if(hasSEIDs)
		{
			s.append(" WHERE SEId IN(");
			for(int i=0; i<searchEngineIDs.size(); i++)
			{
				Integer seID = (Integer)searchEngineIDs.get(i);
				
				if (i != 0)
				{
					s.append(",");
				}
				s.append(seID);
			}
			s.append(")");
		}
		
		boolean hasURLIDs = urlIDs != null  && urlIDs.size() > 0;
		if(hasURLIDs)
		{
			if (!hasSEIDs)
				s.append(" WHERE URLId IN(");
			else
				s.append(" AND URLId IN(");
			
			for(int i=0; i<urlIDs.size(); i++)
			{
				Integer id = (Integer)urlIDs.get(i);
				
				if (i != 0)
				{
					s.append(",");
				}
				s.append(id);
			}
			s.append(")");
		}		
		s.append(";");	
		
		return s.toString();
	}
	
	public static String deleteIndexedPage(int urlID, int seID)
	{
		return "DELETE from IndexedPages WHERE URLId=" + urlID + " and SEId=" + seID + ";";
	}
	
	public static String insertIndexedPage(int urlID, int searchEngineID, String url)
	{
		StringBuilder s = new StringBuilder();
		s.append("INSERT INTO IndexedPages VALUES(");
		s.append(urlID).append(",");		
		s.append(searchEngineID).append(",'");		
		s.append(SqlEscaper.escape(url)).append("');");		
		
		return s.toString();
	}
	
	public static String insertFavoriteSearchEngine(int seID)
	{
		return "INSERT INTO FavoriteSearchEngines values(" + seID + ");";
	}
	
	public static String deleteFavoriteSearchEngines()
	{
		return "DELETE FROM FavoriteSearchEngines;";
	}
	
	public static String selectFavoriteSearchEngines()
	{
		return "SELECT SearchEngineID FROM FavoriteSearchEngines;";
	}

	public static String deleteUpdatedTargetsZeroLinks(int targetID, int date)
	{
		return "delete from UpdatedTargetsZeroLinks where targetid=" + targetID + " and date=" + date + ";";
	}
	
	public static String deleteUpdatedReferrersZeroLinks(int referrerID, int date)
	{
		return "delete from UpdatedReferrersZeroLinks where referrerid=" + referrerID + " and date=" + date + ";";
	}
	
	public static String deleteTargetToReferrer( int id)
	{
		return "delete from TargetToReferrer where id=" + id + ";";
	}
	
	public static String selectUpdatedReferrersZeroLinks(int date)
	{
		return "select referrerid from UpdatedReferrersZeroLinks where date=" + date + ";";
	}
	
	public static String selectUpdatedTargetsZeroLinks(int date)
	{
		return "select targetid from UpdatedTargetsZeroLinks where date=" + date + ";";
	}

	public static String selectUpdatedTargetsZeroLinksRange(int startDate, int endDate)
	{
		// Both bounds are inclusive, as in selectUpdatedReferrersZeroLinksRange.
		return "select date, targetid from UpdatedTargetsZeroLinks where date>=" + startDate + " and date<=" + endDate + ";";
	}

	public static String selectUpdatedReferrersZeroLinksRange(int startDate, int endDate)
	{
		return "select date, referrerid from UpdatedReferrersZeroLinks where date>=" + startDate + " and date<=" + endDate + ";";
	}
	
	public static String selectReciprocalRelations()
	{
		return "SELECT ID, Name FROM ReciprocalRelation;";
	}
	
	public static String selectReciprocalRelationElements(int reciprocalRelationID)
	{
		// Ordered by CrtNumber, so elements come back in the order insertReciprocalRelationElement
		// numbered them.
		return "SELECT LinkFrom, LinkTo, Status, LastChecked FROM ReciprocalRelationElement " +
				"WHERE ReciprocalRelationID=" + reciprocalRelationID + " ORDER BY CrtNumber;";
	}

	public static String deleteReciprocalRelation( int id)
	{
		return "DELETE FROM ReciprocalRelation WHERE ID=" + id + ";";
	}
	
	public static String insertReciprocalRelation( LinkGroup group)
	{
		return "INSERT INTO ReciprocalRelation (Name) VALUES('" + SqlEscaper.escape(group.getName()) + "');";
	}
	
	public static String insertReciprocalRelationElement( int reciprocalRelationID, CategoryInfo linkFrom, int crtNumber)
	{		
		// Status and LastChecked are not set here; updateReciprocalRelationElement fills them
		// later for the same relation and CrtNumber.
		return "INSERT INTO ReciprocalRelationElement (ReciprocalRelationID, CrtNumber, LinkFrom, LinkTo) " +
				"VALUES(" + reciprocalRelationID + "," + crtNumber + ",'" + 
				SqlEscaper.escape(linkFrom.getLinkFrom()) + "','" +
				SqlEscaper.escape(linkFrom.getLinkTo()) + "');";
	}
	
	public static String updateReciprocalRelationElement( int reciprocalRelationID, int status, int lastChecked, int crtNumber)
	{
		return "UPDATE ReciprocalRelationElement SET Status=" + status + ", LastChecked=" + lastChecked +
					" WHERE ReciprocalRelationID=" + reciprocalRelationID + " AND CrtNumber=" + crtNumber +
					";";
	}
	
	public static String selectKeywords()
	{
		return "SELECT Keyword, Matching, Color FROM Keywords;";
	}
	
	public static String deleteKeywords()
	{
		return "DELETE FROM Keywords;";
	}
	
	public static String insertKeyword( Keyword keyword)
	{
		String hexColor = WebUtils.GetHexStringFromColor(keyword.GetColor());
		return "INSERT INTO Keywords(Keyword, Matching, Color) VALUES('" +
				SqlEscaper.escape(keyword.GetKeyword()) + "'," +
				keyword.GetMatching() + ", '" +
				hexColor + "');";
	}
	
	public static String selectNoteById(int id)
	{
		return "SELECT Date, Message, Priority FROM Notes WHERE Id=" + id;
	}
	
	public static String selectNotes()
	{
		return "SELECT Id, Date, Message, Priority FROM Notes";
	}
	
	public static String selectNotesByDate(int date)
	{
		StringBuffer buf = new StringBuffer("SELECT Id, Date, Message, Priority FROM Notes WHERE Date=");
		buf.append(date).append(";");
		
		return buf.toString();
	}
	
	public static String selectNotesOnDate(int date)
	{
		StringBuffer buf = new StringBuffer("SELECT Id, Date, Message, Priority FROM Notes WHERE Date=");
		buf.append(date);		
		buf.append(";");
		
		return buf.toString();
	}
	
	
	public static String insertNote(DateNote note)
	{
		// Date takes the note's Julian day and the message is escaped; priority goes in unquoted.
		StringBuffer buf = new StringBuffer("INSERT OR ROLLBACK INTO Notes(Date, Message, Priority) VALUES (");
		buf.append(note.getJulianDay()).append(", '");
		buf.append(SqlEscaper.escape(note.getMessage()) + "', ");
		buf.append(note.getPriority());
		buf.append(");");
		
		return buf.toString();
	}
	
	public static String updateNote(DateNote note)
	{
		// updateNote and deleteNote return "" for a null note, so a caller must not run an empty
		// statement.
		if (note == null)
			return "";
		
		StringBuffer buf = new StringBuffer("UPDATE OR ROLLBACK Notes SET Message='" +
				SqlEscaper.escape(note.getMessage()) + "', Priority=");
		buf.append(note.getPriority()).append(", Date=").append(note.getJulianDay());
		buf.append(" WHERE Id=");
		buf.append(note.getId());
		buf.append(";");
		
		return buf.toString();
	}
	
	public static String deleteNote(DateNote note)
	{		
		if (note == null)
			return "";
		
		StringBuffer buf = new StringBuffer("DELETE FROM Notes WHERE Id=");
		buf.append(note.getId());
		buf.append(";");
		
		return buf.toString();
	}
	
	public static String deleteUpdatedSETargets()
	{
		return "DELETE FROM UpdatedSETargets;";
	}
	
	public static String selectUpdatedSETargets()
	{
		return "SELECT TargetID, SEID from UpdatedSETargets;";
	}
	
	public static String selectUpdatedSETarget( int targetID, int seID)
	{
		return "SELECT TargetID, SEID from UpdatedSETargets WHERE TargetID=" + targetID + " AND SEID=" + seID + ";";
	}
	
	
	public static String insertUpdatedSETarget(int targetID, int seID)
	{
		StringBuilder s = new StringBuilder();
		s.append("INSERT INTO UpdatedSETargets (TargetID, SEID) VALUES (");
		s.append(targetID).append(",").append(seID).append(");");
		
		return s.toString();
	}
	
	public static String selectSearchEngineParameters()
	{
		return "SELECT SEID, Parameter FROM SearchEngineParameter;";
	}
	
	public static String deleteSearchEngineParameters()
	{
		return "DELETE FROM SearchEngineParameter;";
	}
	
	public static String insertSearchEngineParameter(int URLID, String parameter)
	{
		StringBuilder s = new StringBuilder();
		s.append("INSERT INTO SearchEngineParameter (SEID, Parameter) VALUES(");
		s.append(URLID).append(",'");
		s.append(SqlEscaper.escape(parameter)).append("');");
		
		return s.toString();
	}
	
	public static String selectIndexedPageDetailHash(int hash)
	{
		// Returns the hash itself when it is stored, so a returned row tells whether
		// updateIndexedPageDetails or insertIndexedPageDetails applies.
		return "SELECT HashCode FROM IndexedPagesDetails WHERE HashCode=" + hash + ";";
	}

	public static String selectIndexedPagesDetails()
	{
		return "SELECT HashCode, LastDate, PageRank, OnsiteLinks, OutboundLinks, ResponseCode, Title, MetaAuthor, " +
				"MetaRobots, MetaKeywords, MetaDescription FROM IndexedPagesDetails";
	}
	
	public static String insertIndexedPageDetails( int hashID, LinkRecord stats)
	{
		StringBuilder s = new StringBuilder();
		// Text fields fall back to '' when null; numeric stats go in unquoted in column order.
		String title = stats.getPageTitle() == null ? "" : SqlEscaper.escape(stats.getPageTitle()); 
		String author = stats.getMetaAuthor() == null ? "" : SqlEscaper.escape(stats.getMetaAuthor());
		String robots = stats.getMetaRobots() == null ? "" : SqlEscaper.escape(stats.getMetaRobots());
		String keywords = stats.getMetaKeywords() == null ? "" : SqlEscaper.escape(stats.getMetaKeywords());
		String description = stats.getMetaDescription() == null ? "" : SqlEscaper.escape(stats.getMetaDescription());
		
		s.append("INSERT INTO IndexedPagesDetails (HashCode, LastDate, PageRank, OnsiteLinks, OutboundLinks, ResponseCode, ");
		s.append("Title, MetaAuthor, MetaRobots, MetaKeywords, MetaDescription) VALUES (");
		s.append(hashID).append(",");
		s.append(stats.getLastDate()).append(",");
		s.append(stats.getPageRank()).append(",");
		s.append(stats.getOnsiteLinks()).append(",");
		s.append(stats.getOutboundLinks()).append(",");
		s.append(stats.getResponseCode()).append(",'");
		s.append(title).append("','");
		s.append(author).append("','");
		s.append(robots).append("','");
		s.append(keywords).append("','");
		s.append(description).append("');");
		
		return s.toString();		
	}

	public static String updateIndexedPageDetails( int hashID, LinkRecord stats)
	{
		StringBuilder s = new StringBuilder();
		String author = stats.getMetaAuthor() == null ? "" : SqlEscaper.escape(stats.getMetaAuthor());
		String title = stats.getPageTitle() == null ? "" : SqlEscaper.escape(stats.getPageTitle());
		String robots = stats.getMetaRobots() == null ? "" : SqlEscaper.escape(stats.getMetaRobots());
		String keywords = stats.getMetaKeywords() == null ? "" : SqlEscaper.escape(stats.getMetaKeywords());
		String description = stats.getMetaDescription() == null ? "" : SqlEscaper.escape(stats.getMetaDescription());
		
		s.append("UPDATE IndexedPagesDetails SET ");
		s.append("LastDate=").append(stats.getLastDate()).append(",");
		s.append("PageRank=").append(stats.getPageRank()).append(",");
		s.append("OnsiteLinks=").append(stats.getOnsiteLinks()).append(",");
		s.append("OutboundLinks=").append(stats.getOutboundLinks()).append(",");
		s.append("ResponseCode=").append(stats.getResponseCode()).append(",");
		s.append("Title='").append(title).append("',");
		s.append("MetaAuthor='").append(author).append("',");
		s.append("MetaRobots='").append(robots).append("',");		
		s.append("MetaKeywords='").append(keywords).append("',");
		s.append("MetaDescription='").append(description).append("'");
		// Keyed by HashCode; the order of the SET assignments does not matter.
		s.append(" WHERE HashCode=").append(hashID).append(";");
				
		return s.toString();
	}

	// The statements below are the ones the project's storage, updaters and application call
	// under these names.

	public static String selectTargetUrls()
	{
		return selectTargetURLs();
	}

	public static String updateTargetUrl(Integer id, TargetURLPath path)
	{
		return updateTargetURL(id, path);
	}

	public static String deleteRemovedTargetDomains(Vector exceptions)
	{
		return deleteTargetDomainsExcept(exceptions);
	}

	public static String deleteRemovedTargetUrls(Integer domainID, ArrayList exceptions)
	{
		return deleteTargetURLsExcept(domainID, exceptions);
	}

	public static String deleteUpdatedUrls()
	{
		return deleteUpdatedURLs();
	}

	public static String selectReferrers(boolean includeDeleted, boolean includeIllegalExtensions)
	{
		// includeDeleted feeds useBit2 and includeIllegalExtensions feeds useBit64; true keeps
		// rows with that bit set.
		return selectGatheredReferrerURLs(includeDeleted, includeIllegalExtensions);
	}

	public static String selectReferrerDomains(boolean includeDeleted, boolean includeIllegalExtensions)
	{
		// Same flag mapping as selectReferrers, applied to the domain query.
		return selectGatheredReferrerDomains(includeDeleted, includeIllegalExtensions);
	}

	public static String insertReferrerDomain(String domain, String ip)
	{
		return insertGatheredReferrerDomain(domain, ip);
	}

	public static String updateReferrerStatus(Integer id, int status, int lastUpdate)
	{
		return updateGatheredReferrerURLStatus(id, status, lastUpdate);
	}

	public static String updateDomainIgnored(Integer referrerDomainId, boolean ignore)
	{
		return updateReferrerDomainIgnored(referrerDomainId, ignore);
	}

	public static String updateCategoryAssignment(int domainID, int categoryID)
	{
		return updateGatheredReferrerDomainCategory(domainID, categoryID);
	}

	public static String updateUrlCategoryAssignment(int urlID, int categoryID)
	{
		return updateGatheredReferrerURLCategory(urlID, categoryID);
	}

	public static String updateCompeteRanks(int id, long rank, long visits, long uniques)
	{
		return updateGatheredReferrerDomainCompete(id, rank, visits, uniques);
	}

	public static String insertMonitoredTarget(Integer urlID, Integer targetID)
	{
		return insertGatheredReferrerToTarget(urlID, targetID);
	}

	public static String insertOutboundLink(Integer urlID, Integer targetID)
	{
		return insertTargetURLOutboundLink(urlID, targetID);
	}

	public static String deleteOutboundLinks(Integer targetID)
	{
		return deleteTargetURLOutboundLinks(targetID);
	}

	public static String selectOutboundLinks()
	{
		return selectTargetURLOutboundLinks();
	}

	public static String insertReferrer(Integer urlID, String title, int totalLinksCount)
	{
		return insertReferrerURLWithTitle(urlID, title, totalLinksCount);
	}

	public static String updateReferrer(Integer id, Integer urlID, String title, int totalLinksCount)
	{
		return updateReferrerURL(id, urlID, title, totalLinksCount);
	}

	public static String insertTargetReferrer(Integer targetID, Integer referrerID, int date, int linksCount)
	{
		return insertTargetToReferrer(targetID, referrerID, date, linksCount);
	}

	public static String updateTargetReferrer(Integer id, int linksCount)
	{
		return updateTargetToReferrerLinks(id, linksCount);
	}

	public static String deleteTargetReferrer(int id)
	{
		return deleteTargetToReferrer(id);
	}

	public static String clearBacklinks(Integer targetReferrerID)
	{
		return deleteBacklinksForTargetReferrer(targetReferrerID);
	}

	public static String selectMaintainedTargets(int date)
	{
		return selectUpdatedTargetsZeroLinks(date);
	}

	public static String selectUnupdatedReferrers(int date)
	{
		return selectUpdatedReferrersZeroLinks(date);
	}

	public static String removeUnupdatedReferrer(int referrerID, int date)
	{
		return deleteUpdatedReferrersZeroLinks(referrerID, date);
	}

	/** Inserts a maintained target: its id and the date are the two parameters. */
	public static String insertMaintainedTarget()
	{
		// The %q slots stand unquoted, so they must be filled with numbers, first TargetID and
		// then Date.
		return "insert into UpdatedTargetsZeroLinks (TargetID, Date) values (%q, %q);";
	}

	/** Inserts a referrer not updated: its id and the date are the two parameters. */
	public static String insertUnupdatedReferrer()
	{
		// Same unquoted slots, first ReferrerID and then Date.
		return "insert into UpdatedReferrersZeroLinks (ReferrerID, Date) values (%q, %q);";
	}

	public static String selectUpdateDates()
	{
		return selectUpdateHistoryDates();
	}

	public static String selectAllStepDates()
	{
		// Returns each Date with bit 16 of its Status only.
		return selectAllUpdateHistory();
	}

	public static String selectDateFlags(int date)
	{
		return selectUpdateHistoryStatusByDate(date);
	}

	public static String insertDateFlags(int date, int flags)
	{
		return insertUpdateHistory(date, flags);
	}

	public static String updateDateFlags(int date, int flags)
	{
		return updateUpdateHistoryStatus(date, flags);
	}

	public static String insertSchedulerTemplate(String templateID)
	{
		return insertScheduler(templateID);
	}

	public static String insertUpdateTemplate(TemplateSettings template)
	{
		return insertTemplate(template);
	}

	public static String updateUpdateTemplate(TemplateSettings template, String id)
	{
		return updateTemplate(template, id);
	}

	public static String deleteTemplateImportFiles(String templateID)
	{
		return deleteImportFiles(templateID);
	}

	public static String insertTemplateImportFile(String templateID, String path)
	{
		return insertImportFile(templateID, path);
	}

	public static String selectTargetInputValues(int inputType, int templateID)
	{
		return selectReportTemplateInputIds(inputType, templateID);
	}

	public static String selectIndexedPageDetails(int hash)
	{
		return selectIndexedPageDetailHash(hash);
	}

	public static String saveContact(ReferrerRecord record)
	{
		// Forwards to insertOrUpdateContactInfo, so a null record also gives null.
		return insertOrUpdateContactInfo(record);
	}

	public static String selectContact(Integer id)
	{
		return selectContactInfoById(id);
	}

	public static String deleteContactEmails(Integer contactID)
	{
		return deleteContactAddressBook(contactID);
	}

	/**
	 * Rows of referrer domain id, status and last day, as ReciprocalStatusResultSet reads them; for
	 * all targets (-1) one row a referrer domain, its targets' status flags combined.
	 */
	public static String selectReciprocalStatuses(int targetDomainID)
	{
		// For -1, bits 1 and 2 of ReciprocalStatus are each maxed over a domain's targets and then
		// OR-ed, so statuses 1 and 2 on two targets give 3, and the date is the latest. Any other
		// id returns that target's rows through selectReciprocalLinksForTarget.
		return targetDomainID == -1 ? "SELECT ReferrerDomainId, max(ReciprocalStatus & 1) | max(ReciprocalStatus & 2), max(LastReciprocalDate) FROM ReciprocalLink GROUP BY ReferrerDomainId;"
			: selectReciprocalLinksForTarget(targetDomainID);
	}

	public static String selectLinkCategoryItems()
	{
		return selectLinkCategoryContent();
	}

	public static String insertLinkCategoryItem(LinkCategoryItem item)
	{
		// Only the two ids are written; priority, text and description are set afterwards by
		// updateLinkCategoryContent.
		return insertLinkCategoryContent(item.GetURLID(), item.GetLinkCategoryID());
	}

	public static String deleteLinkCategoryItem(Integer urlID, Integer categoryID)
	{
		return deleteLinkCategoryContent(urlID, categoryID);
	}

	public static String selectLinkGroups()
	{
		return selectReciprocalRelations();
	}

	public static String selectLinkGroupItems(int reciprocalRelationID)
	{
		return selectReciprocalRelationElements(reciprocalRelationID);
	}

	public static String deleteLinkGroup(int id)
	{
		return deleteReciprocalRelation(id);
	}

	public static String saveActionTemplate(ActionTemplate template)
	{
		return saveTriggerAction(template);
	}

	public static String deleteActionTemplate(ActionTemplate template)
	{
		return deleteTriggerAction(template);
	}

	public static String selectGlobalUserNotes()
	{
		return selectNotes();
	}

	public static String selectLinkPageTemplates()
	{
		// Returns only the template ids; selectLinkPageTemplateOptions gives the joined option
		// rows.
		return selectLinkPagesTemplateIds();
	}

	public static String selectLinkPageTemplateOptions()
	{
		return selectLinkPagesTemplates();
	}

	public static String insertLinkPageTemplate()
	{
		return insertLinkPagesTemplate();
	}

	public static String deleteLinkPageTemplate(int id)
	{
		return deleteLinkPagesTemplate(id);
	}

	public static String insertLinkPageTemplateOption(int id, String option, String value)
	{
		return insertLinkPagesTemplateOption(id, option, value);
	}

	public static String deleteLinkPageTemplateOptions(int id)
	{
		return deleteLinkPagesTemplateOptions(id);
	}

	public static String selectHtmlTemplates()
	{
		return selectLinkPagesHTMLTemplateIds();
	}

	public static String selectHtmlTemplateOptions()
	{
		return selectLinkPagesHTMLTemplates();
	}

	public static String insertHtmlTemplate()
	{
		return insertLinkPagesHTMLTemplate();
	}

	public static String deleteHtmlTemplate(int id)
	{
		return deleteLinkPagesHTMLTemplate(id);
	}

	public static String insertHtmlTemplateOption(int id, String option, String value)
	{
		return insertLinkPagesHTMLTemplateOption(id, option, value);
	}

	public static String deleteHtmlTemplateOptions(int id)
	{
		return deleteLinkPagesHTMLTemplateOptions(id);
	}

	public static String selectSearchEngineExtraParameters()
	{
		return selectSearchEngineParameters();
	}

	public static String deleteSearchEngineExtraParameters()
	{
		return deleteSearchEngineParameters();
	}

	public static String insertSearchEngineExtraParameter(int urlID, String parameter)
	{
		return insertSearchEngineParameter(urlID, parameter);
	}

	public static String selectDatesWithFlag(int flag)
	{
		return selectUpdateHistoryWithStatus(flag);
	}

	public static String selectDatesWithFlagFrom(int flag, int date)
	{
		return selectUpdateHistoryBeforeDate(flag, date);
	}

	public static String selectUpdatedUrls()
	{
		return selectUpdatedURLs();
	}

	public static String insertUpdatedUrl(Integer urlID)
	{
		return insertUpdatedURL(urlID);
	}

	public static String insertTargetUrl(Integer domainID, TargetURLPath path)
	{
		return insertTargetURL(domainID, path);
	}

	public static String selectTemplateId(String templateName)
	{
		return selectTemplateIdByName(templateName);
	}

	public static String selectProjectSearchEngines()
	{
		return selectAllSearchEngines();
	}

	public static String deleteProjectSearchEngines()
	{
		return deleteAllSearchEngines();
	}

	public static String insertProjectSearchEngine(String values)
	{
		return insertSearchEngine(values);
	}

	public static String deleteOrphanTargetUrls()
	{
		return deleteOrphanGatheredReferrerToTarget();
	}

	public static String deleteOrphanLinks()
	{
		return deleteUnlinkedGatheredReferrerURLs();
	}

	public static String clearLinkCategoryItem(Integer urlID, Integer categoryID)
	{
		return deleteLinkCategoryContent(urlID, categoryID);
	}

	public static String selectTriggerTemplates()
	{
		return selectAllTriggerActions();
	}

	public static String saveLinkStatus(LinkStatus status)
	{
		return saveContactStatus(status);
	}

	public static String insertContactEmail(EmailContact contact)
	{
		return insertContactAddressBook(contact);
	}

	public static String selectInputValues(int inputType, int templateID)
	{
		return selectReportTemplateInputIds(inputType, templateID);
	}

	public static String selectUpdateTemplate(String id)
	{
		return selectTemplateActions(id);
	}

	public static String selectTemplateImportFiles(String templateID)
	{
		return selectImportFilesByTemplate(templateID);
	}

	public static String insertLinkGroup(LinkGroup group)
	{
		return insertReciprocalRelation(group);
	}

	public static String insertLinkGroupItem(int reciprocalRelationID, CategoryInfo linkFrom, int crtNumber)
	{
		return insertReciprocalRelationElement(reciprocalRelationID, linkFrom, crtNumber);
	}

	public static String updateDomainRanks(String domain, int gpr, int alexa, int prevGPR, int prevGPRDate)
	{
		return updateGatheredReferrerDomainPageRank(domain, gpr, alexa, prevGPR, prevGPRDate);
	}

	public static String updateMozRank(String domain, double mozRank)
	{
		return updateGatheredReferrerDomainMozRank(domain, mozRank);
	}

	public static String selectCachedLinksCount(Set sourceUrlIDs, Set targetIDs)
	{
		// The parameters arrive as source URLs, then targets, and are swapped to match
		// countTargetURLOutboundLinks(targetIDs, urlIDs).
		return countTargetURLOutboundLinks(targetIDs, sourceUrlIDs);
	}

	public static String selectUpdatedSearchEnginePairs()
	{
		return selectUpdatedSETargets();
	}

	private static String toSqlBoolean(boolean value)
	{
		// Booleans go into SQL as 1 and 0.
		return value ? "1" : "0";
	}

	/**
	 * Records the gather statistics of a referrer URL: its page rank, the date and its rate, then
	 * its id, as the four parameters.
	 */
	public static String updateGatherStats()
	{
		// The four %q slots are filled in order: GooglePageRank, LastUpdateDate, mozRank, ID;
		// unlike updateGatheredReferrerURLPageRank it never touches PrevGPR.
		return "update or rollback GatheredReferrerURL set GooglePageRank = %q, LastUpdateDate = %q, mozRank = %q where ID = %q;";
	}

	/**
	 * Records the progress of a gatherer still running (start page, progress, date and end page,
	 * comma separated, as the one parameter) among the project's preferences.
	 */
	public static String recordGatherProgress()
	{
		// The single %q sits inside quotes, so the value is stored as text under the fixed key
		// GatherProgress; insert or replace overwrites a clashing row.
		return "insert or replace into ProjectPreferences (key, value) values ('GatherProgress', '%q');";
	}

	/** Rows of website id, website and page id and page of the keyword analysis websites. */
	public static String selectKeywordAnalysisWebsites()
	{
		// The left join keeps websites with no pages, whose page columns come back NULL; ordering
		// by website id keeps each site's pages together.
		return "select w.ID, w.Website, p.ID, p.Page from KeywordAnalysisWebsites w left join KeywordAnalysisWebsitePages p on p.WebsiteID = w.ID order by w.ID, p.Page;";
	}

	/** The ids of the project's contacts. */
	public static String selectContactInfoIds()
	{
		return "select ID from ContactInfo;";
	}

	/** Deletes the options of the schedulers of the template given as the one parameter. */
	public static String deleteTemplateSchedulerOptions()
	{
		// Reaches the options through Scheduler.TemplateID, so it must run before
		// deleteTemplateSchedulers removes the Scheduler rows that link them.
		return "delete from SchedulerOptions where SchedulerID in (select ID from Scheduler where TemplateID = %q);";
	}

	/** Deletes the schedulers of the template given as the one parameter. */
	public static String deleteTemplateSchedulers()
	{
		return "delete from Scheduler where TemplateID = %q;";
	}

	/** The index aliases: the page names that stand for a folder's own address (index.html ...). */
	public static String selectIndexAliases()
	{
		return "select alias from IndexAliases order by alias;";
	}

	public static String deleteIndexAliases()
	{
		return "delete from IndexAliases;";
	}

	/** Inserts the alias given as the one parameter. */
	public static String insertIndexAlias()
	{
		// Unlike the quoted '%q' in recordGatherProgress, %Q stands bare here.
		return "insert or rollback into IndexAliases (alias) values (%Q);";
	}

	/**
	 * The ids of the referrer URLs last verified before a date, given as its one parameter
	 * (CachedDatabaseBase.query with args).
	 */
	public static String selectNotVerifiedUrls()
	{
		return "select ID from GatheredReferrerURL where LastUpdateDate < %q;";
	}

	/**
	 * Rows of referrer domain id, category id and the category's priority: the domain's own
	 * category and those of its URLs.
	 */
	public static String selectReferrerDomainCategories()
	{
		// union, not union all, drops duplicate rows, so a domain whose URLs share one category
		// yields that row once.
		return "select d.ID, d.CategoryID, c.Priority from GatheredReferrerDomain d, ReferrerCategory c where d.CategoryID = c.ID "
			+ "union select u.DomainID, u.CategoryID, c.Priority from GatheredReferrerURL u, ReferrerCategory c where u.CategoryID = c.ID;";
	}

	/**
	 * Rows of target URL id and referrer URL id of the outbound links from the given target URLs
	 * to the given referrer URLs; the parameters are the target ids, then the referrer ids (see
	 * parameters).
	 */
	public static String selectOutLinks(int targetCount, int referrerCount)
	{
		// Pair with parameters(targetIDs, referrerIDs): the counts given here must equal the two
		// collections' sizes, in that order. selectOutLinks(2, 1) has three slots, filled by ["5",
		// "6", "9"] from targets [5, 6] and referrers [9].
		return "select TargetID, URLID from TargetURLOutboundLinks where TargetID in (" + placeholders(targetCount)
			+ ") and URLID in (" + placeholders(referrerCount) + ");";
	}

	/** The values of the collections, in order, as statement parameters. */
	public static String[] parameters(Collection first, Collection second)
	{
		// Each value becomes text through String.valueOf, all of first before all of second; both
		// collections must be non-null.
		ArrayList values = new ArrayList();
		for (Iterator it = first.iterator(); it.hasNext();)
			values.add(String.valueOf(it.next()));
		for (Iterator it = second.iterator(); it.hasNext();)
			values.add(String.valueOf(it.next()));
		return (String[]) values.toArray(new String[values.size()]);
	}

	/** count parameters, comma separated; NULL for none, so that "in ()" stays valid. */
	private static String placeholders(int count)
	{
		// A count of 0 gives NULL, and x in (NULL) is never true, so that side matches no row; a
		// count of 3 gives "%q, %q, %q".
		if (count == 0)
			return "NULL";
		StringBuilder s = new StringBuilder("%q");
		for (int i = 1; i < count; i++)
			s.append(", %q");
		return s.toString();
	}
}
