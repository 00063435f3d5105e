/*
 * Builds the HTML of a portlet's contextual dropdown menu from a string of one-character flags.
 * getCtxMenu looks up the portal element by panel id and computes rights. It lets
 * CtxMenuPolicyManager filter the requested flags, then hands each remaining flag to an add*Menu
 * method or to the policy manager. Each of those appends to a fresh section buffer and returns 0
 * when it adds nothing. Update items carry JSON payloads from getJsonString in data attributes.
 * The constructor resolves two generated classes by name into static fields that the template and
 * custom menus depend on.
 */
package com.daldator.jcms.ajax;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.portlet.PortletSkinable;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.workspace.WSTypeEntry;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import generated.PortletQueryForeach;
import generated.PortletSelection;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.log4j.Logger;

/**
 * Class for the portlet's contextual menu.
 */
public class PortletCtxMenu extends PublicationCtxMenu implements JcmsConstants, PortletCtxMenuJSONInterface {

  private static final long                   serialVersionUID                   = 1L;
  public static final String                  REVISION                           = "$Revision: 129964 $";

  private static final transient Logger      logger                           = Logger.getLogger(PortletCtxMenu.class);

  // Portlet flags

  public static final char   FLAG_ADD           = 'A';
  public static final char   FLAG_REMOVE        = 'D';
  public static final char   FLAG_REFRESH       = 'F';
  public static final char   FLAG_TEMPLATE      = 'T';
  public static final char   FLAG_CACHE         = 'Q';
  
  /**
   * Routed by getCtxMenu to addCustomMenu, which only adds items for PortletQueryForeach
   * instances.
   */
  public static final char   FLAG_CUSTOM        = 'Z';
  
  /**
   * Static and shared by every instance: each constructor call reassigns both class fields, and
   * they stay null if the lookup never succeeded, which addCustomMenu checks before use.
   */
  public static transient Class<Publication> pqfClass                           = null;
  public static transient Class<?>           abstractPortletSkinableClass       = null;

  // Define the valid value (in minutes) for the maxAge of the cache menu for the portlet
  private static final int[] CACHE_MENU_TIMEOUT_VALUE_ARRAY = {
      0, 
      1, 10, 30, 60, 8*60, 24*60};

  /**
   * Both lookups sit in one try block, so if the first class is not found the second is not
   * attempted and the error is only logged.
   */
  public PortletCtxMenu(JcmsJspContext jcmsContext) {
    super(jcmsContext);

    try {
      pqfClass = channel.getClass("generated.PortletQueryForeach");
      abstractPortletSkinableClass = channel.getClass("generated.AbstractPortletSkinable");
    } catch (ClassNotFoundException e) {
      logger.error(e.getMessage(), e);
    }

  }

