package com.evdevel.util;

import java.nio.charset.Charset;

/**
 * The names of the character encodings the Java runtime supports.
 */
public class Charsets
{
	public static String[] names()
	{
		return Charset.availableCharsets().keySet().toArray(new String[0]);
	}

	public static String[] getEncodingNames()
	{
		return names();
	}
}
