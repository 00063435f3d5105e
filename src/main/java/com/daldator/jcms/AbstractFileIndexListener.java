/*
 * Keeps a keyword-to-data index that the subclass passes in. Empty keywords are ignored. Both
 * methods are synchronized on the listener. When the channel reports it is available, a keyword's
 * set is copied before it is changed and the copy is put back, so anyone still holding the old set
 * does not see the change.
 */
package com.daldator.jcms;

import com.daldator.util.Util;

import java.util.HashMap;
import java.util.TreeSet;

public abstract class AbstractFileIndexListener extends BasicStoreListener {
  
  public static final String REVISION = "$Revision: 134081 $";
  
  HashMap<String, TreeSet<Data>> index;
  
  public AbstractFileIndexListener(HashMap<String, TreeSet<Data>> index) {
    this.index = index;
  }
  
  public synchronized void add(String keyword, Data data) {
    if (Util.isEmpty(keyword)) {
      return;
    }
    TreeSet<Data> set = index.get(keyword);
    if (set == null) {
      set = new TreeSet<Data>();
    } else if (Channel.getChannel().isAvailable()) {
      set = new TreeSet<Data>(set);
    }
    
    set.add(data);
    
    index.put(keyword, set);
  }
  
  public synchronized void remove(Data data, String keyword) {
    if (Util.isEmpty(keyword)) {
      return;
    }
    TreeSet<Data> set = index.get(keyword);
    if (set == null) {
      return;
    }
    
    if (Channel.getChannel().isAvailable()) {
      set = new TreeSet<Data>(set);
    }
    
    set.remove(data);
    
    index.put(keyword, set);
  }
}