  /**
   * Returns null when no data exists for panelId. Otherwise it returns the concatenated sections,
   * possibly empty when every flag was refused.
   */
  @Override
  public String getCtxMenu(String panelId, String dropDownCtxMenuParameters) {

    // Try if the panelId is related to a portlet.
    PortalElement portlet = (PortalElement) channel.getData(panelId);
    if (portlet == null) {
      return null;
    }

    // Init the stringbuffer
    StringBuffer sb = new StringBuffer(4 * 1024);

    // Early compute rights
    computeRights(portlet);

    // Build the menu
    char[] requestedItems = dropDownCtxMenuParameters.toCharArray();
    // The policy manager decides which of the requested flags survive. For example, the parameters
    // "E-FD" become the chars E, '-', F, D before filtering.
    char[] allowedItems = CtxMenuPolicyManager.getInstance().checkCtxMenuItems(this, portlet, requestedItems);

    // Separators are deferred: '-' only raises this flag, and the separator is written just before
    // the next non-separator item that was handled. Several '-' in a row therefore give one
    // separator, and a trailing '-' gives none.
    int addSeparator = 0;
    boolean hasHandledItem = false;
    for (int i = 0; i < allowedItems.length; i++) {
      char flag = allowedItems[i];

      StringBuffer section = new StringBuffer();
      // Defaults to 1 so the '-' case, which never reassigns it, falls through to the append
      // branch with an empty section.
      int handled = 1;
      switch (flag) {

      // Portlet
      case FLAG_ADD:
        handled = addAddMenu(section, portlet);
        break;
      case FLAG_REMOVE:
        handled = addRemoveMenu(section, portlet);
        break;
      case FLAG_REFRESH:
        handled = addRefreshMenu(section, portlet);
        break;
      case FLAG_TEMPLATE:
        handled = addTemplateMenu(section, portlet);
        break;
      case FLAG_CACHE:
        handled = addCacheMenu(section, portlet);
        break;
      case FLAG_CUSTOM:
        handled = addCustomMenu(section, portlet);
        break;

      // Publication
      case 'K':
        handled = addCaddyMenu(section, portlet);
        break;
      case 'C':
        handled = addCategoriesMenu(section, portlet);
        break;
      case 'Y':
        handled = addDeepDuplicateMenu(section, portlet);
        break;
      case 'X':
        handled = addDuplicateMenu(section, portlet);
        break;
      case 'E':
        handled = addEditMenu(section, portlet);
        break;
      case 'N':
        handled = addInspectMenu(section, portlet);
        break;
      case 'O':
        handled = addMetadataMenu(section, portlet);
        break;
      case 'R':
        handled = addRightsMenu(section, portlet);
        break;
      case 'H':
        handled = addWFHistoryMenu(section, portlet);
        break;

      // Separators
      case '-':
        addSeparator = 1;
        break;
      default:
        // Handle by the PolicyManager
        handled = CtxMenuPolicyManager.getInstance().handleCtxMenuItems(section, this, portlet, flag);
      }

      // A 0 result means the item was refused (rights, wrong portlet kind), so nothing is appended
      // and any pending separator waits for a later item.
      if (handled == 0) {
        continue;
      } else {
        // Specify if there is at least one handled item
        hasHandledItem |= handled == 1;
        // Tracing "E-F" with all handled: E appends its section, '-' sets addSeparator, F finds it
        // set, writes the separator, resets it, then appends its own section.
        if (addSeparator == 1 && flag != '-') {
          addSeparator = 0;
          addItemSeparator(sb);
        }
        sb.append(section);
      }
    }

    // step - allow policies to expand on populated ctxMenu
    CtxMenuPolicyManager.getInstance().handleCtxMenuItems(sb, this, portlet);

    if (logger.isTraceEnabled()) {
      logger.trace("sb: " + sb.toString());
      logger.trace("sb.length: " + sb.length());
    }
    return sb.toString();
  }

  /**
   * Requires a logged member who can work on the portlet; otherwise returns 0 so getCtxMenu skips
   * it.
   */
  protected int addEditMenu(StringBuffer sb, Data portlet) {

    // Check rights
    if (!isLogged() || !loggedMember.canWorkOn((Publication) portlet)) {
      return 0;
    }

    return super.addEditMenu(sb, portlet, true, true);
  }

