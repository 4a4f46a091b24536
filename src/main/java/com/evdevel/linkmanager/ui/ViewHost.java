package com.evdevel.linkmanager.ui;

import com.evdevel.project.AbstractProject;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.ToolPanelBase;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A tool panel that hosts a domains view: it gives the view its targets and selected target ids,
 * loads the view's data, and takes the view's panels to attach its context help to them.
 */
public abstract class ViewHost extends ToolPanelBase {

	/** Storage key of the selected referrer filter of the hosted view. */
	public static final String REFERRER_FILTER_INDEX_KEY = "DomainsView.ReferrerFilterIndex";

	public ViewHost(AbstractProject project, int mode) {
		super(project, mode);
	}

	public abstract void setDetailsPanel(JPanel panel);

	public abstract void setMainComponent(JComponent component);

	public abstract void setFilterPanel(JPanel panel);

	/** Loads the data of the given view reader through the project. */
	public abstract void requestData(DelegatingDatabase reader);

	/** Loads the ids of the selected targets with the given reader's database. */
	public abstract void loadSelectedTargetIds(DelegatingDatabase database) throws SQLite.Exception;

	public abstract boolean hasTargetDomains();

	public abstract String[] getTargets();

	public abstract String[] getSelectedTargets();

	public abstract ArrayList getSelectedTargetIds();

	/** The selected target ids as a comma separated list, for the view's query. */
	public abstract String getTargetFilter();
}
