package com.evdevel.util;

/**
 * Escapes text for a quoted SQL string literal: each single quote is doubled.
 */
public class SqlEscaper
{
	public static String escape(String text)
	{
		return text == null ? null : text.replace("'", "''");
	}
}
