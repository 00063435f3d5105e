/*
 * Reads a UTF-8 export file line by line, splits each line on '|' and turns it into a DBData
 * record that is saved, committing every 1000 saved records. WFNote, ReaderTracker,
 * ArchivedPublication and Review lines are built here, and any other type is handed to a plugin
 * loader that init finds by reflection and registers in dlMap. The export id in the second field
 * of each saved line is mapped to its new JCMS id in idMap. decodeText uses that map to rewrite
 * ids inside review comments, and the report stores it. After the last line the session is flushed
 * and each distinct plugin loader gets one performAfterLoad call.
 */
package com.daldator.jcms.db;

import com.daldator.jcms.AbstractReview;
import com.daldator.jcms.Publication;
import com.daldator.jcms.WFNote;
import com.daldator.jcms.archive.ArchivedPublication;
import com.daldator.jcms.tracking.ReaderTracker;
import com.daldator.util.DateUtil;
import com.daldator.util.RegexpSubstitution;
import com.daldator.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;

/**
 * This class load data exported from a Jcms5 database.
 * <p>
 * It is inserted into the corresponding JCMS database.
 */
public class Jcms5DataLoader extends AbstractJcms5DataLoader {
  
  public static final String REVISION = "$Revision: 27753 $";
  
  private static final Logger logger = Logger.getLogger(Jcms5DataLoader.class);

  /**
   * Created lazily by getInstance, so plugin registration in init happens once per instance, and
   * idMap and dlMap persist across every later load.
   */
  private static Jcms5DataLoader singleton;

  private Jcms5DataLoader() {}

  /**
   * Each call after the first returns the same instance, so ids mapped by an earlier load stay
   * available to later ones.
   */
  public static Jcms5DataLoader getInstance() {
    if (singleton == null) {
      singleton = new Jcms5DataLoader();
      singleton.init();
    }
    return singleton;
  }
  
  /**
   * The four checks are independent: one that fails only logs and leaves its types unregistered.
   */
  private void init() {
    checkPollVote();
    checkDBForum();
    checkBookmark();
    checkDBComment();
  }
  
  /**
   * The plugin class is loaded by name through channel and must have a public constructor taking
   * this loader. Any Throwable, such as a missing class or constructor, is caught and logged, and
   * no dlMap entry is added.
   */
  private void checkPollVote() {
    try {
      Class clazz = channel.getClass("com.daldator.jcmsplugin.dbpoll.PollJcms5DataLoader");
      Constructor constructor = clazz.getConstructor(Jcms5DataLoader.class);
      AbstractJcms5DataLoader dataloader = (AbstractJcms5DataLoader)constructor.newInstance(this);
      dlMap.put("PollVote", dataloader);
      logger.info("PollVote is supported");
    } catch (Throwable throwable) {
      logger.info("PollVote is not supported");
    }
    
  }
  
  /**
   * One forum loader instance is registered under three type keys; callAfterLoad makes sure it
   * still gets only one performAfterLoad call.
   */
  private void checkDBForum() {
    try {
      Class clazz = channel.getClass("com.daldator.jcmsplugin.dbforum.DBForumJcms5DataLoader");
      Constructor constructor = clazz.getConstructor(Jcms5DataLoader.class);
      AbstractJcms5DataLoader dataloader = (AbstractJcms5DataLoader)constructor.newInstance(this);
      dlMap.put("DBForumTopic", dataloader);
      dlMap.put("DBForumPost", dataloader);
      dlMap.put("DBForumWatcher", dataloader);
      logger.info("DBForum is supported");
    } catch (Throwable throwable) {
      logger.info("DBForum is not supported");
    }
    
  }
  
  private void checkBookmark() {
    try {
      Class clazz = channel.getClass("com.daldator.jcmsplugin.bookmarks.BookmarkJcms5DataLoader");
      Constructor constructor = clazz.getConstructor(Jcms5DataLoader.class);
      AbstractJcms5DataLoader dataloader = (AbstractJcms5DataLoader)constructor.newInstance(this);
      dlMap.put("Bookmark", dataloader);
      logger.info("Bookmark is supported");
    } catch (Throwable throwable) {
      logger.info("Bookmark is not supported");
    }
  
  }
  
