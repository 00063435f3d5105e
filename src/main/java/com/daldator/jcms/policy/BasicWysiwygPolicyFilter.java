/*
 * Provides a WYSIWYG policy whose rendering and cleaning hooks hand back their input: the text
 * before and after rendering, the parsed JHTML Document and the cleaned html all come back
 * unchanged, and beforeClean does nothing.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.wysiwyg.WysiwygConfigurationUpdate;
import com.daldator.jcms.wysiwyg.WysiwygRenderingHints;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.nodes.Document;

public class BasicWysiwygPolicyFilter extends AbstractPolicyFilter implements WysiwygPolicyFilter, PluginComponent {
  public static final String REVISION = "$Revision: 101645 $";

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
   @Override
  public String beforeRendering(String wiki, Locale loc) {
      return wiki;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String afterRendering(String jhtml, Locale loc) {
      return jhtml;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Document processJHTML(Document jhtml, Locale loc, WysiwygRenderingHints hints) {
    // Returns the same jsoup Document instance, so no nodes are added, removed or rewritten.
    return jhtml;
  }

  /**
  * {@inheritDoc}
  */
  public void beforeClean(String html, Map<String, Object> params) {
  }

  /**
   * {@inheritDoc}
   */
  public String afterClean(String wiki, String html, Map<String, Object> params) {
    // Returns html and ignores wiki and params, so the cleaned markup is kept as produced.
    return html;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<WysiwygConfigurationUpdate> updateWysiwygConfiguration(String baseConf) {
    // Answers null rather than an empty list, so code reading this result must check for null
    // before iterating.
    return null;
  }
}
