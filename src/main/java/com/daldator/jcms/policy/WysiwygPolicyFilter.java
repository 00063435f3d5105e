package com.daldator.jcms.policy;

import com.daldator.jcms.wysiwyg.WysiwygConfigurationUpdate;
import com.daldator.jcms.wysiwyg.WysiwygRenderingHints;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.nodes.Document;

public interface WysiwygPolicyFilter extends PolicyFilter {

  /**
   * beforeClean returns nothing, so it can act only by adding entries to params. afterClean gets
   * both the cleaned text and the original input.
   */
  String REVISION = "$Revision: 134818 $";

  /**
   * Invoked just before the wysiwyg cleanup process. The policy allows to complete the list of
   * params passed to the wysiwygcleaner that may be used to handle context related policies.
   */
  void beforeClean(String html, Map<String, Object> params);

  /**
   * Invoked just after the wysiwyg cleanup process.
   */
  String afterClean(String cleaned, String input, Map<String, Object> params);

  String beforeRendering(String html, Locale lg);

  String afterRendering(String html, Locale lg);

  /**
   * Works on the parsed jsoup Document and returns the Document to continue with, unlike the
   * string-based rendering hooks above.
   */
  Document processJHTML(Document dom, Locale lg, WysiwygRenderingHints hints);

  /**
   * Update the configuration of the wysiwyg editor. It follows a patch approach to apply transformations on a
   * configuration. When a configName is provided, only updates related to this configuration set are returned.<br>
   *
   * <pre>
   *   public {@code List<WysiwygConfigUpdate>} updateWysiwygConfiguration(String cfgBaseName) {
   *     ArrayList {@code <WysiwygConfigUpdate>} list = new ArrayList<>();
   *     if (Util.isEmpty(cfgBaseName) || cfgBaseName.equals("standard")) {
   *       // display custom configuration for module NB only for "standard" configuration set
   *       list.add(new WysiwygInlineConfigUpdate("B.enabled = true;\nIS.buttons.B.status = true;"));
   *     }
   *     return list;
   *   }
   * </pre>
   */
  List<WysiwygConfigurationUpdate> updateWysiwygConfiguration(String cfgBaseName);

}
