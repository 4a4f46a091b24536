/*
 * Shows a non-focusable combo box of filters, each drawn as an icon beside a label. The items are
 * Integer indices, and the renderer looks up the text and icon resource path for each index from
 * the two arrays. The item count is the shorter array's length, so with three texts and two icons
 * only indices 0 and 1 appear.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.ui.JCombo;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

public class FilterCombo extends JCombo {
	private String[] mIcons, mTexts;
	private int mFilterNumber;

	public FilterCombo(String[] texts, String[] icons) {
		super();
		setFocusable(false);
		// Empty arrays are rejected as well as null ones, so at least one item always exists.
		if (texts == null || icons == null || texts.length == 0 || icons.length == 0) {
			throw new IllegalArgumentException("Parameters cannot be null");
		}
		mTexts = texts;
		mIcons = icons;
		mFilterNumber = Math.min(mTexts.length, mIcons.length);
		setRenderer(new ComboRenderer());
		// Makes the popup tall enough to show every item without scrolling.
		setMaximumRowCount(mFilterNumber);

		for (int i = 0; i < mFilterNumber; i++) {
			addItem(i);
		}
	}

	public String GetIcon(int index) {
		return mIcons[index];
	}

	public String GetText(int index) {
		return mTexts[index];
	}

	public int GetItemsNumber() {
		return mFilterNumber;
	}

	/**
	 * A single panel is reused for every cell, so its colours and label are reset on each call.
	 */
	class ComboRenderer extends JPanel implements ListCellRenderer {
		private JLabel icon;
		private JTextField text;

		public ComboRenderer() {
			super(new BorderLayout());
			setOpaque(true);
			text = new JTextField();
			icon = new JLabel();
			text.setEditable(false);
			// The field is transparent so the panel's selection or list background shows through
			// it.
			text.setOpaque(false);
			text.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
			add(text, BorderLayout.CENTER);
			add(icon, BorderLayout.WEST);
			// On Java 1.5 the panel gets no padding, on other versions a 1-pixel empty border.
			if (SystemInfo.isJava15())
				setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			else
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
				text.setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
				text.setForeground(list.getForeground());
			}
			// The value is one of the Integer indices added in the constructor, used for both
			// arrays.
			final int val = (Integer) value;
			text.setText(mTexts[val]);
			// The icon path is resolved through the class loader on every render. When it is not
			// found, the label's icon is left unchanged and a message goes to standard error.
			final URL icon = getClass().getClassLoader().getResource(mIcons[val]);
			if (icon != null) {
				this.icon.setIcon(new ImageIcon(icon));
			} else {
				System.err.println("Resource \"" + mIcons[val] + "\" not found.");
			}
			return this;
		}
	}

}
