package com.daldator.jcms;

import com.daldator.io.IOUtil;
import com.daldator.jcms.comparator.BasicComparator;
import com.daldator.jcms.dataicon.DataIconPolicyManager;
import com.daldator.jcms.db.CategorizedDBData;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.portlet.PortalRedirect;
import com.daldator.jcms.search.CategorySearchEngine;
import com.daldator.jcms.taglib.CategoryFilter;
import com.daldator.jcms.workspace.WSTypeEntry;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.Searchable;
import com.daldator.util.CharsetDetector;
import com.daldator.util.ColorUtil;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Projections;

/*
 * Category object is designed to help categorize site Publications.
 * Categories are typically managed in the <b>Site/Categories</b> admin section.
 */
public class Category extends Data implements EditableData, TreeNode, Searchable, DBConstants {

  public static final String REVISION = "$Revision: 135744 $";

  private static final Logger logger = Logger.getLogger(Category.class);

  /**
   * Children and publication sets are not fields of this class. They come from this shared index,
   * keyed by category.
   */
  private static final CategoryIndexManager indexMgr = CategoryIndexManager.getInstance();

  public static final int ALPHABETICAL_ORDER =   0;
  public static final int         CUSTOM_ORDER =   1;

  /**
   * Context keys read by checkDelete. skipPublication must map to Boolean.TRUE itself;
   * skipWorkspace maps to the Workspace to leave out.
   */
  public static final String CTXT_SKIP_WORKSPACE       = "skipWorkspace";
  public static final String CTXT_SKIP_PUBLICATIONS    = "skipPublication";

  public static final int CTRL_TOPIC_PARENT    = 201;
  public static final int CTRL_TOPIC_ADVANCED  = 202;

  public static final String EXPORT_CAT_SEPARATOR = "/";

  /**
   * Line format for import and export: leading tabs give the depth. Names are separated by '|',
   * descriptions follow '§' and keywords follow '#'.
   */
  public static final Character IMPORT_EXPORT_DEPTH_CHAR               = '\t';
  public static final String    IMPORT_EXPORT_NAME_SEPARATOR           = "|";
  public static final String    IMPORT_EXPORT_DESCRIPTION_SEPARATOR    = "§";
  public static final String    IMPORT_EXPORT_KEYWORDS_SEPARATOR       = "#";

  // Prevent XmlExport conflict between '/' define in categories and one define in category structure
  static final String EXPORT_CAT_SEPARATOR_ESCAPED = "&#47;";

  // Above this count of DB publications, their indexes are updated in a separate thread
  private static final int DBPUBLICATION_COUNT_LIMIT_THREAD = 500;

  protected String name;
  protected HashMap<String,String> nameML;
  protected Category parent;
  protected String description;
  protected HashMap<String,String> descriptionML;
  protected String[] synonyms;
  protected boolean isSelectable = true;
  /**
   * This is the sort key among siblings for the order comparators.
   */
  protected int order;
  protected int childrenOrder = CUSTOM_ORDER;
  protected String icon;
  protected HashMap<String,String> iconML;
  protected String image;
  protected HashMap<String,String> imageML;
  protected String color;
  protected boolean newTab;
  protected TreeSet<String> friendlyURLSet;
  protected TreeSet<Member> authorizedMemberSet;
  protected TreeSet<Group> authorizedGroupSet;
  protected HashSet<Member> useMemberSet;
  protected HashSet<Group> useGroupSet;
  protected HashSet<Member> managerMemberSet;
  protected HashSet<Group> managerGroupSet;

  // Internal usage...
  // These Collection(s) allow fast checking of authorizedMemberSet and authorizedGroupSet.
  protected transient HashSet<Member> authorizedMemberHashSet;
  protected transient HashSet<Group> authorizedGroupHashSet;
  /**
   * -1 means not computed yet; see getTypeReferrerCount.
   */
  protected transient int typeReferrerCount = -1;
  protected transient String typeReferrer = "";

  /*
   * Returns a new Category.
   */
  public Category() {
    super();
  }
  
  /*
   * Returns a new Category, copy of the given one.
   */
  public Category(Category theCategory) {
    // This is a shallow copy: the ML maps and rights sets are shared with the source. The
    // transient type-referrer cache is not copied and is recomputed on demand.
    super(theCategory);
    name     = theCategory.name;
    nameML = theCategory.nameML;
    parent   = theCategory.parent;
    description   = theCategory.description;
    descriptionML = theCategory.descriptionML;
    synonyms = theCategory.synonyms;
    isSelectable = theCategory.isSelectable;
    order    = theCategory.order;
    childrenOrder = theCategory.childrenOrder;
    icon     = theCategory.icon;
    iconML   = theCategory.iconML;
    image    = theCategory.image;
    imageML  = theCategory.imageML;
    color    = theCategory.color;
    newTab   = theCategory.newTab;
    authorizedMemberSet = theCategory.authorizedMemberSet;
    authorizedGroupSet  = theCategory.authorizedGroupSet;
    authorizedMemberHashSet = theCategory.authorizedMemberHashSet;
    authorizedGroupHashSet  = theCategory.authorizedGroupHashSet;
    useMemberSet  = theCategory.useMemberSet;
    useGroupSet   = theCategory.useGroupSet;
    managerMemberSet = theCategory.managerMemberSet;
    managerGroupSet = theCategory.managerGroupSet;
  }
  
  @Override
  public String toString() {
    return getName();
  }

  @Override
  public String toFullString() {
    return "[name: "            + name
         + "] [parent: "        + parent
         + "] [description: "   + description
         + "] [synonyms: "      + synonyms
         + "] [isSelectable: "  + isSelectable
         + "] [order: "         + order
         + "] [childreOrder: "  + childrenOrder
         + "] [icon: "          + icon
         + "] [image: "         + image
         + "] [color: "         + color
         + "] [newTab: "        + newTab
         + "] ";
  }
  
