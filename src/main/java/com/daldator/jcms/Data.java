package com.daldator.jcms;

import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.caddy.CaddyComparator;
import com.daldator.jcms.comparator.BasicComparator;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.dataicon.DataIconPolicyManager;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.DBDataRevision;
import com.daldator.jcms.db.DBDataRevisionManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.HistorizedDBData;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.extradbdata.ExtraDBDataManager;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.mashup.ExportPolicyManager;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportConstants;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import com.daldator.jcms.portlet.PortalPolicyManager;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.widget.WidgetUtil;
import com.daldator.jstore.BasicStorable;
import com.daldator.jstore.Storable;
import com.daldator.util.DateUtil;
import com.daldator.util.LangProperties;
import com.daldator.util.LangPropertyArgument;
import com.daldator.util.ReverseComparator;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Data is the root of any JCMS object that can be edited or displayed.
 */

public abstract class Data extends BasicStorable implements JcmsConstants, ImportConstants, LangPropertyArgument {

  public static final String REVISION = "$Revision: 135821 $";

  protected static final Channel channel = Channel.getChannel();
  
  private static final Logger logger = Logger.getLogger(Data.class);
  
  public static final String DISPLAY_URL_EXTRA_INFO = "com.daldator.jcms.data.DISPLAY_URL_EXTRA_INFO";
  
  public static final String WRITE_IN_PROGRESS_EXTRA_INFO = "com.daldator.jcms.data.WRITE_IN_PROGRESS_EXTRA_INFO";

  /*
   * **********************************************************************
   * CONSTRUCTOR
   * **********************************************************************
   */
  /**
   * Construct an empty and non valid data.
   */

  public Data() {

  }

  /**
   * Construct a data authored by member.
   * 
   * @param member the member author of this data
   */

  public Data(Member member, DataExtension extension) {
    author = member;
    this.extension = extension;
  }

  /**
   * Construct a data similar to given data.
   * 
   */

  public Data(Data data) {
    super(data);
    author = data.author;
    // Extension and extra data are carried over only for non-DB data, since extra data is not
    // allowed on DBData. These maps, and the import map below, are shared by reference with the
    // source: a change through either instance shows in both.
    if (!isDBData()) {
      this.extension = data.extension;
      this.extraDataMap = data.extraDataMap;
    }
    this.importMap = data.importMap;
    this.rowId = data.rowId;
    
  }

  // END CONSTRUCT

  /*
   * **********************************************************************
   * GETTER / UTILS
   * **********************************************************************
   */

  /**
   * Returns a textual representation of this object, used to identify it
   * in the user interface.
   * 
   */
  public String getDataName(String lang) {
    return Util.getString(toFullString(), "");
  }
  
  /**
   * When a data is used as a message argument, it is rendered by its data name.
   */
  @Override
  public String getLangPropertyValue(String lang) {
    return getDataName(lang);
  }

  /**
   * Subclass should overide this method to return the name of the image
   * file displayed for this data.
   *
   * @return image name, empty by default
   */
  
  public String getDataImage() {
    return "";
  }

  /**
   * Subclass can overide this method to return the name of the image
   * file displayed for this data.
   *
   * @return image name, by default the result of {@link #getDataImage()}
   */
  public String getDataImage(String lang, boolean defaultImage) {
    return getDataImage();
  }
  

  public String getDataImage(String lang) {
    return getDataImage(lang, true);
  }

  public String getGenericThumbnail() {
    return getGenericThumbnail(null);
  }

  /**
   * Return the thumbnail used for current data
   * 
   * @param defaultValue - used when no "types.{type}.thumb" property is defined,
   * before falling back on the "types.unknown.thumb" property
   * @return : The URL used to display the thumbnail
   */
  public String getGenericThumbnail(String defaultValue) {
    // Lookup order: "types.<ShortClassName>.thumb", then defaultValue, then "types.unknown.thumb".
    // For example, class Article reads "types.Article.thumb".
    String value = channel.getProperty("types." + Util.getClassShortName(this) + ".thumb", null);
    if(value != null) {
      return value;
    }
    if (defaultValue != null) {
      return defaultValue;
    }
    return channel.getProperty("types.unknown.thumb");
  }
  
  /**
   * Returns the row id for database data, the full string otherwise.
   */
  @Override
  public String toString() {
    // DB data prints only its row id, which is "null" before the first save.
    if(isDBData()) {
      return String.valueOf(getRowId());
    }
    return toFullString();
  }

  public String toFullString() {
    return "[class: " + getClass().getName() + "] " + "[id: " + id + "] "
      + "[author: " + (author == null ? "null" : author.getName()) + "] ";
  }

  public String toCSV(String lang) {
    StringBuilder sb = new StringBuilder();

    // The column order must match getCSVHeader: cdate, mdate, author, author id, id.
    sb.append(JcmsUtil.convertToCSV(lang, cdate)).append(';').
       append(JcmsUtil.convertToCSV(lang, mdate)).append(';').
       append(JcmsUtil.convertToCSV(lang, author, false)).append(';').
       append(JcmsUtil.convertToCSV(lang, author, true)).append(';').
       append(JcmsUtil.convertToCSV(lang,id))
       ;
       
    return sb.toString();
  }

  public static String getCSVHeader(String lang) {
    final char c = 34; // Quote
    // Five double-quoted labels separated by ';', one for each toCSV column.
    return               c + JcmsUtil.glp(lang,"ui.com.lbl.cdate") + c + ';' +
                         c + JcmsUtil.glp(lang,"ui.com.lbl.mdate") + c + ';' +
                         c + JcmsUtil.glp(lang,"ui.com.lbl.author") + c + ';' +
                         c + JcmsUtil.glp(lang,"ui.com.lbl.author") + "-" + JcmsUtil.glp(lang,"ui.com.lbl.id") + c + ';' +
                         c + JcmsUtil.glp(lang,"ui.com.lbl.id") + c
                         ;
  }

  // ************************* //
  // INDEX MANAGER INTERFACE
  // ************************* //

  /**
   * Updates a TreeSet's index data member. This method should not be called
   * by users.
   * 
   * @param tag the data member name 
   * @param o   the object to be added or removed
   * @param add true if o should be added, false if it should be removed
   */
  protected synchronized void updateIndexTreeSet(String tag,
                                                 Object o,
                                                 boolean add) {
    // The field is looked up on the runtime class only, so the index member must be declared
    // there. Any reflection failure is logged as a warning and the index is left as it was.
    try {
      Field field = this.getClass().getDeclaredField(tag);
      TreeSet  ts  = (TreeSet)field.get(this);
      TreeSet  tmp = ts;

      // Once the channel is available, the set is copied, changed, then swapped into the field.
      // Code already iterating the old set keeps an unchanged snapshot. Before that point the set
      // is edited in place and the field is not reassigned.
      if(channel.isAvailable()) {
        tmp = new TreeSet(ts);
      }

      if (add) {
        tmp.add(o);
      }
      else {
        tmp.remove(o);
      }
      
      // Replace the field only when a copy has been made
      if (ts != tmp) {
        field.set(this,tmp);
      }
    }
    catch(Exception e) {
      logger.warn("An exception occured while " + (add ? "adding" : "removing") + " '" + o + "' in index '" + tag + "' for " + Util.getClassShortName(this) + " '" + this + "'" , e);
    }

  }
  
  /**
   * Returns the TreeSet associated to current data where elements are
   * linked by this data thanks to the INDEX feature defined in JCMS.
   * 
   * @param clazz the links type defined with this clazz will be considered
   */
  public <T> TreeSet<T> getLinkIndexedDataSet(Class<T> clazz) {
    return channel.getLinkIndexedDataSet(this, clazz);  
  }
  
  /**
   * Returns the TreeSet associated to current data where elements are
   * linked by this data thanks to the INDEX feature defined in JCMS.
   */
  public <T> TreeSet<T> getLinkIndexedDataSet(Class<T> clazz, String field) {
    return channel.getLinkIndexedDataSet(this, clazz, field);  
  }

  /**
   * Returns the number of links to this data.
   * 
   * @return number of links, 0 otherwise.
   */
  public int getLinkCount() {
    return channel.getLinkCount(this);  
  }
  
  /**
   * Returns all Data linking on current Data via Index field.
   * 
   * @return a non null Set of Referrer Data.
   */
  public Set getReferrerSet() {     
    // Only the classes of the referrer map are used. Referrers are gathered per class, and the
    // HashSet drops a data found under several classes. The result is never null.
    Map  m = channel.getLinkIndexManager().getReferrerMap(this);
    Set result = new HashSet();
    if(m != null) {
      for(Iterator it1 = m.keySet().iterator(); it1.hasNext();) {
        Class  c  = (Class) it1.next();

        for(Iterator it2 = getLinkIndexedDataSet(c).iterator(); it2.hasNext();) {
          Data d = (Data) it2.next();
          result.add(d);
        }
      }
    }
    return result;
  }

  /**
   * Returns a TreeSet of Data whose type is instance of <em>clazz</em> which finishes
   * on current Data after recurrent travel on referrers.
   * 
   * @param clazz the selected Class
   * @return a non null Set of Data
   */

  public TreeSet getAllReferrerSet(Class clazz) {
    TreeSet res = new TreeSet();
    // A null class gives an empty set instead of an error.
    if (clazz == null) {
      return res;
    }
    getAllReferrerSetVisitor(this, clazz, res, new TreeSet());
    return res;
  }
  
  public TreeSet getAllReferrerSet() {
  	return getAllReferrerSet(Data.class);
  }

  void getAllReferrerSetVisitor(Data current, Class<Data> clazz, TreeSet<Data> res, TreeSet<Data> done) {
    // The start data is marked first, so it can never appear in its own result. The done set also
    // ends cycles such as A referring to B and B to A.
    done.add(current);
    Set referrers = current.getLinkIndexedDataSet(Data.class);
    for(Iterator it = referrers.iterator(); it.hasNext(); ) {
      Data referrer = (Data) it.next();
      // Avoid recursion Loop
      if (!done.contains(referrer)) {
        // The class only filters what is added. Referrers of other types are still walked, so
        // their own referrers are reached.
        if(clazz.isAssignableFrom(referrer.getClass())) {
          res.add(referrer);
        }
        getAllReferrerSetVisitor(referrer, clazz, res, done);
      }
    }
  }

  // ************************* //
  // END INTERFACE FOR INDEX
  // ************************* //

  // ************************* //
  // Export XML INTERFACE
  // ************************* //

  public void fillExportXmlFieldAttributes(StringBuffer sb) {
    sb.append(" id='").append(getId()).append("'");
    sb.append(" class='").append(this.getClass().getName()).append("'");
  }

  /**
   * Return the data value of in xml export (without entities)
   * 
   * @return the normalized data name
   */
  public String getExportXmlDataValue() {
    return XmlUtil.normalize(getDataName(channel.getLanguage()));
  }

  /**
   * Imports the field data from XML
   */
  public void importXml(Element element, ImportOptions opt) {
    try {
      // Self import takes the author from the element. Otherwise the remote id, mdate, display url
      // and author login go into the import map, and the local author comes from the options.
      if(opt.isSelfImport()) {
        setAuthor(ImportUtil.parseSelfFieldData(element, "author", Member.class));
      }
      else {
        setImportId(element.getAttributeValue("id"));

        setImportMdate(DateUtil.parseW3cDate(ImportUtil.parseFieldText(element, "mdate")));
        setImportDisplayUrl(element.getAttributeValue("url"));

        setImportAuthor(ImportUtil.parseFieldMemberLogin(element, "author"));
        setAuthor(opt.getImportAuthor());
      }
      // Runs in both modes. importXmlReferences runs it again in the second pass, once every
      // object exists.
      importXmlFieldsWithReferences(element, opt);
    }
    catch (Exception e) {
      // Any failure is only logged, which can leave the data partly filled.
      logger.error("An error occured while importing XML " + element, e);
    }
  }

  /**
   * Imports link data from XML. Fields must have been created and imported
   * before referenced elements. This is done by calling this method in a
   * second pass through the import file after import has been completed for
   * all the objects.
   * 
   */
  public void importXmlReferences(Element elt, ImportOptions opt) {
    importXmlFieldsWithReferences(elt, opt);
  }

  protected void importXmlFieldsWithReferences(Element elt, ImportOptions opt) {
    // Nothing to do
  }

  /**
   * Imports the files attached to this data
   */
  public void importXmlFiles(Map zipFiles, ImportOptions opt) {
    // Nothing to do
  }

  public String exportXml() {
    return exportXml((String[]) null);
  }

  /**
   * main Export operation mapped into the root tags 'data'
   * 
   * @param relatedfields String nested list of fields or extradata to export
   * 
   * @return the result of the export
   */
  public String exportXml(String[] relatedfields) {
    return exportXml(new StringBuffer(1024), relatedfields).toString();
  }

  /**
   * Export Data as Xml.
   * 
   * @param buffer the buffer where export will be appended
   * @param relatedfields String nested list of fields or extradata to export
   * 
   * @return the buffer
   */
  public StringBuffer exportXml(StringBuffer buffer, String[] relatedfields) {
    exportXml(buffer, relatedfields, 0);
    return buffer;
  }

  public StringBuffer exportXml(StringBuffer buffer,
                                String[] relatedFields,
                                int level) {
  
    String sindent = ExportUtil.getIndent(level);
    // The url attribute is absolute: the channel URL followed by the display URL.
    String url  = channel.getUrl() + getDisplayUrl(channel.getLocale());

    buffer.append(sindent).append("<data").
      append(" class='").append(getClass().getName()).append("'").
      append(" id='").append(id).append("'").
      append(" url='").append(url).append("'").
      append(">\n");

    exportXmlField(buffer, level + 1);
    // Related fields are written only when some are given.
    if(Util.notEmpty(relatedFields)) {
      exportXmlRelated(buffer, relatedFields, level + 1);
    }
    
    buffer.append(sindent + "</data>\n");
    return buffer;
  }

  // ------------------
  // Field / Related
  // ------------------

  /**
   * Export field handled by JCMS core
   * 
   */
  public void exportXmlField(StringBuffer buffer, int level) {
    buffer.append(ExportUtil.exportField(level, "author", this.getAuthor())).
           append(ExportUtil.exportField(level, "opAuthor", this.getOpAuthor())).
           append(ExportUtil.exportField(level, "cdate", this.cdate      )).
           append(ExportUtil.exportField(level, "mdate", this.mdate      ));
  }

  // ------------------
  
  /**
   * Export relations
   */
  public void exportXmlRelated(StringBuffer buffer, String[] fields, int level) {
    for(int i = 0; i < fields.length; i++) {
      String fld = fields[i];
      if(Util.notEmpty(fld)) {
        exportXmlRelated(buffer, fld, level);
      }
    }
  }

