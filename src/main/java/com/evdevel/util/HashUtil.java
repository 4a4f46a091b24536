package com.evdevel.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes of texts.
 */
public class HashUtil
{
	/** The MD5 of the UTF-8 text, as 32 lower-case hex digits. */
	public static String md5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digest.length; i++)
			sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
		return sb.toString();
	}
}
