package com.evdevel.keywordanalyzer.overview;

/**
 * A cell of the keyword optimization overview: a text (a row title, a not-available mark), or a
 * score with the value it was given for (the item's value, null for totals and categories).
 */
public class OverviewCell
{
	private Object score;
	private String value;

	public OverviewCell(Object text)
	{
		this(text, null);
	}

	public OverviewCell(Object score, String value)
	{
		this.score = score;
		this.value = value;
	}

	public Object getScore()
	{
		return score;
	}

	public String getValue()
	{
		return value;
	}

	/** The score, or in value mode the value where the cell has one. */
	public Object get(boolean scoreMode)
	{
		return scoreMode || value == null ? score : value;
	}

	public String toString()
	{
		return String.valueOf(score);
	}
}