  /**
   * export a given "relationship", could be extraData or java field of accessor
   * 
   * @param buffer
   * @param field
   * @param level
   */
  protected void exportXmlRelated(StringBuffer buffer, String field, int level) {
    // The export policy manager sees every field first. Dispatch then goes by name or prefix. For
    // example, "extraData.color" exports extra data "color". Strong lock fields are written only
    // while a strong lock exists, and unknown names add nothing.
    ExportPolicyManager.getInstance().processDataXmlRelatedExport(this, buffer, field);
    
    if(field.startsWith("extraData.")) {
      buffer.append(ExportUtil.exportRelated(level, field, getExtraData(field.substring("extraData.".length()))));
    }
    else if(field.startsWith("extraDBData.")) {
      buffer.append(ExportUtil.exportRelated(level, field, getExtraDBData(field.substring("extraDBData.".length()))));
    }
    else if ("allExtraData".equals(field)) {
      getRelatedAllExtraData(buffer, level);
    }
    else if(field.startsWith("extraInfo.")) {
      buffer.append(ExportUtil.exportRelated(level, field, getExtraInfo(field.substring("extraInfo.".length()))));
    }
    else if (field.equals("dataImage")) {
      buffer.append(ExportUtil.exportRelated(level, field, getDataImage()));
    }
    else if(field.equals("linkCount")) {
      buffer.append(ExportUtil.exportRelated(level, field, Integer.valueOf(getLinkCount())));
    } 
  else if(field.equals("isLocked")) {
    buffer.append(ExportUtil.exportRelated(level, field, Boolean.valueOf(isLocked())));
  } else if(field.equals("lockMember")) {
    buffer.append(ExportUtil.exportRelated(level, field, getLockMember()));
  } else if(field.equals("lockDate")) {
    buffer.append(ExportUtil.exportRelated(level, field, getLockDate()));
  }
    else if (field.equals("isStrongLocked")) {
      buffer.append(ExportUtil.exportRelated(level, field, Boolean.valueOf(isStrongLocked())));
    }
    else if (field.equals("strongLockMember") && Util.notEmpty(getStrongLock())) {
      buffer.append(ExportUtil.exportRelated(level, field, getStrongLock().getAuthor()));
    }
    else if (field.equals("strongLockDate") && Util.notEmpty(getStrongLock())) {
      buffer.append(ExportUtil.exportRelated(level, field, getStrongLock().getCdate()));
    }
    else if (field.equals("strongLockContext") && Util.notEmpty(getStrongLock())) {
      buffer.append(ExportUtil.exportRelated(level, field, getStrongLock().getContext()));
      buffer.
        append(ExportUtil.exportRelated(level, "strongLockContextData", getStrongLock().getContextData()));
    }
    else if (field.equals("virtualID")) {
      buffer.append(ExportUtil.exportRelated(level, field, getVirtualIDSet()));
    }
    // all linked referrer
    else if(field.equals("allReferrerSet")) {
      buffer.append(ExportUtil.exportRelated(level, field, this.getAllReferrerSet()));
    } 
    else if(field.startsWith("allReferrerSet.")) {
      // An unknown class name is skipped silently and nothing is written for this field.
      String clazz = field.substring("allReferrerSet.".length());
      try {
        buffer.append(ExportUtil.exportRelated(level, field, getAllReferrerSet(channel.getClass(clazz))));
      }
      catch (ClassNotFoundException e) {
        // Nothing
      }
    }    
    else if(field.startsWith("linkIndexedDataSet.Class.")) {
      String clazzName = field.substring("linkIndexedDataSet.Class.".length());
      try {
        buffer.append(ExportUtil.exportRelated(level, field, getLinkIndexedDataSet(channel.getClass(clazzName))));
      }
      catch (ClassNotFoundException e) {
        // Nothing
      }
    }
    else if(field.startsWith("linkIndexedDataSet.ClassField.")) {
      String clazzField = field.substring("linkIndexedDataSet.ClassField.".length());
      String fieldName = clazzField.substring(clazzField.lastIndexOf('.') + 1);
      String clazzName = clazzField.substring(0,clazzField.lastIndexOf('.'));
      try {
        buffer.append(ExportUtil.exportRelated(level, field, getLinkIndexedDataSet(channel.getClass(clazzName), fieldName)));
      }
      catch (ClassNotFoundException e) {
        // Nothing
      }
    }
  }

  /**
   * For DB data, only extra DB data is exported, since extra data throws for DBData. When both
   * exist, the extra DB value wins on a shared key, and it is merged into a copy.
   */
  private void getRelatedAllExtraData(StringBuffer buffer, int level) {
    Map extraDBDataMap = getExtraDBDataMap();
    
    Map extraDataMap = null;
    if(!isDBData()) {
      extraDataMap = getExtraDataMap();
    } 
    
    if(extraDataMap != null) {
      if(extraDBDataMap != null) {
        // Merge into a copy so that the data's own extraDataMap is left untouched
        extraDataMap = new HashMap(extraDataMap);
        extraDataMap.putAll(extraDBDataMap);
      }
    } else if(extraDBDataMap != null) {
      extraDataMap = new HashMap(extraDBDataMap);
    }
    
    if(extraDataMap == null || Util.isEmpty(extraDataMap)) return;
    
    Set keySet = extraDataMap.entrySet();
    for (Iterator it = keySet.iterator(); it.hasNext();) {
      Map.Entry element = (Map.Entry) it.next();
      String key = (String) element.getKey();
      Object value = element.getValue();
      buffer.append(ExportUtil.exportRelated(level, key, value));
    }
  }

  /*
   * ***************************************************************** *
   * IMPORT TOOL KIT * *****************************************************************
   */
  /*
   * Information about the import of this data: import id, dates, batch
   * name, update flag, signature, source, remote author and display url.
   */

  /**
   * Returns true if this instance has been imported, false otherwise.
   */

  public boolean isImported() {
    // Only data with a non-empty import id counts as imported.
    return Util.notEmpty(getImportId());
  }

  @Override
  public void setMdate(Date newmdate) {
    // The first mdate set after markNewImport also becomes the import date. The flag is then
    // dropped, so later modifications leave the import date alone. This applies only to data with
    // an import id.
    super.setMdate(newmdate);
    if (isImported() && isNewImport) {
      setImportDate(newmdate);
      isNewImport = false;
    }
  }
  
  public void markNewImport() {
  	isNewImport = true;
  }
  
  public void unmarkNewImport() {
  	isNewImport = false;
  }

  /**
   * Transient, so the new-import mark lasts only for this instance's lifetime.
   */
  private transient boolean isNewImport;

  private transient Long rowId;
  
  protected HashMap<String,Object> importMap;

  public HashMap<String,Object> getImportMap() {
    return importMap;
  }
  
  public void setImportMap(HashMap<String,Object> hash) {
    importMap = hash;
  }
  
  private static String IMPORT_ID = "id";
  private static String IMPORT_DATE = "date";
  private static String IMPORT_MDATE = "mdate";
  private static String IMPORT_BATCH = "batch";
  private static String IMPORT_UPDATED = "updated";
  private static String IMPORT_SIGNATURE = "signature";
  private static String IMPORT_SOURCE = "source";
  private static String IMPORT_SOURCE_URL = "sourceUrl";
  private static String IMPORT_AUTHOR = "author";
  private static String IMPORT_DISPLAY_URL = "url";

  public String getImportId() {
    // Every import getter returns null (false for isImportUpdated) while no import map exists. The
    // setters create the map on first use.
    if(importMap == null) return null;
    return (String) importMap.get(IMPORT_ID);
  }
  
  public void setImportId(String id) {
    if(importMap == null) importMap = new HashMap<String,Object>();
    importMap.put(IMPORT_ID, id);
  }

  public Date getImportDate() {
    if(importMap == null) return null;
    return (Date) importMap.get(IMPORT_DATE);
  }

  public void setImportDate(Date value) {
    if(importMap == null) importMap = new HashMap<String,Object>();
    importMap.put(IMPORT_DATE, value);
  }

  public Date getImportMdate() {
    if(importMap == null) return null;
    return (Date) importMap.get(IMPORT_MDATE);
  }

  public void setImportMdate(Date value) {
    if(importMap == null) importMap = new HashMap<String,Object>();
    importMap.put(IMPORT_MDATE, value);
  }

  public String getImportBatch() {
    if(importMap == null) return null;
    return (String) importMap.get(IMPORT_BATCH);
  }

  public void setImportBatch(String value) {
    if(importMap == null) importMap = new HashMap<String,Object>();
    importMap.put(IMPORT_BATCH, value);
  }

  public boolean isImportUpdated() {
    if(importMap == null) return false;
    // Only the Boolean.TRUE instance counts. A boolean stored by setImportUpdated is autoboxed to
    // that cached instance.
    return importMap.get(IMPORT_UPDATED) == Boolean.TRUE;    
  }

  public void setImportUpdated(boolean value) {
    if(importMap == null) importMap = new HashMap<String,Object>();
    importMap.put(IMPORT_UPDATED, value);
  }

  public String getImportSignature() {
    if(importMap == null) return null;
    return (String) importMap.get(IMPORT_SIGNATURE);
  }

  public void setImportSignature(String value) {
    if(importMap == null) importMap = new HashMap<String,Object>();
    importMap.put(IMPORT_SIGNATURE, value);
  }

  public String getImportSource() {
    if(importMap == null) return null;
    return (String) importMap.get(IMPORT_SOURCE);
  }

  public void setImportSource(String value) {
    if(importMap == null) importMap = new HashMap<String,Object>();
    importMap.put(IMPORT_SOURCE, value);
  }

  /**
   * An URL field which identifies the source of the data.
   */
  public String getImportSourceUrl() {
    if(importMap == null) return null;
    return (String) importMap.get(IMPORT_SOURCE_URL);
  }

  /**
   * Set the source URL
   * 
   * @param value the source URL
   */
  public void setImportSourceUrl(String value) {
    if(importMap == null) importMap = new HashMap<String,Object>();
    importMap.put(IMPORT_SOURCE_URL, value);
  }

  /**
   * Return the remote importAuthor (login)
   */
  public String getImportAuthor() {
    if(importMap == null) return null;
    return (String) importMap.get(IMPORT_AUTHOR);
  }
  
  /**
   * Set the remote importAuthor login
   */
  public void setImportAuthor(String value) {
    if(importMap == null) importMap = new HashMap<String,Object>();
    importMap.put(IMPORT_AUTHOR, value);
  }

  /**
   * Return the remote url() field export value
   */
  public String getImportDisplayUrl() {
    if(importMap == null) return null;
    return (String) importMap.get(IMPORT_DISPLAY_URL);
  }
  
  /**
   * Set the remote url() field export value
   */
  public void setImportDisplayUrl(String value) {
    if(importMap == null) importMap = new HashMap<String,Object>();
    importMap.put(IMPORT_DISPLAY_URL, value);
  }
  
  public String getImportUrl() {
    String importId = getImportId();
    if (Util.isEmpty(importId)) {
      return null;
    }
    
    String sourceUrl = getImportSourceUrl();
    if (Util.isEmpty(sourceUrl)) {
      return null;
    }

    // The source URL is joined without a separator, so it must end with '/'. For example, a source
    // URL ending in "jcms/" with id c_5 gives "jcms/admin/exportXml.jsp?id=c_5". Null if either
    // part is empty.
    return sourceUrl + "admin/exportXml.jsp?id=" + importId;
  }

  // end of IMPORT TOOL KIT

  /*
   * ***************************************************************** *
   * DATA AUTHOR AND OP AUTHOR
   * ***************************************************************** 
   */

  /**
   * The data's Author
   * 
   */

  protected Member author;
  protected String authorDBID;

  /**
   * Returns object author.
   */
  public Member getAuthor () {
    return getAuthor(true);
  }
  /**
   * The author is held either as a Member reference or, for DB members, as authorDBID alone. With
   * fetchInDB false, an author held only by DB id reads as null and no member lookup is made.
   */
  public Member getAuthor (boolean fetchInDB) {
    if (author == null) {
      if (fetchInDB && Util.notEmpty(this.authorDBID)) {
       return channel.getMember(authorDBID); 
      } else {
        return null;
      }
    }
    return author;
  }

  /**
   * Set object author.
   * 
   * @param newAuthor object author.
   */
  public void setAuthor(Member newAuthor) {
    // A DB member is kept only by its id, and setAuthorDBID drops the reference. Any other member
    // is kept as a reference and the raw authorId is cleared.
    if (newAuthor instanceof DBData) {
      setAuthorDBID(newAuthor.getId());
    }else {
      authorId = null;
      this.author = newAuthor;
    }
    
  }
  
  public String getAuthorDBID () {
    return authorDBID;
  }
  public void setAuthorDBID(String authorDBID) {
    this.authorDBID = authorDBID;
    // An empty DB id leaves the current author reference untouched.
    if(Util.notEmpty(this.authorDBID)) {
      author = null;
    }
  }

  /**
   * The data's OpAuthor
   * 
   */

  protected Member opAuthor;
  protected Member opDelegate;
  protected DataExtension extension;
  protected HashMap<String,String> extraDataMap;


  /**
   * Returns object last opAuthor.
   */
  public Member getOpAuthor () {
    // For historized DB data without an op author, the author of the last entry in the revision
    // list is returned. The revisions are looked up on each call.
    if ((opAuthor == null) && this instanceof HistorizedDBData) {
      DBDataRevision dbDataRevision = (DBDataRevision) Util.getLast(DBDataRevisionManager.getInstance().getRevisionList(this));
      if (dbDataRevision != null) {
        return dbDataRevision.getRevAuthor();
      }
    }
    return opAuthor;
  }

  /**
   * Set object opAuthor.
   * 
   * @param newOpAuthor object opAuthor.
   */
  public void setOpAuthor(Member newOpAuthor) {
    this.opAuthor = newOpAuthor;
  }

  private transient String authorId;

  /**
   * The DB id comes first, then the reference's id. When no member was found, the raw id given to
   * setAuthorId is returned.
   */
  public String getAuthorId () {
    if(Util.notEmpty(authorDBID)) {
      return authorDBID;
    } 
    if(author == null) {
      return authorId;
    }
    return author.getId();
  }

  public void setAuthorId (String id) {
    authorId = id;
    this.author = channel.getMember(id); // May return null !!!
    
    // The default author is used only when the id given is null. An unknown non-null id leaves the
    // author null but keeps the id, so getAuthorId still returns it.
    if(this.author == null && authorId == null) {
      this.author = channel.getMember(channel.getProperty("channel.default-author"));
    }
    
    if(logger.isDebugEnabled() && author == null && Util.notEmpty(id)) {
      logger.debug("setAuthorId: no member found with id '" + id + "' for "+ JcmsUtil.dataToString(this));
    }
  }
  
  /**
   * True if this data is a database data, i.e. implementing DBData
   */
  public boolean isDBData() {
    return this instanceof DBData;
  }
  
  /**
   * If true : object has been saved to database or fetched from database
   * @see {@link Data#isPersisted()}
   */
  public boolean isInDatabase() {
    // True once a row id has been assigned, by a save or a fetch.
    return rowId != null;
  }

  /**
   * If true this data is either stored in normal "jstore" file or saved to database
   * @see {@link Data#isInDatabase()}
   * @see {@link Data#isStored()}
   */
  public boolean isPersisted() {
    return isStored() || isInDatabase();
  }
  
  // Keep the extra info map attached to this data across the id change
  @Override
  public void setId(String id) {
    // Extra info is detached before the id changes and reattached afterwards, so it is not lost
    // across the id change.
    Map extraInfo = DataIndexManager.getInstance().removeExtraInfoMap(this);
    super.setId(id);
    DataIndexManager.getInstance().setExtraInfoMap(this, extraInfo);
  }


  /*
   * ----------------------------------------------------------------------
   * DataSelectors
   * ----------------------------------------------------------------------
   */

  public Date getDate(String type) {
    return getDate(type,null);
  }

  /**
   * Gets the date corresponding to the provided <code>dateType</code>.
   * 
   *         <p>
   *         <b>mdate</b> returns the modification date, <b>date</b> and <b>cdate</b>
   *         return the creation date (case insensitive). The default date is
   *         returned if the type is empty or unknown, or if the date is null.
   *         
   * @param dateType
   * @param defaultDate
   * @return
   */
  public Date getDate(String dateType, Date defaultDate) {
    // The type is case-insensitive. An empty or unknown type, or a missing date, gives the
    // default. For example, getDate("MDATE", d) returns mdate if it is set, else d.
    if(Util.isEmpty(dateType)) {
      return defaultDate;
    }

    Date result = null;
    
    if (dateType.equalsIgnoreCase("mdate")) {
      result = getMdate();
    }

    if (dateType.equalsIgnoreCase("date") || 
        dateType.equalsIgnoreCase("cdate")) {
      result = getCdate();
    }    

    if(result != null) {
      return result;
    }
    
    return defaultDate;
  }
  
