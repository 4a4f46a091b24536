/*
 * Renders a cell as two equal halves: a position pushed to the right edge of the left half, and an
 * icon with change text pushed to the left edge of the right half, with a 4-pixel gap between
 * them. Integer values go through a shared thousands-grouping formatter, while the String
 * overloads show their text as given. Colour and font setters apply one value to both labels, both
 * inner panels and this panel, all of them opaque, so the whole area shows a single colour.
 */
package com.evdevel.linkmanager.ui.util.renderers;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CountChangePanel extends JPanel 
{
	private JLabel mPostitionLabel;
	private JLabel mChangeLabel;
	private JPanel mPositionPanel;
	private JPanel mChangesPanel;
	
	/**
	 * Groups digits by thousands using the default locale's symbols, so 1234567 becomes
	 * "1,234,567" in an English locale and -1500 becomes "-1,500".
	 */
	private static final NumberFormat kNumberFormatter = new DecimalFormat("#,###");
		
	public CountChangePanel()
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
		constr.anchor = GridBagConstraints.EAST;
		constr.gridwidth = 1;
		// The change label reuses this constraints object, keeping this gridwidth and weightx and
		// changing only anchor and insets. A weightx of 1 lets the cell span its panel, so the
		// anchor moves the label to the edge.
		constr.weightx = 1;
		constr.insets = new Insets(0, 0, 0, 2);
		mPositionPanel.add(mPostitionLabel, constr);
		
		// create the column for the ranking change
		mChangeLabel = new JLabel();
		mChangeLabel.setVerticalTextPosition(JLabel.TOP);
		mChangeLabel.setVerticalAlignment(JLabel.TOP);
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
	
	public void SetPosition(String position)
	{
		mPostitionLabel.setText(position);
	}
	
	public void SetPosition(int position)
	{
		mPostitionLabel.setText(kNumberFormatter.format(position));
	}
	
	public void SetChange(ImageIcon icon, String text)
	{
		mChangeLabel.setIcon(icon);
		mChangeLabel.setText(text);
	}
	
	public void SetChange(ImageIcon icon, int change)
	{
		mChangeLabel.setIcon(icon);
		mChangeLabel.setText(kNumberFormatter.format(change));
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

	/**
	 * Bold is derived from the panel's current font, so a second call still gives the same bold
	 * font. SetClearFont takes a fresh JLabel's default font rather than restoring any earlier
	 * one.
	 */
	public void SetBoldFont()
	{
		Font f = mPositionPanel.getFont();
		f = new Font(f.getName(), Font.BOLD, f.getSize());
		
		mPostitionLabel.setFont(f);
		mChangeLabel.setFont(f);
		setFont(f);
		mPositionPanel.setFont(f);
		mChangesPanel.setFont(f);
	}
	
	public void SetClearFont()
	{
		Font f = new JLabel().getFont();
		
		mPostitionLabel.setFont(f);
		mChangeLabel.setFont(f);
		setFont(f);
		mPositionPanel.setFont(f);
		mChangesPanel.setFont(f);
	}
}
