/*
 * Builds a non-floatable toolbar holding two toggle buttons in one ButtonGroup, so pressing one
 * releases the other, and exposes the pair as a single boolean. The boolean is true when the
 * button carrying the deselected icon is pressed and false when the one carrying the selected icon
 * is. Clicks reach an ActionBroadcaster, which refreshes the Mac borders and then forwards the
 * button's own event to every listener added through AddActionListener. SetSelected changes the
 * state without reaching those listeners.
 */
package com.evdevel.linkmanager.ui.util;

import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.SystemInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class ToggleBox extends JToolBar 
{
	private JToggleButton mToggleSelected;
	private JToggleButton mToggleDeselected;
	/**
	 * Listeners are kept in the order they were added. A listener added twice is called twice, and
	 * RemoveActionListener drops only its first occurrence.
	 */
	private Vector mListeners = new Vector();
	private ButtonGroup mButtonGroup = new ButtonGroup();
	
	public ToggleBox(Icon selectedIcon, Icon deselectedIcon, boolean selectedByDefault)
	{
		mToggleSelected = new JToggleButton(selectedIcon);
		mToggleDeselected = new JToggleButton(deselectedIcon);
		
		mToggleSelected.setMargin(AbstractUserInterface.getDefaultInsets());
		mToggleDeselected.setMargin(AbstractUserInterface.getDefaultInsets());
		
		setFloatable(false);
		mButtonGroup.add(mToggleSelected);
		mButtonGroup.add(mToggleDeselected);
		add(mToggleSelected);
		add(mToggleDeselected);
		
		// The three platform checks are separate ifs, so each one applies only its own border
		// settings. A system matching none of them keeps the look and feel's borders.
		if (SystemInfo.isMac()) 
		{
			UIOutputViewManager.updateToggleBorder(mToggleSelected);
			UIOutputViewManager.updateToggleBorder(mToggleDeselected);
			mToggleSelected.addMouseListener(new UIOutputViewManager.ToggleHoverListener());
			mToggleDeselected.addMouseListener(new UIOutputViewManager.ToggleHoverListener());
		}
		
		if (SystemInfo.isLinux())
		{
			mToggleSelected.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			mToggleDeselected.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		}
		
		if (SystemInfo.isWindows())
		{
			setBorder(BorderFactory.createEmptyBorder());
			mToggleSelected.setBorder(BorderFactory.createEmptyBorder(1,2,1,2));
			mToggleDeselected.setBorder(BorderFactory.createEmptyBorder(1,2,1,2));
		}
		
		// Starts with the button pressed that matches the constructor argument, so IsSelected()
		// reads selectedByDefault.
		mToggleSelected.setSelected(!selectedByDefault);
		mToggleDeselected.setSelected(selectedByDefault);

		ActionBroadcaster listener = new ActionBroadcaster(); 
		mToggleSelected.addActionListener(listener);
		mToggleDeselected.addActionListener(listener);
	}


	/**
	 * A programmatic setSelected fires no ActionEvent, so the Mac border refresh that
	 * ActionBroadcaster does after a click is repeated here, and registered listeners are not told
	 * of the change.
	 */
	public void SetSelected(boolean selected)
	{
		mToggleSelected.setSelected(!selected);
		mToggleDeselected.setSelected(selected);
		
		if (SystemInfo.isMac()) 
		{
			UIOutputViewManager.updateToggleBorder(mToggleSelected);
			UIOutputViewManager.updateToggleBorder(mToggleDeselected);
		}
	}

	public boolean IsSelected()
	{
		return !mToggleSelected.isSelected();
	}

	public void AddActionListener(ActionListener listener) 
	{
		mListeners.add(listener);
	}
	
	public void RemoveActionListener(ActionListener listener) 
	{
		mListeners.remove(listener);
	}
	
	/**
	 * Sets the tip on both buttons but not on the toolbar itself, because super is not called, so
	 * the same tip shows over either half.
	 */
	@Override
	public void setToolTipText(String ttText)
	{
		mToggleSelected.setToolTipText(ttText);
		mToggleDeselected.setToolTipText(ttText);
	}
	
	public void SetTooltipText(String ttTextToggleSelected, String ttTextToggleDeselected)
	{
		mToggleSelected.setToolTipText(ttTextToggleSelected);
		mToggleDeselected.setToolTipText(ttTextToggleDeselected);
	}

	
	private class ActionBroadcaster implements ActionListener 
	{
		public void actionPerformed(ActionEvent e) 
		{
			if (SystemInfo.isMac()) 
			{
				UIOutputViewManager.updateToggleBorder(mToggleSelected);
				UIOutputViewManager.updateToggleBorder(mToggleDeselected);
			}
			
			if (mListeners.size() == 0) 
				return;
			
			// The listeners are copied into an array first, so a listener that adds or removes
			// listeners while it is being called does not disturb this loop. Each listener gets
			// the original event, whose source is the pressed JToggleButton and not this
			// ToggleBox.
			Object[] listeners = new Object[mListeners.size()];
			mListeners.copyInto(listeners);
			for (int i = 0; i < listeners.length; i++) 
				((ActionListener)listeners[i]).actionPerformed(e);
		}
	}
}