  /**
   * Returns a cdate selector suitable to be declared in a DataSelection.
   * @param begin lower Date boundary
   * @param end upper Date boundary
   * @return a new DataSelector
   */
  
  public static CdateSelector getCdateSelector(Date begin, Date end) {
    return new CdateSelector(begin,end);
  }

  /**
   * Returns a mdate selector suitable to be declared in a DataSelection.
   * @param begin lower Date boundary
   * @param end upper Date boundary
   * @return a new DataSelector
   */
  
  public static MdateSelector getMdateSelector(Date begin, Date end) {
    return new MdateSelector(begin,end);
  }
  
  /**
   * Returns a date selector suitable to be declared in a DataSelection.
   * The selection is done from date whose type is <code>type</code>.
   * One of the following alias types can be used :
   * <ul>
   *   <li>null, 'date' or 'cdate' : will build a CdateSelector</li>
   *   <li>'mdate' : will build a MdateSelector</li>
   *   <li>None of the above cases: null will be returned</li>
   * </ul>
   * 
   * @param type the date type (cdate or mdate)
   * @param begin lower Date boundary
   * @param end upper Date boundary
   * @return a new DataSelector
   */
  
  public static DataSelector getDateSelector(String type, Date begin, Date end) {
    DataSelector selector = null;
    // A null type builds a cdate selector. An unknown non-null type returns null.
    if(type == null || type.equalsIgnoreCase("date") || type.equalsIgnoreCase("cdate")) {
      selector = getCdateSelector(begin,end);
    } else if(type.equalsIgnoreCase("mdate")) {
      selector = getMdateSelector(begin, end);
    }
    return selector;
  }

  public static DataSelector getImportSelector() {
    return new ImportSelector();
  }

  public static DataSelector getDeletableSelector(Member opAuthor) {
    return new DeletableSelector(opAuthor);
  }

  public static DataSelector getAuthorSelector(Member author) {
    return new AuthorSelector(author);
  }
  
  /* DEFAULT DATA SELECTORS */

  /**
   * Selects data whose cdate is between two dates (inclusive).
   */
  public static class CdateSelector implements DataSelector {
    Date begin;
    Date end;

    public CdateSelector(Date begin, Date end) {
      this.begin = begin;
      this.end = end;
    }

    public boolean isSelected(Data data) {
      Date cdate = data.getCdate();
      if (cdate == null) {
        return false;
      }
      // Both bounds are inclusive and must not be null, since Date.before and Date.after throw
      // NullPointerException on null. Data without a cdate is never selected.
      return !cdate.before(begin) && !cdate.after(end);
    }
  }

  /**
   * Selects data whose mdate is between two dates (inclusive).
   */
  public static class MdateSelector implements DataSelector {
    Date begin;
    Date end;

    public MdateSelector(Date begin, Date end) {
      this.begin = begin;
      this.end = end;
    }

    public boolean isSelected(Data data) {
      Date mdate = data.getMdate();
      if (mdate == null) {
        return false;
      }
      // Same rules as CdateSelector, applied to mdate.
      return !mdate.before(begin) && !mdate.after(end);
    }
  }

  /**
   * Selector for imported data
   */
  public static class ImportSelector implements DataSelector {
    public boolean isSelected(Data d) {
      return d.isImported();
    }
  }

  /**
   * The Selector class used by the getDeletableSelector method
   * which selects objects that can be deleted by the given
   * operation author.
   */

  public static class DeletableSelector implements DataSelector {
    Member opAuthor = null;

    public DeletableSelector(Member opAuthor)
    {
      this.opAuthor = opAuthor;
    }

    public boolean isSelected (Data dataObject) {      
      // Runs the full checkDelete, controllers included, with a fresh default context for each
      // candidate.
      ControllerStatus status = dataObject.checkDelete(this.opAuthor);
      return status.isOK();
    }
  }

  /**
   * The Selector class used by the getAuthorSelector method which
   * selects objects by author. This Selector might be useful also
   * to select objects whose author is null (although it should
   * not occur).
   */

  public static class AuthorSelector implements DataSelector {
    Member author = null;

    public AuthorSelector(Member author) {
      this.author = author;
    }

    public boolean isSelected (Data dataObject) {
      // A null selector author also selects data that has no author.
      return JcmsUtil.isSameId(dataObject.getAuthor(), this.author) ||
             (this.author==null && dataObject.getAuthor()==null);
    }
  }
  
  public static DataSelector getStrongLockSelector() {
    return new StrongLockSelector();
  }
  
  /**
   * Filter locked Data
   */
  public static class StrongLockSelector implements DataSelector {
    
    public boolean isSelected(Data data) {
      return data.isStrongLocked();
    }
    
  }

  /*
   * ----------------------------------------------------------------------
   * Comparator retrievers
   * ----------------------------------------------------------------------
   */

  /**
   * Returns a comparator respecting the caddy order.
   */
  public static <T extends Data> Comparator<T> getCaddyComparator() {
    return new CaddyComparator<T>();
  }

  /**
   * Compares data by author using the given member comparator.
   * If the authors are the same in two data, cdate will be used to compare.
   */
  public static class AuthorComparator<T extends Data> extends BasicStorable.CdateComparator<T>{
    Comparator<Member> memberComparator;

    public AuthorComparator() {
      this(Member.getNameComparator());
    }

    public AuthorComparator(Comparator<Member> comparator) {
      this.memberComparator = comparator;
    }

    public int compare(T o1, T o2) {
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }

      if (o2 == null) {
        return 1;
      }

      Member a1 = o1.getAuthor();
      Member a2 = o2.getAuthor();
      // Authors may be null, so the member comparator must accept null. Equal authors fall back to
      // cdate order. Null data sorts first.
      int diff = memberComparator.compare(a1, a2);
      if (diff != 0) {
        return diff;
      }

