/*
 * Holds one prospect URL found during gathering, plus its page rank, visibility score, category,
 * tag IDs and the GatherItem that produced it. Identity rests on the parsed URL alone, so sets and
 * lists treat two instances for the same URL as equal whatever their rank, category or tags. Rank
 * data is exposed through IRankChange, with no earlier rank kept.
 */
package com.evdevel.linkmanager.ui.wizard.sekeyword;

import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.util.DomainParser;
import com.evdevel.util.IntHashSet;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 
 * Contains a gathered prospect URL plus its category, rank and tag information
 * 
 */
public class GatheredProspectURL implements IRankChange
{
  private DomainParser mReferrerURL;
  private byte mPageRank;
  private int mVisibilityScore;
  private ReferrerCategory mReferrerCategory;
  private GatherItem mWorkerData;
  private IntHashSet mTagIDs;

  /**
   * Without a given rank the page rank is stored as -1.
   */
  public GatheredProspectURL(String url) throws MalformedURLException
  {
    this(url, ( byte ) -1);
  }

  public GatheredProspectURL(String url, byte pageRank) throws MalformedURLException
  {
    // The parser is built here, so a URL it rejects throws MalformedURLException and no object is
    // created.
    mReferrerURL = new DomainParser(url);
    mPageRank = pageRank;
  }

  public void SetReferrerCategory(ReferrerCategory category)
  {
    mReferrerCategory = category;
  }

  public ReferrerCategory GetReferrerCategory()
  {
    return mReferrerCategory;
  }

  public DomainParser GetURLInfo()
  {
    return mReferrerURL;
  }

  public byte GetPageRank()
  {
    return mPageRank;
  }

  /**
   * Matches equals: both use only the parsed URL, so category, rank and tags may change while the
   * object sits in a hash set.
   */
  @Override
  public int hashCode()
  {
    return mReferrerURL.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if( !( obj instanceof GatheredProspectURL ) )
    {
      return false;
    }
    return ( (GatheredProspectURL) obj ).mReferrerURL.equals(mReferrerURL);
  }

  public byte GetRank()
  {
    return GetPageRank();
  }

  /**
   * No earlier rank or its date is recorded, so both previous-rank getters return -1 constants.
   */
  public byte GetPreviousRank()
  {
    return -1;
  }

  public int GetDateOfPreviousRank()
  {
    return -1;
  }

  public void SetVisibilityScore(int score)
  {
    mVisibilityScore = score;
  }

  public int GetVisibilityScore()
  {
    return mVisibilityScore;
  }

  public void SetWorkerData(GatherItem worker)
  {
    mWorkerData = worker;
  }

  public GatherItem GetWorkerData()
  {
    return mWorkerData;
  }

  /**
   * The tag set is created on the first tag; until then GetTagIDs returns null, and adding an ID
   * twice keeps one entry.
   */
  public void AddTag(int tagId)
  {
    if( mTagIDs == null )
    {
      mTagIDs = new IntHashSet();
    }
    mTagIDs.add(tagId);
  }

  public IntHashSet GetTagIDs()
  {
    return mTagIDs;
  }

  /**
   * Returns null when there are no tags; otherwise an HTML block with a bold heading and one name
   * per line, sorted by name. For example, IDs whose categories are named "Blog" and "Art" give
   * "Art<br>Blog<br>" after the heading. Every ID must resolve in crt, since each lookup result is
   * used directly.
   */
  public String GetTagsAsString(LinkCategoryResultSet crt)
  {
    if( mTagIDs == null || mTagIDs.size() == 0 )
    {
      return null;
    }
    StringBuffer sb = new StringBuffer("<html><b>" + UserInterface.getMessage("tags") + "</b><br>");
    ArrayList<String> tags = new ArrayList<String>();
    int ids[] = mTagIDs.getKeys();
    for( int i : ids )
    {
      tags.add(crt.GetLinkCategoryByID(Integer.valueOf(i)).GetName());
    }
    Collections.sort(tags);
    for( String n : tags )
    {
      sb.append(n + "<br>");
    }
    sb.append("</html>");
    return sb.toString();
  }
}
