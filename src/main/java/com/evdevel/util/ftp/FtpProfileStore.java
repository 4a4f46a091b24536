package com.evdevel.util.ftp;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import com.evdevel.util.FtpProfile;

/**
 * The FTP profiles of the address book, found by id.
 */
public class FtpProfileStore
{
	private final HashSet profiles = new HashSet();

	public FtpProfileStore()
	{
	}

	public FtpProfileStore(Collection profiles)
	{
		this.profiles.addAll(profiles);
	}

	public void add(FtpProfile profile)
	{
		profiles.add(profile);
	}

	public HashSet getProfiles()
	{
		return profiles;
	}

	public HashSet getFtpProfiles()
	{
		return profiles;
	}

	/** The profile with the id, or null. */
	public FtpProfile getProfile(int id)
	{
		for (Iterator it = profiles.iterator(); it.hasNext();)
		{
			FtpProfile p = (FtpProfile) it.next();
			if (p.getId() == id)
				return p;
		}
		return null;
	}
}
