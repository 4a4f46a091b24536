package com.evdevel.ui.util;

import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.SystemInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * Turns the inherited filter field into a search that can be shown or hidden and that moves the
 * selection in a list instead of filtering it. The mShowSearch flag records whether the search
 * panel is showing. The toggle button and the Escape key both flip this flag through
 * ShowOrHidePressed, which either shows the panel and focuses the field, or selects the current
 * item and removes the panel. Subclasses supply the panel handling, the matching logic and the
 * final selection.
 */
public abstract class ListSearchPane extends SimpleFilterPane
{
	private JButton mShowOrHideSearch;
	
	// if the filter panel is shown
	private boolean mShowSearch = false;
	
	public ListSearchPane (ResourceBundle resources)
	{
		super (false, resources);
		
		// Enter selects the item and closes the search; the flag is cleared here directly because
		// ShowOrHidePressed is bypassed.
		mFilterText.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent ev)
			{
				SelectItem ();
				RemoveSearchPanel ();
				mShowSearch = false;
			}
		});
		
		mFilterText.addKeyListener (new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Escape toggles the panel, and while the panel is showing this closes it through
				// SelectItem, just like the button does.
				if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					ShowOrHidePressed();
				}
			}
		});
		
		mShowOrHideSearch = new JButton (kSearchNormal);
		if (SystemInfo.isMac ())
		{
			mShowOrHideSearch.setBorder (BorderFactory.createCompoundBorder (SingleBevelBorder.CreateRaised (), BorderFactory.createEmptyBorder (3, 2, 3, 2)));
		}
		else
		{
			mShowOrHideSearch.setBorder (BorderFactory.createCompoundBorder (SingleBevelBorder.CreateRaised (), BorderFactory.createEmptyBorder (2, 2, 2, 2)));
		}
		
		// Not focusable, so a click leaves focus in the filter field and the field's focus-lost
		// handler does not close the panel before the toggle runs.
		mShowOrHideSearch.setFocusable (false);
		
		mShowOrHideSearch.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent evt)
			{
				ShowOrHidePressed ();
			}
		});
		
		mFilterText.addFocusListener(new FilterFocusListener());
	}
	
	@Override
	public void InitializeComponents ()
	{
		super.InitializeComponents ();
		
		// Set after the superclass initialization, so this value is the one that stays in effect.
		mFilterOnEnter = false;
	}
	
	abstract public void RemoveSearchPanel ();
	
	abstract public void ShowSearchPanel ();
	
	abstract public void SetSelectionByCriteria ();
	
	abstract public void SelectItem ();
	
	public JButton GetShowSearchButton ()
	{
		return mShowOrHideSearch;
	}
	
	/**
	 * Typing here moves the selection to a match instead of filtering the list.
	 */
	@Override
	public void FilterData()
	{
		SetSelectionByCriteria ();
	}
	
	public void AddKeyListener(KeyListener kl)
	{
		mFilterText.addKeyListener(kl);
	}
	
	public void RemovekeyListener(KeyListener kl)
	{
		mFilterText.removeKeyListener(kl);
	}
	
	
	/**
	 * Returns null while the search is hidden, so a caller can tell a hidden search apart from
	 * empty text.
	 */
	public String GetText()
	{
		if(!mShowSearch)
			return null;
		
		return mFilterText.getText();
	}
	
	/**
	 * The guard stops this call from opening a search that is already hidden.
	 */
	public void Hide()
	{
		if(!mShowSearch)
			return;
		
		ShowOrHidePressed();
	}

	// Hide or show the filter panel
	private void ShowOrHidePressed ()
	{
		// The flag is flipped first so that callbacks made from the subclass methods see the new
		// state.
		mShowSearch = !mShowSearch;
		if (mShowSearch)
		{
			ShowSearchPanel ();
			mFilterText.requestFocus();
		}
		else
		{
			SelectItem ();
			RemoveSearchPanel ();
		}
	}
	
	class FilterFocusListener implements FocusListener
	{
		public void focusGained (FocusEvent e)
		{
		}
		
		public void focusLost (FocusEvent e)
		{
			if (!mShowSearch)
				return;
			// Leaving the field with empty text closes the panel without calling SelectItem,
			// unlike Enter, Escape or the button; non-empty text keeps the panel open.
			if (mFilterText.getText ().length () == 0)
			{
				RemoveSearchPanel ();
				mShowSearch = false;
			}
		}
	}
}