  /**
   * Adds the cache settings submenu for a PortalElement.
   */
  protected int addCacheMenu(StringBuffer sb, Data element) {

    // Check rights
    if (!isLogged() || !loggedMember.canWorkOn((Publication) element)) {
      return 0;
    }
    // The cast assumes the element is a PortalElement; getCtxMenu only passes such elements.
    PortalElement portalElement = (PortalElement) element;

    final String cacheSectionIcon = "caches";
    final String noneIcon = "s.gif";
    final String selectedIcon = "tick";

    // Labels and values come from static methods looked up by name on the element's runtime class.
    // The values array must be at least as long as the labels array, since both are indexed by the
    // same i.
    try {
      // Label and value lists are static methods resolved on the concrete class
      Class refClass = element.getClass();
      // Title
      startSubSection(sb, glp("ui.portal.alt.portalcache"), cacheSectionIcon);

      // cache type
      startSubSection(sb, glp("ui.editportlet.cachetype"), cacheSectionIcon);
      // One parameter map is reused for every item: its update-params entry is overwritten just
      // before each addItem call, so each item renders with the JSON built in its own iteration.
      Map cmParameters = Util.getHashMap("daldator-ctxmenu-action", "update");

      Map dataMap = new HashMap();
      dataMap.put("id", element.getId());

      String[] cacheTypes = (String[]) MethodUtils.invokeStaticMethod(refClass, "getCacheTypeLabels", new Object[] {userLang});
      if (cacheTypes != null) {
        String [] cacheTypeValues = (String [])MethodUtils.invokeStaticMethod(refClass ,"getCacheTypeValues",(Object[]) null);
        String currentType = portalElement.getCacheType();
        for (int i = 0; i < cacheTypes.length; i++) {
          String cacheTypeValue = cacheTypeValues[i];
          String icon = cacheTypeValue.equals(currentType) ? selectedIcon : noneIcon;
          // The op key is overwritten on each pass and removed after the loop, so each item's JSON
          // holds only the id and that one option. An example is {"id":X,"opCacheType":v}.
          dataMap.put("opCacheType",cacheTypeValue);
          final String jsonUpdateParameters =  getJsonString(dataMap);
          cmParameters.put("daldator-ctxmenu-update-params", jsonUpdateParameters);
          CtxMenuUtil.addItem(sb, getUserLang(), true, icon, cacheTypes[i], "#", null, "ctxmenu-portlet-action", cmParameters);
        }
      }
      // remove 'opCacheType' from the data map
      dataMap.remove("opCacheType");
      endSubSection(sb);

      // cache sensibility
      startSubSection(sb, glp("ui.editportlet.cacherefine"), cacheSectionIcon);
      // Same pattern as the cache type section, using the sensibility label and value methods and
      // the opCacheSensibility key.
      String[] sensibilityTypes = (String[]) MethodUtils.invokeStaticMethod(refClass,"getCacheSensibilityLabels",new Object[] {userLang});
      if (sensibilityTypes != null) {
        String [] sensibilityTypeValues = (String [])MethodUtils.invokeStaticMethod(refClass,"getCacheSensibilityValues",(Object[]) null);
        String currentSensibility = portalElement.getCacheSensibility();
        for (int i = 0; i < sensibilityTypes.length; i++) {
          String sensibilityTypeValue = sensibilityTypeValues[i];
          String icon = sensibilityTypeValue.equals(currentSensibility) ? selectedIcon : noneIcon;

          dataMap.put("opCacheSensibility",sensibilityTypeValue);
          final String jsonUpdateParameters =  getJsonString(dataMap);
          cmParameters.put("daldator-ctxmenu-update-params", jsonUpdateParameters);

          CtxMenuUtil.addItem(sb, getUserLang(), true, icon, sensibilityTypes[i], "#", null, "ctxmenu-portlet-action", cmParameters);
        }
      }
      // remove 'opCacheSensibility' from the data map
      dataMap.remove("opCacheSensibility");
      endSubSection(sb);

      // timeout
      startSubSection(sb, glp("ui.editportlet.cachetimeout"), cacheSectionIcon);
      // The tick goes to the entry whose minute count equals this value, so it is compared as
      // minutes.
      long currentTimeout = portalElement.getInvalidTime();
      // Milliseconds per minute, for formatting. For example, 8*60 = 480 minutes becomes
      // 28,800,000 ms before DateUtil.formatDuration renders it in the user's locale.
      long minToms = 60 * 1000;

      for (int minutes : CACHE_MENU_TIMEOUT_VALUE_ARRAY) {
        dataMap.put("opCacheTimeout", Util.toString(minutes, "0"));
        final String jsonUpdateParameters =  getJsonString(dataMap);
        cmParameters.put("daldator-ctxmenu-update-params", jsonUpdateParameters);

        // Zero minutes is shown with the localized "None" label instead of a formatted duration.
        String value = minutes == 0 ? glp("ui.editportlet.cache.None") : DateUtil.formatDuration(minToms*minutes, userLocale);
        String icon = currentTimeout == minutes ? selectedIcon : noneIcon;
        CtxMenuUtil.addItem(sb, getUserLang(), true, icon, value, "#", null, "ctxmenu-portlet-action", cmParameters );
      }

      // remove 'opCacheTimeout' from the data map
      dataMap.remove("opCacheTimeout");
      
      // The first call closes the timeout submenu and the second closes the outer cache title
      // submenu opened at the start.
      endSubSection(sb);
      endSubSection(sb);
      return 1;

    } catch (IllegalArgumentException e) {
      // Any of these reflection failures is only logged. The method still returns 1, and whatever
      // was appended before the failure remains in the section.
      logger.error(e.getMessage(),e);
    } catch (SecurityException e) {
      logger.error(e.getMessage(),e);
    } catch (IllegalAccessException e) {
      logger.error(e.getMessage(),e);
    } catch (NoSuchMethodException e) {
      logger.error(e.getMessage(),e);
    } catch (InvocationTargetException e) {
      logger.error(e.getMessage(),e);
    }

    return 1;

  }

