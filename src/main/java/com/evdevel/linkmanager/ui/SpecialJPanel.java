package com.evdevel.linkmanager.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Panel laid out with a BorderLayout.
 */
public class SpecialJPanel extends JPanel
{
	/**
	 * Children must be added with BorderLayout constraints such as CENTER.
	 */
	public SpecialJPanel()
	{
		super( new BorderLayout());
	}
}
