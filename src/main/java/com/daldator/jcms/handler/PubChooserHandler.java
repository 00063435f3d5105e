/*
 * Backs a publication chooser component: it narrows a query to chosen types, workspaces and the
 * logged member, then tells the page which type filters, sub type lists, add buttons and upload
 * drop zone to show. Type settings flow in through setSuper or setInitialSuper, and
 * showTypeChooser turns the super type names into classes in typeClasses. The other show methods,
 * getSubTypes and getAddButtonTypes read typeClasses, typeSet and the chooser workspace. setWrkspc
 * maps the two "all" choices to an empty workspace filter plus flags. The result set is computed
 * once per handler and then reused.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Form;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.WFState;
import com.daldator.jcms.media.MediaQueryFilter;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.taglib.settings.impl.TextFieldSettings;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Handler for pubChooser.jsp component.
 *
 */
public class PubChooserHandler extends QueryHandler {

  /**
   * Logs classes that cannot be resolved from type names.
   */
  private static final Logger        LOGGER              = Logger.getLogger(PubChooserHandler.class);

  /**
   * Needed before "ALL_MY_WORKSPACES" is chosen, since setWrkspc calls it without a null check.
   */
  protected com.daldator.jcms.workspace.WorkspaceQueryHandler workspaceQueryHandler;
  /**
   * True once super types were given. showTypeChooser resets it to false when a broad root type is
   * among them, which makes every show...InChooser method return true.
   */
  protected boolean                  typeSet;
  protected String[]                 superTypes;
  protected String                   itemAction;
  /**
   * Stays null until setFilterMode is called, and then neither MINE branch applies.
   */
  protected FilterMode               filterMode;
  protected boolean                  multivalue;
  protected String                   jsFunc;
  /**
   * Workspace resolved from the first workspace id. It stays null for the two "all workspaces"
   * choices, which hides the status filter and the add button.
   */
  protected Workspace                chooserWorkspace;
  protected boolean                  isAllWorkspace      = true;
  protected boolean                  isAllMyWorkspace    = false;
  private boolean                    enableDrop;
  /**
   * Hold the previously computed resultset during doHandler invocation.
   */
  protected QueryResultSet           resultSet;

  /**
   * Returns the cached result set, computing it when it is still empty.
   */
  @Override
  public QueryResultSet getResultSet() {
    // Util.notEmpty, not a null check, is the cache test, so an empty result set is queried again
    // on the next call.
    if (Util.notEmpty(resultSet)) {
      return resultSet;
    }
    resultSet = super.getResultSet();
    return resultSet;
  }

  public enum FilterMode {
    MINE, ALL
  }

  /**
   * The chooser's workspace parameter goes through the local setWrkspc, so the "all" keywords are
   * handled here too.
   */
  @Override
  public void setWs(String wrkspc) {
    setWrkspc(wrkspc);
  }

  public String[] getSuperTypes() {
    return superTypes;
  }

  public void setSuperTypes(String[] types) {
    // validateTypesArray filters the names before they are stored as super types.
    superTypes = validateTypesArray(types);
  }

  // Sets the super types and uses them as query types when no types are set yet
  public void setInitialSuper(String... types) {
    String[] validTypes = validateTypesArray(types);
    setTypeSet(true);
    setSuperTypes(validTypes);
    setSearchInDB(true);
    // Asks the media query filter to show all media, so nothing is hidden in the chooser.
    getQueryFilterContext().put(MediaQueryFilter.CTXT_SHOW_ALL_MEDIA, Boolean.TRUE); // Show all media in chooser
    // Existing query types win. For example, with types already ["FileDocument"],
    // setInitialSuper("Content") changes only the super types.
    if (Util.isEmpty(getTypes())) {
      setTypes(validTypes);
    }
  }

  /**
   * Set the given types both as query types and as super types
   */
  public void setSuper(String... types) {
    String[] validTypes = validateTypesArray(types);
    setTypes(validTypes);
    setTypeSet(true);
    setSuperTypes(validTypes);
    setSearchInDB(true);
  }

