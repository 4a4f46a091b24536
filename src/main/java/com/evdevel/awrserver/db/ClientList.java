package com.evdevel.awrserver.db;

import java.util.Vector;

/**
 * Formats the connected clients that the project status answers carry.
 */
final class ClientList
{
	private ClientList()
	{
	}

	static String format(Vector clients)
	{
		if (clients == null || clients.size() == 0)
			return null;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < clients.size(); i++)
		{
			if (i > 0)
				buffer.append('\n');
			buffer.append(clients.get(i));
		}
		return buffer.toString();
	}
}
