/*
 * Holder of the request state handed to each link item and policy filter: workspace, member, JSP
 * context, property prefix and key, data, portal, and free-form attributes. UILinkItemsUtils
 * builds one context per item, with the key set to the property name minus the prefix. It builds a
 * separate context with a null key for the pass over the whole set. Any field may be null.
 */
package com.daldator.jcms.uicomponent.linkitems;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.Workspace;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UILinkItemsContext {

  private Workspace currentWS;
  private Member member;
  private JcmsJspContext jcmsContext;
  /**
   * Lets items and filters share values within one context. It is a plain HashMap with no
   * synchronization.
   */
  private Map<String, Object> attributes = new HashMap<>();

  private String prefix;
  private String key;
  private Data data;
  private PortalInterface portal;


  public UILinkItemsContext(Workspace currentWS, Member member, JcmsJspContext jcmsContext, String prefix, String key, Data data, PortalInterface portal) {
    super();
    this.currentWS = currentWS;
    this.member = member;
    this.jcmsContext = jcmsContext;
    this.prefix = prefix;
    this.key = key;
    this.data = data;
    this.portal = portal;
  }

  public Workspace getCurrentWS() {
    return currentWS;
  }

  public Member getMember() {
    return member;
  }

  public JcmsJspContext getJcmsContext() {
    return jcmsContext;
  }

  public void setAttribute(String key, Object object) {
    attributes.put(key, object);
  }

  public Object getAttribute(String key) {
    return attributes.get(key);
  }

  public String getPrefix() {
    return prefix;
  }

  public String getKey() {
    return key;
  }
  
  /**
   * Changing the key changes every property name that AbstractUILinkItem derives for the item.
   */
  public void setKey(String key) {
    this.key = key;
  }

  public Data getData() {
    return data;
  }

  public PortalInterface getPortal() {
    return portal;
  }

  /**
   * Needs a non-null JSP context, unlike AbstractUILinkItem, which checks getJcmsContext for null.
   */
  public String getUserLang() {
    return jcmsContext.getUserLang();
  }

  public Locale getUserLocale() {
    return jcmsContext.getUserLocale();
  }
}
