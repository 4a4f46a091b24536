/*
 * Decides whether a link's href points at the same page as a fetched URL. The href is extracted,
 * normalised, and resolved against the base URL when the base and fetched domains match. Trailing
 * slashes are stripped, then the domains and domain-less paths are compared, with the alias set as
 * a fallback.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.linkmanager.project.URLAliasManager;
import com.evdevel.util.WebUtils;

import java.util.regex.Matcher;

public class LinkMatcher {

	public static boolean isSameLink(String linkUrl, String fetchedUrl, String baseUrl, URLAliasManager urlAliases) {
		Matcher m = WebUtils.hrefPattern.matcher(linkUrl);
		String href = null;
		if (m.find()) {
			// The first capture group is used, or the second when the first is empty.
			href = m.group(1);
    	if(href == null || href.length() == 0)
    		href = m.group(2);
		}

    if(href != null) {
    	href = href.trim();
      href = href.toLowerCase();
      href = href.replaceAll("\n+", "");
    }
    
    String baseDomain = WebUtils.GetDomain(baseUrl);
    String fetchedDomain = WebUtils.GetDomain(fetchedUrl);
    
		// An empty href is accepted only when the base and fetched domains match, since it then
		// resolves against the base.
		if(href == null || (href.length() == 0 && !baseDomain.equalsIgnoreCase(fetchedDomain))) {
      return false;
    }
			
		
    // An href without "://" is made absolute only in the same-domain case; otherwise it is
    // compared as it stands.
    if (href.indexOf("://") == -1 && baseDomain.equalsIgnoreCase(fetchedDomain)) {
    	href = WebUtils.CombineURLandDomain(href, baseUrl);
    }

    href = WebUtils.StripLastSlashes(href);
    String fetchedUrl2 = WebUtils.StripLastSlashes(fetchedUrl);
    
    String hrefLower = href.toLowerCase();
    String fetchedUrlLower = fetchedUrl2.toLowerCase();
    
  	String hrefDomain = WebUtils.GetDomain(hrefLower);
  	String linkDomain = WebUtils.GetDomain(fetchedUrlLower);  	
  	
  	String extractedLink1 = WebUtils.GetLinkWithoutDomain(hrefLower, hrefDomain);
  	String extractedLink2 = WebUtils.GetLinkWithoutDomain(fetchedUrlLower, linkDomain);
  	
  	// After lowercasing, the domains must be equal. Only then are the paths compared, first
  	// exactly and then through the alias set, where both paths must be present.
  	if (!hrefDomain.equals(linkDomain))
  		return false;
  	
  	if (extractedLink1.equals(extractedLink2))
  		return true;
  	
  	// Compare the link aliases
  	if (urlAliases.loadAliases().contains(extractedLink1) && urlAliases.loadAliases().contains(extractedLink2))
  		return true;

    return false;
  }

}
