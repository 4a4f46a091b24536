package com.evdevel.util;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A label that acts when clicked, showing the hand cursor; subclasses say what it does.
 */
public abstract class ActionLabel extends JLabel
{
	public ActionLabel(String text)
	{
		super(text);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (isEnabled() && getText() != null && getText().length() > 0)
					PerformAction();
			}
		});
	}

	public abstract void PerformAction();
}
