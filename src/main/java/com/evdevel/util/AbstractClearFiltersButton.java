package com.evdevel.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;

/**
 * The button that resets every filter of a view; the view says how in ClearFilters.
 */
public abstract class AbstractClearFiltersButton extends JButton
{
	public AbstractClearFiltersButton(ResourceBundle bundle)
	{
		super(Message.Arg(bundle, "clear.filters"));
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ClearFilters();
			}
		});
	}

	public abstract void ClearFilters();
}
