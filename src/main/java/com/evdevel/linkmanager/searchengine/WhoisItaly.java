package com.evdevel.linkmanager.searchengine;

/**
 * Fills the whois fields for .it domains by querying the nic.it server and reading its dated lines in yyyy-MM-dd form.
 */
public class WhoisItaly extends AbstractWhois {

	private static final String kWhoisServer = "whois.nic.it";

	private static final String kRegDateRegEx = "Created:";
	private static final String kUpdateDateRegEx = "Last Update:";
	private static final String kExpirationDateRegEx = "Expire Date:";

	private static final String kDateFormat = "yyyy-MM-dd";

    private final String[] kDomainExt = {".it"};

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

		// get the dates; the date is read from the start of the value, the time after it is left
		mRegistrationDate = ParseValue (kRegDateRegEx, false, mWhoisInfo);
		mUpdateDate = ParseValue (kUpdateDateRegEx, false, mWhoisInfo);
		mExpirationDate = ParseValue (kExpirationDateRegEx, false, mWhoisInfo);

		mRegistrationDateInteger = ParseDate (kDateFormat, mRegistrationDate.trim());
		mUpdateDateInteger = ParseDate (kDateFormat, mUpdateDate.trim());
		mExpirationDateInteger = ParseDate (kDateFormat, mExpirationDate.trim());
	}

	public String[] GetDomainExtensions ()
	{
	    return kDomainExt;
	}
}
