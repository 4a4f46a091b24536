/*
 * Sums per-domain link counts and a mean quality ratio over the LinkArray entries appended through
 * addLinks, iterating them in Vector order and calling each array's own getters. computeTotals
 * fills the total and outbound caches in one pass, and every other count has its own sum method.
 * setCodes receives the site and group codes that toString prints next to this domain's code.
 * findLinkArrayIndex finds an array by domain and URL, and LinkSite.findMatchingLink pairs the
 * result with a domain index.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.util.WebUtils;
import com.evdevel.util.DomainParser;

import java.util.Iterator;
import java.util.Vector;

/**
 * Holds the LinkArray entries for one domain code and caches their summed counts. Caches use -1 as
 * "not computed" and are never cleared by this class, so counts are fixed after the first read.
 */
public class LinkDomain
{
  // ===========================================================================
  private Vector  links;
  /**
   * Boxed from the constructor's byte and never reassigned, so getCode() and toString() can unbox
   * it.
   */
  private Byte    code;

  /**
   * Each count cache is filled by its own getter, except total and outbound, which computeTotals
   * fills together.
   */
  private int cachedAddedLinks = -1;
  private int cachedRemovedLinks = -1;
  private int cachedNormalLinks = -1;
  private int cachedNoFollowLinks = -1;
  private int cachedTextLinks = -1;
  private int cachedImageLinks = -1;
  private int cachedOutboundLinks = -1;
  /**
   * Counts added plus normal links, but only from arrays whose GetLinks() is not null.
   */
  private int cachedTotalLinks = -1;

  /**
   * Both stay null until setCodes runs; toString checks only siteCode.
   */
  private Byte    siteCode;
  private Byte  groupCode;

  /**
   * Records which quality key cachedQuality was computed for.
   */
  private int cachedQualityKey = -1;
  private double cachedQuality = -1;

  // ===========================================================================
  public LinkDomain(byte domainCode)
  {
    // The byte is boxed into the Byte field, so code is never null.
    this.code = domainCode;
    this.links = new Vector();
  }

  // ===========================================================================
  public void addLinks(LinkArray links)
  {
    // Nothing checks for duplicates, so a LinkArray added twice counts twice in every sum and in
    // the quality mean.
    this.links.add(links);
  }

  // ===========================================================================
  public Vector getLinks()
  {
    // Returns the live Vector, so a caller's changes show up in findLinkArrayIndex and in any
    // count not yet cached.
    return links;
  }

  // ===========================================================================
  public byte getCode()
  {
    return code;
  }

  // ===========================================================================
  @Override
  public String toString()
  {
    // Each byte is shifted by 127 into 0..254. Site -127, group 0 and code 1 print "0.127.128.*".
    // This needs groupCode set whenever siteCode is; LinkSite.addDomain sets both.
    if (siteCode != null)
      return siteCode.byteValue() + 127 + "." + (groupCode.byteValue() + 127) + "." + (code.byteValue() + 127) + ".*";

    // Without a site code only the shifted domain code prints, so code 1 gives "128.*".
    return (code.byteValue() + 127) + ".*";
  }

  // ===========================================================================
  public int getTotalLinks()
  {
    // Reading the total also fills the outbound cache, and the reverse holds too.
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
    // Unlike computeTotals, this sum includes arrays with null GetLinks(), so one such array with
    // 2 added and 3 normal links makes getAddedLinks() + getNormalLinks() 5 while getTotalLinks()
    // stays 0.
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
    if (cachedNoFollowLinks == -1)
      cachedNoFollowLinks = sumNoFollowLinks();
    return cachedNoFollowLinks;
  }

  // ===========================================================================
  public int getTextLinks()
  {
    if (cachedTextLinks == -1)
      cachedTextLinks = sumTextLinks();
    return cachedTextLinks;
  }

  // ===========================================================================
  public int getImageLinks()
  {
    if (cachedImageLinks == -1)
      cachedImageLinks = sumImageLinks();
    return cachedImageLinks;
  }

  // ===========================================================================
  private void computeTotals()
  {
    cachedTotalLinks = 0;
    cachedOutboundLinks = 0;

    if (links == null) return;

    for (int i = 0; i < links.size(); i++)
    {
      LinkArray array = (LinkArray) links.get(i);
      // Arrays with null GetLinks() add nothing to the total, but their outbound count is still
      // added below.
      if (array.GetLinks() != null)
        cachedTotalLinks += array.GetAdded() + array.GetNormal();
      cachedOutboundLinks += array.GetOutboundLinks();
    }
  }

