/*
 * Holds one server configuration's host, port, log file level and rule strings, with a copy
 * constructor and value equality so two snapshots of the settings can be compared field by field.
 */
package com.evdevel.awrserver.server;

import java.util.Vector;

/**
 * The values of the server configuration file: host, port, log file level and the address rules.
 */
class ServerSettings
{
	private String host;
	private int port;
	private String logFileLevel;
	private Vector ruleStrings;

	ServerSettings(String host, int port, String logFileLevel, Vector ruleStrings)
	{
		this.host = host;
		this.port = port;
		this.logFileLevel = logFileLevel;
		this.ruleStrings = ruleStrings;
	}

	ServerSettings(ServerSettings other)
	{
		// The rules are copied into a new Vector, so adding a rule to the copy leaves the
		// original's list unchanged.
		this(other.host, other.port, other.logFileLevel, new Vector(other.ruleStrings));
	}

	/**
	 * A configuration is active once it names a host and a valid port.
	 */
	boolean isActive()
	{
		// Ports 1 through 65535 pass; port 0 or 70000 leaves the settings inactive even when a
		// host is set.
		return host != null && port > 0 && port <= 65535;
	}

	String getHost()
	{
		return host;
	}

	void setHost(String host)
	{
		this.host = host;
	}

	int getPort()
	{
		return port;
	}

	void setPort(int port)
	{
		this.port = port;
	}

	String getLogFileLevel()
	{
		return logFileLevel;
	}

	void setLogFileLevel(String logFileLevel)
	{
		this.logFileLevel = logFileLevel;
	}

	Vector getRuleStrings()
	{
		return ruleStrings;
	}

	void setRuleStrings(Vector ruleStrings)
	{
		this.ruleStrings = ruleStrings;
	}

	void addRule(String rule)
	{
		ruleStrings.add(rule);
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof ServerSettings))
			return false;
		ServerSettings other = (ServerSettings) o;
		return port == other.port && equal(host, other.host) && equal(logFileLevel, other.logFileLevel)
			&& equal(ruleStrings, other.ruleStrings);
	}

	/**
	 * Hashing on the port alone keeps equal settings at equal hashes, since equals requires equal
	 * ports.
	 */
	public int hashCode()
	{
		return port;
	}

	private static boolean equal(Object a, Object b)
	{
		// Null-safe comparison: two nulls count as equal.
		return a == null ? b == null : a.equals(b);
	}
}
