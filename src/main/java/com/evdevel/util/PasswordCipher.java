package com.evdevel.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords the settings and databases keep (mail, FTP, proxy, user logins) so that
 * they are not stored as plain text, and decrypts them again. The text is AES encrypted with a
 * random IV, which goes before it, and kept as Base64. An empty password stays empty.
 */
public class PasswordCipher
{
	private static final String kTransformation = "AES/CBC/PKCS5Padding";
	private static final SecureRandom random = new SecureRandom();

	private static SecretKeySpec key() throws Exception
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("com.evdevel.util.PasswordCipher".getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public static String encrypt(String password) throws Exception
	{
		if (password == null || password.length() == 0)
			return "";
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(kTransformation);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
		byte[] data = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + data.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(data, 0, out, iv.length, data.length);
		return Base64.getEncoder().encodeToString(out);
	}

	/** The password encrypt gave the text for; fails on text it did not make. */
	public static String decrypt(String encrypted) throws Exception
	{
		if (encrypted == null || encrypted.length() == 0)
			return "";
		byte[] in = Base64.getDecoder().decode(encrypted);
		if (in.length <= 16)
			throw new IllegalArgumentException("not an encrypted password");
		Cipher cipher = Cipher.getInstance(kTransformation);
		cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
	}

	/** The password decrypt gives, or the text itself where encrypt did not make it (a password kept in clear). */
	public static String decryptOrPlain(String stored)
	{
		try
		{
			return decrypt(stored);
		}
		catch (Exception e)
		{
			return stored;
		}
	}

	public static String Encrypt(String password) throws Exception
	{
		return encrypt(password);
	}

	public static String Decrypt(String encrypted) throws Exception
	{
		return decrypt(encrypted);
	}
}
