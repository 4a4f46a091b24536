package com.evdevel.util;

/**
 * Splits a text at a separator one piece at a time; remainder gives what is left unsplit.
 */
public class Tokenizer
{
	private final String text;
	private final String separator;
	private int position;

	public Tokenizer(String text, String separator)
	{
		this.text = text;
		this.separator = separator;
	}

	public boolean hasMoreTokens()
	{
		return position <= text.length();
	}

	/** The text up to the next separator; the rest of the text when there is none. */
	public String nextToken()
	{
		if (position > text.length())
			throw new java.util.NoSuchElementException();
		int end = text.indexOf(separator, position);
		String token;
		if (end == -1)
		{
			token = text.substring(position);
			position = text.length() + 1;
		}
		else
		{
			token = text.substring(position, end);
			position = end + separator.length();
		}
		return token;
	}

	/** Everything not taken yet, separators included. */
	public String remainder()
	{
		return position > text.length() ? "" : text.substring(position);
	}
}