  /**
   * Filled only by showTypeChooser, so the sub type and show...InChooser methods depend on it
   * being called first. Entries are added on each call and never removed.
   */
  Set<Class<? extends Data>> typeClasses = new HashSet<>();

  // Returns true if no type is set or if a super type is Publication, Content, UserContent, Form or Portlet.
  public boolean showTypeChooser() {
    String[] superTypes = getSuperTypes();
    if (isTypeSet()) {
      for (String superType : superTypes) {
        try {
          // Unknown names are logged and skipped, so typeClasses may hold fewer classes than
          // superTypes has names.
          typeClasses.add(channel.getClass(superType));
        } catch (ClassNotFoundException e) {
          LOGGER.warn("Could not find class " + superType, e);
        }
      }
      if (typeClasses.contains(Publication.class) || typeClasses.contains(Content.class)
          || typeClasses.contains(UserContent.class) || typeClasses.contains(Form.class) || typeClasses.contains(Portlet.class)) {
        // A broad super type lets the user pick any type, so the chooser acts as if no type was
        // set.
        setTypeSet(false);
        return true;
      }
    }
    return !isTypeSet();
  }

  protected Set<Class<?>> subTypeSet = null;

  /**
   * Takes whichever class the set yields first. It lists that class's sub types, abstract ones
   * included, and removes the class itself, so a type with no sub types gives an empty set.
   */
  public void initSubTypeSet() {
    Set<Class<?>> subTypes = getSubTypes((Class) Util.getFirst(typeClasses), false);
    subTypes.remove(Util.getFirst(typeClasses));
    subTypeSet = subTypes;
  }

  public Set<Class<?>> getSubTypeSet() {
    return subTypeSet;
  }

  public boolean showSubTypeChooser() {
    // No super type class, no sub type chooser

    if (Util.isEmpty(typeClasses)) {
      return false;
    }

    // We don't want to see the sub types choices if the super type is Content, UserContent, Form, Portlet
    if (typeClasses.contains(Content.class) || typeClasses.contains(UserContent.class) || typeClasses.contains(Form.class)
        || typeClasses.contains(Portlet.class)) {
      return false;
    }

    // Computed once. Later changes to typeClasses do not refresh it.
    if (subTypeSet == null) {
      initSubTypeSet();
    }

    return Util.notEmpty(getSubTypeSet());
  }

  public boolean showPublicationInChooser() {
    if (!isTypeSet()) {
      return true;
    }
    return typeClasses.contains(Publication.class);
  }

  public boolean showContentInChooser() {
    if (!isTypeSet()) {
      return true;
    }
    return typeClasses.contains(Content.class);
  }

  public boolean showUserContentInChooser() {
    if (!isTypeSet()) {
      return true;
    }
    return typeClasses.contains(UserContent.class);
  }

  public boolean showFormInChooser() {
    if (!isTypeSet()) {
      return true;
    }
    return typeClasses.contains(Form.class);
  }

  public boolean showPortletInChooser() {
    if (!isTypeSet()) {
      return true;
    }
    return typeClasses.contains(Portlet.class);
  }

  public boolean isDropEnabled() {
    return enableDrop;
  }

  @Override
  protected void init() {
    // Stores the logged member through the handler's setter for use by the query.
    setLoggedMember(getLoggedMember());
    // Show last updated item first by default
    setSort("mdate");
    // A fixed page size of 200 items per chooser request.
    setPageSize(200);
    setTypesOff();

    setCheckPstatus(false);

    // Select All Workspaces
    if (showAllWorkspaceFilter()) {
      // Administrators start on all workspaces. These flags may be overwritten later by setWrkspc.
      isAllWorkspace = true;
      isAllMyWorkspace = false;
    }

    // Show the publication of the logged member
    if (getAvailableFilterMode() == FilterMode.MINE) {
      // In MINE mode only items whose member id is the logged member's are queried.
      setMids(getLoggedMember().getId());
    }

    // An explicit item action wins. Otherwise the priority is multivalue, then the "UnifiedInsert"
    // request attribute, then a JavaScript callback, then the default. For example, multivalue
    // true with a jsFunc set gives "pubChooserMultipleInsert".
    if (Util.isEmpty(getItemAction())) {
      boolean unifiedInsert = Util.toBoolean(request.getAttribute("UnifiedInsert"), false);
      if (isMultivalue()) {
        setItemAction("pubChooserMultipleInsert");
      } else if (unifiedInsert) {
        setItemAction("unifiedInsertSelect");
      } else if (Util.notEmpty(getJsFunc())) {
        setItemAction("jsFuncInsert");
      } else {
        setItemAction("pubChooserInsert");
      }
    }
  }

