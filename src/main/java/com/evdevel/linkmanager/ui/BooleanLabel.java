/*
 * Label showing one of two strings for a boolean state, by default the localized yes and no
 * messages.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.util.Message;

import javax.swing.JLabel;

public class BooleanLabel extends JLabel {

	private String mSelectedString;
	private String mDeselectedString;

	private boolean mIsSelected;

	public BooleanLabel() {
		this(Message.Arg(Application.getMessages(), "yes"), Message.Arg(Application.getMessages(), "no"));
	}

	public BooleanLabel(String selectedString, String deselectedString) {
		mSelectedString = selectedString;
		mDeselectedString = deselectedString;
		setVerticalTextPosition(JLabel.CENTER);
		setVerticalAlignment(JLabel.CENTER);
		// Starts deselected, so the deselected string shows first.
		SetSelected(false);
	}

	/**
	 * Updates the flag and text together; both strings are fixed at construction.
	 */
	public void SetSelected(boolean selected) {
		mIsSelected = selected;
		if (mIsSelected) setText(mSelectedString);
		else
			setText(mDeselectedString);
	}

	public boolean IsSelected() {
		return mIsSelected;
	}
}
