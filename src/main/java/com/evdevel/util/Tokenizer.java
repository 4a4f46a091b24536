package com.evdevel.util;

/**
 * Splits a text at a separator one piece at a time from its end, so that the first pieces may
 * hold the separator: "My-Project-100-0-100" gives 100, 0, 100 and leaves "My-Project" as the
 * remainder. (A backup's name is &lt;project&gt;-&lt;day&gt;-&lt;first day&gt;-&lt;last day&gt;.)
 */
public class Tokenizer
{
	private final String text;
	private final String separator;
	/** The end (exclusive) of what is not taken yet; -1 once everything is taken. */
	private int end;

	public Tokenizer(String text, String separator)
	{
		this.text = text;
		this.separator = separator;
		this.end = text.length();
	}

	public boolean hasMoreTokens()
	{
		return end >= 0;
	}

	/** The text after the last separator not taken yet; the rest of the text when there is none. */
	public String nextToken()
	{
		if (end < 0)
			throw new java.util.NoSuchElementException();
		int start = text.lastIndexOf(separator, end - separator.length());
		String token;
		if (start == -1 || end - separator.length() < 0)
		{
			token = text.substring(0, end);
			end = -1;
		}
		else
		{
			token = text.substring(start + separator.length(), end);
			end = start;
		}
		return token;
	}

	/** Everything not taken yet, separators included. */
	public String remainder()
	{
		return end < 0 ? "" : text.substring(0, end);
	}
}
