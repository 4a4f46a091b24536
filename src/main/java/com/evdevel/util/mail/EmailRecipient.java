package com.evdevel.util.mail;

import com.evdevel.util.contacts.AddressBookEntry;

/**
 * A contact an e-mail goes to, with the kind of recipient ("To", "Cc" or "Bcc", as
 * javax.mail.Message.RecipientType names them). A recipient without a contact stands for the
 * addresses typed by hand.
 */
public class EmailRecipient
{
	/** The placeholder row of lists with no recipient; compared by identity. */
	public static final EmailRecipient NO_RECIPIENT = new EmailRecipient(null, "To");
	/** The row for the addresses typed by hand; compared by identity. */
	public static final EmailRecipient ADDITIONAL_RECIPIENT = new EmailRecipient(null, "To");

	private final AddressBookEntry entry;
	private String recipientType;

	public EmailRecipient(AddressBookEntry entry, String recipientType)
	{
		this.entry = entry;
		this.recipientType = recipientType;
	}

	public AddressBookEntry getEntry()
	{
		return entry;
	}

	public AddressBookEntry getContact()
	{
		return entry;
	}

	/** The e-mail address, null without a contact. */
	public String getAddress()
	{
		return entry == null ? null : entry.getEmail();
	}

	public String getRecipientType()
	{
		return recipientType;
	}

	public void setRecipientType(String recipientType)
	{
		this.recipientType = recipientType;
	}

	public String toString()
	{
		return entry == null ? "" : entry.toString();
	}
}
