package com.evdevel.util.keywordanalyzer;

import java.util.ArrayList;

/** A group of the optimization checks (AnalysisItem) of one part of a page. */
public class AnalysisCategory
{
	private String nameKey;
	private ArrayList items = new ArrayList();

	public AnalysisCategory(String nameKey)
	{
		this.nameKey = nameKey;
	}

	public String getNameKey()
	{
		return nameKey;
	}

	public String getName()
	{
		return nameKey;
	}

	public ArrayList getItems()
	{
		return items;
	}

	public void addItem(AnalysisItem item)
	{
		items.add(item);
	}

	/** The points the category's checks earn. */
	public int getScore()
	{
		int score = 0;
		for (int i = 0; i < items.size(); i++)
			score += (int) ((AnalysisItem) items.get(i)).getPoints();
		return score;
	}

	public int getValue()
	{
		return getScore();
	}

	public int getMaxScore()
	{
		int max = 0;
		for (int i = 0; i < items.size(); i++)
			max += ((AnalysisItem) items.get(i)).getMaxPoints();
		return max;
	}
}
