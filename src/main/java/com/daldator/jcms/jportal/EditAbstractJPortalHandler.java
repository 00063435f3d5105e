/*
 * Builds a map from language to plain-text description for a portal element. The single-language
 * description is stored under the channel's default language first, and the multilingual entries
 * are added after it. JHTML values are rendered with the entry's locale and converted to text,
 * while other values are kept as they are.
 */
package com.daldator.jcms.jportal;

import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.portlet.EditPortalElementHandler;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.jcms.wysiwyg.WysiwygRenderer;
import com.daldator.util.HtmlUtil;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;

public abstract class EditAbstractJPortalHandler extends EditPortalElementHandler {

   public abstract String getAvailableDescription();

   public abstract HashMap<String, String> getAvailableDescriptionML();

   public EditAbstractJPortalHandler() {
      super();
   }

   public Map<String, String> getDescriptionValueML() {
      if (Util.isEmpty(getAvailableDescription()) && Util.isEmpty(getAvailableDescriptionML())) {
         // Returns null rather than an empty map when both descriptions are empty, so callers must
         // check for null.
         return null;
      }

      Map<String, String> descriptionValueML = new HashMap<>();

      if (Util.notEmpty(getAvailableDescription())) {
         String defaultDescription = getAvailableDescription();
         if (JHTMLUtils.isJHTML(null, defaultDescription)) {
            defaultDescription =  HtmlUtil.html2text(WysiwygRenderer.processWysiwyg(defaultDescription, I18nUtil.getLocale(channel.getDefaultLanguage()), null));
         }

         descriptionValueML.put(channel.getDefaultLanguage(), defaultDescription);
      }

      if (Util.notEmpty(getAvailableDescriptionML())) {
         // These entries are written after the default one, so an entry for the default language
         // overwrites it.
         for (String keyLang : getAvailableDescriptionML().keySet()) {
            String description = getAvailableDescriptionML().get(keyLang);
            if (JHTMLUtils.isJHTML(null, description)) {
               description = HtmlUtil.html2text(WysiwygRenderer.processWysiwyg(description, I18nUtil.getLocale(keyLang), null));
            }

            descriptionValueML.put(keyLang, description);
         }
      }

      return descriptionValueML;
   }

}
