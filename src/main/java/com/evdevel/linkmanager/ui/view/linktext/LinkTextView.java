/*
 * Base for a link text output view that stores its data range and filter state on the owning
 * report while hidden and reapplies them when the view is run again. Hiding the view saves the
 * current data and calls the save hooks. apply and refreshView register the output view, then call
 * updateFilterState, which restores differing filters and picks up a replaced project date, and
 * then queue work with the owner. filterChanged and projectChanged carry results from
 * updateFilterState to those two callers and are cleared at the end of each.
 */
package com.evdevel.linkmanager.ui.view.linktext;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.event.Notification;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.LinkTextReport;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.UITask;
import com.evdevel.ui.PanelModel;
import com.evdevel.ui.ReportContent;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ViewOwner;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class LinkTextView extends OutputView
{
	protected LinkTextReport linkView;

	protected ReportContent contentView;
	
	protected JPanel contentPanel;

	protected UIOutputViewManager outputManager;

	private boolean filterChanged;

	private boolean projectChanged;

	protected DataRangeFilter currentData;
	
	protected JComponent mainComponent;

	public LinkTextView(ViewOwner owner, UIOutputViewManager rvManager)
	{
		super(owner);
		// The owner must be a LinkTextReport, or this cast throws.
		linkView = (LinkTextReport)owner;

		outputManager = rvManager;
	}

	@Override
	public UIOutputViewManager getOutputViewManager()
	{
		return outputManager;
	}

	protected abstract boolean matchesFilterText(String sTargetURL);

	@Override
	public void setShown(boolean show)
	{
		// Saves only on a shown-to-hidden transition, before the superclass updates the shown
		// state.
		if (isShown() && !show)
		{
			DataRangeFilter dataRange = getCurrentData();
			linkView.setProjectData(dataRange);
			
			saveFilterSelections();
			saveFilterCriteria();
		}

		super.setShown(show);
	}

	protected abstract void saveFilterSelections();

	protected abstract void restoreFilterSelections();

	protected abstract boolean hasActiveFilters();

	protected abstract void saveFilterCriteria();

	protected abstract void restoreFilterCriteria();

	protected abstract boolean isFilterCriteriaChanged();

	// Restores changed filters and detects whether the project's selected date range was replaced
	private void updateFilterState()
	{
		// Both flags are cleared first so results from an earlier call never carry over.
		filterChanged = false;
		projectChanged = false;

		boolean bActiveFilters = hasActiveFilters();
		boolean bChangedCriteria = isFilterCriteriaChanged();

		if (bActiveFilters || bChangedCriteria)
		{
			if (bActiveFilters)
				restoreFilterSelections();

			if (bChangedCriteria)
				restoreFilterCriteria();

			filterChanged = true;
		}

		// Reference comparison: a new DataRangeFilter object counts as a change even if it holds
		// equal values.
		if (currentData != ((Project)getOwner().getProject()).getSelectedDate())
		{
			currentData = ((Project)getOwner().getProject()).getSelectedDate();
			projectChanged = true;
		}
	}

	public abstract UITask getListModel();

	@Override
	public abstract PanelModel getModel();

	@Override
	public abstract JPanel createHeaderPanel();

	@Override
	public abstract JPanel createFooterPanel();

	public DataRangeFilter getCurrentData()
	{
		return contentView.getData();
	}

	public void reloadData()
	{
		// currentData and the project's selected date become the same new range before the
		// controller is reset and content refreshed.
		currentData = new DataRangeFilter(-1,false);
		((Project)linkView.getProject()).setSelectedDate(currentData);
		
		getController().reset();
		
		refreshContent();
	}

	@Override
	public JComponent getMainComponent()
	{
		// Built once and cached; the help target is set again on every call.
		if (mainComponent == null)
			mainComponent = getFirstComponent();

		linkView.setReportHelpTarget(mainComponent);

		return mainComponent;
	}

	protected abstract void refreshContent();

	@Override
	public JPanel createToolPanel()
	{
		if (contentPanel == null)
			contentPanel = createSidePanel();

		linkView.setFilterHelpTarget(contentPanel);

		return contentPanel;
	}

	public void apply()
	{
		if (!canProcess())
			return;

		((Project)getOwner().getProject()).setReportOutputView(getOwner(),outputManager);
		updateFilterState();

		// The project recomputes its selected date, which is passed to the content with flag
		// false; a detected project change passes it again.
		if (needsDataRefresh())
		{
			((Project)getOwner().getProject()).updateSelectedDate();

			currentData = ((Project)getOwner().getProject()).getSelectedDate();

			contentView.setData(currentData,false);
		}

		if (projectChanged)
			contentView.setData(currentData,false);

		// The content model is always queued, cast to DelegatingDatabase; the controller is queued
		// only when filters changed.
		getOwner().addAction((com.evdevel.ui.DelegatingDatabase) getContentModel());

		if (filterChanged)
			getOwner().addAction(getController());

		filterChanged = false;
		projectChanged = false;				
	}

	protected abstract boolean needsDataRefresh();

	protected abstract UITask getContentModel();

	@Override
	public void refreshView()
	{
		if (!canProcess())
			return;

		((Project)getOwner().getProject()).setReportOutputView(getOwner(),outputManager);
		updateFilterState();

		// Here a date change sets the data with flag true and also counts as a filter change.
		if (projectChanged)
		{
			currentData = ((Project)getOwner().getProject()).getSelectedDate();
			contentView.setData(currentData,true);
			filterChanged = true;
		}

		// The controller is queued only when its isDone reports true.
		if (filterChanged && getController().isDone())
			getOwner().addAction(getController());

		filterChanged = false;
		projectChanged = false;
	}

	protected abstract boolean canProcess();

	public void dispatchEvent(Notification aEvent)
	{
		// Delegates to the subclass; LinkTextFilterView adds the event to the content view as a
		// listener.
		forwardEvent(aEvent);
	}

	protected abstract void forwardEvent(Notification aEvent);

	public abstract void handleChange(Notification object);

	public abstract void refreshFilters();
}
