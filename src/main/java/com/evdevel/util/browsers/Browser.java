package com.evdevel.util.browsers;

/**
 * A web browser the user added: a name and the path of its program.
 */
public class Browser
{
	private String name;
	private String path;

	public Browser(String name, String path)
	{
		this.name = name;
		this.path = path;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String toString()
	{
		return name;
	}
}
