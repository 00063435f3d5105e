/*
 * Sets each publication's edate to its adate on a clone, then updates that clone as the channel's
 * default admin; main does nothing.
 */
package com.daldator.jcms;

import java.util.Iterator;
import java.util.Set;

public class TestJcms {

  public static void main (String[] args) {
  }
  
  public void assignEDateFromADate(Set publis) {
    Member m = Channel.getChannel().getDefaultAdmin();
    
    Iterator it = publis.iterator();
      
    while (it.hasNext()) {
      // Every element of the set must be a Publication, or this cast throws ClassCastException.
      Publication obj = (Publication) it.next();

      obj = (Publication) obj.clone();
      
      obj.setEdate(obj.getAdate());
      
      obj.performUpdate(m);
    }
  }
  
}