  // ===========================================================================
  private int sumAddedLinks()
  {
    int sumAddedLinks = 0;

    if (links != null && links.size() > 0)

      for (int i = 0; i < links.size(); i++)
      {
        LinkArray array = (LinkArray) links.get(i);
        sumAddedLinks += array.GetAdded();
      }

    return sumAddedLinks;
  }

  // ===========================================================================
  private int sumRemovedLinks()
  {
    int sumRemovedLinks = 0;

    for (int i = 0; i < links.size(); i++)
    {
      LinkArray array = (LinkArray) links.get(i);
      sumRemovedLinks += array.GetRemoved();
    }

    return sumRemovedLinks;
  }

  // ===========================================================================
  private int sumNormalLinks()
  {
    int sumNormalLinks = 0;

    for (int i = 0; i < links.size(); i++)
    {
      LinkArray array = (LinkArray) links.get(i);
      sumNormalLinks += array.GetNormal();
    }

    return sumNormalLinks;
  }

  // ===========================================================================
  private int sumNoFollowLinks()
  {
    int sumNoFollowLinks = 0;

    for (int i = 0; i < links.size(); i++)
    {
      LinkArray array = (LinkArray) links.get(i);
      sumNoFollowLinks += array.GetNoFollowLinks();
    }

    return sumNoFollowLinks;
  }

  // ===========================================================================
  private int sumTextLinks()
  {
    int sumTextLinks = 0;

    for (int i = 0; i < links.size(); i++)
    {
      LinkArray array = (LinkArray) links.get(i);
      sumTextLinks += array.GetTextLinks();
    }

    return sumTextLinks;
  }

  // ===========================================================================
  private int sumImageLinks()
  {
    int sumImageLinks = 0;

    for (int i = 0; i < links.size(); i++)
    {
      LinkArray array = (LinkArray) links.get(i);
      sumImageLinks += array.GetImageLinks();
    }

    return sumImageLinks;
  }

  // ===========================================================================
  public int getOutboundTotal()
  {
    // Returns the same cache as getOutboundLinks().
    if (cachedOutboundLinks == -1)
      computeTotals();
    return cachedOutboundLinks;
  }

  // ===========================================================================
  public int findLinkArrayIndex(DomainParser testDomain)
  {
    Vector domainLinks = getLinks();

    // The index returned points into this Vector; -1 means no array matched.
    for (int linkArrayIndex = 0; linkArrayIndex < domainLinks.size(); linkArrayIndex++)
    {
      LinkArray link = (LinkArray)domainLinks.get(linkArrayIndex);
      // The domain must match exactly. URLs are compared after WebUtils.TrimStringSlashes on both
      // sides, so the first matching array wins.
      if (link.GetDomain().equals(testDomain.getDomain()) && urlsMatch(link.GetURL(), testDomain.getUrl()))
      {
        return linkArrayIndex;
      }
    }

    return -1;
  }

  // ===========================================================================
  private boolean urlsMatch(String first, String second)
  {
    return WebUtils.TrimStringSlashes(first).equals(WebUtils.TrimStringSlashes(second));
  }

  // ===========================================================================
  public void setCodes(Byte siteCode, Byte groupCode)
  {
    // LinkSite.addDomain passes its siteKey as siteCode and its own siteCode as groupCode.
    this.siteCode = siteCode;
    this.groupCode = groupCode;
  }

  // ===========================================================================
  public double getAverageQuality(int qualityKey)
  {
    // Recomputed whenever the key differs from the cached one. A genuine average of -1 would also
    // be recomputed on every call.
    if (cachedQuality == -1 || cachedQualityKey != qualityKey)
    {
      cachedQuality = computeAverageQuality(qualityKey);
    }

    return cachedQuality;
  }

  // ===========================================================================
  private double computeAverageQuality(int qualityKey)
  {
    double qualitySum = 0;
    for (Iterator it = links.iterator(); it.hasNext(); )
    {
      LinkArray d = (LinkArray)it.next();
      // Each LinkArray counts once in the mean, whatever its size.
      qualitySum += d.GetQualityRatio(qualityKey);
    }

    // The key is stored before the empty check, so a domain with no arrays caches 0 under this key
    // and keeps returning 0 for it after arrays are added.
    cachedQualityKey = qualityKey;
    if (links.size() == 0)
      return 0;
    // Two arrays with ratios 0.2 and 0.6 average to 0.4.
    return (qualitySum / links.size());
  }
}