  // Use by pubChooser.jsp  component to dynamically added required dependencies to JcmsContext.
  public void addFrontEndDependencies() {
    // The dropzone script backs the drop upload offered when isDropEnabled is true.
    addJavaScript("frontlib/dropzone/dropzone.js");

    addCSSHeader("css/daldator/core/components/loading/daldator-loading-circle.css");
    addJavaScript("js/daldator/core/components/daldator-loading-circle.js");

    addJavaScript("js/daldator/core/daldator-field-autocomplete.js");

    // select2 dependencies
    addJavaScript("frontlib/select2/js/select2.full.js");
    addCSSHeader("frontlib/select2/css/select2.css");
    addCSSHeader("frontlib/select2bootstraptheme/select2-bootstrap.css");

    // Unified insert
    addJavaScript("js/daldator/ux/daldator-unifiedinsert.js");

    // PubChooser
    addJavaScript("js/daldator/ux/daldator-pub-chooser.js");
    addCSSHeader("css/daldator/ux/daldator-pub-chooser.css");

    // Some polyfills
    addJavaScript("js/lib/polyfills/FormData.js");
    addJavaScript("js/daldator/core/utils/daldator-formdata-utils.js");
  }

  public Set<Publication> getSortedSet() {
    return getResultSet().getAsSortedSet();
  }

  public boolean showPStatusFilter() {
    // Workflow states are filtered only within one workspace, so "all" modes hide the status
    // filter.
    return getAvailableChooserWorkspace() != null;
  }

  public boolean showAuthorAndGroupFilters() {
    return (getAvailableFilterMode() != FilterMode.MINE);
  }

  public boolean showAdditionalFilters() {
    return (showPStatusFilter() || showAuthorAndGroupFilters());
  }

