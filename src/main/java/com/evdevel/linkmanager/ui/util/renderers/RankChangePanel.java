/*
 * Renders a rank cell as two equal halves: a rank right-aligned on the left and an icon with
 * change text left-aligned on the right. Every colour, font and tooltip setter is applied to both
 * labels, both inner panels and this panel. The two fonts are fixed once in the constructor, so
 * SetBoldFont and SetClearFont switch between them without deriving anything from the current
 * state.
 */
package com.evdevel.linkmanager.ui.util.renderers;

import com.evdevel.linkmanager.Application;
import com.evdevel.util.Message;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RankChangePanel extends JPanel 
{
	private JLabel mPostitionLabel;
	private JLabel mChangeLabel;
	private JPanel mPositionPanel;
	private JPanel mChangesPanel;
	
	private Font mClearFont;
	private Font mBoldFont;
	
	public RankChangePanel()
	{
		super();
		setLayout(new GridLayout(1, 2));
		
		mPositionPanel = new JPanel(new GridBagLayout());
		mChangesPanel = new JPanel(new GridBagLayout());
		
		add(mPositionPanel);
		add(mChangesPanel);
		
		// create the column for the ranking
		GridBagConstraints constr = new GridBagConstraints();
		
		mPostitionLabel = new JLabel();
		mPostitionLabel.setVerticalTextPosition(JLabel.TOP);
		mPostitionLabel.setVerticalAlignment(JLabel.TOP);
		// The 1-pixel empty top border moves each label's top-aligned text down by one pixel.
		mPostitionLabel.setBorder(BorderFactory.createEmptyBorder(1,0,0,0));

		
		// Read from the inner panel before any font setter runs, so this is the panel's default
		// font at construction time. Later changes to the components' fonts do not alter either
		// cached font.
		mClearFont = mPositionPanel.getFont();
		mBoldFont = new Font(mClearFont.getName(), Font.BOLD, mClearFont.getSize());
		
		constr.anchor = GridBagConstraints.EAST;
		constr.gridwidth = 1;
		constr.weightx = 1;
		constr.insets = new Insets(0, 0, 0, 2);
		mPositionPanel.add(mPostitionLabel, constr);
		
		// create the column for the ranking change
		mChangeLabel = new JLabel();
		mChangeLabel.setVerticalTextPosition(JLabel.TOP);
		mChangeLabel.setVerticalAlignment(JLabel.TOP);
		mChangeLabel.setBorder(BorderFactory.createEmptyBorder(1,0,0,0));

		
		constr.anchor = GridBagConstraints.WEST;
		constr.insets = new Insets(0, 2, 0, 0);
		mChangesPanel.add(mChangeLabel, constr);
		
		setSelectionColor(Color.WHITE);
		
		mPostitionLabel.setOpaque(true);
		mChangeLabel.setOpaque(true);
		setOpaque(true);
		mPositionPanel.setOpaque(true);
		mChangesPanel.setOpaque(true);
	}
	
	/**
	 * Falls back to the text Message.Arg returns for the application's string resources and "n.a"
	 * whenever the position is negative.
	 */
	public void SetPosition(int position)
	{
		SetPosition(position, Message.Arg(Application.getStringResources(), "n.a"));
	}
	
	/**
	 * Zero and positive ranks are shown unformatted, so 12345 shows as "12345" with no grouping.
	 * Any negative rank, such as -1, shows the given text instead.
	 */
	public void SetPosition(int position, String text)
	{
		if (position >= 0)
			mPostitionLabel.setText(Integer.toString(position));
		else
			mPostitionLabel.setText(text);
	}
	
	
	public void SetChange(ImageIcon icon, String text)
	{
		mChangeLabel.setIcon(icon);
		mChangeLabel.setText(text);
	}
	
	public void setSelectionColor(Color color)
	{
		mPostitionLabel.setBackground(color);
		mChangeLabel.setBackground(color);
		setBackground(color);
		mPositionPanel.setBackground(color);
		mChangesPanel.setBackground(color);
	}
	
	public void setTextColor(Color color)
	{
		mPostitionLabel.setForeground(color);
		mChangeLabel.setForeground(color);
		setForeground(color);
		mPositionPanel.setForeground(color);
		mChangesPanel.setForeground(color);
	}
	
	public void SetBackgroundColor(Color color)
	{
		mPostitionLabel.setBackground(color);
		mChangeLabel.setBackground(color);
		setBackground(color);
		mPositionPanel.setBackground(color);
		mChangesPanel.setBackground(color);
	}

	public void SetBoldFont()
	{
		mPostitionLabel.setFont(mBoldFont);
		mChangeLabel.setFont(mBoldFont);
		setFont(mBoldFont);
		mPositionPanel.setFont(mBoldFont);
		mChangesPanel.setFont(mBoldFont);
	}
	
	public void SetClearFont()
	{
		mPostitionLabel.setFont(mClearFont);
		mChangeLabel.setFont(mClearFont);
		setFont(mClearFont);
		mPositionPanel.setFont(mClearFont);
		mChangesPanel.setFont(mClearFont);
	}
	
	/**
	 * Putting the tip on all five components makes it appear wherever the pointer rests inside the
	 * cell, because each child shows only its own tip.
	 */
	public void SetToolTip(String text)
	{
		mPositionPanel.setToolTipText(text);
		mPostitionLabel.setToolTipText(text);
		mChangeLabel.setToolTipText(text);
		mChangesPanel.setToolTipText(text);
		setToolTipText(text);
	}
}