  /**
   * Serializes the map as a JSON object with Jackson. A null or empty map, or a serialization
   * failure, yields an empty string, which the callers embed as is.
   */
  private String getJsonString(Map<String, String> dataMap) {
    if (Util.isEmpty(dataMap)) {
      return "";
    }
    String jsonUpdateParameters = "";
    try {
      jsonUpdateParameters = new ObjectMapper().writeValueAsString(dataMap);
    } catch (IOException e) {
       logger.warn("JSON parsing error : " + e.getMessage(), e);
    }
    return jsonUpdateParameters;
    
  }

  /**
   * Only collection portlets get an "add" item: selections, non-collections and classes whose name
   * marks them as JSP collections return 0.
   */
  protected int addAddMenu(StringBuffer sb, Data portlet) {

    // Check rights
    if (!isLogged() || !loggedMember.canWorkOn((Publication) portlet)) {
      return 0;
    }
    final String alt = glp("ui.portalihm.alt.add");
    final String icon = "add-item";
    if (portlet instanceof PortletSelection) {
      // No add on selection
      return 0;
    } else if (portlet instanceof PortletCollection) {
      // OK -- it is a "multiple" portlet
      if (portlet.getClass().getName().contains("PortletJspCollection") || portlet.getClass().getName().contains("PortalJspCollection")) {
        // ... but a custom jsp collection
        return 0;
      }
      // The ampersands are written as &amp; because the URL is embedded in HTML.
      final String addURL = "work/pubChooser.jsp?super=com.daldator.jcms.portlet.PortalElement&amp;showReadRightsPub=false&amp;jsFunc=jQuery.daldator.portalToolbar.add";
      // The item opens the publication chooser, whose jsFunc parameter names the client-side
      // callback for the chosen element.
      CtxMenuUtil.addItem(sb, getUserLang(), true, icon, alt, addURL, null, "ctxmenu-portlet-action", Util.getHashMap("daldator-ctxmenu-action", "add"));
      return 1;
    } else {
      // Not a multiple portlet
      return 0;
    }
  }

