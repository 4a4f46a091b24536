package com.evdevel.linkmanager.searchengine;

/**
 * Fills the whois fields for UK domains by querying the nic.uk server and reading its dated lines
 * in dd-MMM-yyyy form.
 */
public class WhoisUK extends AbstractWhois {

	private static final String kWhoisServer = "whois.nic.uk";

	private static final String kRegDateRegEx = "Registered on:";
	private static final String kUpdateDateRegEx = "Last updated:";
	private static final String kExpirationDateRegEx = "Renewal date:";
	
	private static final String kDateFormat = "dd-MMM-yyyy";

    private final String[] kDomainExt = {".co.uk", ".uk"};

	public void Parse (String url)
	{
		// Reset every result from an earlier call so no value carries over to the next domain.
		mWhoisInfo = null;
		mRegistrationDate = null;
		mUpdateDate = null;
		mExpirationDate = null;
		mContacts = null;
		
		// remove "www." from the beginning
		if (url.startsWith("www."))
			url = url.substring("www.".length());
		
		// get the whois info
		mWhoisInfo = GetWhois (kWhoisServer, url);
		
		// get registration date
		mRegistrationDate = ParseValue (kRegDateRegEx, false, mWhoisInfo);
		// A "before ..." value cannot be read as dd-MMM-yyyy, so a fixed date in that form stands
		// in before ParseDate runs.
		if (mRegistrationDate.startsWith("before"))
		{
			mRegistrationDate = "01-Aug-1996";
		}
		
		// get update date
		mUpdateDate = ParseValue (kUpdateDateRegEx, false, mWhoisInfo);

		// get expiration date
		mExpirationDate = ParseValue (kExpirationDateRegEx, false, mWhoisInfo);
		
		// convert registration date to an integer
		mRegistrationDateInteger = ParseDate (kDateFormat, mRegistrationDate.trim());
		
		// convert update date to an integer
		mUpdateDateInteger = ParseDate (kDateFormat, mUpdateDate.trim());
		
		// convert expiration date to an integer
		mExpirationDateInteger = ParseDate (kDateFormat, mExpirationDate.trim());
	}

	public String[] GetDomainExtensions ()
	{
	    return kDomainExt;
	}
}
