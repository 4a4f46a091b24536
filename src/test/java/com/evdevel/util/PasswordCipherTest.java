/*
 * Checks that PasswordCipher.decrypt returns exactly what encrypt gave it, that the plain text
 * does not show in the stored form, and that decrypt throws on input that encrypt did not produce.
 */
package com.evdevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The stored mail, FTP and proxy passwords are kept encrypted and read back.
 */
public class PasswordCipherTest
{
	@Test
	public void passwordsComeBack() throws Exception
	{
		String stored = PasswordCipher.encrypt("s3cret p\u00e4ss");
		assertFalse(stored.contains("s3cret"));
		assertEquals("s3cret p\u00e4ss", PasswordCipher.decrypt(stored));
		assertEquals("", PasswordCipher.decrypt(PasswordCipher.encrypt("")));
	}

	@Test(expected = Exception.class)
	public void textThatWasNotEncryptedIsRefused() throws Exception
	{
		PasswordCipher.decrypt("cGvotP3fvIB1aECcx8DbJP4tbshhrLXh");
	}
}
