package com.evdevel.util.addressbook;

/**
 * The address book contact of com.evdevel.util.contacts under the name this package's callers use.
 */
public class AddressBookEntry extends com.evdevel.util.contacts.AddressBookEntry
{
}
