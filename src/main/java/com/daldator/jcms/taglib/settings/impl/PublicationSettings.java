/*
 * Configures a publication-picking control and builds its chooser query string. Some options are
 * resolved lazily inside the getOption override: the super type name becomes a class (through the
 * channel when it is ready, otherwise Class.forName), and a root category recorded by
 * resolveOptions becomes the categories option once the channel is ready. getDataClass,
 * getChooserIcon and getChooserOption read options through that override, so asking for them
 * triggers the resolution. Document kinds are checked against a list read from channel properties
 * and cached for all instances.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractDataSettings;
import com.daldator.jcms.taglib.settings.ControlUtils;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PublicationSettings extends AbstractDataSettings<PublicationSettings> {

	private static final Logger LOG = Logger.getLogger(PublicationSettings.class);
	
  /*
   * Constant to identify options
   */
  public static final String SUPER_TYPE                = "superType";
  public static final String SUPER_TYPE_CLASS          = "superTypeClass";
  public static final String PSTATUS                   = "pstatus";
  public static final String CATEGORIES                = "categories";
  public static final String NO_WORKSPACE_FILTER       = "noWorkspaceFilter";
  public static final String DOCUMENT_KINDS            = "documentKinds";
  public static final String EXACT_TYPE                = "exactType";
  public static final String FILE_INPUT_DISABLED       = "fileInputDisabled";
  public static final String FILE_INPUT_ENABLED        = "fileInputEnabled";
  public static final String DROPDOWN_DISABLED         = "dropdownDisabled";
  
  /**
   * Root category id and display flag held until getOption can turn them into categories; a null
   * id means no pending root.
   */
  private String rootCategoryId;
  private boolean displayRoot;
  /**
   * Shared by all instances and filled on the first getDocumentKindsList call; volatile so a list
   * written by one thread is visible to others.
   */
  private static volatile List<String> documentKindsList = null;
  
  @Override
  public ControlType getType() {
    return ControlType.PUBLICATION;
  }

  @Override
  protected PublicationSettings getThis() {
    return this;
  }

  @Override
  public Class<? extends Data> getDataClass() {
    // Reading SUPER_TYPE_CLASS through getOption resolves it from the super type name if needed;
    // with no super type, or a name that fails to load, Publication is used.
    Class<? extends Data> clazz = getOption(SUPER_TYPE_CLASS);
    return clazz != null ? clazz : Publication.class;
  }
  
  /**
   * Runs the lazy resolutions before returning any option; isChannelReady decides whether the
   * channel may be used. Internal lookups call super.getOption so they do not re-enter this
   * method.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <V> V getOption(String key) {

    // Channel-dependent resolution only when the channel is ready
    boolean isWorkspace = isChannelReady();
    // Resolve SuperTypeClass
    resolveSuperTypeClass(key, isWorkspace);
    // Resolve Root Category
    if(isWorkspace && CATEGORIES.equals(key) && rootCategoryId != null && super.getOption(CATEGORIES) == null) {
      // Categories are derived only when none are stored yet, so explicitly set categories win
      // over the entry's root; an unknown id leaves them unset and the lookup is tried again on
      // the next call.
      Category rootCat = Channel.getChannel().getCategory(rootCategoryId);
      if(rootCat != null) {
        // With displayRoot the root alone is offered, e.g. root R with children A and B gives [R],
        // otherwise [A, B].
        category(displayRoot ? new Category[]{rootCat} : rootCat.getChildrenSet().toArray(new Category[0]));
      }
    }    
    // Get option
    return (V) super.getOption(key);
  }
  
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void resolveSuperTypeClass(String key, boolean isWorkspace) {
    String superType = super.getOption(SUPER_TYPE);
    // Runs only for the SUPER_TYPE_CLASS key and only until a class is stored, so after a
    // successful load the class lookup and required-field scan are not repeated.
    if(SUPER_TYPE_CLASS.equals(key) && superType != null && super.getOption(SUPER_TYPE_CLASS) == null) {
      try {
        // Get superTypeClass
        Class superTypeClass = isWorkspace ? Channel.getChannel().getClass(superType) : Class.forName(superType);
        addOption(SUPER_TYPE_CLASS, superTypeClass);
        
        // Check required fields to disable file input
        TypeFieldEntry[] superTypeEntries = Channel.getChannel().getAllTypeFieldEntries(superTypeClass);
        if (superTypeEntries != null) {            
          boolean hasRequiredFieldButTitle = false;
          // Any required field other than title turns off file input; the scan stops at the first
          // one found.
          for (TypeFieldEntry f : superTypeEntries) {
            if (!"title".equals(f.getName()) && f.isRequired()) {
              hasRequiredFieldButTitle = true;
              break;
            }
          }
          
          if (hasRequiredFieldButTitle) {
            disableFileInput();
          }
        }
      } catch (ClassNotFoundException e) {
        // A failed load is only logged; the class stays unset, so the next SUPER_TYPE_CLASS
        // request tries again.
        LOG.warn("Could not resolve super type '" + superType + "': " + e.getMessage(), e);
      }
    }
  }

  @Override
  public void resolveOptions(TypeFieldEntry entry) {
    super.resolveOptions(entry);
    // The entry's root is kept only when no categories are set yet; getOption turns it into
    // categories later.
    if (getOption(CATEGORIES) == null) {        
      this.rootCategoryId = entry.getRoot();
      this.displayRoot = entry.isDisplayRoot();
    }
    // For link fields the entry's short type becomes the super type.
    if (entry.isLink()) {        
      superType(entry.getTypeShort());
    }
  }
  
  @Override
  protected String getChooserName() {
    return "publication";
  }

  @Override
  protected String getChooserOption(Map<String, String[]> options) {
    StringBuilder res = new StringBuilder(super.getChooserOption(options));

    String superType = getOption(SUPER_TYPE);
    if (superType != null) {
      ControlUtils.appendQueryStringParam(res, "super", superType);
    }
    
    Integer pstatus = getOption(PSTATUS);
    if (pstatus != null) {
      ControlUtils.appendQueryStringParam(res, "pstatus", pstatus.toString());
    }
    
    String[] categories = getOption(CATEGORIES);
    if (categories != null) {
      for (String categoryId : categories) {
        // Each category id is sent twice, under cid and under cids.
        ControlUtils.appendQueryStringParam(res, "cid", categoryId);
        ControlUtils.appendQueryStringParam(res, "cids", categoryId);
      }
    }
    
    Boolean noWorkspaceFilter = getOption(NO_WORKSPACE_FILTER);
    if (noWorkspaceFilter != null) {
      // The flag is inverted for the query, so noWorkspaceFilter() sends workspaceFilter=false.
      ControlUtils.appendQueryStringParam(res, "workspaceFilter", String.valueOf(!noWorkspaceFilter));
    }
    
    String[] documentKinds =  getOption(DOCUMENT_KINDS);
    if (documentKinds != null) {
      List<String> availableDocKindList = getDocumentKindsList();
      for (String documentKind : documentKinds) {
        // Kinds missing from the cached list are not sent; a warning lists the allowed values
        // instead.
        if (availableDocKindList.contains(documentKind)) {
          ControlUtils.appendQueryStringParam(res, "documentKinds", documentKind);
        } else {
          String values = StringUtils.join(availableDocKindList.toArray() , ", ");
          LOG.warn("Document Kind '" + documentKind +"' is not valid. You must use one of the following values: " + values);
        }
      }
    }
    
    Boolean exactType = getOption(EXACT_TYPE);
    if (exactType != null) {
      ControlUtils.appendQueryStringParam(res, "exactType", exactType.toString());
    }
       
    return res.toString();
  }
  
  @Override
  protected String getChooserIcon() {
    // Going through getOption may trigger class resolution, so the icon follows the resolved super
    // type; without one the parent icon is used.
    Class<? extends Data> superTypeClass = getOption(SUPER_TYPE_CLASS);
    if(superTypeClass != null) {
      return IconManager.getInstance().getClassIcon(superTypeClass);
    }
    return super.getChooserIcon();
  }
  
  @Override
  protected boolean useCurrentWorkspace() {
    return true;
  }
  
  @Override
  public PublicationSettings clone() throws CloneNotSupportedException {
    PublicationSettings clone = super.clone();
    // The pending root state lives in instance fields rather than options, so it is copied here
    // for the clone to resolve the same categories.
    clone.rootCategoryId = this.rootCategoryId;
    clone.displayRoot = this.displayRoot;
    return clone;
  }
  
  /*
   * Setters 
   */
  
  public PublicationSettings superType(Class<?> clazz) {
    // The class is stored by canonical name and turned back into a class by resolveSuperTypeClass.
    return superType(clazz.getCanonicalName());
  }
  
  public PublicationSettings superType(String superTypeString) {
    addOption(SUPER_TYPE, superTypeString);
    return getThis();
  }

  public PublicationSettings pstatus(int pstatus) {
    addOption(PSTATUS, pstatus);
    return getThis();
  }
  
  public PublicationSettings category(String[] categoryIds) {
    // Null or empty arrays are ignored, leaving any earlier categories option as it was.
    if(categoryIds != null && categoryIds.length > 0) {
      addOption(CATEGORIES, categoryIds);
    }
    return getThis();
  }
  
  public PublicationSettings category(Category[] categories) {
    return category(toStringArray(categories));
  }
  
  public PublicationSettings category(Collection<Category> category) {
    return category(category != null && !category.isEmpty() ? category.toArray(new Category[0]) : null);
  }
  
  public PublicationSettings category(Category category, Category... otherCategories) {
    return category(toStringArray(category, otherCategories));
  }
  
  public PublicationSettings category(String category, String... otherCategories) {
    return category(toStringArray(category, otherCategories));
  }
  
  public PublicationSettings noWorkspaceFilter() {
    addOption(NO_WORKSPACE_FILTER, true);
    return getThis();
  }
  
  public PublicationSettings documentKinds(String[] documentKinds) {
    // Same rule as category: a null or empty array sets nothing.
    if(documentKinds != null && documentKinds.length > 0) {
      addOption(DOCUMENT_KINDS, documentKinds);
    }
    return getThis();
  }
  
  public PublicationSettings documentKinds(Collection<String> documentKinds) {
    return documentKinds(documentKinds != null && !documentKinds.isEmpty() ? documentKinds.toArray(new String[0]) : null);
  }
  
  public PublicationSettings documentKinds(String documentKinds, String... otherDocumentKinds) {
    return documentKinds(toStringArray(documentKinds, otherDocumentKinds));
  }
  
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static List<String> getDocumentKindsList() {
    // Cache DocumentKinds construction
    if (documentKindsList == null) {
      // Each property key under file-document.kinds-group. contributes its value split by
      // Util.splitToList on ", ", all gathered into one list.
      List<String> kinds = new ArrayList<>();

      Channel ch = Channel.getChannel();
      // Without a channel no properties are read and the empty list is cached, so later calls
      // return it too.
      LangProperties props = ch != null ? ch.getProperties("file-document.kinds-group.") : null;
      if (props != null) {
        for (String k : (Set<String>) (Set) props.keySet()) {
          List<String> values = Util.splitToList(ch.getProperty(k), ", ");

          if (values != null && !values.isEmpty()) {
            kinds.addAll(values);
          }
        }
      }
      documentKindsList = kinds;
    }

    return documentKindsList;
  }
  
  public PublicationSettings exactType() {
    addOption(EXACT_TYPE, true);
    return getThis();
  }
  
  public PublicationSettings disableFileInput() {
    addOption(FILE_INPUT_DISABLED, true);
    return getThis();
  }
  
  public PublicationSettings enableFileInput() {
    addOption(FILE_INPUT_ENABLED, true);
    return getThis();
  }

  public PublicationSettings disableDropdown() {
    addOption(DROPDOWN_DISABLED, true);
    return getThis();
  }

}
