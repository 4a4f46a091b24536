package com.evdevel.util.keywordanalyzer;

/**
 * One check of a page's optimization for a keyword. Its value is a number kept as text (a count,
 * a length, a percentage), as the database stores it; the check is passed, and earns all its
 * points, when the value lies between the item's minimum and maximum. The message keys of the
 * title, description and advice are the item's key with ".title", ".desc" and ".advice"; the
 * value is their argument.
 */
public class AnalysisItem
{
	private String key;
	private int type;
	private int maxPoints;
	private double min;
	private double max;
	private String value = "";

	/**
	 * @param key the key of the item, under which its value is stored
	 * @param type the index of the item's category
	 */
	public AnalysisItem(String key, int type, int maxPoints, double min, double max)
	{
		this.key = key;
		this.type = type;
		this.maxPoints = maxPoints;
		this.min = min;
		this.max = max;
	}

	public String getKey()
	{
		return key;
	}

	/** The message key of the item's name. */
	public String getName()
	{
		return getTitleKey();
	}

	public int getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value == null ? "" : value;
	}

	public boolean isPassed()
	{
		try
		{
			double v = Double.parseDouble(value);
			return v >= min && v <= max;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	public int getMaxPoints()
	{
		return maxPoints;
	}

	public double getPoints()
	{
		return isPassed() ? maxPoints : 0;
	}

	public double getScore()
	{
		return getPoints();
	}

	/** The value, as the overview shows it beside the score. */
	public String getDescription()
	{
		return value;
	}

	public String getTitleKey()
	{
		return key + ".title";
	}

	public String getDescriptionKey()
	{
		return key + ".desc";
	}

	public String getAdviceKey()
	{
		return key + ".advice";
	}

	public Object[] getMessageArgs()
	{
		return new Object[] {value};
	}
}
