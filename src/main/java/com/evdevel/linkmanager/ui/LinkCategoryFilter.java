/*
 * A combo box of link categories, sorted by a comparator and, in filter mode, headed by All, Any
 * and None entries. Refresh rebuilds the items on the Swing event thread. During a rebuild or a
 * SelectIndex call, mActionEnabled is cleared so the change callback stays silent. The refresh and
 * reset flags are set by callers and cleared by Refresh and TryResetSelection.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkCategory;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.sort.LinkCategoryComparator;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.util.LimitedSizeComboRenderer;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class LinkCategoryFilter extends JCombo
{
	private boolean mIsFilter;
	private boolean mActionEnabled = true;
	private Callback mChangeListener;
	private Vector mLinkCategories;
	private boolean mRefreshNeeded = true;
	private boolean mResetSelectionNeeded = false;

	private static final LinkCategoryComparator kLinkPageCategoryComparator = new LinkCategoryComparator();
	/**
	 * One shared instance serves every filter, both as the None item and as the renderer's
	 * argument.
	 */
	private static LinkCategory kNoneItem = new LinkCategory(LinkCategory.kNoneID,
		Message.Arg(Application.ds(), "filter.nonelinkcateg"), null, null, null, 10);

	public LinkCategoryFilter()
	{
		this(true);
	}

	public LinkCategoryFilter(boolean isFilter)
	{
		mIsFilter = isFilter;
		int rows = SystemInfo.isMac() ? 15 : 15;
		setRenderer(new LimitedSizeComboRenderer(rows, kNoneItem));
		setFocusable(false);

		addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// Each selection change fires a DESELECTED event then a SELECTED event, so
				// skipping DESELECTED gives one callback per change.
				if (e.getStateChange() == ItemEvent.DESELECTED)
					return;
				if (!mActionEnabled)
					return;
				if (mChangeListener != null)
					mChangeListener.onEvent();
			}
		});
	}

	public void SetLinkCategoryChangeListener(Callback listener)
	{
		mChangeListener = listener;
	}

	public void RefreshFromProject(final LinkCategoryResultSet linkCategories)
	{
		// Swing models must be changed on the event thread; calls from other threads are queued
		// and return before the items are rebuilt.
		if (SwingUtilities.isEventDispatchThread())
			Refresh(linkCategories);
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					Refresh(linkCategories);
				}
			});
		}
	}

	private void Refresh(LinkCategoryResultSet linkCategories)
	{
		if (mLinkCategories == null)
			mLinkCategories = new Vector();
		else
			mLinkCategories.clear();

		mActionEnabled = false;

		Set ids = linkCategories == null ? null : linkCategories.GetCategoryIDs();

		if (ids != null)
		{
			for (Object i : ids)
			{
				Integer id = (Integer) i;

				LinkCategory linkCategory = linkCategories.GetLinkCategoryByID(id);
				// IDs with no matching category are skipped.
				if (linkCategory != null)
				{
					mLinkCategories.add(linkCategory);
				}
			}
		}
		Collections.sort(mLinkCategories, kLinkPageCategoryComparator);

		removeAllItems();
		
		// In filter mode the first three indexes are All, Any and None, so categories start at
		// index 3; otherwise index 0 is the first sorted category.
		if (mIsFilter)
		{
			addItem(new LinkCategory(LinkCategory.kAllID,
				Message.Arg(Application.ds(), "kw.analysis.all"), null, null, null, 10));
			addItem(new LinkCategory(LinkCategory.kAnyID,
				Message.Arg(Application.ds(), "filter.anylinkcateg"), null, null, null, 10));
			
			addItem(kNoneItem);
		}
		
		for (int i = 0; i < mLinkCategories.size(); i++)
		{
			addItem(mLinkCategories.get(i));
		}
		mActionEnabled = true;
		mRefreshNeeded = false;
	}

	public void SelectCategory(LinkCategory linkCategory)
	{
		// The callback is not muted here, so a real change notifies the listener.
		setSelectedItem(linkCategory);
	}

	public void SelectCategory(int linkCategoryID)
	{
		Object categoryObject;
		LinkCategory linkCategory;

		for (int i = 0; i < getItemCount(); i++)
		{
			categoryObject = getItemAt(i);

			if (categoryObject instanceof LinkCategory)
			{
				linkCategory = (LinkCategory) categoryObject;
				// The first match wins; with no match the selection stays as it was.
				if (linkCategory.GetID().intValue() == linkCategoryID)
				{
					SelectCategory(linkCategory);
					break;
				}
			}
		}
	}

	public void SelectIndex(int position)
	{
		if (getItemCount() <= position)
		{
			return;
		}
		mActionEnabled = false;
		setSelectedIndex(position);
		mActionEnabled = true;
	}

	public LinkCategory GetSelectedLinkCategory()
	{
		// Returns null when nothing is selected; the cast holds because only LinkCategory items
		// are added.
		return (LinkCategory) getSelectedItem();
	}

	/**
	 * Refresh is needed when new LinkCategories are added/edit/delete from/to LinkCategoryResultSet
	 *
	 */
	public boolean IsRefreshNeeded()
	{
		return mRefreshNeeded;
	}

	public void SetRefreshNeeded(boolean refreshNeeded)
	{
		mRefreshNeeded = refreshNeeded;
	}

	public boolean IsResetSelectionNeeded()
	{
		return mResetSelectionNeeded;
	}

	public void SetResetSelectionNeeded()
	{
		mResetSelectionNeeded = true;
	}

	public void TryResetSelection()
	{
		if (mResetSelectionNeeded)
		{
			// Index 0 is All in filter mode; the reset raises no callback.
			SelectIndex(0);
			mResetSelectionNeeded = false;
		}
	}

}
