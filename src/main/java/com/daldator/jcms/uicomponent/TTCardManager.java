package com.daldator.jcms.uicomponent;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.UserContent;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * This class calculates all the information required to manage the tooltip card display
 */
public final class TTCardManager {
  
  public static final String REVISION = "$Revision: 124576 $";

  private final Channel channel = Channel.getChannel();
  
  /**
   * Eager singleton: properties are read once when the class loads. Later channel property changes
   * are not seen by this instance.
   */
  private static final TTCardManager SINGLETON = new TTCardManager();

  private boolean ttcardEnabled = true;
  /**
   * Keys keep the full property name, e.g. "jcms.resource.tt-card.Article". Lookups therefore
   * prepend TTCARD_PROP_PREFIX.
   */
  private Map<String, String> ttCardMap = new HashMap<>();
  
  private TTCardManager() {
    init();
  }

  public static TTCardManager getInstance() {
    return SINGLETON;
  }
  
  private void init() {
    initProperties();
  }

  private void initProperties() {
    
    ttcardEnabled = channel.getBooleanProperty(UIComponentsConstants.TTCARD_ENABLED_PROP, true);

    fillTTCardMap();
  }
  
  private void fillTTCardMap() {
    Map<String, String> ttcardProperties = channel.getProperties(UIComponentsConstants.TTCARD_PROP_PREFIX);
    for (Map.Entry<String, String> entry : ttcardProperties.entrySet()) {
      String ttcardKey = entry.getKey();
      String ttcardValue = entry.getValue();
      ttCardMap.put(ttcardKey, ttcardValue);
    }

  }
  
  /**
   * Used in the UI to know is the card is displayed in the tooltip
   * 
   * @return true if ttcard is enabled
   */
  public boolean isTTCardEnabled() {
    return ttcardEnabled;
  }
  
  /**
   * Indicates whether the given resource has a custom tooltipcard or the jsp fallback is used instead.
   * @param d any data
   * @return true if the given resource has a custom tooltipcard.
   */
  public boolean hasTTCard(Data d) {
    // Returns false when cards are disabled, because the template is then "".
    return Util.notEmpty(getTTCardTemplate(d));
  }
  
  /**
   * Checks access rights to the tooltipcard attached to the given resource.<br/>
   * In this case, rights consists of checking :
   * <ul>
   *   <li>global ttcard activation,</li>
   *   <li>card can be managed using ttCard properties,</li>
   *   <li>publication access (if given resource is a publication)...</li>
   * </ul>
   * @param mbr the member
   * @param d any data
   * @return true if the member can access to the displayed ttcard.
   */
  public boolean canAccessTTCard(Member mbr, Data d) {
    // The cheap configuration checks run first. The publication read check runs only when a card
    // exists.
    if (d == null) {
      return false;
    }

    if (!isTTCardEnabled()) {
      return false;
    }

    if ( !hasTTCard(d) ) {
      return false;
    }

    // Data that is not a Publication needs no read check here.
    if (d instanceof Publication) {
      return ((Publication) d).canBeReadBy(mbr);
    }
    return true;
  }
  
  /**
   * Gets the custom tooltipcard template for a given class. <br>
   * Note that developer must add custom class to channel properties.
   * @param clazz the class
   * @return the custom template or null if none is defined for this class:
   *         <br/><code>jcms.resource.tt-card.{classname} = {PATH}</code>
   */
  public String getTTCardCustomTemplate(String clazz) {
    return ttCardMap.get(UIComponentsConstants.TTCARD_PROP_PREFIX + clazz);
  }
  
  /**
   * Gets the template to be used to display the tooltipcard of the given resource. <br>
   * If ttcard is disabled, return empty string.
   * 
   * @param d the resource
   * @return the path of the template available in jcms.resource.tt-card properties
   */
  public String getTTCardTemplate(final Data d) {

    String tTCardTemplate = "";

    if (!isTTCardEnabled()) {
      return tTCardTemplate;
    }

    // Uses the class short name, e.g. "Article" gives "jcms.resource.tt-card.Article". A
    // class-specific entry wins over the Publication fallback.
    tTCardTemplate = ttCardMap.get(UIComponentsConstants.TTCARD_PROP_PREFIX + Util.getClassShortName(d));
    if (Util.notEmpty(tTCardTemplate)) {
      return tTCardTemplate;
    }
    
    // Only Content and UserContent fall back to the Publication template. Other data with no class
    // entry get null, not "".
    if (d instanceof Content || d instanceof UserContent) {
      tTCardTemplate = ttCardMap.get(UIComponentsConstants.TTCARD_PUBLICATION_PROP);
    }
    
    return tTCardTemplate;
  }

}
