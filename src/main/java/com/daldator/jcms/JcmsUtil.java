package com.daldator.jcms;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.daldator.io.IOUtil;
import com.daldator.io.ImageFormat;
import com.daldator.io.ImageInfo;
import com.daldator.io.RegexpFileFilter;
import com.daldator.io.ReverseFileFilter;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.jspengine.FakedHttpSession;
import com.daldator.jspengine.FakedServletContext;
import com.daldator.jspengine.FakedServletRequest;
import com.daldator.jspengine.FakedServletResponse;
import com.daldator.jspengine.TemplateEngine;
import com.daldator.jstore.BasicStorable;
import com.daldator.jstore.StoreUtil;
import com.daldator.util.DateUtil;
import com.daldator.util.HtmlUtil;
import com.daldator.util.JProperties;
import com.daldator.util.LangProperty;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.ComparatorUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;
import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Various helper methods for the channel. This class should be used after the
 * channel is initialized.
 */
public class JcmsUtil implements JcmsConstants {

  /**
   * Read by getRevision, which keeps only the text between "$Revision:" and the closing "$".
   */
  public static final String REVISION = "$Revision: 133793 $";

  /**
   * Set once channel.forbidden-html is empty or fails to compile; checkHtml then accepts
   * everything.
   */
  static boolean forbiddenNoPattern = false;

  static Properties revisionCache = new Properties();

  static Properties releasedRevisionCache;

  /**
   * Filled once by getClassList and then shared.
   */
  static ArrayList<Class<?>> classList;

  /**
   * Jars scanned by getClassList, relative to the lib directory it is given.
   */
  static String[] jarNames = {"jcms.jar", "jaliosutil.jar", "jstore.jar", "jtaglib.jar", "jdring.jar"};

  private static final Logger logger = Logger.getLogger(JcmsUtil.class);

  /**
   * Separators accepted by createInstances.
   */
  public static final String DELIMITERS = ",; \t\n";

  /**
   * Captured once when the class initializes, so the class must not be used before the channel
   * exists.
   */
  private static final Channel channel = Channel.getChannel();

  private static final String MULTILINGUAL_XML_ROOTELT_NAME = "ml";

  private static final String MULTILINGUAL_XML_VALUEELT_NAME = "value";

  /**
   * Is this JSP Legal to be included in a RequestDispatcher?
   */
  public static boolean isLegalFile(String path) {
    if (Util.isEmpty(path)) {
      return false;
    }

    // A path the channel cannot map to the filesystem is refused.
    String resource = channel.getRealPath(path);
    if (resource == null) {
      return false;
    }
    // File
    File file = new File(resource);
    if (!file.exists() || !file.isFile()) {
      return false;
    }

    // Check Extension
    if (!"jsp".equalsIgnoreCase(IOUtil.getExtension(file))) {
      return false;
    }

    // Check File is in WebApp Directory
    File directory = new File(channel.getWebappPath());
    // The file must be inside the webapp, but outside WEB-INF and the upload directory.
    if (!IOUtil.belongsToDirectory(directory, file)) {
      return false;
    }

    // Check File does not belong in WEB-INF Directory
    if (IOUtil.belongsToDirectory(new File(channel.getWebInfPath("/")), file)) {
      return false;
    }
    // Check File does not belong to upload Directory
    if (IOUtil.belongsToDirectory(new File(channel.getUploadPath("/")), file)) {
      return false;
    }

    // Check File does not belong to plugin Forbidden ressource
    PluginManager pm = PluginManager.getInstance();
    // Plugins can veto the path before the blacklist and whitelist apply.
    if (!pm.checkResourceAccess(path)) {
      return false;
    }

    // display.jsp cannot be included
    String rel = IOUtil.getRelativePath(directory, file);
    // matches() must cover the whole relative path, so only display.jsp at the webapp root is
    // refused here.
    if (rel.matches("display.jsp")) {
      return false;
    }

    // Check for Forbidden JSP
    if (Util.toBoolean(channel.getProperty("channel.security.forbidden-jsp-blacklist", null), false)) {
      // The blacklist is checked first. Each configured value is tried both as a literal path and
      // as a regex on the relative path.
      JProperties props = channel.getProperties("channel.security.forbidden-jsp.");
      if (props != null) {
        Collection<String> c = (Collection<String>) (Collection) props.values();
        for (String p : c) {
          if (rel.equals(p) || rel.matches(p)) {
            if (logger.isDebugEnabled()) {
              logSecurityIssue(logger, Level.DEBUG,
                  "'" + rel
                      + "' is not a valid JSP file authorized for dynamic inclusion, it has been blacklisted by property");
            }
            return false;
          }
        }
      }
    }

    // Check for Authorized JSP
    if (Util.toBoolean(channel.getProperty("channel.security.authorized-jsp-whitelist", null), false)) {
      // With the whitelist enabled, only relative paths listed exactly are accepted. Everything
      // else is refused, even if it passed the blacklist.
      JProperties props = channel.getProperties("channel.security.authorized-jsp.");
      if (props != null) {
        Collection<String> c = (Collection<String>) (Collection) props.values();
        for (String p : c) {
          if (rel.equals(p)) {
            return true;
          }
        }
      }
      if (logger.isDebugEnabled()) {
        logSecurityIssue(logger, Level.DEBUG, "'" + rel + "' is not a valid JSP file authorized for dynamic inclusion.");
      }
      return false;
    }

    // With neither list enabled, any file that passed the checks above is accepted.
    return true;
  }

  public static String convertToCSV(String lang, boolean value) {
    // Booleans are written as "o" or "-", not true or false.
    return (value ? "o" : "-");
  }

  public static String convertToCSV(String lang, long value) {
    return String.valueOf(value);
  }

  public static String convertToCSV(String lang, double value) {
    // Two decimals with default-locale symbols: 3.14159 gives "3.14" and 0.5 gives "0.50". Some
    // locales use a comma.
    return new DecimalFormat("#0.00").format(value);
  }

  public static String convertToCSV(String lang, Object obj) {
    String s = convertToCSVRecursive(lang, obj);
    return formatStringForCSV(s);
  }

  public static String convertToCSV(String lang, Object obj, boolean exportFullId) {
    String s = convertToCSVRecursive(lang, obj, false, exportFullId);
    return formatStringForCSV(s);
  }

  static String formatStringForCSV(String s) {
    s = Util.getString(s, "");
    // The cleanup regex runs after double quotes were doubled in convertToCSVRecursive. A
    // replacement must therefore not add a lone double quote.
    String m = channel.getProperty("csv.cleanup.regex", "");
    String r = channel.getProperty("csv.cleanup.replacement", "");
    // Every field is wrapped in double quotes, including empty ones; null gives a pair of quotes
    // with nothing inside.
    return "\"" + s.replaceAll(m, r) + "\"";
  }

  static String convertToCSVRecursive(String lang, Object obj) {
    return convertToCSVRecursive(lang, obj, true, false);
  }
  