  @Override
  public String toCSV(String lang) {
    StringBuilder sb = new StringBuilder();
    // Columns must stay in the order of getCSVHeader, 31 in all, separated by ';'. Each reference
    // is written twice: as a name (false), then as an id (true).
    sb.append(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getName(lang)))          ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getParent(), false)                            ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getParent(), true)                             ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getDescription(lang)))   ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(Util.join(synonyms, "\n")))).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, isSelectable())                                ).append(';');
    sb.append(getOrder()                                                                 ).append(';');
                                                                                   
    sb.append(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getIcon()))              ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getImage()))             ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getColor()))             ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getNewTab())                                   ).append(';');
                                                                                  
    sb.append(JcmsUtil.convertToCSV(lang, getAuthorizedMemberSet(), false)               ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getAuthorizedMemberSet(), true)                ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getAuthorizedGroupSet() , false)               ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getAuthorizedGroupSet() , true)                ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getUseMemberSet()       , false)               ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getUseMemberSet()       , true)                ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getUseGroupSet()        , false)               ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getUseGroupSet()        , true)                ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getManagerMemberSet()   , false)               ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getManagerMemberSet()   , true)                ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getManagerGroupSet()    , false)               ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getManagerGroupSet()    , true)                ).append(';');
    
    sb.append(JcmsUtil.convertToCSV(lang, getCdate())                                    ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getMdate())                                    ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getAuthor(), false)                            ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, getAuthor(), true)                             ).append(';');
    
    sb.append(Util.getSize(getChildrenSet())                                             ).append(';');
    sb.append(Util.getSize(getDescendantSet())                                           ).append(';');
    // The publication count covers descendants but not DB publications.
    sb.append(getAllPublicationSet().size()                                              ).append(';');
    sb.append(JcmsUtil.convertToCSV(lang, id)                                            );

    return sb.toString();
  }

  /**
   * Column header names should be this list above to match the format done in {@link #toCSV(String)}
   * @param lang The language of the properties fields
   */
  public static String getCSVHeader(String lang) {
    // Every header is quoted, and the headers follow toCSV column by column. The last one has no
    // trailing ';'.
    char quot = '\"';
    
    StringBuilder sb = new StringBuilder();
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.com.lbl.name")                 ).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.tab.parent")          ).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.tab.parent")+"-"+JcmsUtil.glp(lang, "ui.com.lbl.id") ).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.com.lbl.description")          ).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.lbl.synonyms")        ).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.lbl.selectable")      ).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.lbl.order")           ).append(quot).append(";");
                                                                                
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.lbl.icon")            ).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.lbl.image")           ).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.lbl.color")           ).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.lbl.new-tab")         ).append(quot).append(";");
                                                                                
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.form.lbl.read-rights") + " (" + JcmsUtil.glp(lang, "ui.com.lbl.members") + ")").append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.form.lbl.read-rights") + " (" + JcmsUtil.glp(lang, "ui.com.lbl.members") + ")-"+JcmsUtil.glp(lang, "ui.com.lbl.id")).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.form.lbl.read-rights") + " (" + JcmsUtil.glp(lang, "ui.com.lbl.groups")  + ")").append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.form.lbl.read-rights") + " (" + JcmsUtil.glp(lang, "ui.com.lbl.groups")  + ")-"+JcmsUtil.glp(lang, "ui.com.lbl.id")).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.tab.use-rights") + " (" + JcmsUtil.glp(lang, "ui.com.lbl.members") + ")").append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.tab.use-rights") + " (" + JcmsUtil.glp(lang, "ui.com.lbl.members") + ")-"+JcmsUtil.glp(lang, "ui.com.lbl.id")).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.tab.use-rights") + " (" + JcmsUtil.glp(lang, "ui.com.lbl.groups")  + ")").append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.tab.use-rights") + " (" + JcmsUtil.glp(lang, "ui.com.lbl.groups")  + ")-"+JcmsUtil.glp(lang, "ui.com.lbl.id")).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.tab.manage-rights") + " (" + JcmsUtil.glp(lang, "ui.com.lbl.members") + ")").append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.tab.manage-rights") + " (" + JcmsUtil.glp(lang, "ui.com.lbl.members") + ")-"+JcmsUtil.glp(lang, "ui.com.lbl.id")).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.tab.manage-rights") + " (" + JcmsUtil.glp(lang, "ui.com.lbl.groups")  + ")").append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.work.cat.tab.manage-rights") + " (" + JcmsUtil.glp(lang, "ui.com.lbl.groups")  + ")-"+JcmsUtil.glp(lang, "ui.com.lbl.id")).append(quot).append(";");
                                                                                
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.com.lbl.cdate")                ).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.com.lbl.mdate")                ).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.com.lbl.author")               ).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.com.lbl.author")+"-"+JcmsUtil.glp(lang, "ui.com.lbl.id")).append(quot).append(";");
    
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.com.lbl.child-cnt")                     ).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.com.lbl.desc-cnt")                   ).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.com.lbl.pub-cnt")               ).append(quot).append(";");
    sb.append(quot).append(JcmsUtil.glp(lang, "ui.com.lbl.id")                      ).append(quot);
    
    return sb.toString();
  }

  /*
   * Returns a String for the export.
   */
  @Override
  public String getExportXmlDataValue() {
    // The root exports as an empty string. Any other category exports as its path below the root,
    // joined with '/'.
    if (getParent() == null) {
      return "";
    }
    String catName = getName();
    String catExpName = catName;
    if(!Util.isEmpty(catName)) {
      // A '/' inside a name becomes "&#47;" so it is not read as a path separator. Example: root >
      // Topics > "A/B" exports "Topics/A&#47;B".
      catExpName = catName.replaceAll(EXPORT_CAT_SEPARATOR, EXPORT_CAT_SEPARATOR_ESCAPED);
    }
    // The loop stops before the root, so the root's name is never part of the path.
    for (Category cat = getParent(); cat.getParent() != null; cat = cat.getParent()) {
      catName = cat.getName();
      if(!Util.isEmpty(catName)) {
        catName = catName.replaceAll(EXPORT_CAT_SEPARATOR, EXPORT_CAT_SEPARATOR_ESCAPED);
      }
      catExpName = Util.isEmpty(catName) ? catName: catName + EXPORT_CAT_SEPARATOR + catExpName;
    }
    return catExpName;
  }

  @Override
  public void exportXmlField(StringBuffer buf, int tab) {
    super.exportXmlField(buf, tab);
    buf.append(ExportUtil.exportField(tab, "name", getName()));
    buf.append(ExportUtil.exportField(tab, "nameML", getNameML()));
    buf.append(ExportUtil.exportField(tab, "parent", getParent()));
    buf.append(ExportUtil.exportField(tab, "description", getDescription()));
    buf.append(ExportUtil.exportField(tab, "descriptionML", getDescriptionML()));
    buf.append(ExportUtil.exportField(tab, "synonyms", getSynonyms()));
    buf.append(ExportUtil.exportField(tab, "isSelectable", isSelectable()));
    buf.append(ExportUtil.exportField(tab, "order", getOrder()));
    buf.append(ExportUtil.exportField(tab, "childrenOrder", getChildrenOrder()));
    buf.append(ExportUtil.exportField(tab, "icon", getIcon()));
    buf.append(ExportUtil.exportField(tab, "iconML", getIconML()));
    buf.append(ExportUtil.exportField(tab, "image", getImage()));
    buf.append(ExportUtil.exportField(tab, "imageML", getImageML()));
    buf.append(ExportUtil.exportField(tab, "color", getColor()));
    buf.append(ExportUtil.exportField(tab, "newTb", getNewTab()));
    buf.append(ExportUtil.exportField(tab, "friendlyURLSet", getFriendlyURLSet()));
    buf.append(ExportUtil.exportField(tab, "authorizedMemberSet", getAuthorizedMemberSet()));
    buf.append(ExportUtil.exportField(tab, "authorizedGroupSet", getAuthorizedGroupSet()));
    buf.append(ExportUtil.exportField(tab, "useMemberSet", getUseMemberSet()));
    buf.append(ExportUtil.exportField(tab, "useGroupSet", getUseGroupSet()));
    buf.append(ExportUtil.exportField(tab, "managerMemberSet", getManagerMemberSet()));
    buf.append(ExportUtil.exportField(tab, "managerGroupSet", getManagerGroupSet()));
  }

  /*
   * Returns the first two categories of the set where one is an ancestor of the other,
   * or null if there are none.
   */
  public static Category[] getFirstRelatives(Set<Category> categorySet) {
    Category[] result = new Category[2];

    if (Util.isEmpty(categorySet)) {
      return null;
    }

    // Every ordered pair is tried, so the cost grows with the square of the set size. Either
    // result slot may hold the ancestor.
    for (Category cat1 : categorySet) {
      if (cat1 == null) {
        continue;
      }

      for (Category cat2 : categorySet) {
        if (cat2 == null) {
          continue;
        }
        if (cat1 != cat2 && (cat1.hasAncestor(cat2) || cat2.hasAncestor(cat1))) {
          result[0] = cat1;
          result[1] = cat2;
          return result;
        }
      }
    }
    return null;
  }

  /*
   * Returns the first category of the set which is neither equal to nor a descendant
   * of a category of ignoreSubSpaceOf, or null if there is none.
   */
  public static Category getFirstNotRelatives(Set<Category> categorySet, Set<Category> ignoreSubSpaceOf) {
    if (categorySet == null) {
      return null;
    }

    for (Category category : categorySet) {
      if (category == null) {
        continue;
      }
      boolean ok = true;

      // No Reference Set, so first category is ok!
      if (ignoreSubSpaceOf == null) {
        return category;
      }

      //
      // Check that 'category' is not equal or descendant of a
      // category of the ignoreSubSpaceOf Set
      //
      for (Category subCategory : ignoreSubSpaceOf) {
        // A category equal to, or below, any category of ignoreSubSpaceOf is passed over.
        if (subCategory != null
            && (subCategory.containsDescendant(category) || subCategory == category)) {
          ok = false;
          break;
        }
      }
      if (ok) {
        return category;
      }
    }
    return null;
  }

  /*
   * Returns only categories which are not declared descendant of another one (specified into the same set). 
   */
  public static TreeSet<Category> getHighestLevelCategorySet(TreeSet<Category> categorySet) {
    HashSet<Category>skipCategorySet = new HashSet<Category>();
    for (Category cat1 : categorySet) {
      if (cat1 == null) {
        continue;
      }
      for (Category cat2 : categorySet) {
        if (cat2 == null) {
          continue;
        }
        if (cat1.hasAncestor(cat2)) {
          skipCategorySet.add(cat1);
          break;
        }
      }
    }
    return (TreeSet<Category>) Util.cleanCollection(Util.subSet(categorySet, skipCategorySet));
  }

  /*
   * Returns "true" if the Category passed as parameter is a descendant of this Category. 
   */
  public boolean containsDescendant(Category category) {
    if (category == null) {
      return false;
    }

    // The test is strict: a category does not contain itself.
    return (category.hasAncestor(this));
  }

  /*
   * Returns "true" if this Category is a descendant of the Category passed as parameter.
   */
    public boolean hasAncestor(Category category) {
    if (category == null) {
      return false;
    }

    // The walk starts at the parent, so a category is never its own ancestor. The visited set ends
    // the walk on a parent cycle instead of recursing forever.
    return hasAncestorVisitor(parent, category, new HashSet());
  }

  /*
   * Returns "true" if category is currentCategory or one of its ancestors.
   */
  private boolean hasAncestorVisitor(Category currentCategory, Category category, Set visited) {
    if (currentCategory == null) {
      return false;
    }
    if (visited.contains(currentCategory)) {
      return false;
    }
    visited.add(currentCategory);
    if (currentCategory == category) {
      return true;
    }
    return hasAncestorVisitor(currentCategory.parent, category, visited);
  }
  
  /*
   * Returns the ancestors of this Category, up to the root category (excluded).
   */
  public List<Category> getAncestorList() {
    return getAncestorList(null, false);
  }

  /*
   * @param root Top category to stop ascending process
   */
  public List<Category> getAncestorList(Category root, boolean append) {
    List<Category> ancestors = new ArrayList<Category>();
    // The list runs nearest parent first. The root comes last, and only when append is set.
    // Example: for root > A > B > C, C gives [B, A], or [B, A, root] with append.
    if (root == null) {
      root = channel.getRootCategory();
    }
    // A category outside root's subtree, or root itself, gets an empty list even when append is
    // set.
    if (!hasAncestor(root)) {
      return ancestors;
    }
    Category cur = getParent();
    while (cur != root) {
      ancestors.add(cur);
      cur = cur.getParent();
    }
    if (append) {
      ancestors.add(root);
    }
    return ancestors;
  }

  /*
   * Returns the names of the ancestors joined with the separator.
   */
  public String getAncestorString(String separator, boolean includeSelf, String lang) {
    return getAncestorString(null, separator, includeSelf, lang);
  }
  public String getAncestorString(String separator, boolean includeSelf) {
    return getAncestorString(null, separator, includeSelf, null);
  }

  /*
   * @param root Top category to stop ascending process
   */
  public String getAncestorString(Category root, String separator, boolean includeSelf, String lang) {
    String ancestorString = "";
    
    Category startCategory = null;
    // Names run from the top down, leaving out the site root and the root argument. Example: for
    // root > A > B > C with " > ", C gives "A > B > C" with includeSelf and "A > B" without. With
    // root A, it gives "B > C".
    if(includeSelf) {
      startCategory = this;
    } else {
      startCategory = this.getParent();
    }
    
    // The site root gives an empty string, as does a direct child of it when includeSelf is false.
    if(startCategory == null || startCategory.getParent() == null) {
      return "";
    }
    
    if(startCategory == root && !includeSelf) {
      return "";
    }
    ancestorString = startCategory.getName(lang);
    
    for(Category cur = startCategory.getParent(); cur != root && cur.getParent() != null; cur = cur.getParent()) {
        ancestorString = cur.getName(lang) + separator + ancestorString; 
    }
    return ancestorString; 
  }

  public String getAncestorString(Category root, String separator, boolean includeSelf) {
    return getAncestorString(root, separator, includeSelf, null);
  }
  
  /*
   * Returns "true" if this and the category passed as a parameter are sister categories ("childs" of 
   * same category). 
   */
   public boolean isSibling(Category category) { 
     // A category is its own sibling. Two categories without a parent also count as siblings.
     if (this == category) {
       return true;
     }
     if (category == null) {
       return false;
     }
     return parent == category.getParent();
   }
   
  /**
   * Get the first available color from current category.<br>
   * If current category does not have any color, ancestors categories are tested, except root category.
   */
  public String getAvailableColor() {
    return getAvailableColor(0);
  }
  
  /**
   * Get the first available color from current category with a specific offset to apply.<br>
   * If current category does not have any color, ancestors categories are tested, except root category.
   * @param offset a "magnitude" of color offset
   */
  public String getAvailableColor(int offset) {
    Category currentCat = this;
    int appliedOffset = 0;
    
    // The root's own color is never used. Each level climbed adds offset once more. Example: with
    // offset 10 and the first color found on the grandparent, ColorUtil.addOffset receives 20. A
    // color set on this category is returned unchanged.
    while (currentCat.getParent() != null) {
      if (Util.notEmpty(currentCat.getColor()) ) {
        String ancestorColor = appliedOffset == 0 ? currentCat.getColor() : ColorUtil.addOffset(currentCat.getColor(), appliedOffset);
        return ancestorColor;
      }
      currentCat = currentCat.getParent();
      appliedOffset += offset;
    }
    return "";
  }

  /**
   * Get the first common ancestor with another Category.<br>
   * <b>Please note</b> that if the input category is the parent or this category or the reverse result is the parent category.
   * 
   * @param category input category to search for its first common ancestor
   * 
   * @return the first common ancestor category
   */
  public Category getFirstCommonAncestor(Category category) {
    if(category == null) {
      return null;
    }

    if(category == this || category.getParent() == this.getParent()) {
      // For performance, check very easy common ancestor first (accounting the most cases) :
      //  - the inputed category is this category
      //  - the inputed Category and this category have the same eldest parent : the parent category
      return this.getParent();
    }

    if(this.hasAncestor(category)) {
      // The inputed category is a eldest parent category of this category
      return category;
    }

    if(category.hasAncestor(this)) {
      // This category is a eldest parent category of the inputed category
      return this;
    }
    
    // Get ancestors to search their common first ancestor
    List<Category> ancestors = getAncestorList(null, true);
    List<Category> ancestorsSubCat = category.getAncestorList(null, true);
    
    // Reverser lists in order to compare Category at the same level (topdown)
    Collections.reverse(ancestors);
    Collections.reverse(ancestorsSubCat);
    Category commonCat = null;
    
    // After reversal, index 0 is the root, so the loop keeps the deepest ancestor both lists
    // share. Example: root > A > B and root > A > C > D give [root, A] and [root, A, C], which
    // share A.
    for(int i=0, max = Math.min(ancestors.size(), ancestorsSubCat.size()); i < max; i++) {
      if(ancestors.get(i) == ancestorsSubCat.get(i)) {
        commonCat = ancestors.get(i);
      } else {
        return commonCat; // first not same category found at the top ancestors : return the first common previous category 
      }
    }
    
    return commonCat;
  }
  
  /**
   * Get the first common ancestor of the inputed collection of Category.
   * 
   * @param collection the collection of Category to search for its 
   * 
   * @return the first common ancestor category, or the root category if the inputed collection is empty or none common ancestor can be found.
   */
  public static Category getFirstCommonAncestor(Collection<Category> collection) {
    Category firstCommonAncestor = null;
    
    // The collection is folded pair by pair. A single category yields itself, two distinct
    // siblings yield their parent, and an empty or all-null collection yields the root.
    for(Category category : collection) {
      if(category == null) {
        continue; // Security : skip the current null entry while processing...
      }
      
      if(firstCommonAncestor == null) {
        firstCommonAncestor = category;
      } else {
        // Get the common ancestor of the current category and the previous common ancestor
        firstCommonAncestor = firstCommonAncestor.getFirstCommonAncestor(category);
      }
    }

    if(firstCommonAncestor == null) {
      // Fallback : return the root Category
      return channel.getRootCategory();
    }

    return firstCommonAncestor;
  }
  
  /**
   * Update AllPublicationSet for this node and children of this node
   */
  void updateAllPublicationSet() {
    //Update Childrens
    Set<Publication> colPub = new HashSet<Publication>(); 
    Set<Content> colCont = new HashSet<Content>(); 

    Category cat;
    // Children are updated first, so each node's all-sets are its direct sets plus its children's
    // all-sets. Only indexed publications count, not DB ones.
    for (Iterator it = getChildrenSet().iterator(); it.hasNext();) {
      cat = (Category) it.next();
      cat.updateAllPublicationSet();
      colPub.addAll(cat.getAllPublicationSet());
      colCont.addAll(cat.getAllContentSet());
    }
    
    // Update for this node
    colPub.addAll(getPublicationSet());
    colCont.addAll(getContentSet());
    indexMgr.setAllPublicationSet(this, colPub);
    indexMgr.setAllContentSet(this, colCont); 
  }
    
  static void updateAllPublicationSetForAllCategories() {
    // Starting from the root rebuilds the whole tree.
    Category root = channel.getRootCategory();
    root.updateAllPublicationSet();
  }
  
  /**
   * Get the publications of the given type directly in this category, which member can see
   * @param pubClass
   * @param member
   * @return the publications of the given type directly in this category, which member can see
   */
  public <T extends Publication> Set<T> getPublicationSet(Class<T> pubClass, Member member) {
    // The DB query is added only for DBData types. The result keeps only publications of pubClass
    // that the member can see.
    Set<T> categorizedSet = (Set) getPublicationSet(DBData.class.isAssignableFrom(pubClass));
    return Util.interSet(categorizedSet, (Set<T>) Channel.getChannel().getPublicationSet(pubClass, member));
  }
  
  /**
   * Get the publications of the given type directly in this category
   * @param pubClass
   * @return the publications of the given type directly in this category
   */
  public <T extends Publication> Set<T> getPublicationSet(Class<T> pubClass) {
    Set<T> categorizedSet = (Set) getPublicationSet(DBData.class.isAssignableFrom(pubClass));
    return Util.interSet(categorizedSet, (Set<T>) Channel.getChannel().getDataSet(pubClass));
  }

  /**
   * @return publication set
   */
  public Set<Publication> getPublicationSet() {
    return getPublicationSet(false);
  }

  /**
   * @param includeDBPublications
   * @return publication set
   */ 
  @SuppressWarnings("unchecked")
  public Set<Publication> getPublicationSet(boolean includeDBPublications) {
    Set<Publication> categorizedSet = indexMgr.getPublicationSet(this);
    return fillSetWithDBData(includeDBPublications, Publication.class, true, categorizedSet);
  }

  /**
   * @return Publications of this Category and its descendants
   */
  public Set<Publication> getAllPublicationSet() {
    return getAllPublicationSet(false);
  }

  /**
   * @param includeDBPublications
   * @return Publications of this Category and its descendants
   */
  @SuppressWarnings("unchecked")
  public Set<Publication> getAllPublicationSet(boolean includeDBPublications) {
    Set<Publication> allPublicationSet = indexMgr.getAllPublicationSet(this);
    return fillSetWithDBData(includeDBPublications, Publication.class, false, allPublicationSet);
  }

  /**
   * Return content set for this category
   * 
   * @return Set Content
   */
  public Set<Content> getContentSet() {
    return getContentSet(false);
  }
  
  /**
   * @param includeDBPublications
   * @return Set Content
   */
  @SuppressWarnings("unchecked")
  public Set<Content> getContentSet(boolean includeDBPublications) {
    Set<Content> categorizedSet = indexMgr.getContentSet(this);
    return fillSetWithDBData(includeDBPublications, Content.class, true, categorizedSet);
  }

  /**
   * @return Set Content
   */
  public Set<Content> getAllContentSet() {
    return getAllContentSet(false);
  }

  /**
   * @param includeDBPublications
   * @return Set Content
   */
  @SuppressWarnings("unchecked")
  public Set<Content> getAllContentSet(boolean includeDBPublications) {
    Set<Content> allCategorizedSet = indexMgr.getAllContentSet(this);
    return fillSetWithDBData(includeDBPublications, Content.class, false, allCategorizedSet);
  }
  
  /**
   * @param includeDBPublications
   * @param type
   * @param exactType
   * @param categorizedSet
   * @return categorzed set
   */
  private <T extends Publication> Set<T> fillSetWithDBData(boolean includeDBPublications, Class<T> type, boolean exactType, Set categorizedSet) {
    // Without DB data, the index set is returned as is. Otherwise a new set merges it with the
    // query results, trash included.
    if (!includeDBPublications) {
      return categorizedSet;
    }
    Criteria crit = getDBPublicationCriteria(type, exactType, true, false);
    if (crit == null) {
      return categorizedSet;
    }
    List<T> list = crit.list();
    Set<T> res = new HashSet<T>(categorizedSet);
    res.addAll(list);
    return res;
  }
  
  /**
   * 
   * @return <code>int</code>
   */
  public <T extends Publication> int getDBPublicationCount() {
    return getDBPublicationCount(Publication.class, true);
  }

  /**
   * Count publications in database
   * @param type
   * @param exactType 
   * @return count
   */
  public <T extends Publication> int getDBPublicationCount(Class<T> type, boolean exactType) {
    return getDBPublicationCount(type, exactType, true);
  }
  
  /**
   * Count publications in database
   * @param type
   * @param exactType 
   * @param searchInTrash 
   * @return count
   */
  public <T extends Publication> int getDBPublicationCount(Class<T> type, boolean exactType, boolean searchInTrash) {
    Criteria crit = getDBPublicationCriteria(type, exactType, searchInTrash, true);
    if (crit == null) {
      return 0;
    }
    return HibernateUtil.queryCount(crit);
  }
  
  /**
   * 
   * @param type
   * @param exactType
   * @param searchInTrash
   * @param count
   * @return criteria or null
   */
  private <T extends Publication> Criteria getDBPublicationCriteria(Class<T> type, boolean exactType, boolean searchInTrash, boolean count) {
    // A plain Publication request queries CategorizedDBData. The criteria may be null, which
    // callers treat as no results.
    Class clazz = Publication.class == type ? CategorizedDBData.class : type;
    PublicationCriteria dbPubCrit = new PublicationCriteria(clazz);
    dbPubCrit.setCategorySet(Util.getHashSet(new Category[] { this }));
    dbPubCrit.setExactCat(exactType);
    dbPubCrit.setSearchInTrash(searchInTrash);
    return dbPubCrit.buildCriteria(count);
  }

  /**
   * Update the category Id for DBPublications, CustomProducts and others custom classes stored in db
   */
  @SuppressWarnings("unchecked")
  protected void updateDBPublicationIndexes() {

    HibernateManager hbm = HibernateManager.getInstance();

    Category cat = this;
    // The batch flag is set and follower notification is off, since these updates only refresh
    // category indexes.
    Map updateCtxt = new HashMap();
    updateCtxt.put("isBatchOperation", true);
    updateCtxt.put("publication-follower.notify", false);
    // Query the publications of this category and of its direct children
    String[] catSet = new String[cat.getChildrenSet().size()+1];
    // Slot 0 holds this category and the direct children follow. Example: two children give an
    // array of three ids.
    catSet[0] = cat.getId();
    int i = 1;
    for(Category child: cat.getChildrenSet()) {
      catSet[i] = child.getId();
      i++;      
    }
    
    // Get all DBPublication class
    List<Class<? extends Publication>> allClass = hbm.getDBPublicationClassList();
    Set<Class> typeSet = new HashSet<Class>();
    for (Class dbClass : allClass) {
      // Each DB publication class needs a no-argument constructor to be tested. Classes that fail
      // are logged and skipped.
      try {
        if (dbClass.getDeclaredConstructor().newInstance() instanceof CategorizedDBData) {
          typeSet.add(dbClass);          
        }
      } catch (ReflectiveOperationException e) {
        logger.warn("Could not instantiate class " + dbClass + " : " + e.getMessage());
      }
    }
    
    if (Util.isEmpty(typeSet)){
      return;
    }

    for (Class dbClass : typeSet) {
      Set<Long> ids = new HashSet<Long>();

      QueryHandler qhandler = new QueryHandler();
      qhandler.setCids(catSet);
      qhandler.setExactType(true);

      // do not check read rights, to handle publications on class with only manage rights
      qhandler.setAttribute("PublicationCriteria-do-read-rights-controls", Boolean.FALSE);
      
      Criteria crit = new PublicationCriteria(dbClass, qhandler).buildCriteria(true);
      if (crit == null) {
        continue;
      }
      crit.setProjection(Projections.id());
      List<Long> list = crit.list();
      if(Util.isEmpty(list)) {
        continue;
      }
      
      // Ids are streamed forward-only, 100 rows per fetch, instead of being loaded as one list.
      ScrollableResults cursor = crit.setFetchSize(100).scroll(ScrollMode.FORWARD_ONLY);
      try {
        while (cursor.next()) {
          ids.add((Long)cursor.get(0));
        }
      } finally {
        cursor.close();
      }
      
      // Publications are then loaded in batches of ids.
      Set<Set<Long>> batchIds = HibernateUtil.getBatchSet(ids, -1);
      for (Set<Long> idSet : batchIds) {
        List<Publication> pubList = HibernateUtil.getDBDataList(dbClass, idSet);
        for (Publication pub : pubList) {
          
          Set<String> catIds = new HashSet<String>();
          // Add the categories set
          if(Util.notEmpty(pub.getCategorySet())) {
            for(Category pubCat : pub.getCategorySet()) {
              // Each category of the publication contributes its ancestors, root included. The
              // categories themselves come from getCatIdSet below.
              if(Util.notEmpty(pubCat.getAncestorList(null, true))) {
                for (Category ancestor : pubCat.getAncestorList(null, true)) {
                  catIds.add(ancestor.getId());
                }
              }
            }            
          }
          // Add also the DBPublicationCat
          catIds.addAll(pub.getCatIdSet());
          // This category is always added, even when the query matched only through a child.
          catIds.add(cat.getId());
          pub.initializeDBDataCollections();
          pub.setAllCatIdSet(catIds); 
          // Each publication is committed in its own transaction, and a new one opens at once. A
          // later failure leaves the earlier publications updated.
          pub.performUpdate(channel.getDefaultAdmin(), updateCtxt);
          HibernateUtil.commitTransaction();
          HibernateUtil.beginTransaction();
        }
      }
    }
  }

  /**
   * Migrate all publications and children to target category, then delete current category. 
   * @param cat
   * @param member
   * @return ControllerStatus
   */
  public ControllerStatus mergeWith(Category cat, Member member) {
    // The root can neither be merged nor absorb another category. Both categories must already be
    // stored.
    if(cat == null || this == channel.getRootCategory() || cat == channel.getRootCategory() || !isPersisted() || !cat.isPersisted()) {
      return ControllerStatus.FORBIDDEN;
    }
    if (cat == this) {
      ControllerStatus cs = new ControllerStatus();
      cs.setProp("ui.work.cat.merge.msg.self", this);
      return cs;
    }
    // Merging into a descendant would reparent this category's children under a node of their own
    // subtree.
    if (cat.hasAncestor(this)) {
      ControllerStatus cs = new ControllerStatus();
      cs.setProp("ui.work.cat.merge.msg.cycle", this, cat);
      return cs;
    }
    
    if(member == null || !member.canManageCategory(this) || !member.canManageCategory(cat)) {
      logger.warn(member + " cannot merge " + this + " with " + cat);
      return ControllerStatus.FORBIDDEN;
    }
    
    // The deletion check runs before any change, with publications skipped since they are about to
    // move. Any other blocker stops the merge with nothing modified: a workspace, a type, a
    // workspace type entry or a descendant.
    Map ctxt = Util.getHashMap(CTXT_SKIP_PUBLICATIONS, Boolean.TRUE);
    // Check if current category can be deleted
    ControllerStatus cs = checkDelete(member, ctxt);
    if(!cs.isOK()) {
      //Do nothing and display error
      return cs;
    } 
    if(logger.isDebugEnabled()) {
      logger.debug("Merge " + this + " with " + cat);
    }
    
    // The batch flag is added after the first check. The same context then serves every update and
    // the final delete.
    ctxt.put("isBatchOperation", Boolean.TRUE);
    // Update children
    if(isNode()) {
      // Children move to the target with their whole subtrees. Publications of descendants keep
      // their own categories.
      for(Category child : getChildrenSet()) {
        child = (Category) child.getUpdateInstance();
        child.setParent(cat);
        child.performUpdate(member, ctxt);
      }
      
    }
    
    // Update Publications, use a clone set to avoid concurrent access
    Set<Publication> pubSet = new HashSet<Publication>(getPublicationSet(true));
    // The set includes DB publications, so those are retagged too. Each publication loses this
    // category and gains the target.
    for(Publication p : pubSet) {
      p = (Publication) p.getUpdateInstance();
      p.removeCategory(this);
      p.addCategory(cat);
      
      p.performUpdate(member, ctxt);
    }
    
    // Update PortalRedirect
    Set<PortalRedirect> redirectSet = channel.getDataSet(PortalRedirect.class);
    if(redirectSet != null) {
      for(PortalRedirect redirect : redirectSet) {
        // Redirects pointing at this category are moved to the target.
        if(getId().equals(redirect.getCategory())) {
          redirect = (PortalRedirect) redirect.getUpdateInstance();
          redirect.setCategory(cat.getId());
          redirect.performUpdate(member, ctxt);
        }
      }
    }

    // A second check decides the delete. If it fails, the moves already done stay, this category
    // is kept, and that status is returned.
    ControllerStatus mergeCS = checkDelete(member, ctxt);
    if(mergeCS.isOK()) {
      performDelete(member, ctxt);
    }
    
    return mergeCS;
  }
  
  /*
   * Moves the Category into a different destination parent.
   */
  public ControllerStatus moveTo(Category theParent, Member member) {
    Category cat = (Category) clone();
    cat.setParent(theParent);
    // checkUpdate refuses a move under the category itself or one of its descendants.
    ControllerStatus cs = cat.checkUpdate(member);
    if (cs.hasFailed()) {
      return cs;
    }
    cat.performUpdate(member);
    return cs;
  }

  /*
   * Adds new categories (comma separated names) and refer to this one as a parent.  
   */
  public ControllerStatus addSubs(String newCatsName, Member member, String lang) {
    // An empty list returns null, not a status.
    if (Util.isEmpty(newCatsName)) {
      return null;
    }

    int order = getMaxOrder(this, lang);

    return addCategories(newCatsName, this, member, order);
  }

  /*
   * Adds new categories (comma separated names) and refer to the parent node as a parent.
   */
  public ControllerStatus addSiblings(String newCatsName, Member member, String lang) {
    if (Util.isEmpty(newCatsName)) {
      return null;
    }

    // The root has no parent, so this needs a category that has one.
    int order = getMaxOrder(getParent(), lang);

    return addCategories(newCatsName, getParent(), member, order);
  }

  private static int getMaxOrder(Category root, String lang) {
    // sort children by order, the last one has the highest order
    TreeSet<Category> sortedNodeSet = new TreeSet<Category>(getOrderComparator(lang));
    // The last child under the order comparator has the highest order. With no children the result
    // is 0.
    sortedNodeSet.addAll(root.getChildrenSet());
    Category maxCategory = sortedNodeSet.isEmpty() ? null : sortedNodeSet.last();
    return maxCategory != null ? maxCategory.getOrder() : 0;
  }
  
  private static ControllerStatus addCategories(String newCats, Category root, Member member, int order) {
    // Custom-order parents keep names in the typed order. Alphabetical parents sort them in a
    // TreeSet, case-sensitively.
    Set<String> catNameSet = root.isCustomOrder() ? new LinkedHashSet<>() : new TreeSet<>();
    String[] newCatStrings = Util.split(newCats, ",");
    for (String item : newCatStrings) {
      String catName = item.trim();
      // Names are trimmed, and a name equal to an earlier one ignoring case is dropped, so the
      // first spelling wins.
      if (!catNameSet.stream().filter(s-> s.equalsIgnoreCase(catName)).findAny().isPresent()) {
        catNameSet.add(catName);
      }
    }
    
    List<Category> catToCreateList = new ArrayList<>();    
    for (String catName : catNameSet) {
      Category category = new Category();
      String parsedCatName = JcmsUtil.escapeHtml(catName.trim());
      category.setName(parsedCatName);
      category.setParent(root);
      category.setAuthor(member);
      if (root.isCustomOrder()) {
        // New custom-ordered siblings follow the highest existing order. Example: with a maximum
        // of 3, "News, news ,Events" creates News with order 4 and Events with order 5.
        category.setOrder(++order);
      }
      // Every name is checked before any is created, so one refused name means none is created.
      ControllerStatus cs = category.checkCreate(member);
      if (cs.hasFailed()) {
        return cs;
      }
      catToCreateList.add(category);
    }
    for (Category category : catToCreateList) {
      category.performCreate(member);
    }
    
    return ControllerStatus.OK;
  }
  
  /*
   * Renames this category in the given language.
   */
  public ControllerStatus rename(String title, String lang, Member member) {
    Category cat = (Category) clone();
    if (title != null) {
      title = JcmsUtil.escapeHtml(title.trim());
    }
    HashMap<String,String> newNameML = cat.getNameML();
    // When lang has no translation yet, the main name is replaced, whatever lang is. Otherwise
    // only that translation changes, in a copied map.
    if (newNameML == null || newNameML.get(lang) == null) {
      cat.setName(title);
    } else {
      newNameML = new HashMap(newNameML);
      newNameML.put(lang, title);
      cat.setNameML(newNameML);
    }

    ControllerStatus cs = cat.checkUpdate(member);
    if (cs.hasFailed()) {
      return cs;
    }
    cat.performUpdate(member);
    return cs;
  }

  /*
   * Deletes this category.
   */
  public ControllerStatus delete(Member member) {
    ControllerStatus cs = checkDelete(member);
    if (cs.hasFailed()) {
      return cs;
    }
    performDelete(member);
    return cs;
  }

  /*
   * Returns "true" if this category is a root category.
   */
  public boolean isRoot() {
    // The comparison is by id, so an update copy of the root also counts as the root.
    return channel.getRootCategory().getId().equals(this.id);
  }

  /*
   * Returns "true" if this category is a leaf category.  
   */
  public boolean isLeaf() {
    return indexMgr.getChildrenSet(this).isEmpty();
  }
  
  /*
   * Returns "true" if this category is a node Category.  
   */
  public boolean isNode() {
    return !isLeaf();
  }

  /**
   * @return true if leaf category OR if the member cannot read any child category
   */
  public boolean isLeaf(Member m) {
    if(isLeaf()) {
      return true;
    }
    // Each child's own read rights are checked here, not those of its parents.
    for (Category cat : getChildrenSet()) {
      if (cat.canBeReadBy(m, true, false)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * @return true if node category AND if the member can read at least one child category
   */
  public boolean isNode(Member m) {
    return !isLeaf(m);
  }

  /*
   * Returns "true" if this category is a terminal node.
   * A terminal node is a Category that contains only leaf Categories in its children.
   */
  public boolean isTerminalNode() {
    // A leaf is not a terminal node. A node is terminal only when none of its children has
    // children.
    if(isLeaf()) {
      return false;
    }
    for(Category cat : getChildrenSet()) {
      if(cat.isNode()) {
        return false;
      }
    }
    return true;
  }


  /*
   * Returns "true" if the Categories must be ordered alphabetically.  
   */
  public boolean isAlphabeticalOrder() {
    return childrenOrder == ALPHABETICAL_ORDER;
  }

  /*
   * Returns "true" if the Categories must be ordered according to the customized order order.  
   */
  public boolean isCustomOrder() {
    return childrenOrder == CUSTOM_ORDER;
  }
  
  /*
   * Returns the Set of this Category direct children.  
   */
  public Set<Category> getChildrenSet() {
    return indexMgr.getChildrenSet(this);
  }
  
  /*
   * Returns all descendants of this Category.
   */
  public Set<Category> getDescendantSet() {
    // This category itself is not included.
    HashSet<Category> descendantSet = new HashSet<Category>();
    getDescendantSetVisitor(this, descendantSet);
    return descendantSet;
  }
  
  private void getDescendantSetVisitor(Category currentCategory, HashSet<Category> descendantSet) {
    if (currentCategory.isLeaf()) {
      return;
    }
    for (Category child : currentCategory.getChildrenSet()) {
      descendantSet.add(child);
      getDescendantSetVisitor(child, descendantSet);
    }
  }
    
  /*
   * Returns "true" if the specified sub category name exists for this category. 
   */
  public boolean childExist(String childName) {
    return getChild(childName) != null;
  }

  /*
   * Returns the direct child with the specified name, or null.
   */
  public Category getChild(String childName) {
    if (childName == null) {
      return null;
    }
    Set<Category> childrenSet = getChildrenSet();
    // This is an exact, case-sensitive match on the main-language name, unlike nameExists, which
    // ignores case and checks every language.
    for (Category child : childrenSet) {
      if (child.getName().equals(childName)) {
        return child;
      }
    }
    return null;
  }

  /*
   * Returns "true" if this category contains (or is leaf) and unread and isTracked publication
   * of a specified member.
   */
  public boolean containsUnreadPub(Member member) {
    if (member == null) {
      return false;
    }

    // Publications of all descendants are covered too.
    Set<Publication> pubSet = getAllPublicationSet();
    for (Publication pub : pubSet) {
      if (pub.isTracked() && !pub.hasBeenReadBy(member)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public String[] getSearchStrings() {
    return new String[] {name};
  }

  @Override
  public String getDataName(String lang) {
    return Util.getString(getName(lang), "");
  }
  
  @Override
  public String getDataImage() {
    return getImage();
  }

  @Override
  public String getDataImage(String lang, boolean returnDefault) {
    return getImage(lang, returnDefault);
  }
  
  public String getName(String lang) {
    return channel.getLangValue(lang, true, name, nameML);
  }

  public String getName(String lang, boolean returnDefault) {
    return channel.getLangValue(lang, returnDefault, name, nameML);
  }
  
  public String getName() {
    return name != null ? name : "";
  }

  public void setName(String name) {
    this.name = name;
  }

  public HashMap<String, String> getNameML() {
    return nameML;
  }
  public void setNameML(HashMap<String, String> nameML) {
    this.nameML = nameML;
  }
    
  public void setName(String lang, String name) {
    // The main language writes the plain field. Other languages go to nameML, which is copied
    // first unless this is the stored instance, because copies share the map.
    if (channel.getLanguage().equals(lang)) {
      this.name = name;
      return;
    }
    if (nameML == null) {
      nameML = new HashMap<String,String>();
    } else if (this != channel.getData(id)) {
      // copy the map to avoid modifying the one of the stored instance
      nameML = new HashMap<String,String>(nameML);
    }
    nameML.put(lang, name);
  }

  public Category getParent() {
    return parent;
  }
  public void setParent(Category parent) {
    this.parent = parent;
  }
  
  public String getDescription(String lang) {
    return channel.getLangValue(lang, true, description, descriptionML);
  }
  public String getDescription(String lang, boolean returnDefault) {
    return channel.getLangValue(lang, returnDefault, description, descriptionML);
  }
  public String getDescription() {
    return description;
  }
  public void setDescription(String description) {
    this.description = description;
  }

  public HashMap<String, String> getDescriptionML() {
    return descriptionML;
  }
  public void setDescriptionML(HashMap<String, String> descriptionML) {
    this.descriptionML = descriptionML;
  }
  
  public void setDescription(String lang, String description) {
    if (channel.getLanguage().equals(lang)) {
      this.description = description;
      return;
    }
    if (descriptionML == null) {
      descriptionML = new HashMap<String,String>();
    } else if (this != channel.getData(id)) {
      // copy the map to avoid modifying the one of the stored instance
      descriptionML = new HashMap<String,String>(descriptionML);
    }
    descriptionML.put(lang, description);
  }

  /*
   * Returns the synonyms of this category.
   */
  public String[] getSynonyms() {
    return synonyms;
  }

  /*
   * Sets the Category Synonyms. Automatically filters empty Strings.
   */
  public void setSynonyms(String[] synonyms) {
    this.synonyms = Util.cleanStringArray(synonyms);
  }

  /*
   * Displays or hides the Category from the Category selection pulldown menus.
   */
  public void setSelectable(boolean isSelectable) {
    this.isSelectable = isSelectable;
  }
  
  /*
   * Indicates if the Category is displayed in the Category selection pulldown menus.  
   */
  public boolean isSelectable() {
    return isSelectable;
  }

  public void setOrder(int order) {
    this.order = order;
  }
  
  public int getOrder() {
    return order;
  }
  
  /*
   * Sets the ordering way of the children of this category. Two modes are supported:
   *   - Category.ALPHABETICAL_ORDER
   *   - Category.CUSTOM_ORDER
   */
  public void setChildrenOrder(int childrenOrder) {
    this.childrenOrder = childrenOrder;
  }
  
  /*
   * Returns the ordering way of the children of this category
   * (ALPHABETICAL_ORDER or CUSTOM_ORDER).
   */
  public int getChildrenOrder() {
    return childrenOrder;
  }

  @Override
  public String getDataIcon() {
    String catIcon = getIcon();
    String dataIcon = DataIconPolicyManager.getInstance().getDataIcon(this, catIcon);
    if(Util.notEmpty(dataIcon)) {
      return dataIcon;
    }
    
    return super.getDataIcon();
  }
  
  /*
   * Returns the URL the icon associated with the category for the <b>lang</b> language.
   */
  public String getIcon(String lang) {
    return channel.getLangValue(lang, true, icon, iconML);
  }
  
  public String getIcon(String lang, boolean returnDefault) {
    return channel.getLangValue(lang, returnDefault, icon, iconML);
  }
  
  public String getIcon() {
    return icon;
  }
  public void setIcon(String icon) {
    this.icon = icon;
  }
  
  public HashMap<String, String> getIconML() {
    return iconML;
  }
  public void setIconML(HashMap<String, String> iconML) {
    this.iconML = iconML;
  }
  
  public void setIcon(String lang, String value) {
    if (channel.getLanguage().equals(lang)) {
      this.icon = value;
      return;
    }
    if (iconML == null) {
      iconML = new HashMap<String,String>();
    } else if (this != channel.getData(id)) {
      // copy the map to avoid modifying the one of the stored instance
      iconML = new HashMap<String,String>(iconML);
    }
    iconML.put(lang, value);
  }
  
  
  /*
   * Returns the URL of the image associated with the category, for the <b>lang</b> specified language.
   */
  public String getImage(String lang) {
    return channel.getLangValue(lang, true, image, imageML);
  }
  public String getImage(String lang, boolean returnDefault) {
    return channel.getLangValue(lang, returnDefault, image, imageML);
  }
  public String getImage() {
    return image;
  }
  public void setImage(String image) {
    this.image = image;
  }
  
  public HashMap<String, String> getImageML() {
    return imageML;
  }
  public void setImageML(HashMap<String, String> imageML) {
    this.imageML = imageML;
  }
  
  public void setImage(String lang, String image) {
    if (channel.getLanguage().equals(lang)) {
      this.image = image;
      return;
    }
    if (imageML == null) {
      imageML = new HashMap<String,String>();
    } else if (this != channel.getData(id)) {
      // copy the map to avoid modifying the one of the stored instance
      imageML = new HashMap<String,String>(imageML);
    }
    imageML.put(lang, image);
  }

  /*
   * Returns the color associated with the category (used in the frontend site).
   */
  public String getColor() {
    return color;
  }

  /**
   * Get this category color.
   * @param inherit
   *          set to true if current category does not have any color, take color from first parent wich has (heritage system for color)
   * @return the color of the current category or if inherit parameter is set to true, the color of the first parent with a color setted. 
   */
  public String getColor(boolean inherit) {
    if (!inherit) {
      return getColor();
    } else {
      // Unlike getAvailableColor, this returns the root's own color when nothing below it has one.
      if (Util.notEmpty(color)) {
        return getColor();
      } else if (parent == null) {
        // Color not setted for the root category
        return getColor();
      } else {
        return parent.getColor(inherit);
      }
    }
  }
  
  /*
   * Sets the color associated with the category (used in the frontend site).
   */
  public void setColor(String color) {
    this.color = color;
  }

  /*
   * Indicates if the category content is displayed in a new tab.
   */
  public boolean getNewTab() {
    return newTab;
  }
  /*
   * Sets if the category content must be displayed in a new tab.
   */
  public void setNewTab(boolean newTab) {
    this.newTab = newTab;
  }
  
  /*
   * Returns the search engine indexing Date of this Category.
   */
  public Date getIndexingDate() {
    CategorySearchEngine searchEngine = channel.getQueryManager().getCategorySearchEngine();
    // Returns null when no category search engine is set up.
    return searchEngine != null ? searchEngine.getIndexingDate(this) : null;
  }
  
  public TreeSet<String> getFriendlyURLSet() {
    return friendlyURLSet;
  }
  public void setFriendlyURLSet(TreeSet<String> urlSet) {
    friendlyURLSet = urlSet;
  }

  public <T extends Category> Comparator<T> getComparator(String lang) {
    // The children order of this category picks the comparator, so the comparator is meant for
    // sorting its children.
    return isCustomOrder() ? (Comparator<T>) getOrderComparator(lang) : (Comparator<T>) getNameComparator(lang);
  }
  
  /*
   * Returns a Comparator on category names in the given language.
   */
  public static Comparator getNameComparator(String lang) {
    return new NameComparator(lang);
  }
 
  /*
   * Returns a Comparator on category order, then names in the given language.
   */
  public static Comparator getOrderComparator(String lang) {
    return new OrderComparator(lang);
  }
  
  /**
   * Returns a {@link DeepOrderComparator} using the default site language
   * @deprecated Uses the default site language
   */
  @Deprecated
  public static Comparator<Category> getDeepOrderComparator() {
    return new DeepOrderComparator();
  }
  
  /**
   * @param lang
   * @return a {@link Comparator} that is consistent with hierarchy on category having ancestor relationship and order otherwise.
   */
  public static Comparator<Category> getDeepOrderComparator(String lang) {
    return new DeepOrderComparator(lang);
  }
  
  /*
   * Returns a Comparator placing categories with children after the others.
   */
  public static Comparator<Category> getOrderChildrenFirstComparator() {
    return new OrderChildrenFirstComparator();
  }

  /*
   * Returns a Comparator placing categories with children before the others.
   */
  public static Comparator<Category> getOrderChildrenLastComparator() {
    return new OrderChildrenLastComparator();
  }

  /*
   * Compares categories on their names.
   */
  public static class NameComparator<T extends Category> extends BasicComparator<T> {
    String lang;

    public NameComparator() {
      lang = language;
    }
    public NameComparator(String lang) {
      this.lang = lang;
    }

    @Override
    public int compare(T o1, T o2) {
      // Nulls sort first. Names are compared in this comparator's language, and equal names fall
      // back to BasicComparator.
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }
      if (o2 == null) {
        return 1;
      }
      int res = compareString(o1.getName(lang), o2.getName(lang));
      if (res != 0) {
        return res;
      }
      return super.compare(o1, o2);
    }
  }

  /*
   * Returns a selector of the categories readable by the member.
   */
  public static AuthorizedSelector getAuthorizedSelector(Member member) {
    return new AuthorizedSelector(member);
  }
  
  public static class AuthorizedSelector implements DataSelector{
    Member member = null;
    
    public AuthorizedSelector(Member member){
      this.member = member;
    }
    
    @Override
    public boolean isSelected(Data data){
      if (!(data instanceof Category)) {
        return false;
      }
      return ((Category) data).canBeReadBy(member);
    }
  }
  
  public static class NameSelector implements DataSelector {
    protected String text = null;
    protected String lang = null;
    protected boolean searchInSynonyms = false;

    public NameSelector(String text) {
      this(text, null);
    }

    public NameSelector(String text, String lang) {
      this(text, lang, false);
    }

    public NameSelector(String text, String lang, boolean searchInSynonyms) {
      // Matching is a substring test on lowercase, unaccented text. An empty search text selects
      // nothing.
      if (Util.isEmpty(text)) {
        this.text = null;
      } else {
        this.text = Util.unaccentuate(text.toLowerCase());
      }
      this.lang = lang;
      if (Util.isEmpty(lang)) {
        this.lang = channel.getLanguage();
      }
      this.searchInSynonyms = searchInSynonyms;
    }
    
    @Override
    public boolean isSelected(Data data) {
      if (text == null) {
        return false;
      }
      if (!(data instanceof Category)) {
        return false;
      }
      
      Category cat = (Category)data;
      
      String catName = cat.getName(lang);
      if (catName != null && Util.unaccentuate(catName.toLowerCase()).indexOf(text) != -1) {
        return true;
      }
      if (searchInSynonyms) {
        String[] synonyms = cat.getSynonyms();
        if (synonyms != null) {
          for (String synonym : synonyms) {
            if (synonym != null && Util.unaccentuate(synonym.toLowerCase()).indexOf(text) != -1) {
              return true;
            }
          }
        }
      }
      
      return false;
    }
  }
  
  /*
   * Returns a selector of node categories.
   */
  public static NodeSelector getNodeSelector() {
    return new NodeSelector();
  }
  
  public static class NodeSelector implements DataSelector {
    @Override
    public boolean isSelected(Data data) {
      // The cast has no type test before it, so this selector must only receive Category data.
      return ((Category) data).isNode();
    }
  }
  
  /*
   * Returns a selector of leaf categories.
   */
  public static LeafSelector getLeafSelector() {
    return new LeafSelector();
  }
  
  public static class LeafSelector implements DataSelector {
    @Override
    public boolean isSelected(Data data) {
      // The cast has no type test before it, so this selector must only receive Category data.
      return ((Category) data).isLeaf();
    }
  }
  
  /**
   * Comparator on order and hierarchy (ancestors take precedence over their descendants, but order on children is still enforced)
   *
   */
  public static class DeepOrderComparator<T extends Category> extends OrderComparator<T> {

    public DeepOrderComparator() {
    }

    public DeepOrderComparator(String lang) {
      super(lang);
    }

    @Override
    public int compare(T o1, T o2) {
      // Ancestors sort before their descendants. Otherwise both categories are lifted to their
      // ancestors that are children of the common ancestor, then compared by order and name.
      // Example: with siblings A (order 2) and B (order 1), A's child A1 sorts after B because A
      // sorts after B.
      if (o1 == null || o2 == null) {
        return super.compare(o1, o2);
      }
      if (o1.hasAncestor(o2)) { // o1 is a descendant of o2
        return 1; // This is the only difference. If there is a cycle, comparing order is still consistent. 
      }
      if (o2.hasAncestor(o1)) { // o2 is a descendant of o1
        return -1;
      }

      //Get first common ancestor and make o1 and o2 siblings
      Category ancestor = o1.getFirstCommonAncestor(o2);
      while (o1.getParent() != ancestor) {
        o1 = (T) o1.getParent();
      }
      while (o2.getParent() != ancestor) {
        o2 = (T) o2.getParent();
      }
      
      return super.compare(o1, o2);
    }
  }
  
  /*
   * Compares categories on their order, then on their names.
   */
  public static class OrderComparator<T extends Category> extends NameComparator<T> {
    public OrderComparator() {
    }
    public OrderComparator(String lang) {
      super(lang);
    }

    @Override
    public int compare(T o1, T o2) {
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }
      if (o2 == null) {
        return 1;
      }
      // Lower order comes first, and equal orders fall back to the name comparison.
      if (o1.order < o2.order) {
        return -1;
      }
      if (o1.order > o2.order) {
        return 1;
      }
      return super.compare(o1, o2);
    }
  }
  
  /*
   * Compares categories: the ones without children first, then order, then name.
   */
  public static class OrderChildrenFirstComparator<T extends Category> implements Comparator<T> {

    @Override
    public int compare(T o1, T o2) {
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }
      if (o2 == null) {
        return 1;
      }
      Set child1Set = o1.getChildrenSet();
      Set child2Set = o2.getChildrenSet();
      // Categories without children come first, then lower order, then the main-language name by
      // String.compareTo.
      if (child1Set.size() > 0 && child2Set.size() == 0) {
        return 1;
      }
      if (child1Set.size() == 0 && child2Set.size() > 0) {
        return -1;
      }
      if (o1.order < o2.order) {
        return -1;
      }
      if (o1.order > o2.order) {
        return 1;
      }
      return o1.name.compareTo(o2.name);
    }
  }
  
  /*
   * Compares categories: the ones with children first, then order, then name.
   */
  public static class OrderChildrenLastComparator<T extends Category> implements Comparator<T> {

    @Override
    public int compare(T o1, T o2) {
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }
      if (o2 == null) {
        return 1;
      }
      Set child1Set = o1.getChildrenSet();
      Set child2Set = o2.getChildrenSet();
      // Categories with children come first, then lower order, then the main-language name by
      // String.compareTo.
      if (child1Set.size() > 0 && child2Set.size() == 0) {
        return -1;
      }
      if (child1Set.size() == 0 && child2Set.size() > 0) {
        return 1;
      }
      if (o1.order < o2.order) {
        return -1;
      }
      if (o1.order > o2.order) {
        return 1;
      }
      return o1.name.compareTo(o2.name);
    }
  }
  
  protected boolean internalCanBeReadBy(Member theMember, boolean willCheckGroups) {
    // When this category declares no read restriction, everyone may read it, including a null
    // member. All the checks below apply only once a member or group is listed.
    if (Util.isEmpty(authorizedMemberSet) && Util.isEmpty(authorizedGroupSet)) {
      return true;
    }
    if (theMember == null) {
      return false;
    }
    if (theMember.isAdmin()) {
      return true;
    }
    // The HashSet mirrors give fast membership tests. The TreeSets only decide whether a
    // restriction exists at all.
    if (authorizedMemberHashSet != null && authorizedMemberHashSet.contains(theMember)) {
      return true;
    }
    // Groups are tested only on request, so callers can check a member's personal rights alone.
    if (willCheckGroups && authorizedGroupHashSet != null) {
      Group[] groups = theMember.getGroups();
      if (groups != null) {
        for (int i = 0; i < groups.length; i++) {
          if (authorizedGroupHashSet.contains(groups[i])) {
            return true;
          }
        }
      }
    }
    
    // Declared managers of this category or of any ancestor can always read it. So can admins of a
    // workspace that lists this category.
    if (isDeclaredManager(theMember)) {
      return true;
    }
    
    Set<Workspace> wsSet = theMember.getWorkspaceSet();
    if (Util.notEmpty(wsSet)) {
      for (Workspace ws : wsSet) {
        if (ws.isWorkspaceCat(this) && ws.isAdmin(theMember)) {
          return true;
        }
      }
    }
    
    return false;
  }

  // Test Group access on this category only
  protected boolean internalCanBeReadBy(Group theGroup) {
    // Only group restrictions count here. A category restricted to members only is open to every
    // group.
    if (!Util.isEmpty(authorizedGroupSet)) {
      if (theGroup == null) {
        return false;
      }
      if (!authorizedGroupSet.contains(theGroup)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * This method always checks groups and the whole parent chain, whatever willCheckGroups and
   * rightInfo hold.
   */
  @Override
  public final boolean canBeReadBy(Member member, boolean willCheckGroups, RightInfo rightInfo) {
    // This  canBeReadBy uses the internal memberSet/groupSet
    return canBeReadBy(member, true, true);
  }
  
  /*
   * Returns "true" if the specified member belongs to a group that has sufficient rights for this category.
   */
  public boolean canBeReadBy(Member member, boolean willCheckGroups, boolean willCheckParents) {
    // Read access requires every category from this one up to the root to allow the member, and
    // the walk stops at the first refusal. Example: with A restricted to group G and its child B
    // open, a member outside G cannot read B. With willCheckParents false, only this category
    // counts.
    boolean ok = true;
    // skip all parents membership if willCheckParents is false!
    for (Category cat = this; cat != null; cat = cat.getParent()) {
      ok = cat.internalCanBeReadBy(member, willCheckGroups);
      if (!(ok && willCheckParents)) {
        break;
      }
    }
    
    // Give RightPolicy a chance to override default behaviour
    RightPolicyManager rpm = RightPolicyManager.getInstance();
    // RightPolicyManager receives the computed answer and may replace it either way.
    ok = rpm.canBeReadBy(ok, this, member, willCheckGroups, willCheckParents);
    
    return ok;
  }
  
  public boolean canBeUsedBy(Member member) {
    return member != null && member.canUseCategory(this);
  }
  
  /*
   * Returns "true" if the specified group has sufficient rights for this category.
   */
  @Deprecated
  public boolean canBeReadBy(Group group, boolean willCheckParents) {
    boolean readAccept = true;
    for (Category cat = this; cat != null; cat = cat.getParent()) {
      readAccept = cat.internalCanBeReadBy(group);
      if (!(readAccept && willCheckParents)) {
        break;
      }
    }
    
    // Give RightPolicy chance to override informations
    RightPolicyManager rpm = RightPolicyManager.getInstance();
    readAccept = rpm.canBeReadBy(readAccept, this, group, willCheckParents);
    
    return readAccept;
  }
  
  public boolean hasAnyReadRights() {
    return Util.notEmpty(authorizedMemberSet) || Util.notEmpty(authorizedGroupSet);
  }
  
  public boolean hasNoReadRights() {
    return Util.isEmpty(authorizedMemberSet) && Util.isEmpty(authorizedGroupSet);
  }
  
  /*
   * Returns the authorized members.
   */
  public Set<Member> getAuthorizedMemberSet() {
    return authorizedMemberSet;
  }

  /*
   * Allows only a certain set of members to access the category.
   */
  public void setAuthorizedMemberSet(TreeSet<Member> authorizedMemberSet) {
    this.authorizedMemberSet = authorizedMemberSet;
    // The fast-lookup mirror is rebuilt on every set. A null set gives an empty mirror.
    authorizedMemberHashSet = authorizedMemberSet != null ? new HashSet<Member>(authorizedMemberSet):new HashSet<Member>();
  }

  /*
   * Adds a member to the authorized members list.
   */
  public void addAuthorizedMember(Member member) {
    if(member == null) {
      return;
    }
    
    // The sorted set and its hash mirror change together, so the emptiness test and the membership
    // test in internalCanBeReadBy agree.
    if (authorizedMemberSet == null) {
      authorizedMemberSet = new TreeSet<Member>();
    }
    
    if(authorizedMemberHashSet == null) {
      authorizedMemberHashSet = new HashSet<Member>();      
    }
    
    // The sets are changed in place. A copy built by the copy constructor shares them with its
    // source.
    authorizedMemberSet.add(member);
    authorizedMemberHashSet.add(member);
  }
  
  /*
   * Removes an authorized member.
   */
  public boolean removeAuthorizedMember(Member member) {
    if (member == null || authorizedMemberSet == null) {
      return false;
    }
    
    if(authorizedMemberHashSet != null) {
      authorizedMemberHashSet.remove(member);
    }
    
    return authorizedMemberSet.remove(member);
  }
    
  /*
   * Returns the authorized group set.
   */
  public Set<Group> getAuthorizedGroupSet() {
    return authorizedGroupSet;
  }

  /*
   * Allows only a certain set of groups to access the category.
   */
  public void setAuthorizedGroupSet(TreeSet<Group> groupSet) {
    authorizedGroupSet = groupSet;
    authorizedGroupHashSet = groupSet != null ? new HashSet<Group>(groupSet) : new HashSet<Group>();
  }

  /*
   * Adds a group to the authorized groups list.
   */
  public void addAuthorizedGroup(Group theGroup) {
    if (theGroup == null) {
      return;
    }
    if (authorizedGroupSet == null) {
      authorizedGroupSet = new TreeSet<Group>();
    }
    
    if(authorizedGroupHashSet == null) {
      authorizedGroupHashSet = new HashSet<Group>();
    }
    
    authorizedGroupSet.add(theGroup);
    authorizedGroupHashSet.add(theGroup);
  }

  /*
   * Removes an authorized group.
   */
  public boolean removeAuthorizedGroup(Group theGroup) {
    if (theGroup == null || authorizedGroupSet == null) {
      return false;
    }
    
    if(authorizedGroupHashSet != null) {
      authorizedGroupHashSet.remove(theGroup);
    }
    
    return authorizedGroupSet.remove(theGroup); 
  }
  
  /*
   * Allows only this group set to use the category in the admin.
   */
  public void setUseGroupSet(HashSet<Group> useGroupSet) {
    this.useGroupSet = useGroupSet;
  }
  
  /*
   * Returns the useGroupSet for this category.
   */
  public HashSet<Group> getUseGroupSet() {
    return useGroupSet;
  }

  /*
   * Returns the useGroupSet for this category.
   */
  public HashSet<Group> getUseGroupSet(boolean getOnlyUseGroups) {
    return cleanGroupSet(useGroupSet, getOnlyUseGroups);
  }
  
  /*
   * Allows only this member set to use the category in the admin.
   */
  public void setUseMemberSet(HashSet<Member> useMemberSet) {
    this.useMemberSet = useMemberSet;
  }
  
  /*
   * Returns the useMemberSet for this category.
   */
  public HashSet<Member> getUseMemberSet() {
    return useMemberSet;
  }

  /*
   * Returns the useMemberSet for this category.
   */
  public HashSet<Member> getUseMemberSet(boolean getOnlyUseMembers) {
    return cleanMemberSet(useMemberSet, getOnlyUseMembers);
  }

  /*
   * Tells if the specified member is a direct user of this category.
   */
  public boolean isDeclaredUser(Member member) {
    return isDeclaredUser(member, true);
  }

  /*
   * Tells if the specified member is a direct user of this category.
   * "willCheckParents" choose if the tree of parents is scanned.  
   */
  public boolean isDeclaredUser(Member member, boolean willCheckParents) {
    if (member == null) {
      return false;
    }
    // A member is a declared user if listed, if belonging to a listed group, or, when parents are
    // checked, if a declared user of any ancestor.
    if (useMemberSet != null) {
      if (useMemberSet.contains(member)) {
        return true;
      }
    }
    if (useGroupSet != null) {
      for (Group group : useGroupSet) {
        if (member.belongsToGroup(group)) {
          return true;
        }
      }
    }
    if (willCheckParents && parent != null) {
      if (parent.isDeclaredUser(member, true)) {
        return true;
      }
    }
    return false;
  }
  
  public boolean hasDeclaredUsers() {
    return hasDeclaredUsers(true);
  }

  /*
   * Returns "true" if one or more use members or groups are mentioned for this category,
   * or for its parents if willCheckParents is set.
   */
  @SuppressWarnings("rawtypes")
  public boolean hasDeclaredUsers(boolean willCheckParents) {
    if (Util.notEmpty(useGroupSet) || Util.notEmpty(useMemberSet)) {
      return true;
    }
    if (willCheckParents && parent != null) {
      return parent.hasDeclaredUsers(true);
    }
    return false;
  }
  
  public HashSet<Member> getManagerMemberSet() {
    return managerMemberSet;
  }

  public HashSet<Member> getManagerMemberSet(boolean getOnlyReadMembers) {
    return cleanMemberSet(managerMemberSet, getOnlyReadMembers);
  }

  public void setManagerMemberSet(HashSet<Member> managerMemberSet) {
    this.managerMemberSet = managerMemberSet;
  }
  
  public HashSet<Group> getManagerGroupSet() {
    return managerGroupSet;
  }

  public HashSet<Group> getManagerGroupSet(boolean getOnlyReadGroups) {
    return cleanGroupSet(managerGroupSet, getOnlyReadGroups);
  }

  public void setManagerGroupSet(HashSet<Group> managerGroupSet) {
    this.managerGroupSet = managerGroupSet;
  }
  
  /*
   * Tells if the specified member is a direct manager of this category.
   */
  public boolean isDeclaredManager(Member member) {
    return isDeclaredManager(member, true);
  }
  
  /*
   * Tells if the specified member is a direct manager of this category.
   * "willCheckParents" choose if the tree of parents is scanned.
   */
  public boolean isDeclaredManager(Member member, boolean willCheckParents) {
    if (member == null) {
      return false;
    }
    // Managers follow the same rules as users: listed, in a listed group, or a manager of an
    // ancestor when parents are checked.
    if (managerMemberSet != null) {
      if (managerMemberSet.contains(member)) {
        return true;
      }
    }
    if (managerGroupSet != null) {
      for (Group group : managerGroupSet) {
        if (member.belongsToGroup(group)) {
          return true;
        }
      }
    }
    if (willCheckParents && parent != null) {
      if (parent.isDeclaredManager(member, true)) {
        return true;
      }
    }
    return false;
  }
  
  
  public boolean hasDeclaredManagers() {
    return hasDeclaredManagers(true);
  }

  /*
   * Returns "true" if one or more manager members or groups are mentioned for this category,
   * or for its parents if willCheckParents is set.
   */
  public boolean hasDeclaredManagers(boolean willCheckParents) {
    if (Util.notEmpty(managerGroupSet) || Util.notEmpty(managerMemberSet)) {
      return true;
    }
    if (willCheckParents && parent != null) {
      return parent.hasDeclaredManagers(true);
    }
    return false;
  }
  
  public Category getFirstAncestorWithDeclaredManagers() {
    // The search starts at the parent and looks only at each ancestor's own manager sets, so the
    // first hit is the nearest ancestor that declares managers.
    Category ancestor = getParent();
    while (ancestor != null) {
      if (ancestor.hasDeclaredManagers(false)) {
        return ancestor;
      }
      ancestor = ancestor.getParent();
    }
    return null;
  }
  
  public String getReadRightsString(int maxElems) {
    List<Data> rightList = new  ArrayList<Data>();
    // Groups come before members. Members are added only while fewer than maxElems groups were
    // found, and Util.join then cuts the list at maxElems with "...".
    if (Util.notEmpty(authorizedGroupSet)) {
      rightList.addAll(authorizedGroupSet);
    }
    if (rightList.size() < maxElems) {
      if (Util.notEmpty(authorizedMemberSet)) {
        rightList.addAll(authorizedMemberSet);
      }
    }
    return Util.join(rightList.toArray(), ", ", maxElems, "...");
  }
  
  @Override
  public Collection<? extends TreeNode> getTreeChildren() {
    return getChildrenSet();
  }

  @Override
  public TreeNode getTreeParent() {
    return parent;
  }

  public boolean isTreeLeaf() {
    return isLeaf();
  }

  public boolean isTreeNode() {
    return isNode();
  }

  @Override
  public TreeNode getTreeRoot() {
    // Parent links are climbed until a category has no parent.
    TreeNode parent = getTreeParent();
    return parent == null ? this: parent.getTreeRoot();
  }

  /**
   * Checks the parent, the name, the friendly URLs and the rights of this category.
   */
  @Override
  public ControllerStatus checkIntegrity() {
    ControllerStatus cs = super.checkIntegrity();
    if (cs.hasFailed()) {
      return cs;
    }

    // Every category except the root needs a stored parent.
    if (!JcmsUtil.isStored(parent) && !isRoot()) {
      cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("msg.cat-editor.move.no-parent");
      return cs;
    }
    if (Util.isEmpty(name)) {
      cs = new ControllerStatus();
      cs.setProp("msg.cat-editor.empty-name");
      return cs;
    }
    // Sibling names must differ in every site language, ignoring case. The message names the
    // language of the first clash.
    String nameExists = nameExists(parent);
    if (nameExists != null) {
      cs = new ControllerStatus();
      cs.setProp("msg.cat-editor.child-exists", getName(nameExists), parent.getName());
      return cs;
    }
    FriendlyURLManager friendlyURLManager = FriendlyURLManager.getInstance();
    // Each friendly URL must first match the allowed pattern and then be free for this category.
    if (Util.notEmpty(friendlyURLSet)) {
      for (String url : friendlyURLSet) {
        if (!friendlyURLManager.isFriendlyURLValid(url)) {
          cs = new ControllerStatus(CTRL_TOPIC_ADVANCED);
          cs.setProp("msg.edit.friendly-url.invalid-url", url, channel.getProperty("friendly-url.invalid-pattern"));
          return cs;
        }
        if (!friendlyURLManager.isFriendlyURLAvailable(this, url)) {
          cs = new ControllerStatus(CTRL_TOPIC_ADVANCED);
          cs.setProp("msg.edit.friendly-url.unavailable-url", url);
          return cs;
        }
      }
    }

    // Every member and group in the read, use and manager sets must be stored data.
    if (authorizedMemberSet != null) {
      for (Member m : authorizedMemberSet) {
        if (!JcmsUtil.isStored(m)) {
          cs = new ControllerStatus();
          cs.setProp("msg.cat-editor.invalid-read-mbr", m);
          return cs;
        }
      }
    }
    if (authorizedGroupSet != null) {
      for (Group g : authorizedGroupSet) {
        if (!JcmsUtil.isStored(g)) {
          cs = new ControllerStatus();
          cs.setProp("msg.cat-editor.invalid-read-grp", g);
          return cs;
        }
      }
    }
    if (useMemberSet != null) {
      for (Member m : useMemberSet) {
        if (!JcmsUtil.isStored(m)) {
          cs = new ControllerStatus();
          cs.setProp("msg.cat-editor.invalid-use-mbr", m);
          return cs;
        }
      }
    }
    if (useGroupSet != null) {
      for (Group g : useGroupSet) {
        if (!JcmsUtil.isStored(g)) {
          cs = new ControllerStatus();
          cs.setProp("msg.cat-editor.invalid-use-grp", g);
          return cs;
        }
      }
    }
    
    if (managerMemberSet != null) {
      for (Member m : managerMemberSet) {
        if (!JcmsUtil.isStored(m)) {
          cs = new ControllerStatus();
          cs.setProp("msg.cat-editor.invalid-manage-mbr", m);
          return cs;
        }
      }
    }
    if (managerGroupSet != null) {
      for (Group g : managerGroupSet) {
        if (!JcmsUtil.isStored(g)) {
          cs = new ControllerStatus();
          cs.setProp("msg.cat-editor.invalid-manage-grp", g);
          return cs;
        }
      }
    }

    return ControllerStatus.OK;
  }
  
  @SuppressWarnings("rawtypes")
  @Override
  public ControllerStatus checkMember(int op, Member member, Map ctxt) {
    // Ops 0 and 4, logged as create and deep copy, need manage rights on the parent. Updates are
    // checked against the stored category, whose parent is still the old one. The new parent needs
    // manage rights only when it differs.
    ControllerStatus cs = super.checkMember(op, member, ctxt);
    if (cs.hasFailed()) {
      return cs;
    }
    if (member == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("checkMember: null Member cannot work on Category. Return ControllerStatus.FORBIDDEN");
      }
      return ControllerStatus.FORBIDDEN;
    }
    // Check that
    // - Member is allowed to create/deepCopy in parent category
    // - in update case that Member is allowed to manage updated category
    // - in update case that memmber is allowed manage (new) parent category
    if (op == OP_CREATE || op == OP_DEEP_COPY) {
      if (!member.canManageCategory(parent)) {
        if (logger.isDebugEnabled()) {
          logger.debug("checkMember: " + (op == OP_CREATE ? "opCreate" : "opDeepCopy") + " case. Missing rights for " + JcmsUtil.dataToString(member) + " to manage parent category "
              + JcmsUtil.dataToString(parent) + " of category " + JcmsUtil.dataToString(this)
              + ". Return ControllerStatus.FORBIDDEN");
        }
        return ControllerStatus.FORBIDDEN;
      }
    } else if (op == OP_UPDATE || op == OP_DELETE) {
      // Need to get current stored category
      Category catToUpd = channel.getCategory(id);
      // Member can manage current category ?      
      if (!member.canManageCategory(catToUpd)) {
        if (logger.isDebugEnabled()) {
          logger.debug("checkMember: missing rights for "
              + JcmsUtil.dataToString(member)
              + " to manage category "
              + JcmsUtil.dataToString(this)
              + ". Return ControllerStatus.FORBIDDEN");
        }
        return ControllerStatus.FORBIDDEN;
      }
      // Member can manage parent category?
      if(parent != catToUpd.getParent() && !member.canManageCategory(parent)) {
        if (logger.isDebugEnabled()) {
          logger.debug("checkMember: missing rights for "
              + JcmsUtil.dataToString(member)
              + " to manage parent category "
              + JcmsUtil.dataToString(parent)
              + " of category "
              + JcmsUtil.dataToString(this)
              + ". Return ControllerStatus.FORBIDDEN");
        }
        return ControllerStatus.FORBIDDEN;
      }
    }
    return ControllerStatus.OK;
  }

  /*
   * Returns lang in which catagory name is
   * not unique among sibling categories.
   *
   * Returns null if no sibling exists with
   * same name in any site language
   */
  public String nameExists(Category parent) {
    if (parent == null) {
      return null;
    }
    // Names go through the language fallback of getName(lang), so an untranslated sibling is
    // compared by its default name. Example: siblings "News" and "news" clash in the first
    // language of the list. The sibling with this id is skipped, so an update copy is not compared
    // with itself.
    List<String> langList = channel.getLanguageList();
    for (Category sibling : parent.getChildrenSet()) {
      if (sibling == null || sibling.getId().equals(id)) {
        continue;
      }
      for (String lang : langList) {
        if (sibling.getName(lang).equalsIgnoreCase(getName(lang))) {
          return lang;
        }
      }
    }
    return null;
  }

  public boolean checkName(Category parent) {
    return nameExists(parent) == null;
  }
  
  /*
   * Checks that the new parent does not create a cycle and that the member can still manage this category.
   */
  @SuppressWarnings("rawtypes")
  @Override
  public ControllerStatus checkUpdate(Member member, Map ctxt) {
    ControllerStatus cs = super.checkUpdate(member, ctxt);
    if(cs.hasFailed()) {
      return cs;
    }
    // The stored category still holds the old parent and the current children, so it can detect a
    // move under itself or a descendant.
    Category cat = channel.getCategory(id);
    
    // Only a changed parent is tested. A new parent that is this category or one of its
    // descendants would form a cycle.
    if(parent != cat.getParent() && (cat == parent || cat.containsDescendant(parent))) {
      cs = new ControllerStatus(CTRL_TOPIC_PARENT);
      cs.setProp("msg.cat-editor.move.cycle", name, parent.getName());
      return cs;
    }
    // The edited version must still be manageable by the member, so an update cannot take away the
    // member's own manage rights.
    if (!member.canManageCategory(this)) {
      cs = new ControllerStatus();
      cs.setProp("msg.cat-editor.cannot-unmanage", name);
      return cs;
    }
    return ControllerStatus.OK;
  }

  /*
   * Checks that this category and its descendants can be deleted.
   */
  @SuppressWarnings("rawtypes")
  @Override
  public ControllerStatus checkDelete(Member member, Map ctxt) {
    ControllerStatus cs = super.checkDelete(member, ctxt);
    if(cs.hasFailed()) {
      return cs;
    }
    // Skip publications check
    boolean isCheckUsedByPub = ctxt == null ? true : ctxt.get(CTXT_SKIP_PUBLICATIONS) == Boolean.TRUE ? false : true;
    // The skip flag is compared by reference, so it must be Boolean.TRUE itself. A null context
    // always checks publications.
    if (isCheckUsedByPub) {
      Set<Publication> pubSet = getAllPublicationSet();
      // Publications of this category and all its descendants block the delete, except those with
      // the one status excluded here. The DB count below leaves out the trash.
      if (pubSet.stream().anyMatch(p -> p.getPstatus() != WorkflowConstants.TRASHED_PSTATUS)) {
        cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        String msglabel = "msg.cat-editor.delete.cat-used";
        Object[] values = Util.getArrayList(new String[] { name, "" + pubSet.size() }).toArray();
        cs.setProp(msglabel, values);
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("{0} cannot delete category {1}: {2}", JcmsUtil.dataToString(member),
                                            JcmsUtil.dataToString(this),
                                            JcmsUtil.glp("en", msglabel, values)));
          if (logger.isTraceEnabled()) {
            Set<String> pubAsStringSet = pubSet.stream().map(JcmsUtil::dataToString).collect(Collectors.toSet());
            logger.trace(MessageFormat.format("Referred publications ({0}): {1}", pubSet.size(), pubAsStringSet));
          }
        }
        return cs;
      }
      int dbPubCount = getDBPublicationCount(Publication.class, true, false);
      if (dbPubCount != 0){
        // Refers at least 1 DB publication
        cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        cs.setProp("msg.cat-editor.delete.cat-used-db", name, String.valueOf(dbPubCount));
        return cs;
      }
    }
    // Types declaring this category as a root block the delete. The count is cached between calls.
    if (getTypeReferrerCount() > 0) {
      // Refers at least 1 Custom type
      cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("msg.cat-editor.delete.cat-used-type", name, typeReferrerCount, typeReferrer);
      return cs;
    }
    // A workspace passed under CTXT_SKIP_WORKSPACE is left out of this check.
    Workspace skipWs = ctxt != null ? (Workspace) ctxt.get(CTXT_SKIP_WORKSPACE) : null;
    Set<Workspace> wsSet = channel.getDataSet(Workspace.class);
    for (Workspace ws : wsSet) {
      if (ws == skipWs) {
        continue;
      }
      Set<Category> catSet = ws.getCatSet();
      if (catSet != null && catSet.contains(this)) {
        cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        cs.setProp("msg.cat-editor.delete.cat-used-ws2", name, ws.getTitle());
        return cs;
      }
    }

    // Can't delete category used by a workspace type entry
    Set<WSTypeEntry> wsTypeEntrySet = getWSTypeEntryReferrerSet();
    // Workspace type entries block the delete if they use this category or any descendant.
    if (Util.notEmpty(wsTypeEntrySet)) {
      StringBuffer sb = new StringBuffer();
      boolean first = true;
      String lang = channel.getCurrentUserLang();
      for (WSTypeEntry wsTypeEntry : wsTypeEntrySet) {
        Workspace refWS = wsTypeEntry.getWorkspace();
        String typeLabel = channel.getTypeLabel(wsTypeEntry.getType(), refWS, lang);
        if (!first) {
          sb.append(", ");
        }
        sb.append(refWS + " (" + typeLabel + ")") ;
        first = false;
      }
      cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("msg.cat-editor.delete.cat-used-ws", name, sb);
      return cs;
    }
    
    Set<Category> childrenSet = getChildrenSet();
    // Descendants are checked recursively with the same context, and the first failure is
    // returned.
    for (Category child : childrenSet) {
      cs = child.checkDelete(member, ctxt);
      if (cs.hasFailed()) {
        return cs;
      }
    }
    return ControllerStatus.OK;
  }

  /*
   * Indicates if this category is referred by at least one type.
   *  1. Checks if one of custom type entries declares this category as a root.
   *  2. Checks if a "category Type Field" declares this category as a root.   
   */
  public int getTypeReferrerCount() {
    // -1 means not computed. The result is kept until refreshTypeReferrerCount is called.
    if (typeReferrerCount != -1) {
      // Already computed
      return typeReferrerCount;
    }
    typeReferrerCount = 0;
    
    List<Class> allTypes = new ArrayList<Class>();
    allTypes.addAll(channel.getPublicationTypeList());
    allTypes.addAll(channel.getCustomExtensionCollection());
    
    // Each type counts once, whether it refers to this category through its type entry roots or
    // through a category field root. Labels are appended to typeReferrer with commas.
    types:
    for (Class clazz : allTypes) {
      TypeEntry xmlte = channel.getTypeEntry(clazz);
      if (xmlte == null) {
        continue;
      }
      String[] roots = xmlte.getCategories();
      if (roots != null) {
        for (int j = 0; j < roots.length; j++) {
          if (id.equals(roots[j])) {
            typeReferrerCount++;
            if (typeReferrerCount > 1) {
              typeReferrer += ", ";
            }
            typeReferrer += channel.getTypeLabel(clazz, channel.getLanguage());
            continue types;
          }
        }
      }
      TypeFieldEntry[] xmltfe = channel.getTypeFieldEntries(clazz);
      for (int j = 0; j < xmltfe.length; j++) {
        TypeFieldEntry te = xmltfe[j];
        if (te != null && te.isTypeCategory() && this == channel.getCategory(te.getRoot())) {
          // Current type refers current category
          typeReferrerCount++;
          if (typeReferrerCount > 1) {
            typeReferrer += ", ";
          }
          typeReferrer += channel.getTypeLabel(clazz, channel.getLanguage());
          break;
        }
      }
    }
    
    return typeReferrerCount;
  }
  
  public Set<WSTypeEntry> getWSTypeEntryReferrerSet(){
    Set<WSTypeEntry> wsTypeEntry = channel.getDataSet(WSTypeEntry.class);
    // Returns null when no entries exist at all; otherwise the returned set may be empty.
    if (Util.isEmpty(wsTypeEntry)) {
      return null;
    }
    Set<WSTypeEntry> res = new HashSet<WSTypeEntry>();
    Set<Category> set = new HashSet<Category>(getDescendantSet());
    set.add(this);
    for (WSTypeEntry entry : wsTypeEntry) {
      if (Util.notEmpty(entry.getCategories())) {
        TreeSet<Category> catSet = (TreeSet<Category>) channel.getDataSet(entry.getCategories());
        if (catSet != null && Util.notEmpty(Util.interSet(catSet, set))) {
          res.add(entry);
        }
      }
    }
    return res;
  }

  /*
   * Resets the count of types which refer this category.
   */
  public void refreshTypeReferrerCount() {
    typeReferrerCount = -1;
    typeReferrer = "";
  }
  
  @SuppressWarnings("rawtypes")
  @Override
  public void performDelete(Member member, Map ctxt) {
    // Children are deleted first, depth-first, from a copy of the children set, because each
    // delete changes the index.
    Set<Category> childrenSet = new TreeSet<Category>(getChildrenSet());
    for (Iterator it = childrenSet.iterator(); it.hasNext(); ) {
      Category child = (Category) it.next();
      child.performDelete(member, ctxt);
    }

    // Remove parent category of all Publications that are direct children of
    // this category.
    // Note that the removal does not modify descendant Publication Data.
    Set<Publication> pubSet = getPublicationSet(HibernateUtil.hasActiveTransaction());
    Publication     update;
    Map             context;
    // DB publications are included only when a Hibernate transaction is active. Each publication
    // drops this category in a silent write.
    if (pubSet != null) {
      for (Publication pub : pubSet) {
        context = new HashMap();
        context.put("PublicationUpdateForCategoryDelete", this);
        context.put("isSilentWrite", Boolean.TRUE);
        update = (Publication) pub.getUpdateInstance();
        update.removeCategory(this);
        update.performUpdate(member, context);
      }
    }

    // Ok, clean all rights.
    updateRights(member, ctxt);

    // The category itself is removed last, after publications and rights no longer refer to it.
    super.performDelete(member, ctxt);
  }
  
  @Override
  protected void performBeforeWrite(int op, Member member, Map ctxt) {
    if (op == OP_UPDATE) {
      Category cat = this;
      Category catdb = (Category) ctxt.get("Data.previous");
      // Only a parent change needs DB publication indexes rebuilt. The count is taken from the
      // previous version before the write and passed to performAfterWrite through the context.
      if (catdb != null && cat.getParent() != catdb.getParent()) {
        // Category is changing parent, so to be update in DB all the
        // publications related
        // to the category only (direct related so into the ES_DBPUBLICATIONCAT
        // table, not by the ancestors)
        ctxt.put("category-dbpublication-count",
            catdb.getDBPublicationCount(Publication.class, false));
      }
    }

    super.performBeforeWrite(op, member, ctxt);
  }
  
  @Override
  protected void performAfterWrite(int op, Member member, Map ctxt) {
    if (op == OP_UPDATE) {
      if (Util.toInt(ctxt.get("category-dbpublication-count"), 0) > 0) {
        int dbPublicationCount = Util.toInt(ctxt.get("category-dbpublication-count"), 0);
        // Below 500 publications the indexes are rebuilt within the request; from 500 on, a
        // separate thread does it. Example: 499 update inline, 500 start the thread.
        if(dbPublicationCount > 0 && dbPublicationCount < DBPUBLICATION_COUNT_LIMIT_THREAD) {
          updateDBPublicationIndexes();
        } else if(dbPublicationCount >= DBPUBLICATION_COUNT_LIMIT_THREAD) {
          DBPublicationCategoryUpdateThread upThread = new DBPublicationCategoryUpdateThread(this);
          upThread.setCategory(this);
          upThread.start();
        }
      }
    }

    super.performAfterWrite(op, member, ctxt);
  }
    
  @SuppressWarnings("rawtypes")
  void updateRights(Member member, Map ctxt) {
    // Remove this category from the rights roots and use sets of members and groups
    Set<Member> memberSet = channel.getDataSet(Member.class);
    // Every member and group is scanned. Rights roots and use sets are cloned before this category
    // is removed from them, so the stored sets are not edited in place.
    for (Member mbr : memberSet) {
      CategoryRight right = (CategoryRight) mbr.getRight(Category.class, false);
      if (right != null && Util.notEmpty(right.getRoots()) && right.getRoots().contains(this)) {
        CategoryRight rightClone = new CategoryRight(right);
        HashSet<Category> roots = (HashSet<Category>) right.getRoots().clone();
        roots.remove(this);
        rightClone.setRoots(roots);
        right = rightClone;
        right.performUpdate(member, ctxt);
      }
      if (Util.notEmpty(mbr.getUseCategorySet()) && mbr.getUseCategorySet().contains(this)) {
        TreeSet<Category> roots = (TreeSet<Category>) mbr.getUseCategorySet().clone();
        roots.remove(this);
        Member mbrClone = (Member) mbr.getUpdateInstance();
        mbrClone.setUseCategorySet(roots);
        mbrClone.performUpdate(member, ctxt);
      }
    }
    
    Set<Group> groupSet = channel.getDataSet(Group.class);
    for (Group grp : groupSet) {
      CategoryRight right = (CategoryRight) grp.getRight(Category.class);
      if (right != null && Util.notEmpty(right.getRoots()) && right.getRoots().contains(this)) {
        CategoryRight rightClone = new CategoryRight(right);
        HashSet<Category> roots = (HashSet<Category>) right.getRoots().clone();
        roots.remove(this);
        rightClone.setRoots(roots);
        right = rightClone;
        right.performUpdate(member, ctxt);
      }
      if (Util.notEmpty(grp.getUseCategorySet()) && grp.getUseCategorySet().contains(this)) {
        TreeSet<Category> roots = (TreeSet<Category>) grp.getUseCategorySet().clone();
        roots.remove(this);
        Group grpClone = new Group(grp);
        grpClone.setUseCategorySet(roots);
        grpClone.performUpdate(member, ctxt);
      }
    }
  }
  
  @SuppressWarnings("rawtypes")
  public void performDeepCopy(Member member, Map ctxt) {
    ctxt.put("Data.original", this);
    // The copy is made only if the deep-copy checks pass. controlAfterWrite runs in either case.
    if (controlBeforeWrite(4, member, ctxt)) {
      Category clone = new Category(this);
      // nameML is cloned so the renames below never touch the original's map. The other ML maps
      // and the rights sets stay shared with the original.
      clone.nameML  = nameML == null ? null : (HashMap<String,String>) nameML.clone();

      // build new name
      String copyPrefix = JcmsUtil.glp(channel.getLanguage(), "ui.work.misc.copy-of");
      // Each language gets its own "copy of" label. A language without a name of its own gets no
      // translated copy name.
      String copyName   = copyPrefix + " " + name;
      Map<String, String> namesByLang = new HashMap<>();

      List<String> langList = channel.getLanguageList();
      if (Util.notEmpty(langList)) {
        for (String lang : langList) {
          String langName = this.getName(lang, false);
          if (Util.notEmpty(langName)) {
            String copyPref = JcmsUtil.glp(lang, "ui.work.misc.copy-of");
            String langCopyName = copyPref + " " + langName;
            namesByLang.put(lang, langCopyName);
          }
        }
      }

      // set name
      clone.setName(copyName);
      if (Util.notEmpty(langList)) {
        for (String lang : langList) {
          String langName = namesByLang.get(lang);
          if (Util.notEmpty(langName)) {
            clone.setName(lang, langName);
          }
        }
      }

      // rename to avoid duplicate conflict with siblings
      int index = 1;
      // Numbers are appended to the base copy name, not stacked. Example: with "Copy of News" and
      // "Copy of News 1" taken among the siblings, the copy becomes "Copy of News 2".
      while (clone.nameExists(clone.getParent()) != null) {
        clone.setName(copyName + " " + index);
        if (Util.notEmpty(langList)) {
          for (String lang : langList) {
            String langName = namesByLang.get(lang);
            if (Util.notEmpty(langName)) {
              clone.setName(lang, langName + " " + index);
            }
          }
        }
        index ++;
      }

      clone.setExtension(DataExtension.duplicate(clone.getExtension(), member));
      // The id is cleared before creation so the copy is stored under an id of its own.
      clone.clearId();
      clone.performCreate(member, ctxt);
      // Descendants keep their original names. They sit under the new copy, so they cannot clash
      // with siblings.
      if (isNode()) {
        performDeepCopyVisitor(this, clone, member);
      }
    }
    controlAfterWrite(4, member, ctxt);
  }
  
  void performDeepCopyVisitor(Category original, Category parent, Member member) {
    Set<Category> childrenSet = original.getChildrenSet();
    for (Category child : childrenSet) {
      Category clone = new Category(child);
      // Each copy is created before its children are visited, so it can serve as their parent.
      clone.clearId();
      clone.setParent(parent);
      clone.setExtension(DataExtension.duplicate(clone.getExtension(), member));
      clone.performCreate(member);
      if (child.isNode()) {
        performDeepCopyVisitor(child, clone, member);
      }
    }
  }
  
  public static Set<Category> getReadableCatSet(Set<Category> categories, Member member) {
    // A null or empty input is returned as is. Otherwise a new sorted set is returned without the
    // categories the member cannot read.
    if (Util.isEmpty(categories)) {
      return categories;
    }
    Set<Category> res = new TreeSet<Category>(categories);
    Iterator<Category> it = res.iterator();
    while (it.hasNext()) {
      Category cat = it.next();
      if (!cat.canBeReadBy(member)) {
        it.remove();
      }
    }
    return res;
  }
  
  public static Set<Category> getReadableCatSet(Category[] categories, Member member) {
    if (categories == null) {
      return null;
    }
    return getReadableCatSet(Util.getHashSet(categories), member);
  }
    
  private final int getLevel(String line) {
    // Only leading tab characters count as depth, and spaces do not indent. Example: "\t\tFoo" is
    // level 2, while "  \tFoo" is level 0.
    int level = 0;
    for (int i = 0; i < line.length(); i++) {
      if (line.charAt(i) == IMPORT_EXPORT_DEPTH_CHAR) {
        level++;
      } else {
        break;
      }
    }
    return level;
  }
  
  /*
   * Imports categories from a tab indented file under this category.
   */
  public ControllerStatus performImport(Member member, File file, String languages, String fileEncoding) {
    // Name and description tokens are matched to languages by position. The first name token goes
    // to lg.get(0), the second to lg.get(1), and so on. Tokens beyond the end of the list are
    // dropped.
    List<String> lg = languages != null ? Util.splitToList(languages, ",") : channel.getLanguageList();
    
    // Check encoding used for the file
    String encoding = fileEncoding;
    // An explicit encoding wins. Otherwise the encoding is detected from the file, and ISO-8859-1
    // is used when detection gives nothing.
    if(encoding == null) {
      // detect the encoding
      CharsetDetector detector = new CharsetDetector();
      encoding = detector.detect(file);
    }
    if (encoding == null) {
      encoding = "ISO-8859-1";
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Importing categories from file '" + file + "' (" + encoding + ") to category '" + getName() + "' (" + getId() + ")");
    }

    ArrayList<Category> categoryList = new ArrayList<Category>();
    // parent is the category that receives the current line. Lines at depth 0 go directly under
    // this category.
    Category parent = this;
    BufferedReader br = null;

    try {
      String line;
      StringTokenizer st;
      br = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
      String token;
      Category cat = null;
      int curLevel = 0;
      int diff;

      int lineNb = 1;
      String  name         = "No Name";
      String  description  = null;
      HashMap<String,String> nameMLTmp  = new HashMap<String, String>();
      HashMap<String,String> descriptionMLTmp  = new HashMap<String, String>();
      ArrayList<String> keywords = new ArrayList<String>();
      int langIndexCatName = 0;
      int langIndexCatDesc = 0;
      
      int field;
      // Each line is one category. A line that is blank or starts with '#' is skipped. A '#'
      // anywhere else on the line opens the keywords field.
      for (line = br.readLine(); line != null; line = br.readLine(), lineNb++) {
        if (logger.isDebugEnabled()) {
          logger.debug("lineCounter: " + lineNb);
        }
        // skip blank lines and comment lines
        if (Util.isEmpty(line) || line.startsWith("#")) {
          logger.debug("skip blank lineCounter");
          continue;
        }
        
        // Compute current level (depth) of the category
        // Depth of the parent category (this) is 0
        int level = getLevel(line);
        // Indentation may grow by at most one tab per line but may shrink by any amount. Example:
        // levels 0, 1, 2, 0 give a child, then a grandchild, then a new sibling of the first line.
        diff = level - curLevel;
        if (logger.isDebugEnabled()) {
          logger.debug("delta: " + diff);
        }

        // A jump of two or more tabs has no category to hang under. It rejects the whole import
        // and reports the line number.
        if (diff > 1) {
          ControllerStatus conts = new ControllerStatus();
          conts.setProp("msg.cat-import.err-tabs", String.valueOf(lineNb));
          return conts;
        }
        if (diff == 1) {
          // One extra tab nests the line under the category of the previous line. That category
          // must exist, so an indented first line is an error.
          if (cat == null) {
            ControllerStatus conts = new ControllerStatus();
            conts.setProp("msg.cat-import.err-parent", String.valueOf(lineNb));
            return conts;
          }
          parent = cat;
        } else if (diff < 0) {
          // Get the new parent depending on the new level
          for (int i = 0; i < -diff; i++) {
            // Climb one parent per tab removed. Climbing past the root is reported as a missing
            // parent.
            if ((parent = parent.getParent()) == null) {
              ControllerStatus conts = new ControllerStatus();
              conts.setProp("msg.cat-import.err-parent", String.valueOf(lineNb));
              return conts;
            }
          }
        }
        //  end diff==0
        if (logger.isDebugEnabled()) {
          logger.debug("level: " + level);
        }
        
        // Default
        field = 0;
        // Every field restarts on each line. A line without a main-language name gets the name "No
        // Name", and translations or keywords never carry over from the line before.
        name        = "No Name";
        nameMLTmp   = new HashMap<String, String>();
        langIndexCatName = 0;
        description = null;
        descriptionMLTmp  = new HashMap<String, String>();
        langIndexCatDesc = 0;
        keywords.clear();
        // With returnDelims set to true, separators come back as tokens, so each '|', '§' or '#'
        // switches the field that the following text fills. Example, with lg = [en, fr] and en as
        // main language: "\tNews | Actualités § Latest # press" gives level 1, name "News", French
        // name "Actualités", description "Latest" and one synonym "press".
        st   = new StringTokenizer(line, IMPORT_EXPORT_NAME_SEPARATOR + IMPORT_EXPORT_DESCRIPTION_SEPARATOR + IMPORT_EXPORT_KEYWORDS_SEPARATOR, true);
        while (st.hasMoreTokens()) {
          token = st.nextToken();
          
          // categoryName separator
          if(token.equals(IMPORT_EXPORT_NAME_SEPARATOR)) {
            field = 0;
            continue;
          }
          // categoryDesc separator
          if(token.equals(IMPORT_EXPORT_DESCRIPTION_SEPARATOR)) {
            field = 1;
            continue;
          }
          // category keywords separator
          if(token.equals(IMPORT_EXPORT_KEYWORDS_SEPARATOR)) {
            field = 2;
            continue;
          }
          token = token.trim(); // Get the currenteVal of the field
          
          switch(field) {
            case 0: // categoryName
              // Each name token takes the next language of lg. The main language fills name; every
              // other language goes to nameML.
              String catLg = langIndexCatName < lg.size() ? lg.get(langIndexCatName) : null; // get corresponding language to read the name of the cat
              if (catLg == null) {
                logger.debug("\tdiscard " + langIndexCatName + " name: \"" + token + "\" (above current number of site languages)");
              } else if (channel.isMainLanguage(catLg)) {
                name = token;
              } else {
                nameMLTmp.put(catLg, token);
              }
              langIndexCatName++;
              break;
            case 1: // categoryDesc
              catLg = langIndexCatDesc < lg.size() ? lg.get(langIndexCatDesc) : null; // get corresponding language to read the description of the cat
              if (catLg == null) {
                logger.debug("\tdiscard " + langIndexCatDesc + " description: \"" + token + "\" (above current number of site languages)");
              } else if (channel.isMainLanguage(catLg)) {
                description = token;
              } else {
                descriptionMLTmp.put(catLg, token);
              }
              langIndexCatDesc++;
              break;
            case 2: // category keywords
              keywords.add(token);
              break;
            default: // discard other fields
          }
        }

        String[]  synonyms = keywords.toArray(new String[keywords.size()]);

        // The lookup is an exact, case-sensitive match on the main-language name among the
        // children already stored under parent. A differently cased name therefore takes the
        // creation path.
        Category checkCat = parent.getChild(name);
        if(checkCat != null) {
          if (logger.isDebugEnabled()) {
            logger.debug(checkCat + " already exists, update other informations if provided");
          }
          // The stored instance, not the update copy, becomes the parent of the lines indented
          // under this one.
          cat = checkCat;
          checkCat = (Category) checkCat.getUpdateInstance();
          // An existing category is changed at once, and only for the fields the line provides.
          // Any given translation replaces the whole nameML or descriptionML map.
          if(Util.notEmpty(nameMLTmp)) {
            checkCat.setNameML(nameMLTmp);
            logger.debug("\t update nameML");
          }
          if(Util.notEmpty(description)) {
            checkCat.setDescription(description);
            logger.debug("\t update description");
          }
          if(Util.notEmpty(descriptionMLTmp)) {
            checkCat.setDescriptionML(descriptionMLTmp);
            logger.debug("\t update descriptionML");
          }
          if(Util.notEmpty(synonyms)) {
            checkCat.setSynonyms(synonyms);
            logger.debug("\t update synonyms");
          }
          // A refused update stops the import. Earlier updates stay saved, and none of the
          // collected new categories is created.
          ControllerStatus contus = checkCat.checkUpdate(member);
          if (contus.hasFailed()) {
            return contus;
          }
          checkCat.performUpdate(member);
        } else {
          cat = new Category();
          cat.setName(name);
          cat.setNameML(nameMLTmp);
          cat.setParent(parent);
          // The line number becomes the custom order, so siblings keep the file order. Gaps left
          // by nested or skipped lines do not matter.
          cat.setOrder(lineNb);
          cat.setChildrenOrder(Category.CUSTOM_ORDER);
          cat.setAuthor(member);
          cat.setDescription(description);
          cat.setDescriptionML(descriptionMLTmp);
          cat.setSynonyms(synonyms);
          // New categories are only collected here and are created after the whole file is read.
          // File order puts parents before their children in the list.
          categoryList.add(cat);          
          if (logger.isDebugEnabled()) {
            logger.debug("Add cat " + cat);
          }
        }
        curLevel = level;
      } // end while (line = br.readLine()
      
    } catch (IOException ioe) {
      ControllerStatus conts = new ControllerStatus();
      conts.setMessage(ioe.getMessage());
      return conts;
    } finally {
      IOUtil.closeQuietly(br);
    }

    // Check and create the new categories
    for (Category cat : categoryList) {
      if (logger.isDebugEnabled()) {
        logger.debug("create cat " + cat + " parent: " + cat.getParent());
      }
      // Each category is checked just before it is created. A refusal therefore leaves the earlier
      // categories of the list created.
      ControllerStatus contus = cat.checkCreate(member);
      if (contus.hasFailed()) {
        return contus;
      }
      cat.performCreate(member);
    }

    return ControllerStatus.OK;
  }

  /*
   * Allows category to export its categories through a public method.
   */
  public String performExport(Member member, String languages) {
    List<String> lg = languages != null ? Util.splitToList(languages, ",") : channel.getLanguageList();
    // The output is the import format. This category itself is written at depth 0, and each level
    // below adds one leading tab.
    String str = exportCat(this, member, lg, 0);
    
    return str;
  }
    
  /*
   * Returns the export of the category and its descendants, indented at depth i.
   */
  private static String exportCat(Category parent, Member member, List<String> lg, int i) {
    StringBuilder sb = new StringBuilder();
    String endLine = System.lineSeparator();
    String defaultLanguage = channel.getLanguage();

    // Add separator
    for (int j=0; j<i; j++) {
      // The depth is written as tabs, one per level, matching getLevel on import.
      sb.append(IMPORT_EXPORT_DEPTH_CHAR);
    }
    // Add category name in different languages
    sb.append(escapeForExport(parent.getName()));
    // The main name comes first. Each non-empty translated name of the other listed languages
    // follows after " | ".
    StringBuilder sbLang = new StringBuilder();
    for(String lang : lg) {
      if(lang.equals(defaultLanguage)) {
        continue;
      }
      String catName = escapeForExport(parent.getName(lang, false));
      if(Util.notEmpty(catName)) {
        sbLang.append(" ").append(IMPORT_EXPORT_NAME_SEPARATOR).append(" ").append(catName);
      }
    }

    if(Util.notEmpty(sbLang.toString())) {
      sb.append(" ").append(sbLang.toString().trim());  
    }
    
    // Add category description in different languages
    String catDesc = escapeForExport(parent.getDescription());
    // Descriptions are written only when the main description exists. Translated descriptions
    // follow, each after " § ".
    if(Util.notEmpty(catDesc)) {
      sb.append(" ").append(IMPORT_EXPORT_DESCRIPTION_SEPARATOR).append(" ").append(catDesc);
      sbLang = new StringBuilder();
      for(String lang : lg) {
        if(lang.equals(defaultLanguage)) {
          continue;
        }
        String catName = escapeForExport(parent.getDescription(lang, false));
        if(Util.notEmpty(catName)) {
          sbLang.append(" ").append(IMPORT_EXPORT_DESCRIPTION_SEPARATOR).append(" ").append(catName);
        }
      }
      
      if(Util.notEmpty(sbLang.toString())) {
        sb.append(" ").append(sbLang.toString().trim());  
      }
    }
    
    // Add categories keywords
    List<String> keywords = Util.getArrayList(parent.getSynonyms());
    if(Util.notEmpty(keywords)) {
      for(String key : keywords) {
        String currentKeyword = escapeForExport(key);
        sb.append(" ").append(IMPORT_EXPORT_KEYWORDS_SEPARATOR).append(" ").append(currentKeyword);              
      }
    }
    
    // Add children categories
    Set<Category> cats = new TreeSet<Category>(parent.getComparator(defaultLanguage));
    Set<Category> childSet = parent.getChildrenSet();
    if (Util.notEmpty(childSet)) {
      cats.addAll(childSet);
    }
    // Children are written in UI order: by custom order or by name, depending on the parent's
    // childrenOrder in the default language.
    for (Iterator<Category> it = cats.iterator(); it.hasNext(); ) {
      Category cat = it.next();
      sb.append(endLine);
      sb.append(exportCat(cat, member, lg, i+1));
    }
    
    return sb.toString();
  }

  private static String escapeForExport(String string) {
    // Pattern.quote is needed because '|' is a regex metacharacter.
    String bar = Pattern.quote(IMPORT_EXPORT_NAME_SEPARATOR);
    String section = Pattern.quote(IMPORT_EXPORT_DESCRIPTION_SEPARATOR);
    String hash = Pattern.quote(IMPORT_EXPORT_KEYWORDS_SEPARATOR);
    String res = Util.getString(string, "");
    // Separators are removed so they cannot be read back as field breaks. A separator with spaces
    // around it collapses to one space. Example: "A | B" becomes "A B", "A|B" becomes "AB", and
    // null becomes "".
    for (String elt : new String[] { bar, section, hash }) {
      res = res.replaceAll(" " + elt + " ", " ").replaceAll(elt + " ", " ").replaceAll(" " + elt, " ").replaceAll(elt, "");
    }
    return res;
  }
  
  /*
   * Exports the children of this category for the "childrenSet" field.
   */
  @Override
  protected void exportXmlRelated(StringBuffer buf, String field, int tab) {
    super.exportXmlRelated(buf, field, tab);
    
    // Children are not a stored field, so the childrenSet relation is written from the index.
    if (field.equals("childrenSet")) {
      String relatedStr = ExportUtil.exportRelated(tab, field, getChildrenSet());
      buf.append(relatedStr);
    }
  }
  
  /**
   * Category Selector based on Member and CategoryFilter.
   * <p>Data are selected if there is not filtered, so fire an inverse of call to
   * {@link CategoryFilter#isFiltered(Category, Member, CategoryFilter)}</p>
   */
  public static class CategoryUsageSelector implements DataSelector {
    private Member loggedMember;
    private CategoryFilter filter;
    
    /**
     * @param _loggedMember member to check usage
     * @param _filter filter to filter categories
     */
    public CategoryUsageSelector(Member _loggedMember, CategoryFilter _filter) {
      loggedMember = _loggedMember;
      filter = _filter;
    }
    
    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Category)) {
        return false;
      }
      Category toTest = (Category) data;
      
      // add inverse. See javadoc
      return !CategoryFilter.isFiltered(toTest, loggedMember, filter);
    }
    
  }

  /*
   * Selects the selectable categories.
   */
  public static class SelectableCategorySelector implements DataSelector {
    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Category)) {
        return false;
      }
      return ((Category) data).isSelectable();
    }
  }
  
  private HashSet<Group> cleanGroupSet(HashSet<Group> groupSet, boolean getOnlyUseGroups) {
    // With the flag off, the stored set itself is returned, or a new empty set when there is none.
    // With it on, a new set keeps only the groups that hold declared read rights.
    if (!getOnlyUseGroups) {
      return groupSet != null ? groupSet : new HashSet<Group>();
    }
    if (groupSet != null) {
      return groupSet.stream().filter(g -> isGroupDeclaredReader(g)).collect(Collectors.toCollection(HashSet::new));
    } else {
      return new HashSet<Group>();
    }
  }
  
  /*
   * Can not use "declaredUser" methods since it not supports "inherit" case
   */
  private boolean isGroupDeclaredReader(Group group) {
    if (group == null) {
      return false;
    }
    // Read rights come from the nearest category, this one or an ancestor, that lists any reader.
    // If none up to the root lists one, nobody counts. A group must be listed directly.
    if (!Util.notEmpty(getAuthorizedGroupSet()) && !Util.notEmpty(getAuthorizedMemberSet())) {
      if (getParent() != null) {
        return getParent().isGroupDeclaredReader(group);
      } else {
        // no declared read rights at the top
        return false;
      }
    }
    return getAuthorizedGroupSet() != null && getAuthorizedGroupSet().contains(group);
  }
  
  private HashSet<Member> cleanMemberSet(HashSet<Member> memberSet, boolean getOnlyUseMembers) {
    if (!getOnlyUseMembers) {
      return memberSet != null ? memberSet : new HashSet<Member>();
    }
    if (memberSet != null) {
      return memberSet.stream().filter(u -> isMemberDeclaredReader(u)).collect(Collectors.toCollection(HashSet::new));
    } else {
      return new HashSet<Member>();
    }
  }
  
  /*
   * Can not use "declaredUser" methods since it not supports "inherit" case
   */
  private boolean isMemberDeclaredReader(Member member) {
    if (member == null) {
      return false;
    }
    // Uses the same inheritance as for groups. A member qualifies if listed or if belonging to one
    // of the listed groups.
    if (!Util.notEmpty(getAuthorizedGroupSet()) && !Util.notEmpty(getAuthorizedMemberSet())) {
      if (getParent() != null) {
        return getParent().isMemberDeclaredReader(member);
      } else {
        // no declared read rights at the top
        return false;
      }
    }
    if (getAuthorizedMemberSet() != null && getAuthorizedMemberSet().contains(member)) {
      return true;
    }
    if (getAuthorizedGroupSet() != null) {
      return member.belongsToGroup(getAuthorizedGroupSet().toArray(new Group[getAuthorizedGroupSet().size()]));
    }
    return false;
  }

}
