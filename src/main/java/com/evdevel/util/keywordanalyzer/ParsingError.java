package com.evdevel.util.keywordanalyzer;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A problem met while the website crawler reads pages for keywords. The type is 0 for a note
 * (page or keywords not found), 1 for a warning (page limit exceeded, unknown encoding) and 2 for
 * an error (no connection, failed import). Two errors of the same message and type are equal.
 */
public class ParsingError
{
	private String message;
	private int type;

	public ParsingError(String message, int type)
	{
		this.message = message;
		this.type = type;
	}

	public String getMessage()
	{
		return message;
	}

	/** The option pane icon of the type: information, warning or error. */
	public Icon getIcon()
	{
		return UIManager.getIcon(type == 2 ? "OptionPane.errorIcon"
				: type == 1 ? "OptionPane.warningIcon" : "OptionPane.informationIcon");
	}

	public boolean equals(Object o)
	{
		return o instanceof ParsingError && ((ParsingError) o).type == type
				&& String.valueOf(message).equals(String.valueOf(((ParsingError) o).message));
	}

	public int hashCode()
	{
		return String.valueOf(message).hashCode() * 31 + type;
	}
}
