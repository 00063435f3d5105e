/*
 * Gives the parent hints class a name in this package; each constructor passes its arguments
 * straight to the matching parent constructor.
 */
package com.daldator.jcms;

public class WikiRenderingHints extends com.daldator.jcms.wiki.WikiRenderingHints {
  
  public WikiRenderingHints() {
    super();
  }
  
  public WikiRenderingHints(String jsyncUrl, boolean hasJsync) {
    super(jsyncUrl, hasJsync);
  }
  
  public WikiRenderingHints(String jsyncUrl, boolean hasJsync, String currentWs) {
    super(jsyncUrl, hasJsync, currentWs);
  }

}
