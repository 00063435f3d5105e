package com.daldator.jcms;

import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.wiki.WikiRenderer;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.wysiwyg.WysiwygMediasRewriter;
import com.daldator.jstore.Storable;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Manage indexation of the weak referrers : additional links generated from
 * the analyse of some fields (eg the body)
 */
public class WeakLinkManager extends BasicStoreListener {

  public static final String REVISION = "$Revision: 116494 $";

  private static final Logger logger = Logger.getLogger(WeakLinkManager.class);

  private static Channel channel;

  private static WeakLinkManager singleton;

  /**
   * The constructor also sets the static channel that every method here uses, so no method may run
   * before getInstance has been called once.
   */
  private WeakLinkManager() {
    channel = Channel.getChannel();
  }

  public static WeakLinkManager getInstance() {
    if (singleton == null) {
      singleton = new WeakLinkManager();
    }
    return singleton;
  }

  /**
   * Indexes every publication inside one Hibernate transaction. The store listener is registered
   * only after the scan, so store events raised before that point are not tracked.
   */
  public void init() {
    HibernateUtil.beginTransaction();

    logger.info("Scan and index weak links.");
    long timeStart = System.currentTimeMillis();
    // Any Throwable from one publication is logged and that publication is skipped. The
    // transaction is still committed for the others.
    for (Publication pub : channel.getDataSet(Publication.class)) {
      try {
        indexPublication(pub);
      } catch (Throwable t) {
        logger.warn("An exception occured while indexing pub " + pub, t);
      }
    }
    HibernateUtil.commitTransaction();
    if (logger.isDebugEnabled()) {
      logger.debug("Indexation took " + DateUtil.formatDuration(System.currentTimeMillis() - timeStart));
    }

    // Add a listener which will be notified when publications are to be created
    channel.addStoreListener(this, Publication.class, true);
  }

  /**
   * Records pub as a weak referrer on each publication it links to and files pub under each
   * external URL it holds. Stale entries are not removed here, so updates must go through
   * reindexPublication.
   */
  public void indexPublication(Publication pub) {
    // its referrers
    Set<Publication> referrerSet = extractWeakLinkSet(pub);
    for (Publication p : referrerSet) {
      if (p == pub || p instanceof DBData) { // map constraint
        continue;
      }

      p.addWeakReferrer(pub); // map p -> pub
    }

    // index current external URLs
    for (String url : pub.getExternalLinkSet()) {
      Set<Publication> s = urlMap.get(url);
      if (s == null) {
        s = new HashSet<Publication>();
        urlMap.put(url, s);
      }
      s.add(pub);
    }
  }

  /**
   * Visits every publication in the channel, so the cost grows with channel size. URL sets left
   * empty stay in urlMap as empty entries.
   */
  public void unindexPublication(Publication pub) {

    // its referrers
    for (Iterator i = channel.getDataSet(Publication.class).iterator(); i.hasNext();) {
      Publication p = (Publication) i.next();
      p.removeWeakReferrer(pub); // remove any map p -> pub
    }

    // external URLs
    for (Set<Publication> s : urlMap.values()) {
      s.remove(pub);
    }
  }

  /**
   * Unindexing first drops links that pub no longer contains; indexing alone would keep them.
   */
  public void reindexPublication(Publication pub) {
    unindexPublication(pub);
    indexPublication(pub);
  }

  /**
   * Returns the live set. It is null for a URL never indexed and may be empty once its referrers
   * are unindexed.
   */
  public Set<Publication> getUrlReferrerSet(String url) {
    return urlMap.get(url);
  }

  /**
   * Returns the internal map itself, not a copy.
   */
  public Map<String, Set<Publication>> getUrlMap() {
    return urlMap;
  }

  /**
   * Keeps only publications that mbr can see in ws, and omits URLs whose intersection is empty. A
   * null ws gives an empty map. The result is a new map sorted by URL.
   */
  public Map<String, Set<Publication>> getUrlMap(Workspace ws, Member mbr) {
    Map<String, Set<Publication>> result = new TreeMap<String, Set<Publication>>();

    if (ws == null) {
      return result;
    }

    Set<Publication> pubSet = channel.getPublicationSet(Publication.class, mbr, false, ws);
    for (Map.Entry<String, Set<Publication>> entry : urlMap.entrySet()) {
      Set<Publication> pSet = Util.interSet(entry.getValue(), pubSet);
      if (Util.notEmpty(pSet)) {
        result.put(entry.getKey(), pSet);
      }
    }
    return result;
  }

  Map<String, Set<Publication>> urlMap = new TreeMap<String, Set<Publication>>();

  /*---------------------------------------------------------------
      WeakLinkable management
    ---------------------------------------------------------------*/
  public Set<Publication> extractWeakLinkSet(Publication pub) {
    Set<Publication> refSet = new HashSet<Publication>();
    String wiki = pub.getAllWikiText();
    refSet.addAll(WikiRenderer.extractPubSetFromWiki(wiki));
    String wysiwyg = pub.getAllWysiwygText();
    refSet.addAll(extractPubSetFromWysiwyg(wysiwyg));
    return refSet;
  }

