/*
 * Builds an "add" submenu for a PortletQueryForeach, with one entry per publishable type for each
 * of the portlet's queries. accept() generates the whole HTML and stores it in actionHtml, which
 * getHtml() returns. getHtml() therefore yields an empty string unless accept() ran first. The
 * candidate types come from the query type names, or from the workspace types when there are no
 * queries. getCanPublishTypeClasses() then trims the file-document subtypes, drops unusable types
 * and those the member may not publish, and sorts the rest.
 */
package com.daldator.jcms.portlet.actions;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Form;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.taglib.EditTag;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.uicomponent.linkitems.AbstractUILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.util.Util;

import generated.PortletQueryForeach;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class PortletQueryForeachActionPublish extends AbstractUILinkItem {

  /**
   * Cache filled by accept() and read by getHtml(); it stays empty until accept() has run.
   */
  private String actionHtml = "";

  public PortletQueryForeachActionPublish(UILinkItemsContext ctx) {
    super(ctx);
  }

  @Override
  public boolean accept() {
    if ("pubList".equals(((PortletQueryForeach) ctx.getData()).getDisplayMode())) {
      return false;
    }
    // Generation happens here rather than in getHtml(), so an empty result can hide the item.
    actionHtml = getActionHtml();
    if (Util.isEmpty(actionHtml)) {
      return false;
    }
    return true;
  }

  private String getActionHtml() {
    String[] queries = ((PortletQueryForeach) ctx.getData()).getQueries();
    // With no queries nothing is generated, so accept() returns false.
    if (Util.isEmpty(queries)) {
      return "";
    }
    StringBuilder out = new StringBuilder();
    for (String queryString : queries) {
      QueryHandler qh = new QueryHandler(queryString);
      // The query's category ids are joined with commas and resolved back to Category objects.
      // They are passed as the parent categories of every add link for this query.
      Set<Category> parentCategories = new TreeSet<Category>();
      String strCids = Util.join(qh.getCids(), ",");
      parentCategories.addAll(JcmsUtil.stringToDataList(strCids, ",", Category.class));
      // The entries repeat for each query, so two queries produce two entries per publishable
      // type.
      for (Class<? extends Publication> cl : getCanPublishTypeClasses()) {
        out.append("<li class=\"publish-submenu\">");
        qh.setTypes(cl.getSimpleName());
        String htmlIcon = IconManager.getInstance().getHtmlIcon(cl);
        EditTag editTagAction = new EditTag();
        editTagAction.setPageContext(ctx.getJcmsContext().getPageContext());
        // The link body is the type's HTML icon followed by its label in the user's language.
        editTagAction.setCustomBodyText(htmlIcon + channel.getTypeEntry(cl).getLabel(ctx.getUserLang()));
        out.append(editTagAction.generateAddIconWithLabel(cl,
                                                          ctx.getCurrentWS(),
                                                          ctx.getUserLang(),
                                                          getLoggedMember(),
                                                          false,
                                                          parentCategories));
        out.append("</li>");
      }
    }

    StringBuilder finalBuffer = new StringBuilder();
    if(Util.isEmpty(out.toString())) {
      return "";
    }
    if (Util.notEmpty(out.toString())) {
      finalBuffer.append(out.toString());
    }
    return finalBuffer.toString();
  }

  @Override
  public String getHtml() {
    return actionHtml;
  }

  @Override
  public String getLinkCss() {
    return "";
  }

  @Override
  public String getIcon() {
    return "add";
  }

  /**
   * With no queries, all workspace types are used except subclasses of UserContent, PortalElement
   * and Form. Otherwise each type named in each query is collected. Names that do not resolve to a
   * class are skipped silently.
   */
  public Set<Class<? extends Publication>> getPortletTypeClasses() {
    PortletQueryForeach me = ((PortletQueryForeach) ctx.getData());
    Set<Class<? extends Publication>> portletTypes = new HashSet<Class<? extends Publication>>();
    if (me.getQueries() == null) {
      Set<Class<? extends Publication>> types = (Set) ctx.getJcmsContext().getWorkspace().getTypeSet();
      for (Class<? extends Publication> cl : types) {
        if (!UserContent.class.isAssignableFrom(cl) && !PortalElement.class.isAssignableFrom(cl)
            && !Form.class.isAssignableFrom(cl)) {
          portletTypes.add(cl);
        }
      }
      return portletTypes;
    }
    for (String queryStr : me.getQueries()) {
      QueryHandler qh = new QueryHandler(queryStr);
      for (String typeStr : qh.getTypes()) {
        try {
          Class<? extends Data> typeClass = Channel.getChannel().getClass(typeStr);
          Class<? extends Publication> cl = (Class<? extends Publication>) typeClass;
          portletTypes.add(cl);
          // For example, a non-exact query on a type T adds T and every subtype of T. An exact
          // query adds only T.
          if (!qh.getExactType()) {
            for (Class<? extends Publication> subtypeClass : Channel.getChannel().getSubTypeList(cl)) {
              portletTypes.add(subtypeClass);
            }
          }
        } catch (ClassNotFoundException e) {
        }
      }
    }
    return portletTypes;
  }

  private Set<Class<? extends Publication>> getCanPublishTypeClasses() {
    Set<Class<? extends Publication>> types = new HashSet<Class<? extends Publication>>();
    // Non-file types are kept as they are. Only the file-document branch gets the special handling
    // below.
    for (Class<? extends Publication> ptc : getPortletTypeClasses()) {
      if (!FileDocument.class.isAssignableFrom(ptc)) {
        types.add(ptc);
      }
    }
    // What is left are FileDocument itself and its subclasses.
    Set<Class<? extends Publication>> fileClasses = Util.subSet(getPortletTypeClasses(), types);
    // If FileDocument itself is a candidate and the member may publish it, all file subtypes
    // collapse into a single FileDocument entry.
    if (fileClasses.contains(FileDocument.class) && getLoggedMember() != null
        && getLoggedMember().canPublish(FileDocument.class, ctx.getCurrentWS())) {
      types.add(FileDocument.class);
    } else if (Util.getSize(fileClasses) == 1) {
      types.addAll(fileClasses);
    } else if (getLoggedMember() != null
        && getLoggedMember().canPublish(FileDocument.class, ctx.getCurrentWS())) {
      Set<Class<? extends Publication>> removed = new HashSet<Class<? extends Publication>>();
      for (Class<? extends Publication> fileClass : fileClasses) {
        Class<?> superClass = fileClass.getSuperclass();
        while (superClass.getSuperclass() != null && superClass != FileDocument.class) {
          if (fileClasses.contains(superClass)) {
            removed.add(fileClass);
          }
          superClass = superClass.getSuperclass() == null ? superClass : superClass.getSuperclass();
        }
      }
      types.addAll(Util.subSet(fileClasses, removed));
    } else {
      types.addAll(fileClasses);
    }

    // Final filter applied to all types, file types included.
    for (Iterator<Class<? extends Publication>> it = types.iterator(); it.hasNext();) {
      Class<? extends Publication> cl = it.next();
      // Without a type entry no label could be read when the link body is built, so the type is
      // dropped.
      if (channel.getTypeEntry(cl) == null) {
        it.remove();
        continue;
      }
      // Abstract classes cannot be instantiated, so they get no add link.
      if (Modifier.isAbstract(cl.getModifiers())) {
        it.remove();
        continue;
      }
      // With no logged member every type fails this check. The set ends up empty and accept()
      // returns false.
      boolean canPublish = getLoggedMember() != null ? getLoggedMember().canPublish(cl, ctx.getCurrentWS()) : false;
      if (!canPublish) {
        it.remove();
        continue;
      }
    }
    Set<Class<?>> formDatas = new HashSet<Class<?>>();
    // Sorted for the current workspace and user language, which sets the order of the submenu
    // entries.
    return JcmsUtil.getSortedClass(types, ctx.getCurrentWS(), ctx.getUserLang());
  }
}
