package com.evdevel.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the texts of the program in a resource bundle. With arguments the text is a
 * MessageFormat pattern whose {0}, {1}, ... are replaced by them; without arguments it is
 * returned as it stands. A key the bundle does not hold (or a missing bundle) gives the key.
 */
public class Message
{
	public static String Arg(ResourceBundle bundle, String key, Object... args)
	{
		String text;
		if (bundle == null)
			return key;
		try
		{
			text = bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
		if (args == null || args.length == 0)
			return text;
		return MessageFormat.format(text, args);
	}
}
