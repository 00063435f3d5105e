/*
 * Orders mixed statistic values with nulls last. Objects whose classes are related by isInstance
 * use compareTo; otherwise a Data object compares by its id, and any other object must be a
 * String.
 */
package com.daldator.jcms.stat.listener;

import com.daldator.jcms.Data;

import java.util.Comparator;

public class StatComparator implements Comparator {
  
  public int compare(Object obj1, Object obj2) {
    
    if (obj1 == null) {
      if (obj2 != null) {
        return 1;
      } else {
        return 0;
      }
    }
    if (obj2 == null) {
      return -1;
    }
    if (obj1.getClass().isInstance(obj2) || obj2.getClass().isInstance(obj1)) {
      return ((Comparable)obj1).compareTo(obj2);
    } else {
      String key1 = (obj1 instanceof Data) ? ((Data)obj1).getId() : (String)obj1;
      String key2 = (obj2 instanceof Data) ? ((Data)obj2).getId() : (String)obj2;
      return key1.compareTo(key2);
    }
    
  }

}
