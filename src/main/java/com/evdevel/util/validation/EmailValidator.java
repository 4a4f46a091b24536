package com.evdevel.util.validation;

import java.util.regex.Pattern;

/**
 * Checks the form of e-mail addresses: local part, "@", and a domain with a dot.
 */
public class EmailValidator
{
	private static final Pattern kEmail = Pattern.compile("[\\w!#$%&'*+/=?^`{|}~-]+(\\.[\\w!#$%&'*+/=?^`{|}~-]+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}");

	public static boolean isValid(String address)
	{
		return address != null && kEmail.matcher(address.trim()).matches();
	}

	public static boolean isValidEmail(String address)
	{
		return isValid(address);
	}
}