  public Set<WFState> getWFStates() {
    Class type = null;
    try {
      // Uses only the first query type. An unknown name leaves type null and prints the stack
      // trace.
      type = channel.getClass((String) Util.getFirst(getTypes()));
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    // Falls back to the Content workflow when the type has none in the current workspace.
    return workspace.getWorkflow(type) == null ? workspace.getWorkflow(Content.class).getStateSet() : workspace.getWorkflow(type).getStateSet();
  }

  public TextFieldSettings getSearchFieldSettings() {
    // Data attributes that point the autocomplete script at the items JSP and at the table body it
    // refills.
    Map<String,Object> map = new HashMap<>();
    map.put("daldator-field-autocomplete", "jcore/pubchooser/pubChooserItems.jsp");
    map.put("daldator-field-autocomplete-form", "true");
    map.put("daldator-target",".js-table-chooser-body");
    Map<String,Object> map1 = new HashMap<>();
    map1.put("autocomplete","off");
    return ((new TextFieldSettings()
        .placeholder("ui.com.placeholder.search")
        .css("no-focus pub-chooser-search"))
        .htmlAttributes(map1))
        .dataAttributes(map);
  }

  public boolean showAddButton() {
    // An add button needs one target workspace.
    if (getAvailableChooserWorkspace() == null) {
      return false;
    }

    if (Util.isEmpty(getSuperTypes()) && Util.isEmpty(getTypes())) {
      return false;
    }

    // Query types alone are enough once super types are absent.
    if (Util.isEmpty(getSuperTypes()) && Util.notEmpty(getTypes())) {
      return true;
    }

    Class type = null;
    try {
      // Only the first super type is resolved. An unknown class hides the button.
      type = channel.getClass(getSuperTypes()[0]);
    } catch (ClassNotFoundException e) {
      return false;
    }
    if (type == Publication.class) {
      return true;
    }
    return true;
  }

  private boolean isPublicationType() {
    // Only a single query type can count as Publication.
    if (getTypes().length > 1) {
      return false;
    }

    Class type = null;
    try {
      type = channel.getClass((String) Util.getFirst(getTypes()));
    } catch (ClassNotFoundException e) {
    }

    if (type == Publication.class) {
      return true;
    }

    return false;
  }

  public Set<Class<?>> getAddButtonTypes() {

    // The set type() section
    if (Util.notEmpty(getTypes())) {
      Set<Class<?>> addButtonTypes = new HashSet<>();
      // For Publication the add button offers Content and all its concrete sub types.
      if (isPublicationType()) {
        addButtonTypes.add(Content.class);
        addButtonTypes.addAll(getSubTypes(Content.class, true));
        // Drop upload is enabled as soon as one offered type is a FileDocument. isDropEnabled
        // depends on this method having run first.
        for (Class type : addButtonTypes) {
          if (FileDocument.class.isAssignableFrom(type)) {
            enableDrop = true;
            break;
          }
        }
        return addButtonTypes;
      }
      // Add each type with its concrete sub types
      for (String typeName : getTypes()) {
        try {
          Class type = channel.getClass(typeName);
          addButtonTypes.add(type);
          addButtonTypes.addAll(getSubTypes(type, true));
          for (Class subType : addButtonTypes) {
            if (FileDocument.class.isAssignableFrom(subType)) {
              enableDrop = true;
              break;
            }
          }
        } catch (ClassNotFoundException e) {
          LOGGER.warn("Could not find class " + typeName, e);
        }
      }
      return addButtonTypes;
    }

    // With a single super type, the add button displays its sub types the member can publish
    if (this.getSuperTypes().length == 1) {
      Class type = null;
      try {
        type = channel.getClass(this.getSuperTypes()[0]);
      } catch (ClassNotFoundException e) {
        return Collections.emptySet();
      }
      return getSubTypes(type, false).stream().filter(canPublish(getLoggedMember(), isAllMyWorkspace, chooserWorkspace)).collect(Collectors.toSet());
    }
    return null;
  }

  /**
   * In "all my workspaces" mode the member's global publish right is checked, otherwise the right
   * in the chooser workspace.
   */
  private Predicate<Class> canPublish(Member member, boolean allMyWorkspaces, Workspace workspace) {
    return clazz -> {
      if (!allMyWorkspaces) {
        return member.canPublish(clazz, workspace);
      }
      return member.canPublish(clazz);
    };
  }

  public boolean isAllWorkspace() {
    return isAllWorkspace;
  }

  public boolean isAllMyWorkspace() {
    return isAllMyWorkspace;
  }

  public boolean showAllWorkspaceFilter() {
    // Only administrators get the all workspaces filter.
    return isAdmin;
  }

  public com.daldator.jcms.workspace.WorkspaceQueryHandler getWorkspaceQueryHandler() {
    return workspaceQueryHandler;
  }

  public void setWorkspaceQueryHandler(com.daldator.jcms.workspace.WorkspaceQueryHandler workspaceQueryHandler) {
    this.workspaceQueryHandler = workspaceQueryHandler;
  }

  public boolean isTypeSet() {
    return typeSet;
  }

  public void setTypeSet(boolean typeSet) {
    this.typeSet = typeSet;
  }

  public String getItemAction() {
    return itemAction;
  }

  public void setItemAction(String action) {
    // Action names are checked against letters, digits, underscore and hyphen.
    this.itemAction = HttpUtil.validateString(action, "^[0-9a-zA-Z_\\-]+$");
  }

  public FilterMode getAvailableFilterMode() {
    return filterMode;
  }

  public void setFilterMode(String mode) {
    // Enum.valueOf needs an exact constant name such as "MINE". Any other text throws
    // IllegalArgumentException.
    this.filterMode = FilterMode.valueOf(mode);
  }

  public boolean isMultivalue() {
    return multivalue;
  }

  public void setMultivalue(boolean multivalue) {
    this.multivalue = multivalue;
  }

  public String getJsFunc() {
    return jsFunc;
  }

  public void setJsFunc(String jsFunc) {
    this.jsFunc = jsFunc;
  }

  public void setChooserWorkspace(String wrkspc) {
    // Resolves the workspace object, then applies the same id as a query filter.
    chooserWorkspace = channel.getWorkspace(wrkspc);
    setWrkspc(wrkspc);
  }

  public Set<Class<?>> getSubTypes(Class type, boolean excludeAbstract) {
    // First we get all subTypes of this class and if there is a workspace filter we set the list to it
    List<Class<?>> list = new ArrayList<>();
    // With a chooser workspace, sub types come from that workspace. Otherwise they come from the
    // whole channel.
    if (getAvailableChooserWorkspace() != null) {
      list.addAll(getAvailableChooserWorkspace().getSubTypeSet(type));
    } else {
      list.addAll(channel.getSubTypeList(type));
    }
    // Now if exludeAbstract is true we get all concrete subTypes, else
    // we use all the subTypes of the list(can contained Abstract classes)
    if (excludeAbstract) {
      Set<Class<?>> concreteTypes = new HashSet<>();
      for (Class tmpClass: list) {
        // Abstract types are dropped here, so they never appear among creatable types.
        if (!channel.getTypeEntry(tmpClass).isAbstract()) {
          concreteTypes.add(tmpClass);
        }
      }
      // Both branches sort by the handler's workspace and user language.
      return JcmsUtil.getSortedClass(concreteTypes, workspace, userLang);

    } else {
      return JcmsUtil.getSortedClass(list, workspace, userLang);
    }
  }

  @Override
  public void setWrkspc(String... wrkspcs) {
    // The two keywords act only when passed alone. The query workspace is cleared, the flags are
    // set, and chooserWorkspace keeps its earlier value.
    if (wrkspcs.length == 1) {
      if (wrkspcs[0].equals("ALL_WORKSPACES")) {
        super.setWrkspc("");
        isAllWorkspace = true;
        isAllMyWorkspace = false;
        return;
      } else if (wrkspcs[0].equals("ALL_MY_WORKSPACES")) {
        super.setWrkspc("");
        isAllWorkspace = false;
        isAllMyWorkspace = true;
        // Limits results to workspaces the member belongs to, through the injected workspace query
        // handler.
        getWorkspaceQueryHandler().setBelongsToWorkspace(true);
        return;
      }
    }
    // A normal id list sets chooserWorkspace from its first id, and all ids filter the query.
    chooserWorkspace = channel.getWorkspace((String) Util.getFirst(wrkspcs));
    super.setWrkspc(wrkspcs);
  }

  /* FileDocument sub content Upload part */
  /**
   * @return The super Class of the document to be create in the UnifiedInsert
   */
  public Class getFileDocumentSuperClass() {
    // Needs at least one query type, otherwise the array access fails.
    String typeName = this.getTypes()[0];
    Class fileDocumentClass = null;
    try {
      fileDocumentClass = channel.getClass(typeName);
      // Content is widened to FileDocument, and unknown names fall back to FileDocument. For
      // example, "Content" gives FileDocument.
      if (fileDocumentClass == Content.class) {
        return FileDocument.class;
      }
      return fileDocumentClass;
    } catch (ClassNotFoundException e) {
      return FileDocument.class;
    }
  }

  /**
   * Returns the available chooser workspace.
   */
  public Workspace getAvailableChooserWorkspace() {
    return chooserWorkspace;
  }
}
