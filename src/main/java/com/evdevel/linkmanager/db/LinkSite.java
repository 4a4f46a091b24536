/*
 * Groups the link domains of one site and answers link counts and quality for the whole site by
 * summing or averaging over those domains. Domains are kept both in insertion order and in a table
 * keyed by each domain's byte code, and adding one stamps it with the site's key and code. Each
 * count is computed lazily on its first request and then served from a cached field until
 * resetCaches clears it, so callers must reset after the links change.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.util.ByteHashTable;
import com.evdevel.util.DomainParser;

import java.util.Iterator;
import java.util.Vector;

public class LinkSite
{
  // ===========================================================================
  private Vector  domains;
  private Byte    siteKey;
  private Byte    siteCode;
  private int   mode;

  // ===========================================================================
  //caching field
  private int cachedAddedLinks = -1;
  /**
   * -1 marks a cache as not yet computed; the getters test for it before recomputing.
   */
  private int cachedRemovedLinks = -1;
  private int cachedNormalLinks = -1;
  private int cachedNoFollowLinks = -1;
  private int cachedTextLinks = -1;
  private int cachedImageLinks = -1;
  private int cachedOutboundLinks = -1;
  private int cachedTotalLinks = -1;
  /**
   * Lookup of domains by byte code, filled alongside domains in addDomain.
   */
  private ByteHashTable domainsByCode;
  /**
   * Records which quality key cachedQuality belongs to; computeAverageQuality sets it, and
   * resetCaches leaves it as it is.
   */
  private int cachedQualityKey = -1;
  private double cachedQuality = -1;

  // ===========================================================================
  public LinkSite(byte siteCode)
  {
    // Runs the private constructor first so the domain collections exist, then replaces its -1
    // site code.
    this();
    this.siteCode = siteCode;
  }

  // ===========================================================================
  private LinkSite()
  {
    siteCode = -1;
    domains = new Vector();
    domainsByCode = new ByteHashTable();
  }

  // ===========================================================================
  public void setSiteKey(Byte siteKey)
  {
    this.siteKey = siteKey;
  }


  // ===========================================================================
  public void addDomain(LinkDomain domain)
  {
    // The domain receives the site key as it stands now, so setSiteKey must come before the
    // domains are added. Adding a domain does not reset the cached counts.
    domain.setCodes(siteKey, siteCode);
    domains.add(domain);
    domainsByCode.put(domain.getCode(), domain);
  }

  // ===========================================================================
  public Vector getDomains()
  {
    return domains;
  }

  // ===========================================================================
  public byte getSiteCode()
  {
    return siteCode;
  }

  // ===========================================================================
  public LinkDomain getDomain(byte code)
  {
    return (LinkDomain) domainsByCode.get(code);
  }

  // ===========================================================================
  public boolean hasNoCategoryLinks()
  {
    // Returns true for a site with no domains, and false as soon as any domain holds at least one
    // link.
    if (this.domains == null)
      return true;
    for (int domainIndex = 0; domainIndex < this.domains.size(); domainIndex++)
      if (((LinkDomain) this.domains.get(domainIndex)).getLinks().size() > 0)
        return false;

    return true;
  }

  // ===========================================================================
  public void setMode(int mode)
  {
    this.mode = mode;
  }

  // ===========================================================================
  public int getMode()
  {
    return this.mode;
  }

  // ===========================================================================
  @Override
  public String toString()
  {
    // Prints key.code with each part shifted up by 127 as an int before joining, so key -127 and
    // code 3 give "0.130"; without a key, only the shifted code is printed.
    if (siteKey != null)
      return siteKey.byteValue() + 127 + "." + (siteCode.byteValue() + 127);
    return (siteCode.byteValue() + 127) + "";
  }

  // ===========================================================================
  public int getAddedAndNormalLinks()
  {
    // The sum of added and normal links over all domains; a single computeTotals pass fills this
    // and the outbound total together.
    if (cachedTotalLinks == -1)
      computeTotals();
    return cachedTotalLinks;
  }

  // ===========================================================================
  public int getOutboundLinks()
  {
    if (cachedOutboundLinks == -1)
      computeTotals();
    return cachedOutboundLinks;
  }

  // ===========================================================================
  public int getAddedLinks()
  {
    // Computed on the first call and returned from cache until resetCaches; the other single-count
    // getters below follow the same pattern.
    if (cachedAddedLinks == -1)
      cachedAddedLinks = sumAddedLinks();
    return cachedAddedLinks;
  }

  // ===========================================================================
  public int getRemovedLinks()
  {
    if (cachedRemovedLinks == -1)
      cachedRemovedLinks = sumRemovedLinks();
    return cachedRemovedLinks;
  }

  // ===========================================================================
  public int getNormalLinks()
  {
    if (cachedNormalLinks == -1)
      cachedNormalLinks = sumNormalLinks();
    return cachedNormalLinks;
  }

  // ===========================================================================
  public int getNoFollowLinks()
  {
    if (cachedImageLinks == -1)
      cachedImageLinks = sumNoFollowLinks();
    return cachedImageLinks;
  }

  // ===========================================================================
  public int getTextLinks()
  {
    if (cachedNoFollowLinks == -1)
      cachedNoFollowLinks = sumTextLinks();
    return cachedNoFollowLinks;
  }

  // ===========================================================================
  public int getImageLinks()
  {
    if (cachedTextLinks == -1)
      cachedTextLinks = sumImageLinks();
    return cachedTextLinks;
  }
 
  // ===========================================================================
  private void computeTotals()
  {
    // Both totals are zeroed before summing, so each call rebuilds them from scratch and a null
    // domain list leaves them at 0.
    cachedTotalLinks = 0;
    cachedOutboundLinks = 0;
    
    if (domains == null) return;
    for (Iterator it = domains.iterator(); it.hasNext(); )
    {
      LinkDomain d = (LinkDomain)it.next();
      cachedTotalLinks += d.getAddedLinks()+d.getNormalLinks();
      cachedOutboundLinks += d.getOutboundTotal();
    }
  }

  // ===========================================================================
  private int sumAddedLinks()
  {
    int sumAddedLinks = 0;

    if (domains != null && domains.size() > 0)
      for (Iterator it = domains.iterator(); it.hasNext(); )
      {
        LinkDomain d = (LinkDomain)it.next();
        sumAddedLinks += d.getAddedLinks();
      }

    return sumAddedLinks;
  }

  // ===========================================================================
  private int sumRemovedLinks()
  {
    int sumRemovedLinks = 0;

	for (Iterator it = domains.iterator(); it.hasNext(); )
	{
	  LinkDomain d = (LinkDomain)it.next();
      sumRemovedLinks += d.getRemovedLinks();
    }

    return sumRemovedLinks;
  }

  // ===========================================================================
  private int sumNormalLinks()
  {
    int sumNormalLinks = 0;

    for (Iterator it = domains.iterator(); it.hasNext(); )
    {
      LinkDomain d = (LinkDomain)it.next();
      sumNormalLinks += d.getNormalLinks();
    }

    return sumNormalLinks;
  }

  // ===========================================================================
  private int sumNoFollowLinks()
  {
    int sumNoFollowLinks = 0;

    for (Iterator it = domains.iterator(); it.hasNext(); )
    {
      LinkDomain d = (LinkDomain)it.next();
      sumNoFollowLinks += d.getNoFollowLinks();
    }

    return sumNoFollowLinks;
  }

  // ===========================================================================
  private int sumTextLinks()
  {
    int sumTextLinks = 0;

    for (Iterator it = domains.iterator(); it.hasNext(); )
    {
      LinkDomain d = (LinkDomain)it.next();
      sumTextLinks += d.getTextLinks();
    }

    return sumTextLinks;
  }

  // ===========================================================================
  private int sumImageLinks()
  {
    int sumImageLinks = 0;

    for (Iterator it = domains.iterator(); it.hasNext(); )
    {
      LinkDomain d = (LinkDomain)it.next();
      sumImageLinks += d.getImageLinks();
    }

    return sumImageLinks;
  }

  // ===========================================================================
  public int getOutboundTotal()
  {
    // Returns the same cached value as getOutboundLinks.
    if (cachedOutboundLinks == -1)
      computeTotals();
    return cachedOutboundLinks;
  }
  
  // ===========================================================================
  public void resetCaches()
  {
    // Call this after links or domains change. Every cached count and the cached quality go back
    // to -1, so the next getter recomputes, and the -1 quality forces recomputation even though
    // cachedQualityKey is kept.
    cachedAddedLinks = -1;
    cachedRemovedLinks = -1;
    cachedNormalLinks = -1;
    cachedNoFollowLinks = -1;
    cachedTextLinks = -1;
    cachedOutboundLinks = -1;
    cachedTotalLinks = -1;
    cachedImageLinks = -1;
    cachedQuality = -1;
  }

  // ===========================================================================
  public int[] findMatchingLink(DomainParser testDomain)
  {
    // Scans the domains in order and stops at the first one whose links contain a match. A hit at
    // link 5 of the third domain returns {2, 5}, and no hit returns null.
    int linkDomainIndex = -1;
    int linkArrayIndex = -1;
    Vector siteDomains = getDomains();

    for (int i = 0; i < siteDomains.size(); i++)
    {
      LinkDomain domain = (LinkDomain)siteDomains.get(i);
      int found = domain.findLinkArrayIndex(testDomain);
      if (found != -1)
      {
        linkArrayIndex = found;
        linkDomainIndex = i;
        break;
      }
    }

    if (linkDomainIndex == -1 || linkArrayIndex == -1 )
    {
      return null; //not found
    }

    int[] result = {linkDomainIndex, linkArrayIndex};
    return result;

  }

  // ===========================================================================
  public double getAverageQuality(int qualityKey)
  {
    // Recomputes when nothing is cached or when a different quality key is asked for, so
    // alternating between two keys recomputes on every call.
    if (cachedQuality == -1 || cachedQualityKey != qualityKey)
    {
      cachedQuality = computeAverageQuality(qualityKey);
    }

    return cachedQuality;
  }

  // ===========================================================================
  private double computeAverageQuality(int qualityKey)
  {
    // An unweighted mean of the domains' own averages: domains averaging 2.0 and 4.0 give 3.0
    // whatever their link counts, and a site with no domains gives 0.
    double qualitySum = 0;
    for (Iterator it = domains.iterator(); it.hasNext(); )
    {
      LinkDomain d = (LinkDomain)it.next();
      qualitySum += d.getAverageQuality(qualityKey);
    }

    // The key is recorded before the empty check, so an empty site also caches its 0 under this
    // key.
    cachedQualityKey = qualityKey;
    if (domains.size() == 0)
      return 0;
    return (qualitySum / domains.size());
  }
}
