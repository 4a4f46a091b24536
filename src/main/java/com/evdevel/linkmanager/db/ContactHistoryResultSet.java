package com.evdevel.linkmanager.db;

import com.evdevel.resultset.AbstractResultSet;

import java.util.Vector;

/**
 * Collects contact history rows as ContactHistoryEntry objects. Each column is found by a fixed
 * index, and -1 marks a column that is not read.
 */
public class ContactHistoryResultSet extends AbstractResultSet
{
	/**
	 * Constructor.
	 */
	public ContactHistoryResultSet()
	{
		super();
		// Indices default to 0..11 in order and are assigned only here, so every column is read.
		mContactIDColumnIndex = kDefaultContactIDColumnIndex;
		mStatusIDColumnIndex = kDefaultStatusIDColumnIndex;
		mDateColumnIndex = kDefaultDateColumnIndex;
		mTimeColumnIndex = kDefaultTimeColumnIndex;
		mSenderColumnIndex = kDefaultSenderColumnIndex;
		mRecipientColumnIndex = kDefaultRecipientColumnIndex;
		mCCColumnIndex = kDefaultCCColumnIndex;
		mBCCColumnIndex = kDefaultBCCColumnIndex;
		mSubjectColumnIndex = kDefaultSubjectColumnIndex;
		mMessageColumnIndex = kDefaultMessageColumnIndex;
		mRequestSentColumnIndex = kDefaultRequestSentColumnIndex;
		mErrorMessageColumnIndex = kDefaultErrorMessageColumnIndex;
		mContactHistoryEntries = new Vector();
	}
	
	/**
	 * Adds a new row to the result set.
	 * 
	 * @param fieldValues the row that needs to be added
	 * @return	always false
	 */
	protected boolean AddNewRow(String[] fieldValues)
	{	
		// A null in any checked column drops the whole row silently. Only the message and error
		// columns may be null. Integer.valueOf and parseInt throw NumberFormatException on
		// non-numeric text, and it is not caught here.
		Integer contactID = null;
		if ( mContactIDColumnIndex != -1 )
		{
			if ( fieldValues[mContactIDColumnIndex] == null )
			{
				return false;
			}
			contactID = Integer.valueOf(fieldValues[mContactIDColumnIndex]);	
		}
		
		Integer statusID = null;
		if ( mStatusIDColumnIndex != -1 )
		{
			if ( fieldValues[mStatusIDColumnIndex] == null )
			{
				return false;
			}
			statusID = Integer.valueOf(fieldValues[mStatusIDColumnIndex]);
		}
		
		// Date and time stay -1 only when their column index is -1.
		int date = -1;
		if ( mDateColumnIndex != -1 )
		{
			if ( fieldValues[mDateColumnIndex] == null )
			{
				return false;
			}
			date =  Integer.valueOf(fieldValues[mDateColumnIndex]).intValue();	
		}
		
		int time = -1;
		if ( mTimeColumnIndex != -1 )
		{
			if ( fieldValues[mTimeColumnIndex] == null )
			{
				return false;
			}
			time =  Integer.parseInt(fieldValues[mTimeColumnIndex]);
		}
		
		String sender = null;
		if ( mSenderColumnIndex != -1 )
		{
			if ( fieldValues[mSenderColumnIndex] == null )
			{
				return false;
			}
			sender = fieldValues[mSenderColumnIndex];
		}
		
		String recipient = null;
		if ( mRecipientColumnIndex != -1 )
		{
			if ( fieldValues[mRecipientColumnIndex] == null )
			{
				return false;
			}
			recipient = fieldValues[mRecipientColumnIndex];
		}
		
		String cc = null;
		if ( mCCColumnIndex != -1 )
		{
			if ( fieldValues[mCCColumnIndex] == null )
			{
				return false;
			}
			cc = fieldValues[mCCColumnIndex];
		}
		
		String bcc = null;
		if ( mBCCColumnIndex != -1 )
		{
			if ( fieldValues[mBCCColumnIndex] == null )
			{
				return false;
			}
			bcc = fieldValues[mBCCColumnIndex];
		}
		
		String subject = null;
		if ( mSubjectColumnIndex != -1 )
		{
			if ( fieldValues[mSubjectColumnIndex] == null )
			{
				return false;
			}
			subject = fieldValues[mSubjectColumnIndex];
		}
		
		String message = null;
		if ( mMessageColumnIndex != -1 )
		{
			// No null check here, so the entry may carry a null message.
			message = fieldValues[mMessageColumnIndex];
		}
		
		boolean sendComplete = false;
		if ( mRequestSentColumnIndex != -1 )
		{
			if ( fieldValues[mRequestSentColumnIndex] == null )
			{
				return false;
			}
			int tempNumber = Integer.parseInt(fieldValues[mRequestSentColumnIndex]);
			// Only exactly 1 counts as sent. Values such as 0, 2 or -1 all mean not sent.
			sendComplete = (tempNumber == 1) ? true : false;
		}
		
		String error = null;
		if ( mErrorMessageColumnIndex != -1 )
		{
			error = fieldValues[mErrorMessageColumnIndex];
		}
	
		// Rows that come from the database are added as in sync.
		AddHistoryEntryDomain(	
				new TriggerTemplateData(contactID, statusID, date, time, 
										sender, recipient, cc, bcc, 
										subject, message, sendComplete, error),
				true);
		return false;
	}
	
