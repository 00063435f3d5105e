package com.daldator.jcms.handler;

import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.FieldStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Controller of the 'editCat.jsp' jsp
 */
public class EditCatHandler
  extends EditDataHandler {
  
  public static final String REVISION = "$Revision: 135742 $";

  private static final Logger LOGGER = Logger.getLogger(EditCatHandler.class);

  
  /**
   * Tab indices used by setOpenTab. PREVIOUS_TAB means no tab is forced.
   */
  public static final int PREVIOUS_TAB = -1;
  public static final int GENERAL_TAB = 0;
  public static final int ADVANCED_TAB = 5;
  public static final int READ_RIGHT_TAB = 3;
  public static final int PARENT_TAB = 4;
  
  protected boolean opDeepCopy;
  protected boolean opCatUp;
  protected boolean opCatDown;
  protected boolean opAddItemReadRights;
  
  protected String name = "";
  protected HashMap<String, String> nameML;
  protected String description = "";
  protected HashMap<String, String> descriptionML;
  protected String[] synonyms = new String[0];
  protected boolean selectable = true;
  protected int childrenOrder = 1;
  protected boolean childrenOrderProvided = false;
  protected String icon = ""; 
  protected HashMap<String, String> iconML;
  protected String image = ""; 
  protected HashMap<String, String> imageML;
  protected String color = ""; 
  protected boolean newTab;
  
  protected int authorizedMemberSetAddCount = 0;
  protected int authorizedGroupsAddCount = 0;
  
  protected TreeSet<Member> authorizedMemberSet;
  protected TreeSet<Group> authorizedGroupSet;
  
  protected HashSet<Member> useMemberSet;
  protected HashSet<Group> useGroupSet;
  
  protected HashSet<Member> managerMemberSet;
  protected HashSet<Group> managerGroupSet;
  
  protected TreeSet<String> friendlyURLSet;
  
  protected Category parent;
  
  protected boolean workspaceFilter = true;
  protected boolean allWorkspaceFilter = false;
  
  protected Category category; 
  
  protected int openTab = GENERAL_TAB;
  
  protected Category workingCat;
  
  protected boolean parentHasChanged;
  
  /**
   * FieldStatus Map
   * Initialize by getFieldStatus()
   */
  protected Map<String, FieldStatus> fieldStatusMap;
  
  //---------------------------------------------------------------
  // Operation Validate/Perform
  //---------------------------------------------------------------  
  @Override
  public boolean processAction() throws IOException {

    if (!super.processAction()) {
      return false;
    }
    
    // true is returned because the forbidden response has already been sent.
    if (loggedMember == null || !loggedMember.canEditCategories()) {
      sendForbidden();
      return true;
    }
    
    // Get root category
    if (parent == null) {
      // The parent is resolved before the op check so that plain page display also has a parent.
      // With the workspace filter on, and not the all-workspace filter, the first workspace
      // category is used. getFirstRootCategory can return null.
      parent = workspaceFilter && !allWorkspaceFilter ? getFirstRootCategory() : channel.getRootCategory();
    }
    
    if (!op) {
      return false;
    }
    
    // Extension validation
    if (extFormHandler != null && extFormHandler.validateAdd()) {
      return false;
    }

    // The first operation whose validation passes is performed. The rest are skipped even if their
    // flags are set, so this order decides precedence.
    if (validateCreate()) {
      return performCreate();
    }

    if (validateUpdate()) {
      return performUpdate();
    }

    if (validateDelete()) {
      return performDelete();
    }
    
    if (validateDeepCopy()) {
      return performDeepCopy();
    }
    
    if (validateCancel()) {
      return performCancel();
    }
    
    if (validateCatUp()) {
      return performCatUp();
    }
    
    if (validateCatDown()) {
      return performCatDown();
    }
    
    if (validateAddItemReadRights()) {
      return performAddItemReadRights();
    }

    return false;
  }
  
  /**
   * Returns the only category of the workspace or, when there are several, the first in the logged
   * member's language order. Returns null if the workspace gives no set.
   */
  private Category getFirstRootCategory() {
    
    Set catSet = getWorkspace().getCatSet(loggedMember);
    
    if (catSet == null) {
      return null;
    }
    
    if (catSet.size() == 1) {
      return (Category) Util.getFirst(catSet);
    }
    else {
      Set set = new TreeSet(Category.getOrderComparator(loggedMember.getLanguage()));
      set.addAll(catSet);
      return (Category) Util.getFirst(set);
    }
  }
  
  /**
   * Return true if the given category is the parent or an ancestor of the parent category (of the editCat.jsp page)
   * @return  true if the given category is expanded, false otherwise
   */
  public boolean isExpanded(Category currentCat) {
    
    Category pid = getAvailableParent();
    
    if (pid == null) {
      return false;
    }
    
    // true if the category is the parent category (of the editCat.jsp page) or an ancestor of it
    if (currentCat != pid && !currentCat.containsDescendant(pid)) {
      return false;
    }
    
    return true;
  }
   
  @Override
  public Class getDataClass() {
    return Category.class;
  }
  
  //---------------------------------------------------------------
  // Setters
  //---------------------------------------------------------------  
  void setFields(Category data) {
    super.setFields(data);
    
    // Compute order
    int order = !opCreate && category != null ? category.getOrder() : 0;

    Category oldParentCat = data.getParent();
    Category newParentCat = getAvailableParent();

    // A category that moves into a custom-ordered parent is placed after the current last child.
    // For example, siblings at orders 0,1,4 give order 5. The isNode() check keeps set.last() away
    // from an empty children set. newParentCat must not be null when it differs from the old
    // parent.
    if (oldParentCat != newParentCat && newParentCat.isCustomOrder() && newParentCat.isNode()) {
      TreeSet set = new TreeSet(Category.getOrderComparator(userLang));
      set.addAll(newParentCat.getChildrenSet());
      Category lastCat = (Category) set.last();
      order = lastCat.getOrder() + 1;
    }
    // If both categories are the same, check if the selection mode is custom order
    else if (opCreate && oldParentCat == newParentCat && oldParentCat.isCustomOrder()) {
      TreeSet set = new TreeSet(Category.getOrderComparator(userLang));
      set.addAll(oldParentCat.getChildrenSet());
      Category lastCat = (Category) set.last();
      order = lastCat.getOrder() + 1;
    }
    
    data.setOrder(order);
    data.setName(getAvailableName());
    data.setNameML(getAvailableNameML());
    data.setDescription(getAvailableDescription());
    data.setDescriptionML(getAvailableDescriptionML());
    data.setSynonyms(getAvailableSynonyms());
    data.setSelectable(getAvailableSelectable());
    data.setChildrenOrder(getAvailableChildrenOrder());
    data.setIcon(getAvailableIcon());
    data.setIconML(getAvailableIconML());
    data.setImage(getAvailableImage());
    data.setImageML(getAvailableImageML());
    data.setColor(getAvailableColor());
    data.setNewTab(getAvailableNewTab());
    
    // The root never receives a parent, so its position in the tree is left untouched.
    if (!data.isRoot()) {
      data.setParent(getAvailableParent());
    }
    data.setAuthor(loggedMember);
    
    // These casts require the available sets to be TreeSet or HashSet (or null). The id setters
    // below build exactly these types.
    data.setAuthorizedMemberSet((TreeSet<Member>) getAvailableAuthorizedMemberSet());
    data.setAuthorizedGroupSet((TreeSet<Group>) getAvailableAuthorizedGroupSet());
    
    data.setUseMemberSet((HashSet<Member>) getAvailableUseMemberSet());
    data.setUseGroupSet((HashSet<Group>) getAvailableUseGroupSet());
    
    data.setManagerMemberSet((HashSet<Member>) getAvailableManagerMemberSet());
    data.setManagerGroupSet((HashSet<Group>) getAvailableManagerGroupSet());
    
    data.setFriendlyURLSet(getAvailableFriendlyURLSet());
  }
  
  /**
   * Process control status
   * Overide to force current tab selection if error status concerns a tab
   */
  @Override
  protected boolean processStatus(ControllerStatus status) throws IOException {

    // Force Tab (even if the field is not in error)
    // => same as extension form error field
    if (status != null) {
      // Topics 201 and 202 open the parent and advanced tabs. Any other non-null status opens the
      // general tab. A null status leaves the open tab unchanged.
      if (status.getTopic() == 201) {
        setOpenTab(PARENT_TAB);
      }
      else if (status.getTopic() == 202) {
        setOpenTab(ADVANCED_TAB);
      }
      else {
        setOpenTab(GENERAL_TAB);
      }
    }

    return super.processStatus(status);
  }
  
  /**
   * Perform redirection
   * 
   */
  @Override
  protected void sendRedirect() throws IOException {
    // An explicit redirect takes priority. Otherwise the editor reopens on the available parent,
    // which must not be null here.
    if (Util.notEmpty(redirect)) {
      sendRedirect(redirect);
    }
    else {
      // Force filter param for root category
      String wsFilter = isWorkspaceFilter() ? "" : "&workspaceFilter=false";
      sendRedirect("work/editCat.jsp?pid=" + getAvailableParent().getId() + wsFilter);
    }
  }
  
  //---------------------------------------------------------------
  // Operations
  //--------------------------------------------------------------- 

  /**
   * Validate create op
   * 
   * @return true, if successful
   * @throws IOException 
   */
  protected boolean validateCreate()
    throws IOException {
    
    if (!opCreate) {
      return false;
    }
    
    // processAction may have left parent null (from getFirstRootCategory), so a create falls back
    // to the channel root.
    if (parent == null) {
      parent = channel.getRootCategory();
    }
    
    workingCat = new Category();
    setFields(workingCat);
    
    // Check view status
    if (!processStatus(workingCat.checkCreate(loggedMember, getControllerContext()))) {
      return false;
    }
    
    if (!validateCreateExtension(workingCat)) {
      return false;
    }
    
    return true;
  }
  
  /**
   * Perform create op
   * 
   * @return true, if successful
   * @throws IOException 
   */
  protected boolean performCreate()
    throws IOException {
    
    // The extension is attached before performCreate so that it is created together with the
    // category.
    workingCat.setExtension(performCreateExtension());
    
    workingCat.performCreate(loggedMember, getControllerContext());
    // The id is only known after performCreate.
    id = workingCat.getId();
    
    resultOpCreate = true;
    sendRedirect();
    
    return true;
  }
  
  /**
   * Validate update op
   * 
   * @return true, if successful
   * @throws IOException 
   */
  protected boolean validateUpdate()
    throws IOException {
    
    if (!opUpdate) {
      return false;
    }
    
    if (category == null) {
      setWarningMsg(glp("msg.cat-editor.no-cat-selected"));
      return false;
    }
    
    workingCat = (Category)category.getUpdateInstance();
    setFields(workingCat);
    
    // Check view status
    if (!processStatus(workingCat.checkUpdate(loggedMember, getControllerContext()))) {
      return false;
    }
    
    if (!validateUpdateExtension(category.getExtension(), workingCat)) {
      return false;
    }
    
    return true;
  }
  
  /**
   * Perform update op
   * 
   * @return true, if successful
   * @throws IOException 
   */
  protected boolean performUpdate()
    throws IOException {
    
    workingCat.setExtension(performUpdateExtension(category.getExtension()));
    
    // Both flags are taken from the stored category before performUpdate, so they compare the old
    // values with the submitted ones.
    parentHasChanged = !JcmsUtil.isSameId(category.getParent(),workingCat.getParent());
    boolean orderChanged = childrenOrderProvided && childrenOrder != category.getChildrenOrder();
    workingCat.performUpdate(loggedMember, getControllerContext());
    
    // A changed childrenOrder renumbers every child in the current comparator order. With value 1
    // the children get 0..n-1, for example 0,1,2 for three children. With any other value every
    // child gets 0.
    if (category.isNode() && orderChanged) {

      TreeSet set = new TreeSet<Category>(Category.getOrderComparator(channel.getCurrentUserLang()));
      set.addAll(category.getChildrenSet());
      
      int n = 0;
      Iterator it = set.iterator();
      while (it.hasNext()) {
        Category currentCat = (Category)it.next();
        // This local variable shadows the workingCat field. Each child is saved through its own
        // update instance.
        Category workingCat = (Category)currentCat.getUpdateInstance();
        if (childrenOrder == 1) {
          workingCat.setOrder(n);
        }
        else {
          workingCat.setOrder(0);
        }
        workingCat.performUpdate(loggedMember, getControllerContext());
        n++;
      }
    }
     
    resultOpUpdate = true;
    // Category has been moved in the tree, refresh root
    if (parentHasChanged && Util.notEmpty(redirect) && redirect.contains("nodeId")) {
      redirect = redirect.replace(HttpUtil.encodeForURL("[{'nodeId':'" + category.getId() + "'}]"), HttpUtil.encodeForURL("[{'nodeId':'" + category.getId() + "','refreshRoot':'true'}]"));
      setRedirect(redirect);
    }
    sendRedirect();
    
    return true;
  }
  
  /**
   * Validate delete op
   * 
   * @throws IOException 
   */
  protected boolean validateDelete()
    throws IOException {
    
    if (!opDelete) {
      return false;
    }
    
    if (category == null) {
      setWarningMsg(glp("msg.cat-editor.no-cat-selected"));
      return false;
    }
    
    // Check view status
    if (!processStatus(category.checkDelete(loggedMember, getControllerContext()))) {
      return false;
    }
    
    return true;
  }
  
  /**
   * Perform delete op
   * 
   * @return true, if successful
   * @throws IOException 
   */
  protected boolean performDelete()
    throws IOException {
    
    category.performDelete(loggedMember, getControllerContext());
    resultOpDelete = true;
    sendRedirect();
    
    return true;
  }

  /**
   * Validate deep copy op
   * 
   * @throws IOException 
   */
  protected boolean validateDeepCopy()
    throws IOException {
    
    if (!opDeepCopy) {
      return false;
    }
    
    if (category == null) {
      setWarningMsg(glp("msg.cat-editor.no-cat-selected"));
      return false;
    }
    
    return true;
  }
  
  /**
   * Perform deep copy op
   * 
   * @return true, if successful
   * @throws IOException 
   */
  protected boolean performDeepCopy()
    throws IOException {
    
    category.performDeepCopy(loggedMember, getControllerContext());
    sendRedirect();
    
    return true;
  }
  
  /**
   * Validate cancel op
   * 
   * @return true, if successful
   */
  @Override
  public boolean validateCancel() {
    if (!opCancel) {
      return false;
    }

    return true;
  }
  
  /**
   * Cancel operation
   * 
   * @return true, if ok
   * @throws IOException 
   */
  @Override
  public boolean performCancel() throws IOException {
    
    sendRedirect();
    
    return true;
  }
  
  /**
   * Validate cat up op
   * 
   * @return true, if successful
   */
  protected boolean validateCatUp() {
    
    if (!opCatUp) {
      return false;
    }
    
    if (category == null) {
      setWarningMsg(glp("msg.cat-editor.no-cat-selected"));
      return false;
    }

    return true; 
  }

  /**
   * Perform move up op
   * 
   * @return true, if successful
   * @throws IOException 
   */
  protected boolean performCatUp()
    throws IOException {
    
    // Order children
    TreeSet set = new TreeSet<Category>(Category.getOrderComparator(channel.getCurrentUserLang()));
    // Requires a non-root category, because getParent() is dereferenced directly.
    set.addAll(category.getParent().getChildrenSet());
    
    Category stack = null;
    Category previousCat = null;
    
    int n = 0;
    Iterator it = set.iterator();
    while (it.hasNext()) {
      Category currentCat = (Category)it.next();
 
      // Check if we need to update the order value
      if (currentCat.getOrder() != n) {
        Category workingCat = (Category)currentCat.getUpdateInstance();
        workingCat.setOrder(n);
        workingCat.performUpdate(loggedMember, getControllerContext());
      }
      
      // Stack the category if we have the current categroy in the next turn 
      if (currentCat == category) {
        stack = previousCat;
      }
      
      previousCat = currentCat;
      n++;
    }
    
    // The first pass renumbers the siblings 0..n-1 in comparator order and saves only those whose
    // order differs. A null stack means the category is the first child or is not among its
    // parent's children, so the rotation below runs instead of a swap.
    if (stack != null) {
      int order = category.getOrder();
      Category workingCat = (Category)category.getUpdateInstance();
      workingCat.setOrder(stack.getOrder());
      workingCat.performUpdate(loggedMember, getControllerContext());
      
      Category stackWorkingCat = (Category)stack.getUpdateInstance();
      stackWorkingCat.setOrder(order);
      stackWorkingCat.performUpdate(loggedMember, getControllerContext());
    }
    // Edge case, category is the firt child, move it to the bottom
    else {
      it = set.iterator();
      while (it.hasNext()) {
        Category currentCat = (Category)it.next();
     
        Category workingCat = (Category)currentCat.getUpdateInstance();

        // Shift
        if (currentCat.getOrder() == 0) {
          // Rotation: the child at order 0 goes to the end and every other child moves up one. For
          // example, orders 0,1,2,3 become 3,0,1,2.
          workingCat.setOrder(set.size() - 1);
        }
        else {
          workingCat.setOrder(currentCat.getOrder() - 1);
        }
        
        workingCat.performUpdate(loggedMember, getControllerContext());
      }
    }
    
    sendRedirect();
    
    return true;
  }
  
  /**
   * Validate cat down op
   * 
   * @return true, if successful
   */
  protected boolean validateCatDown() {
    
    if (!opCatDown) {
      return false;
    }
    
    if (category == null) {
      setWarningMsg(glp("msg.cat-editor.no-cat-selected"));
      return false;
    }

    return true; 
  }
  
  /**
   * Perform move down op
   * 
   * @return true, if successful
   * @throws IOException 
   */
  protected boolean performCatDown()
    throws IOException {
    
    // Order children
    TreeSet set = new TreeSet<Category>(Category.getOrderComparator(channel.getCurrentUserLang()));
    set.addAll(category.getParent().getChildrenSet());
    
    Category stack = null;
    boolean flag = false;
    
    int n = 0;
    Iterator it = set.iterator();
    while (it.hasNext()) {
      Category currentCat = (Category)it.next();
 
      // Check if we need to update the order value
      if (currentCat.getOrder() != n) {
        Category workingCat = (Category)currentCat.getUpdateInstance();
        workingCat.setOrder(n);
        workingCat.performUpdate(loggedMember, getControllerContext());
      }
      
      // The previous one was the current category, stack this one
      if (flag) {
        stack = currentCat;
        flag = false;
      }
      
      if (currentCat == category) {
        flag = true;
      }
      
      n++;
    }
    
    // As in performCatUp, the siblings are first renumbered 0..n-1. A null stack means the
    // category is the last child or was not found, so the rotation below runs.
    if (stack != null) {
      int order = category.getOrder();
      Category workingCat = (Category)category.getUpdateInstance();
      workingCat.setOrder(stack.getOrder());
      workingCat.performUpdate(loggedMember, getControllerContext());
      
      Category stackWorkingCat = (Category)stack.getUpdateInstance();
      stackWorkingCat.setOrder(order);
      stackWorkingCat.performUpdate(loggedMember, getControllerContext());
    }
    // Edge case, category is the latest child, move it to the top
    else {
      int lastOrder = set.size() - 1;
      it = set.iterator();
      while (it.hasNext()) {
        Category currentCat = (Category)it.next();
     
        Category workingCat = (Category)currentCat.getUpdateInstance();

        // Shift
        if (currentCat.getOrder() == lastOrder) {
          // Rotation: the child at the last order moves to 0 and every other child moves down one.
          // For example, orders 0,1,2,3 become 1,2,3,0.
          workingCat.setOrder(0);
        }
        else {
          workingCat.setOrder(currentCat.getOrder() + 1);
        }
        
        workingCat.performUpdate(loggedMember, getControllerContext());
      }
    }
    
    sendRedirect();
    
    return true;
  }
  
  /**
   * Validate add item to read rights op
   * 
   * @return true, if successful
   */
  public boolean validateAddItemReadRights() {
    
    if (!opAddItemReadRights) {
      return false;
    }
    
    return true;
  }

  /**
   * This operation just opens the read rights tab
   * 
   * @return always false
   * @throws IOException 
   */
  public boolean performAddItemReadRights()
    throws IOException {

    setOpenTab(READ_RIGHT_TAB);
    
    // Returns false so that processing does not stop and the form is shown again on the read
    // rights tab.
    return false; 
  }  
  
  //---------------------------------------------------------------
  // Getters
  //---------------------------------------------------------------
  /**
   * Available name
   * 
   * @return the available name
   */
  public String getAvailableName() {
    if (category != null && isFieldMissing("name")) {
      return category.getName();
    }
    return name;
  }
  
  /**
   * Available name ml
   * 
   * @return the available name ml
   */
  public HashMap<String, String> getAvailableNameML() {
    if (category != null && isFieldMissing("name")) {
      return category.getNameML();
    }
    return nameML;
  }
  
  /**
   * Get all names and translations to use as default translations in edit language combo boxes.
   * 
   * @return HashMap containing all translations.
   */
  public HashMap getAllAvailableNameML() {
    // The main-language entry is put in the map so that the edit combo boxes cover every language.
    HashMap allAvailableNameML = Util.getHashMap(getAvailableNameML());
    allAvailableNameML.put(channel.getLanguage(), getAvailableName(channel.getLanguage()));
    return allAvailableNameML;
  }
  
  /**
   * Available name for a given language
   * 
   * @return the available name for the given language
   */
  public String getAvailableName(String lang) {
    
    if (category != null) {
      
      // Get value from data
      if (lang.equals(channel.getLanguage())) {
        if (!name.equals("")) {
          return name;
        }
      }
      else if(nameML != null && Util.notEmpty(nameML.get(lang))) {
       return nameML.get(lang); 
      }
      
      // Return additional data translation
      return Util.getString(category.getName(lang,false),"");
    }
    
    if (lang.equals(channel.getLanguage())) {
      return name;
    }
    return nameML == null ? "" : Util.getString(nameML.get(lang), "");
  }
  
  /**
   * Available description
   * 
   * @return the available description
   */
  public String getAvailableDescription() {
    if (category != null && isFieldMissing("description")) {
      return category.getDescription();
    }
    return description;
  }
  
  /**
   * Get all descriptions and translations to use as default translations in edit language combo boxes.
   * 
   * @return HashMap containing all translations.
   */
  public HashMap getAllAvailableDescriptionML() {
    HashMap allAvailableDescriptionML = Util.getHashMap(getAvailableDescriptionML());
    allAvailableDescriptionML.put(channel.getLanguage(), getAvailableDescription(channel.getLanguage()));
    return allAvailableDescriptionML;
  }
 
  /**
   * Available description ml
   * 
   * @return the available description ml
   */
  public HashMap<String, String> getAvailableDescriptionML() {
    if (category != null && isFieldMissing("description")) {
      return category.getDescriptionML();
    }
    return descriptionML;
  }
  
  /**
   * Available description for a given language
   * 
   * @return the available description for the given language
   */
  public String getAvailableDescription(String lang) {

    if (category != null) {
      
      // Get value from data
      if (lang.equals(channel.getLanguage())) {
        if (!description.equals("")) {
          return description;
        }
      }
      else if(descriptionML != null && Util.notEmpty(descriptionML.get(lang))) {
       return descriptionML.get(lang); 
      }
      
      // Return additional data translation
      return Util.getString(category.getDescription(lang,false),"");
    }
    
    if (lang.equals(channel.getLanguage())) {
      return description;
    }
    return descriptionML == null ? "" : Util.getString(descriptionML.get(lang), "");
  }
  
  /**
   * Available synonyms
   * 
   * @return the available synonyms
   */
  public String[] getAvailableSynonyms() {
    if (category != null && isFieldMissing("synonymList")) {
      return category.getSynonyms();
    }
    return synonyms;
  }
  
  /**
   * Available selectable
   * 
   * @return the available selectable
   */
  public boolean getAvailableSelectable() {
    if (category != null && isFieldMissing("selectable")) {
      return category.isSelectable();
    }
    return selectable;
  }
  
  /**
   * Available children order
   * 
   * @return the available children order
   */
  public int getAvailableChildrenOrder() {
    if (category != null && isFieldMissing("childrenOrder")) {
      return category.getChildrenOrder();
    }
    return childrenOrder;
  }
  
  /**
   * Available icon
   * 
   * @return the available icon
   */
  public String getAvailableIcon() {
    if (category != null && isFieldMissing("icon")) {
      return category.getIcon();
    }
    return icon;
  }
  
  /**
   * Available icon ml
   * 
   * @return the available icon ml
   */
  public HashMap<String, String> getAvailableIconML() {
    if (category != null && isFieldMissing("icon")) {
      return category.getIconML();
    }
    return iconML;
  }
  
  /**
   * Get all icons and translations to use as default translations in edit language combo boxes.
   * 
   * @return HashMap containing all translations.
   */
  public HashMap<String, String> getAllAvailableIconML() { 
    HashMap allAvailableIconML = Util.getHashMap(getAvailableIconML());
    // The main-language icon is taken from getAvailableIcon, not from a per-language lookup.
    allAvailableIconML.put(channel.getLanguage(), getAvailableIcon());
    return allAvailableIconML;
  }
  
  /**
   * Available image
   * 
   * @return the available image
   */
  public String getAvailableImage() {
    if (category != null && isFieldMissing("image")) {
      return category.getImage();
    }
    return image;
  }
  
  /**
   * Available image ml
   * 
   * @return the available image ml
   */
  public HashMap<String, String> getAvailableImageML() {
    if (category != null && isFieldMissing("image")) {
      return category.getImageML();
    }
    return imageML;
  }
  
  /**
   * Get all images and translations to use as default translations in edit language combo boxes.
   * 
   * @return HashMap containing all translations.
   */
  public HashMap<String, String> getAllAvailableImageML() { 
    HashMap allAvailableImageML = Util.getHashMap(getAvailableImageML());
    allAvailableImageML.put(channel.getLanguage(), getAvailableImage());
    return allAvailableImageML;
  }
  
  /**
   * Available color
   * 
   * @return the available color
   */
  public String getAvailableColor() {
    if (category != null && isFieldMissing("color")) {
      return category.getColor();
    }
    return color;
  }
  
  /**
   * Available new tab
   * 
   * @return the available new tab
   */
  public boolean getAvailableNewTab() {
    if (category != null && isFieldMissing("newTab")) {
      return category.getNewTab();
    }
    return newTab;
  }
  
  /**
   * Available parent
   * 
   * @return the available parent
   */
  public Category getAvailableParent() {

    // The stored parent wins only if it exists. For the root, getParent() is null, so the parent
    // field is used.
    if (category != null && isFieldMissing("pid")) {
      if (category.getParent() != null) {
        return category.getParent();
      }
    }
    return parent;
  }
  
  /**
   * Sets the open tab.
   * 
   * @param openTab the new open tab
   */
  public void setOpenTab(int openTab) {
    this.openTab = openTab;
  }
  
  /**
   * Gets the open tab.
   * 
   * @return the open tab
   */
  public int getOpenTab() {
    return openTab;
  }
  
  /**
   * To force the open tab (when sending form redirect to editCat.jsp)
   *
   * @return true, if is tab forced
   */
  public boolean isTabForced() {
    // openTab starts at GENERAL_TAB, so the tab is forced unless PREVIOUS_TAB is set explicitly.
    return openTab != PREVIOUS_TAB;
  }
  
  public Set<Category> getRootCategories() {
    return Util.getTreeSet(new Category[] { channel.getRootCategory() });
  }

  public Category getCategory() {
    return category;
  }

  //---------------------------------------------------------------
  // Setters for operations
  //---------------------------------------------------------------
  /**
   * Sets the op cat up.
   * 
   * @param _void void field for op param
   */
  public void setOpCatUp(String _void) {
    // The parameter value is ignored. The presence of the parameter selects the operation.
    op = true;
    opCatUp = true;
  }
  
  /**
   * Sets the op cat down.
   * 
   * @param _void void field for op param
   */
  public void setOpCatDown(String _void) {
    op = true;
    opCatDown = true;
  }

  /**
   * Sets the op deep copy.
   * 
   * @param _void void field for op param
   */
  public void setOpDeepCopy(String _void) {
    op = true;
    opDeepCopy = true;
  }
  
  /**
   * Sets the op add item read rights.
   * 
   * @param _void void field for op param
   */
  public void setOpAddItemReadRights(String _void) {
    op = true;
    opAddItemReadRights = true;
  }
  
  //---------------------------------------------------------------
  // SETTERS (use category as default value if not missing)
  //---------------------------------------------------------------
  @Override
  public void setId(String id) {
    super.setId(id);
    
    // The category is resolved as soon as the id is set, so later setters and getters see it.
    category = channel.getCategory(id);
  }
  
  public void setPid(String pid) {
    // Resolved from the submitted pid. It overrides the default chosen in processAction.
    parent = channel.getCategory(pid);
  }
  
  public void setName(String[] name) {
    this.name = getMainLangValue(name, true, true);
    this.nameML = getMLMap(name, true, true);
  }

  public void setDescription(String[] description) {
    this.description = getMainLangValue(description, false, true);
    this.descriptionML = getMLMap(description, false, true);
  }
  
  public void setSynonymList(String synonymList) {
    // Comma-separated values are trimmed, empty entries are dropped and the rest are HTML-escaped.
    // For example, "a, ,b" gives [a, b].
    ArrayList list = new ArrayList();
    StringTokenizer st = new StringTokenizer(synonymList, ",");
    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();
      if (token.length() > 0) {
        list.add(JcmsUtil.escapeHtml(token));
      }
    }
    synonyms = (String[])list.toArray(new String[list.size()]);
  }
  
  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }

  public void setChildrenOrder(int childrenOrder) {
    this.childrenOrder = childrenOrder;
    this.childrenOrderProvided = true;
  }
  
  public void setIcon(String[] icon) {
    this.icon = getMainLangValue(icon, true, true);
    this.iconML = getMLMap(icon, true, true);
  }
  
  public void setImage(String[] image) {
    this.image = getMainLangValue(image, true, true);
    this.imageML = getMLMap(image, true, true);
  }
  
  public void setColor(String color) {
    
    // Only letters, digits, whitespace and #()-+%/,. are accepted. The result is also
    // HTML-escaped.
    String param = HttpUtil.validateString(color, "^[0-9a-zA-Z#\\(\\)\\-\\+%/,\\.\\s]*$");
    
    this.color = JcmsUtil.escapeHtml(param);
  }
  
  public void setNewTab(String newTab) {
    this.newTab = Util.toBoolean(newTab, false);
  }
  
  /**
   * Checks if is workspace filter.
   * 
   * @return true if the categories are restricted in the workspace
   */
  public boolean isWorkspaceFilter() {
    return workspaceFilter;
  }
  
  /**
   * Sets the workspace filter.
   * 
   * @param workspaceFilter the new workspace filter
   */
  public void setWorkspaceFilter(boolean workspaceFilter) {
    this.workspaceFilter = workspaceFilter;
  }

  /**
   * Checks if is all workspace filter.
   * 
   * @return true if the categories are restricted, not the workspace
   */
  public boolean isAllWorkspaceFilter() {
    return allWorkspaceFilter;
  }
  
  /**
   * Sets the all workspace filter.
   * 
   * @param allWorkspaceFilter the new all workspace filter
   */
  public void setAllWorkspaceFilter(boolean allWorkspaceFilter) {
    this.allWorkspaceFilter = allWorkspaceFilter;
  }

  /**
   * Sets the authorized member set add count.
   * 
   * @param authorizedMemberSetAddCount the new authorized members set add count
   */
  public void setAuthorizedMemberSetAddCount(int authorizedMemberSetAddCount) {
    this.authorizedMemberSetAddCount = authorizedMemberSetAddCount;
  }
  
  /**
   * Gets the authorized member set count.
   * 
   * @return the authorized members set count
   */
  public int getAuthorizedMemberSetCount() {
    // Three blank rows are added to the existing members and the requested additions. For example,
    // 2 members and an add count of 1 give 6.
    return 3 + (getAvailableAuthorizedMemberSet() != null ? getAvailableAuthorizedMemberSet().size() : 0) + authorizedMemberSetAddCount;
  }
  
  /**
   * Gets the authorized groups count.
   * 
   * @return the authorized user groups count
   */
  public int getAuthorizedGroupsCount() {
    // Same rule as the member count: 3 blank rows plus existing groups plus requested additions.
    return 3 + (getAvailableAuthorizedGroupSet() != null ? getAvailableAuthorizedGroupSet().size() : 0) + authorizedGroupsAddCount;
  }
  
  /**
   * Sets the authorized member Ids.
   * 
   * @param members the new authorized Member Ids
   */
  public void setAuthorizedMemberIds(String[] members) {
    // The TreeSet cast matches the cast applied to this set in setFields.
    authorizedMemberSet = channel.getDataSet(members, Member.class, false);
  }
  
  /**
   * Sets the authorized group Ids.
   * 
   * @param groups the new authorized group ids
   */
  public void setAuthorizedGroupIds(String[] groups) {
    authorizedGroupSet = channel.getDataSet(groups, Group.class, false);
  }

  /**
   * Gets the available authorized member set.
   * 
   * @return the available authorized members
   */
  public Set<Member> getAvailableAuthorizedMemberSet() {
    if (category != null) {
      if (isFieldMissing("authorizedMemberIds")) {
        return category.getAuthorizedMemberSet();
      }
      else {
        return authorizedMemberSet;
      }
    }
    // Only a new category uses the default, and only when no ids were submitted. The default here
    // is null and subclasses can override it.
    if (authorizedMemberSet == null) {
      return getDefaultAuthorizedMemberSet();
    }
    else {
      return authorizedMemberSet;
    }
  }
  
  /**
   * Gets the available  authorized groups.
   * 
   * @return the available authorized groups
   */
  public Set<Group> getAvailableAuthorizedGroupSet() {
    if (category != null) {
      if (isFieldMissing("authorizedGroupIds")) {
        return category.getAuthorizedGroupSet();
      }
      else {
        return authorizedGroupSet;
      }
    }    
    if (authorizedGroupSet == null) {
      return getDefaultAuthorizedGroupSet();
    }
    else {
      return authorizedGroupSet;
    }
  }

  /**
   * Gets the default authorized member set.
   * 
   * @return the default authorized member set
   */
  public Set<Member> getDefaultAuthorizedMemberSet() {
    return null;
  }

  /**
   * Gets the default authorized group set.
   * 
   * @return the default authorized group set
   */
  public Set<Group> getDefaultAuthorizedGroupSet() {
    return null;
  }
  
  /**
   * Sets the use member ids.
   * 
   * @param param the new use member ids
   */
  public void setUseMemberIds(String[] param) {
    TreeSet set = channel.getDataSet(param, Member.class, false);
    // The set is copied into a HashSet so that the HashSet casts in setFields hold. A null result
    // stays null.
    this.useMemberSet = set == null ? null : new HashSet(set);
  }
  
  /**
   * Sets the use group ids.
   * 
   * @param param the new use group ids
   */
  public void setUseGroupIds(String[] param) {
    TreeSet set = channel.getDataSet(param, Group.class, false);
    this.useGroupSet = set == null ? null : new HashSet(set);
  }
  
  /**
   * 
   * @return the available use member set
   */
  public Set<Member> getAvailableUseMemberSet() {
    if (category != null) {
      if (isFieldMissing("useMemberIds")) {
        return category.getUseMemberSet();
      }
      else {
        return useMemberSet;
      }
    }
    else {
      return useMemberSet;
    }
  }
  
  /**
   * Gets the available use group set.
   * 
   * @return the available use group set
   */
  public Set<Group> getAvailableUseGroupSet() {
    if (category != null) {
      if (isFieldMissing("useGroupIds")) {
        return category.getUseGroupSet();
      }
      else {
        return useGroupSet;
      }
    }
    else {
      return useGroupSet;
    }
  }

  /**
   * Sets the manager member ids.
   * 
   * @param param the new manager member ids
   */
  public void setManagerMemberIds(String[] param) {
    TreeSet set = channel.getDataSet(param, Member.class, false);
    this.managerMemberSet = set == null ? null : new HashSet(set);
  }
  
  /**
   * Sets the manager group ids.
   * 
   * @param param the new manager group ids
   */
  public void setManagerGroupIds(String[] param) {
    TreeSet set = channel.getDataSet(param, Group.class, false);
    this.managerGroupSet = set == null ? null : new HashSet(set);
  }
  
  /**
   * 
   * @return the available manager member set
   */
  public Set<Member> getAvailableManagerMemberSet() {
    if (category != null) {
      if (isFieldMissing("managerMemberIds")) {
        return category.getManagerMemberSet();
      }
      else {
        return managerMemberSet;
      }
    }
    else {
      return managerMemberSet;
    }
  }
  
  /**
   * Gets the available manager group set.
   * 
   * @return the available manager group set
   */
  public Set<Group> getAvailableManagerGroupSet() {
    if (category != null) {
      if (isFieldMissing("managerGroupIds")) {
        return category.getManagerGroupSet();
      }
      else {
        return managerGroupSet;
      }
    }
    else {
      return managerGroupSet;
    }
  }
  
  /**
   * Sets the friendly urls set.
   * 
   * @param param the new friendly url set
   */
  public void setFriendlyURL(String[] param) {
    param = Util.trim(param);
    // Empty input leaves friendlyURLSet unchanged. Entries are decoded and lower-cased, so "Foo"
    // and "foo" collapse into one entry of the sorted set.
    if (Util.isEmpty(param)) {
      return;
    }
    this.friendlyURLSet = new TreeSet();
    for (int i = 0; i < param.length; i++) {
      if (!Util.isEmpty(param[i])) {
        this.friendlyURLSet.add(Util.decodeHtmlBasicEntities(param[i]).toLowerCase());
      }
    }
  }
  
  /**
   * get the available friendlyURL set.
   * 
   * @return the available friendly url set
   */
  public TreeSet<String> getAvailableFriendlyURLSet() {
    if (category != null && isFieldMissing("friendlyURL")) {
      return category.getFriendlyURLSet();
    }
    return friendlyURLSet;
  }
  
  /**
   * @return the fieldStatus for the given fieldName
   */
  public FieldStatus getFieldStatus(String fieldName) {
    
    // The map is built once and cached for the life of this handler. If no operation prepared
    // workingCat, one is built from the request so that statuses reflect the submitted values.
    if (fieldStatusMap == null) {
      if (workingCat == null) {
        workingCat = category == null ? new Category() : (Category) category.getUpdateInstance();
        setFields(workingCat);
      }
      fieldStatusMap = workingCat.getFieldStatusMap(loggedMember);
    }

    FieldStatus fs = fieldStatusMap.get(fieldName);
    
    if (fs != null)  {
      return fs;
    }
    
    // Fields without an entry get FieldStatus.DEFAULT, never null.
    return FieldStatus.DEFAULT;    
  }
  
  /**
   * 
   * @return the working cat for this controller
   */
  public Category getWorkingCat() {
    return workingCat;
  }
}
