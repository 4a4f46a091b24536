package com.evdevel.project;

/**
 * A client of the project: a name and an e-mail address (a row of its ClientEmails table). Lists
 * show it as "name &lt;email&gt;".
 */
public class EmailContact
{
	private final String name;
	private final String email;

	public EmailContact(String name, String email)
	{
		this.name = name == null ? "" : name;
		this.email = email == null ? "" : email;
	}

	public String getName()
	{
		return name;
	}

	public String getEmail()
	{
		return email;
	}

	public String getAddress()
	{
		return email;
	}

	@Override
	public String toString()
	{
		return name.length() == 0 ? email : name + " <" + email + ">";
	}
}
