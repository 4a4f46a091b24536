/*
 * Supplies the referrer variant of the backlinks view, whose fetch passes the main report's
 * primary and secondary links, the current filter dates and an include mode to the project's
 * backlink query.
 */
package com.evdevel.linkmanager.ui.view.backlinks;

import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.MainReport;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.UIOutputViewManager;

import java.util.ArrayList;
import java.util.Collection;

public class ReferrerBacklinksView extends BacklinksView
{
	public ReferrerBacklinksView(MainReport mainReport, TreePanel treePanel, UIOutputViewManager outputViewManager, int layoutMode)
	{
		super(mainReport, treePanel, outputViewManager, layoutMode);
	}

	@Override
	public Collection fetchBacklinks(DelegatingDatabase db, boolean allLinks)
	{
		// The inherited filter fields are refreshed before every fetch, so the query always uses
		// the dates currently shown in the filter view.
		outputFilterData = filterView.getSelectedDate();
		categoryFilterData = filterView.getCompareDate();
		loadCategories(db);

		ArrayList primaryLinks = mainReport.getPrimaryLinks();
		ArrayList secondaryLinks = mainReport.getSecondaryLinks();

		// The mode is read from the main report at fetch time, not from the constructor argument.
		int type = mainReport.getLayoutMode();
		// any layout mode other than -1 is passed on as 1
		int includeMode = -1;
		if(type != -1)
		{
			includeMode = 1;
		}

		Project prj = (Project) mainReport.getProject();
		return prj.fetchBacklinks(db, primaryLinks, secondaryLinks, categoryFilterData, outputFilterData, includeMode, allLinks);
	}
}
