/*
 * Backs the administration page that lists content, portlet, form and user-generated content
 * types, and edits a working copy of the type definition XML held by TypeProcessor. Request
 * parameters arrive through the setters, which record values and raise op flags. processAction
 * then checks the admin right, loads the working document, and runs the first operation whose
 * validate method accepts, handing over to the matching perform method. Add and update rewrite a
 * type element's attributes and children, delete detaches it, and revert, save, save-and-restart
 * and save-and-apply delegate to TypeProcessor. After most operations init rebuilds the page state
 * from the current type change level, while generated type names are checked against a
 * capitalised-identifier pattern, existing type names and classes in a fixed set of packages.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Content;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Form;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeConstants;
import com.daldator.jcms.TypeProcessor;
import com.daldator.jcms.TypeUtil;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HistorizedDBData;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.jdom.Document;
import org.jdom.Element;

public class TypeListEditorHandler extends JcmsFormHandler implements TypeConstants { 

  public static final String REVISION = "$Revision: 131238 $";

  private static final Logger logger = Logger.getLogger(TypeListEditorHandler.class);

  /**
   * Shared TypeProcessor instance, set in the constructor; processAction reads the working type
   * document from it, and the revert, save, apply and restart operations delegate to it.
   */
  protected TypeProcessor typeProcessor;

  public static final String ROOT_CLASS_PARAM = "rootClass";
  
  /* Page variables */
  boolean isForm;
  /**
   * isUGC is raised only by setUgc, and isForm by any form setter; together they decide which
   * defaults performAdd writes and which attributes performUpdate touches.
   */
  boolean isUGC;
  /**
   * These three are derived in init from the type change level: modified when the level is
   * non-zero, restart needed at level 2, and apply needed when modified without a restart.
   */
  boolean isModified; 
  boolean isRestartNeeded;
  boolean isApplyNeeded;

  /**
   * init sets one of the four editor flags according to rootClass; isDatabaseSupported is derived
   * there as well.
   */
  boolean isContentEditor;
  boolean isPortletEditor;
  boolean isFormEditor;
  boolean isUGCEditor;
  boolean isDatabaseSupported;

  /**
   * Root of the document that getTypeSet reads: the working copy when one exists, otherwise the
   * active type document.
   */
  Element root;
  /**
   * Base class whose subtypes the page lists; it stays Content unless setRootClass resolves
   * another class.
   */
  Class  rootClass;
  String title;
  

  /* Request parameters */

  // Operations 
  boolean op;
  /**
   * Each op flag is raised by its setter when the matching request parameter is present, and op
   * records that at least one was raised.
   */
  boolean opAdd;
  boolean opUpdate;
  boolean opDelete;
  boolean opRevert;
  boolean opSave;
  boolean opSaveAndRestart;
  boolean opSaveAndApply;
  boolean opForceUpdate;

  String name;
  String newName;
  /**
   * Language-keyed maps built from the submitted label and description arrays;
   * validateCommonAddUpdate requires labelMap to hold a non-empty entry for the channel language.
   */
  Map labelMap;
  Map descriptionMap;

  boolean debatable;
  boolean unitFieldEdition;
  boolean audienced;
  boolean database;
  boolean revision;
  boolean hbm;
  String  tableName;

  boolean categoryTab;
  boolean readRightTab;
  boolean updateRightTab;
  boolean templateTab;
  boolean workflowTab;
  boolean advancedTab;
  
  boolean formOneSubmit;
  boolean formNotify;
  String  formAuthorId;
  String formWorkspaceId;
  String formRedirectMode;
  String formRedirectUrl;
  String formRedirectContent;
  String formRedirectCategory;

  boolean isAbstract;
  String  copy;
  String  confirm;

  /**
   * Group and category ids from the request; performUpdate joins them with '|' into the authgroups
   * and categories attributes and removes each attribute when its array is empty.
   */
  String[] authGids;
  String[] cids;
 
  /**
   * performAdd gives an empty superClass a default by type kind and prefixes a bare name with
   * 'generated.'; performUpdate replaces the value 'custom' with customSuperClass.
   */
  String superClass;
  String customSuperClass;
  String customFormHandler;
  String customSuperFormHandler;
  
  String customInterfaces;
  boolean openRole;
 
  /* Working variables */
  Element typeListElt;
  /**
   * Set by processAction: typeListElt is the root of the editable document, typeList its live list
   * of type children, and typeElt the type named by the name parameter, or null when no such type
   * exists.
   */
  List typeList;
  Element typeElt;

  /* Construction/Initialisation */

  public TypeListEditorHandler() {
    // Defaults for parameters a request omits: hbm is on while every other storage and tab flag is
    // off, forms redirect to 'home', and the root class is Content.
    this.debatable  = false;
    this.unitFieldEdition = false;
    this.audienced = false;
    this.database = false;
    this.revision = false;
    this.hbm = true;
    this.tableName = null;

    this.categoryTab = false;
    this.readRightTab = false;
    this.updateRightTab = false;
    this.templateTab = false;
    this.workflowTab = false;
    this.advancedTab = false;

    this.formOneSubmit = false;
    this.formNotify = false;
    this.formAuthorId = null;
    this.formWorkspaceId = null;
    this.formRedirectMode = "home";
    this.formRedirectUrl = "";
    this.formRedirectContent = "";
    this.formRedirectCategory = "";
    
    this.isAbstract = false;
    this.copy = "";
    this.confirm = "";

    this.superClass  = "";
    this.customSuperClass = null;
    this.customFormHandler = "";
    this.customSuperFormHandler = "";
    this.customInterfaces = "";
    this.openRole = false;

    this.isForm = false;
    this.isUGC = false;
    this.isModified = false;
    this.isRestartNeeded = false;
    this.isApplyNeeded = false;
    this.typeProcessor = TypeProcessor.getInstance();
    this.typeElt = null;

    this.isContentEditor = false;
    this.isPortletEditor = false;
    this.isFormEditor = false;
    this.isUGCEditor = false;
    this.isDatabaseSupported = false;
    this.rootClass = Content.class;
  }

  @Override
  protected void init() {

    // getNewTypeDocument(false) is preferred so the list shows unsaved edits; when it returns
    // null, the active document from getTypeDocument is used instead.
    TypeProcessor tp = TypeProcessor.getInstance();
    Document doc = tp.getNewTypeDocument(false);
    if(doc == null) {
      doc = tp.getTypeDocument();
    }
    this.root = doc.getRootElement();

    // Example: level 0 clears all three flags, level 1 sets modified and apply needed, and level 2
    // sets modified and restart needed.
    int typeChangeLevel = tp.getTypeChangeLevel();
    this.isModified = typeChangeLevel != 0;
    this.isRestartNeeded = typeChangeLevel == 2;
    this.isApplyNeeded = this.isModified && !this.isRestartNeeded;

    title = "";
    // Each root class sets its own submenu request attribute, a whSuffix value and a title; any
    // class other than PortalElement, Form or UserContent falls back to the content type editor.
    if(this.rootClass == PortalElement.class) {
      request.setAttribute("portletTypeListSubAdminMenu", "true");
      request.setAttribute("whSuffix", "p");
      title = glp("ui.adm.type-list.title.pte");
      this.isPortletEditor = true;
    }
    else if(this.rootClass == Form.class) {
      request.setAttribute("formTypeListSubAdminMenu", "true");
      request.setAttribute("whSuffix", "f");
      title = glp("ui.adm.type-list.title.fte");
      this.isFormEditor = true;
    }
    else if(this.rootClass == UserContent.class) {
      request.setAttribute("ugcTypeListSubAdminMenu", "true");
      request.setAttribute("whSuffix", "c");
      title = glp("ui.adm.type-list.title.ute");
      this.isUGCEditor = true;
    }
    else {
      request.setAttribute("contentTypeListSubAdminMenu", "true");
      request.setAttribute("whSuffix", "c");
      title = glp("ui.adm.type-list.title.cte");
      this.isContentEditor = true;
    }
    request.setAttribute("title", title);
   
    // Database storage options are offered in every editor except the portlet one.
    this.isDatabaseSupported = !this.isPortletEditor;
  }

  public String getRootClassName() {
    return this.rootClass.getName();
  }
    
  /**
   * Returns the type elements under rootClass, sorted case-insensitively by their label in
   * userLang, with the label property named after the type as a fallback; a type with no label at
   * all sorts first. TreeSet drops elements that compare equal, so two types whose labels match
   * ignoring case appear only once, and the first one added is kept.
   */
  public Set<Element> getTypeSet(final String userLang) {
    List subEltList = TypeUtil.getSubEltList(this.root.getChildren("type"), this.rootClass);
    Comparator comparator = new Comparator() {
        public int compare(Object o1, Object o2) {
          Element typeElt1 = (Element) o1;
          Element typeElt2 = (Element) o2;

          String label1 = TypeUtil.getLabel(typeElt1, userLang);
          if (label1 == null) {
            label1 = glp(TypeUtil.getTypeLabelProperty(typeElt1.getAttributeValue("name")));
            if (label1 == null) return -1;
          }
          String label2 = TypeUtil.getLabel(typeElt2, userLang);
          if (label2 == null) {
            label2 = glp(TypeUtil.getTypeLabelProperty(typeElt2.getAttributeValue("name")));
            if (label2 == null) return 1;
          }
          return label1.compareToIgnoreCase(label2);
        }
    };
    Set typeSet = new TreeSet(comparator);
    typeSet.addAll(subEltList);
    return typeSet;
  }

  /* Page variables */

  public boolean isModified() { 
    return this.isModified;
  }
  
  public  boolean isRestartNeeded() { 
    return this.isRestartNeeded;
  }

  public boolean isApplyNeeded() { 
    return this.isApplyNeeded;
  }

  public boolean isPortletEditor() { 
    return this.isPortletEditor;
  }

  public boolean isFormEditor() { 
    return this.isFormEditor;
  }

  public boolean isUGCEditor() { 
    return this.isUGCEditor;
  }

  public boolean isContentEditor() { 
    return this.isContentEditor;
  }

  public boolean isDatabaseSupported() { 
    return this.isDatabaseSupported;
  }
  
  public String getTitle() { 
    return this.title;
  }

  /* Request parameters */ 

  /* Operation */
  
  public boolean processAction() throws IOException {
    
    // The admin/dev/types right is checked before any op flag; on refusal a forbidden response is
    // sent, and true tells the caller that the response is already handled.
    if(!this.checkAccess("admin/dev/types")) {
      this.sendForbidden();
      return true;
    }
    
    // Without an op parameter the request only renders the list, which false signals.
    if (!this.op) {
      return false;
    }

    // Load type document
    this.typeListElt = this.typeProcessor.getNewTypeDocument(true).getRootElement();
    // getChildren returns JDOM's live list, so types added to or removed from typeListElt also
    // appear in typeList, which generateTypeName and checkLangEltUnicity scan.
    this.typeList = this.typeListElt.getChildren("type");
    // typeElt stays null when name is absent or unknown, and the update, delete and force-update
    // validators then decline.
    this.typeElt = XmlUtil.searchChild(this.typeListElt, "type", "name", this.name);

    // Validators run in a fixed order and the first that accepts decides the action, so only the
    // earliest listed operation runs. When the requested operation fails its check, every
    // validator declines and false re-renders the page with the warning.
    if(this.validateAdd()) {
      return this.performAdd();
    }
    if(this.validateUpdate()) {
      return this.performUpdate();
    }
    if(this.validateDelete()) {
      return this.performDelete();
    }
    if(this.validateRevert()) {
      return this.performRevert();
    }
    if(this.validateSave()) {
      return this.performSave();
    }
    if(this.validateSaveAndRestart()) {
      return this.performSaveAndRestart();
    }
    if(this.validateSaveAndApply()) {
      return this.performSaveAndApply();
    }
    if(this.validateForceUpdate()) {
      return this.performForceUpdate();
    }

    return false;
  }

  /* Operation : Add */
  
  boolean validateCommonAddUpdate() {
    // A label in the channel language is mandatory, so a submission holding only a
    // secondary-language label is rejected; form types also need an author id.
    if (Util.isEmpty(this.labelMap) || Util.isEmpty(this.labelMap.get(this.channel.getLanguage()))) {
      this.setWarningMsg(this.glp("msg.edit.empty-field", this.glp("ui.com.lbl.name")));
      return false;
    }
    
    else if (this.isForm && Util.isEmpty(this.formAuthorId)) {
      this.setWarningMsg(this.glp("msg.edit.empty-field", this.glp("ui.adm.type-list.lbl.form-author")));
      return false;
    }
    
    return true;
  }
  
  boolean validateAdd() {
    if (!this.opAdd) {
      return false;
    }
    
    if (!this.validateCommonAddUpdate()) {
      return false;
    }
    
    // A non-null result means the labels of another type clash with the submitted ones.
    if (this.checkLangEltUnicity(this.labelMap) != null) {
      String labelMapValues = Util.join(this.labelMap.values(), " / ");
      this.setWarningMsg(this.glp("msg.type-list.label-exist", labelMapValues));
      return false;
    }

    return true;
  }

  boolean performAdd() throws IOException {
    // Example: an empty superClass on a form request becomes Form's class name, 'Article' becomes
    // 'generated.Article', and a name containing a dot is kept as given.
    if (Util.isEmpty(this.superClass)) {
      if (this.isForm) {
        this.superClass = Form.class.getName();
      }
      else if(this.isUGC) {
        this.superClass = UserContent.class.getName();
      }
      else {
        this.superClass = Content.class.getName();
      }
    }
    else if (this.superClass.indexOf('.') < 0) {
      this.superClass = "generated." + this.superClass;
    }    
      
    // The name is derived from the channel-language label, which validateCommonAddUpdate
    // guarantees is non-empty.
    String name = this.generateTypeName((String) this.labelMap.get(this.channel.getLanguage()));

    if(Util.isEmpty(this.copy)) {
      // Create from scratch

      Element typeElt = new Element("type");
      typeElt.setAttribute("__type_new__", "true");
      typeElt.setAttribute("name", name);

      XmlUtil.addLangElement(typeElt, "label", this.labelMap);

      Class superType = null;
      boolean isFileDocument = false;
      // An unresolvable superclass is tolerated: superType stays null, and only a parent type
      // element can then turn on database storage.
      try {
        superType = this.channel.getClass(this.superClass);
        if(FileDocument.class.isAssignableFrom(superType)) {
          isFileDocument = true;
        }
      }
      catch(ClassNotFoundException e) {
      }
      // The parent element is looked up from the type named in the request first, then from the
      // superclass name in the working document.
      Element parentTypeElt = this.typeElt == null ? null : TypeUtil.getSuperElt(this.typeElt);
      if(parentTypeElt == null) {
        parentTypeElt = TypeUtil.getSuperElt(this.superClass, this.typeListElt);
      }
      // Database storage is inherited from a DBData superclass or from a parent type flagged
      // database; revision and openRole are copied only when database storage applies.
      boolean database = superType != null && DBData.class.isAssignableFrom(superType) || 
        parentTypeElt != null && Util.toBoolean(parentTypeElt.getAttributeValue("database"), false);
      if(database) {
        typeElt.setAttribute("database", "true");

        boolean revision = superType != null && HistorizedDBData.class.isAssignableFrom(superType) || 
          parentTypeElt != null && Util.toBoolean(parentTypeElt.getAttributeValue("revision"), false);
        if(revision) {
          typeElt.setAttribute("revision", "true");
        }

        if(parentTypeElt != null  && Util.toBoolean(parentTypeElt.getAttributeValue("openRole"), false)) {
          typeElt.setAttribute("openRole", "true");
        }
      }
      
      Element titleElt = new Element("title");
      // The title is multilingual only for ordinary content types on a multilingual channel.
      titleElt.setAttribute("ml", String.valueOf(!this.isForm && !this.isUGC && this.channel.isMultilingual()));
      typeElt.addContent(titleElt);
      XmlUtil.addLangElement(titleElt, "label", JcmsUtil.getLanguageMap("ui.com.lbl.title"));

      typeElt.setAttribute("superclass", this.superClass);

      // Defaults differ by kind: forms get no category, read-right or template tab, and
      // user-generated content also loses the update-right tab. Other types take debatable,
      // unit-field-edition and audienced from channel properties and show every tab.
      if(this.isForm) {
        typeElt.setAttribute("formOneSubmit", "false");
        typeElt.setAttribute("formNotify", "false");
        typeElt.setAttribute("formAuthor", this.formAuthorId);
        if(Util.notEmpty(this.formWorkspaceId)) {
          typeElt.setAttribute("formWorkspace", this.formWorkspaceId);
        }
        typeElt.setAttribute("formRedirectMode", "home");
      
        typeElt.setAttribute("categoryTab", "false");
        typeElt.setAttribute("readRightTab", "false");
        typeElt.setAttribute("updateRightTab", "true");
        typeElt.setAttribute("templateTab", "false");
        typeElt.setAttribute("workflowTab", "true");
        typeElt.setAttribute("advancedTab", "true");   
      }
      
      if(this.isUGC) {
        typeElt.setAttribute("categoryTab", "false");
        typeElt.setAttribute("readRightTab", "false");
        typeElt.setAttribute("updateRightTab", "false");
        typeElt.setAttribute("templateTab", "false");
        typeElt.setAttribute("workflowTab", "true");
        typeElt.setAttribute("advancedTab", "true"); 
      }
      else if(!this.isForm) {
        typeElt.setAttribute("debatable", this.channel.getBooleanProperty("channel.default-debatable", false) + "");
        typeElt.setAttribute("unitFieldEdition", this.channel.getBooleanProperty("channel.default-unit-field-edition", true) + "");
        typeElt.setAttribute("audienced", this.channel.getBooleanProperty("channel.default-audienced", false) + "");
        typeElt.setAttribute("categoryTab", "true");
        typeElt.setAttribute("readRightTab", "true");
        typeElt.setAttribute("updateRightTab", "true");
        typeElt.setAttribute("templateTab", "true");
        typeElt.setAttribute("workflowTab", "true");
        typeElt.setAttribute("advancedTab", "true"); 
      }
      
      // Direct subtypes of Content, UserContent or Form always get database and hbm storage, with
      // revisions only in the content editor; this overrides any database or revision value set
      // above.
      if(superType == Content.class || superType == UserContent.class || superType == Form.class) {
        typeElt.setAttribute("database", "true");
        typeElt.setAttribute("hbm", "true");
        typeElt.setAttribute("revision", this.isContentEditor + "");
      }
      
      // Runs before the default fields are added, so a generated superclass already yields a
      // fields element holding the super field, and the default field below is then skipped.
      this.updateSuperField(typeElt);
      
      // When no fields element exists, forms get a required 'name' text field, non-file types a
      // required 'description' rich-text field, and file documents an empty fields element.
      if(typeElt.getChild("fields") == null) {
        
        Element field = null;
        if(this.isForm) {
          field = new Element("field");
          field.setAttribute("__field_new__", "true");
          field.setAttribute("name", "name");
          XmlUtil.addLangElement(field, "label", JcmsUtil.getLanguageMap("ui.com.lbl.name"));

          field.setAttribute("editor", "textfield");
          field.setAttribute("required", "true");
          field.setAttribute("type", "String");
          field.setAttribute("searchable", "true");
          field.setAttribute("size", "80");
          field.setAttribute("compactDisplay", "true");
        }
        else if(!isFileDocument) {
          field = new Element("field");
          field.setAttribute("__field_new__", "true");
          field.setAttribute("name", "description");
          XmlUtil.addLangElement(field, "label", JcmsUtil.getLanguageMap("ui.com.lbl.description"));

          field.setAttribute("editor", "wysiwyg");
          field.setAttribute("required", "true");
          field.setAttribute("type", "String");
          field.setAttribute("searchable", "true");
          field.setAttribute("abstract", "true");
          field.setAttribute("wysiwygConfigurationId", "default");
          field.setAttribute("ml", (channel.isMultilingual() && !this.isUGC) + "");
        }

        Element fieldsElt = new Element("fields");
        if(field != null) {
          fieldsElt.addContent(field);
        }
        typeElt.addContent(fieldsElt);
      }
      
      this.typeListElt.addContent(typeElt);
    }
    else {
      
      // Copying clones the source type under the new name and drops its templates. Each localized
      // text is rebuilt through JcmsUtil.getLangMap from the source element, together with the
      // matching property key of the source type, and then written back as explicit language
      // elements.
      Element copyElt = XmlUtil.searchChild(this.typeListElt, "type", "name", this.copy);
      Element newElt = (Element) copyElt.clone();
      newElt.setAttribute("name", name);
      newElt.setAttribute("__type_new__", "true");
      newElt.removeChild("templates");
      
      newElt.removeChildren("label");
      XmlUtil.addLangElement(newElt, "label", this.labelMap);

      Map<String, String> descriptionMap = JcmsUtil.getLangMap(copyElt, "description", TypeUtil.getTypeDescriptionProperty(this.copy), false, null);
      newElt.removeChildren("description");
      XmlUtil.addLangElement(newElt, "description", descriptionMap);

      Element copyTitleElt = copyElt.getChild("title");
      
      // A copied type that lacks a title element receives an empty one, so its label and
      // description can be written.
      Element newTitleElt = newElt.getChild("title");
      if(newTitleElt == null) {
        newTitleElt = new Element("title");
        newElt.addContent(newTitleElt);
      }
      
      Map<String, String> labelMap = JcmsUtil.getLangMap(copyTitleElt, "label", TypeUtil.getTypeTitleLabelProperty(this.copy), false, null);
      newTitleElt.removeChildren("label");
      XmlUtil.addLangElement(newTitleElt, "label", labelMap);

      Map<String, String> titleDescriptionMap = JcmsUtil.getLangMap(copyTitleElt, "description", TypeUtil.getTypeTitleDescriptionProperty(this.copy), false, null);
      newTitleElt.removeChildren("description");
      XmlUtil.addLangElement(newTitleElt, "description", titleDescriptionMap);
      
      // Field label, description, defaultText, onLabel and offLabel texts are rewritten the same
      // way, keyed by field name, and tab labels below by tab id.
      Element fieldsElt = newElt.getChild("fields");
      List fieldList = fieldsElt != null ? fieldsElt.getChildren("field") : null;
      if(fieldList != null) {
        for(Iterator iter = fieldList.iterator(); iter.hasNext() ;) {
          Element field = (Element) iter.next();
          String fieldName = field.getAttributeValue("name");
          
          labelMap = JcmsUtil.getLangMap(field, "label", TypeUtil.getTypeFieldLabelProperty(this.copy, fieldName), false, null);
          field.removeChildren("label");
          XmlUtil.addLangElement(field, "label", labelMap);

          descriptionMap = JcmsUtil.getLangMap(field, "description", TypeUtil.getTypeFieldDescriptionProperty(this.copy, fieldName), false, null);
          field.removeChildren("description");
          XmlUtil.addLangElement(field, "description", descriptionMap);
          
          Map defaultTextMap = JcmsUtil.getLangMap(field, "defaultText", TypeUtil.getTypeFieldDefaultTextProperty(this.copy, fieldName), false, null);
          field.removeChildren("defaultText");
          XmlUtil.addLangElement(field, "defaultText", defaultTextMap);

          Map onLabelMap = JcmsUtil.getLangMap(field, "onLabel", TypeUtil.getTypeFieldOnLabelProperty(this.copy, fieldName), false, null);
          field.removeChildren("onLabel");
          XmlUtil.addLangElement(field, "onLabel", onLabelMap);

          Map offLabelMap = JcmsUtil.getLangMap(field, "offLabel", TypeUtil.getTypeFieldOffLabelProperty(this.copy, fieldName), false, null);
          field.removeChildren("offLabel");
          XmlUtil.addLangElement(field, "offLabel", offLabelMap);
        }
      }

      Element tabsElt = newElt.getChild("tabs");
      List tabList = tabsElt != null ? tabsElt.getChildren("tab") : null;
      if(tabList != null) {
        for(Iterator iter = tabList.iterator(); iter.hasNext() ;) {
          Element tab = (Element) iter.next();
          String tabId = tab.getAttributeValue("id");

          labelMap = JcmsUtil.getLangMap(tab, "label", TypeUtil.getTypeTabLabelProperty(this.copy, tabId), false, null);
          tab.removeChildren("label");
          XmlUtil.addLangElement(tab, "label", labelMap);
        }
      }

      this.typeListElt.addContent(newElt);
    }
        
    // sendRedirect and setRedirect both get the type editor URL for the new name, and true reports
    // the response as handled.
    String redirect = "admin/typeEditor.jsp?type=" + name;
    this.sendRedirect(redirect);
    this.setRedirect(redirect);
    return true;
  }

  /* Operation : Update */
  
  boolean validateUpdate() {
    if (!this.opUpdate) return false;
    if (this.typeElt == null) return false;

    if (!this.validateCommonAddUpdate()) return false;
    
    // Name validation
    if (Util.notEmpty(this.newName) && !this.checkTypeName(this.newName)) {
      this.setWarningMsg(this.glp("msg.type-list.bad-name", this.newName));
      return false;
    }

    // checkLangEltUnicity skips the type being edited, so keeping its current label passes this
    // check.
    if (this.checkLangEltUnicity(this.labelMap) != null) {
      this.setWarningMsg("'"+ Util.join(this.labelMap.values(), " / ") +"' is already used as type label");
      return false;
    }

    // Authorized groups validation
    if (Util.notEmpty(this.authGids)) {
      // Blank entries are ignored; every other id must name an existing channel group.
      for (int i = 0; i < this.authGids.length; i++) {
        if (!Util.isEmpty(this.authGids[i]) && this.channel.getGroup(this.authGids[i]) == null) {
          this.setWarningMsg(this.glp("msg.type-editor.unknown-group", this.authGids[i]));
          return false;
        }
      }
    }

    // Custom super class validation
    if (Util.notEmpty(this.customSuperClass)) {
      // A custom superclass must load and extend Publication, while the custom and super form
      // handlers below must load and extend EditPublicationHandler.
      try {
        Class cl = this.channel.getClass(this.customSuperClass);
        if (!Publication.class.isAssignableFrom(cl)) {
          this.setWarningMsg(this.glp("msg.type-editor.invalid-class", this.customSuperClass));
          return false;
        }
      } 
      catch(ClassNotFoundException e) {
        this.setWarningMsg(this.glp("msg.type-editor.class-not-found", this.customSuperClass));
        return false;
      }          
    }
    
    // Custom form-handler validation
    if (Util.notEmpty(this.customFormHandler)) {
      try {
        Class cl = this.channel.getClass(this.customFormHandler);
        if (!EditPublicationHandler.class.isAssignableFrom(cl)) {
          this.setWarningMsg(this.glp("msg.type-editor.invalid-class", this.customFormHandler));
          return false;
        }
      } 
      catch(ClassNotFoundException e) {
        this.setWarningMsg(this.glp("msg.type-editor.class-not-found", this.customFormHandler));
        return false;
      }          
    }
    
    // Super form-handler validation
    if (Util.notEmpty(this.customSuperFormHandler)) {
      try {
        Class cl = this.channel.getClass(this.customSuperFormHandler);
        if (!EditPublicationHandler.class.isAssignableFrom(cl)) {
          this.setWarningMsg(this.glp("msg.type-editor.invalid-class", this.customSuperFormHandler));
          return false;
        }
      } 
      catch(ClassNotFoundException e) {
        this.setWarningMsg(this.glp("msg.type-editor.class-not-found", this.customSuperFormHandler));
        return false;
      }          
    }

    // Switching to database storage: convert array field types to List types
    if ( database && !Util.toBoolean(this.typeElt.getAttributeValue("database"), false) ) {
      // Reached only after every earlier check passed, and only when the database flag is being
      // switched on. It rewrites field types directly in the working document before performUpdate
      // runs. Example: 'int[]' becomes 'List<Integer>' and 'String[]' becomes 'List<String>'.
      List fields = this.typeElt.getChild("fields").getChildren();
      for( Iterator it = fields.iterator() ; it.hasNext() ; ) {
        Element field = (Element) it.next();
        String fieldType = field.getAttributeValue("type");
        if ( fieldType.endsWith("[]") ) {
          String type = fieldType.substring(0, fieldType.length() - "[]".length());
          if ("int".equals(type)) type = "Integer";
          if ("double".equals(type)) type = "Double";
          if ("long".equals(type)) type = "Long";
          if ("boolean".equals(type)) type = "Boolean";
          field.setAttribute("type", "List<" + type + ">");
        }
      }
    }

    // Switching off database storage: convert List/Set field types to array types
    if ( !database && Util.toBoolean(this.typeElt.getAttributeValue("database"), false) ) {
      List fields = this.typeElt.getChild("fields").getChildren();
      for( Iterator it = fields.iterator() ; it.hasNext() ; ) {
        Element field = (Element) it.next();
        String fieldType = field.getAttributeValue("type");
        // delta is the length of the 'List<' or 'Set<' prefix and zero for any other type; the
        // closing '>' is cut as well. Example: 'List<Integer>' gives 'int[]' and 'Set<String>'
        // gives 'String[]'.
        int delta = 0;
        if ( fieldType.startsWith("List<") ) {
          delta = "List<".length();
        }
        if ( fieldType.startsWith("Set<") ) {
          delta = "Set<".length();
        }
        
        if ( delta > 0 ) {
          String type = fieldType.substring(delta, fieldType.length() - ">".length());
          if ("Integer".equals(type)) type = "int";
          if ("Double".equals(type)) type = "double";
          if ("Long".equals(type)) type = "long";
          if ("Boolean".equals(type)) type = "boolean";
          field.setAttribute("type", type + "[]");
        }
      }
    }

    return true;
  }

  boolean performUpdate() throws IOException {
    // A blank newName keeps the current type name.
    if (Util.notEmpty(this.newName)) {
      this.typeElt.setAttribute("name", this.newName);
    }
    
    // Label and description children are always removed first, so empty maps leave the type
    // without them.
    this.typeElt.removeChildren("label");
    if (Util.notEmpty(this.labelMap)) {
      XmlUtil.addLangElement(this.typeElt, "label", this.labelMap);
    }
    
    this.typeElt.removeChildren("description");
    if (Util.notEmpty(this.descriptionMap)) {
      XmlUtil.addLangElement(this.typeElt, "description", this.descriptionMap);
    }
    
    // Form types keep their debatable, unitFieldEdition, audienced and tab attributes unchanged;
    // every other kind has them overwritten from the request.
    if( !this.isForm ) {
      this.typeElt.setAttribute("debatable", this.debatable + "");
      this.typeElt.setAttribute("unitFieldEdition", this.unitFieldEdition + "");
      this.typeElt.setAttribute("audienced", this.audienced + "");
      
      this.typeElt.setAttribute("categoryTab", this.categoryTab + "");
      this.typeElt.setAttribute("readRightTab", this.readRightTab + "");
      this.typeElt.setAttribute("updateRightTab", this.updateRightTab  + "");
      this.typeElt.setAttribute("templateTab", this.templateTab + "");
      this.typeElt.setAttribute("workflowTab", this.workflowTab + "");
      this.typeElt.setAttribute("advancedTab", this.advancedTab + "");
    }
    
    // These flags are stored only when true and removed otherwise, so a missing attribute reads as
    // false; tableName and the string attributes below follow the same rule when empty.
    if(this.isAbstract) {
      this.typeElt.setAttribute("abstract", "true");
    }
    else {
      this.typeElt.removeAttribute("abstract");      
    }

    if(this.database) {
      this.typeElt.setAttribute("database", "true");
    }
    else {
      this.typeElt.removeAttribute("database");      
    }
    if(this.revision) {
      this.typeElt.setAttribute("revision", "true");
    }
    else {
      this.typeElt.removeAttribute("revision");      
    }
    if(this.hbm) {
      this.typeElt.setAttribute("hbm", "true");
    }
    else {
      this.typeElt.removeAttribute("hbm");      
    }
    
    if(Util.notEmpty(this.tableName)) {
      this.typeElt.setAttribute("tableName", this.tableName);
    }
    else {
      this.typeElt.removeAttribute("tableName");      
    }
    
    // The previous attribute value is passed to JcmsUtil.getVirtualIdList together with the
    // '|'-joined ids from the request.
    if(Util.notEmpty(this.authGids)) {
      this.typeElt.setAttribute("authgroups", JcmsUtil.getVirtualIdList(this.typeElt.getAttributeValue("authgroups"), Util.join(this.authGids, "|")));
    }
    else {
      this.typeElt.removeAttribute("authgroups");      
    }
    if(Util.notEmpty(this.cids)) {
      this.typeElt.setAttribute("categories", JcmsUtil.getVirtualIdList(this.typeElt.getAttributeValue("categories"), Util.join(this.cids, "|")));
    }
    else {
      this.typeElt.removeAttribute("categories");      
    }
    
    // Compared before the attribute is overwritten, with a missing attribute counted as empty;
    // superClassChanged below is computed the same way.
    boolean customFormHandlerChanged = !this.customFormHandler.equals(Util.getString(this.typeElt.getAttributeValue("customformhandler"), ""));
    if(Util.notEmpty(this.customFormHandler)) {
      this.typeElt.setAttribute("customformhandler", this.customFormHandler);
    }
    else {
      this.typeElt.removeAttribute("customformhandler");      
    }
    if(Util.notEmpty(this.customSuperFormHandler)) {
      this.typeElt.setAttribute("formhandler", this.customSuperFormHandler);
    }
    else {
      this.typeElt.removeAttribute("formhandler");      
    }
    if(this.openRole) {
      this.typeElt.setAttribute("openRole", "true");
    }
    else {
      this.typeElt.removeAttribute("openRole");      
    }

    if(Util.notEmpty(this.customInterfaces)) {
      this.typeElt.setAttribute("interfaces", this.customInterfaces);
    }
    else {
      this.typeElt.removeAttribute("interfaces");      
    }
    
    // The selector value 'custom' is replaced by the custom class name only when one was
    // submitted.
    if (Util.notEmpty(this.customSuperClass)) {
      if (this.superClass.equals("custom")) this.superClass = this.customSuperClass;
    }
     
    boolean superClassChanged = !this.superClass.equals(Util.getString(this.typeElt.getAttributeValue("superclass"), ""));
    this.typeElt.setAttribute("superclass", this.superClass);

    this.updateSuperField(this.typeElt);

    if (this.isForm) {
      this.typeElt.setAttribute("formOneSubmit", this.formOneSubmit + "");
      this.typeElt.setAttribute("formNotify", this.formNotify + "");
      this.typeElt.setAttribute("formAuthor", JcmsUtil.getVirtualId(this.typeElt.getAttributeValue("formAuthor"), this.formAuthorId));
      if(Util.notEmpty(this.formWorkspaceId)) {
        this.typeElt.setAttribute("formWorkspace", JcmsUtil.getVirtualId(this.typeElt.getAttributeValue("formWorkspace"), this.formWorkspaceId));
      }
      else {
        this.typeElt.removeAttribute("formWorkspace");
      }
      this.typeElt.setAttribute("formRedirectMode", this.formRedirectMode);
      
      // formRedirectValue is written only in the url, content and category modes; in any other
      // mode, such as 'home', the previous value stays.
      if(this.formRedirectMode.equals("url")) {
        this.typeElt.setAttribute("formRedirectValue", this.formRedirectUrl);
      }
      else if(this.formRedirectMode.equals("content")) {
        this.typeElt.setAttribute("formRedirectValue", JcmsUtil.getVirtualId(this.typeElt.getAttributeValue("formRedirectValue"), this.formRedirectContent));
      }
      else if(this.formRedirectMode.equals("category")) {
        this.typeElt.setAttribute("formRedirectValue", JcmsUtil.getVirtualId(this.typeElt.getAttributeValue("formRedirectValue"), this.formRedirectCategory));
      }
    }

    // A change of superclass or custom form handler is passed as the second argument, while the
    // third stays false, unlike in performForceUpdate.
    TypeProcessor.markTypeAsUpdated(this.typeElt, superClassChanged || customFormHandlerChanged, false);
 
    if(Util.notEmpty(this.redirect)) {
      this.sendRedirect(this.redirect);
    }
    // init refreshes the modified, restart and apply flags, and false keeps the list page, after a
    // redirect when one was requested.
    this.init();
    return false; // Stay on same page
    
  }

  /* Operation : Delete */
  
  boolean validateDelete() {
    if (!this.opDelete) return false;
    if (this.typeElt == null) return false;

    // The generated class for the type is resolved here; when it does not load, the publication
    // check is skipped.
    String tname = this.typeElt.getAttributeValue("name");

    // Publications of this type must not exist
    try {
      Class cl = this.channel.getClass("generated." + tname);
      // Any stored publication of the type blocks deletion.
      if (Util.notEmpty(this.channel.getDataSet(cl))) {
        this.setWarningMsg(this.glp("msg.type-list.pub-exist", this.typeElt.getAttributeValue("name")));
        return false;
      } 
    } 
    catch(ClassNotFoundException e) {
    }

    // Subtypes and types that link to this one also block deletion, listed by label or name.
    List ref = this.getReferrerList();
    if (Util.notEmpty(ref)) {
      this.setWarningMsg(this.glp("msg.type-list.ref-exist", this.typeElt.getAttributeValue("name"), Util.join(ref, ",")));
      return false;
    }

    return true;
  }

  /**
   * Collects the subtypes of typeElt and then the types linked to it, naming each by its label in
   * the channel language, or by its name attribute when it has no label; entries found in both
   * lists appear twice.
   */
  List getReferrerList() {
    List ref = new ArrayList();
    List elts = new ArrayList();
    elts.addAll(TypeUtil.getSubEltList(this.typeElt));
    elts.addAll(TypeUtil.getLinkedEltList(this.typeElt));
    for (Iterator it = elts.iterator(); it.hasNext();) {
      Element elt = (Element)it.next();
      ref.add(Util.getString(TypeUtil.getLabel(elt, this.channel.getLanguage()), elt.getAttributeValue("name")));
    }
    return ref;
  }
  
  boolean performDelete() throws IOException {
    // Removing typeElt from the live children list detaches it from the working document; nothing
    // is persisted until a save operation runs.
    this.typeListElt.getChildren().remove(this.typeElt);
    this.init();
    return false;
  }
  
  /* Operation : Revert */

  boolean validateRevert() {
    if (!this.opRevert) return false;
    return true;
  }

  boolean performRevert() throws IOException {
    // Working-copy changes are discarded by TypeProcessor, and init then reloads the page flags.
    this.typeProcessor.revertTypeDocument();
    this.init(); 
    return false;
  }

  /* Operation : Save */

  boolean validateSave() {
    if (!this.opSave) return false;
    return true;
  }

  boolean performSave() {
    try {
      // An IOException is only logged: the success message is set only when saving returns
      // normally, and init runs either way.
      this.typeProcessor.saveNewTypeDocument(false);
      this.setInfoMsg(this.glp("msg.type-editor.save"));
    }
    catch(IOException e) {
      logger.warn("An exception occured while saving", e);
    }
    this.init(); 
    return false;
  }

  /* Operation : Save and restart */

  boolean validateSaveAndRestart() {
    if (!this.opSaveAndRestart) return false;
    return true;
  }

  boolean performSaveAndRestart() throws IOException {
    // Saving comes before the redirect to the restart page, which carries a CSRF token and this
    // editor as its return target. An IOException from saving propagates, so no redirect is sent.
    this.typeProcessor.saveNewTypeDocument(false);
    this.sendRedirect(HttpUtil.getUrlWithCSRFToken("admin/restart.jsp?redirect=admin/typeListEditor.jsp", this.request, false));
    return true;
  }

  /* Operation : Save and apply */

  boolean validateSaveAndApply() {
    if (!this.opSaveAndApply) return false;
    return true;
  }

  boolean performSaveAndApply() throws IOException {
    try {
      // Changes are applied before saving. If applying throws, saving is skipped and the exception
      // is logged and reported as a warning.
      this.typeProcessor.applyTypeChange();
      this.typeProcessor.saveNewTypeDocument(false);
    }
    catch(Exception e) {
      logger.warn("An exception occured while saving and applying type changes", e);
      this.setWarningMsg("Type changes could not be applied: " + e.getMessage());
    }
    this.init();
    return false;
  }

  /* Operation : Force object update */

  boolean validateForceUpdate() {
    if (!this.opForceUpdate) return false;
    if (this.typeElt == null)   return false;

    return true;
  }

  boolean performForceUpdate() throws IOException {
    // Both flags are true here, and unlike performUpdate, init is not called afterwards.
    TypeProcessor.markTypeAsUpdated(this.typeElt, true, true);
 
    if(Util.notEmpty(this.redirect)) {
      this.sendRedirect(this.redirect);
    }
    return false; 
  }
  
  /* Helper */

  void updateSuperField(Element typeElt) {
    // Keeps a field of type 'super' exactly when superClass is in the generated package. A missing
    // one is created and marked __field_new__, with a fields element added if needed, while an
    // existing one is marked __field_updated__. For other superclasses an existing super field is
    // removed. It reads this.superClass rather than typeElt's attribute, so callers must set
    // superClass first.
    Element fieldsElt = typeElt.getChild("fields");
    Element superFieldElt = fieldsElt == null ? null : (Element) XmlUtil.searchChild(fieldsElt, "field", "type", "super");
    
    if(this.superClass.startsWith("generated.")) {
      if(superFieldElt == null) {
        Element superFieldElement = new Element("field");
        superFieldElement.setAttribute("type", "super");
        superFieldElement.setAttribute("__field_new__", "true");
        if(fieldsElt == null) {
          fieldsElt = new Element("fields");
          typeElt.addContent(fieldsElt);
        }
        fieldsElt.addContent(superFieldElement);
      }
      else {
        superFieldElt.setAttribute("__field_updated__", "true");
      }
    }
    else if(superFieldElt != null) {
      if(fieldsElt != null) {
        typeElt.getChild("fields").removeContent(superFieldElt);
      }
    }
  }

  boolean checkAttributeUnicity(List elts, String attName, String expected) {
    // Returns true when no element's attName equals expected; elements lacking the attribute never
    // match, and an empty list yields true.
    for (Iterator it = elts.iterator(); it.hasNext();) {
      Element elt = (Element) it.next();
      String att  = elt.getAttributeValue(attName);
      if (att != null && att.equals(expected)) {
        return false;
      } 
    }
    return true;
  }

  Element checkLangEltUnicity(Map map) {
    // Scans typeList, so processAction must have loaded it, and skips the element being edited.
    // Returns the first type for which Util.compareMap against its label map is non-null, or null
    // when there is none.
    for (Iterator it = this.typeList.iterator(); it.hasNext();) {
      Element elt = (Element)it.next();
      if (elt == this.typeElt) continue;
      Object diff = Util.compareMap(map, XmlUtil.getLangChildrenMap(elt, "label"));
      if (diff != null) return elt;
    }
    return null;
  }

  boolean checkAttributeValidity(String expression) {
    return Util.notEmpty(expression);
  }

  static Perl5Compiler   compiler;
  static Pattern         typeNamePattern;
  static String[]        wellKnownPackages;
  static {
    // Built once when the class loads; the pattern requires an uppercase letter followed by
    // letters, digits or underscores.
    compiler = new Perl5Compiler();
    try {
      typeNamePattern = compiler.compile("[A-Z][0-9a-z_A-Z]*");
    }
    catch(Exception e) {
      logger.warn("An exception occured while compiling type name pattern", e);
    }
    // A candidate type name is rejected when appending it to any of these prefixes names a class
    // that loads.
    wellKnownPackages = new String[] { 
      "custom.", 
      "com.daldator.jcms.", 
      "com.daldator.jcms.portlet.", 
      "com.daldator.util.", 
      "com.daldator.util.diff.", 
      "java.io.", 
      "java.util.", 
      "java.text.", 
      "java.net.", 
      "java.lang." 
     };
  }

  // The name must match the type name pattern and must not conflict
  // with a class of one of the well known packages
  boolean checkTypeName(String str) {
    // matches requires the whole string to fit the pattern. Example: 'MyType' passes, 'myType' and
    // 'My-Type' fail, and 'Date' fails because java.util.Date loads.
    PatternMatcherInput patternMatchee = new PatternMatcherInput(str);
    if (!new Perl5Matcher().matches(patternMatchee, typeNamePattern)) return false;

    for (int i = 0; i < wellKnownPackages.length; i++) {
      try {
        this.channel.getClass(wellKnownPackages[i] + str);
        return false; 
      } 
      catch(ClassNotFoundException e) {
        continue;
      }
    }

    return true;
  }


  String generateTypeName(String label) {
    // Example: an empty camel ID becomes 'Type', and one starting with a digit gets 'Type' in
    // front; the result is then cut to 32 characters.
    String name = Util.buildCamelID(label);
    if(Util.isEmpty(name) || !Character.isLetter(name.charAt(0))) {
      name = "Type" + name;
    }
    if (name.length() > 32) {
      name = name.substring(0, 32);
    }
    String duplicateNamePrefix = name;
    // Numbered suffixes are tried until the name is unused by any type and passes checkTypeName.
    // Example: when 'Article' exists the next try is 'Article1', then 'Article2'. The suffix is
    // added after truncation, so the final name can exceed 32 characters.
    for(int i=0; !checkAttributeUnicity(this.typeList, "name", name) || !checkTypeName(name); )  {
      name = duplicateNamePrefix + (++i);
    }
    return name;
  }  
  
  /* Setter */

  public void setOpAdd(String str) {
    // Op setters ignore the value: the mere presence of the parameter selects the operation.
    this.op = true;
    this.opAdd = true;
  }
  
  public void setOpUpdate(String str) {
    this.op = true;
    this.opUpdate = true;
  }
  
  public void setOpDelete(String str) {
    this.op = true;
    this.opDelete = true;
  }
  
  public void setOpRevert(String str) {
    this.op = true;
    this.opRevert = true;
  }
  
  public void setOpSave(String str) {
    this.op = true;
    this.opSave = true;
  }
  
  public void setOpSaveAndRestart(String str) {
    this.op = true;
    this.opSaveAndRestart = true;
  }
  
  public void setOpSaveAndApply(String str) {
    this.op = true;
    this.opSaveAndApply = true;
  }

  public void setOpForceUpdate(String str) {
    this.op = true;
    this.opForceUpdate = true;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setNewName(String newName) {
    this.newName = newName;
  }

  public void setTypeLabels(String[] typeLabels) {
    this.labelMap = JcmsUtil.getLanguageMap(typeLabels);
  }

  public void setTypeDescriptions(String[] typeDescriptions) {
    this.descriptionMap = JcmsUtil.getLanguageMap(typeDescriptions, true);
  }

  public void setDebatable(boolean debatable) {
    this.debatable = debatable;
  }
  
  public void setUnitFieldEdition(boolean unitFieldEdition) {
    this.unitFieldEdition = unitFieldEdition;
  }
  
  public void setAudienced(boolean audienced) {
    this.audienced = audienced;
  }

  public void setDatabase(boolean database) {
    this.database = database;
  }

  public void setRevision(boolean revision) {
    this.revision = revision;
  }

  public void setHbm(boolean hbm) {
    this.hbm = hbm;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public void setCategoryTab(boolean categoryTab) {
    this.categoryTab = categoryTab;
  }

  public void setReadRightTab(boolean readRightTab) {
    this.readRightTab = readRightTab;
  }

  public void setUpdateRightTab(boolean updateRightTab) {
    this.updateRightTab = updateRightTab;
  }

  public void setTemplateTab(boolean templateTab) {
    this.templateTab = templateTab;
  }

  public void setWorkflowTab(boolean workflowTab) {
    this.workflowTab = workflowTab;
  }

  public void setAdvancedTab(boolean advancedTab) {
    this.advancedTab = advancedTab;
  }

  public void setAbstract(boolean isAbstract) {
    this.isAbstract = isAbstract;
  }

  public void setCopy(String copy) {
    this.copy = copy;
  }

  public void setAuthGids(String[] authGids) {
    this.authGids = authGids;
  }

  public void setCids(String[] cids) {
    this.cids = cids;
  }

  public void setSuperClass(String str) {
    this.superClass = str;
  }

  public void setCustomSuperClass(String str) {
    customSuperClass = str;
  }

  public void setCustomFormHandler(String str) {
    customFormHandler = str;
  }

  public void setCustomSuperFormHandler(String str) {
    customSuperFormHandler = str;
  }
  
  public void setCustomInterfaces(String str) {
    this.customInterfaces = str;
  }

  public void setOpenRole(String str) {
    // The value is parsed with false as the fallback.
    this.openRole = Util.toBoolean(str, false);
  }
  
  public void setFormOneSubmit(boolean formOneSubmit) {
    // Any form-related parameter marks the request as form editing, which changes validation and
    // the attributes that add and update write.
    this.isForm = true;
    this.formOneSubmit = formOneSubmit;
  }

  public void setFormNotify(boolean formNotify) {
    this.isForm = true;
    this.formNotify = formNotify;
  }

  public void setFormAuthorId(String formAuthorId) {
    this.isForm = true;
    this.formAuthorId = formAuthorId;
  }
  
  public void setFormWorkspaceId(String formWorkspaceId) {
    this.isForm = true;
    this.formWorkspaceId = formWorkspaceId;
  }

  public void setFormRedirectMode(String formRedirectMode) {
    this.isForm = true;
    this.formRedirectMode = formRedirectMode;
  }

  public void setFormRedirectUrl(String formRedirectUrl) {
    this.isForm = true;
    this.formRedirectUrl = formRedirectUrl;
  }

  public void setFormRedirectContent(String formRedirectContent) {
    this.isForm = true;
    this.formRedirectContent = formRedirectContent;
  }
  
  public void setFormRedirectCategory(String formRedirectCategory) {
    this.isForm = true;
    this.formRedirectCategory = formRedirectCategory;
  }

  public void setUgc(String str) {
    // The value is ignored; the presence of the parameter alone selects user-generated content.
    this.isUGC = true;
  }

  public void setRootClass(String className) {
    try {
      // An unknown class name falls back to Content, so the content type editor is shown.
      this.rootClass = this.channel.getClass(className);
    }
    catch(ClassNotFoundException e) {
      this.rootClass = Content.class;
    }
  }

}