  static String convertToCSVRecursive(String lang, Object obj, boolean display, boolean exportFullId) {
    if (obj == null) {
      return "";
    }
    if (lang == null) {
      lang = channel.getLanguage();
    }
    if (obj instanceof String) {
      return Util.getString((String) obj, "").replace("\"", "\"\"");
    }
    if (obj instanceof Data) {
      // The read-right check applies only while a servlet request is current. With none, as in
      // background tasks, every Data is exported.
      boolean isOnClientSide = Channel.getChannel().getCurrentServletRequest() != null;
      Member loggedMember = Channel.getChannel().getCurrentLoggedMember();
      if (isOnClientSide && !((Data) obj).canBeReadBy(loggedMember)) {
        return "";
      }

      Data data = ((Data) obj);
      // display gives "Name [id]". Otherwise the result is the id alone when exportFullId is set,
      // or the name alone.
      if (display) {
        return convertToCSVRecursive(lang, data.getDataName(lang)) + " [" + data.getId() + "]";
      } else {
        if (exportFullId) {
          return data.getId();
        } else {
          return convertToCSVRecursive(lang, data.getDataName(lang));
        }
      }
    }
    if (obj instanceof Date) {
      return channel.getDateTimeFormat(lang).format(((Date) obj));
    }
    if (obj instanceof Collection<?>) {
      int i = 0;
      StringBuilder sb = new StringBuilder();
      for (Object o : (Collection<?>) obj) {
        // Collection and array items are joined by newlines into one field, which the outer quotes
        // keep together.
        sb.append((i > 0) ? "\n" : "").append(convertToCSVRecursive(lang, o, display, exportFullId));
        i++;
      }
      return sb.toString();
    }
    if (obj.getClass().isArray()) {
      Object[] arr = (Object[]) obj;
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < arr.length; i++) {
        sb.append((i > 0) ? "\n" : "").append(convertToCSVRecursive(lang, arr[i], display, exportFullId));
      }
      return sb.toString();
    }
    if (obj.getClass().isPrimitive()) {
      return obj.toString();
    }
    // Wrapper types use toString, so a Boolean inside a collection is "true", unlike the "o"/"-"
    // of the boolean overload.
    if (Arrays
        .asList(new Class<?>[] {Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Long.class,
            Float.class, Double.class})
        .contains(obj.getClass())) {
      return obj.toString();
    }
    // Any other type yields an empty string.
    return "";
  }

  /**
   * Prints a List of Data into the given writer using their CSV Format. The
   * specified Set presumably only contains homogeneous object. The method issues
   * the toCSV method for each element of the set, which is invoked on the
   * elements declared type.
   */
  @SuppressWarnings("unchecked")
  public static void exportCSV(Set<? extends Data> data, String lang, Writer w) {
    if (Util.isEmpty(data) || w == null) {
      return;
    }
    // w is only wrapped, never flushed or closed; the caller owns it.
    PrintWriter pw = new PrintWriter(w);

    // Try to get objects declared type
    Class<? extends Data> declaredType = null;
    // The header comes from the static getCSVHeader(String) method of the elements type
    try {
      // getCSVHeader is looked up on the first element's class. The class that declares it then
      // decides which elements are exported.
      Class<? extends Data> elementType = data.iterator().next().getClass();
      Method getCSVHeader = elementType.getMethod("getCSVHeader", String.class);
      declaredType = (Class<? extends Data>) getCSVHeader.getDeclaringClass();
      pw.println(getCSVHeader.invoke(null, lang));
    } catch (Exception e) {
      logger.warn("exportCSV: Cannot print header", e);
    }
    
    for (Data elem : data) {
      // Elements not of that class are skipped with a warning. If the header lookup failed,
      // declaredType stays null and every element is printed.
      if (declaredType != null && !declaredType.isAssignableFrom(elem.getClass())) {
        logger.warn("method exportCSV has been called on an non homogeneous set " + data);
        continue;
      }
      pw.println(elem.toCSV(lang));
    }
  }

  /**
   * Prints of the DataIntegrity Report into the given writer
   */
  public static void exportCSVIntegrityReport(String lang, Writer w) {
    Map<Data, ControllerStatus> report = channel.getDataIntegrityReport(false);
    exportCSVIntegrityReport(report, lang, w);
  }

  /**
   * Prints the given DataIntegrity Report into the given writer
   */
  public static void exportCSVIntegrityReport(Map<Data, ControllerStatus> report, String lang, Writer w) {
    if (w == null) {
      return;
    }

    // Columns are id, type, name and message, separated by ';', with each value quoted by
    // convertToCSV.
    PrintWriter pw = new PrintWriter(w);
    // Header
    pw.print(convertToCSV(lang,                           glp(lang, "ui.com.lbl.id")));
    pw.print(";");
    pw.print(convertToCSV(lang,                           glp(lang, "ui.adm.dic.lbl.type")));
    pw.print(";");
    pw.print(convertToCSV(lang,                           glp(lang, "ui.adm.dic.lbl.value")));
    pw.print(";");
    pw.println(convertToCSV(lang,                         glp(lang, "ui.adm.dic.lbl.const")));

    // Datas
    for (Map.Entry<Data, ControllerStatus> entry : report.entrySet()) {
      Data data         = entry.getKey();
      ControllerStatus statusError = entry.getValue();

      pw.print(convertToCSV(lang,                         data.getId()));
      pw.print(";");
      pw.print(convertToCSV(lang,                         Util.getClassShortName(data)));
      pw.print(";");
      pw.print(convertToCSV(lang,                         data.getDataName(lang)));
      pw.print(";");
      pw.println(convertToCSV(lang,                       statusError.getMessage(lang)));
    }
  }

  public static TreeSet getSortedClass(final Collection col, final Workspace workspace, final String userLang) {

    Comparator comp = new Comparator<Class<?>>() {
      public int compare(Class<?> o1, Class<?> o2) {
        String label1 = Util.isEmpty(workspace) ? channel.getTypeLabel(o1, userLang) : workspace.getTypeLabel(o1, userLang);
        String label2 = Util.isEmpty(workspace) ? channel.getTypeLabel(o2, userLang) : workspace.getTypeLabel(o2, userLang);
        // Falling back to the class name when labels are missing or equal keeps distinct classes
        // apart, because TreeSet drops an element whose comparison returns 0.
        if (Util.isEmpty(label1) || Util.isEmpty(label2) || label1.equals(label2)) {
          return o1.getName().compareTo(o2.getName());
        } else {
          // Accents and case are ignored for ordering, so an accented label sorts next to its
          // plain form.
          return Util.unaccentuate(label1).compareToIgnoreCase(Util.unaccentuate(label2));
        }
      }
    };

    TreeSet ts = new TreeSet(comp);
    if (Util.notEmpty(col)) {
      ts.addAll(col);
    }

    return ts;

  }

  /**
   * @return the Class with the given name. Returns the given defaultClass if
   *         name is empty or if the class cannot be found.
   */
  public static Class getClass(String name, Class defaultClass) {
    if (Util.isEmpty(name)) {
      return defaultClass;
    }
    try {
      Class cl = channel.getClass(name);
      // A null from the channel is treated like a missing class.
      return (cl == null ? defaultClass : cl);
    } catch (ClassNotFoundException ignore) {
      logger.warn("An exception occured while retrieving class from class name \"" + name + "\"", ignore);
    }
    return defaultClass;
  }

  public static Set<Member> getMemberSetFromGroups(String[] groups) {
    // Empty input gives null, but groups that do not exist give an empty set.
    if (Util.isEmpty(groups)) {
      return null;
    }
    Set<Member> set = new TreeSet<Member>();
    for (int i = 0; i < groups.length; i++) {
      Group gr = channel.getGroup(groups[i]);
      if (gr != null) {
        set.addAll(gr.getMemberSet());
      }
    }
    return set;
  }

  /**
   * Returns all the Members from the given Groups and Members
   * @param excluded List of Member to exclude
   */
  public static Member[] getAllMembers(Group[] groups, Member[] members, Member... excluded) {
    // Insertion order is kept: group members first, then explicit members. Duplicates collapse by
    // Member equality.
    Set<Member> recipients = new LinkedHashSet<Member>();

    // Add Members from the groups
    if (Util.notEmpty(groups)) {
      for (Group group : groups) {
        if (group != null) {
          recipients.addAll(group.getMemberSet());
        }
      }
    }

    // Add Members
    if (Util.notEmpty(members)) {
      for (Member member : members) {
        if (member != null) {
          recipients.add(member);
        }
      }
    }

    // exclude
    if (Util.notEmpty(excluded)) {
      // Both branches remove recipients whose id matches an excluded member. They differ only in
      // which side drives the outer loop.
      if (recipients.size() > excluded.length) {
        for (Member member : excluded) {
          remove(recipients, member);
        }
      } else {
        Iterator<Member> it = recipients.iterator();
        while (it.hasNext()) {
          Member member = it.next();
          if (contains(excluded, member)) {
            it.remove();
          }
        }
      }
    }
    
    return recipients.toArray(new Member[0]);
  }

  private static void remove(Set<Member> recipients, Member member) {
    if (recipients == null || member == null) {
      return;
    }
    Iterator<Member> it = recipients.iterator();
    while (it.hasNext()) {
      Member curMember = it.next();
      // Matching is by id, not equals. The scan stops at the first hit, relying on one member per
      // id in the set.
      if (curMember.getId().equals(member.getId())) {
        it.remove();
        break;
      }
    }
  }

  private static boolean contains(Member[] recipients, Member member) {
    if (recipients == null || member == null) {
      return false;
    }
    for (Member curMember : recipients) {
      if (curMember != null && curMember.getId().equals(member.getId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Get a List of Data associated to the given String with the given delimiters
   */
  public static List<Data> stringToDataList(String string, String delim) {
    return stringToDataList(string, delim, null);
  }
  
  /**
   * Get a List of Data associated to the given String with the given delimiters
   */
  public static <T extends Data> List<T> stringToDataList(String string, String delim, Class<T> filterClass) {
    List<T> list = new ArrayList();
    if (Util.isEmpty(string)) {
      return list;
    }

    String[] data = Util.split(string, delim);
    for (int i = 0; i < data.length; i++) {
      // Ids are trimmed. Unknown ids and objects not of filterClass are dropped; duplicates are
      // kept.
      String id = (data[i] != null ? data[i].trim() : null);
      Data mydata = channel.getData(id);
      if (mydata != null && (filterClass == null || filterClass.isInstance(mydata))) {
        list.add((T) mydata);
      }
    }

    return list;
  }

  /**
   * Returns a string of concatenated Data identifier, separated by the given separator
   */
  public static <T extends Data> String dataListToString(Collection<T> dataList, String separator) {
    if (dataList == null) {
      return "";
    }

    StringBuffer buf = new StringBuffer();
    boolean first = true;
    for (Data data : dataList) {
      // Null elements still take a separator: [a, null, b] with "," gives "a,,b".
      if (!first) {
        buf.append(separator);
      }
      if (data != null) {
        buf.append(data.getId());
      }
      first = false;
    }
    return buf.toString();
  }

  public static String[] dataArrayToNameArray(Data[] data, String lang) {
    if (data == null) {
      return null;
    }

    // Same length as the input; null entries stay null at their position.
    String[] names = new String[data.length];
    for (int i = 0; i < data.length; i++) {
      if (data[i] != null) {
        names[i] = data[i].getDataName(lang);
      }
    }
    return names;
  }

  public static String[] dataArrayToStringArray(Data[] data) {
    if (data == null) {
      return null;
    }

    String[] ids = new String[data.length];
    for (int i = 0; i < data.length; i++) {
      if (data[i] != null) {
        ids[i] = data[i].getId();
      }
    }
    return ids;
  }

  public static Data[] stringArrayToDataArray(String[] ids) {
    if (ids == null) {
      return null;
    }

    Data[] data = new Data[ids.length];
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] != null) {
        data[i] = channel.getData(ids[i]);
      }
    }
    return data;
  }
  
  public static <T extends Data> T[] stringArrayToDataArray(Class<T> clazz, String[] ids) {
    if (ids == null) {
      return null;
    }

    T[] data = (T[]) java.lang.reflect.Array.newInstance(clazz, ids.length);
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] != null) {
        data[i] = channel.getData(clazz, ids[i]);
      }
    }
    return data;
  }

  /**
   * Build a set of Ids, from a collection of Data, by using
   * <code>Data.getId()</code> on each Data. Null elements are skipped and ids
   * are kept in the iteration order of the given collection.
   */
  public static <T extends Data> Set<String> dataCollectionToIdSet(Collection<T> dataSet) {
    Set<String> result = new LinkedHashSet<String>();
    if (dataSet == null) {
      return result;
    }

    Iterator<T> it = dataSet.iterator();
    while (it.hasNext()) {
      Data data = it.next();
      if (data == null) {
        continue;
      }
      String id = data.getId();
      result.add(id);
    }
    return result;
  }

  public static <T extends Data> List<String> dataCollectionToIdList(Collection<T> dataCollection) {
    return dataCollectionToIdList(dataCollection, false);
  }

  public static <T extends Data> List<String> dataCollectionToIdList(Collection<T> dataCollection, boolean keepNullIds) {
    List<String> result = new ArrayList<String>();
    if (dataCollection == null) {
      return result;
    }

    Iterator<T> it = dataCollection.iterator();
    while (it.hasNext()) {
      Data data = it.next();
      if (data == null) {
        if (keepNullIds) {
          result.add(null);
        }
        continue;
      }
      String id = data.getId();
      result.add(id);
    }
    return result;
  }

  public static Set<String> dataArrayToIdSet(Data[] dataArray) {
    // Unlike dataCollectionToIdSet, iteration order is not kept and empty ids are skipped.
    Set<String> result = new HashSet<String>();
    if (dataArray == null) {
      return result;
    }

    for (int i = 0; i < dataArray.length; i++) {
      if (dataArray[i] == null) {
        continue;
      }
      String id = dataArray[i].getId();
      if (Util.notEmpty(id)) {
        result.add(id);
      }
    }

    return result;
  }

  public static <T extends Data> Set<T> idCollectionToDataSet(Collection<String> ids, Class<T> filterClass) {
    return idCollectionToDataLinkedHashSet(ids, filterClass);
  }
  
  public static <T extends Data> LinkedHashSet<T> idCollectionToDataLinkedHashSet(Collection<String> ids, Class<T> filterClass) {
    LinkedHashSet<T> result = new LinkedHashSet<T>();
    if (Util.isEmpty(ids)) {
      return result;
    }

    fillIdCollectionWithDataCollection(ids, filterClass, result);
    return result;
  }

  public static <T extends Data> TreeSet<T> idCollectionToDataTreeSet(Collection<String> ids, Class<T> filterClass) {
    TreeSet<T> result = new TreeSet<T>();
    if (Util.isEmpty(ids)) {
      return result;
    }

    fillIdCollectionWithDataCollection(ids, filterClass, result);
    return result;
  }

  public static <T extends Data> HashSet<T> idCollectionToDataHashSet(Collection<String> ids, Class<T> filterClass) {
    HashSet<T> result = new HashSet<T>();
    if (Util.isEmpty(ids)) {
      return result;
    }

    fillIdCollectionWithDataCollection(ids, filterClass, result);
    return result;
  }

  public static <T extends Data> List<T> idCollectionToDataList(Collection<String> ids, Class<T> filterClass) {
    return idCollectionToDataList(ids, filterClass, false);
  }

  public static <T extends Data> List<T> idCollectionToDataList(Collection<String> ids, Class<T> filterClass, boolean keepNullObject) {
    ArrayList<T> result = new ArrayList<T>();
    if (Util.isEmpty(ids)) {
      return result;
    }

    fillIdCollectionWithDataCollection(ids, filterClass, result, keepNullObject);
    return result;
  }

  public static <T extends Data> void fillIdCollectionWithDataCollection(Collection<String> ids, Class<T> filterClass, Collection<T> coll) {
    fillIdCollectionWithDataCollection(ids, filterClass, coll, false);
  }

  /**
   * method used to fill a collection with the data corresponding to each ID.
   * @param ids a list of IDs
   * @param filterClass the class the data must be an instance of (no filter if null)
   * @param coll the collection to fill with the data corresponding to each
   *          ID.
   * @param keepNullObject if true this method adds null object if no object is
   *          found for an ID.
   */
  public static <T extends Data> void fillIdCollectionWithDataCollection(Collection<String> ids, Class<T> filterClass, Collection<T> coll,
      boolean keepNullObject) {
    for (String id : ids) {
      Data mydata = channel.getData(id);
      // keepNullObject adds null only for unknown ids. An object of the wrong class is dropped
      // even then, so positions may no longer line up with ids.
      if (mydata == null && keepNullObject) {
        coll.add(null);
      } else if (mydata != null && (filterClass == null || filterClass.isInstance(mydata))) {
        coll.add((T) mydata);
      }
    }
  }

  public static <T extends Data> T[] idCollectionToDataArray(Collection<String> ids, Class<T> filterClass) {
    // Unlike the collection variants, empty input gives null. filterClass is required because it
    // types the array.
    if (Util.isEmpty(ids)) {
      return null;
    }

    T[] result = (T[]) java.lang.reflect.Array.newInstance(filterClass, ids.size());

    int i = 0;
    for (String id : ids) {
      // Unresolved ids leave null slots; the array length is always ids.size().
      result[i++] = channel.getData(filterClass, id);
    }

    return result;
  }

  /**
   * Returns a string of concatenated Data names in the given language and
   * separated by the given separator
   */
  public static String join(Collection<? extends Data> col, String separator, String lang) {
    if (Util.isEmpty(col)) {
      return "";
    }

    return join(col.iterator(), separator, lang);
  }

  /**
   * Returns a string of concatenated Data names in the given language and
   * separated by the given separator
   */
  public static String join(Iterator it, String separator, String lang) {
    StringBuffer buf = new StringBuffer();
    while (it.hasNext()) {
      Object o = it.next();
      if (!(o instanceof Data)) {
        continue;
      }
      Data data = (Data) o;

      // A separator follows every name and the last one is cut: names A and B with ", " give "A,
      // B, ", then "A, B". Non-Data elements are skipped.
      buf.append(data.getDataName(lang) + separator);
    }

    String res = buf.toString();
    if (res.length() > 0) {
      res = res.substring(0, res.length() - separator.length());
    }
    return res;
  }

  /**
   * Replaces each String[] value of map1 by a new array having the length of
   * the first non-null String[] value of map2, keeping the existing elements.
   */
  public static Map expandArray(Map map1, Map map2) {
    // - length of the first non-null array of map2
    int length = 0;
    // The length comes from the first non-null array in map2's iteration order, or 0 if there is
    // none.
    for (Iterator it = map2.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      String[] v2 = (String[]) entry.getValue();
      if (v2 != null) {
        length = v2.length;
        break;
      }
    }

    // - resize the arrays of map1
    for (Iterator it = map1.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      String[] v1 = (String[]) entry.getValue();
      String[] v2 = new String[length];
      // Every value of map1 is replaced in place, including nulls, which become arrays of nulls.
      // Example: a v1 of length 5 with length 3 keeps its first 3 elements.
      entry.setValue(v2);
      if (v1 == null) {
        continue;
      }
      System.arraycopy(v1, 0, v2, 0, (v1.length > length) ? length : v1.length);
    }
    return map1;
  }

  /**
   * Returns a new array having the size of array2 and holding the first
   * elements of array1.
   */
  public static String[] expandArray(String[] array1, String[] array2) {
    if (array2 == null) {
      return null;
    }

    int size2 = array2.length;
    String[] result = new String[size2];
    if (array1 == null) {
      return result;
    }

    // Example: ["a", "b"] with an array2 of length 4 gives ["a", "b", null, null].
    System.arraycopy(array1, 0, result, 0, (array1.length > size2) ? size2 : array1.length);

    return result;
  }

  /**
   * This method computes the next Date at which a Timeable should be scheduled
   * It adds the millisecs to the specified Date
   */
  public static Date getScheduleDate(Date time, long millisec, boolean past) {
    return getScheduleDate(time, time, millisec, past);
  }

  /**
   * This method computes the next Date at which a Timeable should be scheduled
   * It adds the millisecs to the reference Date
   */
  public static Date getScheduleDate(Date time, Date reference, long millisec, boolean past) {
    Calendar reference_c = Calendar.getInstance();
    reference_c.setTime(reference);

    Calendar time_c = Calendar.getInstance();
    time_c.setTime(time);
    // Compute the schedule date
    int[] intervals = getScheduleModifier(millisec, past);
    loopScheduleDate(time_c, reference_c, intervals, past);
    return time_c.getTime();
  }

  /**
   * This method computes the next Date at which a Timeable should be scheduled
   * It uses the startDate as reference
   */
  public static Date[] getScheduleDate(Date startDate, Date currentDate, Date[] times, long millisec, boolean past) {
    Calendar reference_c = Calendar.getInstance();
    reference_c.setTime(currentDate);

    Calendar time_c = Calendar.getInstance();
    time_c.setTime(startDate);

    // Compute the schedule date
    int[] intervals = getScheduleModifier(millisec, past);
    int index = 0;
    // When the start and current dates are equal no interval is applied and index stays 0, so
    // every entry of times comes back unchanged.
    if (!startDate.equals(currentDate)) {
      index = loopScheduleDate(time_c, reference_c, intervals, past);
    }

    if (times == null) {
      return null;
    }
    // Compute the schedule each time
    Date[] dates = new Date[times.length];
    for (int i = 0; i < times.length; i++) {
      Calendar time_c2 = Calendar.getInstance();
      time_c2.setTime(times[i]);
      // Each time is shifted by the same number of intervals that brought startDate past
      // currentDate.
      loopScheduleDate(time_c2, intervals, past, index);
      dates[i] = time_c2.getTime();
    }

    return dates;
  }

  public static int loopScheduleDate(Calendar time, Calendar reference, int[] intervals, boolean past) {
    return loopScheduleDate(time, reference, intervals, past, -1);
  }

  public static int loopScheduleDate(Calendar time, int[] intervals, boolean past, int step_max) {
    return loopScheduleDate(time, null, intervals, past, step_max);
  }

  /**
   * This method sets the Date of a Calendar, by adding a variable step to it
   * @return the number of steps done
   */
  private static int loopScheduleDate(Calendar time, Calendar reference, int[] intervals, boolean past, int step_max) {
    int step = 0;

    // A negative step_max means no limit. Without a reference the loop then only ends at
    // Integer.MAX_VALUE steps, so callers passing no reference give a real bound.
    if (step_max < 0) {
      step_max = Integer.MAX_VALUE;
    }

    java.util.Date time_i = time.getTime();
    Calendar time_i_c = Calendar.getInstance();
    time_i_c.setTime(time_i);
    // Each pass first tests the value built in the previous pass, then rebuilds from the original
    // time. So the count returned is one more than the intervals applied (k intervals give k + 1),
    // or 0 when the start already passes the test. Passing that count back as step_max reapplies
    // the same k intervals.
    for (; step < step_max; step++) {
      // With past true the loop stops on the first value after the reference; with past false, on
      // the first value before it. An exact match stops the loop only from the third pass on.
      if (reference != null) {
        if (past && time_i_c.after(reference)) {
          return step;
        }
        if (!past && time_i_c.before(reference)) {
          return step;
        }
        if (step > 1 && time_i_c.equals(reference)) {
          return step;
        }
      }
      // Offsets are multiplied by step and added to the untouched start rather than chained, so
      // month arithmetic does not drift. From 31 January, +1 month gives the end of February and
      // +2 months gives 31 March.
      time_i_c.setTime(time_i);
      if (intervals[6] != 0) {
        time_i_c.add(Calendar.MILLISECOND, intervals[6] * step);
      }
      if (intervals[5] != 0) {
        time_i_c.add(Calendar.SECOND, intervals[5] * step);
      }
      if (intervals[4] != 0) {
        time_i_c.add(Calendar.MINUTE, intervals[4] * step);
      }
      if (intervals[3] != 0) {
        time_i_c.add(Calendar.HOUR_OF_DAY, intervals[3] * step);
      }
      if (intervals[2] != 0) {
        time_i_c.add(Calendar.DAY_OF_WEEK, intervals[2] * step);
      }
      if (intervals[1] != 0) {
        time_i_c.add(Calendar.WEEK_OF_MONTH, intervals[1] * step);
      }
      if (intervals[0] != 0) {
        time_i_c.add(Calendar.MONTH, intervals[0] * step);
      }

      time.setTime(time_i_c.getTime());
    }
    return step;
  }

  /**
   * Splits a duration into [months, weeks, days, hours, minutes, seconds, millis]
   * @param past get the past (<i>true</i>) or the futur (<i>false</i>) possible
   *          date.
   * @return an array modifying the date according the past or futur is
   *         requested.
   */
  public static int[] getScheduleModifier(long modtime, boolean past) {
    // The index layout [months, weeks, days, hours, minutes, seconds, millis] is the one
    // loopScheduleDate reads. A month is fixed at 31 days.
    int[] intervals = new int[7];
    // With past true all intervals are positive and dates move forward; with past false they are
    // negative.
    int sign = (past == true) ? 1 : -1;

    // Month
    intervals[0] = sign * (int) (modtime / 2678400000L);
    // 31 days = 31 × 86,400,000 = 2,678,400,000 ms. Example: 40 days (3,456,000,000 ms) gives 1
    // month and leaves 777,600,000 ms for the steps below.
    modtime %= 2678400000L;

    // Week
    intervals[1] = sign * (int) (modtime / 604800000L);
    // 7 days = 604,800,000 ms. Continuing the example, 777,600,000 ms gives 1 week and leaves
    // 172,800,000 ms, which is 2 days.
    modtime %= 604800000L;

    // Day
    intervals[2] = sign * (int) (modtime / (24 * 3600 * 1000));
    modtime %= (24 * 3600 * 1000);

    // Hour
    intervals[3] = sign * (int) (modtime / (3600 * 1000));
    // Example: 5,400,000 ms (90 minutes) gives hour 1 here and minute 30 on the next step.
    modtime %= (3600 * 1000);

    // Min
    intervals[4] = sign * (int) (modtime / (60 * 1000));
    modtime %= (60 * 1000);

    // Sec
    intervals[5] = sign * (int) (modtime / 1000);
    modtime %= 1000;

    // Milli-Sec
    intervals[6] = sign * (int) (modtime);

    return intervals;
  }

  /**
   * Builds a schedule string "&lt;minute&gt; &lt;hour&gt; &lt;dayOfMonth&gt; &lt;dayOfWeek&gt;"
   * (-1 for unused fields) from the given date and period ("everyhour",
   * "everyday", "everyweek" or "everymonth"). Returns "never" if the date is
   * empty or the period unknown.
   */
  public static String parseSchedule(String time, String period, String lang) {
    String schedule = "never";

    // A parse failure before the minute is set leaves "never".
    try {
      // Dates (time initials)
      if (Util.notEmpty(time)) {
        Date date = channel.getDateTimeFormat(lang).parse(time);
        Calendar cal = Calendar.getInstance(I18nUtil.getLocale(lang));
        cal.setTime(date);
        // Example: a time of 14:05 with everyday gives "5 14 -1 -1". With everyweek on a Monday it
        // gives "5 14 -1 2", using Calendar.DAY_OF_WEEK numbering.
        schedule = cal.get(Calendar.MINUTE) + " ";
        if (period.equals("everyhour")) {
          schedule += "-1 -1 -1";
        } else if (period.equals("everyday")) {
          schedule += cal.get(Calendar.HOUR_OF_DAY) + " -1 -1";
        } else if (period.equals("everyweek")) {
          schedule += cal.get(Calendar.HOUR_OF_DAY) + " -1 " + cal.get(Calendar.DAY_OF_WEEK);
        } else if (period.equals("everymonth")) {
          schedule += cal.get(Calendar.HOUR_OF_DAY) + " " + cal.get(Calendar.DAY_OF_MONTH) + " -1";
        } else {
          schedule = "never";
        }
      }
    } catch (Exception ignore) {
      logger.warn("Bad Date format in JCMS schedule", ignore);
    }

    return schedule;
  }

  /**
   * Returns a readable text for a schedule "&lt;minute&gt; &lt;hour&gt; &lt;dayOfMonth&gt;
   * &lt;month&gt; &lt;dayOfWeek&gt;" ("*" for any value).
   */
  public static String formatSchedule(String lang, String schedule) {
    if (Util.isEmpty(schedule)) {
      return "";
    }
    // Exactly five whitespace-separated fields are read; fewer make nextToken throw
    // NoSuchElementException, and extra fields are ignored.
    StringTokenizer tokenizer = new StringTokenizer(schedule);
    String minuteStr = tokenizer.nextToken();
    String hourStr = tokenizer.nextToken();
    String dayOfMonthStr = tokenizer.nextToken();
    String monthStr = tokenizer.nextToken();
    String dayOfWeekStr = tokenizer.nextToken();
    int minute = "*".equals(minuteStr) ? 0 : Integer.parseInt(minuteStr);
    int hour = "*".equals(hourStr) ? 0 : Integer.parseInt(hourStr);
    // -1 marks a field that is not fixed. A '*' minute or hour is shown as 0.
    int dayOfMonth = "*".equals(dayOfMonthStr) ? -1 : Integer.parseInt(dayOfMonthStr);
    int month = "*".equals(monthStr) ? -1 : Integer.parseInt(monthStr);
    int dayOfWeek = "*".equals(dayOfWeekStr) ? -1 : Integer.parseInt(dayOfWeekStr);

    Locale locale = I18nUtil.getLocale(lang);
    Calendar cal = Calendar.getInstance(locale);

    int everyday = 1;
    int weekly = 2;
    int monthly = 3;
    int yearly = 4;
    int kind = everyday;

    // getTime() forces the calendar to recompute its fields after each set
    cal.set(Calendar.MINUTE, minute);
    cal.getTime();
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.getTime();
    // Day 1 is set before the month so that the lenient calendar does not roll over. On the 31st,
    // setting February would otherwise land in March.
    cal.set(Calendar.DAY_OF_MONTH, 1);
    cal.getTime();
    if (month != -1) {
      // The month field is used as a Calendar.MONTH index, so 0 is January.
      cal.set(Calendar.MONTH, month);
      cal.getTime();
      kind = yearly;
    }
    if (dayOfMonth != -1) {
      cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      cal.getTime();
      if (kind == everyday) {
        kind = monthly;
      }
    }
    // A day of week is used only when no day of month is given. In that case the text is weekly
    // even if a month was set.
    if (dayOfWeek != -1 && dayOfMonth == -1) {
      // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
      cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
      cal.getTime();
      kind = weekly;
    }

    Date date = cal.getTime();
    String time = DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(date);
    if (kind == weekly) {
      // The day name is formatted from the calendar date set above, not from the number itself.
      String day = new SimpleDateFormat("EEEEE", locale).format(date);
      return glp(lang, "ui.schedule.weekly", day, time);
    }
    if (kind == monthly) {
      return glp(lang, "ui.schedule.monthly1", "" + dayOfMonth, time);
    }
    if (kind == yearly) {
      String monthName = new SimpleDateFormat("MMMMM", locale).format(date);
      return glp(lang, "ui.schedule.monthly2", "" + dayOfMonth, monthName, time);
    }
    return glp(lang, "ui.schedule.everyday", time);
  }

  /**
   * Parses a comma separated list of timestamps (in milliseconds) into a set
   * of dates sorted in reverse order. Non positive values are ignored.
   */
  public static SortedSet<Date> stringToDateSet(String dates_str) {
    List list = Util.splitToList(dates_str, ",");
    // Reverse natural order: the most recent date comes first.
    TreeSet<Date> dates = new TreeSet<Date>(ComparatorUtils.reversedComparator(ComparatorUtils.NATURAL_COMPARATOR));
    if (Util.notEmpty(list)) {
      for (String str : (List<String>) list) {
        // Unparsable values become 0 and are skipped like other non-positive ones.
        long millis = Util.toLong(str, 0L);
        if (millis > 0L) {
          dates.add(new Date(millis));
        }
      }
    }
    return dates;
  }

  /**
   * Returns the timestamps (in milliseconds) of the given dates, separated by commas.
   */
  public static String dateSetToString(SortedSet<Date> dates) {
    if (Util.isEmpty(dates)) {
      return "";
    }
    List<String> list = new ArrayList<String>(dates.size());
    // Follows the set's own order; nothing is sorted here.
    for (Date date : dates) {
      list.add(String.valueOf(date.getTime()));
    }
    return Util.join(list, ",");
  }

  /**
   * @return the classpath for any services deployed in the Webapp
   * This method returns a classpath string including templates,
   * classes, libs, and any other resource needed for using parts of
   * the WebApp without a running servlet engine
   */
  public static String getWebappClasspath() {
    StringBuffer classpath = new StringBuffer();
    try {
      // Libraries of the templates directory
      File templatesDir = new File(channel.getWebInfPath("templates/WEB-INF/lib"));
      // Order matters for class lookup: template libraries first, then WEB-INF/classes, then
      // WEB-INF/lib jars, and the JVM class path last.
      String[] templatesLibs = templatesDir.list();
      if (templatesLibs != null) {
        // Every entry of the template lib directory is added, jar or not.
        for (int i = 0; i < templatesLibs.length; i++) {
          classpath.append(channel.getWebInfPath("templates/WEB-INF/lib/" + templatesLibs[i])).append(
              System.getProperty("path.separator"));
        }
      }
      classpath.append(channel.getWebInfPath("classes/")).append(System.getProperty("path.separator"));
      File libDir = new File(channel.getWebInfPath("lib"));
      File[] libs = libDir.listFiles(new RegexpFileFilter(".+\\.jar"));
      if (libs != null) {
        for (int i = 0; i < libs.length; i++) {
          classpath.append(channel.getWebInfPath("lib/" + libs[i].getName())).append(System.getProperty("path.separator"));
        }
      }
      classpath.append(System.getProperty("java.class.path"));
    } catch (MalformedPatternException ignore) {
      logger.warn("An exception occured while retrieving WebApp's classpath", ignore);
    }
    return classpath.toString();
  }

  /**
   * @see #getIgnoredResourcesFileFiler(boolean)
   * @return a new FileFilter which accepts files that do not match the
   *         file.regexp.ignore property.
   */
  public static FileFilter getIgnoredResourcesFileFiler() {
    return getIgnoredResourcesFileFiler(false);
  }

  /**
   * @param matchingOnly if true the filter accepts the files matching the
   *          file.regexp.ignore property, otherwise the files not matching it
   * @return a new FileFilter built from the file.regexp.ignore property.
   */
  public static FileFilter getIgnoredResourcesFileFiler(boolean matchingOnly) {
    FileFilter ff = TrueFileFilter.INSTANCE;
    String filter = channel.getProperty("file.regexp.ignore");
    try {
      ff = new RegexpFileFilter(filter);
      if (!matchingOnly) {
        ff = new ReverseFileFilter(ff);
      }
    } catch (MalformedPatternException e) {
      // If the regex does not compile, the filter accepts every file, whatever matchingOnly asks.
      logger.warn("RegexpFileFilter could not be instanciated from property file.regexp.ignore '" + filter + "'", e);
    }
    return ff;
  }

  /** Match Perl5 Pattern. Try to find $NAME$ string. */
  public static final Pattern DUPLICATE_PREFIX;
  static {
    Pattern match = null;
    try {
      PatternCompiler compiler = new Perl5Compiler();
      match = compiler.compile("\\$NAME\\$");
    } catch (MalformedPatternException e) {
      logger.warn("An exception occured while compiling duplicate perl5 pattern", e);
    }
    DUPLICATE_PREFIX = match;
  }

  /**
   * set a Prefix before the title param String. If the title contains $NAME$,
   * it is replaced by the prefix.
   * 
   * @param prefix prefix to add before the title, or to put in place of $NAME$
   * @param title the title to set prefix.
   * @param noPrefixOfExistingDuplicate if true the title is returned unchanged when it does not contain $NAME$.
   */
  public static String getPrefixedTitle(String prefix, String title, boolean noPrefixOfExistingDuplicate) {
    if (Util.isEmpty(title)) {
      // An empty title gives null, not an empty string.
      return null;
    }
    // void prefix -> return title
    if (Util.isEmpty(prefix)) {
      return title;
    }

    // catch already existing prefix
    PatternMatcher matcher = new Perl5Matcher();
    // Every $NAME$ is replaced by the prefix, whatever noPrefixOfExistingDuplicate says. Example:
    // prefix "Copy - " and title "$NAME$Report" give "Copy - Report". Without $NAME$, the flag
    // keeps the title unchanged; otherwise the prefix goes in front.
    if (matcher.contains(title, DUPLICATE_PREFIX)) {
      Perl5Substitution subst = new Perl5Substitution(prefix);
      return org.apache.oro.text.regex.Util.substitute(matcher, DUPLICATE_PREFIX, subst, title,
          org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);
    }

    // add prefix
    if (noPrefixOfExistingDuplicate) {
      return title;
    }
    return prefix + title;
  }


  /**
   * This method can be used to dynamically render any JSP and convert the
   * display output to a File. It uses the JSPEngine and simulates a Servlet
   * context. This way it makes the beans and taglibs available, thanks to a
   * faked HttpServletRequest Attributes and parameters are available in the JSP
   * by accessing "javax.servlet.http.HttpServletRequest.attributes" and
   * "javax.servlet.http.HttpServletRequest.parameters" as a scoped variable.
   * @param templatePath Path of the source <code>JSP</code> file, relative to
   *          the Webapp
   * @param filePath Destination File path, relative to the Webapp
   * @param conditionsMap attributes of the faked session
   * @exception Exception in case of file access error or error during the JSP
   *              compilation or display
   */
  public static void jsp2File(String templatePath, String filePath, HashMap conditionsMap) throws Exception {
    jsp2File(templatePath, filePath, null, null, conditionsMap, null, null, null);
  }

  /**
   * This method can be used to dynamically render any JSP and convert the
   * display output to a File. It uses the JSPEngine and simulates a Servlet
   * context. This way it makes the beans and taglibs available, thanks to a
   * faked HttpServletRequest Attributes and parameters are available in the JSP
   * by accessing "javax.servlet.http.HttpServletRequest.attributes" and
   * "javax.servlet.http.HttpServletRequest.parameters" as a scoped variable.
   * @param templatePath Path of the source <code>JSP</code> file, relative to
   *          the Webapp
   * @param filePath Destination File path, relative to the Webapp
   * @param parameters Properties to be accessed from the JSP parameters
   * @param conditionsMap Request properties to be accessed by beans
   * @param loggedInMember Specify in order to set the logged in member
   * @exception Exception in case of file access error or error during the JSP
   *              compilation or display
   */
  public static void jsp2File(String templatePath, String filePath, HashMap parameters, HashMap conditionsMap,
      HashMap applicationScopedVariables, HashMap appScopeAttributes, HashMap contextParameters, Member loggedInMember)
      throws Exception {
    jsp2File(templatePath, filePath, parameters, conditionsMap, applicationScopedVariables, appScopeAttributes,
        contextParameters, loggedInMember, false);
  }

  /**
   * Guards only the first render of each template path; see jspAlreadyInvokedOnceMap.
   */
  private static Object jspEngineLock = new Object();

  /**
   * This method can be used to dynamically render any JSP and convert the
   * display output to a File. It uses the JSPEngine and simulates a Servlet
   * context. This way it makes the beans and taglibs available, thanks to a
   * faked HttpServletRequest Attributes and parameters are available in the JSP
   * by accessing "javax.servlet.http.HttpServletRequest.attributes" and
   * "javax.servlet.http.HttpServletRequest.parameters" as a scoped variable.
   * @param templatePath Path of the source <code>JSP</code> file, relative to
   *          the Webapp
   * @param filePath Destination File path, relative to the Webapp
   * @param parameters Properties to be accessed from the JSP parameters
   * @param conditionsMap Request properties to be accessed by beans
   * @param loggedInMember Specify in order to set the logged in member
   * @exception Exception in case of file access error or error during the JSP
   *              compilation or display
   */
  public static void jsp2File(String templatePath, String filePath, HashMap parameters, HashMap conditionsMap,
      HashMap applicationScopedVariables, HashMap appScopeAttributes, HashMap contextParameters, Member loggedInMember,
      boolean clearTemp) throws Exception {
    BufferedOutputStream out = null;
    try {
      // OutputStream from file
      File file = new File(channel.getRealPath(filePath));
      // filePath is resolved against the webapp. The stream is closed even when rendering throws,
      // so a partly written file can remain.
      out = new BufferedOutputStream(new FileOutputStream(file));
      jsp2OutputStream(templatePath, out, parameters, conditionsMap, applicationScopedVariables, appScopeAttributes,
          contextParameters, loggedInMember, clearTemp);
      out.flush();
    } finally {
      IOUtil.closeQuietly(out);
    }
  }

  /**
   * This method can be used to dynamically render any JSP and convert the
   * display output to an OutputStream. It uses the JSPEngine and simulates a
   * Servlet context. This way it makes the beans and taglibs available, thanks
   * to a faked HttpServletRequest Attributes and parameters are available in
   * the JSP by accessing "javax.servlet.http.HttpServletRequest.attributes" and
   * "javax.servlet.http.HttpServletRequest.parameters" as a scoped variable.
   * @param templatePath Path of the <code>JSP</code> file, relative to the
   *          Webapp directory
   * @param out OutputStream where the JSP display is written to
   * @param conditionsMap attributes of the faked session
   * @exception Exception in case of file access error or error during the JSP
   *              compilation or display
   */
  public static void jsp2OutputStream(String templatePath, OutputStream out, HashMap conditionsMap) throws Exception {
    jsp2OutputStream(templatePath, out, null, null, conditionsMap, null, null, null);
  }

  /**
   * This method can be used to dynamically render any JSP and convert the
   * display output to an OutputStream. It uses the JSPEngine and simulates a
   * Servlet context. This way it makes the beans and taglibs available, thanks
   * to a faked HttpServletRequest Attributes and parameters are available in
   * the JSP by accessing "javax.servlet.http.HttpServletRequest.attributes" and
   * "javax.servlet.http.HttpServletRequest.parameters" as a scoped variable.
   * @param templatePath Path of the <code>JSP</code> file, relative to the
   *          Webapp directory
   * @param out OutputStream where the JSP display is written to
   * @param parameters Properties to be accessible from the JSP parameters
   * @param conditionsMap Request properties to be accessed by beans
   * @param loggedInMember Specify in order to set the logged in member
   * @exception Exception in case of file access error or error during the JSP
   *              compilation or display
   */
  public static void jsp2OutputStream(String templatePath, OutputStream out, HashMap parameters, HashMap conditionsMap,
      HashMap applicationScopedVariables, HashMap appScopeAttributes, HashMap contextParameters, Member loggedInMember)
      throws Exception {
    jsp2OutputStream(templatePath, out, parameters, conditionsMap, applicationScopedVariables, appScopeAttributes,
        contextParameters, loggedInMember, false);
  }

  /**
   * This method can be used to dynamically render any JSP and convert the
   * display output to an OutputStream. It uses the TemplateEngine and simulates
   * a Servlet context. This way it makes the beans and taglibs available,
   * thanks to a faked HttpServletRequest Attributes and parameters are
   * available in the JSP by accessing
   * "javax.servlet.http.HttpServletRequest.attributes" and
   * "javax.servlet.http.HttpServletRequest.parameters" as a scoped variable.
   * @param templatePath Path of the <code>JSP</code> file, relative to the
   *          Webapp directory
   * @param out OutputStream where the JSP display is written to
   * @param parameters Properties to be accessible from the JSP parameters
   * @param conditionsMap Request properties to be accessed by beans
   * @param loggedInMember Specify in order to set the logged in member
   * @param clearTemp clear the temporary folder created for this JSP (should be
   *          used for debugging purpose only)
   * @exception Exception in case of file access error or error during the JSP
   *              compilation or display
   */
  public static void jsp2OutputStream(String templatePath, OutputStream out, HashMap parameters, HashMap conditionsMap,
      HashMap applicationScopedVariables, HashMap appScopeAttributes, HashMap contextParameters, Member loggedInMember,
      boolean clearTemp) throws Exception {

    if (appScopeAttributes == null) {
      appScopeAttributes = new HashMap();
    }
    // The caller's map is modified: "channel" is always put, replacing any value under that key.
    appScopeAttributes.put("channel", channel);

    // conditionsMap is filled in place with loggedMember, userLang, userLocale and userZoneId.
    // Values already present for the last three are kept.
    if (conditionsMap == null) {
      conditionsMap = new HashMap();
    }
    String userLang = null;
    if (loggedInMember != null) {
      conditionsMap.put("loggedMember", loggedInMember);
      // The member's language is used only if the channel offers it; otherwise the channel
      // language applies.
      if (channel.getLanguageList().contains(loggedInMember.getLanguage())) {
        userLang = loggedInMember.getLanguage();
      }
    }
    // Let the userLang condition on conditionsMap override members language.
    // If {@link Member}'s language and conditionsMap's language are not both set, use the channel's
    // main language.
    if (conditionsMap.get("userLang") == null) {
      conditionsMap.put("userLang", userLang != null ? userLang : channel.getLanguage());
    }
    if ((Locale) conditionsMap.get("userLocale") == null) {
      conditionsMap.put("userLocale", I18nUtil.getLocale((String) conditionsMap.get("userLang")));
    }
    if ((ZoneId) conditionsMap.get("userZoneId") == null) {
      ZoneId userTZ = loggedInMember != null ? loggedInMember.getZoneId(): channel.getZoneId();
      // Use the member's zone, falling back to the channel's one
      conditionsMap.put("userZoneId", userTZ != null ? userTZ: channel.getZoneId());
    }

    // There is one work directory per template folder: "a/b/box.jsp" gives Trash/a/b. A path with
    // no '/' is used whole as the folder name, because substringBeforeLast returns its input when
    // the separator is absent.
    String trashPath = channel.getJcmsWorkPath("Trash/" + StringUtils.substringBeforeLast(templatePath, "/"));
    String webappPath = channel.getWebappPath();
    // Class loader of the channel
    ClassLoader jspClassLoader = channel.getClass().getClassLoader();
    String webappClasspath = JcmsUtil.getWebappClasspath();

    jsp2OutputStream(templatePath, out, parameters, conditionsMap, applicationScopedVariables, appScopeAttributes,
        contextParameters, trashPath, webappPath, jspClassLoader, webappClasspath, clearTemp);
  }

  /**
   * This method can be used to dynamically render any JSP and convert the
   * display output to an OutputStream. It uses the TemplateEngine and simulates
   * a Servlet context. This way it makes the beans and taglibs available,
   * thanks to a faked HttpServletRequest Attributes and parameters are
   * available in the JSP by accessing
   * "javax.servlet.http.HttpServletRequest.attributes" and
   * "javax.servlet.http.HttpServletRequest.parameters" as a scoped variable.
   * @param templatePath Path of the <code>JSP</code> file, relative to the
   *          Webapp directory
   * @param out OutputStream where the JSP display is written to
   * @param parameters Properties to be accessible from the JSP parameters
   * @param conditionsMap Request properties to be accessed by beans
   * @param workDirPath path were the servlet code will be compiled by the
   *          templateEngine.
   * @exception Exception in case of file access error or error during the JSP
   *              compilation or display
   */
  public static void jsp2OutputStream(String templatePath, OutputStream out, HashMap parameters, HashMap conditionsMap,
      HashMap applicationScopedVariables, HashMap appScopeAttributes, HashMap contextParameters, String workDirPath,
      String webappPath, ClassLoader baseClassLoader, String classpath) throws Exception {
    jsp2OutputStream(templatePath, out, parameters, conditionsMap, applicationScopedVariables, appScopeAttributes,
        contextParameters, workDirPath, webappPath, baseClassLoader, classpath, false);
  }

  /**
   * This method can be used to dynamically render any JSP and convert the
   * display output to an OutputStream. It uses the TemplateEngine and simulates
   * a Servlet context. This way it makes the beans and taglibs available,
   * thanks to a faked HttpServletRequest Attributes and parameters are
   * available in the JSP by accessing
   * "javax.servlet.http.HttpServletRequest.attributes" and
   * "javax.servlet.http.HttpServletRequest.parameters" as a scoped variable.
   * @param templatePath Path of the <code>JSP</code> file, relative to the
   *          Webapp directory
   * @param out OutputStream where the JSP display is written to
   * @param parameters Properties to be accessible from the JSP parameters
   * @param conditionsMap Request properties to be accessed by beans
   * @param workDirPath path were the servlet code will be compiled by the
   *          templateEngine.
   * @param clearTemp clear the temporary folder created for this JSP (should be
   *          used for debugging purpose only)
   * @exception Exception in case of file access error or error during the JSP
   *              compilation or display
   */
  public static void jsp2OutputStream(String templatePath, OutputStream out, HashMap parameters, HashMap conditionsMap,
      HashMap applicationScopedVariables, HashMap appScopeAttributes, HashMap contextParameters, String workDirPath,
      String webappPath, ClassLoader baseClassLoader, String classpath, boolean clearTemp) throws Exception {

    File trashDir = new File(workDirPath);
    // clearTemp deletes the whole work directory before rendering, so anything compiled there is
    // lost.
    if (trashDir.exists() && clearTemp) {
      IOUtil.deepDelete(trashDir);
    }
    // Template Engine
    TemplateEngine tmpl = null;

    // The thread's current request is saved because the fake request replaces it while rendering.
    // The finally block restores it, or clears it if there was none.
    HttpServletRequest req = (channel != null) ? channel.getCurrentServletRequest() : null;
    try {
      // A new engine is built on every call. Compiled output lives under workDirPath, which
      // clearTemp wipes first.
      tmpl = new TemplateEngine(webappPath, trashDir.getAbsolutePath(), baseClassLoader, classpath, "error");

      FakedServletContext fakedContext = new FakedServletContext(webappPath, tmpl, appScopeAttributes, contextParameters);

      FakedHttpSession fakedSession = new FakedHttpSession(fakedContext, applicationScopedVariables);

      HttpServletRequest fakedRequest = new FakedServletRequest(fakedSession, conditionsMap, parameters, templatePath);

      HttpServletResponse servletResponse = new FakedServletResponse(out);
      servletResponse.setCharacterEncoding("UTF-8");

      if (channel != null) {
        channel.setCurrentServletRequest(fakedRequest);
      }
      // Ensure that only one thread can compile the JSP (if JSP is not already
      // compiled).
      if (!jspAlreadyInvokedOnceMap.containsKey(templatePath)) {
        // Only the first render of a template path is serialized on jspEngineLock. The path is
        // marked only after that render succeeds, so a failing first render keeps later calls
        // serialized. If two threads both see the path unmarked, the second one renders under the
        // lock after the first.
        synchronized (jspEngineLock) {
          tmpl.render(fakedRequest, servletResponse, templatePath);
          jspAlreadyInvokedOnceMap.put(templatePath, Boolean.TRUE);
        }
      } else {
        tmpl.render(fakedRequest, servletResponse, templatePath);
      }
    } finally {
      if (channel != null) {
        if (req == null) {
          channel.clearCurrentServletRequest();
        } else {
          channel.setCurrentServletRequest(req);
        }
      }
    }
  }

  /**
   * Map with JSP templatePath as key and Boolean True as value when such JSP is
   * already compiled.
   * This is used in order to not synchronize every render calls to JspEngine but
   * to synchronize only the first JSP compilation.
   */
  private static ConcurrentHashMap<String, Boolean> jspAlreadyInvokedOnceMap = new ConcurrentHashMap<String, Boolean>();

  /**
   * clean temporary folder that store compiled jsp for dynamic include
   */
  public static void jsp2FileCleanTrash() {
    File trashDir = new File(channel.getJcmsWorkPath("Trash"));
    if (trashDir.exists()) {
      IOUtil.deepDelete(trashDir);
    }
  }

  /**
   * Touches the given sign file (creating it if needed) so that the webapp
   * gets restarted, then waits 2 seconds.
   * @param signFile restart file
   */
  public static void restartWebapp(File signFile) {
    if (!signFile.exists()) {
      try {
        PrintWriter pw = new PrintWriter(new FileWriter(signFile));
        pw.println("Created by JCMS. " + new Date());
        pw.println("This file must be present and be updated for channel restart.");
        pw.close();
      } catch (IOException e) {
        logger.warn("An exception occured while restarting WebApp with " + signFile, e);
      }
    }
    // The date is updated whether the file was just created or already existed.
    signFile.setLastModified(System.currentTimeMillis());
    // Give the webapp some time to restart
    try {
      // Blocks the calling thread for 2000 ms.
      Thread.sleep(2000);
    } catch (Exception ignore) {
      logger.debug("Exception occured while waiting for webapp restart", ignore);
    }
  }

  /**
   * Escapes <tt>&lt;</tt> and the <tt>&amp;</tt> of entity-like sequences
   * (<tt>&amp;xxx;</tt>) in a String.
   */
  public static String escapeHtml(String src) {
    if (Util.isEmpty(src)) {
      return src;
    }

    // Only entity-like sequences are touched: '&' followed by 2 to 20 characters that are not
    // whitespace or ';', then ';'. "&nbsp;" becomes "&amp;nbsp;", while "a & b" is left as is.
    src = new Perl5Util().substitute("s/&([^\\s;]{2,20});/&amp;$1;/g", src);
    // '>' and quotes are not escaped.
    return new Perl5Util().substitute("s/</&lt;/g", src);
  }

  /**
   * Unescape escaped <tt>&amp;</tt> and <tt>&lt;</tt> only in a String. <tt>&amp;amp;</tt> is
   * unescaped into a simple <tt>&amp;</tt> and <tt>&amp;lt;</tt> replaced with <tt>&lt;</tt>.
   */
  public static String unescapeHtml(String src) {
    if (Util.isEmpty(src)) {
      return src;
    }

    // Only &amp; and &lt; are undone; &gt; and &quot; stay as they are.
    src = new Perl5Util().substitute("s/&amp;/&/g", src);
    return new Perl5Util().substitute("s/&lt;/</g", src);
  }

  /**
   * Perl5Pattern cached for <code>channel.forbidden-html</code> property
   */
  static Pattern forbiddenPattern;

  /**
   * Check if the given HTML item matches the regular expression defined in {@link Channel} property channel.forbidden-html.
   */
  public static ControllerStatus checkHtml(String html, String fieldName) {
    if (Util.isEmpty(html)) {
      return ControllerStatus.OK;
    }
    // Both the compiled pattern and this flag are cached in static fields. After the first call
    // that sets either one, this method no longer reads channel.forbidden-html.
    if (forbiddenNoPattern) {
      return ControllerStatus.OK;
    }
    // If pattern is not computed, do it
    if (forbiddenPattern == null) {
      String forbiddenRegex = channel.getProperty("channel.forbidden-html", "");
      // With no pattern configured, every later call returns OK before reaching the
      // RightPolicyManager hook. That hook therefore runs only when a pattern has compiled.
      if (Util.isEmpty(forbiddenRegex)) {
        logger.info("No pattern to check forbidden HTML");
        forbiddenNoPattern = true;
        return ControllerStatus.OK;
      }
      try {
        PatternCompiler compiler = new Perl5Compiler();
        // Matching is case-insensitive and uses contains, so the pattern can hit anywhere in the
        // HTML.
        forbiddenPattern = compiler.compile(forbiddenRegex, Perl5Compiler.CASE_INSENSITIVE_MASK);
        logger.info("Enable forbidden HTML pattern");
      } catch (Exception e) {
        logger.warn("An exception occured while compiling channel.forbidden-html pattern: " + forbiddenRegex, e);
        forbiddenNoPattern = true;
        return ControllerStatus.OK;
      }
    }

    PatternMatcher perl5Matcher = new Perl5Matcher();
    if (perl5Matcher.contains(html, forbiddenPattern)) {
      String matchingValue = perl5Matcher.getMatch().toString();
      logSecurityIssue(logger, Level.INFO, "Reject HTML code. It contains '" + matchingValue + "'");
      
      // The matched text is escaped because it goes into a message shown to the user.
      String escapedHtml = escapeHtml(matchingValue);
      ControllerStatus cs = new ControllerStatus();
      if (Util.isEmpty(fieldName)) {
        cs.setProp("msg.edit.forbidden-html-code", escapedHtml);
      } else {
        cs.setProp("msg.edit.forbidden-html-field", escapedHtml, fieldName);
      }
      return cs;
    }
    
    // Hook for RightPolicyManager
    return RightPolicyManager.getInstance().checkHtml(html, fieldName);
  }

  /**
   * Check if Each value in the given array matches the regexp defined in {@link Channel} property channel.forbidden-html.
   * @see #checkHtml(String, String)
   */
  public static ControllerStatus checkHtml(String[] values, String fieldName) {
    if (values == null) {
      return ControllerStatus.OK;
    }
    // Stops at the first failing value. A null element passes, since checkHtml treats empty input
    // as OK.
    for (int i = 0; i < values.length; i++) {
      ControllerStatus status = checkHtml(values[i], fieldName);
      if (status.hasFailed()) {
        return status;
      }
    }
    return ControllerStatus.OK;
  }

  /**
   * Check if Each value in the given collection matches the regexp defined in {@link Channel} property channel.forbidden-html.
   * @see #checkHtml(String, String)
   */
  public static ControllerStatus checkHtml(Collection<String> values, String fieldName) {
    if (values == null) {
      return ControllerStatus.OK;
    }
    for (String value : values) {
      ControllerStatus status = checkHtml(value, fieldName);
      if (status.hasFailed()) {
        return status;
      }
    }
    return ControllerStatus.OK;
  }

  /**
   * Check if Each value in the given map matches the regexp defined in {@link Channel} property channel.forbidden-html.
   * @see #checkHtml(String, String)
   */
  public static ControllerStatus checkHtml(Map map, String fieldName) {
    if (map == null || map.values() == null) {
      return ControllerStatus.OK;
    }
    Collection<String> values = map.values();
    for (Object value : values) {
      // Only String and String[] values are checked; any other value type passes. The first
      // failure is returned.
      if (value instanceof String) {
        ControllerStatus status = checkHtml((String)value, fieldName);
        if (status.hasFailed()) {
          return status;
        }                
      } 
      if (value instanceof String[]) {
        ControllerStatus status = checkHtml((String[])value, fieldName);
        if (status.hasFailed()) {
          return status;
        }                
      }
    }
    return ControllerStatus.OK;
  }

  /**
   * @return The updated data using the datas to update in the map.
   */
  public static Data[] getUpdatedData(Data[] datas, Map map) {
    ArrayList updatedData = new ArrayList();

    if (datas == null) {
      return null;
    }
    if (map == null) {
      return datas;
    }

    for (int i = 0; i < datas.length; i++) {
      Data data = datas[i];
      if (data == null) {
        continue;
      }
      Data newData = (Data) map.get(data);
      if (newData != null) {
        updatedData.add(newData);
      }
    }

    return (Data[]) updatedData.toArray(Arrays.copyOf(datas, 0));
  }

  /**
   * @return The updated data using the collection of datas to update in the map.
   * If the data to remap is not found in the map two solutions :
   *  - keepDataInTheResultSet is set to true
   *        => add original data to the result
   *  - keepDataInTheResultSet is set to false
   *        => do not add anything to the result
   */
  public static TreeSet getUpdatedData(Collection setDataToRemap, Map datasMap, boolean keepDataInTheResultSet) {
    // Natural ordering, so the elements must be mutually comparable.
    TreeSet updatedData = new TreeSet();
    if (setDataToRemap == null) {
      return updatedData;
    }
    // no datasMap: keep the input data only if requested
    if (datasMap == null) {
      if (keepDataInTheResultSet)
        updatedData.addAll(setDataToRemap);
      return updatedData;
    }
    Iterator iter = setDataToRemap.iterator();
    while (iter.hasNext()) {
      Object dataObj = iter.next();
      if (dataObj == null) {
        continue;
      }
      Data currentData = (Data) dataObj;
      // Looked up with the map's key equality on the original data. Unmapped data is kept only
      // with keepDataInTheResultSet.
      Data newData = (Data) datasMap.get(currentData);
      if (newData == null) {
        if (keepDataInTheResultSet)
          updatedData.add(currentData);
      } else {
        updatedData.add(newData);
      }
    }
    return updatedData;
  }

  /**
   * Default behavior is to ignore datas in setDataToRemap that cannot be remapped on target set.
   */
  public static TreeSet getUpdatedData(Collection setDataToRemap, Map datasMap) {
    return getUpdatedData(setDataToRemap, datasMap, false);
  }

  /**
   * Check wether a given field with multiple languages (MultiLingual) has a valid value
   */
  public static ControllerStatus checkFieldMLRequired(Publication pub, String label, String fieldName, HashMap h) {
    // Only the main-language value decides; translations are not checked.
    String newvalue = (String) pub.getFieldInMainLanguage(fieldName, h);
    if (Util.notEmpty(newvalue)) {
      return ControllerStatus.OK;
    }
    ControllerStatus cs = new ControllerStatus();
    cs
        .setProp("msg.edit.empty-fieldml", channel.getTypeFieldLabel(pub, label), new LangProperty("lang." + pub.getMainLanguage()));
    return cs;
  }

  /**
   * Check whether a given field is mandatory or not
   */
  public static ControllerStatus checkFieldRequired(Publication pub, String label, Object value) {
    if (Util.notEmpty(value)) {
      return ControllerStatus.OK;
    }
    ControllerStatus cs = new ControllerStatus();
    cs.setProp("msg.edit.empty-field", channel.getTypeFieldLabel(pub, label));
    return cs;
  }

  /**
   * Get property in default language
   */
  public static String glpd(String key) {
    return glp(channel.getLanguage(), key);
  }

  /**
   * Get property in default language, null if the property is not defined
   */
  public static String glpdNoDefault(String key) {
    String s = glp(channel.getLanguage(), key);
    // A result equal to the key is taken as a missing property, so a property whose text equals
    // its own key also yields null.
    if (s != null && s.equals(key)) {
      return null;
    }
    return s;
  }

  /**
   * Shortcut to the channel getLangProperty
   */
  public static String glp(String language, String key, Object... args) {
    return channel.getLanguageProperties().getExplicitLangProperty(key, language, args);
  }

  public static String glp(String language, String key, Map<String, String> placeHolders) {
    return channel.getLanguageProperties().getExplicitLangProperty(key, language, placeHolders);
  }
  
  public static String glp(String language, LangProperty lp) {
    return channel.getLanguageProperties().getExplicitLangProperty(lp, language);
  }

  /**
   * Same as glp, but returns null if the property is not defined
   */
  public static String glpNoDefault(String language, String key, Object... args) {
    String res =  channel.getLanguageProperties().getExplicitLangProperty(key, language, args);
    if (res != null && res.equals(key)) {
      return null;
    }
    return res;
  }

  /**
   * Put the channel name in the log4j MDC
   */
  public static void setLog4jMDC() {
    MDC.put("ChannelName", channel != null ? channel.getName() : "JCMS");
  }

  /**
   * Dynamically setup NDC stack for logging
   */
  public static void setLog4jNDCMemberInfo(HttpServletRequest req, Member loggedinMember) {
    String memberStr = null;
    // req must not be null; its remote address starts every variant of the string.
    if(loggedinMember == null) {
      memberStr = "["+req.getRemoteAddr()+", unauthenticated user]";
    } else {
      Member delegatePart = (channel != null) ? channel.getCurrentDelegateMember() : null;
      if(delegatePart != null) {
        memberStr = "["+req.getRemoteAddr()+", "+delegatePart.getId()+"/"+loggedinMember.getId()+", "+delegatePart+" / "+loggedinMember+"]";
      } else {
        memberStr = "["+req.getRemoteAddr()+", "+loggedinMember.getId()+", "+loggedinMember+"]";
      }
    }
    // MemberInfo level must be first in NDC stack: the bottom element of the
    // NDC stack is replaced by the member info, the others are restored
    Stack<String> stack = new Stack<String>();
    // NDC.pop returns an empty string once the stack is empty, which ends this loop. The whole NDC
    // moves onto the local stack, with its bottom element ending up on top.
    for(String v=NDC.pop(); Util.notEmpty(v); v=NDC.pop()) {
      stack.push(v);
    }
    // Example: an NDC of [A, B, C] with A at the bottom becomes [memberStr, B, C]. With an empty
    // NDC only memberStr is pushed.
    NDC.push(memberStr);
    int s = 0;
    while(stack.size() > 0) {
      String v = stack.pop();
      // s == 0 is the former bottom element, which memberStr replaces.
      if(s!=0) {
        NDC.push(v);
      }
      s++;
    }
  }

  /**
   * Log forbidden access
   * @see #logForbiddenAccess(Logger, Level, HttpServletRequest)
   */
  public static void logForbiddenAccess(Logger logger, Level level, HttpServletRequest request) {
    logSecurityIssue(logger, level, "Forbidden access to " + ServletUtil.getUrl(request));
  }

  /**
   * Log forbidden access
   * @see #logForbiddenAccess(Logger, Level, HttpServletRequest)
   */
  public static void logForbiddenAccess(Logger logger, HttpServletRequest request) {
    logForbiddenAccess(logger, Level.WARN, request);
  }

  /**
   * Log forbidden access with default {@code Category} and default {@code Level}
   * @see #logForbiddenAccess(Logger, Level, HttpServletRequest)
   */
  public static void logForbiddenAccess(HttpServletRequest request) {
    logForbiddenAccess(logger, request);
  }

  /**
   * Log a message strictly informing about the 'forbidden' nature of a treatment. The base methods
   * used to log messages on intercepting forbidden requests on users.
   * @param logger Log4J {@link Logger} used for the the message to log.
   * @param level Log4J {@link Level} used for the message.
   * @param message The message to log.
   */
  public static void logSecurityIssue(Logger logger, Level level, Object message) {
    if (logger == null || level == null) {
      return;
    }
    // The tag is on the NDC only for this one log call, so appenders that print the NDC mark just
    // this line.
    NDC.push("[SECURITY]");
    logger.log(level, message);
    NDC.pop();
  }

  /**
   * Helper methods to quickly log {@link Level#WARN} messages in 'Answer to forbidden requests'.
   * @see #logSecurityIssue(Logger, Level, Object)
   */
  public static void logSecurityIssue(Logger logger, Object message) {
    logSecurityIssue(logger, Level.WARN, message);
  }

  /**
   * Helper method to log {@link Level#WARN} messages in 'Answer to forbidden requests' with the default {@code Category} logger.
   * @see #logSecurityIssue(Logger, Level, Object)
   */
  public static void logSecurityIssue(Object message) {
    logSecurityIssue(logger, message);
  }

  /**
   * Log the {@link RightInfo} (especially on rejected rights), in a custom {@link Logger}. Specify the
   * action that was tested.
   * @param action the action which was tested.
   * @param data associated {@link Data} of the action.
   * @param m associated {@link Member} of the action.
   * @param rightInfo right to log.
   * @param logger Log4J Logger to use to send information through.
   */
  public static void logRightInfo(String action, Data data, Member m, RightInfo rightInfo, Logger logger) {
    if (logger == null || rightInfo == null) {
      return;
    }

    ThreadLocal<Boolean> threadLogRightInfoFlag = JcmsUtil.threadLogRightInfoFlag;
    // A flag already set means this thread is already inside this method. Building the explanation
    // can lead back here, and the nested call then returns at once instead of recursing.
    if (threadLogRightInfoFlag.get() != null) {
      return;
    }

    try {
      // Prevent reentrant logging while computing the explanation
      threadLogRightInfoFlag.set(true);

      if (logger.isDebugEnabled()) {
        logger.debug(getLogRightInfo(action, data, m, rightInfo));
      }
    } finally {
      // remove() in finally clears the flag even when building the message throws, so later calls
      // on this thread still log.
      threadLogRightInfoFlag.remove();
    }
  }

  protected static String getLogRightInfo(String action, Data data, Member m, RightInfo rightInfo) {
    Class rp = rightInfo.getRightPolicyFilter();
    // The explanation is always built in English, whatever the member's language.
    String explanation = HtmlUtil.html2text(rightInfo.getExplanationMessage("en", Channel.getChannel().getLocale(), data, m));
    return MessageFormat.format("\"{0}\" forbidden {1}on Data \"{2}\" for \"{3}\". Explanation: \"{4}\"", action, rp != null ? MessageFormat.format("by policy \"{0}\" ", rp.getSimpleName()) : "", dataToString(data), dataToString(m), explanation);
  }

  /**
   * Per-thread reentrance flag for logRightInfo; null when the thread is not inside it.
   */
  private static final ThreadLocal<Boolean> threadLogRightInfoFlag = new ThreadLocal<Boolean>();

  public static String getPubImg(Publication pub) {
    return IconManager.getInstance().getPubImg(pub);
  }

  public static String getPubIcon(Publication pub) {
    return IconManager.getInstance().getPubIcon(pub);
  }

  public static String getClassIcon(Class<?> clazz) {
    return IconManager.getInstance().getClassIcon(clazz);
  }

  public static String getHtmlIcon(Class<?> clazz) {
    return IconManager.getInstance().getHtmlIcon(clazz);
  }

  public static boolean isStored(Data data) {
    return data != null && data.isStored();
  }

  public static boolean isPersisted(Data data) {
    return data != null && data.isPersisted();
  }

  /**
   * Returns a sorted Set of data matching the given DataSelector (all data if
   * the DataSelector is null).
   */
  @SuppressWarnings("unchecked")
  public static <T> TreeSet<T> select(Collection<? extends T> dataList, DataSelector dataSelector, Comparator comparator) {
    // null in gives null out; an empty collection gives an empty set.
    if (dataList == null) {
      return null;
    }
    // Shortcut: with no selector, a TreeSet already in the requested order is cloned instead of
    // re-sorted. Only comparator classes are compared, so a comparator class must order the same
    // way for all its instances.
    if (dataSelector == null
        // Optimization of treeset.clone : ensure ordering fits
        && dataList instanceof TreeSet
        && ((comparator == null
            && ((TreeSet) dataList).comparator() instanceof BasicStorable.CdateComparator)
            || (comparator != null
                && ((TreeSet) dataList).comparator() != null
                && ((TreeSet) dataList).comparator().getClass() == comparator.getClass()))) {
      TreeSet out = (TreeSet) ((TreeSet) dataList).clone();
      return (TreeSet<T>) out;
    }
    // The default order is BasicStorable.CdateComparator, and the result is always a new set.
    TreeSet<T> out = new TreeSet<T>(comparator != null ? comparator : new BasicStorable.CdateComparator());
    if (dataSelector != null) {
      applyDataSelectorByAddingElements(dataList, dataSelector, out);
    } else {
      out.addAll(dataList);
    }
    return out;
  }

  /**
   * Removes items in the specified Collection by looping over elements and using
   * given {@link DataSelector} to keep items or reject them.
   * @param dataList a Collection of Data to loop over
   * @param dataSelector a DataSelection which controls if the Data elements in
   *          the Collection are to be selected or rejected from result.
   * @return the filtered Collection for convenience, to simplify chains.
   */
  public static Collection applyDataSelector(Collection dataList, DataSelector dataSelector) {
    if (dataList == null || dataSelector == null) {
      return dataList;
    }
    // Removes from the given collection in place, so it must support Iterator.remove.
    Iterator it = dataList.iterator();
    while (it.hasNext()) {
      Data data = (Data) it.next();
      if (!dataSelector.isSelected(data)) {
        it.remove();
      }
    }
    return dataList;
  }

  /**
   * This method add Data of a Collection matching a DataSelector to specified target Collection.
   */
  @SuppressWarnings("unchecked")
  private static void applyDataSelectorByAddingElements(Collection dataList, DataSelector dataSelector, Collection target) {
    if (dataList == null || dataSelector == null) {
      return;
    }
    Iterator it = dataList.iterator();
    while (it.hasNext()) {
      Data data = (Data) it.next();
      if (dataSelector.isSelected(data)) {
        target.add(data);
      }
    }
  }

  /**
   * Merge {@code src} into {@code dst}, IF AND ONLY IF their respective value is not
   * {@link Util#isEmpty(Object) empty}.
   * @param src Source map whose non-empty values are copied.
   * @param dst Destination map receiving the values.
   */
  public static void mergeMLMap(Map src, Map dst) {
    if(src == null || dst == null) {
      return;
    }
    Set<Map.Entry> entries = src.entrySet();
    for(Map.Entry entry: entries) {
      Object value = entry.getValue();
      // Empty values neither overwrite nor remove an entry already in dst.
      if(Util.isEmpty(value)) {
        continue;
      }
      dst.put(entry.getKey(), value);
    }
  }

  /**
   * Returns a copy of src in which the non-empty values of overrides are put.
   * @return null only if both overrides and src are null.
   */
  public static <T> HashMap<String, T> getMergedMLMap(Map<String, T> overrides, Map<String, T> src) {
    if(overrides == null && src == null) {
      return null;
    }
    HashMap merged = new HashMap<String, T>();
    if(src != null) {
      merged.putAll(src);
    }
    if(overrides != null) {
      Set<Map.Entry<String, T>> entries = overrides.entrySet();
      for(Map.Entry<String, T> entry: entries) {
        Object value = entry.getValue();
        // Example: src {en=A, fr=B} and overrides {fr="", de=C} give {en=A, fr=B, de=C}; src
        // itself is not modified.
        if(Util.isEmpty(value)) {
          continue;
        }
        merged.put(entry.getKey(), value);
      }
    }
    return merged;
  }

  /**
   * Returns the value of the given language, else of the default language, else
   * of the channel language, else the first value of the map.
   */
  public static String getLangValue(Map map, String language) {
    if(map == null || map.isEmpty()) {
      return null;
    }
    // Fallback order is the requested language, the default language, the channel language, then
    // any value. Empty values are skipped at each step.
    if(language != null) {
      String value = (String)map.get(language);
      if(Util.notEmpty(value)) {
        return value;
      }
    }
    String defaultLang = channel.getDefaultLanguage();
    if(Util.notEmpty(defaultLang)) {
      String value = (String)map.get(defaultLang);
      if(Util.notEmpty(value)) {
        return value;
      }
    }
    String defaultsiteLang = channel.getLanguage();
    String value = (String)map.get(defaultsiteLang);
    if(Util.notEmpty(value)) {
      return value;
    }
    // Last resort: the first value in the map's iteration order, which may itself be empty.
    return (String)map.values().iterator().next();
  }

  /**
   * Return Map from values received in request. This handles all the escaping.
   */
  public static Map<String, String> getLanguageMap(String[] values) {
    return getLanguageMap(values, false);
  }

  /**
   * Return Map from values received in request. This handles all the escaping.
   */
  public static Map<String, String> getLanguageMap(String[] values, boolean keepHtml) {
    Map<String, String> map = new HashMap<String, String>();
    if (values == null) {
      return map;
    }
    List<String> langList = channel.getLanguageList();
    // Values are matched to languages by position, and extra values are ignored. Example:
    // languages [en, fr] with ["Hi", "<b>"] give {en=Hi, fr=&lt;b>} without keepHtml.
    for (int i = 0; i < values.length && i < langList.size(); i++) {
      String nvalue = keepHtml ? JHTMLUtils.sanitize(values[i]) : escapeHtml(values[i]);
      // Values left empty after cleaning are not added.
      if (Util.notEmpty(nvalue)) {
        map.put(langList.get(i), nvalue);
      }
    }
    return map;
  }

  /**
   * Get HashMap <Language code, property> for property prefix.
   */
  public static Map<String, String> getLanguageMap(String prop) {
    Map<String, String> map = new HashMap<String, String>();
    List<String> langList = channel.getLanguageList();
    for (String lang : langList) {
      // Reads properties named "<lang>.<prop>"; a language without one is absent from the map.
      String value = channel.getProperty(lang + "." + prop, null);
      if (value != null) {
        map.put(lang, value);
      }
    }
    return map;
  }

  /**
   * Get HashMap <Language code, property> for property prefix.
   */
  public static Map<String, String> getJcmsLanguageMap(String prop) {
    Map<String, String> map = new HashMap<String, String>();
    List<String> langList = channel.getJcmsLanguageList();
    for (String lang : langList) {
      String value = channel.getProperty(lang + "." + prop, null);
      if (value != null) {
        map.put(lang, value);
      }
    }
    return map;
  }

  /**
   * Return List of Map from values received in request. If the number of values
   * is not a multiple of the number of languages, missing value are filled with
   * empty string.
   */
  public static List getLanguageMapList(String[] values) {
    List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    if (values == null) {
      return list;
    }
    List<String> langList = channel.getLanguageList();
    int offset = langList.size();
    String[] newValues = Util.trim(values);
    // Pads to a multiple of the language count. With 2 languages and 3 values, 3 + 2 - 1 = 4 slots
    // give 2 maps, the second holding the third value and "".
    int mod = newValues.length % offset;
    if (mod != 0) {
      String[] newValuesArray = new String[newValues.length + offset - mod];
      System.arraycopy(newValues, 0, newValuesArray, 0, newValues.length);
      newValues = newValuesArray;
    }
    int count = newValues.length / offset;
    int index = 0;
    for (int i = 0; i < count; i++) {
      Map<String, String> map = new HashMap<String, String>();
      for (String lang : langList) {
        String value = newValues[index];
        map.put(lang, (value == null) ? "" : value);
        index++;
      }
      list.add(map);
    }
    return list;
  }

  /**
   * Get a String[] corresponding to the values defined in a LangMap. The array
   * is sorted in order of the <code>channel.getLanguageList()</code> list.
   */
  public static String[] getLanguageArray(Map langMap) {
    if(Util.isEmpty(langMap)) {
      return null;
    }
    List languageList = channel.getLanguageList();
    String[] result = new String[languageList.size()];
    int idx = 0;
    for(Iterator it=languageList.iterator();it.hasNext();) {
      String lang = (String)it.next();
      // Missing languages become "", so there is always one slot per channel language.
      result[idx] = Util.getString(langMap.get(lang), "");
      idx++;
    }
    return result;
  }

  /**
   * Add the given Data of the specified Class in the given TreeSet
   */
  public static void addData(TreeSet ts, Class clazz, Data data) {
    if (ts == null || clazz == null || data == null) {
      return;
    }
    if (!clazz.isAssignableFrom(data.getClass())) {
      return;
    }
    ts.add(data);
  }

  /**
   * Add the given Data[] of the specified Class in the given TreeSet
   */
  public static void addData(TreeSet ts, Class clazz, Data[] data) {
    if (ts == null || clazz == null || data == null) {
      return;
    }
    for (int i = 0; i < data.length; i++) {
      if (data[i] == null) {
        continue;
      }
      if (clazz.isAssignableFrom(data[i].getClass())) {
        ts.add(data[i]);
      }
    }
  }

  /**
   * Add the given Data or Data[] (values of the given Collection) of the specified Class in the given TreeSet
   */
  public static void addData(TreeSet ts, Class clazz, Collection col) {
    if (ts == null || clazz == null || col == null) {
      return;
    }
    Iterator it = col.iterator();
    while (it.hasNext()) {
      Object val = it.next();
      if (val == null) {
        continue;
      }
      // Arrays are unpacked one level; other element types are ignored.
      if (val instanceof Data) {
        addData(ts, clazz, ((Data) val));
      } else if (val instanceof Data[]) {
        addData(ts, clazz, (Data[]) val);
      }
    }
  }

  /**
   * Add the given Data or Data[] (values of the given Map) of the specified Class in the given TreeSet
   */
  public static void addData(TreeSet ts, Class clazz, Map map) {
    if (ts == null || clazz == null || map == null) {
      return;
    }
    Iterator it = map.values().iterator();
    while (it.hasNext()) {
      Object val = it.next();
      if (val == null) {
        continue;
      }
      if (val instanceof Data) {
        addData(ts, clazz, ((Data) val));
      } else if (val instanceof Data[]) {
        addData(ts, clazz, (Data[]) val);
      }
    }
  }

  /**
   * Add the FileDocument associated to this filename
   * @param fileDocSet set receiving the FileDocument
   * @param filename filename
   */
  public static void addFileDocument(Set<FileDocument> fileDocSet, String filename) {
    if (fileDocSet == null || filename == null) {
      return;
    }
    FileDocument fileDoc = FileDocument.getFileDocumentFromFilename(filename);
    if (fileDoc == null) {
      return;
    }
    fileDocSet.add(fileDoc);
  }

  /**
   * Add the FileDocuments associated to these filenames
   * @param fileDocSet set receiving the FileDocuments
   * @param filenames filename list
   */
  public static void addFileDocument(Set<FileDocument> fileDocSet, String... filenames) {
    if (fileDocSet == null || filenames == null) {
      return;
    }
    for (String filename : filenames) {
      FileDocument fileDoc = FileDocument.getFileDocumentFromFilename(filename);
      if (fileDoc != null) {
        fileDocSet.add(fileDoc);
      }
    }
  }

  /**
   * Add the FileDocuments associated to these filenames
   * @param fileDocSet set receiving the FileDocuments
   * @param filenames filename list
   */
  public static void addFileDocument(Set<FileDocument> fileDocSet, Collection<String> filenames) {
    if (fileDocSet == null || filenames == null) {
      return;
    }
    for (String filename : filenames) {
      FileDocument fileDoc = FileDocument.getFileDocumentFromFilename(filename);
      if (fileDoc == null) {
        continue;
      }
      fileDocSet.add(fileDoc);
    }
  }

  /**
   * Add the FileDocuments associated to the filename and to the values of the map
   * @param fileDocSet set receiving the FileDocuments
   * @param filenames filename map
   */
  public static void addFileDocument(Set<FileDocument> fileDocSet, String filename, Map<String, String> filenames) {
    if (fileDocSet == null) {
      return;
    }
    if (filename != null) {
      JcmsUtil.addFileDocument(fileDocSet, filename);
    }
    if (filenames != null) {
      Collection v = filenames.values();
      Iterator it = v.iterator();
      while (it.hasNext()) {
        String fileName = (String) it.next();
        FileDocument fileDoc = FileDocument.getFileDocumentFromFilename(fileName);
        if (fileDoc == null) {
          continue;
        }
        fileDocSet.add(fileDoc);
      }
    }
  }

  /**
   * Add the FileDocuments associated to this collection of filenames
   * @param fileDocSet set receiving the FileDocuments
   * @param filename filename List
   * @param filenames map of filename Lists
   */
  public static void addFileDocument(Set<FileDocument> fileDocSet, List<String> filename, Map<String, List<String>> filenames) {
    if (fileDocSet == null || filenames == null) {
      return;
    }
    // Resolves to the Collection overload, which does nothing for a null list.
    addFileDocument(fileDocSet, filename);
    Collection v = filenames.values();
    Iterator itV = v.iterator();
    while (itV.hasNext()) {
      Collection filenamesCol = (Collection) itV.next();
      if (filenamesCol == null) {
        continue;
      }
      Iterator itS = filenamesCol.iterator();
      while (itS.hasNext()) {
        String nfilename = (String) itS.next();
        FileDocument fileDoc = FileDocument.getFileDocumentFromFilename(nfilename);
        if (fileDoc == null) {
          continue;
        }
        fileDocSet.add(fileDoc);
      }
    }
  }

  /**
   * Add the FileDocuments associated to this collection of filenames
   * @param fileDocSet set receiving the FileDocuments
   * @param filenames map of filename arrays
   */
  public static void addFileDocument(Set<FileDocument> fileDocSet, String[] filename, Map<String, String[]> filenames) {
    if (fileDocSet == null || filenames == null) {
      return;
    }
    // Resolves to the String... overload.
    addFileDocument(fileDocSet, filename);
    Collection v = filenames.values();
    Iterator itV = v.iterator();
    while (itV.hasNext()) {
      String[] filenamesArray = (String[]) itV.next();
      if (filenamesArray == null) {
        continue;
      }
      for (String nfilename : filenamesArray) {
        FileDocument fileDoc = FileDocument.getFileDocumentFromFilename(nfilename);
        if (fileDoc != null) {
          fileDocSet.add(fileDoc);
        }
      }
    }
  }

  /**
   * @return id of the given Data (null if Data is null)
   */
  public static String getId(Data data) {
    if (data == null) {
      return null;
    }
    return data.getId();
  }

  /**
   * @return true if the given Data are equal (either same instance or same id (if ids are not null))
   */
  public static boolean isSameId(Data data1, Data data2) {
    // The same instance matches even with a null id. Otherwise both ids must be non-null and
    // equal, so two null Data do not match.
    if (data1 != null && data1 == data2) {
      return true;
    }
    String id1 = getId(data1);
    String id2 = getId(data2);
    if (id1 == null) {
      return false;
    }
    return id1.equals(id2);
  }

  /**
   * Return the lang attributes corresponding to the language actually used for the given field.
   * @param data used to find the language code.
   * @param fieldName Field name used to find the correct translation. Not used
   *          (except check) in simple MultiLingual model.
   * @param lang Language code suggestion. Used in simple MultiLingual model.
   * @return "lang" and "dir" attributes corresponding to effect language code and direction of translation.
   *   Return empty string if language and effect language are identical, or if advanced I18N is not used.
   */
  public static String getFieldLangAttributes(Data data, String fieldName, String lang) {
    // ignore simple MultiLingual
    if (!channel.isUsingAdvancedI18N()) {
      return "";
    }

    String resultLangCode = channel.getUsedLanguage(data, fieldName, lang);
    if (resultLangCode.equals(lang)) {
      // do not add any attribute if no effective translation change was
      // detected.
      return "";
    }
    // result are the "lang" and "dir"
    return getLangAttributes(resultLangCode);
  }

  /**
   * Return the lang attributes for the given language code. e.g. for "en" should return <code>lang="en" xml:lang="en" dir="ltr"</code>.
   * @param lang used to compute the lang and direction attributes.
   * @return "lang" and "dir" attributes corresponding to the given language
   *   code. Return empty string if the given language code is empty.
   */
  public static String getLangAttributes(String lang) {
    if (Util.isEmpty(lang)) {
      return "";
    }

    // build "lang" and "dir" attributes corresponding to effective translation
    StringBuffer result = new StringBuffer(42);

    result.append("lang=\"").append(lang).append("\" ");
    result.append("xml:lang=\"").append(lang).append("\" ");

    result.append("dir=\"").append(channel.getLanguageDirection(lang)).append("\"");

    return result.toString();
  }

  /**
   * This method should be called before rendering a data to display it in a specific language. It returns an "lang" and "dir" attributes if the
   * language is not in the translation list
   */
  public static String getUntranslatedZoneAttribute(String lang) {
    String langAttribute;
    // Only a language outside the JCMS language list gets attributes, and they describe the
    // channel's main language.
    if (Util.notEmpty(lang) && !channel.getJcmsLanguageList().contains(lang)) {
      langAttribute = getLangAttributes(channel.getLanguage());
    } else {
      langAttribute = "";
    }
    return langAttribute;
  }

  /**
   * @return revision of the given Class, read from its own public static final
   *         String REVISION field; empty string if the field is not found or if
   *         another exception occurs
   */
  public static String getRevision(Class clazz) {
    String className = clazz.getName();
    // Cached per class name, including an empty result, so reflection runs once per class.
    String result = revisionCache.getProperty(className);

    if (result != null) {
      return result;
    }

    result = "";
    try {
      String fieldName = "REVISION";
      // Only a field declared by this class itself counts; an inherited REVISION is not found.
      Field revisionField = clazz.getDeclaredField(fieldName);
      // Example: "$Revision: 133793 $" becomes "133793" after the substitution below.
      result = (String) revisionField.get(clazz);

      // Extract the number from "$Revision: nnn $"
      result = Util.replace(result, "s/\\$Revision:\\s*(\\S+)\\s*\\$/$1/");

    } catch (NoSuchFieldException ignore) {} catch (IllegalAccessException ignore) {} catch (Throwable t) {
      logger.warn("An exception occured while getting revision for " + clazz, t);
    }

    revisionCache.put(className, result);
    return result;
  }

  /**
   * @return released revision of the given Class, read from revisions.prop, or <code>null</code>
   */
  public static String getReleasedRevision(Class clazz) {
    // Loaded once. If revisions.prop cannot be read, the cache stays empty and every lookup
    // returns null without retrying.
    if (releasedRevisionCache == null) {
      releasedRevisionCache = new Properties();
      InputStream fin = null;
      try {
        fin = new BufferedInputStream(new FileInputStream(channel.getDaldatorPath("revisions.prop")));
        releasedRevisionCache.load(fin);
        fin.close();
      } catch (Exception e) {
        logger.warn("Cannot load revisions.prop");
        if (fin != null) {
          try {
            fin.close();
          } catch (Exception ignore) {
          }
        }
      }
    }

    return releasedRevisionCache.getProperty(clazz.getName());
  }

  /**
   * @return List of the classes contained in the Jcms Jar Files.
   */
  public static List<Class<?>> getClassList() {
    return getClassList(channel.getWebInfPath("/lib/"), channel.getClassLoader());
  }

  /**
   * @return List of the classes contained in the Jcms Jar Files of the given directory.
   */
  public static synchronized List<Class<?>> getClassList(String webInfDirectory, ClassLoader classLoader) {

    // Built once per JVM under the class lock. Later calls return the same list and ignore their
    // arguments.
    if (classList != null) {
      return classList;
    }

    classList = new ArrayList<Class<?>>();
    for (int i = 0; i < jarNames.length; i++) {
      File jarFile = new File(webInfDirectory, jarNames[i]);
      if (!jarFile.exists()) {
        // A missing jar is logged and skipped; the list is still cached without its classes.
        logger.warn("jar file WEB-INF/lib/" + jarNames[i] + " could not be found ");
      } else {
        FileInputStream fis = null;
        ZipInputStream zipFile = null;
        try {
          fis = (new FileInputStream(jarFile));
          zipFile = new ZipInputStream(new BufferedInputStream(fis));
          ZipEntry entry = null;
          while ((entry = zipFile.getNextEntry()) != null) {
            // Ignore entry that are directory and inner class
            if (entry.isDirectory()) {
              continue;
            }
            String classpathFile = entry.getName();
            // '$' marks inner and anonymous classes.
            if (classpathFile.indexOf('$') >= 0) {
              continue;
            }
            // This substring test already excludes the three names checked below.
            if (classpathFile.indexOf("JcmsTestCase") >= 0) {
              continue;
            }
            if (classpathFile.indexOf("JcmsTestCase4") >= 0) {
              continue;
            }
            if (classpathFile.indexOf("JcmsTestCaseBootstrapper") >= 0) {
              continue;
            }
            if (classpathFile.indexOf("JcmsTestCaseUtil") >= 0) {
              continue;
            }

            // Extract classname from path, load class with classLoader
            String classname = Util.getClassNameFromFilename(classpathFile);
            Class clazz = null;
            try {
              // Loading initializes the class and runs its static initializers. Any Throwable,
              // such as a linkage error, just skips the entry.
              clazz = Class.forName(classname, true, classLoader);
            } catch (Throwable t) {
              // keep clazz == null
            }
            if (clazz == null) {
              continue;
            }
            classList.add(clazz);
          }

        } catch (Exception e) {
          logger.warn("Exception occured while loading \"" + jarFile + "\"", e);
        } finally {
          if (zipFile != null) {
            try {
              zipFile.close();
            } catch (IOException ignore) {}
          }
        }
      }
    }
    return classList;
  }

  public static String getXHtmlMetaTag(String metaName, String metaContent) {
    return getXHtmlMetaTag("name", metaName, metaContent);
  }

  public static String getXHtmlMetaHttpEquivTag(String metaName, String metaContent) {
    return getXHtmlMetaTag("http-equiv", metaName, metaContent);
  }

  public static String getXHtmlMetaTag(String attr, String metaName, String metaContent) {
    if (Util.isEmpty(metaName)) {
      return "";
    }
    if (metaContent == null) {
      metaContent = "";
    }
    // Only the content is normalized; attr and metaName are inserted unchanged.
    return "<meta " + attr + "=\"" + metaName + "\" content=\"" + XmlUtil.normalize(metaContent) + "\" />";
  }

  /**
   * External URL = http, https or ftp URL not starting with the channel URL
   */
  static Pattern externalUrlPattern;

  static {
    PatternCompiler compiler = new Perl5Compiler();
    // A URL runs until whitespace, a quote, ']', ')', ',' or '<'.
    String patternExpr = "(((https?)|(ftp))://[^\\s'\"\\](),<]+)";

    try {
      externalUrlPattern = compiler.compile(patternExpr);
    } catch (MalformedPatternException e) {
      logger.warn("An exception occured while compiling urlPattern pattern", e);
    }
  }

  /**
   * Browse HTML for all external URL
   */
  public static Set<String> extractExternalUrl(String htmlCode) {
    // HashSet to avoid duplicate
    Set<String> urlSet = new HashSet<String>();
    if (Util.isEmpty(htmlCode)) {
      return urlSet;
    }
    String channelUrl = channel.getUrl();

    Perl5Matcher matcher = new Perl5Matcher();
    matcher.setMultiline(true);

    PatternMatcherInput input = new PatternMatcherInput(htmlCode);

    String url;
    while (matcher.contains(input, externalUrlPattern)) {
      MatchResult matchResult = matcher.getMatch();
      url = matchResult.group(0);
      // This is a plain string prefix test, so a link to the channel written with another scheme
      // or host spelling counts as external.
      if (url.startsWith(channelUrl)) { // Only keep external URL
        continue;
      }
      urlSet.add(url);
    }
    return urlSet;
  }

  /**
   * null until first use, and still null after a failed read.
   */
  static private String[] ipsAuthorizedToAccessStatus = null;

  /**
   * Initializes array of authorized IPs for accessing status.jsp
   */
  @SuppressWarnings("resource")
  static private void initIPsAuthorizedToAccessStatus(ServletContext context) {
    if (context == null) {
      throw new IllegalArgumentException("context argument cannot be null");
    }

    Properties props = new Properties();
    File propFile;
    FileInputStream fin = null;
    try {
      // The file is WEB-INF/data/status.prop, key authorized-ips, with addresses separated by
      // spaces.
      propFile = new File(context.getRealPath("WEB-INF/data/status.prop"));
      if (propFile.exists()) {
        fin = new FileInputStream(propFile);
        props.load(fin);
        ipsAuthorizedToAccessStatus = Util.split(props.getProperty("authorized-ips"), " ");
      } else {
        // Without the file, only the IPv4 and IPv6 loopback addresses are allowed.
        ipsAuthorizedToAccessStatus = new String[] {"127.0.0.1", "0:0:0:0:0:0:0:1"};
      }

    } catch (Exception e) {
      // On a read error the array stays null, so this request is refused and loading is tried
      // again on the next one.
      logger.warn("Could not open property file status.prop", e);
    } finally {
      if (fin != null) {
        try {
          fin.close();
        } catch (IOException ignore) {}
      }
    }
  }

  /**
   * Checks the right access for status information .i.e status.jsp, tomcat-status.jsp,...
   */
  static public boolean isAuthorizedToAccessStatusInfo(ServletContext context, HttpServletRequest req) {
    if (req == null) {
      throw new IllegalArgumentException("request argument cannot be null");
    }

    // By default always trust JcmsAdmin 
    Member loggedMember = (Member) req.getAttribute("loggedMember");
    
    // Admins pass before any IP check.
    if (loggedMember != null && loggedMember.isAdmin()) {
      return true;
    }

    // Lazily load the authorized IPs
    if (ipsAuthorizedToAccessStatus == null) {
      initIPsAuthorizedToAccessStatus(context);
    }
    // The status file could not be read: reject the request
    if (ipsAuthorizedToAccessStatus == null) {
      return false;
    }

    // Check current request
    String remoteAddr = req.getRemoteAddr();
    boolean ok = false;
    for (int i = 0; i < ipsAuthorizedToAccessStatus.length; i++) {
      // Prefix match: an entry that is the start of an address admits every address beginning with
      // it.
      if (remoteAddr.startsWith(ipsAuthorizedToAccessStatus[i])) {
        ok = true;
        break;
      }
    }
    return ok;
  }

  public static String getWebHelpHome(HttpServletRequest req) {
    return getWebHelpUriAndIcon(req, null, true)[0];
  }

  public static String getWebHelpUri(HttpServletRequest req, String entry) {
    return getWebHelpUriAndIcon(req, entry, false)[0];
  }

  /**
   * Returns [0] the web help Uri and [1] the html icon *
   * @param entry If entry is set to <code>null</code>, it will search for the
   *          attribute <code>whEntry</code> in the request and maybe the
   *          attribute <code>whSuffix</code>. Indeed entry will be compute with
   *          [currentJsp].[whSuffix] if the latter is set.
   */
  public static String[] getWebHelpUriAndIcon(HttpServletRequest req, String entry, boolean home) {
    String userLang = (String) req.getAttribute("userLang");
    if (entry == null) {
      entry = (String) req.getAttribute("whEntry");
      if (Util.isEmpty(entry)) {
        entry = ServletUtil.getJsp(req);
      }
      String whSuffix = (String) req.getAttribute("whSuffix");
      if (Util.notEmpty(whSuffix)) {
        // Example: whEntry "foo" with whSuffix "bar" looks up the property wh.foo.bar.
        entry += "." + whSuffix;
      }
    }
    // The userLang request attribute names the help subdirectory.
    String webHelpDir = channel.getProperty("wh.dir", "/daldator/webhelp/") + userLang + "/";

    String icon = "book-open";
    String htmPage = channel.getProperty("wh." + entry, null);
    // home, or no property for the entry, gives jcms.htm with the closed book icon.
    if (home || htmPage == null) {
      htmPage = "jcms.htm";
      icon = "book-closed";
    }
    String href = ServletUtil.getContextPath(req) + webHelpDir + htmPage;
    return new String[] {href, icon};
  }

  public static String getDisplayUrl() {
    String res;
    if (DescriptiveURLs.isEnabled()) {
      res = DescriptiveURLs.getServletPath();
    } else {
      res = "display.jsp";
    }

    return res;
  }
  
  /**
   * @return display URL of a given data
   */
  public static String getDisplayUrl(Data data, Locale locale) {
    if (data == null) {
      return getDisplayUrl();
    }
    return data.getDisplayUrl(locale);
  }
  

  /**
   * @return the display URL for the given data, concatenated with the given Params. params either contain all the parameters to add, either they
   *         contain the parameters to remove/and add
   * @param xmlEscape xml escaping of amp.
   * @param locale the locale
   */
  public static String getDisplayUrl(Data data, Locale locale, String params, boolean xmlEscape) {
    String encoded = getDisplayUrl(data, locale);

    if (Util.isEmpty(params)) {
      return encoded;
    }

    StringBuffer result = new StringBuffer(encoded.length() + 8 + params.length());
    result.append(encoded);
    // '?' starts the query when there is none yet; otherwise '&' is used, or '&amp;' for XML
    // output.
    if (encoded.indexOf('?') == -1) {
      result.append("?");
    } else {
      result.append(xmlEscape ? "&amp;" : "&");
    }
    result.append(params);

    return result.toString();
  }

  /**
   * @return the display URL for the given data, with the given params.
   * @param req The current HttpServletRequest
   * @param addparams a list of pairs [param, value] of the parameter to add to the current file URL
   * @param delparams A list of parameters that should be removed from the current file URL
   * @param updatedparams A list of parameters to update
   * @param xmlEscape xml escaping of amp.
   */
  public static String getDisplayUrlWithUpdatedParams(Data data, Locale locale, HttpServletRequest req, String[] addparams,
      String[] delparams, String[] updatedparams, boolean xmlEscape) {
    
    StringBuffer result = new StringBuffer(200);
    result.append(JcmsUtil.getDisplayUrl(data, locale));

    if (req != null && (addparams != null || delparams != null || updatedparams != null)) {
      DescriptiveURLs.appendUpdatedParamsNoID(result, ServletUtil.getOrderedParameterMap(req), addparams, delparams,
          updatedparams, xmlEscape);
    }

    return result.toString();
  }

  /**
   * @return the absolute display URL for the given data, with the given
   *         params.
   * @param req The current HttpServletRequest
   * @param addparams a list of pairs [param, value] of the parameter to add to the current file URL
   * @param delparams A list of parameter that should be removed from the current file URL
   * @param updatedparams A list of parameters to update
   * @param xmlEscape xml escaping of amp.
   */
  public static String getAbsDisplayUrlWithUpdatedParams(Data data, Locale locale, HttpServletRequest req, String[] addparams, String[] delparams, String[] updatedparams, boolean xmlEscape) {
    StringBuffer result = new StringBuffer(200);
    
    result.append(ServletUtil.getBaseUrl(req));
    result.append(JcmsUtil.getDisplayUrl(data, locale));
    
    if (req != null && (addparams != null || delparams != null || updatedparams != null)) {
      DescriptiveURLs.appendUpdatedParamsNoID(result, ServletUtil.getOrderedParameterMap(req), addparams, delparams,
          updatedparams, xmlEscape);
    }
    return result.toString();
  }
  
  /**
   * @return the display URL for the given data, with the additional parameter
   * @param req HttpServletRequest
   * @param name parameter name
   * @param value parameter value
   */
  public static String getDisplayUrlWithAddedParam(Data data, Locale locale, HttpServletRequest req, String name, String value, boolean xmlEscape) {
    StringBuffer result = new StringBuffer(200);
    result.append(JcmsUtil.getDisplayUrl(data, locale));
    if (req != null) {
      DescriptiveURLs.appendUpdatedParamsNoID(result, ServletUtil.getOrderedParameterMap(req), null, null, null,
          xmlEscape);
    }
    // add specified parameter
    if (name != null && value != null && !name.equals("id")) {
      // A parameter named id is never appended here. The name and value are URL-encoded.
      if (result.indexOf("?") == -1) {
        result.append("?");
      } else {
        result.append(xmlEscape ? "&amp;" : "&");
      }
      result.append(ServletUtil.encodeURL(name));
      result.append('=');
      result.append(ServletUtil.encodeURL(value));
    }
    return result.toString();
  }

  /**
   * This methods returns a map of i18n strings for the specified property and updates with i18n strings from a lang property using specified name.
   * @param parentElt the element whom childElt rely on
   * @param childElt The name of the XML child element containing lang props
   * @param propName The generic name of property for multiples languages values.
   *          (e.g. propname.en)
   * @param ensureValueForMLE if true, we ensure the map return contains a value
   *          for the default main language (channel.getLanguage()). If not found
   *          it looks for another set i18n string. If none, is set to ???
   * @return A Map of i18n strings ([lang]=text)
   */
  @SuppressWarnings("unchecked")
  public static Map<String, String> getLangMap(Element parentElt, String childElt, String propName, boolean ensureValueForMLE, String loggerHelpMsgPrefix) {
    Map<String, String> langMap = XmlUtil.getLangChildrenMap(parentElt, childElt);
    // Values from the XML children take precedence; properties only fill in languages missing from
    // it.
    langMap = getLangMapUpdatedFromProperties(langMap, propName);
    // Set a string on main language if no i18n is set for it
    if (ensureValueForMLE) {
      String mlang = channel.getLanguage();
      if (langMap != null && langMap.get(mlang) == null) {
        logger.error(loggerHelpMsgPrefix + ": I18N strings in main language (" + mlang + ") could not be found, " 
            + "neither in XML children element '" + childElt + "' of '" + (parentElt != null ? parentElt.getName() : null) + "', "
            + "nor in language property " + propName + ". Another arbitrary language value will be used if available, "
            + "or default string '???' will be set.");
        String v = "???";
        // Falls back to the first entry in iteration order, else "???".
        if (!langMap.isEmpty()) {
          // get first element of the map
          Set<Entry<String, String>> entrySet = langMap.entrySet();
          Iterator<Entry<String, String>> iterator = entrySet.iterator();
          Entry<String, String> entry = iterator.next();
          v = entry.getValue();
        }
        langMap.put(mlang, v);
      }
    }
    return langMap;
  }

  public static Map<String, String> getLangChildrenMap(Element parentElt, String childElt, String loggerHelpMsgPrefix) {
    Map<String, String> langMap = XmlUtil.getLangChildrenMap(parentElt, childElt);
    // Set a string on main language if no i18n is set for it
    String mlang = channel.getLanguage();
    if (langMap != null && langMap.get(mlang) == null) {
      logger.error(loggerHelpMsgPrefix + ": '" + childElt + "' element does not contain entry for the main language (" + mlang + ").");
      String v = "???";
      if (!langMap.isEmpty()) {
        // get first element of the map
        Set<Entry<String, String>> entrySet = langMap.entrySet();
        Iterator<Entry<String, String>> iterator = entrySet.iterator();
        Entry<String, String> entry = iterator.next();
        v = entry.getValue();
      }
      langMap.put(mlang, v);
    }
    return langMap;
  }
  
  /**
   * This method update a map of i18n string for a property using with i18n
   * strings using propName
   * @param langMap a map of I18N strings ([lang]=string)
   * @param propName The generic name of property for multiples languages i18n
   *          properties (e.g. propname.en, propname.fr,...)
   * @return updated map
   */
  public static Map<String, String> getLangMapUpdatedFromProperties(Map<String, String> langMap, String propName) {
    // A given map is updated in place and returned; only a null map gets a new one.
    Map<String, String> updatedLangMap = (langMap != null) ? langMap : new HashMap<String, String>();
    // Without a channel nothing is added.
    if (channel == null) {
      return updatedLangMap;
    }
    List<String> langList = channel.getLocalizedLanguageList();
    // add from properties i18n strings if necessary
    for (String lang : langList) {
      // don't override the one from XML
      if (updatedLangMap.containsKey(lang)) {
        continue;
      }
      String value = JcmsUtil.glpNoDefault(lang, propName);
      if (value == null) {
        continue;
      }
      updatedLangMap.put(lang, value);
    }
    return updatedLangMap;
  }

  public static String getNewDirectory(File dir, String baseName) {
    // Defaults to 4096 entries per directory when channel.max-files-per-dir is unset.
    return IOUtil.getNewDirectory(dir, baseName, Util.toLong(channel.getProperty("channel.max-files-per-dir"), 4096));
  }

  public static void setDataWriteDisabledMsg(HttpServletRequest req, String lang) {
    String msg = Util.getString(channel.getProperty("channel.data-write.status"), JcmsUtil.glp(lang, "ui.adm.data-write.default-msg"));
    JcmsContext.setWarningMsgSession(JcmsUtil.glp(lang, "ui.adm.data-write.full-msg", msg), req);
  }

  public static boolean checkDataWriteDisabled(HttpServletRequest request, HttpServletResponse response, String doneUrl, String lang) throws IOException {
    // Returns true when writes are off so that the caller stops. The redirect happens only when
    // doneUrl is given.
    if (channel.isDataWriteEnabled()) {
      return false;
    }
    setDataWriteDisabledMsg(request,lang);
    if(Util.notEmpty(doneUrl)) {
      JcmsContext.sendRedirect(doneUrl, request, response);
    }
    return true;
  }

  /**
   * Convert a multiLingual field value into its XML corresponding structure.
   * <p>Value in main language then values of other languages are inserted one after the other into XML.
   */
  public static String convertMultilingualFieldToXml(String mainLangValue, Map<String, String> langValues) {
    return "<?xml version='1.0' encoding='UTF-8'?>\n" + XmlUtil.getXmlString(convertMultilingualFieldToXmlElement(mainLangValue, langValues));
  }
  /**
   * Build and return an XML representation of a value in main channel language and (a set of) translated values in other languages. This methods returns a
   * new Element each it is called, since parent element is always <tt>ml</tt> on returned {@link Element}.
   * <p>For the main channel language and for each given translation, a <tt>value</tt> child element is added, containing the text.
   * @param mainLangValue value in the main channel language.
   * @param langValues A Map of values translated into other languages. This map might be <tt>null</tt>, and all entries with value <tt>null</tt> or empty
   *          are ignored. Each key associated a non-empty value is hence used to create children <tt>value</tt> elements.
   * @return {@link Element} a new XML {@link org.jdom.Element Element} matching the specified informations. Never <tt>null</tt>
   */
  public static Element convertMultilingualFieldToXmlElement(String mainLangValue, Map<String, String> langValues) {
    Element mlElt = null;
    // The main language comes first, then the other entries in langValues iteration order. Empty
    // values add no element.
    Element rootElt = new Element(MULTILINGUAL_XML_ROOTELT_NAME);

    // Main language
    mlElt = getMultilingualXmlElement(channel.getLanguage(), mainLangValue);
    if (mlElt != null) {
      rootElt.addContent(mlElt);
    }

    // Other languages
    if (Util.notEmpty(langValues)) {
      Set<Entry<String, String>> entries = langValues.entrySet();
      for (Entry<String, String> entry : entries) {
        mlElt = getMultilingualXmlElement(entry.getKey(), entry.getValue());
        if (mlElt != null) {
          rootElt.addContent(mlElt);
        }
      }
    }

    return rootElt;
  }

  /**
   * Create a new {@link org.jdom.Element Element} having the <code>value</code> element name, and having its <tt>lang</tt> attribute set to given <tt>lang</tt>
   * parameter.
   * @param lang which value is defined for. Used to fill the <tt>lang</tt> attribute value. Not converted into upper case.
   * @param i18nValue Translated text in the element.
   * @return an {@link Element} corresponding to the inpupt information, <tt>null</tt> if <tt>lang</tt> or <tt>i18nValue</tt> are <tt>null</tt> or
   *         empty.
   * @see Util#isEmpty(Object)
   */
  private static Element getMultilingualXmlElement(String lang, String i18nValue) {
    // Avoid NPE
    if (Util.isEmpty(lang) || Util.isEmpty(i18nValue)) {
      return null;
    }

    // The lang attribute is in the XML namespace, so it serializes as xml:lang.
    Element mlElt = new Element(MULTILINGUAL_XML_VALUEELT_NAME);
    // No upper case
    mlElt.setAttribute("lang", lang, Namespace.XML_NAMESPACE);
    mlElt.setText(i18nValue);

    return mlElt;
  }

  /**
   * This methods takes a multiLingual field XML representation, and returns a Map where each key is a language code, and each associated value is the
   * i18n value of the field.
   * @param mlFieldFragment XML Element of a <tt>ml</tt> define, expresses as a string.
   * @return Map of each key being the lang code associated to the i18n value. If xml is an invalid 'ml' fragment, returns <tt>null</tt>
   */
  public static Map<String, String> convertMultilingualFieldXmlToMap(String mlFieldFragment) {
    // Any parse or structure error returns null rather than an empty map.
    try {
      Element mlField = XmlUtil.getDocument(mlFieldFragment).getRootElement();
      return XmlUtil.getLangChildrenMap(mlField, "value");
    } catch (Exception ignore) {
      return null;
    }
  }

  /**
   * Tries to open a Connection to a Database with the specified JDBC connection paramaters.
   * @param driverClassName the class name of the JDBC driver
   * @param jdbcConnectionUrl the connection URL
   * @param user the database user
   * @param pass the database user's passord
   * @throws Exception for any problem
   */
  public static void checkJDBCConnection(String driverClassName, String jdbcConnectionUrl, String user, String pass) throws Exception {

    // Check driver class
    channel.getClass(driverClassName);

    // Check connection
    Connection connection = DriverManager.getConnection(jdbcConnectionUrl, user, pass);
    // The connection only proves the parameters work and is closed at once. Failures reach the
    // caller as exceptions.
    if (connection != null) {
      connection.close();
    }
  }

  /** @return false if the given URID is invalid or reserved for JCMS management */
  public static boolean checkUrid(String urid) {
    if (!StoreUtil.checkUrid(urid)) {
      return false;
    }
    // True exactly when urid is "dbdata", which is rejected.
    if ("dbdata_".equals(urid + "_")) {
      return false;
    }
    return true;
  }

  /**
   * Return a virtual id when a data has a virtual name as value. e.g. "portal.home" must be replaced by "$portalhome" thanks to the property
   * $portalhome = portal.home.
   * @param key name of the property
   * @param value subDataID of the property having key as first part
   * @return key value if a property is found and match value
   */
  public static String getVirtualId(String key, String value) {
    // Only keys beginning with '$' are considered, and only when the property's value equals value
    // exactly.
    if (Util.notEmpty(key) && key.charAt(0) == '$') {
      String prop = channel.getProperty(key);
      if (prop != null && prop.equals(value)) {
        return key;
      }
    }
    return value;
  }

  /**
   * Same as {@link #getVirtualId(String, String)} with possible multiple value
   * separated with |.
   */
  public static String getVirtualIdList(String prefix, String value) {
    if (Util.isEmpty(prefix) || Util.isEmpty(value)) {
      return value;
    }
    String[] vp = prefix.split("\\|");
    String[] vv = value.split("\\|");
    // Parts are paired by position; different counts return value unchanged. String.split drops
    // trailing empty parts, so "a|" counts as one part.
    if (vp.length != vv.length) {
      return value;
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < vv.length; i++) {
      if (i != 0) {
        sb.append('|');
      }
      sb.append(getVirtualId(vp[i], vv[i]));
    }
    return sb.toString();
  } 

 /**
  * 
  * @return the number of worker
  */
  public static int getWorkerCount() {
    Set<Member> mems = select(channel.getDataSet(Member.class), new Member.WorkerSelector(), null);
    if (Util.notEmpty(mems)) {
      return mems.size();
    }
    return 0;
  }
  
  /**
   * Regexp of the files not to copy into the webapp, built from the properties
   * deploy-mgr.ignore-file and deploy-mgr.copy-ignore.
   */
  private static String ignoreFileRegexp = null;
  
  public static String getIgnoreFileRegexp(){
    
    // Cached for the JVM's lifetime, so later property changes are not seen.
    if (ignoreFileRegexp != null) {
      return ignoreFileRegexp;
    }
    
    ignoreFileRegexp = channel.getProperty("deploy-mgr.ignore-file");
    
    String projectIgnoreRegExp = channel.getProperty("deploy-mgr.copy-ignore", null);
    
    if (Util.notEmpty(projectIgnoreRegExp)) {
      // Example: "A" and "B" give "A|B".
      ignoreFileRegexp = ignoreFileRegexp + "|"  + projectIgnoreRegExp;
    }
    
    return ignoreFileRegexp;
  }
  
  /**
   * Regexp of the files to ignore when computing signatures: the ignore file
   * regexp plus the deploy-mgr.ignore-sign property.
   */
  
  private static  String ignoreSignRegexp = null;
  
  public static String getIgnoreSignRegexp(){
    if (ignoreSignRegexp != null) {
      return ignoreSignRegexp;
    }

    StringBuffer sb=new StringBuffer(1024);
    // Built on the cached ignore-file regexp and cached itself.
    sb.append(getIgnoreFileRegexp())
      .append("|")
      .append(channel.getProperty("deploy-mgr.ignore-sign"));
    ignoreSignRegexp=sb.toString();
    return ignoreSignRegexp;
  }
  
  /**
   * See {@link #getFriendlyDate(Date, int, boolean, Locale, boolean)}.
   */
  public static String getFriendlyDate(Date date, int dateFormat, boolean checkTime, Locale locale) {
    return getFriendlyDate(date, dateFormat, checkTime, locale, false);
  }

  /**
   * Returns a "friendly" date, with a little help of Calendar utility class. Be aware that resulting string might look a
   * little more complexe because of the system of fine-grained labels (points).
   * @param date
   *          the date to format
   * @param checkTime
   *          true is time has to be checked.
   * @param locale
   *          the Locale to use to render data
   * @param brief
   *          flag to vary the "resolution" of string when formatting. Not all
   *          messages make sense on newsletters, etc.
   * @return the friendly string as a String.
   */
  public static String getFriendlyDate(Date date, int dateFormat, boolean checkTime, Locale locale, boolean brief) {
    
    // Translate DateFormat styles FULL (0), LONG (1), MEDIUM (2), SHORT (3) to FormatStyle
    if (channel.isTimeZoneEnabled()) {
      FormatStyle formatStyle;
      // Styles outside 0 to 3 fall back to SHORT.
      switch (dateFormat) {
        case 0:
          formatStyle = FormatStyle.FULL;
          break;
        case 1:
          formatStyle = FormatStyle.LONG;
          break;
        case 2:
          formatStyle = FormatStyle.MEDIUM;
          break;
        case 3:
          formatStyle = FormatStyle.SHORT;
          break;
        default:
          formatStyle = FormatStyle.SHORT;
          break;      
      }
      // The zoned variant measures against the current time in the current user's zone.
      ZonedDateTime zonedDate = DateUtil.getZonedDateTime(date, channel.getCurrentUserZoneId());    
      return getFriendlyDate(zonedDate, formatStyle, checkTime, locale, brief);
    }
    
    if (date == null) {
      return "";
    }

    String       code    = I18nUtil.getLanguageKey(locale);
    String       time    = "";
    if (checkTime) {
      // DateText with time information.
      time = DateFormat.getTimeInstance(dateFormat, locale).format(date);
    }    
    long now = System.currentTimeMillis();

    long delta = (date.getTime()-now);
    // .b keys hold the brief texts and .e keys the extended ones.
    String prefix = (brief == true) ? ".b" : ".e";
    if(checkTime) {
      // Relative wording is used only with checkTime: first within the next minute, then within
      // the next hour.
      if(delta > 0 && delta < 1000 * 3600) {
        if(delta < 1000*60) {
          return JcmsUtil.glp(code, "ui.f-date.next-min" + prefix);
        }
        // Rounded down to whole minutes: 754,000 ms (12 min 34 s) becomes 720,000 ms.
        long d = (delta / (1000*60)) * (1000*60); 
        return JcmsUtil.glp(code, "ui.f-date.next-hour" + prefix, DateUtil.formatDuration(d, locale));
      }
      // A delta of exactly 0 counts as the last minute.
      if (delta <= 0 && -delta < 1000* 3600) {
        if (-delta < 1000 * 60) {
          return JcmsUtil.glp(code, "ui.f-date.last-min" + prefix);
        }
        // Last hour meaning
        long d = (-delta / (60 * 1000)) * (60 * 1000);
        return JcmsUtil.glp(code, "ui.f-date.last-hour" + prefix, DateUtil.formatDuration(d, locale));
      }
    }
    if(DateUtil.isToday(date)) {
      if(checkTime) {
        return JcmsUtil.glp(code, "ui.f-date.today.time" + prefix, time);
      }
      return JcmsUtil.glp(code, "ui.f-date.today" + prefix);
    }
    if(DateUtil.isYesterday(date)) {
      if(checkTime) {
        return JcmsUtil.glp(code, "ui.f-date.yesterday.time" + prefix, time);
      }
      return JcmsUtil.glp(code, "ui.f-date.yesterday" + prefix);
    }
    if(DateUtil.isTomorrow(date)) {
      if(checkTime) {
        return JcmsUtil.glp(code, "ui.f-date.tomorrow.time" + prefix, time);
      }
      return JcmsUtil.glp(code, "ui.f-date.tomorrow" + prefix);
    }
    String mdate = null;
    // The weekday pattern is used only for future dates less than 7 days away (604,800,000 ms).
    // Past dates before yesterday get the full date.
    if(delta > 0 && delta < 1000* 3600* 24* 7) {
      mdate = JcmsUtil.glp(code, "ui.f-date.thisweek" + prefix, 
          new SimpleDateFormat(
              JcmsUtil.glp(code, "ui.f-date.thisweek.pattern"), 
              locale).format(date),
              time);
      if (brief == true) {
        mdate = Util.recapitalize(mdate);
      }
    } else {
      mdate = DateFormat.getDateInstance(dateFormat, locale).format(date);
      if (brief == true) {
        mdate = Util.recapitalize(mdate);
      }
    }
    if(checkTime) {
      return JcmsUtil.glp(code, "ui.f-date.long-ago.time" + prefix, mdate, time);
    }
    return JcmsUtil.glp(code, "ui.f-date.long-ago" + prefix, mdate);
  }

  /**
   * See {@link #getFriendlyDate(ZonedDateTime, FormatStyle, boolean, Locale, boolean)}.
   */
  public static String getFriendlyDate(ZonedDateTime date, FormatStyle dateFormat, boolean checkTime, Locale locale) {
    return getFriendlyDate(date, dateFormat, checkTime, locale, false);
  }

  /**
   * Like {@link #getFriendlyDate(Date, int, boolean, Locale, boolean)} but using new Java Time API for timezone support.
   */
  @SuppressWarnings("boxing")
  public static String getFriendlyDate(ZonedDateTime date, FormatStyle dateFormat, boolean checkTime, Locale locale, boolean brief) {       
    if (date == null) {
      return "";
    }

    String       code    = I18nUtil.getLanguageKey(locale);
    String       time    = "";
    if (checkTime) {
      // DateText with time information.
      time = DateTimeFormatter.ofLocalizedTime(dateFormat).withLocale(locale).format(date);
    }    

    // The current time is taken in the date's own zone, so both ends of the difference share it.
    long delta = Duration.between(ZonedDateTime.now(date.getZone()), date).toMillis();
    String prefix = (brief == true) ? ".b" : ".e";
    if(checkTime) {
      if(delta > 0 && delta < 1000 * 3600) {
        if(delta < 1000*60) {
          return JcmsUtil.glp(code, "ui.f-date.next-min" + prefix);
        }
        long d = (delta / (1000*60)) * (1000*60); 
        return JcmsUtil.glp(code, "ui.f-date.next-hour" + prefix, DateUtil.formatDuration(d, locale));
      }
      if (delta <= 0 && -delta < 1000* 3600) {
        if (-delta < 1000 * 60) {
          return JcmsUtil.glp(code, "ui.f-date.last-min" + prefix);
        }
        // Last hour meaning
        long d = (-delta / (60 * 1000)) * (60 * 1000);
        return JcmsUtil.glp(code, "ui.f-date.last-hour" + prefix, DateUtil.formatDuration(d, locale));
      }
    }
    if(DateUtil.isToday(date)) {
      if(checkTime) {
        return JcmsUtil.glp(code, "ui.f-date.today.time" + prefix, time);
      }
      return JcmsUtil.glp(code, "ui.f-date.today" + prefix);
    }
    if(DateUtil.isYesterday(date)) {
      if(checkTime) {
        return JcmsUtil.glp(code, "ui.f-date.yesterday.time" + prefix, time);
      }
      return JcmsUtil.glp(code, "ui.f-date.yesterday" + prefix);
    }
    if(DateUtil.isTomorrow(date)) {
      if(checkTime) {
        return JcmsUtil.glp(code, "ui.f-date.tomorrow.time" + prefix, time);
      }
      return JcmsUtil.glp(code, "ui.f-date.tomorrow" + prefix);
    }
    String mdate = null;
    if(delta > 0 && delta < 1000* 3600* 24* 7) {
      mdate = JcmsUtil.glp(code, "ui.f-date.thisweek" + prefix, 
          DateTimeFormatter.ofPattern(
              JcmsUtil.glp(code, "ui.f-date.thisweek.pattern"), 
              locale).format(date),
              time);
      if (brief == true) {
        mdate = Util.recapitalize(mdate);
      }
    } else {
      mdate = DateTimeFormatter.ofLocalizedDate(dateFormat).withLocale(locale).format(date);
      if (brief == true) {
        mdate = Util.recapitalize(mdate);
      }
    }
    if(checkTime) {
      return JcmsUtil.glp(code, "ui.f-date.long-ago.time" + prefix, mdate, time);
    }
    return JcmsUtil.glp(code, "ui.f-date.long-ago" + prefix, mdate);
  }

  
  /**
   * Return a textual period corresponding to specified {@link Date}s. Output text may be month and/or year specified from current locale.
   * <p>Examples : <tt>Sept. 2010</tt> for {@link Calendar#SEPTEMBER September} <tt>2010</tt> two-digits formatted period; <tt>2006 - 2007</tt>, etc.
   * @param startDate First date of the period; if <tt>null</tt>, an empty string is returned.
   * @param end second date of the period; if <tt>null</tt>, the text describes a period "<i>since start date</i>".
   * @param locale {@link Locale} used to compute text period.
   * @return A text describing input dates, with relevant granularity. (see method logic, especially comparison between two dates given) Never 
   *         <tt>null</tt>, can be empty.
   */
  public static String getFriendlyPeriod(Date startDate, Date end, Locale locale) {
    // Immediate return avoiding NPE
	if(startDate == null) {
      return "";
    }

    // Fallback to default channel language
	if (locale == null) {
      locale = channel.getLocale();
    }
	
	// Language code needed to find back i18n properties
    String langCode = I18nUtil.getLanguageKey(locale);
    // Main two date formats
    SimpleDateFormat granularTimeDateFormat = new SimpleDateFormat("MMM yyyy", locale);
    SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy", locale);

    // No end Date : reference property used to tag a specific month of a year.
    if (end == null) {
      // With no end date, the start month and year go into the since message.
      return glp(langCode, "ui.f-period.since", granularTimeDateFormat.format(startDate));
    }
    // start Date is after endDate : not handled in current algorithm
    if(startDate.after(end)) {
      // Reversed dates give an empty string.
      return "";
    }
    
    // Both start and end are defined
    SimpleDateFormat dfmt = yearDateFormat;
    long delta = end.getTime()- startDate.getTime();
    // 1000L forces long arithmetic: 9 × 31 days = 24,105,600,000 ms, which would overflow an int.
    // Spans shorter than that show month and year; longer ones show the year only.
    if(delta < 1000L * 3600 * 24 * 31 * 9) {
      dfmt = granularTimeDateFormat;
    }

    // Render text depending on both start and end dates
    String res = dfmt.format(startDate);
    // The end date is added only past 31 days (2,678,400,000 ms). Examples: a 10-day span shows
    // just the start month, 100 days gives "MMM yyyy - MMM yyyy", and 400 days gives "yyyy -
    // yyyy".
    if(delta > 1000L * 3600 * 24 * 31) {
      res+= " - " + dfmt.format(end);
    }
    return res;
  }
  
  static Pattern relativeUrlPattern;
  static Pattern absoluteUrlAndMailPattern;
  static Perl5Compiler regexpCompiler;

  static {
    regexpCompiler = new Perl5Compiler();

    try {
      // Captures the attribute opening, the value and the closing quote, so the value can be
      // rewritten between them.
      relativeUrlPattern = regexpCompiler.compile("((?:href|src)=[\"'])([^\"']*)([\"'])");
      // An absolute URL is 2 to 5 word characters followed by ://, or mailto:. The trailing .*
      // lets matches() act as a prefix test.
      absoluteUrlAndMailPattern = regexpCompiler.compile("(?:(?:\\w{2,5}://)|(?:mailto:)).*");
    } catch (MalformedPatternException e) {
      logger.warn("An exception occured while compiling wiki perl5 pattern", e);
    }
  }

  public static String convertUri2Url(String content, String channelUrl) {
    StringBuffer sb = new StringBuffer();
    
    int lastTab = 0;

    Perl5Matcher absoluteUrlAndMailMatcher = new Perl5Matcher();

    PatternMatcherInput input = new PatternMatcherInput(content);

    Perl5Matcher matcher = new Perl5Matcher();
    matcher.setMultiline(true);

    while (matcher.contains(input, relativeUrlPattern)) {

      // preMatch returns only the text between the begin offset and this match, because the offset
      // is moved past each match below.
      sb.append(input.preMatch());
      
      MatchResult result = matcher.getMatch();
      String start = result.group(1);
      String path = result.group(2);
      String end = result.group(3);
      
      if (absoluteUrlAndMailMatcher.matches(path, absoluteUrlAndMailPattern)) {
        sb.append(input.match());
      } else {
        // channelUrl is put in front as is, with no separator added: "upload/a.png" becomes
        // channelUrl followed by "upload/a.png". Anchors such as "#top" and paths starting with
        // '/' are prefixed too.
        sb.append(start).append(channelUrl).append(path).append(end);
      }
      
      lastTab = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }

    // Copies the text after the last match, or the whole content when nothing matched.
    sb.append(content.substring(lastTab));
    
    return sb.toString();
  }
  
  /**
   * Returns the given value with the ':' and ',' characters removed. This method is mainly to escape email names.
   * @param name
   * @return the name escaped
   */
  public static String getEscapedEmailName(String name) {
    // Example: "Team, Ops: A" gives "Team Ops A"; spaces are kept.
    return name == null ? null : Util.replace(name, "s/[:,]//g");
  }
  
  /**
   * Compute a name from a url
   * @param url the url you want to compute
   * @return the name in the url
   */
  public static String computeName(String url) {
    String name = url;
    int str = url.lastIndexOf('/');
    int end = url.lastIndexOf('.');
    // Example: "a/b/report.pdf" gives "report". Without a '/' followed later by a '.', the url comes
    // back unchanged.
    if (str >= 0 && end > str) {
      name = url.substring(str + 1, end);
    }
    
    return name;
  }

  /**
   * @see IconManager#getHtmlIcon(String)
   */
  public static String getHtmlIcon(String icon) {
    return IconManager.getInstance().getHtmlIcon(icon);
  }

  /**
   * @see IconManager#getHtmlIcon(String,String)
   */
  public static String getHtmlIcon(String icon, String alt) {
    return IconManager.getInstance().getHtmlIcon(icon, alt);
  }

  /**
   * @see IconManager#getHtmlIcon(String, String, String, String)
   */
  public static String getHtmlIcon(String icon, String size, String altKey, String titleKey) {
    return IconManager.getInstance().getHtmlIcon(icon, size, altKey, titleKey);
  }

  /**
   * @see IconManager#getHtmlIcon(String, String, String, String, String)
   */
  public static String getHtmlIcon(String icon, String size, String altKey, String titleKey, String classList) {
    return IconManager.getInstance().getHtmlIcon(icon, size, altKey, titleKey, classList);
  }

  /**
   * @see IconManager#getHtmlIcon(String, String, String, String, String, String)
   */
  public static String getHtmlIcon(String icon, String size, String altKey, String titleKey, String classList, String style) {
    return IconManager.getInstance().getHtmlIcon(icon, size, altKey, titleKey, classList, style);
  }
  
  /**
   * Filters any <tt>null</tt> or empty key or value in given Map and returns a JSON string of remaining entries
   * @param map a MultiLingual Entry which might contain any kind of value; especially empty values can be filtered by this method.
   * @return a JSON String which represents the given Map.
   */
  public static String encodeMLE(Map map) {
    return Util.map2json(Util.getCleanMap(map));
  }
  
  /**
   * Translates the given JSON string into a {@link HashMap}.
   * @param json a json representation of a Map
   * @return a Map translated from the given json.
   */
  public static HashMap decodeMLE(String json) {
    return (HashMap) Util.json2map(json);
  }

  /**
   * Creates an instance of each class listed in the given property (class
   * names separated by commas, semicolons or whitespaces).
   * @return the created instances, or null if the property is empty.
   */
  public static <T> List<T> createInstances(String propName) {
    String classnames = channel.getProperty(propName, null);
    if (Util.isEmpty(classnames)) {
      logger.debug("No property '" + propName + "' was found.");
      // Returns null, not an empty list, when the property is missing.
      return null;
    }

    List<T> plists = new ArrayList<T>();
    // Names may be separated by commas, semicolons, spaces, tabs or newlines.
    StringTokenizer tokenizer = new StringTokenizer(classnames, JcmsUtil.DELIMITERS);
    while (tokenizer.hasMoreTokens()) {
      String classname = tokenizer.nextToken().trim();
      if (classname.length() > 0) {
        try {
          // The cast to Class<T> is not checked at run time; a wrong type fails only where the
          // caller uses the element.
          Class<T> c = (Class<T>) channel.getClass(classname);
          // Needs a no-argument constructor accessible from here. A class that fails to load or
          // build is logged and skipped, and the others are kept.
          T p = c.getDeclaredConstructor().newInstance();
          logger.debug("Object initialized: " + c.getCanonicalName());
          plists.add(p);
        } catch (ReflectiveOperationException e) {
          logger.warn("Invalid classname '" + classnames + "' for the property '" + propName + "': " + e.getMessage(), e);
        }
      }
    }
    return plists;
  }
  
  /**
   * Creates the instances of the classes listed in each property having the
   * given prefix.
   * @see #createInstances(String)
   */
  public static <T> List<T> createInstancesFromPropertyPrefix(String propPrefix) {
    Map f = channel.getProperties(propPrefix);
    if (f == null) {
      logger.debug("No properties with prefix '" + propPrefix + "' was found.");
      return null;
    }
    List<T> flist = new ArrayList<T>();
    for (Object obj : f.entrySet()) {
      Entry entry = (Entry) obj;
      String propName = (String) entry.getKey();
      // Each key is read again as a full property name by createInstances.
      List<T> list = createInstances(propName);
      if(list != null) {
        flist.addAll(list);
      }
    }

    return flist;
  }

  /**
   * @return String representation for given Data. Never <tt>null</tt>, can be "null".
   */
  public static String dataToString(Data data) {
    if (data == null) {
      return "null";
    }

    StringBuilder sb = new StringBuilder(128);
    
    sb.append('[');
    Class dataClass = data.getClass();
    sb.append(Util.getString(dataClass.getSimpleName(), dataClass.getName()));
    sb.append("] ");

    String dataName = data.getDataName(channel.getLanguage());
    sb.append(dataName);
    sb.append(" (");
    // Example: "[Article] Title (<id>)", with "not persisted" in place of the id for unsaved data.
    if (data.isPersisted()) {
      sb.append(data.getId());
    } else {
      sb.append("not persisted");
    }
    sb.append(')');

    return sb.toString().trim();
  }
  
  /**
   * @return true if the given path matches the image-regex property (case insensitive)
   */
  public static boolean isImage(String path) {
    if (path == null) {
      return false;
    }
    String rep = channel.getProperty("image-regex", "^.*(jpg|gif|png|jpeg|tif|tiff)\\??([^\\?]*)$");
    // Compiled on every call, so changes to image-regex apply at once. The default accepts a query
    // after the extension: "photo.JPG?w=10" matches.
    java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(rep, java.util.regex.Pattern.CASE_INSENSITIVE);
    return pattern.matcher(path).matches();
  }
  
  /**
   * Rotate the image of a FileDocument according to its exif orientation
   * 
   * @param fileDoc : a file document
   * @return the given file document
   */
  public static FileDocument rotateImageExif(FileDocument fileDoc) {
    if(Util.notEmpty(fileDoc) && fileDoc.isImage()) {
      File needRotation = fileDoc.getFile();
      File isRotate = rotateFileExifOrientation(needRotation);
      if (Util.notEmpty(isRotate)) {
        // Rotation always produces JPEG, hence the new content type and .jpg name.
        String newFilename = FilenameUtils.removeExtension(fileDoc.getOriginalFilename()) + ".jpg";
        fileDoc.setContentType("image/jpeg");
        fileDoc.setOriginalFilename(newFilename);
        // The new filename is set before getFile so that the move targets the new location.
        fileDoc.setFilename(FileDocument.getNewDocumentFilename(newFilename));
        IOUtil.moveFile(isRotate, fileDoc.getFile());
      }
    }
    return fileDoc;
  }

  /**
   * Rotate an image file with exif metadata
   * 
   * @param file
   *          : the file
   * @return the image file rotated or null
   */
  public static File rotateFileExifOrientation(File file) {
    
    if( file == null || !file.exists()) {
      return null;
    }
    
    Integer orientation = getExifOrientation(file);
    File oriented = null;
    
    if(orientation != null) {
      // EXIF orientations 6, 3 and 8 are turned by 90, 180 and 270 degrees. Any other value,
      // including mirrored ones, returns null and nothing changes.
      switch (orientation) {
        case 6:     
          oriented = com.daldator.io.ImageUtil.rotate(file, ImageFormat.JPEG, 90, null);
          break;
        case 3:        
          oriented = com.daldator.io.ImageUtil.rotate(file, ImageFormat.JPEG, 180, null);
          break;
        case 8:        
          oriented = com.daldator.io.ImageUtil.rotate(file, ImageFormat.JPEG, 270, null);
          break;
      }
    }
    
    if(Util.notEmpty(oriented)) {
      // The rotated image is JPEG, so its file gets the .jpg extension.
      File jpgFile = new File(FilenameUtils.removeExtension(oriented.getPath()) + ".jpg");
      IOUtil.moveFile(oriented, jpgFile);
      oriented = jpgFile;
    }
    
    return oriented;
  }
  
  /**
   * Get tag orientation if relevant
   * 
   * @param picture
   *          : a picture
   * @return the orientation or null
   */
  static Integer getExifOrientation(File picture) {
    
    if(picture == null || !picture.exists()) {
      return null;
    }
    
    Integer orientation = null;
    
    FileInputStream is = null;
    try {
      is = new FileInputStream(picture);
      ImageInfo info = new ImageInfo();
      info.setInput(is);
      info.setDetermineImageNumber(true);
      // Only a file recognised as JPEG reaches the metadata reader; anything else gives null.
      if (info.check()) {
        int format = info.getFormat();
        // If format is jpeg try to read metadata
        if (format == ImageInfo.FORMAT_JPEG) {
          // Read with new metadata library
          Metadata metadata = null;
          // The metadata reader opens the file again by path; the stream above only feeds
          // ImageInfo.
          metadata = JpegMetadataReader.readMetadata(picture);
          Directory ifd0Directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
          if (ifd0Directory != null && ifd0Directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
            orientation = (Integer) ifd0Directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
          }
        }
      }
    } catch (Exception e) {      
      logger.warn("An exception occured while extracting metadata from image " + picture, e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException ignore) {
          // ignore exception
        }
      }
    }        
    return orientation;
  }  
  
  /**
   *
   * @return the last WFNote of the current Publication.
   */
  public static WFNote getLastWFNote(Publication pub) {
    // A note cached in the extra info wins over asking the WorkflowManager.
    WFNote lastWF = (WFNote) pub.getExtraInfo("publication.wfnote");
    if (lastWF != null) {
      return lastWF;
    }
    return WorkflowManager.getInstance().getLastWFNote(pub);
  }
  
  /**
   * Helper to build a map of providers. Instances are created with their
   * <tt>class</tt> property. Property values of each provider are passed to
   * {@link GenericProvider#init(String, JProperties)}
   * @param propPrefix The prefix of the properties used to load the providers. Not <tt>null</tt>
   */
  public static <T extends GenericProvider> Map<String, T> computeProviderMap(String propPrefix, Class<T> clazz) {
    HashMap<String, T> providerMap = new HashMap<String, T>();
    Channel channel = Channel.getChannel();
    String prefix = propPrefix;
    // "foo" and "foo." name the same prefix.
    if (!prefix.endsWith(".")) {
      prefix += ".";
    }
    channel.getSubProperties(prefix).forEach((providerId, obj) -> {
      // Check that properties are available like in: `class=com.foo.Bar`
      if (obj instanceof JProperties) {
        // Only sub-properties that are property groups with a class key become providers. The
        // group's key is the provider id.
        JProperties props = (JProperties) obj;
        if (props.containsKey("class")) {
          T provider = constructProvider(providerId, props);
          if (provider != null) {
            providerMap.put(providerId, provider);
          }
        }
      }
    });
    if (logger.isDebugEnabled()) {
      logger.debug(MessageFormat.format("Loaded {0} providers", Util.getSize(providerMap)));
    }
    return providerMap;
  }

  /**
   * Construct the provider for the given identifier and it's properties. The
   * class is found via the <tt>class</tt> property.
   */
  private static <T extends GenericProvider> T constructProvider(String providerId, JProperties props) {
    String providerClassName = props.get("class");
    if (Util.isEmpty(providerClassName)) {
      logger.warn("Can not instantiate the provider '" + providerId + "' from an empty class.");
      return null;
    }
    try {
      // Loaded through Class.forName, which uses JcmsUtil's own class loader, not channel.getClass
      // as elsewhere in this class.
      Constructor<?> ctor = Class.forName(providerClassName).getDeclaredConstructor();
      @SuppressWarnings("unchecked")
      T provider = (T) ctor.newInstance();
      provider.init(providerId, props);
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("Add provider {0} -> {1}", providerId, providerClassName));
      }
      // A provider that init leaves uninitialized is discarded with a warning.
      if (provider.isInitialized()) {
        return provider;
      }
      logger.warn(MessageFormat.format("Provider not initialized: {0} -> {1}", providerId, providerClassName));
    } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
      logger.warn("Can not instantiate : " + providerClassName, e);
    }
    return null;
  }

}
