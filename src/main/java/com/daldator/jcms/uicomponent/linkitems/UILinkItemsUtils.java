/*
 * Builds index-sorted sets of link items from channel properties. The first overload looks up the
 * item classes configured under a prefix. It creates each one by reflection with its own context
 * and keeps it only if the policy chain accepts it. The class-based overloads repeat this for
 * "prefix.SimpleName." for each class from the given one up its superclass chain, merging every
 * result into one set. Only the overload with a stop class then passes the merged set to the
 * policy manager's handleLinkItems.
 */
package com.daldator.jcms.uicomponent.linkitems;

import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.mention.MentionManager;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UILinkItemsUtils {

  private static final Logger LOGGER = Logger.getLogger(MentionManager.class);

  public static Set<UILinkItem> getLinkItems(String prefix, Workspace currentWS, Member member, JcmsJspContext jcmsContext, Data data) {

    // The comparator orders items by getIndex and still keeps distinct items that share an index.
    Set<UILinkItem> linkItems = new TreeSet<>(new UILinkItemIndexComparator());
    Map<String, String> prefixItems = UILinkItemsManager.getInstance().getPrefixItemClasses(prefix);
    // In a collaborative space, use the portal given by the request
    PortalInterface portal = jcmsContext.getPortal();
    // In a collaborative space, a "Portal" request parameter replaces the context's portal.
    // Without that parameter, the "Portal" request attribute is used instead.
    if (currentWS.isCollaborativeSpace() && HttpUtil.hasParameter(jcmsContext.getRequest(), "Portal")) {
      portal = (PortalInterface) HttpUtil.getDataParameter(jcmsContext.getRequest(), "Portal");
    } else if (currentWS.isCollaborativeSpace()) {
      portal = (PortalInterface) jcmsContext.getRequest().getAttribute("Portal");
    }
    for (String key : prefixItems.keySet()) {
      String className = prefixItems.get(key);

      if(Util.isEmpty(className)) {
        continue;
      }
      // Prefix "menu." and key "menu.edit" give "edit", which AbstractUILinkItem appends to the
      // prefix again.
      String propKey = StringUtils.substringAfter(key, prefix);
      UILinkItemsContext ctx = new UILinkItemsContext(currentWS, member, jcmsContext, prefix, propKey, data,portal);
      try {
        @SuppressWarnings("unchecked")
        Class<? extends UILinkItem> c = (Class<? extends UILinkItem>) Class.forName(className);
        // The class must have a public constructor that takes a UILinkItemsContext. Otherwise the
        // exception is caught below.
        Constructor<?> CTOR = c.getConstructor(UILinkItemsContext.class);

        UILinkItem linkItem = (UILinkItem) CTOR.newInstance(ctx);

        boolean initialAccept = linkItem.accept();
        if (UILinkItemPolicyManager.getInstance().accept(ctx, linkItem, initialAccept)) {
          linkItems.add(linkItem);
        }
      } catch (Exception e) {
        // A failure loading, building or checking one item only drops that item; the loop goes on
        // with the remaining keys.
        LOGGER.warn("Cannot instanciate class" + className, e);
        continue;
      }
    }

    return linkItems;
  }

  public static Set<UILinkItem> getLinkItems(Class<?> clazz, Class<?> clazzStop, String prefix, Workspace currentWS, Member member, JcmsJspContext jcmsContext, Data data) {

    Set<UILinkItem> linkItems = new TreeSet<>(new UILinkItemIndexComparator());
    Class<?> loopClazz = clazz;
    // A null stop class makes the walk end at Data.
    if(clazzStop == null) {
      clazzStop = Data.class;
    }
    // The stop class itself is excluded. For class X whose superclass Y extends Data, the prefixes
    // "p.X." and "p.Y." are read. clazzStop must be clazz or one of its superclasses for the walk
    // to reach it.
    while (loopClazz != clazzStop) {
      linkItems.addAll(UILinkItemsUtils.getLinkItems(prefix + "." + loopClazz.getSimpleName() + ".", currentWS, member, jcmsContext, data));
      loopClazz = loopClazz.getSuperclass();
    }
    // In a collaborative space, use the portal given by the request
    PortalInterface portal = jcmsContext.getPortal();
    if (currentWS.isCollaborativeSpace() && HttpUtil.hasParameter(jcmsContext.getRequest(), "Portal")) {
      portal = (PortalInterface) HttpUtil.getDataParameter(jcmsContext.getRequest(), "Portal");
    } else if (currentWS.isCollaborativeSpace()) {
      portal = (PortalInterface) jcmsContext.getRequest().getAttribute("Portal");
    }
    // The null key marks this context as covering the whole set rather than one item.
    UILinkItemsContext ctx = new UILinkItemsContext(currentWS, member, jcmsContext, prefix, null, data,portal);
    Set<UILinkItem> modifiableLinkItems = UILinkItemPolicyManager.getInstance().handleLinkItems(ctx, linkItems);

    return modifiableLinkItems;
  }


  /**
   * Same walk, ending at Data, but the merged set skips handleLinkItems. Items are still filtered
   * one by one through accept.
   */
  public static Set<UILinkItem> getLinkItems(Class<?> clazz, String prefix, Workspace currentWS, Member member, JcmsJspContext jcmsContext, Data data) {
    Set<UILinkItem> linkItems = new TreeSet<>(new UILinkItemIndexComparator());
    Class<?> loopClazz = clazz;
    while (loopClazz != Data.class) {
      linkItems.addAll(UILinkItemsUtils.getLinkItems(prefix + "." + loopClazz.getSimpleName() + ".", currentWS, member, jcmsContext, data));
      loopClazz = loopClazz.getSuperclass();
    }
    return linkItems;
  }

}
