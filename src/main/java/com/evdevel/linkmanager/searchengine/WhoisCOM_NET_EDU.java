package com.evdevel.linkmanager.searchengine;

/**
 * Fills the whois fields for .com and .net domains from the Verisign registry server (dates in
 * yyyy-MM-dd form), and for .edu domains from the Educause server (dates in dd-MMM-yyyy form).
 */
public class WhoisCOM_NET_EDU extends AbstractWhois {

	private static final String kWhoisServer = "whois.verisign-grs.com";
	private static final String kWhoisServerEdu = "whois.educause.edu";

	private static final String kRegDateRegEx = "Creation Date:";
	private static final String kUpdateDateRegEx = "Updated Date:";
	private static final String kExpirationDateRegEx = "Registry Expiry Date:";

	private static final String kRegDateRegExEdu = "Domain record activated:";
	private static final String kUpdateDateRegExEdu = "Domain record last updated:";
	private static final String kExpirationDateRegExEdu = "Domain expires:";

	private static final String kDateFormat = "yyyy-MM-dd";
	private static final String kDateFormatEdu = "dd-MMM-yyyy";

    private final String[] kDomainExt = {".com", ".net", ".edu"};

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

		boolean edu = url.endsWith(".edu");
		// get the whois info; "domain" keeps the registry from listing name servers of that name
		mWhoisInfo = edu ? GetWhois (kWhoisServerEdu, url) : GetWhois (kWhoisServer, "domain " + url);

		// get the dates; the date is read from the start of the value, the time after it is left
		mRegistrationDate = ParseValue (edu ? kRegDateRegExEdu : kRegDateRegEx, false, mWhoisInfo);
		mUpdateDate = ParseValue (edu ? kUpdateDateRegExEdu : kUpdateDateRegEx, false, mWhoisInfo);
		mExpirationDate = ParseValue (edu ? kExpirationDateRegExEdu : kExpirationDateRegEx, false, mWhoisInfo);

		String format = edu ? kDateFormatEdu : kDateFormat;
		mRegistrationDateInteger = ParseDate (format, mRegistrationDate.trim());
		mUpdateDateInteger = ParseDate (format, mUpdateDate.trim());
		mExpirationDateInteger = ParseDate (format, mExpirationDate.trim());
	}

	public String[] GetDomainExtensions ()
	{
	    return kDomainExt;
	}
}
