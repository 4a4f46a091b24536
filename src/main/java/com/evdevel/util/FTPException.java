package com.evdevel.util;

import java.util.ResourceBundle;

/**
 * A failed FTP or SFTP operation, with the server's reply when there was one.
 */
public class FTPException extends Exception
{
	public FTPException(String reply)
	{
		super(reply);
	}

	public FTPException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}

	/** The failure as shown to the user. */
	public String GetMessage(ResourceBundle bundle)
	{
		String detail = getMessage() == null ? "" : getMessage().trim();
		return Message.Arg(bundle, "ftp.error", detail);
	}
}
