/*
 * Keeps a link text view's rank, rank-change and category filter controls and its text filter pane
 * in step with the selections stored on linkView. Saving copies the current control indices and
 * pane criteria into linkView, and restoring pushes the stored values back into any control whose
 * index differs. The content view, cast to PanelTask, serves as the model, the header and footer
 * panel, and the content model. Subclasses get hooks after save and restore and can report extra
 * filters of their own.
 */
package com.evdevel.linkmanager.ui.view.linktext;

import com.evdevel.event.Notification;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.linkmanager.event.EventTypes;
import com.evdevel.linkmanager.ui.CategoryFilter;
import com.evdevel.linkmanager.ui.RankChangeFilter;
import com.evdevel.linkmanager.ui.ReferrerRankFilter;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.UITask;
import com.evdevel.ui.PanelTask;
import com.evdevel.ui.ViewOwner;
import com.evdevel.util.ExtendedFilterPane;

import javax.swing.JPanel;

public abstract class LinkTextFilterView extends LinkTextView
{
	protected ReferrerRankFilter referrerRankFilter;

	protected RankChangeFilter rankChangeFilter;

	/**
	 * The only filter built at construction; the rank filters and filterPane must be assigned
	 * before any selection or criteria method runs, since they are used without null checks.
	 */
	protected CategoryFilter categoryFilter = new CategoryFilter();

	/**
	 * May be null; handleChange checks it before marking it out of sync.
	 */
	protected ReferrerCategoryResultset referrerCategoryResultset;

	protected ExtendedFilterPane filterPane;

        public LinkTextFilterView(ViewOwner owner, UIOutputViewManager rvManager) {
            super(owner,rvManager);
        }

	protected boolean hasReferrerRankSelection()
	{
		// A selection counts as active when the control's index differs from the stored one, e.g.
		// control at 2 and stored 0 gives true.
		return referrerRankFilter.GetSelectedIndex() != linkView.getRankFilterIndex();
	}

	protected boolean hasRankChangeSelection()
	{
		return rankChangeFilter.GetSelectedIndex() != linkView.getRankChangeFilterIndex();
	}

	protected boolean hasCategorySelection()
	{
		// Compared with the stored chart period index, the same value saveFilterSelections writes
		// from this control.
		return categoryFilter.getSelectedIndex() != linkView.getChartPeriodIndex();
	}

	@Override
	public void handleChange(Notification object)
	{
		if (object == null)
			return;

		// Either category event marks the referrer category results out of sync and flags the
		// category filter for refresh; other events are ignored.
		if (object.contains(EventTypes.kCategoriesChanged) || object.contains(EventTypes.kReferrerCategoriesChanged))
		{
			if (referrerCategoryResultset != null)
				referrerCategoryResultset.SetInSync(false);

			categoryFilter.SetRefreshNeeded(true);
		}
	}

	@Override
	protected void saveFilterSelections()
	{
		// All three indices are written before the subclass hook runs.
		linkView.setRankFilterIndex		(referrerRankFilter.GetSelectedIndex());
		linkView.setRankChangeFilterIndex	(rankChangeFilter.GetSelectedIndex());
		linkView.setChartPeriodIndex		(categoryFilter.getSelectedIndex());

		onFilterSelectionsSaved();
	}

        protected abstract void onFilterSelectionsSaved();

	@Override
	protected void restoreFilterSelections()
	{
		// All differences are measured before any control is changed.
		boolean bSelectedRank     = hasReferrerRankSelection();
		boolean bSelectedCategory = hasCategorySelection();
		boolean bSelectedChange   = hasRankChangeSelection();

		if (bSelectedRank)
		{
			referrerRankFilter.SetSelectedIndex(linkView.getRankFilterIndex());
		}

		if (bSelectedChange)
		{
			rankChangeFilter.SetSelectedIndex(linkView.getRankChangeFilterIndex());
		}

		// Skipped when the category filter has no items, so an empty list is never given an index.
		if (bSelectedCategory && categoryFilter.getItemCount() > 0)
		{
			categoryFilter.setSelectedIndex(linkView.getChartPeriodIndex());
		}

		onFilterSelectionsRestored();
	}

        protected abstract void onFilterSelectionsRestored();

