/*
 * Renders combo box items as a borderless, non-opaque text field inside a panel, cutting long
 * values to a fixed width. A value longer than the limit is cut to limit minus three characters
 * plus "...", and its full text becomes the tooltip. Index -1, the closed combo's own display
 * area, uses header colors, selected rows use selection colors, and the rest use normal colors. An
 * optional marked item gets a light gray bottom line in the popup list to separate it from the
 * items that follow.
 */
package com.evdevel.ui.util;

import com.evdevel.ui.ColorScheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

public class LimitedSizeComboRenderer extends JPanel implements ListCellRenderer
{
	private int mSize;
	
	protected JTextField mTextField;
	
	private Object mUnderlinedItem;
	 
	public LimitedSizeComboRenderer(int size)
	{
		this(size, null);
	}
	
	public LimitedSizeComboRenderer(int size, Object underlinedItem)
	{
		super (new BorderLayout ());
		
		// At least 3 is required because truncation keeps mSize-3 characters; a negative end would
		// make substring throw.
		if(size < 3)
		{
			throw new IllegalArgumentException("Limit size too small");
		}
		
		mUnderlinedItem = underlinedItem;
		
		mTextField = new JTextField ();
		mTextField.setBorder (BorderFactory.createEmptyBorder (1, 1, 1, 1));
		add (mTextField, BorderLayout.WEST);
		
		// Non-opaque, so the panel's background shows through behind the text.
		mTextField.setOpaque (false);
		
		mSize = size;
	}
	
	public Component getListCellRendererComponent(JList list, Object value,
	        int index, boolean isSelected, boolean cellHasFocus)
	{
		// The index check keeps the separator line out of the closed combo's display area; it is
		// drawn only in the popup list.
		if (mUnderlinedItem != null && value != null && value.equals(mUnderlinedItem) && index != -1)
		{
			this.setBorder (BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
		}
		else
		{
			this.setBorder (BorderFactory.createEmptyBorder(0, 0, 0, 0));
		}
		
		// set colors
		if(index == -1)
		{
			this.setForeground (ColorScheme.headerForeground);
			mTextField.setForeground (ColorScheme.headerForeground);
			
			this.setBackground (ColorScheme.headerBackground);
			mTextField.setBackground (ColorScheme.headerBackground);
		}
		else if(isSelected)
		{
			this.setForeground (ColorScheme.selectedForeground);
			mTextField.setForeground (ColorScheme.selectedForeground);
			
			this.setBackground(ColorScheme.selectedBackground);
			mTextField.setBackground (ColorScheme.selectedBackground);
		}
		else
		{
			mTextField.setForeground (ColorScheme.normalForeground);
			this.setForeground (ColorScheme.normalForeground);
			
			mTextField.setBackground (ColorScheme.normalBackground);
			this.setBackground (ColorScheme.normalBackground);
		}
		
		mTextField.setMaximumSize(new Dimension (2000, 20));
		
		// With mSize 10, the 12-character "abcdefghijkl" becomes "abcdefg...", which is exactly 10
		// characters.
		if(value != null && value.toString() != null && value.toString().length() > mSize)
		{
			String cutValue = value.toString().substring(0, mSize-3);

			cutValue += "...";
			mTextField.setText(cutValue);
			mTextField.setToolTipText (value.toString());
			
			this.setToolTipText(value.toString());
		}
		else
		{
			// Cleared because this one renderer is reused for every row; otherwise a tooltip from
			// an earlier long value would stay attached to a short one.
			mTextField.setToolTipText (null);
			
			this.setToolTipText (null);
			if(value != null)
			{
				mTextField.setText(value.toString());
			}
			else
			{
				mTextField.setText("");
			}
		}
		
		return this;
	}
}
