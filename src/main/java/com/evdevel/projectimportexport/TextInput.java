package com.evdevel.projectimportexport;

import java.awt.Color;

/**
 * A text input of a project (type 0: plain text, 2: HTML text) with its display colour, as the
 * project XML holds it.
 */
public class TextInput
{
	private final int type;
	private final String text;
	private final Color color;

	public TextInput(int type, String text, Color color)
	{
		this.type = type;
		this.text = text;
		this.color = color;
	}

	public int getType()
	{
		return type;
	}

	public String getText()
	{
		return text;
	}

	public Color getColor()
	{
		return color;
	}
}
