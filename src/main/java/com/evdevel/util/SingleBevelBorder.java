package com.evdevel.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * A bevel one pixel wide: the light edge on the top and left and the dark edge on the bottom and
 * right for a raised border, the other way round for a lowered one. The colors come from the
 * component's background.
 */
public class SingleBevelBorder extends AbstractBorder
{
	private final boolean raised;

	protected SingleBevelBorder(boolean raised)
	{
		this.raised = raised;
	}

	public static Border CreateRaised()
	{
		return new SingleBevelBorder(true);
	}

	public static Border CreateLowered()
	{
		return new SingleBevelBorder(false);
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Color background = c.getBackground() != null ? c.getBackground() : Color.lightGray;
		Color light = background.brighter();
		Color dark = background.darker().darker();
		Color old = g.getColor();
		g.setColor(raised ? light : dark);
		g.drawLine(x, y, x + width - 1, y);
		g.drawLine(x, y, x, y + height - 1);
		g.setColor(raised ? dark : light);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
		g.setColor(old);
	}

	public Insets getBorderInsets(Component c)
	{
		return new Insets(1, 1, 1, 1);
	}

	public Insets getBorderInsets(Component c, Insets insets)
	{
		insets.top = insets.left = insets.bottom = insets.right = 1;
		return insets;
	}
}