      return super.compare(o1, o2);
    }

  }
  
  /**
   * Returns a comparator on the author of the data.
   * If the authors are the same in two data, cdate will be used to compare. 
   */
  public static <T extends Data> Comparator<T> getAuthorComparator(Comparator<Member> c) {
    return new AuthorComparator<T>(c);
  }
  
  public static class OpAuthorComparator<T extends Data> extends BasicStorable.CdateComparator<T>{
    Comparator<Member> memberComparator;

    public OpAuthorComparator() {
      this(Member.getNameComparator());
    }

    public OpAuthorComparator(Comparator<Member> comparator) {
      this.memberComparator = comparator;
    }

    public int compare(T o1, T o2) {
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }

      if (o2 == null) {
        return 1;
      }

      Member a1 = o1.getOpAuthor();
      Member a2 = o2.getOpAuthor();
      int diff = memberComparator.compare(a1, a2);
      if (diff != 0) {
        return diff;
      }

      return super.compare(o1, o2);
    }

  }

  public static <T extends Data> Comparator<T> getOpAuthorComparator(Comparator<Member> c) {
    return new OpAuthorComparator<T>(c);
  }

  /**
   * Compares data by data name in the given language.
   * @see #getDataNameComparator(String)
   */
  public static class DataNameComparator<T extends Data> extends BasicComparator<T> {

    protected String lang;

    public DataNameComparator() {
      this.lang = language;
    }

    public DataNameComparator(String lg) {
      this.lang = lg;
    }

    public int compare(T o1, T o2) {
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }
      if (o2 == null) {
        return 1;
      }

      // Equal names fall back to BasicComparator's order.
      int diff = compareString(o1.getDataName(lang), o2.getDataName(lang));

      if (diff != 0) {
        return diff;
      }

      return super.compare(o1, o2);
    }
  }

  /**
   * May be used in TreeSet for <code>Comparator<Data></code>
   * Strict comparison based on row id 
   */
  public static class RowIdComparator<T extends Data> implements Comparator<T>{

    public int compare(T o1, T o2) {
      // Null data and data with no row id sort first. Two data without a row id compare equal, so
      // a TreeSet using this comparator keeps only one of them.
      if(o1==null) return o2==null?0:-1;
      if(o2==null) return 1;
      
      Long l1 = o1.getRowId();
      Long l2 = o2.getRowId();
      if(l1==null) return l2==null? 0:-1;
      if(l2==null) return 1;

      return l1.compareTo(l2);
    }
    
  }
  
  public static <T extends Data> Comparator<T> getRowIdComparator() {
    return new RowIdComparator<T>();
  }

  /**
   * May be used in TreeSet for <code>Comparator<Data></code>
   * 
   * @return
   */
  public static <T extends Data> Comparator<T> getDataNameComparator(String lang) {
    return new DataNameComparator<T>(lang);
  }

  /*
   * ----------------------------------------------------------------------
   * 
   * Comparator Helper
   * 
   * based on a simple code as string like author, opauthor, id, cdate, mdate, caddy and rowId
   * @param code - the comparator code, cdate when empty
   * @param reverse - Is this comparator reverse or not
   * ----------------------------------------------------------------------
   */
  public static <T extends Data> Comparator<T> getComparator(String code, boolean reverse) {
    // The code is case-insensitive, and an empty code means cdate. An unknown code returns null,
    // even when reverse is true.
    Comparator comparator = null;

    if (Util.isEmpty(code) || code.equalsIgnoreCase("date") || code.equalsIgnoreCase("cdate")) {
      comparator  = getCdateComparator();  
    }
    else if (code.equalsIgnoreCase("mdate")) {
      comparator  = getMdateComparator();    
    }
    else if (code.equalsIgnoreCase("author")) {
      comparator = getAuthorComparator(Member.getNameComparator());
    }
    else if (code.equalsIgnoreCase("opauthor")) {
      comparator = getOpAuthorComparator(Member.getNameComparator());
    }
    else if (code.equalsIgnoreCase("id")) {
      comparator = getIdComparator();
    }
    else if (code.equalsIgnoreCase("caddy")) {
      comparator = getCaddyComparator();
    }
    else if(code.equalsIgnoreCase("rowId")) {
      comparator = getRowIdComparator();
    }
    
    if(reverse && comparator!=null) {
      comparator = new ReverseComparator(comparator);
    }
    
    return comparator;
  }
  
  /*
   * ----------------------------------------------------------------------
   * Extra information
   * ----------------------------------------------------------------------
   */

  public Object setExtraInfo(String key, Object extraInfo) {
    // A null value removes the key. The previous value is returned in both cases.
    if(extraInfo != null) {
      return DataIndexManager.getInstance().putExtraInfo(this, key, extraInfo);
    }

    return removeExtraInfo(key);
  }

  public Object removeExtraInfo(String key) {
    return DataIndexManager.getInstance().removeExtraInfo(this, key);
  }

  public Object getExtraInfo(String key) {
    return DataIndexManager.getInstance().getExtraInfo(this, key);
  }

  public Map<String, Object> getExtraInfoMap() {
    return DataIndexManager.getInstance().getExtraInfoMap(this);
  }

  /*
   * ----------------------------------------------------------------------
   * Extra datas
   * ----------------------------------------------------------------------
   */

  public HashMap<String,String> getExtraDataMap() {
    // Extra data is only for non-DB data. Every accessor throws IllegalStateException for DBData.
    if (isDBData()) {
      throw new IllegalStateException("ExtraData cannot be used for DBData, use ExtraDBData instead.");
    }
    return extraDataMap;
  }

  public void setExtraDataMap(HashMap<String,String> hashmap) {
    if (isDBData()) {
      throw new IllegalStateException("ExtraData cannot be used for DBData, use ExtraDBData instead.");
    }
    extraDataMap = hashmap;
  }

  public String getExtraData(String field) {
    if (isDBData()) {
      throw new IllegalStateException("ExtraData cannot be used for DBData, use ExtraDBData instead.");
    }
    if (extraDataMap == null) {
      return null;
    }
    return extraDataMap.get(field);
  }

  public String setExtraData(String field, String value) {
    if (isDBData()) {
      throw new IllegalStateException("ExtraData cannot be used for DBData, use ExtraDBData instead.");
    }
    // A null value removes the key, so this path never stores null.
    if (value == null) {
      return removeExtraData(field);
    }
    if (extraDataMap == null) {
      extraDataMap = new HashMap<String,String>();
    }
    return extraDataMap.put(field, value);
  }

  public String removeExtraData(String field) {
    if (isDBData()) {
      throw new IllegalStateException("ExtraData cannot be used for DBData, use ExtraDBData instead.");
    }
    if (extraDataMap == null) {
      return null;
    }
    return extraDataMap.remove(field);
  }

  /**
   * Returns a new Map (TreeMap) of extra data fields with their default values.
   * @deprecated use getNewDefaultExtraDataMap(Class, String, boolean) instead.
   */
  @Deprecated
  public static TreeMap<String,String> getNewDefaultExtraDataMap(Class<? extends Data> clazz, boolean short_property) {
    return getNewDefaultExtraDataMap(clazz, null, short_property);
  }

  public static TreeMap<String,String> getNewDefaultExtraDataMap(Class<? extends Data> clazz,
                                                                 String suffix,
                                                                 boolean short_property) {
    if(clazz == null) {
      return null;
    }

    // For example, class Article with no suffix reads every property starting with
    // "extra.Article.". With short_property, keys are shortened through WidgetUtil.
    TreeMap map = new TreeMap();
    String pattern = "extra." +
      Util.getClassShortName(clazz) + "." + 
      (Util.isEmpty(suffix)?"":suffix);

    LangProperties props = Channel.getChannel().getProperties(pattern);

    if(!short_property) {
      map.putAll(props);
    } else {
      for(Iterator it = props.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        String key = (String) entry.getKey();
        String value = (String) entry.getValue();
        key = WidgetUtil.getShortProperty(key, WidgetUtil.getPropertyEditor(key));
        map.put(key, value);
      }
    }
    
    return map;
  }

  /**
   * Returns either a Map of extra data fields from {@code clazz} and its parents classes
   * with their default values, either only from {@code clazz}.
   */
  public static TreeMap<String,String> getNewDefaultExtraDataMap(Class<? extends Data> clazz,
                                                                 String suffix,
                                                                 boolean short_property,
                                                                 boolean multiClassLevels) {
    if (!multiClassLevels) {
      return getNewDefaultExtraDataMap(clazz, suffix, short_property);
    }
    
    if (clazz == null) {
      return null;
    }

    // The superclass maps are applied after the class's own map. On a duplicate key, the value
    // from the class closer to Data wins. The walk stops once Data has been processed.
    TreeMap<String,String> map = getNewDefaultExtraDataMap(clazz, suffix, short_property);

    // loop on superclasses
    for (Class c = clazz.getSuperclass(); c != null; c=c.getSuperclass()) {
      // add data of this class
      map.putAll(getNewDefaultExtraDataMap(c, suffix, short_property));
      // stop once we have processed Data
      if (c == Data.class) {
        break;
      }
    }
    
    return map;
  }
  
  /**
   * Returns a Map of extra data fields from {@code this} and its parents classes
   * with their default values.
   */
  public TreeMap<String,String> getNewDefaultExtraDataMap(boolean short_property) {
    if (isDBData()) {
      throw new IllegalStateException("ExtraData cannot be used for DBData, use ExtraDBData instead.");
    }
    return getNewDefaultExtraDataMap(this.getClass(), null, short_property, true);
  }

  /**
   * Updates extraData fields of a Data.<br>
   * Update is done only for the fields which are in the <code>fields</code>
   * and <code>values</code> arrays.
   */
  public void updateExtraDataMap(String[] fields, String[] values) {
    // Null arrays or arrays of different lengths change nothing.
    if (isDBData()) {
      throw new IllegalStateException("ExtraData cannot be used for DBData, use ExtraDBData instead.");
    }
    if(fields == null || values == null || fields.length != values.length) {
      return;
    }

    HashMap<String,String> hashmap = new HashMap<String, String>();

    TreeMap defaultExtraDataMap = getNewDefaultExtraDataMap(true);

    hashmap.putAll(defaultExtraDataMap);
    if (extraDataMap != null) {
      hashmap.putAll(extraDataMap);
    }

    for (int i = 0; i < fields.length; i++) { // Reading extraData
      if(Util.isEmpty(fields[i])) {
        continue; // Empty field
      }
      // Only keys present in the short-named defaults are accepted, so fields must use short
      // property names. For example, with defaults {a, b}, current {b:"5"}, fields ["a","c"] and
      // values ["7","x"], the result is a:"7", b:"5", and c is ignored.
      if (!defaultExtraDataMap.containsKey(fields[i])) {
        continue; // Unknown field (should not occur).
      }
      hashmap.put(fields[i], Util.getString(values[i], ""));
    }

    // A new map replaces the field. The previous map instance is not modified.
    extraDataMap = hashmap;
  }
  
  private transient boolean extraDBDataImmediateAccess = false;
  protected transient Map<String, String> extraDBDataMapToSaveOnOp;
  
  /**
   * Extra DB data can be read and written straight through ExtraDBDataManager in three cases: when
   * the flag is set, when the data is in the database but not stored, or when it is the very
   * instance the channel holds for this id. A never-persisted data, or a stored data that is a
   * copy (such as the clone from getUpdateInstance), must buffer its values until the next create
   * or update.
   */
  private boolean extraDBDataImmediateAccess() {
   if (extraDBDataImmediateAccess) {
     return true;
   }
   
   if (!isPersisted()) {
      return false;
    } else {
      if (isStored()) {
        // This is an identity check. A clone of a stored data has the same id but is not the
        // channel's instance, so it keeps buffering.
        if (channel.getData(getId()) != this) {
          return false;
        } else {
          return true;
        }
      } else {
        return true;
      }
    }
  }
  
  /**
   * Unified way to get extraDBData values.
   * <p>
   * If the extraDBData can be accessed immediately and no map is pending,
   * it will return {@link ExtraDBDataManager#getExtraDBDataMap(Data)}.<br>
   * Otherwise, it will return {@link #extraDBDataMapToSaveOnOp}.
   * </p>
   * 
   * @return unmodifiable Map containing the extraDBData for this Data, or <code>null</code> if not available. 
   */
  public Map<String, String> getExtraDBDataMap() {
    // A pending map takes precedence over the manager, so reads see values that were set but not
    // saved yet. The returned view is read-only; changes go through setExtraDBData or
    // setExtraDBDataMap. Null means neither source has a map.
    Map<String,String> extraDBDataMap = extraDBDataMapToSaveOnOp == null && this.extraDBDataImmediateAccess() ? ExtraDBDataManager.getExtraDBDataMap(this) : extraDBDataMapToSaveOnOp;
    return extraDBDataMap == null ? null : Collections.unmodifiableMap(extraDBDataMap);
  }
  
  /**
   * @see #setExtraDBDataMap(Map, boolean)
   */
  public void setExtraDBDataMap(Map<String, String> extraDBDataMap) {
    // Behaves like setExtraDBDataMap(map, false).
    if (extraDBDataImmediateAccess()) {
      ExtraDBDataManager.saveExtraDBDataMap(this, extraDBDataMap, true);
    } else {
      extraDBDataMapToSaveOnOp = extraDBDataMap;
    }
  }

  /**
   * Sets extraDBData for this Data.<br>
   * If not deferred and the extraDBData can be accessed immediately,
   * {@link ExtraDBDataManager#saveExtraDBDataMap(Data, Map, boolean)} will then be called. Otherwise, the Map
   * provided will be saved at the next create or update.<br>
   */
  public void setExtraDBDataMap(Map<String, String> extraDBDataMap, boolean deferred) {
    // With deferred set, the map is buffered even when it could be written now.
    // updateExtraDBDataMap relies on this so the save happens with the next update.
    if (!deferred && extraDBDataImmediateAccess()) {
      ExtraDBDataManager.saveExtraDBDataMap(this, extraDBDataMap, true);
    } else {
      extraDBDataMapToSaveOnOp = extraDBDataMap;
    }
  }
  
  public String getExtraDBData(String key) {
    // Same precedence as getExtraDBDataMap. Returns null while buffering if nothing is pending.
    return extraDBDataMapToSaveOnOp == null && this.extraDBDataImmediateAccess() ? ExtraDBDataManager.getExtraDBDataValue(this, key) : extraDBDataMapToSaveOnOp == null ? null : extraDBDataMapToSaveOnOp.get(key);
  }
  
  public String setExtraDBData(String key, String value) {
    String prevValue;
    // Once a pending map exists, later values go into it even if direct access has become
    // possible. The whole batch is then saved together by the next create or update.
    if (extraDBDataMapToSaveOnOp == null && this.extraDBDataImmediateAccess()) {
      prevValue = ExtraDBDataManager.saveExtraDBData(this, key, value);
    } else {
      if (extraDBDataMapToSaveOnOp == null) {
        extraDBDataMapToSaveOnOp = new HashMap<String, String>();
      }
      prevValue = extraDBDataMapToSaveOnOp.put(key, value);
    }
    return prevValue;
  }
  
  /**
   * Removes an extraDBData value.
   *
   * @param key
   * @return the previous value
   */
  public String removeExtraDBData(String key) {
    // Removal is a set to null. In a pending map the key remains with a null value until the map
    // is saved.
    return setExtraDBData(key, null);
  }
  
  /**
   * Returns a new Map (TreeMap) of extra dbdata fields with their default values.
   * @deprecated use {@link #getNewDefaultExtraDBDataMap(Class, String, boolean)}
   */
  @Deprecated
  public static TreeMap<String,String> getNewDefaultExtraDBDataMap(Class<? extends Data> clazz, boolean short_property) {
    return getNewDefaultExtraDBDataMap(clazz, null, short_property);
  }
  
  public static TreeMap<String,String> getNewDefaultExtraDBDataMap(Class<? extends Data> clazz,
                                                                 String suffix,
                                                                 boolean short_property) {
    if(clazz == null) {
      return null;
    }

    TreeMap map = new TreeMap();

    String pattern = "extradb." +
      Util.getClassShortName(clazz) + "." + 
      (Util.isEmpty(suffix)?"":suffix);

    LangProperties props = Channel.getChannel().getProperties(pattern);

    if(!short_property) {
      map.putAll(props);
    }
    else {
      for(Iterator it = props.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        String key = (String) entry.getKey();
        String value = (String) entry.getValue();
        key = WidgetUtil.getShortProperty(key, WidgetUtil.getPropertyEditor(key));
        map.put(key, value);
      }
    }
    
    return map;
  }

  /**
   * Returns either a Map of extra dbdata fields from {@code clazz} and its parents classes
   * with their default values, either only from {@code clazz}.
   */
  public static TreeMap<String,String> getNewDefaultExtraDBDataMap(Class<? extends Data> clazz,
                                                                 String suffix,
                                                                 boolean short_property,
                                                                 boolean multiClassLevels) {
    if (!multiClassLevels) {
      return getNewDefaultExtraDBDataMap(clazz, suffix, short_property);
    }
    
    if (clazz == null) {
      return null;
    }

    TreeMap<String,String> map = getNewDefaultExtraDBDataMap(clazz, suffix, short_property);

    // loop on superclasses
    for (Class c = clazz.getSuperclass(); c != null; c=c.getSuperclass()) {
      // add data of this class
      map.putAll(getNewDefaultExtraDBDataMap(c, suffix, short_property));
      // stop once we have processed Data
      if (c == Data.class) {
        break;
      }
    }
    
    return map;
  }
  
  /**
   * Returns a Map of extra dbdata fields from {@code this} and its parents classes
   * with their default values.
   */
  public TreeMap<String,String> getNewDefaultExtraDBDataMap(boolean short_property) {
    return getNewDefaultExtraDBDataMap(this.getClass(), null, short_property, true);
  }

  /**
   * Updates extraDBData fields of a Data.<br>
   * Update is done only for the fields which are in the <code>fields</code>
   * and <code>values</code> arrays.
   */
  public void updateExtraDBDataMap(String[] fields, String[] values) {
    if(fields == null || values == null || fields.length != values.length) {
      return;
    }

    HashMap<String,String> hashmap = new HashMap<String, String>();

    TreeMap<String,String> defaultExtraDBDataMap = getNewDefaultExtraDBDataMap(true);

    hashmap.putAll(defaultExtraDBDataMap);
    
    // Current values are read through getExtraDBDataMap, so values still pending are merged in.
    Map<String,String> extraDBDataMap = getExtraDBDataMap();
    if (extraDBDataMap != null) {
      hashmap.putAll(extraDBDataMap);
    }

    for (int i = 0; i < fields.length; i++) { // Reading extraDBData
      if(Util.isEmpty(fields[i])) {
        continue; // Empty field
      }
      if (!defaultExtraDBDataMap.containsKey(fields[i])) {
        continue; // Unknown field (should not occur).
      }
      hashmap.put(fields[i], Util.getString(values[i], ""));
    }

    // Deferred: the merged map is saved with the next create or update, not now.
    this.setExtraDBDataMap(hashmap, true);
  }
  
  /* WEAK LOCK */

  /**
   * Locks the current Data to current Member
   */
  public void lock(Member member) {
    WeakLockManager.getInstance().lock(this, member);
  }

  /**
   * Unlock the current Data, the member parameter must be equal to the
   * current lock member.
   */
  public void unlock(Member member) {
    WeakLockManager.getInstance().unlock(this, member);
  }

  /**
   * Force unlock of the current Data
   */
  public void unlock() {
    WeakLockManager.getInstance().unlock(this);
  }
  
  /**
   * Returns the member who put the current lock
   */
  public Member getLockMember () {
    return WeakLockManager.getInstance().getLockMember(this);
  }
  
  /**
   * Returns the lock date
   */
  public Date getLockDate () {
    return WeakLockManager.getInstance().getLockDate(this);
  }

  /**
   * Returns true is the current data is locked.
   */
  public boolean isLocked () {
    return WeakLockManager.getInstance().isLocked(this);
  }

  /**
   * Returns true if {@code mbr} owns this lock
   */
  public boolean checkLockMember(Member mbr) {
    return WeakLockManager.getInstance().checkLockMember(this, mbr);
  }
  
  
  /* STRONG LOCK */
  
  /**
   * Returns the member who put the current StrongLock
   */
  public Member getStrongLockMember () {
    StrongLock strongLock = getStrongLock();
    return strongLock == null ? null : strongLock.getAuthor();
  }
  
  /**
   * Retuns the date of the StrongLock
   */
  public Date getStrongLockDate () {
    StrongLock strongLock = getStrongLock();
    return strongLock == null ? null : strongLock.getCdate();
  }
  
  /**
   * Returns the Context Data of the StrongLock
   * 
   * @see Data#getStrongLockContext()
   */
  public String getStrongLockContextData () {
    StrongLock strongLock= getStrongLock();
    return strongLock == null ? null : strongLock.getContextData();
  }
  
  /**
   * Returns the StrongLock Context i.e. the action which put the StrongLock
   * 
   * @see StrongLock#setContext(String)
   */
  public String getStrongLockContext () {
    StrongLock strongLock= getStrongLock();
    return strongLock == null ? null : strongLock.getContext();
  }
  
  /**
   * Put a strong exclusive lock on the current data, using the member as author
   * of the lock
   */
  public void putStrongLock(Member member) {
    StrongLockManager.getInstance().lock(this, member);
  }
  
  /**
   * Put a strong exclusive lock on the current data, identifying the context of the lock
   * using the context and contextData parameters
   * 
   * @param member
   * @param context
   * @param contextData
   */
  public void putStrongLock(Member member, String context, String contextData) {
    StrongLockManager.getInstance().lock(this, member, context, contextData);
  }
  
  /**
   * Release the strong lock on the current data if the provided
   * Member is able to unlock the current data (see Data#canBeUnlockedBy(Member))
   */
  public void releaseStrongLock(Member member) {
    StrongLockManager.getInstance().unlock(this, member);
  }
  
  /**
   * Force the release of the current StrongLock
   */
  public void releaseStrongLock() {
    StrongLockManager.getInstance().unlock(this);
  }
  
  /**
   * Return the human readable informations about the StrongLock
   * on the current data
   */
  public String getStrongLockInfo(Locale locale) {
    return StrongLockManager.getInstance().getLockInfo(this, locale);
  }
  
  /**
   * Return true if the Member can request an unlock on the current
   * data
   */
  public boolean canRequestUnlock(Member member) {
    return StrongLockManager.getInstance().canRequestUnlock(this, member);
  }
  
  /**
   * Return true if the Member can release the current data StrongLock
   */
  public boolean canBeUnlockedBy(Member member) {
    return StrongLockManager.getInstance().canUnlock(this, member);
  }
  
  /**
   * Returning the current StrongLock, or null if none
   */
  public StrongLock getStrongLock() {
    return StrongLockManager.getInstance().getStrongLock(this);
  }
  
  /**
   * Returns true if the current data has a StrongLock
   * 
   * @see Data#checkStrongLockMember(Member)
   */
  public boolean isStrongLocked () {
    return StrongLockManager.getInstance().isLocked(this);
  }
  
  /**
   * Check if the provided members is the StrongLock'author
   * 
   * @param member
   * @return
   */
  public boolean checkStrongLockMember(Member member) {
    return checkStrongLockMember(member, true);
  }
  
  /**
   * Check if the provided Member is the StrongLock'author
   * According to the value of the checkParents argument, the check
   * will (or not) be done on the parents
   */
  public boolean checkStrongLockMember(Member member, boolean checkParents) {
    return StrongLockManager.getInstance().checkLockMember(this, member, checkParents);
  }
  
  /**
   * Returns a readable string to display details about the current data storng/weak lock
   * 
   * <table>
   *   <tr><td>Strong lock with context</td>                                 <td>ui.work.form.txt.lock-strong-with-context</td></tr>
   *   <tr><td>Strong lock with context (confirm)</td>                       <td>ui.work.form.txt.lock-strong-with-context.confirm</td></tr>
   *   <tr><td>Strong lock without context</td>                              <td>ui.work.form.txt.lock-strong</td></tr>
   *   <tr><td>Strong lock without context (confirm)</td>                    <td>ui.work.form.txt.lock-strong.confirm</td></tr>
   *   <tr><td>Weak lock</td>                                                <td>ui.work.form.txt.lock</td></tr>
   * </table>
   * 
   * <p>The strongLock context can be customized thanks to property <i>ui.work.form.txt.lock-strong.context.{context}</i></p>
   * 
   */
  public String getLockInfo(String lg, Locale locale, boolean confirm) {
    // A strong lock replaces the weak lock's member and date. The weak lock message shows the time
    // only. The member's name is a link only if the current logged member may read that member.
    Member member = getLockMember();
    Date   date   = getLockDate();
    StrongLock sl = getStrongLock();

    // get the Date and Member from the strong lock instead
    if(sl != null) {
      member = sl.getAuthor();
      date = sl.getCdate();
    }

    String name;        
    if (member.canBeReadBy(channel.getCurrentLoggedMember())) { 
      String link = "<a href=" + JcmsUtil.getDisplayUrl(member, locale) + ">";
      name = link + member.getFullName() + "</a>";
    } else {
      // Can not display link to display page if current logged member is not authorized
      // to see the member being displayed
      name = JcmsUtil.glp(lg, "ui.com.lbl.restricted-mbr");
    }

    String d = DateFormat.getDateInstance(DateFormat.SHORT, locale).format(date);
    String t = DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(date);

    String msg;

    if(sl != null) {
      String ctx = sl.getContext();
      if(Util.isEmpty(ctx)) {
        msg = JcmsUtil.glp(lg, confirm?"ui.work.form.txt.lock-strong.confirm":"ui.work.form.txt.lock-strong", name, d, t);
      }
      else {
        String title = confirm?"ui.work.form.txt.lock-strong-with-context.confirm":"ui.work.form.txt.lock-strong-with-context";
        // A label from "ui.work.form.txt.lock-strong.context.<context>" is used when defined;
        // otherwise the raw context is shown.
        String cname = JcmsUtil.glpNoDefault(lg, "ui.work.form.txt.lock-strong.context." + ctx);
        if(Util.isEmpty(cname)) cname = ctx;
        msg = JcmsUtil.glp(lg, title, name, d, t, cname);
      }
    }
    else {
      msg = JcmsUtil.glp(lg, "ui.work.form.txt.lock", name, t);
    }

    return msg;
  }
  
  
  /*
   * ----------------------------------------------------------------------
   * READ ALLOWED ON DATA
   * ----------------------------------------------------------------------
   */
  
  public boolean canBeReadBy (Member member) {
    return canBeReadBy(member, true, new RightInfo());
  }

  /**
   * The default allows reading. Subclasses restrict access by overriding this three-argument form,
   * which the one-argument form calls.
   */
  public boolean canBeReadBy (Member member, boolean memberCheck, RightInfo rightInfo) {
    return true;
  }
  
  
  /**
   * The selector used by getReadAuthorizedSelector method which
   * one is useful to select only data set which might appear to a user
   */
  public static class AuthorizedSelector implements DataSelector {
    final Member member;

    public AuthorizedSelector (Member member) {
      this.member = member;
    }

    public boolean isSelected (Data dataObject) {
      // A null data is never selected.
      return  dataObject != null &&
              dataObject.canBeReadBy(member);
    }
  }

  public static AuthorizedSelector getReadAuthorizedSelector(Member member) {
    return new AuthorizedSelector(member);
  }
  
  /*
   * ----------------------------------------------------------------------
   * INTERFACE WITH THE CONTROL MANAGER
   * 
   * Note: ControlerStatus MUST NOT be null
   * 
   * ----------------------------------------------------------------------
   */
 
  /**
   * Returns the instance that must be used to check and perform update operation:
   * this for a DBData, a clone otherwise.
   */
  public Data getUpdateInstance() {
    // Non-DB data is edited on a clone, so the channel's instance stays unchanged until
    // performUpdate. DB data is edited in place and relies on the commit exclusion in checkUpdate
    // when it is rejected.
    return isDBData() ? this : (Data) this.clone();
  }
  
  /**
   * Per-thread switch shared by the two checkIntegrity overloads. A subclass may override either
   * one, and each default calls the other. This flag stops the pair from calling each other
   * endlessly. A missing value is read as true.
   */
  private static ThreadLocal<Boolean> invokeCheckIntegrityWithMapTL = new ThreadLocal<Boolean>();
  /**
   * Performs an integrity test on this object, and returns true if the
   * integrity conditions are met. Can be redefined in subclasses in order
   * to check the integrity of essential field data (typically within import)
   */
  public ControllerStatus checkIntegrity() {
    // True unless checkIntegrity(Map) is running this call on the current thread. In that case the
    // map variant is entered with the "isLegacyCheckIntegrity" marker, so it skips calling back
    // here and goes straight to the DataController checks.
    if (Util.toBoolean(invokeCheckIntegrityWithMapTL.get(), true)) {
      Map map = new HashMap();
      map.put("isLegacyCheckIntegrity", Boolean.TRUE);
      return checkIntegrity(map);
    }
    // This is reached only from inside checkIntegrity(Map). Returning OK lets the map variant
    // carry on with the controllers.
    return ControllerStatus.OK;
  }
 
  public ControllerStatus checkIntegrity(Map context) {

    // Detection if the call comes from the legacy checkIntegrity()
    boolean isLegacyCheckIntegrity = context != null
        && Util.toBoolean(context.get("isLegacyCheckIntegrity"), false);
    // The no-argument checkIntegrity() is called so that subclass overrides of it still run,
    // unless the call came from it. A null context counts as a direct call.
    boolean isInvokeDataCheckIntegrity = context == null || !isLegacyCheckIntegrity;
    if (isInvokeDataCheckIntegrity) {
      ControllerStatus status = ControllerStatus.OK;
      try {
        // The flag is set to FALSE before the call and restored in the finally block. If an
        // exception from an override left it FALSE, every later checkIntegrity() on this thread
        // would return OK without running any check.
        invokeCheckIntegrityWithMapTL.set(Boolean.FALSE);
        status = checkIntegrity();
      } finally {
        invokeCheckIntegrityWithMapTL.set(Boolean.TRUE);
      }
      if (status.hasFailed()) {
        return status;
      }
    }
    
    
    // DataController call
    List<Class> classSet = (List<Class>) (List) Util.getSuperclassList(this.getClass(), Data.class, true, true);
    // Controllers are looked up for each class from the runtime class up to Data. The first
    // failing status is returned; a null status is logged and skipped.
    for (Class clazz : classSet) {
      Set<DataController> controllerSet = channel.getDataControllerSet(clazz);
      if (Util.isEmpty(controllerSet)) {
        continue;
      }
      for (DataController controller : controllerSet) {
        if (logger.isTraceEnabled()) {
          logger.trace(MessageFormat.format("call checkIntegrity on DataController ''{0}'' for data ''{1}'', clazz ''{2}''", controller.getClass(), JcmsUtil.dataToString(this), clazz.getName()));
        }
        ControllerStatus status = controller.checkIntegrity(this);
        if (status == null) {
          logger.warn("DataController.checkIntegrity '" + Util.getClassShortName(controller.getClass()) + "' may return null Controller status");
          continue;
        }
        if (status.hasFailed()) {
          return status;
        }
      }
    }

    return ControllerStatus.OK;
  }


  
  public Map<String, FieldStatus> getFieldStatusMap(Member member) {
    HashMap<String, FieldStatus> map = new HashMap<String, FieldStatus>();
    
    // DataController call
    List<Class> classSet = (List<Class>) (List) Util.getSuperclassList(this.getClass(), Data.class, true, true);
    for (Class clazz : classSet) {
      Set<DataController> controllerSet = channel.getDataControllerSet(clazz);
      if (Util.isEmpty(controllerSet)) {
        continue;
      }
      for (DataController controller : controllerSet) {
        if (logger.isTraceEnabled()) {
          logger.trace(MessageFormat.format("call processFieldStatusMap on DataController ''{0}'' for data ''{1}'', clazz ''{2}''", controller.getClass(), JcmsUtil.dataToString(this), clazz.getName()));
        }
        // One map is shared by every controller level, so a later controller can overwrite a field
        // status set by an earlier one.
        controller.processFieldStatusMap(this, member, map);
      }
    }
    
    return map;
  }
  
  public ControllerStatus checkWrite(int op, Member member, boolean checkIntegrity, Map context) {

    ControllerStatus status;
    
    // The integrity check is skipped when the flag is false or when the context holds a
    // "noIntegrityCheck" key with any value. The checks run in this order: integrity, data write
    // enabled, checkMember, then controllers. The first failure is returned.
    if (checkIntegrity && (context == null || !context.containsKey("noIntegrityCheck"))) {
      // Preliminary check #1: Basic check for this data
      status = checkIntegrity(context);
      if (status.hasFailed()) {
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("checkWrite: failed due to integrity error on {0}: {1}", JcmsUtil.dataToString(this), status.getMessage("en")));
        }
        return status;
      }
    }

    // Preliminary check #2: DataWrite is enabled on channel
    if(! channel.isDataWriteEnabled()) {
      status = new ControllerStatus(CTRL_TOPIC_WRITE);
      status.setProp("channel.data-write.status");
      return status;
    }

    // Preliminary check #3: Check in Data#checkMember
    status = checkMember(op, member, context);
    if (status.hasFailed()) {
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("checkWrite: missing Member rights due to checkMember(mbr, ...) method (or in subclass) for {0} on {1}: {2}", JcmsUtil.dataToString(member), JcmsUtil.dataToString(this), status.getMessage("en")));
      }
      return status;
    }
    

    // Final #1: Check on DataController
    List<Class> classSet = (List<Class>) (List) Util.getSuperclassList(this.getClass(), Data.class, true, true);
    for (Class clazz : classSet) {
      Set<DataController> controllerSet = channel.getDataControllerSet(clazz);
      if (Util.isEmpty(controllerSet)) {
        continue;
      }
      for (DataController controller : controllerSet) {
        if (logger.isTraceEnabled()) {
          logger.trace(MessageFormat.format("call checkWrite on DataController ''{0}'' for data ''{1}'', clazz ''{2}'', op={3}", controller.getClass(), JcmsUtil.dataToString(this), clazz.getName(), Integer.valueOf(op)));
        }
        // Every controller of every class level must accept the write. A null status is logged and
        // ignored as if it were OK.
        status = controller.checkWrite(this, op, member, checkIntegrity, context);
        if (status == null) {
          logger.warn(MessageFormat.format("DataController.checkWrite ''{0}'' may return null Controller status", Util.getClassShortName(controller.getClass())));
          continue;
        }
        if (status.hasFailed()) {
          if (logger.isDebugEnabled()) {
            logger.debug(MessageFormat.format("checkWrite: forbidden by DataController \"{0}\" for {1} on {2}: {3}", Util.getClassShortName(controller.getClass()), JcmsUtil.dataToString(member), JcmsUtil.dataToString(this), status.getMessage("en")));
          }
          return status;
        }
      }
    }

    return ControllerStatus.OK;
  }

  /**
   * A fresh map on each call, so entries one operation adds (such as "Data.previous") never leak
   * into another.
   */
  private static final Map<?, ?> getDefaultContext() {
    return new HashMap<Object, Object>();
  }
  
  public ControllerStatus checkMember(int op, Member member, Map context) {
    return ControllerStatus.OK;
  }
  
  /**
   * @see #checkCreate(Member, Map)
   */
  public ControllerStatus checkCreate(Member member) {
    return checkCreate(member, getDefaultContext());
  }
  
  /**
   * Returns the status of data object which should be checked with respect
   * to the provided member. No data modification is done if this operation fails.
   * 
   * @param member
   * @return controller status
   */
  public ControllerStatus checkCreate(Member member, Map context) {
    return checkWrite(OP_CREATE, member, true, context);
  }

  /**
   * @see #checkUpdate(Member, Map)
   */
  public ControllerStatus checkUpdate(Member member) {
    return checkUpdate(member, getDefaultContext());
  }
  
  /**
   * Returns the status of data object which should be checked with respect
   * to the provided member. No data modification is done if this operation fails.
   * 
   * @param member
   * @return controller status
   * @see #performUpdate(Member)
   */
  public ControllerStatus checkUpdate(Member member, Map context) {
    ControllerStatus status = checkWrite(OP_UPDATE, member, true, context);
    // When the check fails for a DB data attached to the current Hibernate session, the instance
    // is kept out of the commit so its in-memory changes are not flushed. performUpdate lifts that
    // exclusion again.
    if (status != null && !status.isOK() && isDBData() && HibernateUtil.getSession().contains(this)) {
      // Exclude the rejected instance from the Hibernate commit
      HibernateUtil.excludeFromCommit(this, true);
    }
    return status;
  }

  /**
   * @see #checkDelete(Member, Map)
   */
  public ControllerStatus checkDelete(Member member) {
    return checkDelete(member, getDefaultContext());
  }

  /**
   * Returns the status of the data object which should be checked
   * with respect to the provided member. No data modification is done
   * if this operation fails. Deletion is refused when virtual IDs point
   * to this data, unless "isDeleteForced" is set in the context.
   * 
   * @param member
   * @return controller status
   * @see #performDelete(Member)
   */
  public ControllerStatus checkDelete(Member member, Map context) {
    Set<String> virtualIDSet = getVirtualIDSet();
    // The context and the member must not be null here. Deletion is refused while virtual IDs
    // point to this data, unless "isDeleteForced" is true. For example, a virtual ID "my.vid"
    // whose property translates to "Home" is listed as "Home" (my.vid); an untranslated one is
    // listed bare.
    if (Util.notEmpty(virtualIDSet) && !Util.toBoolean(context.get("isDeleteForced"), false)) {
      ControllerStatus ctrlStatus = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      String lg = member.getLanguage();
      // Build a pretty virtualid list
      Set<String> labelSet = new HashSet<String>();
      for (String vid : virtualIDSet) {
        String label = JcmsUtil.glp(lg, vid);
        if (Util.notEmpty(label) && !vid.equals(label)) {
          label = "\"" + label + "\" (" + vid + ")";
        } else {
          label = vid;
        }
        labelSet.add(label);
      }

      ctrlStatus.setProp("msg.edit.delete.vid-exist", virtualIDSet.size(), Util.join(labelSet, ", "));
      return ctrlStatus;
    }

    // Deletion runs without the integrity check.
    return checkWrite(OP_DELETE, member, false, context);
  }

  /**
 * Returns the set of virtual ID defined on current data and in current
 * channel.
 * 
 * @return a set of Virtual ID, possibly empty.
 */
  public Set<String> getVirtualIDSet() {
    return channel.getVirtualIDSet(this);
  }
  
  /*
   * ******************************************************************
   * UNSAFE WRITE ACCESS
   * 
   * Unsafe write access methods should be called when user rights has
   * already been checked.
   * 
   * Note : the default context map is empty
   * ******************************************************************
   */
  public final ControllerStatus checkAndPerformCreate(Member member) {    
    return checkAndPerformCreate(member, getDefaultContext());
  }

  public ControllerStatus checkAndPerformCreate(Member member, Map<?, ?> context) {
    ControllerStatus status = checkCreate(member, context);
    // The operation is performed only when the check is OK. The status is returned either way.
    if (status.isOK()) {
      performCreate(member, context);
    }

    return status;
  }

  /**
   * An unsecure create method which should be called if user right has
   * been checked. If no exception is thrown, processing is OK.
   */
  public final void performCreate(Member member) {
    performCreate(member, getDefaultContext());
  }
  
  public void performCreate(Member member, Map context) {    
    // Pending extra DB data is saved only after channel.createData, once the data exists. It is
    // then cleared so it is not saved again by a later update.
    if(controlBeforeWrite(0, member, context)) {
      channel.createData(this, member);
      if (extraDBDataMapToSaveOnOp != null) {
        ExtraDBDataManager.saveExtraDBDataMap(this, extraDBDataMapToSaveOnOp, true);
        extraDBDataMapToSaveOnOp = null;
      }
      controlAfterWrite(0, member, context);
    }
  }

  public final ControllerStatus checkAndPerformUpdate(Member member) {
    return checkAndPerformUpdate(member, getDefaultContext());
  }

  public ControllerStatus checkAndPerformUpdate(Member member, Map<?, ?> context) {
    ControllerStatus status = checkUpdate(member, context);
    if (status.isOK()) {
      performUpdate(member, context);
    }
    return status;
  }
  
  public final void performUpdate(Member member) {
    performUpdate(member, getDefaultContext());
  }

  public void performUpdate(Member member, Map context) {
    // This undoes the commit exclusion set by a failed checkUpdate, so an instance that is now
    // checked and written can be committed.
    if (this.isDBData()) {
      HibernateUtil.excludeFromCommit(this, false);
      
      // Fully initialize the Hibernate collections before any check is made
      this.initializeDBDataCollections();
    }
    // Must run before controlBeforeWrite so controllers and hybrid splitting can find
    // "Data.previous" in the context.
    prepareUpdateContext(context);
    if(controlBeforeWrite(1, member, context)) {
      channel.updateData(this, member);
      if (extraDBDataMapToSaveOnOp != null) {
        ExtraDBDataManager.saveExtraDBDataMap(this, extraDBDataMapToSaveOnOp, false);
        extraDBDataMapToSaveOnOp = null;
      }
      // After a successful update, this non-DB instance reads and writes extra DB data directly,
      // even if it is a copy.
      if (!(this.isDBData())) {
        extraDBDataImmediateAccess = true;
      }
      controlAfterWrite(1, member, context);
    }
    // The descriptive URL cache is dropped for DB data after every call, including when
    // "DoNotStore" skipped the write.
    if (this.isDBData()) {
      DescriptiveURLs.removeURLCache(this);
    }
  }

  /**
   * Prepare the update context before executing performUpdate
   * 
   * @param context
   */
  public void prepareUpdateContext(Map context) {
    if(context == null) {
      return;
    }

    // A "Data.previous" entry already present for this id is kept, so a caller can supply its own
    // previous instance. Otherwise DB data takes the current Hibernate state, and other data takes
    // a clone of the channel's instance.
    Data prevData = (Data) context.get("Data.previous");
    if(JcmsUtil.isSameId(prevData, this)) {
      return;
    }
    
    // keep reference on previous data object

    try {
      // On success, the previous copy is set to read its extra DB data directly, so it shows the
      // saved values rather than this data's pending ones. For DB data it is also kept in this
      // data's extra info. Any failure, such as a data not yet in the channel, simply leaves no
      // previous entry.
      if (this.isDBData()) {
        prevData = HibernateUtil.getCurrentData(this.getId());
      } else {
        prevData = (Data) channel.getData(id).clone();
      }
      prevData.extraDBDataImmediateAccess = true;
      context.put("Data.previous", prevData);
      if (this.isDBData()) {
        // Also keep a reference in the extra info of this data
        this.setExtraInfo("Data.previous", prevData);
      }
    }catch (Throwable e) {
      // No previous data available
    }
  }

  public final ControllerStatus checkAndPerformDelete(Member member) {
    return checkAndPerformDelete(member, getDefaultContext());
  }

  public ControllerStatus checkAndPerformDelete(Member member, Map<?, ?> context) {
    ControllerStatus status = checkDelete(member, context);
    if (status.isOK()) {
      performDelete(member, context);
    }
    return status;
  }
  
  public final void performDelete(Member member) {
    performDelete(member, getDefaultContext());
  }

  public void performDelete(Member member, Map context) {
    
    // The extension's delete hook runs first. It runs even if the controls or "DoNotStore" then
    // stop the deletion.
    if (extension != null) {
      extension.performDelete(member, context);
    }
    
    if (this.isDBData()) {
      this.initializeDBDataCollections();
    }
    
    if(controlBeforeWrite(2, member, context)) {
      channel.deleteData(this, member);
      // Extra DB data is removed right after the data is deleted.
      ExtraDBDataManager.removeAllExtraDBData(this);
      // To be cleared at the end. If an exception occurs, we don't want the lock to be removed
      StrongLockManager.getInstance().unlock(this);
      controlAfterWrite(2, member, context);
    }
  }
  
  /**
   * Perform control before a write operation for this data
   * 
   * @param op
   * @param mbr
   * @param context
   * @return Whether the user code should goahead or not
   */
  boolean controlBeforeWrite(int op, Member mbr, Map context) {
    // The marker is set before any controller runs, so hooks can see a write in progress through
    // getExtraInfo.
    setExtraInfo(WRITE_IN_PROGRESS_EXTRA_INFO, Boolean.TRUE);
    controlWrite(op, mbr, context, true);
    performBeforeWrite(op, mbr, context);
    // Records the mdate after the beforeWrite hooks have run, so controlAfterWrite can tell
    // whether the write changed the stored mdate. A missing date counts as 0.
    previousMDate = mdate == null ? 0 : mdate.getTime();
    
    // If a "DoNotStore" entry equal to Boolean.TRUE is in the context (a beforeWrite controller
    // may add one), both the write and controlAfterWrite are skipped. The in-progress marker is
    // therefore cleared here, since nothing else would clear it.
    boolean goahead = context == null || !Boolean.TRUE.equals(context.get("DoNotStore"));
    if (!goahead) {
      setExtraInfo(WRITE_IN_PROGRESS_EXTRA_INFO, null);
    }

    return goahead;
  }
  
  /**
   * Perform control after a write operation for this data
   * 
   * @param op
   * @param mbr
   * @param context
   */
  void controlAfterWrite(int op, Member mbr, Map context) {
    controlWrite(op, mbr, context, false);
    performAfterWrite(op, mbr, context);

    // Unlike controlBeforeWrite, this reads the context directly, so callers must pass a non-null
    // map. "Data.previous" may be absent.
    Data previousData = (Data) context.get("Data.previous");
    
    // Ops 2 and 3 both count as deletions, so no "old-" state is added to the event.
    boolean isDeleted = (op == 3) || (op == 2);
    
    boolean isDataUpdated = false;
    // For ops 1 and 5, an analytics event is recorded only if the channel's copy now has a
    // different mdate from the one saved before the write. For example, a previous mdate of 1000
    // ms with a stored mdate still at 1000 ms means no event. A data missing from the channel
    // counts as mdate 0.
    if (op == 1 || op == 5) {
      Data currentData = channel.getData(this.getId());
      long currentMDate = currentData != null && currentData.mdate != null ? currentData.mdate.getTime() : 0;
      isDataUpdated = previousMDate != currentMDate;
    }
    
    // Ops 0 and 4 and deletions are always recorded, unless
    // DataController.CTXT_SAVE_ACTION_TO_ANALYTICS in the context is false. A missing entry means
    // true.
    if ( op == 0 || op == 4 || isDeleted || isDataUpdated) {
      if(Util.toBoolean(context.get(DataController.CTXT_SAVE_ACTION_TO_ANALYTICS), true)) {
        EventData eventData = new EventData("core", mbr, op, this);
        if (this instanceof Publication) {
          completeContextWithWorkflowData((Publication) this, previousData, isDeleted, eventData);
        }
        if(this instanceof Member) {
          completeContextWithMemberState((Member)this, previousData, isDeleted, eventData);
        }
        // Analytics failures are only logged. They cannot abort a write that has already happened.
        try {
          AnalyticsManager.appendEventData(eventData, channel.getCurrentServletRequest());
        } catch(Exception e) {
          logger.warn(e.getMessage(), e);
        }
      }
    }
    
    // The marker is cleared last, so afterWrite controllers and performAfterWrite still see the
    // write as in progress.
    if(getExtraInfo(WRITE_IN_PROGRESS_EXTRA_INFO) != null) {
      setExtraInfo(WRITE_IN_PROGRESS_EXTRA_INFO, null);
    }
  }
  // Extra internal work available when previous or current is a Member
  private void completeContextWithMemberState(Member currentData, Data previousData, boolean isDeleted, EventData eventData) {
    Map context = eventData.getContext();

    // Setup guest context if applicable
    String guestLg = channel.getProperty("$id.jcmsplugin.collaborativespace.guestaccounts.group");
    Group guestGroup = Util.isEmpty(guestLg) ? null : channel.getGroup(guestLg);
      
    context.put("data-ws", JcmsUtil.dataListToString(currentData.getWorkspaceSet(), ","));
    if(currentData.isAccount()) {
      context.put("jcms.mbr.is-account", "true");
    } else if(currentData.isContact()) {
      context.put("jcms.mbr.is-contact", "true");
    }
    if(currentData.isDisabled()) {
      context.put("jcms.mbr.is-disabled", "true");
    }
    if (guestGroup != null && currentData.belongsToGroup(guestGroup)) {
      context.put("jcms.mbr.is-guest", "true");
    }
    // The "old-" member state is added only for non-delete operations whose previous data is a
    // Member. Without the guest group property, no guest flags are set.
    if(!isDeleted && previousData != null && previousData instanceof Member) {
      Member previousMember = (Member) previousData;
      
      context.put("old-data-ws", JcmsUtil.dataListToString(previousMember.getWorkspaceSet(), ","));
      if(previousMember.isAccount()) {
        context.put("jcms.mbr.old.is-account", "true"); 
      } else if(previousMember.isContact()) {
        context.put("jcms.mbr.old.is-contact", "true");
      }
      if(previousMember.isDisabled()) {
        context.put("jcms.mbr.old.is-disabled", "true");
      }
      if (guestGroup != null && previousMember.belongsToGroup(guestGroup)) {
        context.put("jcms.mbr.old.is-guest", "true");
      }
    }
  }
  
  private void completeContextWithWorkflowData(Publication currentData,
      Data previousData, boolean isDeleted, EventData eventData) {
    Map context = eventData.getContext();
    Workflow currentWorkflow = currentData.getWorkflow();
    // Values are stored as strings, and the workflow id may be null.
    context.put("wfId", currentWorkflow == null ? null : currentWorkflow.getId());
    context.put("pstatus", Integer.toString(currentData.getPstatus()));
    if(!isDeleted && previousData != null && previousData instanceof Publication) {
      Publication previousPublication = (Publication)previousData;
      Workflow prevWorkflow = previousPublication.getWorkflow();
      context.put("old-wfId", prevWorkflow == null ? null : prevWorkflow.getId());
      context.put("old-pstatus", Integer.toString(previousPublication.getPstatus()));
    }
  }

  /**
   * Call DataController methods according to the current user operation
   * 
   * @param op
   * @param mbr
   * @param context
   * @param before
   */
  private void controlWrite(int op, Member mbr, Map context, boolean before) {
    List<Class> classSet = (List<Class>) (List) Util.getSuperclassList(this.getClass(), Data.class, true, true);

    if (Util.isEmpty(classSet)) {
      return;
    }

    for (Class clazz : classSet) {
      Set<DataController> controllerSet = channel.getDataControllerSet(clazz);
      if (Util.isEmpty(controllerSet)) {
        continue;
      }
      for (DataController controller : controllerSet) {
        // Each controller call is wrapped on its own. A failing beforeWrite or afterWrite is
        // logged and skipped, and it stops neither the other controllers nor the write.
        try {
          if (logger.isTraceEnabled()) {
            logger.trace(MessageFormat.format("call {4} on DataController ''{0}'' for data ''{1}'', clazz ''{2}'', op={3}", controller.getClass(), JcmsUtil.dataToString(this), clazz.getName(), Integer.valueOf(op), before ? "beforeWrite" : "afterWrite"));
          }
          if (before) {
            controller.beforeWrite(this, op, mbr, context);
          } else {
            controller.afterWrite(this, op, mbr, context);
          }
        } catch (Throwable t) {
          logger.warn("An exception occurred when calling method " + (before ? "beforeWrite()" : "afterWrite()") + " for DataController " + controller, t);
          // Errors are logged, not rethrown
        }
      }
    }
  }
  
  protected void performBeforeWrite(int op, Member member, Map context) {
    
    // Hybrid collections are split for creates and updates of non-DB data. A create has no
    // previous instance, so null is passed. An update passes the "Data.previous" entry set by
    // prepareUpdateContext, which may be missing.
    if(op != OP_DELETE && !isDBData()) {
      splitHybridCollections(op == OP_CREATE ? null : (Data) context.get("Data.previous"));
    }
    
    if(op != OP_UPDATE) {
      return;
    }

    // The import-updated flag is set only when all of these hold: the operation is an update, the
    // data has an import id, it is not a fresh import, and the import is not at step 2. An update
    // made by the import run itself does not mark the data.
    if(!this.isImported()) {
      return; // Nothing to do
    }

    if(isNewImport) {
      return; // newly imported data
    }

    // A missing or unreadable step defaults to -1, which never matches 2.
    if(context!=null && 2 == Util.toInt(context.get("daldator.import.step"), -1)) {
      return;
    }

    setImportUpdated(true);    
  }
  
  private transient long previousMDate;
  
  /**
   * Split computed field data to hybrid database fields, comparing,
   * when a previous Data instance is existing, the previous
   * data
   */
  protected void splitHybridCollections(Data previous) {
    // Nothing implemented here
  }
  
  /**
   * Clean computed field data in hybrid database fields
   */
  protected void cleanHybridCollections() {
    // Nothing implemented here
  }

  // Perform after write binding to be overloaded in children class
  protected void performAfterWrite(int op, Member mbr, Map context) {    
    // Hybrid collections are cleaned on the instance the channel now holds for this id, not on
    // this object.
    if (op == OP_UPDATE && !isDBData()) {
      channel.getData(this.getId()).cleanHybridCollections();
    }
  }

  /*
   * ----------------------------------------------------------------------
   * 
   * TypeBean union management
   * 
   * ----------------------------------------------------------------------
   */
  
  public static TypeEntry getTypeEntry() {
    return channel.getTypeEntry(Publication.class);
  }
  
  public static TypeFieldEntry[] getTypeFieldsEntries() {
    return channel.getTypeFieldEntries(Publication.class);
  }
  
  /**
   * Returns all field from the type hierarchy
   * 
   * @return Array of TypeFieldEntry
   * @see Channel#getAllTypeFieldEntries(Class)
   */
  public static TypeFieldEntry[] getAllTypeFieldEntry() {
    return channel.getAllTypeFieldEntries(Publication.class);
  }
  
  /*
   * ----------------------------------------------------------------------
   * 
   * Core primitive native data type access for field
   * 
   * ----------------------------------------------------------------------
   */

  public int getIntFieldValue(String code) throws NoSuchFieldException {
    throw new NoSuchFieldException("Could not find int field '" + code + "' for " + this.getClass());
  }
  
  public void setIntFieldValue(String code, int value) throws NoSuchFieldException {
    throw new NoSuchFieldException("Could not find int field '" + code + "' for " + this.getClass());
  }
 
  public long getLongFieldValue(String code) throws NoSuchFieldException {
    throw new NoSuchFieldException("Could not find long field '" + code + "' for "+ this.getClass());
  }

  public void setLongFieldValue(String code, long value) throws NoSuchFieldException {
    throw new NoSuchFieldException("Could not find long field '" + code + "' for "+ this.getClass());
  }
  
  public double getDoubleFieldValue(String code) throws NoSuchFieldException {
    throw new NoSuchFieldException("Could not find double field '" + code + "' for " + this.getClass());
  }
  
  public void setDoubleFieldValue(String code, double value) throws NoSuchFieldException {
    throw new NoSuchFieldException("Could not find double field '" + code + "' for " + this.getClass());
  }
  
  public boolean getBooleanFieldValue(String code) throws NoSuchFieldException {
    throw new NoSuchFieldException("Could not find boolean field '" + code + "' for " + this.getClass());
  }
  
  public void setBooleanFieldValue(String code, boolean value) throws NoSuchFieldException {
    throw new NoSuchFieldException("Could not find boolean field '" + code + "' for " + this.getClass());
  }
  
  
  /*
   * ----------------------------------------------------------------------
   * !!! CAUTION !!!
   * -------------------------------------------------------------------
   * This method is intended to be used internally.
   * You should prefer the other getters/setters for Category objects
   * 
   */
  public TreeSet<Category> getCategoryFieldValue(String code, Member member) throws NoSuchFieldException {
    throw new NoSuchFieldException("Could not find Category field '" + code + "' for " + this.getClass());
  }
  
  public void setCategoryFieldValue(String code, TreeSet value) throws NoSuchFieldException {
    throw new NoSuchFieldException("Could not find Category field '" + code + "' for " + this.getClass());
  }
  
  
  /*
   * ----------------------------------------------------------------------
   * Generic field access
   * 
   * ----------------------------------------------------------------------
   */
  
  public Object getFieldValue(String field) throws NoSuchFieldException {
    return getFieldValue(field, channel.getLanguage(), true);
  }
  
  public void setFieldValue(String key, Object value) throws NoSuchFieldException {
    setFieldValue(key, value,  channel.getLanguage());
  }
  
  /**
   * Get the field value
   * 
   * @param field - String code for field
   * @param lg - Used for localized field
   * @return a field value 
   * @throws NoSuchFieldException
   */
  public Object getFieldValue(String field, String lg) throws NoSuchFieldException {
    return getFieldValue(field, lg, true);
  }

  /**
   * Get the field value
   * 
   * @param field - String code for field
   * @param lg - Used for localized field
   * @param formated - Return a formated data or a pure "String" format.
   * @return a field value
   * @throws NoSuchFieldException
   */
  public Object getFieldValue(String field, String lg, boolean formated)  throws NoSuchFieldException {
    if("cdate".equals(field)) {
      return getCdate();
    }
    else if("mdate".equals(field)) {
      return getMdate();
    }
    
    throw new NoSuchFieldException("Could not find Object field '" + field + "' for " + this.getClass());
  }
  
  /**
   * @param  field - String code for field
   * @param value -  field value
   * @throws NoSuchFieldException
   */
  public void setFieldValue(String field, Object value, String lg) throws NoSuchFieldException {
    if("cdate".equals(field)) {
      setCdate((Date)value); return;
    }
    else if("mdate".equals(field)) {
      setMdate((Date)value); return;
    }

    throw new NoSuchFieldException("Could not find Object field '" + field + "' for " + this.getClass());
  }

  /*
   * ----------------------------------------------------------------------
   * 
   * Portal supplier raw data management
   * 
   * -------------------------------------------------------------------
   * Field values may be overloaded by portal extra data, then by
   * member extra data, then by the PortalPolicyManager.
   * -------------------------------------------------------------------
   */

  public Object getFieldValue(JcmsJspContext context, String field) throws NoSuchFieldException {
    // Overrides apply in order, each one replacing the previous: portal extra data, then the
    // logged member's extra data, then PortalPolicyManager, which receives the last string found.
    // An empty result falls back to the data's own value.
    if(context == null || Util.isEmpty(field)) return getFieldValue(field);

    String strValue = null;
    String clazzName = Util.getClassShortName(this.getClass());

    // 1) Overload with PORTAL specific data
    String strValueInPortal = getFieldValueInPortalExtraData(context, field, clazzName);
    if(strValueInPortal != null) {
      strValue = strValueInPortal;
    }

    // 2) Overload with an USER specific data
    String strValueInMember = getFieldValueInMemberExtraData(context, field, clazzName);
    if(strValueInMember != null) {
      strValue = strValueInMember;
    }

    // 3) Internal plugin to overload (or initialise value)
    Object value = PortalPolicyManager.getInstance().getFieldValue(context, field, this, strValue);
    if(Util.isEmpty(value)){
      // Overloading field override default value
      value = getFieldValue(field);
    }
    else {
      // A String may be returned where a data is expected
      TypeFieldEntry fEntry = channel.getTypeFieldEntry(this.getClass(), field);
      // A string returned for a field whose declared type is a Storable class is taken as an id
      // and resolved to that data. If the type cannot be resolved, this is logged and the string
      // is kept.
      if(fEntry != null && value instanceof String) {
        String typeStr = fEntry.getType();
        if(!"String".equals(typeStr)) {
          try {
            // Check if given type correspond to a Storable class
            Class clazz = channel.getClass(typeStr);
            if(Storable.class.isAssignableFrom(clazz)) {
              value = channel.getData((String) value);
            }
          } catch (Exception ex) {
            logger.warn("Can't resolve field's return type " + ex.getMessage(), ex);
          }
        }

      }
    }

    return value;
  }

  /**
   * Specific case for int field value
   * 
   * @param context
   * @param field
   * @return
   * @throws NoSuchFieldException
   */
  public int getIntFieldValue(JcmsJspContext context, String field) throws NoSuchFieldException {
    if(context == null || Util.isEmpty(field)) return getIntFieldValue(field);
    // Starts from the data's own value. Each override is parsed with the current value as
    // fallback. For example, a stored 10 with portal "abc" and member "25" gives 25 before
    // PortalPolicyManager.
    int value = getIntFieldValue(field);

    String strValue;
    String clazzName = Util.getClassShortName(this.getClass());

    // 1) Overload with PORTAL specific data
    strValue = getFieldValueInPortalExtraData(context, field, clazzName);
    if(strValue != null) {
      value = Util.toInt(strValue, value);
    }

    // 2) Overload with an USER specific data
    strValue = getFieldValueInMemberExtraData(context, field, clazzName);
    if(strValue != null) {
      value = Util.toInt(strValue, value);
    }

    // 3) Internal to overload
    value = PortalPolicyManager.getInstance().getIntFieldValue(context, field, this, value);

    return value;
  }

  /**
   * Specific case for long field value
   * 
   * @param context
   * @param field
   * @return
   * @throws NoSuchFieldException
   */
  public long getLongFieldValue(JcmsJspContext context, String field) throws NoSuchFieldException {
    if(context == null || Util.isEmpty(field)) return getLongFieldValue(field);
    long value = getLongFieldValue(field);

    String strValue;
    String clazzName = Util.getClassShortName(this.getClass());

    // 1) Overload with PORTAL specific data
    strValue = getFieldValueInPortalExtraData(context, field, clazzName);
    if(strValue != null) {
      value = Util.toLong(strValue, value);
    }

    // 2) Overload with an USER specific data
    strValue = getFieldValueInMemberExtraData(context, field, clazzName);
    if(strValue != null) {
      value = Util.toLong(strValue, value);
    }

    // 3) Internal to overload
    value = PortalPolicyManager.getInstance().getLongFieldValue(context, field, this, value);

    return value;
  }

  /**
   * Specific case for double field
   * 
   * @param context
   * @param field
   * @return
   * @throws NoSuchFieldException
   */
  public double getDoubleFieldValue(JcmsJspContext context, String field) throws NoSuchFieldException {
    if(context == null || Util.isEmpty(field)) return getDoubleFieldValue(field);
    double value = getDoubleFieldValue(field);

    String strValue;
    String clazzName = Util.getClassShortName(this.getClass());
    
    // 1) Overload with PORTAL specific data
    strValue = getFieldValueInPortalExtraData(context, field, clazzName);
    if(strValue != null) {
      value = Util.toDouble(strValue, value);
    }

    // 2) Overload with an USER specific data
    strValue = getFieldValueInMemberExtraData(context, field, clazzName);
    if(strValue != null) {
      value = Util.toDouble(strValue, value);
    }

    // 3) Internal to overload
    value = PortalPolicyManager.getInstance().getDoubleFieldValue(context, field, this, value);

    return value;
  }

  /**
   * Specific case for changeable boolean field
   * 
   * @param context
   * @param field
   * @return
   * @throws NoSuchFieldException
   */
  public boolean getBooleanFieldValue(JcmsJspContext context, String field) throws NoSuchFieldException {
    if(context == null || Util.isEmpty(field)) return getBooleanFieldValue(field);
    boolean value = getBooleanFieldValue(field);

    String strValue;
    String clazzName = Util.getClassShortName(this.getClass());

    // 1) Overload with PORTAL specific data
    strValue = getFieldValueInPortalExtraData(context, field, clazzName);
    if(strValue != null) {
      value = Util.toBoolean(strValue, value);
    }

    // 2) Overload with an USER specific data
    strValue = getFieldValueInMemberExtraData(context, field, clazzName);
    if(strValue != null) {
      value = Util.toBoolean(strValue, value);
    }

    // 3) Internal to overload
    value = PortalPolicyManager.getInstance().getBooleanFieldValue(context, field, this, value);

    return value;
  }

  /**
   * Specific case for category field
   * 
   * @param context
   * @param field
   * @return
   * @throws NoSuchFieldException
   */
  @SuppressWarnings("unchecked")
  public TreeSet<Category> getCategoryFieldValue(JcmsJspContext context, String field) throws NoSuchFieldException {
    if(context == null || Util.isEmpty(field)) return getCategoryFieldValue(field, null);

    TreeSet<Category> value = getCategoryFieldValue(field, context.getLoggedMember());

    String strValue;
    List<Category> list;
    String clazzName = Util.getClassShortName(this.getClass());

    // 1) Overload with PORTAL specific data
    strValue = getFieldValueInPortalExtraData(context, field, clazzName);
    // An override that resolves to no category leaves the earlier value in place.
    if(strValue != null) {
      list = JcmsUtil.stringToDataList(strValue, ",", Category.class);
      if(Util.notEmpty(list)) value = new TreeSet<Category>(list);
    }

    // 2) Overload with an USER specific data
    strValue = getFieldValueInMemberExtraData(context, field, clazzName);
    if(strValue != null) {
      list = JcmsUtil.stringToDataList(strValue, ",", Category.class);
      if(Util.notEmpty(list)) value = new TreeSet<Category>(list);
    }

    // 3) Internal to overload
    value = PortalPolicyManager.getInstance().getCategoryFieldValue(context, field, this, value);

    return value;
  }

  //
  // Utility method
  //
  
  /**
   * PORTAL specific extraData
   * 
   * @param context
   * @param field
   * @param clazzName
   * @return
   */
  private String getFieldValueInPortalExtraData(JcmsJspContext context, String field, String clazzName) {
    Data portal = (Data) context.getPortal();
    if(portal == null) {
      return null;
    }
    // The key is built from the portal class, the data class and the field. For example, portal
    // class MyPortal, data class Article and field title give "extra.MyPortal.Article.title".
    return portal.getExtraData("extra." + Util.getClassShortName(portal) + "." + clazzName + "." + field);
  }
  
  /**
   * USER specific extraData
   * 
   * @param context
   * @param field
   * @param clazzName
   * @return
   */
  private String getFieldValueInMemberExtraData(JcmsJspContext context, String field, String clazzName) {
    Member me = context.getLoggedMember();
    // DB members are skipped because getExtraData throws IllegalStateException for DBData.
    if(me == null || me instanceof DBMember) {
      return null;
    }
    return me.getExtraData("extra.Member." + clazzName + "." + field);
  }

  /*
   * ----------------------------------------------------------------------
   * Visual 
   * ----------------------------------------------------------------------
   */
  
  /**
   * @return : The URL used to display the data (without the trailing context).
   */
  public String getDisplayUrl(Locale locale) {
    // Precedence: a String stored under DISPLAY_URL_EXTRA_INFO, then the descriptive URL when that
    // is enabled, then "display.jsp?id=" followed by the id. The URL is relative, without the
    // context.
    Object url = getExtraInfo(DISPLAY_URL_EXTRA_INFO);
    if (url != null && url instanceof String) {
      return (String) url;
    } else if (DescriptiveURLs.isEnabled()) {
      return DescriptiveURLs.getDescriptiveURL(this, locale);
    } else {
      return "display.jsp?id=" + id;
    }
  }

  /**
   * Default getDisplayLink, which calls {@link #getDisplayLink(Locale, String, String, String, String, String, String, String)}
   */
  public String getDisplayLink(Locale locale) {
    return getDisplayLink(locale, null, null, null, null, null, null, null);
  }

  /**
   * getDisplayLink, which calls {@link #getDisplayLink(Locale, String, String, String, String, String, String, String)}
   */
  public String getDisplayLink(Locale locale, String prefix) {
    return getDisplayLink(locale, prefix, null, null, null, null, null, null);
  }

  /**
   * This method is used to generate the HTML A link to display
   * the object in jcms.
   *
   * @param prefix  prefix prepend before display url
   * @param params  query parameters appended to display url
   * @param anchor  anchor suffix append to display url and prefixed with # char
   * @param title  title attribute of the link
   * @param field  content type of the link label
   * @return link to #getDisplayUrl() surrounded by an a tag generated from #getDataName(lang)
   */
  public String getDisplayLink(Locale locale, String prefix, String params, String anchor, String title, String field, String css, String attributes) {
    StringBuilder sb = new StringBuilder();

    printDisplayLinkStart(sb, locale, prefix, params, anchor, title, field, css, attributes, null, false, null, null, null);
    printDataName(sb, locale, field);
    printDisplayLinkEnd(sb);
    
    return sb.toString();
  }
  
  /**
   * <p>Can be implemented to add custom a tag attributes be returned from {@link #getDisplayLinkHtmlAttributes()}, e.g.</p>
   * <code>return sb.append(" data-context='something'");</code>
   * <p>The default implementation is empty, subclasses are not obliged to call super, event though if they hierarchically should.</p>
   * @see #getDisplayLinkHtmlAttributes()
   */
  public StringBuilder updateDisplayLinkHtmlAttributes(StringBuilder sb) {
    return sb;
  }

  /**
   * <p>Can be implemented to add custom style to the &lt;a&gt; tag. e.g.</p>
   * <code>return sb.append(" li-strikethrough");</code>
   * <p>The default implementation is empty, subclasses are not obliged to call super, event though if they hierarchically should.</p>
   * @see #getDisplayLinkCss()
   */
  public StringBuilder updateDisplayLinkCss(StringBuilder sb) {
    return sb;
  }
  
  /**
   * <p>Can be implemented to add DataAttribute to the &lt;a&gt; tag.</p>
   * <p>The default implementation is empty, subclasses are not obliged to call super, event though if they hierarchically should.</p>
   * @see #getDisplayLinkDataAttribute()
   */
  public DataAttribute updateDisplayLinkDataAttribute(DataAttribute dataAttribute) {
    return dataAttribute;
  }

  /**
   * Can be used by external classes (e.g. Tag classes) to print a data link a tag start.
   * @param sb
   * @param locale
   * @param prefix
   * @param params
   * @param anchor
   * @param title
   * @param field
   * @param css
   * @param attributes
   */
  public void printDisplayLinkStart(StringBuilder sb,
                                    Locale locale,
                                    String prefix,
                                    String params,
                                    String anchor,
                                    String title,
                                    String field,
                                    String css,
                                    String attributes,
                                    HttpServletRequest request,
                                    boolean doNotPropagateParams,
                                    String[] updatedParamNames,
                                    String[] updatedParamValues,
                                    String[] updatedParamRemove) {
    printDisplayLinkStart(sb, locale, prefix, params, anchor, title, field, css, attributes, null, request, doNotPropagateParams, updatedParamNames, updatedParamValues, updatedParamRemove);
  }
  
  /**
   * Can be used by external classes (e.g. Tag classes) to print a data link a tag start.
   * @param sb
   * @param locale
   * @param prefix
   * @param params
   * @param anchor
   * @param title
   * @param field
   * @param css
   * @param attributes
   */
  public void printDisplayLinkStart(StringBuilder sb,
                                    Locale locale,
                                    String prefix,
                                    String params,
                                    String anchor,
                                    String title,
                                    String field,
                                    String css,
                                    String attributes,
                                    DataAttribute dataAttribute,
                                    HttpServletRequest request,
                                    boolean doNotPropagateParams,
                                    String[] updatedParamNames,
                                    String[] updatedParamValues,
                                    String[] updatedParamRemove ) {
    
    sb.append("<a href=\"");
    printDisplayUrl(sb, locale, prefix, params, anchor, request, doNotPropagateParams, updatedParamNames, updatedParamValues, updatedParamRemove);
    sb.append("\"");
    
    // An explicit title wins. Otherwise a FileDocument linked by its title gets its name plus
    // accessibility information as tooltip.
    if (title != null) {
      sb.append(" title=\"");
      sb.append(HttpUtil.encodeForHTMLAttribute(title));
      sb.append("\"");
    } else if((this instanceof FileDocument) && ("title".equals(field))) {
      sb.append(" title=\"");
      sb.append(HttpUtil.encodeForHTMLAttribute(getDataName(I18nUtil.getLanguageKey(locale)) + " (" + ((FileDocument)this).getAccessibilityInformation(locale, false) + ")"));
      sb.append("\"");
    }

    StringBuilder css_sb = new StringBuilder(); 
    // The class attribute is always written, possibly empty. A caller's css is prefixed with a
    // space before subclasses add theirs.
    sb.append(" class=\"");
    if(Util.notEmpty(css)) css_sb.append(" " + css);
    updateDisplayLinkCss(css_sb);
    sb.append(css_sb.toString());
    sb.append("\"");

    if (Util.notEmpty(attributes)) {
      sb.append(" ");
      sb.append(attributes);
    }
    
    String dataHtmlAttributes = getDisplayLinkHtmlAttributes();
    if (Util.notEmpty(dataHtmlAttributes)) {
      sb.append(" ");
      sb.append(dataHtmlAttributes);
    }

    // The data's own DataAttribute is always appended. The caller's is appended only when it is
    // not empty.
    sb.append(" " + getDisplayLinkDataAttribute().toString());
    
    if (Util.notEmpty(dataAttribute)) {
      sb.append(" " + dataAttribute.toString());
    }
    sb.append(">");
  }
  
  /**
   * @see {@link #updateDisplayLinkHtmlAttributes(StringBuilder)}   
   */
  public String getDisplayLinkHtmlAttributes() {
    StringBuilder sb = new StringBuilder();
    updateDisplayLinkHtmlAttributes(sb);
    return sb.toString();
  }

  /**
   * @see {@link #updateDisplayLinkCss(StringBuilder)}   
   */
  public String getDisplayLinkCss() {
    StringBuilder sb = new StringBuilder();
    updateDisplayLinkCss(sb);
    return sb.toString().trim();
  }
  
  /**
   * @see {@link #updateDisplayLinkDataAttribute(DataAttribute)}   
   * @return
   */
  public DataAttribute getDisplayLinkDataAttribute() {
    DataAttribute da = new DataAttribute();
    updateDisplayLinkDataAttribute(da);
    return da;
  }

  /**
   * Print the data name inside the data link when calling
   * printDisplayLinkStart() and printDisplayLinkEnd() methods
   * @see {@link #printDisplayLinkStart(StringBuilder, Locale, String, String, String, String, String, String, String, HttpServletRequest, boolean, String[], String[], String[])}
   * @see {@link #printDisplayLinkEnd(StringBuilder)}
   * 
   * @param sb
   * @param locale
   * @param field
   */
  public void printDataName(StringBuilder sb, Locale locale, String field) {
    // For a FileDocument linked by its content, accessibility information follows the name.
    sb.append(getDataName(I18nUtil.getLanguageKey(locale)));
    if((this instanceof FileDocument) && ("content".equals(field))) {
      sb.append(" (" + ((FileDocument)this).getAccessibilityInformation(locale, true) + ")");
    }
  }
  
  /**
   * Print the closing </a> balise when calling printDisplayLinkStart()
   * 
   * @param sb
   */
  public void printDisplayLinkEnd(StringBuilder sb) {
    sb.append("</a>");
  }

  /**
   * Can be used by external classes (e.g. Tag classes) to print a data display URL. It uses
   * #getDisplayUrl() as the base URL, and only appends the prefix/suffix/query/anchor if available.
   * It does not produce an <a> tag box.
   */
  public void printDisplayUrl(StringBuilder sb, Locale locale, String prefix, String query, String anchor) {
    printDisplayUrl(sb, locale, prefix, query, anchor, null, false, null, null, null);
  }

  public void printDisplayUrl(StringBuilder sb,
                              Locale locale,
                              String prefix,
                              String query,
                              String anchor,
                              HttpServletRequest request,
                              boolean doNotPropagateParams,
                              String[] updatedParamNames,
                              String[] updatedParamValues,
                              String[] updatedParamRemove) {
    if (prefix != null) {
      sb.append(prefix);
    }
    
    String url;
    // Parameters are rewritten only when one of these arguments asks for it. Otherwise the plain
    // display URL is used.
    if(!doNotPropagateParams && updatedParamNames == null && updatedParamValues == null && updatedParamRemove == null) {
      url = getDisplayUrl(locale);
    }
    else {
      url = JcmsUtil.getDisplayUrlWithUpdatedParams(this, locale, request, updatedParamNames, updatedParamValues, updatedParamRemove, true);
    }
    sb.append(url);

    // The query is joined with '?' when the URL has none, with "&amp;" otherwise, and with nothing
    // when the URL already ends in '?'. A leading "&amp;" or "&" on the query is dropped so the
    // separator is not doubled. For example, "display.jsp?id=x" with "&a=b" gives
    // "display.jsp?id=x&amp;a=b".
    if(Util.notEmpty(query)) {
      if (url.indexOf('?') == -1) {
        sb.append('?');
      }
      else if(!url.endsWith("?")) {
        sb.append("&amp;");  
      }

      if(query.startsWith("&amp;")) {
        query = query.substring("&amp;".length());
      }
      else if(query.startsWith("&")) {
        query = query.substring("&".length());
      }

      sb.append(query);
    }
    
    if(Util.notEmpty(anchor)) {
      // '#' is added only if the anchor lacks it.
      if (!anchor.startsWith("#")) {
        sb.append("#");
      }
      sb.append(anchor);
    }
  }

  /**
   * Note this method is intended to be override reading extraData
   * icon property.
   * 
   * @return icon code
   */
  public String getDataIcon() {
    // Overload with the property of type category can occur
    String code = channel.getProperty("types." + this.getClass().getSimpleName() + ".icon", "");
    
    // Overload with DataIconPlugin
    DataIconPolicyManager diManager = DataIconPolicyManager.getInstance();
    // The policy manager may replace the "types.<SimpleName>.icon" property. If the result is
    // empty, "types.Data.icon" is used.
    code = diManager.getDataIcon(this, code);

    if(Util.notEmpty(code)) return code;
    
    return channel.getProperty("types.Data.icon");
  }
  
  /**
   * Note this method is intended to be override reading extraData
   * to return the correct string used as alternative text to the dataIcon.
   * 
   * @see #getDataIcon()
   * @return alternative text for data icon.
   */
  public String getDataIconAlt(String lg) {
    // Overload with the property of type category can occur
    String code = channel.getProperty("types." + this.getClass().getSimpleName() + ".icon.alt", "");
    
    // Overload with DataIconPlugin
    DataIconPolicyManager diManager = DataIconPolicyManager.getInstance();
    code = diManager.getDataIconAlt(this, code, lg);

    // The code is used as a property key. The result is empty when no code is found.
    if(Util.notEmpty(code)) return JcmsUtil.glp(lg, code);

    // No generic management for DataIcon Alt which should be a non empty accurate string
    
    return "";
  }
  
  /**
   * Note this method is intended to be override reading extraData
   * to return the correct string used as title of the dataIcon.
   *  
   * @see #getDataIcon()
   * @return HTML title for data icon.
   */
  public String getDataIconTitle(String lg) {
    // Overload with the property of type category can occur
    String code = channel.getProperty("types." + this.getClass().getSimpleName() + ".icon.title", "");
    
    // Overload with DataIconPlugin
    DataIconPolicyManager diManager = DataIconPolicyManager.getInstance();
    code = diManager.getDataIconTitle(this, code, lg);

    if(Util.notEmpty(code)) return JcmsUtil.glp(lg, code);
    
    // Default return is the dataName
    return getDataName(lg);
  }
  
  /**
   * Note this method is intended to be override reading extraData
   * to generate some CSS style for icon manager.
   * 
   * @see #getDataIcon()
   * @return HTML class to be added on icon.
   */
  public String getDataIconCSS() {
    return null;
  }
  
  /**
   * @return builds an HTML representation of the data icon in the current user lang
   */
  public String getDataIconHtml() {
    return getDataIconHtml(channel.getCurrentUserLang());
  }
  
  /**
   * @param lg - Lang code or null for current
   * @return builds an HTML representation of the data icon
   */
  public String getDataIconHtml(String lg) {
    if(Util.isEmpty(lg)) { 
      lg = channel.getCurrentUserLang();
    }

    String i = getDataIcon();
    // No icon means an empty string, and the policy manager's HTML hook is not consulted.
    if(Util.isEmpty(i)) {
      return "";
    }
    
    String html = IconManager.getInstance().getHtmlIcon(i, getDataIconAlt(lg), getDataIconTitle(lg), null);
    
    // As a plugin of this functionality
    DataIconPolicyManager diManager = DataIconPolicyManager.getInstance();
    return diManager.getDataIconHtml(this, html, lg);
  }
  

  /*
   * ---------------------------------------------------------------------
   * Methods for Hibernate usage only
   * ---------------------------------------------------------------------
   */
  public Long getRowId() {
    return rowId;
  }
  
  /**
   * The row id also fixes the JCMS id. Extra info is moved in the same way as in setId, but the id
   * field is assigned directly instead of going through setId.
   */
  public void setRowId(Long rowId) {
    this.rowId = rowId;
    Map extraInfo = DataIndexManager.getInstance().removeExtraInfoMap(this);
    this.id =  HibernateUtil.buildJcmsId(this.getClass(), rowId);
    DataIndexManager.getInstance().setExtraInfoMap(this, extraInfo);
  }

  
  private transient String opAuthorId;

  public String getOpAuthorId () {
    if(opAuthor == null) {
      return opAuthorId;
    }
    return opAuthor.getId();
  }
  
  
  public void setOpAuthorId (String id) {
    opAuthorId = id;
    // The raw id is kept even when no member matches, so getOpAuthorId still returns it.
    opAuthor = channel.getMember(id);
      
    if(logger.isDebugEnabled() && opAuthor == null && Util.notEmpty(id)) {
      logger.debug("setOpAuthorId: no member found with id '" + id + "' for " + JcmsUtil.dataToString(this));
    }
  }
  
  public Member getOpDelegate() {
    return opDelegate;
  }

  public void setOpDelegate(Member opDelegate) {
    this.opDelegate = opDelegate;
  }

  public DataExtension getExtension() {
    return this.extension;
  }

  public void setExtension(DataExtension extension) {
    this.extension = extension;
    // Gives the extension a back-reference to this data. Null simply clears it.
    if(this.extension != null) {
      this.extension.setExtendedData(this);
    }
  }

  @Override
  public Object clone() {
    return super.clone();
  }
 
  /*
   * Utility methods for hybrid link field / Migration Hibernate
   */
  /**
   * Check the data array with the hybrid link array of id
   * and returns an updated version of the fecthed data array.
   * 
   * It is the reponsability of the invoker to be sure that 
   * each element of dbid array is a valid data id and that the
   * resolved data class is a subclass of {@code clazz} or an instance of clazz
   * 
   * @param clazz
   * @param data
   * @param dbid
   * @return
   */
  protected <T extends Data> T[] mergeHybridLink(Class<T> clazz, T[] data, String[] dbid) {
    // With no data, the id array alone is converted.
    if (Util.isEmpty(data)) {
      return JcmsUtil.stringArrayToDataArray(clazz, dbid);
    }
    
    // The result has the length of the longer array. Entries from data are copied first; then each
    // dbid that resolves overwrites the same index, and one that does not resolve keeps the data
    // entry. For example, data [A, null] with dbid ["x","y"], where only "y" resolves to Y, gives
    // [A, Y]. dbid must not be null when data is not empty.
    T[] result = (T[]) Array.newInstance(clazz, Math.max(Util.getSize(dbid), Util.getSize(data)));
    
    // Copy data
    System.arraycopy(data, 0, result, 0, data.length);
    
    // Overwrite with dbid computed array
    for (int i = 0; i < dbid.length; i++) {
      T subData = channel.getData(clazz, dbid[i]);
      if (subData == null) {
        continue;
      }
      result[i] = subData;
    }
    return result;
  }
  
  protected <T extends Data> Set<T> mergeHybridLink(Class<T> clazz, Set<? extends Data> data, Set<String> dbid) {
    boolean isDataEmpty = Util.isEmpty(data);
    boolean isDbIdEmpty = Util.isEmpty(dbid);
    // Null, not an empty set, when both inputs are empty. Elements are merged in a TreeSet, so
    // duplicates by its order collapse.
    if (isDataEmpty && isDbIdEmpty) {
      return null;
    }
    
    Set<T> result = new TreeSet<T>();
    if (!isDataEmpty) {
      result.addAll((Set<T>) data);
    }
    
    // Add the data resolved from dbid set
    if (!isDbIdEmpty) {
      for (String id : dbid) {
        T subData = channel.getData(clazz, id);
        if (subData == null) {
          continue;
        }
        result.add(subData);
      }
    }
    return result;
  }
  
  /**
   * The given array is modified. Each DBData entry moves, as its id, to the same index of the
   * returned array and becomes null in the input. For example, [D1(db), B] returns [id of D1,
   * null] and leaves [null, B]. Null is returned when there is no DB data, and the input is then
   * untouched.
   */
  protected String[] computeDBIDArray(Data[] data) {
    if (data == null) {
      return null;
    }
    String[] dbids = new String[data.length];
    boolean isDbData = false;
    for (int i = 0; i < data.length; i++) {
      if (!(data[i] instanceof DBData)) {
        continue;
      }
      dbids[i] = data[i].getId();
      data[i] = null;
      isDbData = true;
    }
    return isDbData ? dbids : null;
  }
  
  protected void cleanHybridCollection(Data[] data) {
    // Used only to strip DB data from the array; the ids are discarded.
    computeDBIDArray(data);
  }
  
  protected HashSet<String> computeDBIDSet(Set<? extends Data> data) {
    if (data == null) {
      return null;
    }
    // DB data is removed from the given set through its iterator, so the set must support removal.
    // Unlike the array and list variants, an empty set is returned when there is no DB data.
    HashSet<String> result = new HashSet<String>();
    for (Iterator<?> it = data.iterator(); it.hasNext();) {
      Data subData = (Data) it.next();
      if (!subData.isDBData()) {
        continue;
      }
      result.add(subData.getId());
      it.remove();
    }
    return result;
  }
  
  protected void cleanHybridCollection(Set<? extends Data> data) {
    computeDBIDSet(data);
  }
  
  protected ArrayList<String> computeDBIDList(List<? extends Data> data) {
    if (data == null) {
      return null;
    }
    final int size = data.size(); 
    // The id list is pre-filled with nulls so ids keep the same index as their data. The given
    // list must support set.
    ArrayList<String> dbids = new ArrayList<String>(data.size());
    for (int i = 0; i < size; i++) {
      dbids.add(null);
    }
    boolean isDbData = false;
    for (int i = 0; i < size; i++) {
    Data storedData = data.get(i);
    if (!(storedData instanceof DBData)) {
      continue;
    }
    dbids.set(i, storedData.getId());
    data.set(i, null);
    isDbData = true;
    }
    return isDbData ? dbids : null;
  }
  
  protected void cleanHybridCollection(List<? extends Data>  data) {
    computeDBIDList(data);
  }
  
  /**
   * Initialize all collections in DBData.<br>
   * <b>This method is only relevant in case of DBData. Using it on a standard Data throws directly an
   * {@link UnsupportedOperationException}</b>
   */
  public void initializeDBDataCollections() {
    if (!(this.isDBData())) {
      throw new UnsupportedOperationException("This method is reserved for DBData");
    }
    // Nothing implemented here, must be overriden in subclasses
  }
}
