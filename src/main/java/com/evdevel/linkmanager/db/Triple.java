/*
 * Holds a text, a number and a suffix, set once by the constructor and only read afterwards
 * through getters.
 */
package com.evdevel.linkmanager.db;

public class Triple
{
	private String text;
	private int number;
	private String suffix;
	
	public Triple(String text, int number, String suffix)
	{
		this.text = text;
		this.number = number;
		this.suffix = suffix;
	}

	public String getText()
	{
		return text;
	}

	public int getNumber()
	{
		return number;
	}
	
	public String getSuffix() 
	{
	    return suffix;
	}
}
