/*
 * Gives a wiki policy that alters neither markup nor toolbar: both rendering hooks return the wiki
 * text they receive, and handleWikiToolbar leaves the JSON buffer untouched.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.widget.WikiToolbar;
import com.daldator.jcms.wiki.WikiRenderingHints;

import java.util.Locale;

public class BasicWikiPolicyFilter extends AbstractPolicyFilter implements WikiPolicyFilter, PluginComponent {
  public static final String REVISION = "$Revision: 97712 $";

  /**
    * @return {@true value}
    *
    * @see com.daldator.jcms.plugin.PluginComponent#init(com.daldator.jcms.plugin.Plugin)
    */
   @Override
   public boolean init(Plugin cplg) {
     return true;
   }
     
   /**
    * {@inheritDoc}
    */
  public String beforeRendering(String wiki, Locale loc, WikiRenderingHints hints) {
    // Locale and hints are ignored, so the same text comes back for every language.
    return wiki;
  }

  /**
   * {@inheritDoc}
   */
  public String afterRendering(String wiki, Locale loc, WikiRenderingHints hints) {
    return wiki;
  }

  /**
   * {@inheritDoc}
   */
  public void handleWikiToolbar(WikiToolbar toolbar, StringBuffer json) {
    return;
  }

}
