/*
 * Keeps contacts in one list that the constructors fill and add appends to; getEntries returns
 * that same list, not a copy.
 */
package com.evdevel.util.mail;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The contacts of the address book.
 */
public class AddressBookStore
{
	private final ArrayList entries = new ArrayList();

	public AddressBookStore()
	{
	}

	public AddressBookStore(Collection entries)
	{
		this.entries.addAll(entries);
	}

	public void add(com.evdevel.util.contacts.AddressBookEntry entry)
	{
		entries.add(entry);
	}

	public ArrayList getEntries()
	{
		return entries;
	}
}
