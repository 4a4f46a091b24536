package com.evdevel.linkmanager.db;

import com.evdevel.resultset.AbstractResultSet;

import java.util.Vector;

/**
 *  Represents the row structure in the e-mail contact database table.
 */
public class EmailContactResultSet extends AbstractResultSet 
{
	/**
	 * Default constructor
	 */
	public EmailContactResultSet() 
	{
		super();
		mContactIDColumnIndex = kDefaultContactIDColumnIndex;
		mEmailColumnIndex = kDefaultEmailColumnIndex;
		mFirstNameColumnIndex = kDefaultFirstNameColumnIndex;
		mLastNameColumnIndex = kDefaultLastNameColumnIndex;
		mPhoneColumnIndex = kDefaultPhoneColumnIndex;
		mEmailContacts = new Vector();
	}
	
	/**
	 * Copy constructor.
	 * 
	 * @param source	the source object
	 */
	public EmailContactResultSet(EmailContactResultSet source)
	{
		// mContactIDColumnIndex is not copied and keeps the int default 0, which equals
		// kDefaultContactIDColumnIndex.
		mEmailColumnIndex = source.mEmailColumnIndex;
		mFirstNameColumnIndex = source.mFirstNameColumnIndex;
		mLastNameColumnIndex = source.mLastNameColumnIndex;
		mPhoneColumnIndex = source.mPhoneColumnIndex;
		// A null source list becomes an empty vector. The contacts themselves are shared with the
		// source.
		mEmailContacts = (source.mEmailContacts == null) ? new Vector() :
							new Vector(source.mEmailContacts);
		mInSync = source.mInSync;
	}
	
	/**
	 * This method adds a new row to the result set based on	the values the resultset 
	 * has for the columns.
	 * 
	 * @param fieldValues the row that needs to be added
	 * @return	always false
	 */
	protected boolean AddNewRow(String[] fieldValues)
	{
		// Any loaded row marks the set in sync, even one dropped below for a null column.
		if ( mInSync == false )
		{
			mInSync = true;
		}
		
		Integer contactID = null;
		if ( mContactIDColumnIndex != -1 )
		{
			// A null in any checked column drops the row silently. A non-numeric ID throws
			// NumberFormatException.
			if ( fieldValues[mContactIDColumnIndex] == null )
			{
				return false;
			}
			contactID = Integer.valueOf(fieldValues[mContactIDColumnIndex]);	
		}
		
		String email = null;
		if ( mEmailColumnIndex !=  -1 )
		{
			if ( fieldValues[mEmailColumnIndex] == null )
			{
				return false;
			}
			email = fieldValues[mEmailColumnIndex];
		}
		
		String firstName = null;
		if ( mFirstNameColumnIndex !=  -1 )
		{
			if ( fieldValues[mFirstNameColumnIndex] == null )
			{
				return false;
			}
			firstName = fieldValues[mFirstNameColumnIndex];
		}
		
		String lastName  = null;
		if ( mLastNameColumnIndex !=  -1 )
		{
			if ( fieldValues[mLastNameColumnIndex] == null )
			{
				return false;
			}
			lastName = fieldValues[mLastNameColumnIndex];	
		}
		
		String phone = null;
		if ( mPhoneColumnIndex !=  -1 )
		{
			if ( fieldValues[mPhoneColumnIndex] == null)
			{
				return false;
			}
			phone = fieldValues[mPhoneColumnIndex];
		}
	    // Loaded rows skip the duplicate check that AddContactEmail applies.
	    mEmailContacts.add(new EmailContact(contactID, firstName, lastName, email, phone));
	    return false;
	}
	
	/**
	 * Adds new e-mail contact to the list of contact. If the e-mail contact is already
	 * added nothing is done.
	 * 
	 * @param eMailContact  the contact to be added
	 */
	public void AddContactEmail(EmailContact eMailContact)
	{
		if (eMailContact == null)
		{
			return;
		}
		
		// Duplicates are judged by EmailContact.equals. Only an actual addition marks the set out
		// of sync.
		if ( !this.mEmailContacts.contains(eMailContact) )
		{
			this.mEmailContacts.add(eMailContact);	
			mInSync = false;
		}
	}
	
	/**
	 * Updates the specified e-mail contact e-mail.
	 * 
	 * @param eMailContact	the updated contact
	 */
	public void UpdateContactEmail(EmailContact eMailContact)
	{
		if (eMailContact == null)
		{
			return;
		}
		
		// The stored contact is found by equals, and only its description is updated. Other fields
		// of the argument are ignored.
		int index = this.mEmailContacts.indexOf(eMailContact);
		if (index == -1)
		{
			return;
		}
		
		EmailContact oldValue = (EmailContact)mEmailContacts.get(index);
		if ( !oldValue.getDescription().equals(eMailContact.getDescription()) )
		{
			oldValue.setDescription(eMailContact.getDescription());
			mInSync = false;
		}
	}
	