  private void checkDBComment() {
    try {
      Class clazz = channel.getClass("com.daldator.jcmsplugin.dbcomment.DBCommentJcms5DataLoader");
      Constructor constructor = clazz.getConstructor(Jcms5DataLoader.class);
      AbstractJcms5DataLoader dataloader = (AbstractJcms5DataLoader)constructor.newInstance(this);
      dlMap.put("DBComment", dataloader);
      logger.info("DBComment is supported");
    } catch (Throwable throwable) {
      logger.info("DBComment is not supported");
    }
  
  }

  /**
   * A new report replaces the previous one on every call, and a null file returns that empty
   * report at once. An exception on one line, such as a short line or an unknown type, is logged
   * and the rest of the file still loads.
   */
  public Jcms5DataLoadReport load(File f) throws IOException {
    long t0 = System.currentTimeMillis();
    report = new Jcms5DataLoadReport();

    if (f == null) {
      return report;
    }

    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));

    if (logger.isDebugEnabled()) {
      logger.debug("Start loading data from file " + f);
    }

    try {
      String line = r.readLine();
      while (line != null) {
        try {
          processLine(line, report);
        } catch (Exception e) {
          logger.warn("An exception occured while parsing line " + line, e);
        }

        line = r.readLine();
      }
    } finally {
      // Closed in finally so the file is released even if reading throws.
      r.close();
    }
    
    // Pending saves are written before the plugins' after-load steps run.
    HibernateUtil.getSession().flush();

    // after load
    callAfterLoad();
    
    long duration = System.currentTimeMillis() - t0;
    report.setDuration(duration);
    // Hands the old-to-new id map to the report together with the counts.
    report.save(idMap); 
    
    int nb = report.getCount();
    logger.info(nb + " data loaded in " + DateUtil.formatDuration(duration) + " (" + report.getMap() + ")");

    return report;
  }

  /**
   * Example: when the 1000th and then the 2000th record is saved, the open transaction is
   * committed and a new one begins.
   */
  private final static int BATCH_SIZE = 1000; // Batch 1000 insertions per transaction
  /**
   * Maps an export id (a line's second field) to the id built from the saved record's class and
   * row id.
   */
  private Properties idMap = new Properties();
  /**
   * Maps a line type to the plugin loader that builds it. The same loader may sit under several
   * keys.
   */
  private Map<String, AbstractJcms5DataLoader> dlMap = new HashMap<String, AbstractJcms5DataLoader>();
  private Jcms5DataLoadReport report;

  /**
   * Empty lines and lines starting with "/" are ignored. A null from buildDBData, for example for
   * an unknown publication, means nothing is saved, mapped or counted.
   */
  private void processLine(String line, Jcms5DataLoadReport report) {
    if (Util.isEmpty(line)) return;
    if (line.startsWith("/")) return; // comment line

    String[] params = Util.split(line, '|', null);
    DBData data = buildDBData(params);

    if (data == null) {
      return;
    }

    HibernateUtil.save(data);
    
    // The mapping is added after the save because the new id needs the row id the save assigns.
    String oldId = params[1];
    String newId = HibernateUtil.buildJcmsId(data.getClass(), data.getRowId());
    idMap.put(oldId, newId);

    report.incData(data);
    int nb = report.getCount();

    // Only saved records are counted, so skipped lines never trigger a commit. Example: a count of
    // 3000 gives 3000 % 1000 == 0 and commits.
    if (nb % BATCH_SIZE == 0) {
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();
      logger.info(nb + " data loaded (" + report.getMap() + ")...");
    }
  }
  
  /**
   * The type in field 0 selects a local builder. Any type not matched here falls through to the
   * plugin loaders.
   */
  @Override
  public DBData buildDBData(String[] params) {
    String type = params[0];
    
    if (WFNOTE_TYPE.equals(type)) {
      return buildWFNote(params);
    }
    if (READER_TRACKER_TYPE.equals(type)) {
      return buildReaderTracker(params);
    }
    if (ARCHIVED_PUBLICATION_TYPE.equals(type)) {
      return buildArchivedPublication(params);
    }
    if (REVIEW_TYPE.equals(type)) {
      return buildReview(params);
    }
    
    return buildDBData(type, params);
  }
  
  /**
   * Returns whatever the plugin builds, including null, which processLine then skips.
   */
  private DBData buildDBData(String type, String[] params) {
    AbstractJcms5DataLoader dataloader = dlMap.get(type);
    return dataloader.buildDBData(params);
  }
  
  /**
   * The set records loaders already called, so a loader registered under several keys runs
   * performAfterLoad only once.
   */
  private void callAfterLoad() {
    Set<AbstractJcms5DataLoader> set = new HashSet<AbstractJcms5DataLoader>();
    
    // perform after load
    for (AbstractJcms5DataLoader dataloader : dlMap.values()) {
      if (set.contains(dataloader)) {
        continue;
      }
      
      dataloader.performAfterLoad();
      set.add(dataloader);
    }
  }
  
  public Jcms5DataLoadReport getReport() {
    return report;
  }

  // WFNote Parameters
  private final static String WFNOTE_TYPE = "WFNote";
  /**
   * Field positions in a WFNote line. The note field is optional and is read only when the line
   * has more than 9 fields.
   */
  private final static int WFNOTE_PUBLICATION_ID = 5;
  private final static int WFNOTE_FINAL_VOTE = 6;
  private final static int WFNOTE_NEW_PSTATUS = 7;
  private final static int WFNOTE_PREV_PSTATUS = 8;
  private final static int WFNOTE_NOTE = 9;

  /**
   * The referenced publication must already exist in channel, or the line is dropped with a
   * warning. The inherited processData fills the common fields first. Unparsable vote and status
   * fields fall back to true and 0.
   */
  private WFNote buildWFNote(String[] params) {
    String pubId = params[WFNOTE_PUBLICATION_ID];
    Publication pub = channel.getPublication(pubId);
    if (pub == null) {
      logger.warn("buildWFNote: Unknown publication id '" + pubId + " '");
      return null;
    }

    WFNote note = new WFNote();
    processData(note, params);
    note.setPublication(pub);
    note.setFinalVote(Util.toBoolean(params[WFNOTE_FINAL_VOTE], true));
    note.setNewPstatus(Util.toInt(params[WFNOTE_NEW_PSTATUS], 0));
    note.setPrevPstatus(Util.toInt(params[WFNOTE_PREV_PSTATUS], 0));
    if (params.length > WFNOTE_NOTE) {
      note.setNote(decodeText(params[WFNOTE_NOTE], false));
    }
    return note;
  }

  // ReaderTracker Parameters
  private final static String READER_TRACKER_TYPE = "ReaderTracker";
  private final static int READER_TRACKER_PUBLICATION_ID = 5;

  /**
   * Each line becomes one tracker with an access count of 1, tied to an existing publication.
   */
  private ReaderTracker buildReaderTracker(String[] params) {
    String pubId = params[READER_TRACKER_PUBLICATION_ID];
    Publication pub = channel.getPublication(pubId);
    if (pub == null) {
      logger.warn("buildReaderTracker: Unknown publication id '" + pubId + " '");
      return null;
    }
    
    ReaderTracker rt = new ReaderTracker();
    processData(rt, params);
    rt.setPublication(pub);
    rt.setAccessCount(1);
    return rt;
  }

  // ArchivedPublication Parameters
  private final static String ARCHIVED_PUBLICATION_TYPE = "ArchivedPublication";
  private final static int ARCHIVED_PUBLICATION_AUTHOR_ID = 3;
  private final static int ARCHIVED_PUBLICATION_WS_ID = 4;
  private final static int ARCHIVED_PUBLICATION_GRP_IDS = 5;
  private final static int ARCHIVED_PUBLICATION_MBR_IDS = 6;
  private final static int ARCHIVED_PUBLICATION_MAIN_LANG = 7;
  private final static int ARCHIVED_PUBLICATION_ORIGINAL_ID = 8;
  private final static int ARCHIVED_PUBLICATION_ORIGINAL_TYPE = 9;
  private final static int ARCHIVED_PUBLICATION_ORIGINAL_TYPE_LABEL = 10;
  private final static int ARCHIVED_PUBLICATION_TITLE_XML = 11;
  private final static int ARCHIVED_PUBLICATION_DESCRIPTION_XML = 12;

  /**
   * Unlike the other builders, this one does not look up any publication. The creation date comes
   * from field 2, the id lists are stored as given, and title and description are decoded without
   * id rewriting.
   */
  private ArchivedPublication buildArchivedPublication(String[] params) {
    ArchivedPublication arcpub = new ArchivedPublication();
    arcpub.setCdate(decodeDate(params[2]));
    arcpub.setAuthorId(params[ARCHIVED_PUBLICATION_AUTHOR_ID]);
    arcpub.setWorkspaceId(params[ARCHIVED_PUBLICATION_WS_ID]);
    arcpub.setAuthorizedGroupIds(params[ARCHIVED_PUBLICATION_GRP_IDS]);
    arcpub.setAuthorizedMemberIds(params[ARCHIVED_PUBLICATION_MBR_IDS]);
    arcpub.setMainLanguage(params[ARCHIVED_PUBLICATION_MAIN_LANG]);
    arcpub.setOriginalId(params[ARCHIVED_PUBLICATION_ORIGINAL_ID]);
    arcpub.setOriginalType(Util.toShort(params[ARCHIVED_PUBLICATION_ORIGINAL_TYPE], (short) 0));
    arcpub.setOriginalTypeLabel(params[ARCHIVED_PUBLICATION_ORIGINAL_TYPE_LABEL]);
    arcpub.setTitleXml(decodeText(params[ARCHIVED_PUBLICATION_TITLE_XML], false));
    arcpub.setDescriptionXml(decodeText(params[ARCHIVED_PUBLICATION_DESCRIPTION_XML], false));
    return arcpub;
  }


  // Review Parameters
  private static final String REVIEW_TYPE = "Review";
  /**
   * Field positions in a Review line.
   */
  private static final int REVIEW_PUBLICATION_ID = 8;
  private static final int REVIEW_RATING = 9;
  private static final int REVIEW_COMMENT = 10;

  /**
   * The reviewed publication is looked up with channel.getData. The review is then instantiated
   * reflectively from generated.Review. Each of the three reflection failures logs and returns
   * null, so the line is skipped.
   */
  private AbstractReview buildReview(String[] params) {
    String pubId = params[REVIEW_PUBLICATION_ID];
    AbstractReview arev;
    Publication pub = channel.getData(Publication.class, pubId);
    if (pub == null) {
      logger.warn("buildReview: Unknown reviewed publication id '" + pubId + " '");
      return null;
    }
    
    try {
      arev = (AbstractReview) Class.forName("generated.Review").newInstance();
    } catch (InstantiationException ex) {
      logger.warn("buildReview: Unknown error " + ex.getMessage(), ex);
      return null;
    } catch (IllegalAccessException ex) {
      logger.warn("buildReview: Unknown error " + ex.getMessage(), ex);
      return null;
    } catch (ClassNotFoundException e) {
      logger.warn("buildReview: Unknown error " + e.getMessage(), e);
      return null;
    } 
    
    processPublication(arev, params);
    // Only the comment goes through id rewriting, and it can rewrite only ids from lines that were
    // loaded before this one.
    arev.setComment(decodeText(params[REVIEW_COMMENT], true));
    arev.setRating(Util.toInt((params[REVIEW_RATING]), 0));
    arev.setReviewedPublication(pub);
    return arev;
  }


  
  /**
   * Turns the pipe, LF and CR markers back into their characters, for example "a§PIPE§b" becomes
   * "a|b". When linkResolver is true, ids are then rewritten through idMap.
   */
  public String decodeText(String text, boolean linkResolver) {
    String result = Util.replace(text, "\u00a7PIPE\u00a7", "|");
    result = Util.replace(result, "\u00a7LF\u00a7", "\n");
    result = Util.replace(result, "\u00a7CR\u00a7", "\r");
    
    if (linkResolver) {
      result = resolveLink(result);
    }
    
    return result;
  }

  /**
   * Matches a letter, then letters or digits, an underscore and digits, for example "abc_123". It
   * is compiled once when the class loads.
   */
  private static Pattern idPattern = null;
  
  static {
    String pat = "[a-zA-Z][a-zA-Z0-9]*_\\d+";

    try {
      idPattern = new Perl5Compiler().compile(pat);
    } 
    catch (MalformedPatternException exception) {
      logger.error("Malformed regexp " + pat, exception);
      exception.printStackTrace();
    }

  }

  /**
   * Every idPattern match is looked up as a whole in idMap. A mapped match is replaced by its new
   * id, and an unmapped one is left as it was.
   */
  private String resolveLink(String txt) {
    RegexpSubstitution subst = new RegexpSubstitution() {
      public String substitute(MatchResult match) {
        String s1 = match.group(0);
        String newid = idMap.getProperty(s1);
        return (newid != null) ? newid : s1;
      }
    };
    return Util.replace(txt, idPattern, subst);
  }
  
  /**
   * Returns null for a null id or for an id that no load has mapped yet.
   */
  public String getNewId(String oldId) {
    return oldId == null ? null : idMap.getProperty(oldId);
  }
}
