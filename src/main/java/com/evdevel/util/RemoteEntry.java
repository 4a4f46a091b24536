/*
 * Holds the name, folder flag and size of one remote entry, fixed once built; an SFTP listing
 * entry supplies them from its file name and attributes.
 */
package com.evdevel.util;

import com.jcraft.jsch.ChannelSftp;

/**
 * A file or folder listed on a remote server.
 */
public class RemoteEntry
{
	private final String name;
	private final boolean directory;
	private final long size;

	public RemoteEntry(String name, boolean directory, long size)
	{
		this.name = name;
		this.directory = directory;
		this.size = size;
	}

	public RemoteEntry(ChannelSftp.LsEntry entry)
	{
		this(entry.getFilename(), entry.getAttrs().isDir(), entry.getAttrs().getSize());
	}

	public String getName()
	{
		return name;
	}

	public boolean isDirectory()
	{
		return directory;
	}

	public long getSize()
	{
		return size;
	}

	/**
	 * The name alone, so a list of entries shows file names.
	 */
	public String toString()
	{
		return name;
	}
}