  /**
   * Offers "remove" only when the enclosing container can be identified from the current request
   * and it is not a JSP collection.
   */
  protected int addRemoveMenu(StringBuffer sb, Data portlet) {

    // Check rights
    if (!isLogged() || !loggedMember.canWorkOn((Publication) portlet)) {
      return 0;
    }

    // 1st - Find the parent container id through the current servlet request, parameter classes
    PortalElement parent = (PortalElement) null;
    // Without a current servlet request the parent stays null and the method returns 0.
    if(channel.getCurrentServletRequest() != null){
      String classesParameter = HttpUtil.getUntrustedStringParameter(channel.getCurrentServletRequest(), "classes", null);

      // 2nd - Find the real parent data
      if (classesParameter != null) {
        // Takes the first PARENT_ID_ token in the CSS class list. For example, "box
        // PARENT_ID_abc_12 x" yields "abc_12"; an optional leading '$' is kept as part of the id.
        Matcher matcher = Pattern.compile("PARENT_ID_(\\$?[0-9a-zA-Z_\\-\\.]+)").matcher(classesParameter);
        if (matcher.find()) {
          String parentId = matcher.group(1);
          // The id is looked up as a PortalElement, and null here also makes the method return 0.
          parent = channel.getData(PortalElement.class, parentId);
        }
      }
    }

    // 3rd - If, and only if, we are able to find the related parent
    if (parent == null
        || parent.getClass().getName().contains("PortletJspCollection")
        || parent.getClass().getName().contains("PortalJspCollection")) {
      return 0;
    }

    final String alt = glp("ui.portalihm.alt.remove");
    final String icon = "cross";

    CtxMenuUtil.addItem(sb, getUserLang(), true, icon, alt, url, null, "ctxmenu-portlet-action", Util.getHashMap("daldator-ctxmenu-action", "remove"));
    return 1;
  }

  /**
   * Requires the same rights as edit; the refresh item always uses the "refresh" icon and action.
   */
  protected int addRefreshMenu(StringBuffer sb, Data portlet) {

    // Check rights
    if (!isLogged() || !loggedMember.canWorkOn((Publication) portlet)) {
      return 0;
    }

    final String alt = glp("ui.portalihm.alt.refresh");
    CtxMenuUtil.addItem(sb, getUserLang(), true, "refresh", alt, url, null, "ctxmenu-portlet-action", Util.getHashMap("daldator-ctxmenu-action", "refresh"));
    return 1;
  }

  /**
   * Adds up to two submenus: a skin chooser for skinnable portlets, then the template chooser that
   * every portlet gets once the rights check passes.
   */
  protected int addTemplateMenu(StringBuffer sb, Data data) {

    // Check custom rights for Template choice
    if (!isLogged()) {
      return 0;
    }
    PortalElement portlet = (PortalElement) data;
    if (!loggedMember.canWorkOn(portlet)) {
      return 0;
    }

    // Look & Feel (Portlet's skin)
    if (portlet instanceof PortletSkinable) {
      String alt = glp("ui.editportlet.skin");
      String icon = "portal-look-nfeel3";
      // The skin list is taken from the type entry of the generated skinnable base class resolved
      // in the constructor, and the choice is sent as opSkin.
      addTemplateMenu(sb, portlet.getWorkspace().getWSTypeEntry(abstractPortletSkinableClass), alt, icon, portlet.getId(), "opSkin", ((PortletSkinable) portlet).getSkin("box"));
    }

    // Template
    String alt = glp("ui.editportlet.tmpl");
    String icon = "portal-look-nfeel2";
    // Templates come from the portlet's own class entry in its workspace, and the choice is sent
    // as opTmpl with the current template ticked.
    addTemplateMenu(sb, portlet.getWorkspace().getWSTypeEntry(portlet.getClass()), alt, icon, portlet.getId(), "opTmpl", portlet.getTemplate("box"));

    return 1;
  }