	/**
	 * Sets the specified e-mail contact e-mail at the specified index.
	 * 
	 * @param index	the index of the e-mail contact
	 * @param eMailContact	the updated contact
	 */
	public void SetContactEmailAt(int index, EmailContact eMailContact)
	{
		if ( eMailContact == null )
			return;
		
		// An out-of-range index is ignored silently.
		if ( !(index >= 0 && index < mEmailContacts.size()) )
			return;
		
		EmailContact oldValue = (EmailContact)mEmailContacts.get(index);
		// Replaces the contact when it is unequal or its description differs. An identical contact
		// leaves the sync flag alone.
		if ( !oldValue.equals(eMailContact) ||
			 !(oldValue.getDescription().equals(eMailContact.getDescription())) )
		{
			mEmailContacts.set(index, eMailContact);
			mInSync = false;
		}
	}
	
	/**
	 * Deletes the specified e-mail contact e-mail.
	 * 
	 * @param index the index of the contact to delete
	 */
	public void DeleteContactEmail(int index)
	{
		if ( !(index >= 0 && index < mEmailContacts.size()) )
		{
			return;
		}
		
		EmailContact eMailContact = (EmailContact)mEmailContacts.remove(index);
		// The flag is cleared only if the removed element was non-null.
		if (eMailContact != null)
		{
			mInSync = false;
		}
	}
	
	/**
	 * Checks if the e-mail contact set contains the specified e-mail address.
	 * 
	 * @param eMailContact	the contact to search
	 * @return true if the contact is found
	 */
	public boolean ContainsContactEmail(EmailContact eMailContact)
	{
		if ( eMailContact == null )
			return false;
		
		return this.mEmailContacts.contains(eMailContact);
	}
	
	/**
	 * Gets the index of the specified e-mail contact.
	 * 
	 * @param contact	the contact to get the index of
	 * @return the index of the contact or -1 if there is no such contact
	 */
	public int GetContactEmailIndex(EmailContact contact)
	{
		if (contact == null)
		{
			return -1;
		}
		
		return this.mEmailContacts.indexOf(contact);
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.resultset.AbstractResultSet#GetValues()
	 */
	public Vector GetValues()
	{
		// Returns the stored vector itself, not a copy.
		return mEmailContacts;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.resultset.AbstractResultSet#CleanupAll()
	 */
	public void CleanupAll()
	{
		// Clearing marks the set out of sync, unlike in ContactHistoryResultSet.
		mEmailContacts = new Vector();
		mInSync = false;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.resultset.AbstractResultSet#columns(java.lang.String[])
	 */
	public void columns(String[] sa)
	{
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.resultset.AbstractResultSet#types(java.lang.String[])
	 */
	public void types(String[] sa)
	{
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.resultset.AbstractResultSet#newrow(java.lang.String[])
	 */
	public boolean newrow(String[] fieldValues)
	{
		return AddNewRow(fieldValues);
	}
	
	
	/* (non-Javadoc)
	 * @see com.evdevel.resultset.AbstractResultSet#ShallowCopy(com.evdevel.resultset.AbstractResultSet)
	 */
	public void ShallowCopy(AbstractResultSet source)
     {
     	if ( source == null || !(source instanceof EmailContactResultSet))
     	{
     		return;
     	}
         
     	EmailContactResultSet sourceECRS = (EmailContactResultSet)source;
     	// Copies the contact list into a new vector and takes the source's sync flag. Column
     	// indices are not copied.
     	this.mEmailContacts	= new Vector(sourceECRS.mEmailContacts);
     	this.mInSync = sourceECRS.mInSync;
     }
	
	/**
	 * The col index in the resultset that points to the contact id col.
	 */
	private int mContactIDColumnIndex;
	
	/**
	 * The col index in the resultset that points to the e-mail col.
	 */
	private int mEmailColumnIndex;
	
	/**
	 * The col index in the resultset that points to the first name col.
	 */
	private int mFirstNameColumnIndex;
	
	/**
	 * The col index in the resultset that points to the last name col.
	 */
	private int mLastNameColumnIndex;
	
	/**
	 * The col index in the resultset that points to the phone col.
	 */
	private int mPhoneColumnIndex;
	
	/**
	 * The default e-mail contact id position in the resultset.
	 */
	private static final int kDefaultContactIDColumnIndex = 0;
	
	/**
	 * The default e-mail position in the result set.
	 */
	private static final int kDefaultEmailColumnIndex  = 1;
	
	/**
	 * The default first name position in the result set.
	 */
	private static final int kDefaultFirstNameColumnIndex  = 2;
	
	/**
	 * The default last name position in the result set.
	 */
	private static final int kDefaultLastNameColumnIndex  = 3;
	
	/**
	 * The default phone position in the result set
	 */
	private static final int kDefaultPhoneColumnIndex  = 4;
	
	/**
	 * Contains the ordered e-mail contacts.
	 */
	private Vector mEmailContacts;
	
	/**
	 * Serialize UID.
	 */
	public final static long serialVersionUID = 1111111;
}
