package com.evdevel.util.email;

import com.evdevel.util.addressbook.AddressBookEntry;

/**
 * The e-mail recipient of com.evdevel.util.mail under the name this package's callers use, with
 * the address book contacts of com.evdevel.util.addressbook.
 */
public class EmailRecipient extends com.evdevel.util.mail.EmailRecipient
{
	public static final EmailRecipient NO_RECIPIENT = new EmailRecipient(null, "To");
	public static final EmailRecipient ADDITIONAL_RECIPIENT = new EmailRecipient(null, "To");

	public EmailRecipient(AddressBookEntry entry, String recipientType)
	{
		super(entry, recipientType);
	}

	public AddressBookEntry getEntry()
	{
		return (AddressBookEntry) super.getEntry();
	}

	public AddressBookEntry getContact()
	{
		return getEntry();
	}
}
