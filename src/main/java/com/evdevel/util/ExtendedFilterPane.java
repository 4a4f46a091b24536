package com.evdevel.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JComboBox;

import com.evdevel.AbstractApplication;

/**
 * A filter box over several fields: the criterion names the field, the sub-criterion how the
 * text is matched (by default contains, equals, begins with, expression, in that order).
 * Changing either filters again.
 */
public class ExtendedFilterPane extends SimpleFilterPane
{
	private final JComboBox mCriteria = new JComboBox();
	private final JComboBox mSubCriteria = new JComboBox();
	private final ArrayList mSubLists = new ArrayList();
	private boolean mUpdating;

	public ExtendedFilterPane(ResourceBundle resources)
	{
		super(false, resources);
		ActionListener changed = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!mUpdating)
				{
					if (e.getSource() == mCriteria)
						FillSubCriteria(0);
					FilterData();
				}
			}
		};
		mCriteria.addActionListener(changed);
		mSubCriteria.addActionListener(changed);
		InitializeComponents();
	}

	/** The matching ways every criterion has unless given others. */
	public static ArrayList GetDefaultCriterias()
	{
		ResourceBundle bundle = AbstractApplication.getResourceBundle();
		ArrayList list = new ArrayList();
		list.add(Message.Arg(bundle, "filter.contains"));
		list.add(Message.Arg(bundle, "exact.match"));
		list.add(Message.Arg(bundle, "filter.beginswith"));
		list.add(Message.Arg(bundle, "filter.regex"));
		return list;
	}

	protected void AddFilterComponents()
	{
		add(mCriteria);
		add(mSubCriteria);
	}

	/** Adds a criterion with its matching ways; null gives the default ones. */
	public void AddCriteria(String name, ArrayList subCriteria)
	{
		mUpdating = true;
		try
		{
			mSubLists.add(subCriteria != null ? subCriteria : GetDefaultCriterias());
			mCriteria.addItem(name);
		}
		finally
		{
			mUpdating = false;
		}
		if (mCriteria.getItemCount() == 1)
			FillSubCriteria(0);
	}

	private void FillSubCriteria(int selected)
	{
		mUpdating = true;
		try
		{
			mSubCriteria.removeAllItems();
			int index = mCriteria.getSelectedIndex();
			if (index >= 0 && index < mSubLists.size())
			{
				ArrayList subs = (ArrayList) mSubLists.get(index);
				for (int i = 0; i < subs.size(); i++)
					mSubCriteria.addItem(subs.get(i));
				if (selected >= 0 && selected < subs.size())
					mSubCriteria.setSelectedIndex(selected);
			}
		}
		finally
		{
			mUpdating = false;
		}
	}

	/** Shows or hides the choice of matching way. */
	public void SetSubMenusVisible(boolean visible)
	{
		mSubCriteria.setVisible(visible);
	}

	public int GetSelectedCriteria()
	{
		return mCriteria.getSelectedIndex();
	}

	public int GetSelectedSubCriteria()
	{
		return mSubCriteria.getSelectedIndex();
	}

	/** Selects a criterion and its matching way without filtering. */
	public void SetSelectedIndex(int criteria, int subCriteria)
	{
		mUpdating = true;
		try
		{
			if (criteria >= 0 && criteria < mCriteria.getItemCount())
				mCriteria.setSelectedIndex(criteria);
		}
		finally
		{
			mUpdating = false;
		}
		FillSubCriteria(subCriteria);
	}

	public void SetEnable(boolean enabled)
	{
		super.SetEnable(enabled);
		mCriteria.setEnabled(enabled);
		mSubCriteria.setEnabled(enabled);
	}
}