  /**
   * Writes one submenu of template choices for a type entry. Each choice becomes a list item whose
   * link posts the update JSON for param, with the entry matching templateName ticked.
   */
  private void addTemplateMenu(StringBuffer sb, WSTypeEntry wsTypeEntry, String menuAlt, String icon, String portletId, String param, String templateName) {
    final String iconSelected = "tick";

    // Template list
    Set<TypeTemplateEntry> templates = new TreeSet<TypeTemplateEntry>(new TypeTemplateEntry.LabelComparator(userLang));
    // The TreeSet orders entries by their label in the user's language. Entries the comparator
    // treats as equal are kept only once.
    templates.addAll(wsTypeEntry.getTemplateEntrySet("box"));

    startSubSection(sb, menuAlt, icon);
    for (TypeTemplateEntry template : templates) {
      // Internal templates are never offered in the menu.
      if(template.isInternal()) {
        continue;
      }
      final String label = template.getLabel(userLang);
      String itemIcon = template.getName().equals(templateName) ? iconSelected : "s.gif";
      // The thumbnail path is resolved to a file on disk. Its existence decides both the
      // dropdown-submenu class and the nested preview list.
      File thumbnailFile = new File(channel.getRealPath(template.getThumbnailPath()));

      // Update the menu item through data and cmParameters maps
      Map dataMap = new HashMap();
      dataMap.put("id", portletId);
      dataMap.put(param, template.getName());
      
      sb.append("<li class='icon "+ (thumbnailFile.exists() ? "dropdown-submenu" : "" )  +"' >");
      // The JSON attribute is wrapped in single quotes because Jackson output uses double quotes.
      // The template attribute carries the currently selected template name, not this entry's.
      sb.append("<a href='#' class=\"ctxmenu-portlet-action\" data-daldator-ctxmenu-action=\"update\" data-daldator-ctxmenu-template=\"" + templateName + "\" data-daldator-ctxmenu-update-params='" + getJsonString(dataMap)+  "' title=\"" + label + "\">");
      sb.append(IconManager.getInstance().getHtmlIcon(itemIcon, null));
      sb.append(label);
      sb.append("</a>");
      // Check if we have a thumbnail
      if (thumbnailFile.exists()) {
        // The nested list shows the thumbnail image as an info preview next to the choice.
        sb.append("<ul class='ctxInfo dropdown-menu'>");
        addInfoImage(sb, template.getThumbnailPath());
        sb.append("</ul>");
      }
      sb.append("</li>");
    }
    endSubSection(sb);
    
  }

  /**
   * Restricted to administrators, unlike the other items, which only require work rights on the
   * portlet.
   */
  @Override
  protected int addCaddyMenu(StringBuffer sb, Data portlet) {

    // Check rights (admin only)
    if (!isAdmin) {
      return 0;
    }

    return super.addCaddyMenu(sb, portlet);
  }

