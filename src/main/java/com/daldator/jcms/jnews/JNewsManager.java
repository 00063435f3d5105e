package com.daldator.jcms.jnews;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.wiki.WikiRenderer;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.jcms.wysiwyg.WysiwygRenderer;
import com.daldator.util.HtmlUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.Locale;

/**
 * <p>
 * <b>JNewsManager</b> is a singleton for JNews template.
 * </p>
 *
 */
@SuppressWarnings("nls")
public class JNewsManager implements JPropertiesListener {

  /**
   * Used to store JNewsManager singleton instance.
   */
  private static final JNewsManager SINGLETON = new JNewsManager();

  /**
   * Used to store Channel singleton instance.
   */
  private final Channel CHANNEL;

  
  /**
   * Equals the number of entries in JNewsUtils.getMapCssLayout (65), and the next constant equals
   * its headline styles (7); keep both in step with that map.
   */
  public static final int SIZEOFSTYLECSS = 65;
  public static final int SIZEOFSTYLECSSHEADLINES = 7;

  /**
   * <p>
   * Constructor.
   * </p>
   */
  private JNewsManager() {
    // Must be assigned before init(), which registers this instance as a listener on the channel.
    this.CHANNEL = Channel.getChannel();
    init();
  }

  /**
   * <p>
   * Return JNewsManager singleton instance.
   * </p>
   * 
   * @return JNewsManager the singleton.
   */
  public static JNewsManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    initProperties();
    CHANNEL.addPropertiesListener(this);
  }

  private void initProperties() {
    
  }

  @Override
  public void propertiesChange(JProperties p) {
    // Re-runs the same setup as construction on every property change.
    initProperties();
  }
  
  
  /**
   * Return only the abstract field and not the entire content.
   * When toText is true, rendered wysiwyg or wiki abstracts are converted to plain text.
   */
  public String getAbstract(Publication pub, Locale locale, boolean toText) {

    String transformedAbstract = pub.getAbstract(I18nUtil.getLanguageKey(locale));
    
    // Null or empty abstracts are returned unchanged, before the field entry is looked up.
    if(Util.isEmpty(transformedAbstract)){
      return transformedAbstract;
    }
    
    TypeFieldEntry shortContentEntry = CHANNEL.getTypeAbstractFieldEntry(pub.getClass());
    
    // The JHTML check runs first, so it takes precedence over the wiki flag. Fields matching
    // neither are returned as stored, whatever toText says.
    if (JHTMLUtils.isJHTML(shortContentEntry, transformedAbstract)) {
      transformedAbstract = WysiwygRenderer.processWysiwyg(transformedAbstract, locale, null);
      return toText ? HtmlUtil.html2text(transformedAbstract) : transformedAbstract;
    } else if (shortContentEntry != null && shortContentEntry.isFieldWiki()) {
      transformedAbstract = WikiRenderer.wiki2html(transformedAbstract, locale, null);
      return toText ? HtmlUtil.html2text(transformedAbstract) : transformedAbstract;
    }
    
    return transformedAbstract;
  }
  

}
