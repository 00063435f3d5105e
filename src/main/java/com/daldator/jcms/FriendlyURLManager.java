package com.daldator.jcms;

import com.daldator.jcms.db.HibernateManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.Transaction;
import com.daldator.util.Util;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.mapping.PersistentClass;

/**
 * Managing data Friendly URL, in order to support changing {@link Category} or
 * {@link Publication} Friendly URL
 */
public class FriendlyURLManager implements Serializable {

  private static final FriendlyURLManager    SINGLETON                 = new FriendlyURLManager();

  private static final Logger                LOGGER                    = Logger.getLogger(FriendlyURLManager.class);

  /**
   * The two maps mirror each other: lowercase URL to data id, and data id to its lowercase URLs.
   * Every change to either map is made while holding the friendlyURLToIdMap monitor, so both maps
   * move together.
   */
  private Map<String, String>                friendlyURLToIdMap        = Collections.synchronizedMap(new HashMap<>());
  private Map<String, Set<String>>           idToFriendlyURLSetMap     = Collections.synchronizedMap(new HashMap<>());

  private static PatternCompiler             COMPILER                  = null;
  private static PatternMatcher              MATCHER                   = null;

  private static String                      VALIDITY_REGEXP           = null;
  private static Pattern                     VALIDITY_PATTERN          = null;

  static {
    COMPILER = new Perl5Compiler();
    MATCHER = new Perl5Matcher();
  }

  private FriendlyURLManager() {
  }

  public static FriendlyURLManager getInstance() {
    return SINGLETON;
  }

  protected void initAfterStoreLoad() {
    loadDBPublications();
  }

  /* ----------------------------------------
   * Data load
   * --------------------------------------*/

  private void loadDBPublications() {
    // count is an array so the anonymous transaction can increment it.
    final long t0 = System.currentTimeMillis(), count[] = { 0 };
    LOGGER.info("Load DB Publications with Friendly URL...");

    HibernateManager hm = HibernateManager.getInstance();
    Iterator<?> iter = hm.getConfiguration().getClassMappings();
    while (iter.hasNext()) {
      PersistentClass persistentClass = (PersistentClass) iter.next();
      final Class itClass = persistentClass.getMappedClass();
      // Not interested by non Publication objects
      if (!Content.class.isAssignableFrom(itClass)) {
        continue;
      }
      try {
        // Each Content class is loaded in its own transaction. A failure for one class is logged
        // and the remaining classes are still loaded.
        HibernateUtil.executeTransaction(new Transaction<Void>() {

          @Override
          public Void execute(Session s) {
            List<?> objects = null;
            Criteria c = s.createCriteria(itClass);
            // Add the test on the 'dbFriendlyURLSet' property that might not
            // exists
            Criterion crit = HibernateUtil.buildCollectionCriterion(itClass, "dbFriendlyURLSet", "", Hibernate.STRING, false);
            // A null criterion means the class has no dbFriendlyURLSet property, so nothing is
            // loaded for it.
            if (crit != null) {
              c.add(crit);
              objects = c.list();

              // Add each friendlyURL
              if (objects != null) {
                objects.stream().forEach(o -> updateFriendlyURLs((Content) o));
                count[0] += objects.size();
              }
            }
            return null;
          }
        });
      }
      catch (Throwable t) {
        LOGGER.warn("The dbFriendlyURLSet collection is not declared in mapping file (HBM) for class "
            + itClass + ". This HBM should be updated to add this new collection.", t);
      }
    }

    LOGGER.info("Add " + count[0] + " DB Publications with Friendly URL in " + (System.currentTimeMillis() - t0) + " ms");
  }

  /* ----------------------------------------
   * Friendly URL generation
   * --------------------------------------*/

  /**
   * Get the friendly URL for a category, using its ancestor path
   * 
   * @param c Category
   * @param lang Language
   * @return Valid friendly URL e.g. /Portal/User/Users
   */
  public String generateFriendlyURL(Category c, String lang) {
    if (c == null) {
      throw new IllegalArgumentException("Category argument cannot be null");
    }

    return buildCleanURL("/" + c.getAncestorString("/", true, lang));
  }

