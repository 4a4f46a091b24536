package com.evdevel.util;

import java.util.ArrayList;

import javax.swing.JComboBox;

/**
 * Reads and fills the item lists of editable combo boxes.
 */
public class ComboEdit
{
	/** The items of the combo. */
	public static ArrayList GetComboContent(JComboBox combo)
	{
		ArrayList items = new ArrayList();
		for (int i = 0; i < combo.getItemCount(); i++)
			items.add(combo.getItemAt(i));
		return items;
	}

	/** Adds the items the combo does not hold yet. */
	public static void AddItemsToCombo(ArrayList items, JComboBox combo)
	{
		if (items == null)
			return;
		ArrayList present = GetComboContent(combo);
		for (int i = 0; i < items.size(); i++)
			if (!present.contains(items.get(i)))
			{
				combo.addItem(items.get(i));
				present.add(items.get(i));
			}
	}
}
