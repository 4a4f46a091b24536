package com.evdevel.linkmanager.searchengine;

/**
 * Fills the whois fields for .fr domains by querying the AFNIC server and reading its dated lines in yyyy-MM-dd form.
 */
public class WhoisFrance extends AbstractWhois {

	private static final String kWhoisServer = "whois.nic.fr";

	private static final String kRegDateRegEx = "created:";
	private static final String kUpdateDateRegEx = "last-update:";
	private static final String kExpirationDateRegEx = "Expiry Date:";

	private static final String kDateFormat = "yyyy-MM-dd";

    private final String[] kDomainExt = {".fr"};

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
