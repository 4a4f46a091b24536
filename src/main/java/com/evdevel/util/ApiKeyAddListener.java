package com.evdevel.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Adds the API key typed in an editable combo to its list. With singleKey the combo keeps only
 * that key.
 */
public class ApiKeyAddListener implements ActionListener
{
	private final JComboBox combo;
	private final boolean singleKey;

	public ApiKeyAddListener(JComboBox combo, boolean singleKey)
	{
		this.combo = combo;
		this.singleKey = singleKey;
	}

	public void actionPerformed(ActionEvent e)
	{
		Object item = combo.getEditor().getItem();
		String key = item == null ? "" : item.toString().trim();
		if (key.length() == 0)
			return;
		if (singleKey)
			combo.removeAllItems();
		if (!ComboEdit.GetComboContent(combo).contains(key))
			combo.addItem(key);
		combo.setSelectedItem(key);
	}
}
