/*
 * Orders data so that items in the current session's caddy sort before all others, and falls back
 * to a wrapped comparator within each of the two groups.
 */
package com.daldator.jcms.caddy;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jstore.BasicStorable;

import java.util.Comparator;

import javax.servlet.http.HttpServletRequest;

/**
 * Comparator that is aware of users caddies: data in the caddy come first.
 */

public class CaddyComparator<T extends Data> implements Comparator<T> {

  final Caddy caddy;
  final Comparator<T> comp;

  public CaddyComparator() {
    this(new BasicStorable.MdateComparator());
  }

  /**
   * The caddy is captured once, from the channel's current request. Outside a request it is null,
   * and compare then uses only comp.
   */
  public CaddyComparator(Comparator<T> comp) {
    this.comp = comp;
    if (this.comp == null) {
      throw new IllegalArgumentException("comparator argument cannot be null");
    }
    
    HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
    this.caddy = request != null ? Caddy.getCaddy(request) : null;
  }

  public int compare(T d1, T d2) {

    // If exactly one item is in the caddy, it sorts first. For example, d1 in the caddy and d2 not
    // gives -1. If both or neither are in the caddy, comp decides.
    if (caddy != null) { 
      boolean inCaddy1 = caddy.contains(d1);
      boolean inCaddy2 = caddy.contains(d2);

      if (inCaddy1 && !inCaddy2) 
        return -1;
      
      if (!inCaddy1 && inCaddy2) 
        return 1;
    }
    
    return comp.compare(d1, d2);
  }

}