	protected void resetFilterSelections()
	{
		// Only the two rank controls are reset; the category selection and the filter pane are
		// left as they are.
		referrerRankFilter.SetSelectedIndex(linkView.getRankFilterIndex());
		rankChangeFilter.SetSelectedIndex(linkView.getRankChangeFilterIndex());
	}

	@Override
	protected boolean hasActiveFilters()
	{
		// True if any control differs from its stored value or the subclass reports extra filters.
		return	hasReferrerRankSelection() ||
				hasRankChangeSelection() ||
				hasCategorySelection() ||
                                hasExtraFilters();
	}

        protected abstract boolean hasExtraFilters();

	@Override
	protected boolean matchesFilterText(String sTargetURL)
	{
		String sSearchText = filterPane.GetFilterText();

		// Null or empty search text lets every URL through.
		if (sSearchText == null || sSearchText.length() == 0)
			return true;
		
		// Sub-criteria 0, 1 and 2 compare case-insensitively (contains, equals, starts with), 3
		// uses a regular expression, and any other value matches everything.
		switch (filterPane.GetSelectedSubCriteria())
		{
			// Url contains
			case 0:
				return sTargetURL.toLowerCase().indexOf(sSearchText.toLowerCase()) != -1;

			// Url is exactly
			case 1:
                                System.out.println(sTargetURL + " " + sSearchText);
				return sTargetURL.toLowerCase().equals(sSearchText.toLowerCase());

			// Url starts with
			case 2:
				return sTargetURL.toLowerCase().startsWith(sSearchText.toLowerCase());

			// Url is like
			case 3:
			{
				try
				{
					// String.matches must match the whole URL, so "abc" matches only "abc" while
					// ".*abc.*" matches any URL containing it; an invalid pattern throws and every
					// URL then passes.
					return sTargetURL.matches(sSearchText);
				}
				catch (Throwable e)
				{
					return true;
				}
			}

			default:
				return true;
		}
	}

	@Override
	protected void saveFilterCriteria()
	{
		// Criteria go to the tree sort index, sub-criteria to the chart index and the text to the
		// selected target name; restoreFilterCriteria reads the same three fields back.
		linkView.setTreeSortIndex	(filterPane.GetSelectedCriteria());
		linkView.setChartIndex		(filterPane.GetSelectedSubCriteria());
		linkView.setSelectedTargetName(filterPane.GetFilterText());
	}

	@Override
	protected void restoreFilterCriteria()
	{
		filterPane.SetSelectedIndex(linkView.getTreeSortIndex(), linkView.getChartIndex());
		filterPane.SetFilterText(linkView.getSelectedTargetName());
	}

	@Override
	protected boolean isFilterCriteriaChanged()
	{
		String sSearchText = filterPane.GetFilterText();
		String sSavedText  = linkView.getSelectedTargetName();

		// A change is reported only when both texts are non-null; if either is null the result is
		// false even when the indices differ.
		if (sSearchText != null && sSavedText != null &&
			(filterPane.GetSelectedCriteria() != linkView.getTreeSortIndex() ||
			 filterPane.GetSelectedSubCriteria() != linkView.getChartIndex() ||
			 sSearchText.compareTo(sSavedText) != 0))
			return true;

		return false;
	}

	@Override
	protected boolean canProcess()
	{
		// Gates both apply and refreshView in the base class.
		return contentView.isValid();
	}

	@Override
	protected void refreshContent()
	{
		contentView.refresh();
	}

	@Override
	public void forwardEvent(Notification event)
	{
		contentView.addListener(event);
	}

	@Override
	public PanelTask getModel()
	{
		// Every use of contentView as a PanelTask relies on this cast succeeding.
		return (PanelTask)contentView;
	}

	@Override
	public JPanel createHeaderPanel()
	{
		return ((PanelTask)contentView).getPanel();
	}

	@Override
	public JPanel createFooterPanel()
	{
		// The footer is the same panel as the header, also registered as the date input help
		// target.
		JPanel retval = ((PanelTask)contentView).getPanel();
		linkView.setDateInputHelpTarget(retval);
		
		return retval;
	}

	@Override
	protected boolean needsDataRefresh()
	{
		// Data needs reloading while the content task is not done or while the content is
		// editable.
		return !((PanelTask)contentView).isDone() || contentView.isEditable();
	}

	@Override
	protected UITask getContentModel()
	{
		return (PanelTask)contentView;
	}
}
