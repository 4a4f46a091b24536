package com.evdevel.linkmanager.db;

import java.io.Serializable;

/**
 * Represents a checked broken link status.
 */
public class BrokenLinkStatus implements Serializable
{
	/**
	 * Constructor.
	 * 
	 * @param url	the string representation of the url
	 * @param status	the status of the url
	 */
	public BrokenLinkStatus(String url, Boolean status)
	{
		// The Boolean overload accepts null, and GetStatus then returns null.
		mURL = url;
		mStatus = status;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param url	the string representation of the url
	 * @param status	the status of the url
	 */
	public BrokenLinkStatus(String url, boolean status)
	{
		// Boxes the primitive, so the status is never null when this overload is used.
		this(url, Boolean.valueOf(status));
	}
	
	/**
	 * Get the string representation of the url
	 * 
	 * @return	the url of the link
	 */
	public String GetURL()
	{
		return mURL;
	}
	
	/**
	 * Get the status of the checked link
	 * 
	 * @return	the status
	 */
	public Boolean GetStatus()
	{
		return mStatus;
	}
	
	/**
	 * Set the final URL of the checked link.
	 * 
	 * @param url	the target url
	 */
	public void SetTargetURL(String url)
	{
		// The target URL stays null until this is called.
		mTargetURL = url;
	}
	
	/**
	 * Returns the target url if one was set.
	 * 
	 * @return	the final target url
	 */
	public String GetTargetURL()
	{
		return mTargetURL;
	}
	
	/**
	 * The status of the url.
	 */
	private Boolean mStatus;
	
	/**
	 * The url of the link
	 */
	private String mURL;
	
	/**
	 * The final url of the link
	 */
	private String mTargetURL;
	
	/**
	 * Required by the serializable interface
	 */
	public final static long serialVersionUID = 1111111;
}
