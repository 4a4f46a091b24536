package com.evdevel.util.contacts;

/**
 * A contact of the address book: first and last name and e-mail address.
 */
public class AddressBookEntry
{
	private int id = -1;
	private String firstName = "";
	private String lastName = "";
	private String email = "";

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName == null ? "" : firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName == null ? "" : lastName;
	}

	/** First and last name. */
	public String getName()
	{
		return (firstName + " " + lastName).trim();
	}

	/** Sets the name; the first word is the first name, the rest the last name. */
	public void setName(String name)
	{
		String n = name == null ? "" : name.trim();
		int space = n.indexOf(' ');
		setFirstName(space == -1 ? n : n.substring(0, space));
		setLastName(space == -1 ? "" : n.substring(space + 1).trim());
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email == null ? "" : email.trim();
	}

	public String getAddress()
	{
		return email;
	}

	public void setAddress(String address)
	{
		setEmail(address);
	}

	/** "first last <email>", or the address alone when there is no name. */
	public String toString()
	{
		String name = getName();
		return name.length() == 0 ? email : name + " <" + email + ">";
	}
}
