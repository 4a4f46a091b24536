/*
 * Supplies a date-compare panel with the project's step-1 update dates in project mode or its
 * step-2 update dates in links mode. Change flags passed to addListener drop the cached dates and
 * the matching project cache. loadData then fetches the dates again and applies them on the Swing
 * event thread, which also clears the flag that refresh sets. inputTreeLoaded passes the selected
 * range to the parent tree panel, then defers, reloads the list panel or queues an action on the
 * tool panel.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.event.DataListener;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractSectionPanel;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.DataEditor;
import com.evdevel.ui.DateComparePanelBase;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.TreePanel;
import com.evdevel.util.JulianDay;

import java.util.Vector;

import javax.swing.SwingUtilities;

public class DatePanel extends DateComparePanelBase implements DataEditor
{	

	public static final int MODE_PROJECT = 0;
	public static final int MODE_LINKS = 1;
	
	private int mode;
	private Vector data;
	private TreePanel parentPanel;
	private ChartBase dataSource;
	private AbstractSectionPanel listPanel;
	/**
	 * Set by refresh and cleared only by the Runnable queued in loadData, so it stays true until
	 * the new dates have reached the panel.
	 */
	private boolean reloadPending = false;
	
	private static final String PANEL_NAME = "DatePanel";
	
	public DatePanel(ToolPanelBase toolPanel, TreePanel parentPanel,
					 ChartBase dataSource, int mode) 
	{
		super(toolPanel);
		this.mode = mode;
		this.parentPanel = parentPanel;
		this.dataSource = dataSource;
	}
	
	/**
	 * The data source comes from the list panel's controller, so listPanel must not be null here;
	 * the other constructor leaves listPanel null, and inputTreeLoaded then skips every list-panel
	 * step.
	 */
	public DatePanel(ToolPanelBase toolPanel, TreePanel parentPanel,
					 AbstractSectionPanel listPanel, int mode)
	{
		super(toolPanel);
		this.mode = mode;
		this.parentPanel = parentPanel;
		this.listPanel = listPanel;
		this.dataSource = listPanel.getController();
	}

	public void inputTreeLoaded()
	{
		// The filter goes to the parent tree before any early return, so it is updated even when
		// the list panel is hidden.
		parentPanel.setDateFilter(getData());
		
		boolean noData = false;
		
		if (listPanel != null) 
		{
			if (!listPanel.isShown()) 
			{
				listPanel.markPending();
				return;
			}
			
			noData = !listPanel.hasData();
			
			listPanel.getOutputViewManager().update();
		}
		
		// An empty list panel or a pending refresh makes the list panel reload instead of queuing
		// an action.
		if ((listPanel != null) && (noData || reloadPending))
		{
			listPanel.reload();
			return;
		}
		
		// With no pending refresh, this panel is queued once loaded; with one, the data source is
		// queued, but only if it reports ready.
		if (!reloadPending)
		{
			if (isLoaded())
				getToolPanel().addAction(this);
		}
		else if ((noData == false) && (dataSource != null) &&
				 dataSource.isReady())
			getToolPanel().addAction(dataSource);
	}

	public boolean isPanelValid()
	{
		return parentPanel.isDone();
	}

	public boolean isValid()
	{
		return isPanelValid();
	}
	
	@Override
	public String getHelpKey()
	{
		return null;
	}
	
	@Override
	public String getPanelKey()
	{
		return getToolPanel().getClass().getName() + "." + PANEL_NAME;
	}
	
	public synchronized void addListener(DataListener dataListener) 
	{
		// A null listener counts as a change to everything, so it always clears the cache for the
		// current mode.
		if ((mode == MODE_PROJECT) &&
			((dataListener == null) ||
		   	 dataListener.hasChange(DatabaseChangeInfo.kAllChanged) ||
		     dataListener.hasChange(DatabaseChangeInfo.kSearchEngineLinksChanged) ||
		     dataListener.hasChange(DatabaseChangeInfo.kSearchEngineLinksDatesChanged)))
		{
			data = null;
			((Project) getToolPanel().getProject()).clearStep1Cache();
		}
		else if ((mode == MODE_LINKS) &&
				  ((dataListener == null) ||
		           dataListener.hasChange(DatabaseChangeInfo.kAllChanged) ||
		           dataListener.hasChange(DatabaseChangeInfo.kLinksChanged) ||
		           dataListener.hasChange(DatabaseChangeInfo.kLinkDatesChanged) ||
		           dataListener.hasChange(DatabaseChangeInfo.kReferrersChanged)))
		{
			data = null;
			((Project) getToolPanel().getProject()).clearStep2Cache();
		}
	}

	
	@Override
	public void loadData() 
	{
		// The fetch runs before the lock is taken, so only the assignment is synchronized with
		// addListener.
		final Vector loaded = (mode == MODE_PROJECT) ?
			   ((Project) getToolPanel().getProject()).getStep1UpdateDates(false, this) :
			   ((Project) getToolPanel().getProject()).getStep2UpdateDates(false, this);
		synchronized (this)
		{
			data = loaded;
		}
			
		// The captured local is applied, so a later addListener that nulls data does not change
		// this update.
		SwingUtilities.invokeLater
						(
							new Runnable()
							{
								public void run() 
								{
									reloadPending = false;
									setDateOptions(loaded);
								}
							}
						);
	}

	@Override
	public AbstractResultSet getResultSet()
	{
		return null;	
	}

	@Override
	public JulianDay getStartDate()
	{
		return null;
	}

	@Override
	public JulianDay getEndDate()
	{
		return null;
	}

	@Override
	public int getDefaultIndex()
	{
		return -1;
	}

	@Override
	public int getPanelType()
	{
		return 1;
	}

	public boolean isEditable() 
	{
		return reloadPending;
	}
	
	/**
	 * Only sets the flag. The reload happens on the next inputTreeLoaded().
	 */
	public void refresh() 
	{
		reloadPending = true;
	}

	@Override
	public void clearState()
	{
	}

	public DataRangeFilter getData() 
	{
		return getSelectedDate();
	}

	public void setData(DataRangeFilter selectedRangeFilter, boolean dataChanged) 
	{
		setSelectedDate(selectedRangeFilter, dataChanged);
	}

}
