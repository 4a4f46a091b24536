package com.evdevel.linkmanager.db;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 *  An extension of LinkArray.
 *  It contains all the functionalities implemented by LinkArray and 
 *  in extension has a Hashtable containing the LinksCountChange of each domain ID.
 *
 * @see LinkArray
 */
public class OverviewLinkArray extends LinkArray
{
  // a table keeping for each target domain (key in table) the link 
  //count change structure 
  private Hashtable mLinksCountPerDomain;
  
  public OverviewLinkArray( int bl, ReferrerURLInfo src,
                            ArrayList links, ReferrerDomain rd )
  {
    super( bl, src, links, rd );
    
    // The table may already exist if the super constructor added links through AddLink. The field
    // has no initializer, so a table built there is kept.
    if( mLinksCountPerDomain == null )
    {
      mLinksCountPerDomain = new Hashtable();
    }   
  }
  
  public OverviewLinkArray( LinkArray la )
  {
    super( la );
    
    if( mLinksCountPerDomain == null )
    {
      mLinksCountPerDomain = new Hashtable();
    }
  }
  
  /**
   *	Adds a link to an existing referrer URL.
   *
   *	@param	l		The link to add.
   */
  @Override
  protected void AddLink( Link l )
  {
    if( mLinksCountPerDomain == null )
    {
      mLinksCountPerDomain = new Hashtable();
    }
    
    super.AddLink( l );
    
    LinksCountChange lcc = 
      (LinksCountChange)mLinksCountPerDomain.get( l.GetTargetDomainID() );
    
    if( lcc == null ) 
    {
      // A new entry starts with 0 links and -1 as the previous count, which the step below treats
      // as 0.
      lcc = new LinksCountChange( 0, -1 );
      mLinksCountPerDomain.put( l.GetTargetDomainID(), lcc );
    }
    
    // Example for a new entry: status 0 sets the count to 1, status 1 sets the previous count to
    // 1, and status 2 sets both. Any other status changes nothing, but the entry is still created.
    int newMaxCount = lcc.GetLinksCount() + 1;
    int newMinCount = lcc.GetPreviousLinksCount() == -1 
                      ? 0 : lcc.GetPreviousLinksCount() ;
    newMinCount++;
    
    switch( l.GetStatus() )
    {
    case 0 : 
      lcc.SetLinksCount( newMaxCount ); 
      break;      
    case 1 :
      lcc.SetPreviousLinksCount( newMinCount );
      break;
    case 2 : 
      lcc.SetLinksCount( newMaxCount ); 
      lcc.SetPreviousLinksCount( newMinCount );
      break;
    default:
      break;
    }    
  }
  
  public LinksCountChange GetLinksCountChangePerDomain( int key )
  {
    if( mLinksCountPerDomain == null )
    {
      mLinksCountPerDomain = new Hashtable();
    }
    
    // null for a domain that has had no links added.
    return (LinksCountChange)mLinksCountPerDomain.get( key );
  }
  
  public LinksCountChange GetLinksCountChangePerDomain( Integer key )
  {
    if( key == null ) 
    {
      return null;
    }
    
    return GetLinksCountChangePerDomain( key.intValue() );
  }
  
  public Hashtable GetLinksCountChangePerDomain()
  {
    if( mLinksCountPerDomain == null )
    {
      mLinksCountPerDomain = new Hashtable();
    }
    
    return mLinksCountPerDomain;
  }
}
