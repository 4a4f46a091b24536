/*
 * Shows the project's step-2 update dates in a date selection panel. refreshData fetches the dates
 * and hands them to the superclass on the Swing event thread. Some change notifications clear the
 * project's cached dates and the selected date.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.AbstractSectionPanel;
import com.evdevel.ui.DataEditor;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.TreePanel;

import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * 
	 * Overrides the utility class DateSelectionPanel to provide ProjectLinksView
	  with links data and refresh on various events
 *
 */
public class ProjectLinksView extends com.evdevel.ui.DateSelectionPanel implements DataEditor {
	
	//-------------------------------------------
	public ProjectLinksView (ToolPanelBase toolPanels, TreePanel treePanel, AbstractSectionPanel panel) {
		super(toolPanels);
		
		dataSource = treePanel;
		parentPanel = panel;
		// panel must not be null, because its controller becomes the handler.
		handler = panel.getController();
	}

	//-------------------------------------------
	@Override
	public void refreshData() {
		// The dates are fetched on the calling thread, and only setDates is deferred to the event
		// thread. Calling the super version directly skips any override of setDates in this class.
		readyFlag = false;
		
		final Vector dates =  ((Project) getProject()).getStep2UpdateDates(false, this);

		SwingUtilities.invokeLater(
			new Runnable() {
			    public void run() {
					ProjectLinksView.super.setDates(dates);
			    }
		});
	}


	@Override
	public synchronized void addListener(com.evdevel.event.DataListener listener) {
		// these changes invalidate the cached update dates
		if (listener == null ||
			listener.matches(DatabaseChangeInfo.PROJECT_OPENED) ||
			listener.matches(DatabaseChangeInfo.DATA_CHANGED) ||
			listener.matches(DatabaseChangeInfo.DATA_REMOVED) ||
			listener.matches(DatabaseChangeInfo.UPDATE_COMPLETED)) {
				((Project)getProject()).clearStep2Cache();
				// A null listener also triggers the reset.
				selectedDate = NULL_DATE;
		}
	}




}
