/*
 * Orders menu items by ascending order number, then by label in the given language ignoring
 * accents and case, then by id. At each step null sorts first.
 */
package com.daldator.jcms.unifiedinsert;

import com.daldator.util.Util;

import java.util.Comparator;

public class MenuItemComparator implements Comparator<MenuItem>{
	
	final String lang;
	
	public MenuItemComparator() {
		this(null);
	}
	
	public MenuItemComparator(String lang) {
		super();
		this.lang = lang;
	}

  @Override
  public int compare(MenuItem mi1, MenuItem mi2) {
    if(mi1 == null) return mi2 == null ? 0 : -1;
    if(mi2 == null) return 1;
    
    if(mi1.order < mi2.order) return -1;
    if(mi1.order > mi2.order) return 1;
    
    String l1 = mi1.getLabel(lang);
    String l2 = mi2.getLabel(lang);
    
    if(l1 == null) return l2 == null ? 0 : -1;
    if(l2 == null) return 1;
    

    int ret = Util.unaccentuate(l1).compareToIgnoreCase(Util.unaccentuate(l2));
    
    if(ret != 0) return ret;
    
    // The id tiebreak keeps items with equal order and label distinct in a TreeSet, which would
    // otherwise drop one as a duplicate.
    String id1 = mi1.getId();
    String id2 = mi2.getId();
    
    if(id1 == null) return id2 == null ? 0 : -1;
    if(id2 == null) return 1;
    
    return id1.compareTo(id2);  
  }
  
  

}
