package com.evdevel.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A named group of proxies in the proxy manager.
 */
public class ProxiesCategory
{
	private int id;
	private String name;
	private final ArrayList proxies = new ArrayList();

	public ProxiesCategory(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** The ProxySettings of the group. */
	public ArrayList getProxies()
	{
		return proxies;
	}

	public void addProxy(ProxySettings proxy)
	{
		proxies.add(proxy);
	}

	public void addProxies(Collection list)
	{
		proxies.addAll(list);
	}

	public void removeProxy(ProxySettings proxy)
	{
		proxies.remove(proxy);
	}

	public String toString()
	{
		return name;
	}
}
