package com.evdevel.linkmanager.util;

import com.evdevel.linkmanager.db.LinkStatus;

import java.util.Comparator;

/**
 * Orders LinkStatus items by description read as an integer, null descriptions last; when both
 * descriptions are both null or equal as integers, names decide, with null as empty.
 */
public class SortKeyComparator implements Comparator
{
  public SortKeyComparator()
  {
  }

  public int compare(Object o1,Object o2)
  {
    int result=0;
    LinkStatus l1=(LinkStatus)o1;
    LinkStatus l2=(LinkStatus)o2;
    
    if(l1.getDescription() == l2.getDescription())
    {
      String s1=(l1.getName()==null) ? "" : l1.getName();
      String s2=(l2.getName()==null) ? "" : l2.getName();
      return s1.compareTo(s2);
    }
    
    if(l1.getDescription() == null)
    { 
      return 1;
    }
    
    if(l2.getDescription() == null)
    {
      return -1;
    }
      
    // A non-numeric description throws NumberFormatException.
    Integer key1=Integer.valueOf(l1.getDescription());
    Integer key2=Integer.valueOf(l2.getDescription());
    result=key1.compareTo(key2);
    if(result==0)
    {
      String s1=(l1.getName()==null) ? "" : l1.getName();
      String s2=(l2.getName()==null) ? "" : l2.getName();
      result=s1.compareTo(s2);
    }
    
    return result;
  }
}