  /**
   * Get the friendly URL for a publications
   * 
   * @param pub Publication
   * @param lang Language
   * @return Valid friendly URL e.g. /MyPublicationTitle.Example
   */
  public String generateFriendlyURL(Publication pub, String lang) {
    if (pub == null) {
      throw new IllegalArgumentException("Publication argument cannot be null");
    }
    String title = pub.getTitle(lang, false);
    title = buildCleanURL(title);
    // A title that cleans to empty gives null rather than "/".
    return Util.notEmpty(title) ? "/" + title : null;
  }
  
  public String buildCleanURL(String url) {
    // Null or empty input gives an empty string.
    if (url == null || url.length() == 0) {
      return "";
    }

    // First we remove accent
    // Then all chars other than alphanumerics, '.', '/' and '-' are transformed into _
    String res = Util.unaccentuate(url);
    res = Util.replace(res, "s![^0-9a-zA-Z\\./-]!_!g");
    // And finally repeated dots are collapsed into one
    res = res.replaceAll("(\\.)\\1+", "$1");
    
    // Example: "my first..page" becomes "my_first..page", then "my_first.page", and the loop gives
    // "MyFirst.page". Only the first letter of each word changes.
    StringBuffer buf = new StringBuffer(res.length());
    // Delimiters are returned as tokens so that '/' can be kept while '_' is dropped. Adjacent
    // delimiters produce no empty tokens.
    StringTokenizer sep = new StringTokenizer(res, "_/", true);
    while (sep.hasMoreTokens()) {
      String part = sep.nextToken();
      // _ separates words and is dropped
      if ("_".equals(part)) {
        continue;
      }
      // / is kept
      if ("/".equals(part)) {
        buf.append(part);
        continue;
      }
      // Each word starts with an uppercase letter
      buf.append(Character.toUpperCase(part.charAt(0)));
      if (part.length() > 1) {
        buf.append(part.substring(1));
      }
    }
    
    return buf.toString();
  }

  /* ----------------------------------------
   * Friendly URL consistency
   * --------------------------------------*/

  /**
   * Check if the given friendly URL is available to a the given data identifier
   * 
   * @param id Data identifier
   * @param url Friendly URL
   * @return true if the friendly URL is available
   */
  public boolean isFriendlyURLAvailable(String id, String url) {
    return isFriendlyURLAvailable(getChannel().getData(id), buildCleanURL(url));
  }

  /**
   * Wrapper to call isFriendlyURLAvailable() from a macro. Autoconnection to
   * FriendlyURLManager.getInstance()
   * 
   * @param id Data identifier
   * @param url Friendly URL
   * @return true if the friendly URL is available
   */
  public static boolean isFriendlyURLAvailableWrapper(String id, String url) {
    return FriendlyURLManager.getInstance().isFriendlyURLAvailable(id, url);
  }

