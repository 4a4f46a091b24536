package com.evdevel.util.keywordanalyzer;

import java.awt.Color;

/**
 * One phrase of an analysed page section: how often it occurs, its density (share of the
 * section's words that it covers, 0 to 1) and its prominence (100 when it stands at the start of
 * the section, falling towards 0 at its end). An original text entry holds a whole text of the
 * section as it stands (a heading, a link text) instead of a counted phrase. The status is set by
 * KeywordAnalyzerPatterns.compareLists: 0 unchanged, 1 changed, 2 added, 3 removed.
 */
public class AnalysisEntry
{
	public static final Class ENTRY_CLASS = AnalysisEntry.class;

	private String phrase;
	private int count;
	private int occurrences;
	private double density;
	private int prominence;
	private boolean originalText;
	private int status;
	private Color color;

	public AnalysisEntry(String phrase, int count, int occurrences, double density, int prominence,
			boolean originalText)
	{
		this.phrase = phrase;
		this.count = count;
		this.occurrences = occurrences;
		this.density = density;
		this.prominence = prominence;
		this.originalText = originalText;
	}

	public String getPhrase()
	{
		return phrase;
	}

	/** The phrase, as the project's keywords name it. */
	public String getKeyword()
	{
		return phrase;
	}

	/** The number of words of the phrase. */
	public int getCount()
	{
		return count;
	}

	public int getOccurrences()
	{
		return occurrences;
	}

	public double getDensity()
	{
		return density;
	}

	public int getProminence()
	{
		return prominence;
	}

	public boolean isOriginalText()
	{
		return originalText;
	}

	/** A phrase that does not occur in the section. */
	public boolean isUnused()
	{
		return occurrences == 0;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}

	public String toString()
	{
		return phrase;
	}
}
