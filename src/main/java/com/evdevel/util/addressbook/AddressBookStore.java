package com.evdevel.util.addressbook;

import java.util.Collection;

/**
 * The address book of com.evdevel.util.mail under the name this package's callers use.
 */
public class AddressBookStore extends com.evdevel.util.mail.AddressBookStore
{
	public AddressBookStore()
	{
	}

	public AddressBookStore(Collection entries)
	{
		super(entries);
	}
}