  /**
   * Check validity of a friendly URL: it must start but not end with a slash, be already clean
   * (ignoring case) and not match the configured invalid pattern
   * 
   * @param url Friendly URL
   * @return true if the friendly URL is valid
   */
  public boolean isFriendlyURLValid(String url) {
    if (url == null) {
      return false;
    }
    String cleanUrl = buildCleanURL(url);
    // The comparison ignores case, so a URL that differs from its clean form only in capitals is
    // still valid.
    if (!url.startsWith("/") || url.endsWith("/") || !url.equalsIgnoreCase(cleanUrl)) {
      return false;
    }

    if (DescriptiveURLs.isEnabled()) {
      // Rejects a URL whose text right after the leading slash starts with the descriptive-URL
      // servlet path.
      if (url.indexOf(DescriptiveURLs.getServletPath()) == 1) {
        return false;
      }
    }

    // Url will be checked against a pattern if defined
    // to do so Perl5Matcher needs to be used in a synchronized bloc
    synchronized (MATCHER) {
      // The pattern is compiled once, on first use. While the property is empty or malformed, it
      // is read again on each call. The shared matcher is only used inside this block.
      if (VALIDITY_PATTERN == null) {
        VALIDITY_REGEXP = getChannel().getProperty("friendly-url.invalid-pattern");
        if (Util.notEmpty(VALIDITY_REGEXP)) {
          try {
            VALIDITY_PATTERN = COMPILER.compile(VALIDITY_REGEXP);
          }
          catch (MalformedPatternException e) {
            LOGGER.error("Error with friendly url validity check pattern (friendly-url.invalid-pattern)", e);
          }
        }
      }
      // matches() succeeds only when the whole URL matches the invalid pattern.
      if (VALIDITY_PATTERN != null && MATCHER.matches(url, VALIDITY_PATTERN)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Wrapper to call isFriendlyURLValid() from a macro. Auto connection to
   * FriendlyURLManager.getInstance()
   * 
   * @param url Friendly URL
   * @return true if the friendly URL is valid
   */
  public static boolean isFriendlyURLValidWrapper(String url) {
    return FriendlyURLManager.getInstance().isFriendlyURLValid(url);
  }

  /**
   * Check if a Friendly URL is available to a certain Data
   * 
   * @param d Data to verify (could be null)
   * @param url Friendly URL to verify
   * @return true if there are no other Data with the same Friendly URL
   */
  public boolean isFriendlyURLAvailable(Data d, String url) {
    // url must be non-null, and the lookup always uses its lowercase form. The URL is available
    // when no data owns it, or when its owner is d itself, either the same object or an equal one.
    Data url2Data = getChannel().getData(friendlyURLToIdMap.get(url.toLowerCase()));

    // There is an other object with the given friendly URL
    // Case 0: friendly url used for nothing
    // Case 1: this object
    // Case 2: null data
    if (url2Data != null && url2Data != d) {
      // When d is null, any URL that is already owned is unavailable.
      if (d == null || !url2Data.equals(d)) {
        return false;
      }
    }

    return true;
  }

  /* ----------------------------------------
   * Friendly URL update
   * --------------------------------------*/

  /**
   * Return the set of friendly URL for a certain object
   * 
   * @param d Data
   * @return Empty set if none, otherwise a String set
   */
  public Set<String> getFriendlyURLSet(Data d) {
    if (d == null) {
      return Util.emptyTreeSet();
    }
    // The caller gets a copy, so the registry cannot be changed through the returned set.
    synchronized (friendlyURLToIdMap) {
      Set<String> set = idToFriendlyURLSetMap.get(d.getId());
      return Util.notEmpty(set) ? new TreeSet<>(set) : Util.emptyTreeSet();
    }
  }

  /**
   * @return associated Data for a friendly URL
   */
  public Data getDataFromFriendlyURL(String url) {
    if (url == null) {
      return null;
    }
    return getChannel().getData(friendlyURLToIdMap.get(url.toLowerCase()));
  }

  /**
   * Set the friendly URL for an object
   * 
   * @param p Publication to update
   */
  public void updateFriendlyURLs(Publication p) {
    // Remove all friendly URLs for this Data
    removeDataFriendlyURL(p);

    // Removing first releases any URL no longer in the publication's set before the current ones
    // are added again.
    Set<String> friendlyURLSet = p.getFriendlyURLSet();
    if (Util.notEmpty(friendlyURLSet)) {
      for (String url : friendlyURLSet) {
        addFriendlyURL(p, url);
      }
    }
  }

  /**
   * Set the friendly URL for a category
   * 
   * @param c Category to update
   */
  public void updateFriendlyURLs(Category c) {
    // Remove all friendly URLs for this Data
    removeDataFriendlyURL(c);

    Set<String> friendlyURLSet = c.getFriendlyURLSet();
    if (Util.notEmpty(friendlyURLSet)) {
      for (String url : friendlyURLSet) {
        addFriendlyURL(c, url);
      }
    }
  }

  /**
   * @return true if friendly URL added
   */
  public boolean addFriendlyURL(Data d, String url) {
    if (d == null) {
      return false;
    }
    if (Util.isEmpty(url)) {
      return false;
    }

    String dataId = d.getId();

    synchronized (friendlyURLToIdMap) {
      String lowerCaseUrl = url.toLowerCase();
      // Release the URL if it is used by another instance of the same publication
      Data existingData = getChannel().getData(friendlyURLToIdMap.get(lowerCaseUrl));
      // A URL held by an instance whose main instance has d's id is handed over to d, so one
      // instance can take over the URLs of another.
      if (existingData instanceof Publication && JcmsUtil.isSameId(((Publication) existingData).getMainInstance(), d)) {
        String existingDataId = existingData.getId();
        friendlyURLToIdMap.remove(lowerCaseUrl, existingDataId);
        idToFriendlyURLSetMap.computeIfPresent(existingDataId, (k, v) -> {
          v.remove(lowerCaseUrl);
          return v;
        });
      }

      // Check if the friendly url is available
      if (!isFriendlyURLAvailable(d, lowerCaseUrl)) {
        return false;
      }
      // Add the new friendly url
      friendlyURLToIdMap.put(lowerCaseUrl, dataId);
      idToFriendlyURLSetMap.computeIfAbsent(dataId, k -> new TreeSet<>()).add(lowerCaseUrl);
    }

    return true;
  }

  /**
   * Remove all friendly URL associated to a Data
   * 
   * @return true if operation is a success
   */
  public boolean removeDataFriendlyURL(Data d) {
    if (d == null) {
      return false;
    }
    return removeDataFriendlyURL(d.getId());
  }

  /**
   * @return true if operation is a success
   */
  public boolean removeDataFriendlyURL(String dataId) {
    synchronized (friendlyURLToIdMap) {
      Set<String> friendlySet = idToFriendlyURLSetMap.get(dataId);
      // Returns false when no URL is registered for the id.
      if (friendlySet != null) {
        for (String url : friendlySet) {
          friendlyURLToIdMap.remove(url.toLowerCase());
        }
        idToFriendlyURLSetMap.remove(dataId); // clear the associated set
        return true;
      }
    }
    return false;
  }

  /**
   * Remove a specific Friendly URL
   * 
   * @param url Url to check
   * @return true is operation is a success
   */
  public boolean removeFriendlyURL(String url) {
    synchronized (friendlyURLToIdMap) {
      // Returns true only when the removed URL's id still resolves to Data.
      Data d = getChannel().getData(friendlyURLToIdMap.remove(url.toLowerCase()));

      if (d != null) {
        String dataId = d.getId();
        // remove from idToFriendlyURLSetMap
        Set<String> urlSet = idToFriendlyURLSetMap.get(dataId);
        if (urlSet != null) {
          urlSet.remove(url.toLowerCase());
          if (Util.isEmpty(urlSet)) {
            idToFriendlyURLSetMap.remove(dataId);
          }
        }

        return true;
      }

      return false;
    }
  }

  /* ----------------------------------------
   * Friendly URL Map accessor
   * --------------------------------------*/

  @SuppressWarnings("unchecked")
  public Map<String, String> getFriendlyURLToDataMap() {
    synchronized (friendlyURLToIdMap) {
      return new HashMap<>(friendlyURLToIdMap);
    }
  }

  @SuppressWarnings("unchecked")
  public Map<String, Set<String>> getDataToFriendlyURLSetMap() {
    synchronized (friendlyURLToIdMap) {
      // The copy's value sets are copies of the manager's own sets.
      Map<String, Set<String>> copy = new HashMap<>();
      idToFriendlyURLSetMap.forEach((k, v) -> copy.put(k, new TreeSet<>(v)));
      return copy;
    }
  }

  private Channel getChannel() {
    return Channel.getChannel();
  }

}