  /*---------------------------------------------------------------
      StoreListener Management: Automatically track a new publication
     just in time the handler will be notified
    ---------------------------------------------------------------*/

  @Override
  public void handleCreate(Storable data, boolean loading) {
    // The cast relies on init registering this listener for Publication only. loading is not
    // checked.
    indexPublication((Publication) data);
  }

  @Override
  public void handleCommitUpdate(Storable data, Storable clone, boolean loading) {
    // The clone is not used; the publication is fully rescanned instead.
    reindexPublication((Publication) data);
  }

  @Override
  public void handleDelete(Storable data, boolean loading) {
    unindexPublication((Publication) data);
  }

  /**
   * Extracts publications from a WYSIWYG content.
   * <p>
   * Extracted publications can be found inside {@code <img>}, {@code <a>} ,
   * {@code [iframe]} or uuid-base jhtml url.
   * 
   * @param content
   *          the WYSIWYG content
   * @return the set of extracted publications, an empty set ifWYSIWYG content
   *         does not contain parsable publications
   */
  public Set<Publication> extractPubSetFromWysiwyg(String content) {
    // A TreeSet orders by Publication's natural ordering and merges duplicates found by the four
    // extractors.
    Set<Publication> pubSet = new TreeSet<Publication>();

    // Extract Media inside url
    pubSet.addAll(WikiRenderer.extractPubSetFromUrl(content));

    // Extract Upload Link
    pubSet.addAll(extractPubSetFromUploadLink(content));

    // Extract Media inside <img>,<a>,<iframe> tags
    pubSet.addAll(WysiwygMediasRewriter.extractMedias(content));

    // Extract daldator:id referenced media
    pubSet.addAll(extractPubSetFromJHTML(content));

    return pubSet;
  }

  /**
   * Regexp to recognize link pointing internal ressources <br/>
   * Ex: <a href="upload/excelsior.txt">
   */
  static Perl5Compiler regexpCompiler = new Perl5Compiler();

  static Pattern uploadLinkPattern = null;

  static {
    try {
      // Captures the path from "upload/" to the closing quote; for example, href="upload/a.txt"
      // yields "upload/a.txt".
      uploadLinkPattern = regexpCompiler.compile("(?:href|src)=[\"\'](upload/[^\'\"]+)[\"\']");
    } catch (MalformedPatternException e) {
      logger.error("An exception occured while compiling the regexp.", e);
    }
  }

  /**
   * Pattern matching JHTML integration like:
   * 
   * <pre>
   *  data-daldator-source="1652be06799d1d6a" data-daldator-template= "..."  
   *  or 
   *  data-daldator-id="251936fd3e6b8283"
   * </pre>
   */
  static Pattern jhtmlSourcePattern = null;

  static {
    try {
      // Needs whitespace before the attribute and captures its quoted value; for example, `
      // data-daldator-id="abc"` yields "abc".
      jhtmlSourcePattern = regexpCompiler.compile("\\sdata-daldator-(?:id|source)=[\"']([^'\"]+)[\"']");
    } catch (MalformedPatternException e) {
      logger.error("An exception occured while compiling the regexp.", e);
    }
  }

  /**
   * Extracts the file documents referenced by upload links (href or src
   * attributes pointing to upload/...).
   * 
   * @param html
   *          the HTML content
   * @return the set of extracted file documents
   */
  Set<FileDocument> extractPubSetFromUploadLink(String html) {
    Set<FileDocument> pubSet = new HashSet<FileDocument>();
    // Null or empty content returns an empty set without matching.
    if (Util.isEmpty(html)) {
      return pubSet;
    }

    Perl5Matcher matcher = new Perl5Matcher();
    matcher.setMultiline(true);
    PatternMatcherInput istring = new PatternMatcherInput(html);

    // Loop on upload link
    while (matcher.contains(istring, uploadLinkPattern)) {
      MatchResult match = matcher.getMatch();
      String name = match.group(1);
      // File names that resolve to no FileDocument are dropped.
      FileDocument fd = FileDocument.getFileDocumentFromFilename(name);
      if (fd != null) {
        pubSet.add(fd);
      }
    }

    return pubSet;
  }

  /**
   * Extract publication from url with internal UUID connector
   * 
   * <pre>
   * e.g:
   *   1652be06799d1d6a
   *   2550fd749fb29bb1#jid=Export&daldator_newsletter_type=testPage
   * </pre>
   * 
   * @param html
   *          in which extract id
   */
  Set<Publication> extractPubSetFromJHTML(String html) {
    Set<Publication> pubSet = new HashSet<Publication>();
    if (Util.isEmpty(html)) {
      return pubSet;
    }

    Perl5Matcher matcher = new Perl5Matcher();
    matcher.setMultiline(true);
    PatternMatcherInput istring = new PatternMatcherInput(html);

    // Loop on data-daldator attributes
    while (matcher.contains(istring, jhtmlSourcePattern)) {
      MatchResult match = matcher.getMatch();
      String sourceId = match.group(1);
      // Ids unknown to the channel are dropped.
      Publication pub = channel.getPublication(sourceId);
      if (pub != null) {
        pubSet.add(pub);
      }
    }
    return pubSet;
  }

}