  /**
   * PortletQueryForeach only.
   *
   * @param sb
   * @param portlet
   */
  protected int addCustomMenu(StringBuffer sb, Data portlet) {
    // Check rights
    if (!isLogged()) {
      // Returns 0 without a logged member who can work on the portlet. Other portlet types pass
      // these checks and return 1 with nothing appended.
      return 0;
    }

    if (!loggedMember.canWorkOn((Publication) portlet)) {
      return 0;
    }

    // The class was resolved by name in the constructor. If that lookup failed, no custom items
    // are built.
    if (pqfClass != null && pqfClass.isInstance(portlet)) {
      // Pager
      String alt = glp("ui.portalihm.alt.pager");
      String icon = "daldator-pager";
      startSubSection(sb, glp("ui.portalihm.alt.pager"), icon);

      // Update the menu item through data and cmParameters maps
      Map<String, String> optionsMap = new LinkedHashMap<String, String>();
      // LinkedHashMap keeps insertion order, which becomes the menu order. Keys are property keys
      // for glp and values are the stored pager settings.
      optionsMap.put("ui.portalihm.alt.pager.no", "No");
      optionsMap.put("ui.portalihm.alt.pager.yes", "Yes");
      optionsMap.put("ui.portalihm.alt.pager.link", "Link");
      
      Map dataMap = new HashMap();
      // This parameter map is shared by all three submenus, while dataMap is recreated per submenu
      // so each JSON holds only the id and one op key.
      Map cmParameters = new HashMap();
      
      dataMap.put("id", portlet.getId());
      cmParameters.put("daldator-ctxmenu-action", "update");
  
      String opParameter = "opShowPager";
      for (String key : optionsMap.keySet()) {
        dataMap.put(opParameter,optionsMap.get(key));
        final String jsonUpdateParameters =  getJsonString(dataMap);
        cmParameters.put("daldator-ctxmenu-update-params", jsonUpdateParameters);
        // The tick goes to the option whose value equals the portlet's current pager setting.
        boolean selected = ((PortletQueryForeach)portlet).getShowPager().equals(optionsMap.get(key));
        CtxMenuUtil.addItem(sb, getUserLang(), true, selected ? "tick" : "" , glp(key) , "#", null, "ctxmenu-portlet-action", cmParameters);
      }
      endSubSection(sb);
      
      // number of results
      icon = "results";
      startSubSection(sb, glp("ui.portalihm.alt.results"), icon);

      dataMap = new HashMap();
      dataMap.put("id", portlet.getId());
      optionsMap = new LinkedHashMap<String, String>();
      optionsMap.put("2", "2");
      optionsMap.put("3", "3");
      optionsMap.put("5", "5");
      optionsMap.put("8", "8");
      optionsMap.put("10", "10");

      opParameter = "opMaxResults";
      for (String key : optionsMap.keySet()) {
        dataMap.put(opParameter, optionsMap.get(key));
        final String jsonUpdateParameters =  getJsonString(dataMap);
        cmParameters.put("daldator-ctxmenu-update-params", jsonUpdateParameters);
        // Option values are parsed to int with -1 as the fallback, then compared to the portlet's
        // max results. For example, "8" ticks when getMaxResults() is 8.
        boolean selected = ((PortletQueryForeach)portlet).getMaxResults() == Util.toInt(optionsMap.get(key), -1);
        CtxMenuUtil.addItem(sb, getUserLang(), true, selected ? "tick" : "", glp(key), "#", null, "ctxmenu-portlet-action", cmParameters);
      }
      endSubSection(sb);
      
      
      // order by 
      icon = "orderby";
      startSubSection(sb, glp("ui.portalihm.alt.orderby"), icon);

      dataMap = new HashMap();
      dataMap.put("id", portlet.getId());

      // Keys here are the localized labels and values are the order-by field names sent as
      // opOrderBy.
      optionsMap = new LinkedHashMap<String, String>();
      optionsMap.put(glp("ui.portalihm.alt.orderby.cdate"), "cdate");
      optionsMap.put(glp("ui.portalihm.alt.orderby.udate"), "udate");
      optionsMap.put(glp("ui.portalihm.alt.orderby.mdate"), "mdate");
      optionsMap.put(glp("ui.portalihm.alt.orderby.pdate"), "pdate");
      optionsMap.put(glp("ui.portalihm.alt.orderby.edate"), "edate");
      optionsMap.put(glp("ui.portalihm.alt.orderby.sdate"), "sdate");
      optionsMap.put(glp("ui.portalihm.alt.orderby.title"), "title");
      optionsMap.put(glp("ui.portalihm.alt.orderby.random"), "random");
      optionsMap.put(glp("ui.portalihm.alt.orderby.reader"), "reader");
      optionsMap.put(glp("ui.portalihm.alt.orderby.voteScore"), "voteScore");
      optionsMap.put(glp("ui.portalihm.alt.orderby.popularity"), "popularity");
      
      opParameter = "opOrderBy";
      for (String key : optionsMap.keySet()) {
        dataMap.put(opParameter, optionsMap.get(key));
        final String jsonUpdateParameters =  getJsonString(dataMap);
        cmParameters.put("daldator-ctxmenu-update-params", jsonUpdateParameters);
        boolean selected = ((PortletQueryForeach)portlet).getOrderBy().equals(optionsMap.get(key));
        CtxMenuUtil.addItem(sb, getUserLang(), true, selected ? "tick" : "", glp(key), "#", null, "ctxmenu-portlet-action", cmParameters);
      }
      endSubSection(sb);
    }
    
    // Returned even when the portlet is not a PortletQueryForeach, so getCtxMenu still treats it
    // as handled.
    return 1;

  }
}