	/**
	 * Adds a change in history to the result set and sets it not in sync with the database.
	 * 
	 * @param entry	the entry to add
	 */
	public void AddHistoryEntryDomain(ContactHistoryEntry entry)
	{
		// An entry added from outside a database load marks the set out of sync.
		AddHistoryEntryDomain(entry, false); // not synchronized
	}
	
	/**
	 * Adds a change in history to the result set with the specified sync flag.
	 * If the sync flag is true then the set is in sync.
	 * 
	 * @param entry	the entry to add
	 * @param inSync	flag specifying if the result set is still in sync
	 * 		with the messages database
	 */
	public void AddHistoryEntryDomain(ContactHistoryEntry entry, boolean inSync)
	{
		// A null entry is ignored and leaves the sync flag untouched.
		if ( entry == null )
		{
			return;
		}
		
		mContactHistoryEntries.add(entry);
		
		// The flag takes the value from the latest add. An in-sync add after an unsynced one
		// therefore sets it back to true.
		if ( mInSync != inSync)
		{
			mInSync = inSync;
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.resultset.AbstractResultSet#GetValues()
	 */
	public Vector GetValues()
	{
		// Returns the stored vector itself, so callers see and affect later changes.
		return mContactHistoryEntries;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.resultset.AbstractResultSet#CleanupAll()
	 */
	public void CleanupAll()
	{
		// Vectors returned earlier keep their old contents. The sync flag is left as it was.
		mContactHistoryEntries = new Vector();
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
		// Each fetched row goes to AddNewRow. Column names and types are ignored.
		return AddNewRow(fieldValues);
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.resultset.AbstractResultSet#ShallowCopy(com.evdevel.resultset.AbstractResultSet)
	 */
	public void ShallowCopy(AbstractResultSet source)
	{
		// A null source or a source of another type leaves this set unchanged.
		if (source == null || !(source instanceof ContactHistoryResultSet))
		{
			return;
		}
		
		ContactHistoryResultSet sourceCHRS = (ContactHistoryResultSet)source;
		
		// A new vector, so later adds to either set stay separate, but the entries themselves are
		// shared. Column indices and the sync flag are not copied.
		mContactHistoryEntries = new Vector(sourceCHRS.mContactHistoryEntries);
	}
	
	/**
	 * Vector of contact history entries.
	 */
	private Vector mContactHistoryEntries;
	
	/**
	 * The col index in the resultset that points to the contact id col.
	 */
	private int 	mContactIDColumnIndex;
	
	/**
	 * The col index in the resultset that points to the status id col.
	 */
	private int 	mStatusIDColumnIndex;
	
	/**
	 * The col index in the resultset that points to the date col
	 */
	private int 	mDateColumnIndex;
	
	/**
	 * The col index in the resultset that points to the time col
	 */
	private int 	mTimeColumnIndex;
	
	/**
	 * The col index in the resultset that points to the sender col
	 */
	private int 	mSenderColumnIndex;
	
	/**
	 * The col index in the resultset that points to the recipient col
	 */
	private int 	mRecipientColumnIndex;
	
	/**
	 * The col index in the resultset that points to the CC col
	 */
	private int 	mCCColumnIndex;
	
	/**
	 * The col index in the resultset that points to the BCC col
	 */
	private int 	mBCCColumnIndex;
	
	/**
	 * The col index in the resultset that points to the subject col
	 */
	private int 	mSubjectColumnIndex;
	
	/**
	 * The col index in the resultset that points to the message col
	 */
	private int 	mMessageColumnIndex;
	
	/**
	 * The col index in the resultset that points to the request send col
	 */
	private int 	mRequestSentColumnIndex;
	
	/**
	 * Th col index in the resultset that points to the error message col
	 */
	private int		mErrorMessageColumnIndex;
	
	/**
	 * The default contact id position in the resultset
	 */
	private static final int kDefaultContactIDColumnIndex = 0;
	
	/**
	 * The default status id position in the resultset
	 */
	private static final int kDefaultStatusIDColumnIndex = 1;
	
	/**
	 * The default date position in the resultset
	 */
	private static final int kDefaultDateColumnIndex = 2;
	
	/**
	 * The default time position in the resultset
	 */
	private static final int kDefaultTimeColumnIndex = 3;
	
	/**
	 * The default sender position in the resultset
	 */
	private static final int kDefaultSenderColumnIndex = 4;
	
	/**
	 * The default recipient position in the resultset
	 */
	private static final int kDefaultRecipientColumnIndex = 5;
	
	/**
	 * The default CC position in the resultset
	 */
	private static final int kDefaultCCColumnIndex	 = 6;
		
	/**
	 * The default BCC position in the resultset
	 */
	private static final int kDefaultBCCColumnIndex = 7;
	
	/**
	 * The defaul subject position in the resultset
	 */
	private static final int kDefaultSubjectColumnIndex	 = 8;
	
	/**
	 * The default message position in the resultset
	 */
	private static final int kDefaultMessageColumnIndex	 = 9;
	
	/**
	 * The default request send position in the resultset
	 */
	private static final int kDefaultRequestSentColumnIndex	 = 10;
	
	/**
	 * The default error message position in the resultset
	 */
	private static final int kDefaultErrorMessageColumnIndex	 = 11;
	
	/**
	 * Seriable UID.
	 */
	public final static long serialVersionUID = 1111111;
}
