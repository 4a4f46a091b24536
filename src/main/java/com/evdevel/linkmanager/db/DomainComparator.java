/*
 * Orders domain objects for sorting, either by their text ignoring case or by their index number,
 * as chosen once at construction.
 */
package com.evdevel.linkmanager.db;

import java.util.Comparator;

public class DomainComparator implements Comparator {

  private int sortBy;

  public DomainComparator(int sortBy) {
    super();
    this.sortBy = sortBy;
  }

  public int compare(Object obj1, Object obj2) {
    
    if ((obj1 == null) || (obj2 == null)) {
      return 0;
    }
    
    if (sortBy == 0) { // name
      return obj1.toString().compareToIgnoreCase(obj2.toString());
    } else {
      TargetDomain d1 = (TargetDomain) obj1;
      TargetDomain d2 = (TargetDomain) obj2;

      // Any nonzero sortBy compares by index, so index 3 against 7 gives -4 and sorts first.
      return d1.GetIndex().intValue() - d2.GetIndex().intValue();
    }

  }

}
