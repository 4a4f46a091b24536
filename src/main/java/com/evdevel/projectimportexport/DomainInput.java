package com.evdevel.projectimportexport;

import java.awt.Color;
import java.util.ArrayList;

/**
 * A domain input of a project (type 1) with its display colour, pages and aliases, as the
 * project XML holds it.
 */
public class DomainInput
{
	private final String domain;
	private final Color color;
	private final ArrayList pages = new ArrayList();
	private final ArrayList aliases = new ArrayList();

	public DomainInput(String domain, Color color)
	{
		this.domain = domain;
		this.color = color;
	}

	public String getDomain()
	{
		return domain;
	}

	public Color getColor()
	{
		return color;
	}

	public ArrayList getPages()
	{
		return pages;
	}

	public void addPage(String page)
	{
		pages.add(page);
	}

	public ArrayList getAliases()
	{
		return aliases;
	}

	public void addAlias(String alias)
	{
		aliases.add(alias);
	}
}
