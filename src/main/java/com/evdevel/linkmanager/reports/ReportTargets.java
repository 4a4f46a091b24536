package com.evdevel.linkmanager.reports;

import com.evdevel.linkmanager.db.TargetURLPath;

import java.util.Collection;
import java.util.Vector;

/**
 * The target domains and URLs a report covers, as its sections read them from the template's
 * data source (ReportBase).
 */
public interface ReportTargets
{
	/** The target domains shown in the report. */
	Vector getDomains();

	/** The target paths of a domain. */
	Collection getTargetPaths(Integer domainId);

	/** The id of a domain's target URL. */
	Integer getTargetUrlId(Integer domainId, TargetURLPath path);
}
