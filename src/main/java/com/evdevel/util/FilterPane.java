package com.evdevel.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JComboBox;

/**
 * A filter box with a choice of how the text is matched (contains, equals, begins with,
 * expression, as the callers add them). Changing the choice filters again.
 */
public class FilterPane extends SimpleFilterPane
{
	protected final JComboBox mCriteria = new JComboBox();
	private boolean mAdding;

	public FilterPane(ResourceBundle resources)
	{
		this(resources, true);
	}

	/** With the number of choices the criteria list shows at once. */
	public FilterPane(ResourceBundle resources, int criteriaRows)
	{
		this(resources, true);
		mCriteria.setMaximumRowCount(criteriaRows);
	}

	public FilterPane(ResourceBundle resources, boolean initialize)
	{
		super(false, resources);
		mCriteria.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!mAdding)
					FilterData();
			}
		});
		if (initialize)
			InitializeComponents();
	}

	protected void AddFilterComponents()
	{
		add(mCriteria);
	}

	/** Adds a choice; the tooltip may be null. */
	public void AddCriteria(String name, String tooltip)
	{
		mAdding = true;
		try
		{
			mCriteria.addItem(name);
		}
		finally
		{
			mAdding = false;
		}
		if (tooltip != null)
			mCriteria.setToolTipText(tooltip);
	}

	public int GetSelectedIndex()
	{
		return mCriteria.getSelectedIndex();
	}

	/** Selects a choice without filtering. */
	public void SetSelectedIndex(int index)
	{
		mAdding = true;
		try
		{
			if (index >= -1 && index < mCriteria.getItemCount())
				mCriteria.setSelectedIndex(index);
		}
		finally
		{
			mAdding = false;
		}
	}

	public void SetEnable(boolean enabled)
	{
		super.SetEnable(enabled);
		mCriteria.setEnabled(enabled);
	}
}
