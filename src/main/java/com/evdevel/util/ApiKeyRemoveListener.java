package com.evdevel.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Takes the selected API key out of a combo's list.
 */
public class ApiKeyRemoveListener implements ActionListener
{
	private final JComboBox combo;

	public ApiKeyRemoveListener(JComboBox combo)
	{
		this.combo = combo;
	}

	public void actionPerformed(ActionEvent e)
	{
		int index = combo.getSelectedIndex();
		if (index != -1)
			combo.removeItemAt(index);
		else
			combo.getEditor().setItem("");
	}
}
