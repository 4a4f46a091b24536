/*
 * Provides a small borderless 14x14 button that toggles between expanded and collapsed using the
 * look-and-feel tree icons, and reports each change to one optional listener. A click flips the
 * state and notifies the listener. SetExpanded can change the state silently, and setting a
 * listener immediately sends it the current state.
 */
package com.evdevel.linkmanager.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;

public class ExpansionButton extends JButton {
	private boolean mExpanded;
	/**
	 * Taken from UIManager at construction, so a later look-and-feel change does not update these
	 * icons.
	 */
	private Icon mExpandedIcon;
	private Icon mCollapsedIcon;
	private ExpansionListener mExpansionListener;

	public ExpansionButton() {
		super();
		setMargin(new Insets(1, 1, 1, 1));
		setPreferredSize(new Dimension(14, 14));
		setSize(new Dimension(14, 14));
		setFocusable(false);
		setContentAreaFilled(false);
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		setOpaque(false);
		addActionListener(new ExpansionToggleListener());
		mExpandedIcon = UIManager.getIcon("Tree.expandedIcon");
		mCollapsedIcon = UIManager.getIcon("Tree.collapsedIcon");
	}


	/**
	 * The listener is notified before the icon is swapped. No icon is shown until this method is
	 * first called.
	 */
	public void SetExpanded(boolean expanded,boolean silent) {
		mExpanded=expanded;
		if (mExpansionListener != null && !silent) {
			mExpansionListener.FireExpansion(mExpanded);
		}
		if (mExpanded) {
			setIcon(mExpandedIcon);
		} else {
			setIcon(mCollapsedIcon);
		}
		revalidate();
	}

	public boolean IsExpanded() {
		return mExpanded;
	}
	/**
	 * Firing right away lets the new listener match the button's current state without waiting for
	 * a click.
	 */
	public void SetExpansionListener(ExpansionListener listener){
		mExpansionListener=listener;
		if (mExpansionListener != null) {
			mExpansionListener.FireExpansion(mExpanded);
		}
	}

	private class ExpansionToggleListener implements ActionListener {
		public void actionPerformed(ActionEvent arg0) {
			SetExpanded(!mExpanded,false);
		}
	}
}
