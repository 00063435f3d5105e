/*
 * Provides static helpers that JUnit tests call to build, change, wait for and delete content on
 * the channel taken from JcmsTestCaseBootstrapper, plus mock servlet objects, logging setup and
 * serialization round trips. Creation helpers record each new data id in a shared list. The
 * package-level setUp/tearDown hooks clear that list before a test and delete the ids in reverse
 * order afterwards. They also compare the channel's data ids with a snapshot taken before the
 * test, to report leftovers or extra deletions. Property helpers remember each key's first
 * original value so tearDownProperties can put it back. Methods ending in Tx or Transaction wrap
 * their work in beginTransaction/commitTransaction, and index waits poll Lucene at a fixed
 * interval for a bounded number of rounds.
 */
package com.daldator.jcms.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Category;
import com.daldator.jcms.CategoryRight;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.GroupListener;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.MemberListener;
import com.daldator.jcms.Publication;
import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.EditMemberHandler;
import com.daldator.jcms.handler.EditMemberPhotoHandler;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.jcms.logging.JcmsPatternLayout;
import com.daldator.jcms.search.LuceneMemberSearchEngine;
import com.daldator.jcms.search.LucenePublicationSearchEngine;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.jcms.vote.Vote;
import com.daldator.jcms.vote.VoteManager;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jdring.AlarmManager;
import com.daldator.util.DateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.Util;
import com.mchange.v2.c3p0.PooledDataSource;
import com.sun.tools.attach.VirtualMachine;

import generated.Article;
import generated.Media;
import generated.SmallNews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.hibernate.exception.GenericJDBCException;

/*
 * Set of function used by all JCMS testcase. It works only on the test JCMS
 * Channel.
 */
public abstract class JcmsTestCaseUtil implements JcmsConstants {

  private static final Logger logger = Logger.getLogger(JcmsTestCaseUtil.class.getName());

  // Keep a reference of context and channel
  static ServletContext  context;
  /**
   * Both fields are copied from JcmsTestCaseBootstrapper when this class initializes. Most helpers
   * below read or write through this cached channel; a few call Channel.getChannel() again
   * instead.
   */
  static Channel         channel;

  // Setup
  static {
    // Static initializers run in textual order, so the root logger is set up and the
    // bootstrapper's context and channel are read before any later static field initializer. That
    // includes MEMBER_DEFAULT_PWD, which needs Channel.getChannel() to crypt a password.
    setupRootLogger();
    context = JcmsTestCaseBootstrapper.context;
    channel = JcmsTestCaseBootstrapper.channel;
  }

  /**
   * A long, multi-paragraph sample that mixes accented Latin letters, non-Latin characters and a
   * character outside the Basic Multilingual Plane written as a surrogate pair. It serves tests
   * that need lengthy Unicode input. Paragraphs are joined with CRLF, inherited from
   * JcmsConstants.
   */
  public static String A_VERY_LONG_TEXT = "A very long text with diacritics such \u00E9\u00E0\u00E7 and \u305B\u3093\u305B\u3044  and the unicode codepoint U+2000A (stored on 4 bytes): \uD840\uDC0A." + CRLF
      //
      + "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Ut elementum dui. Nunc non neque. Aenean ultrices, ipsum a vestibulum feugiat, est est euismod purus, in tincidunt lacus risus in quam. Fusce posuere, augue a tincidunt posuere, eros est congue enim, hendrerit lobortis sem massa at purus. Nulla euismod velit et massa placerat venenatis. Ut tincidunt risus ac mi. Praesent elementum sapien nec nibh. Nam at ante. Vestibulum et diam. Mauris eget velit nec purus molestie pellentesque. Aliquam lobortis accumsan nulla. Donec sapien augue, tristique a, vestibulum facilisis, porttitor eu, mauris. Curabitur fermentum mattis felis. Maecenas mi." + CRLF
      //
      + "Nunc ornare sagittis risus. Cum sociis natoque penatibus et magnis dis parturient montes, nascetur ridiculus mus. Vivamus id ante. Vestibulum vehicula. Ut dignissim turpis vel elit. Sed fermentum cursus libero. Integer sem est, vestibulum eget, viverra et, posuere porta, tellus. Pellentesque venenatis tortor rutrum mauris. Sed pellentesque dui quis lectus. Donec adipiscing purus vel sapien adipiscing lacinia. Aenean nec arcu. In id ante. Aenean eleifend tellus ut massa. Etiam imperdiet euismod lectus. Nunc felis est, viverra vitae, bibendum ac, euismod ut, augue. Duis eu ligula. Etiam viverra nonummy massa. Maecenas nibh lectus, consequat in, venenatis ac, semper non, leo. Ut varius. In est." + CRLF
      //
      + "Nulla ipsum. Aliquam ullamcorper, est ut vehicula nonummy, tellus magna tempus nibh, vitae suscipit tortor ipsum non eros. Cras nonummy eros at magna. Etiam consequat. Fusce nonummy nonummy neque. Vestibulum ac dui nec purus viverra dignissim. Nullam semper velit et turpis. Quisque ac ipsum eu ante sollicitudin volutpat. Quisque dapibus quam sed arcu. Nunc eget dolor non orci vulputate convallis. Quisque porta enim a dolor. Fusce viverra semper arcu. Aenean vestibulum sollicitudin leo. Nam tempus, ligula nec venenatis facilisis, sapien ligula gravida sapien, eu ultricies mi urna in leo. Sed blandit, massa et aliquam ultricies, mi felis rhoncus felis, a dapibus lorem mi a quam. Nullam justo nisi, interdum sed, fringilla at, vehicula quis, lacus. Cras metus neque, tristique quis, vulputate nec, sollicitudin sed, leo. Sed sodales varius dui. Nunc luctus, risus id tempus nonummy, pede ante tempus dolor, nec pulvinar dui tellus eget lacus." + CRLF
      //
      + "Maecenas porta posuere lacus. Maecenas lobortis ullamcorper eros. Aliquam rutrum. Sed eget eros. Maecenas rutrum. Nulla volutpat, dolor nec cursus suscipit, augue arcu feugiat lorem, ut adipiscing mauris enim dignissim lorem. Sed vulputate bibendum quam. Etiam in quam a enim gravida rutrum. Praesent gravida vestibulum tellus. Morbi ut neque sed nisl blandit aliquam. In neque." + CRLF
      //
      + "Sed sit amet purus commodo tellus tempor adipiscing. Donec lacinia adipiscing quam. Morbi volutpat gravida magna. Maecenas fermentum erat sit amet erat. Morbi nunc leo, blandit id, eleifend eget, laoreet nec, augue. Donec aliquet dapibus sem. Nam mattis lacus sed metus. Integer turpis justo, nonummy ut, posuere eget, venenatis ac, odio. Nulla bibendum iaculis pede. Nulla pharetra. Donec facilisis ipsum at nunc. Nam vel lectus ac risus volutpat pulvinar. Phasellus adipiscing convallis velit." + CRLF
      //
      + "Donec rutrum. Cum sociis natoque penatibus et magnis dis parturient montes, nascetur ridiculus mus. Proin ligula enim, imperdiet quis, egestas vitae, posuere tincidunt, elit. Nunc pharetra, augue non dictum posuere, ante arcu mattis nulla, placerat pharetra nibh nisl non nulla. Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Sed commodo. Quisque non ligula id nibh euismod imperdiet. Donec et augue. Nam sollicitudin. Aliquam laoreet mattis turpis. Vivamus luctus, est vitae tristique volutpat, quam metus tempus urna, ac euismod lacus tellus non turpis. Vivamus venenatis. "
      + "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Nunc iaculis eleifend pede. Nullam elementum, lacus eu ultrices aliquam, ligula eros feugiat nunc, ac suscipit velit eros at nisl. Etiam ac tortor eget odio placerat tempus. Sed ornare felis et urna. Cum sociis natoque penatibus et magnis dis parturient montes, nascetur turpis duis." + CRLF
      //
      + "End of the very long text.";

  /**
   * CONSOLE_LAYOUT refers to this same instance, so the conversion pattern set in the static block
   * below also applies to console output.
   */
  private static final JcmsPatternLayout JCMS_PATTERN_LAYOUT = new JcmsPatternLayout();
  
  // Console layout
  private static final PatternLayout CONSOLE_LAYOUT = JCMS_PATTERN_LAYOUT;
  
  // %x logs the NDC message
  private static final String JCMS_PATTERN_CONVERSION_PATTERN = "%d %p [%t] [%s] [%c{2}] %x - %m%n";

  static {
    // This block must stay above the CONSOLE_APPENDER declaration. Because initialization follows
    // source order, the appender is built with a layout that is already configured. In the
    // pattern, %c{2} keeps the last two segments of the logger name and %x prints the NDC stack
    // pushed by the create/update/delete helpers.
    JCMS_PATTERN_LAYOUT.setConversionPattern(JCMS_PATTERN_CONVERSION_PATTERN);
  }

  // Console appender used to trace out console informative messages.
  private static final ConsoleAppender CONSOLE_APPENDER = new ConsoleAppender(CONSOLE_LAYOUT);

  /** Configure the console appender on the given logger if it has no appender defined. */
  public static void configureLoggerAppender(Logger l) {
    // A null logger is reported on standard error instead of throwing, so callers never need a
    // null check.
    if (l == null) {
      System.err.println("configureLoggerAppender: error: null logger");
      return;
    }
    // When Util.hasAppenderDefined reports no appender, BasicConfigurator attaches the shared
    // CONSOLE_APPENDER to the root logger. The given logger then reaches the console through
    // inheritance rather than through an appender of its own.
    if (!Util.hasAppenderDefined(l)) {
      final String msg = MessageFormat.format("configureLoggerAppender: configure missing appender on: {0}", l.getClass().getName());
      BasicConfigurator.configure(CONSOLE_APPENDER);
      l.info(msg);
    }
  }

  /**************************************************************************
   * Test Models *
   **************************************************************************/
  private static final List<Object>   deleteOnTearDownList   = new ArrayList<>();


  /** Set the level ALL on a set of JCMS loggers. */
  public static void enableVerboseForbidden() {
    // Each call goes through setLogLevel's prefix match, so only loggers already created under
    // these names, or under names extending them, are changed. The two string entries reach every
    // existing logger whose name starts with the policy or handler package name.
    setLogLevel(JcmsContext.class.getName(), Level.ALL);
    setLogLevel(Category.class.getName(), Level.ALL);
    setLogLevel(Publication.class.getName(), Level.ALL);
    setLogLevel(FileDocument.class.getName(), Level.ALL);
    setLogLevel(DBFileDocument.class.getName(), Level.ALL);
    setLogLevel(Workspace.class.getName(), Level.ALL);
    setLogLevel(Member.class.getName(), Level.ALL);
    setLogLevel(DBMember.class.getName(), Level.ALL);
    setLogLevel(MemberListener.class.getName(), Level.ALL);
    setLogLevel(GroupListener.class.getName(), Level.ALL);
    setLogLevel(HibernateUtil.class.getName(), Level.ALL);
    setLogLevel(RightPolicyManager.class.getName(), Level.ALL);
    setLogLevel(EditMemberHandler.class.getName(), Level.ALL);
    setLogLevel(EditMemberPhotoHandler.class.getName(), Level.ALL);
    setLogLevel(EditPublicationHandler.class.getName(), Level.ALL);
    setLogLevel("com.daldator.jcms.policy", Level.ALL);
    setLogLevel("com.daldator.jcms.handler", Level.ALL);
  }

  /** Change some logger level. */
  public static void setLogLevel(String pattern, Level level) {

    if (logger.isDebugEnabled()) {
      logger.debug(MessageFormat.format("setLogLevel: : {0} -> {1}", pattern, level));
    }

    // Makes sure this class's own debug messages have somewhere to go before the loop logs each
    // change.
    configureLoggerAppender(logger);

    final Logger rootLogger = Logger.getRootLogger();
    final LoggerRepository repository = rootLogger.getLoggerRepository();
    // getCurrentCategories returns only loggers created so far. Loggers obtained after this call
    // keep their configured or inherited level.
    final Enumeration en = repository.getCurrentCategories();

    while (en.hasMoreElements()) {
      final org.apache.log4j.Category cat = (org.apache.log4j.Category) en.nextElement();
      if (cat == null) {
        continue;
      }

      final String catName = cat.getName();
      final Level catLevel = cat.getLevel();

      // This is a plain prefix test on the name, so "com.daldator.jcms.handler" matches every name
      // that starts with those characters, not only that package and its subpackages.
      if (catName.startsWith(pattern)) {
        final boolean levelIsNull = catLevel == null;
        // A logger with a null (inherited) level is always set. Otherwise it is set only when its
        // own level is stricter than the requested one. With ALL requested, a logger at WARN
        // passes WARN >= ALL and WARN != ALL, so it becomes ALL. With INFO requested, a logger at
        // DEBUG fails the first test and is left alone, so this method only ever lowers
        // thresholds.
        final boolean levelMightBeForced = catLevel != null && catLevel.isGreaterOrEqual(level) && !catLevel.equals(level);
        final boolean mustOverride = levelIsNull || levelMightBeForced;
        if (mustOverride) {
          // TODO-JUNIT: Save setLogLevel(cat, cat.getLevel())
          if (logger.isDebugEnabled()) {
            logger.debug(MessageFormat.format("setLogLevel: setup: {0} -> {1}", catName, level));
          }

          cat.setLevel(level);
        }
      }
    }

  }

  /**************************************************************************
   * Test Context *
   **************************************************************************/

  public static ServletContext getMockServletContext() {
    // TODO-JUNIT should be a mock instance
    return context;
  }

  /**
   * Each call returns a new session bound to the servlet context from getMockServletContext.
   */
  public static HttpSession getMockHttpSession() {
    return new MockHttpSession(getMockServletContext());
  }

  /**
   * Builds its own new session, so two requests from this factory never share session state.
   */
  public static HttpServletRequest getMockHttpServletRequest() {
    return new MockHttpServletRequest(getMockHttpSession());
  }

  /**
   * Passing the same session to several requests and responses makes them all see that one
   * session.
   */
  public static HttpServletRequest getMockHttpServletRequest(HttpSession pSession) {
    return new MockHttpServletRequest(pSession);
  }

  /**
   * Gets a fresh session of its own, separate from any request built by the no-argument request
   * factory.
   */
  public static HttpServletResponse getMockHttpServletResponse() {
    return new MockHttpServletResponse(getMockHttpSession());
  }

  public static HttpServletResponse getMockHttpServletResponse(HttpSession pSession) {
    return new MockHttpServletResponse(pSession);
  }

  public static JcmsJspContext getMockJcmsJspContext() {
    return getMockJcmsJspContext(null);
  }

  // TODO-JUNIT: add attributes
  public static JcmsJspContext getMockJcmsJspContext(HttpServletRequest pRequest) {
    // A null request falls back to a new mock request with its own session; the request is the
    // only thing set on the JSP context.
    JcmsJspContext jsp = new JcmsJspContext();
    HttpServletRequest request = (pRequest != null) ? pRequest : getMockHttpServletRequest();
    jsp.setRequest(request);
    return jsp;
  }

  /**************************************************************************
   * Serialization *
   **************************************************************************/
  public static File serialize(Object pObj) throws Exception {
    // Create the serialized Object
    File file = File.createTempFile("SerializationUnitTest", ".tmp.ser");
    // The temporary file is removed when the JVM exits, so the returned File can be handed to
    // deserialize later in the same run without manual cleanup.
    file.deleteOnExit();
    FileOutputStream fos = null;
    ObjectOutputStream oos = null;
    try {
      fos = new FileOutputStream(file);
      oos = new ObjectOutputStream(fos);
      oos.writeObject(pObj);
    } finally {
      if (oos != null) {
        try {
          // Closing the object stream flushes it and closes the underlying FileOutputStream as
          // well. A close failure is ignored, since the object has already been written by then.
          oos.close();
        } catch (IOException e) {
          // Ignore
        }
      }
    }
    return file;
  }

  /**
   * Reads back the single object written by serialize. Stream errors and unknown classes propagate
   * to the caller through the declared Exception.
   */
  public static Object deserialize(File pFile) throws Exception {
    // Deserialize the file
    Object testObj = null;
    ObjectInputStream ois = null;
    try {
      FileInputStream fis = new FileInputStream(pFile);
      ois = new ObjectInputStream(fis);
      testObj = ois.readObject();
    } finally {
      // Closing the ObjectInputStream also closes the FileInputStream it wraps.
      if (ois != null) {
        try {
          ois.close();
        } catch (IOException e) {
          // Ignore
        }
      }
    }
    return testObj;
  }

  /**************************************************************************
   * Datasource Test Helpers *
   **************************************************************************/
  // Simple delegates that perform some debug
  public static void beginTransaction() {
    // Only a GenericJDBCException triggers the connection-pool dump through logC3P0Data. The same
    // exception is then rethrown, so the test still fails with the original cause.
    try {
      HibernateUtil.beginTransaction();
    } catch (GenericJDBCException e) {
      logC3P0Data();
      throw e;
    }
  }

  public static void commitTransaction() {
    try {
      // The 30 ms pause is paid after every successful commit, so helpers that commit in a loop
      // accumulate it.
      HibernateUtil.commitTransaction();
      // Short pause after the commit
      sleep(30L);
    } catch (GenericJDBCException e) {
      logC3P0Data();
      throw e;
    }
  }

  /**
   * Called at test setup to empty the id list that deleteOnTearDown fills, so ids recorded by an
   * earlier test are not deleted again.
   */
  static void setUpAutomaticDelete() {
    deleteOnTearDownList.clear();
  }

  static void tearDownAutomaticDelete() {
    // Delete in the reverse order of registration
    Collections.reverse(deleteOnTearDownList);
    for (Object obj : deleteOnTearDownList) {
      try {
        // Only String entries are acted on, since deleteOnTearDown stores ids rather than Data
        // objects. Each id gets its own transaction through deleteData(String...). A failure is
        // logged so that the remaining ids are still processed.
        if (obj instanceof String) {
          deleteData((String) obj);
        }
      } catch (Exception e) {
        logger.error(MessageFormat.format("Exception while deleting ''{0}'' in tearDown: {1}", obj, e.getMessage()), e);
      }
    }
  }

  static void tearDownCurrentServlet() throws Exception {
    // Uses Channel.getChannel() rather than the cached field and returns quietly when no channel
    // exists. It then clears the request and response the channel holds as current, so they do not
    // reach the next test.
    Channel channel = Channel.getChannel();
    if (channel == null) {
      return;
    }
    channel.clearCurrentServletRequest();
    channel.clearCurrentServletResponse();
  }

  // Ids of the data existing before each test, checked again after it
  private static List<String> initialDataIdList = null;

  static void setUpForgottenDataCheck() {
    Channel channel = Channel.getChannel();
    if (channel != null) {
      // Records every Data id present before the test. When no channel is available, the previous
      // snapshot is left as it was.
      initialDataIdList = JcmsUtil.dataCollectionToIdList(channel.getDataSet(Data.class));
    }
  }

  static void tearDownForgottenDataCheck() throws Exception {
    Channel channel = Channel.getChannel();
    if (channel == null) {
      return;
    }

    // Only a change in the number of ids triggers the report below. For example, 120 ids at the
    // start and 123 at the end yield an exception about 3 created data, listing each new id with
    // its class and full string form.
    final List<String> deltaIdList = JcmsUtil.dataCollectionToIdList(channel.getDataSet(Data.class));
    final int endSize = Util.getSize(deltaIdList);
    final int startSize = Util.getSize(initialDataIdList);

    StringBuilder addedDatas = new StringBuilder();
    StringBuilder removedDatas = new StringBuilder();

    if (endSize != startSize) {

      logger.warn("Difference between id list");

      if (Util.notEmpty(deltaIdList)) {
        for (String id : deltaIdList) {
          // if this is a new data id check it didn't exist before
          if (initialDataIdList != null && initialDataIdList.contains(id)) {
            continue;
          }
          final Data data = channel.getData(id);
          String debugMsg = "- " + id + " " + (data != null ? (data.getClass() + ":" + JcmsUtil.dataToString(data) + " :" + data.toFullString()) : "null") + "\r\n";
          logger.warn(debugMsg);
          addedDatas.append(debugMsg);
        }
        // check removed datas
        if (initialDataIdList != null) {
          for (String id : initialDataIdList) {
            if (deltaIdList.contains(id)) {
              continue;
            }
            // Removed data no longer resolves through getData, so the report uses its last version
            // from the channel's version list. "null" is printed when no version is kept.
            final Data data = (Data) Util.getLast(channel.getVersionList(id));
            String debugMsg = "- " + id + " " + (data != null ? (data.getClass() + ":" + JcmsUtil.dataToString(data) + " :" + data.toFullString()) : "null") + "\r\n";
            logger.warn(debugMsg);
            removedDatas.append(debugMsg);
          }
        }
      }
      // if deltaIdList is empty the all list has been removed
      else if (initialDataIdList != null) {
        for (String id : initialDataIdList) {
          final Data data = (Data) Util.getLast(channel.getVersionList(id));
          String debugMsg = "- " + id + " " + (data != null ? (data.getClass() + ":" + JcmsUtil.dataToString(data) + " :" + data.toFullString()) : "null") + "\r\n";
          logger.warn(debugMsg);
          removedDatas.append(debugMsg);
        }
      }
      // A shrinking count takes priority over any additions. For start=100 and end=98 the
      // exception reports 2 deletions with the removed list, even if new ids also appeared. In
      // every other case end is larger, and the second exception reports the added data.
      if (endSize < startSize) {
        throw new Exception("Too much data have been deleted (" + (startSize - endSize) + "): start=" + startSize + " / end=" + endSize + ".\r\nRemoved datas:\r\n" + removedDatas.toString());
      }

      throw new Exception("Some data has been created but not deleted (" + (endSize - startSize) + "): start=" + startSize + " / end=" + endSize + ".\r\nAdded datas:\r\n"
                          + addedDatas.toString());
    }
  }

  /** Core data deletion method. Delete the datas inside a begin/commit block. */
  public static void deleteData(Data... pDataArray) {
    // A null array is ignored, and null elements are ignored later by internalDeleteData. All
    // deletions share one transaction. Because internalDeleteData catches its own exceptions, one
    // failing element does not prevent the commit.
    if (pDataArray == null) {
      return;
    }
    beginTransaction();

    for (Data d : pDataArray) {
      internalDeleteData(d);
    }

    commitTransaction();
  }

  /** Core data deletion method. Delete the datas inside a begin/commit block. */
  public static void deleteData(String... pDataIdArray) {
    // Ids are resolved through the cached channel. A null id, or one that no longer resolves to
    // data, is skipped without error.
    if (pDataIdArray == null) {
      return;
    }

    beginTransaction();
    for (String id : pDataIdArray) {
      if (id == null) {
        continue;
      }
      Data data = channel.getData(id);
      internalDeleteData(data);
    }
    commitTransaction();
  }

  /**
   * Delete specified Data without checking membership access.
   */
  private static void internalDeleteData(Data pData) {
    // TODO-JUNIT: parametrize admin user to checkDelete with
    if (pData == null) {
      return;
    }

    if (pData instanceof Workspace) {
      // detach the WkRoles that are also attached to other workspaces
      prepareWorkspaceDeletion((Workspace) pData);
    }
    try {
      // Every deletion here is performed as the channel's default administrator.
      final Member administrator = channel.getDefaultAdmin();
      // The literal key equals DELETE_DATA_LOG_CHECK_DELETE_PROP and defaults to false. When it is
      // enabled, checkDelete runs only to log a warning carrying the failing status. performDelete
      // is called in every case, so a failed check never blocks the deletion.
      final boolean forceCheckDelete = channel.getBooleanProperty("JcmsTestCaseUtil.internalDeleteData.log-check-delete", DELETE_DATA_LOG_CHECK_DELETE_DEFAULT);
      if (forceCheckDelete) {
        final ControllerStatus status = pData.checkDelete(administrator);
        if (status.hasFailed()) {
          final String reason = "Data deletion was forced but would have failed. Try to fix the cause for better unittest data deletion on tear down.";
          final String debugInfo = MessageFormat.format("Data: {0}. {1}", JcmsUtil.dataToString(pData), getControllerStatusDebugString(status));
          logger.warn(MessageFormat.format("{0} {1}", reason, debugInfo));
        }
      }
      pData.performDelete(administrator);
    } catch (Exception e) {
      logger.error(MessageFormat.format("An exception occured while deleting data: {0}: {1}", JcmsUtil.dataToString(pData), e.getMessage()), e);
    }
  }

  private static final String DELETE_DATA_LOG_CHECK_DELETE_PROP    = "JcmsTestCaseUtil.internalDeleteData.log-check-delete";
  private static final boolean DELETE_DATA_LOG_CHECK_DELETE_DEFAULT = false;

  public static String getControllerStatusDebugString(ControllerStatus pControllerStatus) {
    // Requires a non-null status. Topic numbers 0 to 3 map to readable names, and any other value
    // leaves the name empty, giving " ()". The message is localized in the channel language, with
    // null replaced by an empty string, for a result like "ControllerStatus (CTRL_TOPIC_VALUE):
    // some message".
    Objects.requireNonNull(pControllerStatus);
    String topic = "";
    final int topicId = pControllerStatus.getTopic();
    switch (topicId) {
      case 0:
        topic = "CTRL_TOPIC_WRITE";
        break;
      case 1:
        topic = "CTRL_TOPIC_VALUE";
        break;
      case 2:
        topic = "CTRL_TOPIC_REF";
        break;
      case 3:
        topic = "CTRL_TOPIC_INTERNAL";
        break;
    }
    topic = " (" + topic + ")";

    final String message = Util.getString(pControllerStatus.getMessage(Channel.getChannel().getLanguage()), "");

    return MessageFormat.format("{0}{1}: {2}", ControllerStatus.class.getSimpleName(), topic, message);
  }

  /*
   * Roles shared with other workspaces are removed from the roleMap of the
   * workspace to delete, so that they are not deleted with it.
   */
  static void prepareWorkspaceDeletion(Workspace pWorkspace) {
    // Gathers every workspace of the channel except the target into a TreeSet, so removing the
    // target and later lookups rely on Workspace ordering (compareTo) rather than equals.
    Set<Workspace> enabledWS = new TreeSet<>();
    enabledWS.addAll(channel.getDataSet(Workspace.class));
    // remove the target workspace that will be deleted
    enabledWS.remove(pWorkspace);
    // build list of all filtered workspace's roleMap
    Collection<WKRole> filteredWorkspaceRoleMapEntry = new TreeSet<>();
    for (Workspace ws : enabledWS) {
      Map<String, WKRole> roleMap = ws.getRoleMap();
      // Workspaces with no role map, or an empty one, add nothing to the shared-role set.
      if (roleMap == null || Util.isEmpty(roleMap.values())) {
        continue;
      }
      Collection<WKRole> values = Util.cleanCollection(roleMap.values());
      if (Util.notEmpty(values)) {
        filteredWorkspaceRoleMapEntry.addAll(values);
      }
    }
    // The loop edits a copy, so the workspace's own map stays untouched unless an update instance
    // is saved below.
    HashMap<String, WKRole> workspaceRoleMapEntry = pWorkspace.getRoleMap();
    HashMap<String, WKRole> copyRoleMap = new HashMap<>(workspaceRoleMapEntry);
    for (Iterator<Map.Entry<String, WKRole>> it = copyRoleMap.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, WKRole> roleEntry = it.next();
      WKRole role = roleEntry.getValue();
      // if the role is used in any filtered workspace, we don't perform any deletion
      if (filteredWorkspaceRoleMapEntry.contains(role)) {
        if (logger.isDebugEnabled()) {
          String msg = "Prepare for workspace deletion: WkRole is used in another workspace: " + role + ". Prevent its deletion...";
          logger.debug(msg);
        }
        // remove it from copyRoleMap (even if it means to not change the actual roleMap)
        it.remove();
      }
    }
    // compare workspaceRoleMapEntry and copyRoleMap
    // if different, update workspace
    // but do not delete WKRole entity !
    final boolean isSame = Util.isSameContent(workspaceRoleMapEntry, copyRoleMap);
    if (!isSame) {
      // remove roles that are shared with another workspace
      Workspace updateInstance = (Workspace) pWorkspace.getUpdateInstance();
      updateInstance.setRoleMap(copyRoleMap);
      updateInstance.performUpdate(channel.getDefaultAdmin());
    }
  }

  /**
   * Stores the data's id rather than the object; null data is ignored.
   */
  public static void deleteOnTearDown(Data pData) {
    if (pData != null) {
      deleteOnTearDown(pData.getId());
    }
  }

  public static void deleteOnTearDown(String pId) {
    // Null or empty ids are skipped. Duplicates are kept, so an id registered twice is processed
    // twice; the second pass finds no data and internalDeleteData skips it.
    if (Util.notEmpty(pId)) {
      deleteOnTearDownList.add(pId);
    }
  }

  public static void deleteOnTearDown(Workspace pWorkspace, Set<Data> pExcludeSet) {
    // Gathers the workspace and its related data, minus anything in pExcludeSet.
    final Set<Data> dataSet = getWorkspaceDeleteOnTearDownSet(pWorkspace, pExcludeSet);
    if (Util.notEmpty(dataSet)) {
      for (Data data : dataSet) {
        // Only data whose id is missing from the setUpForgottenDataCheck snapshot is registered.
        // If no snapshot has been taken, nothing is registered at all.
        if (initialDataIdList != null && !initialDataIdList.contains(JcmsUtil.getId(data))) {
          if (logger.isDebugEnabled()) {
            logger.debug("Adding to deleteOnTearDown list, Data : " + dataToDebugString(data));
          }
          deleteOnTearDown(data);
        }
      }
    }
  }

  /** Lookup for all data that should be deleted when the workspace is deleted. */
  public static Set<Data> getWorkspaceDeleteOnTearDownSet(Workspace pWorkspace, Set<Data> pExcludeSet) {
    // A null workspace yields the shared Util.EMPTY_TREESET rather than a new set.
    if (pWorkspace == null) {
      return Util.EMPTY_TREESET;
    }

    final Set<Data> excludeSet = new TreeSet<>();
    if (Util.notEmpty(pExcludeSet)) {
      excludeSet.addAll(pExcludeSet);
    }

    final Set<Data> dataSet = new TreeSet<>();
    // Publications, the workspace itself, its categories with each one's CategoryRight, and its
    // groups all go into one TreeSet ordered by the natural order of Data.
    for (Object pub : pWorkspace.getPubSet()) {
      dataSet.add((Publication) pub);
    }
    dataSet.add(pWorkspace);
    for (Category cat : pWorkspace.getCatSet()) {
      // Add categories
      dataSet.add(cat);
      // Add related categoryRight
      HashSet<Category> filterSet = new HashSet<>();
      filterSet.add(cat);
      // The right is looked up for a set holding only this category; a null result adds nothing.
      CategoryRight catRgt = channel.getCategoryRight(filterSet, 0, false);
      if (catRgt != null) {
        dataSet.add(catRgt);
      }
    }
    for (Object group : pWorkspace.getGroupSet()) {
      dataSet.add((Group) group);
    }
    // Remove data from the exclude list
    final Set<Data> result = new TreeSet<>();
    for (Data data : dataSet) {
      // Exclusion uses TreeSet.contains, so it depends on compareTo of the data, not on equals.
      if (excludeSet.contains(data)) {
        continue;
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Adding to deleteOnTearDown list, Data : " + dataToDebugString(data));
      }
      result.add(data);
    }
    return result;
  }

  /**
   * Loads every persisted instance of the class through HibernateUtil and deletes the ones that
   * are also Data, as the default administrator, in one transaction. Any exception, including a
   * failed commit, is logged as a warning and not rethrown.
   */
  public static void deleteAll(Class<? extends DBData> pDBClazz) {
    try {
      beginTransaction();
      List<? extends DBData> l = HibernateUtil.getDBDataList(pDBClazz);
      for (DBData d : l) {
        if (d instanceof Data) {
          ((Data) d).performDelete(channel.getDefaultAdmin());
        }
      }
      commitTransaction();
    } catch (Exception e) {
      logger.warn("deleteAll: An exception occurs while deleting instances of DBClazz: " + pDBClazz, e);
    }
  }

  public static void deleteAllAlerts() {
    // Removes every alert of every member through the generic persisted-class deletion.
    deleteAll(Alert.class);
  }

  /** Delete alerts concerning the pMember. */
  public static void deleteAllAlerts(Member pMember) {
    // Begins and commits a transaction around the deletion of this member's alerts.
    beginTransaction();
    internalDeleteAllAlerts(pMember);
    commitTransaction();
  }

  /** Delete alerts concerning the Member identified by pMemberLogin. */
  // TODO-JUNIT: may be replace by using UserManager
  public static void deleteAllAlertsTx(String pMemberLogin) {
    // The commit sits in finally, so it runs even when the member lookup or a deletion throws. The
    // member is resolved from the given string through channel.getMember.
    try {
      beginTransaction();
      final Member m = channel.getMember(pMemberLogin);
      internalDeleteAllAlerts(m);
    } finally {
      commitTransaction();
    }
  }

  private static void internalDeleteAllAlerts(Member pMember) {
    // A null list means there is nothing to delete. Each alert is removed as the default
    // administrator.
    final List<Alert> alertList = AlertManager.getInstance().getAlertList(pMember);
    if (alertList == null) {
      return;
    }
    final Member administrator = channel.getDefaultAdmin();
    for (Alert a : alertList) {
      a.performDelete(administrator);
    }
  }
  
  /**************************************************************************
   * Resource Helpers *
   **************************************************************************/

  /** Fetch a test ressource file. */
  public static File getResourceFile(Class<?> pRefClass, String pPath) {
    // Returns null for a null class, an empty path, a missing resource, or a URL that cannot be
    // parsed as a URI. The lookup goes through the class loader, so the path is relative to the
    // classpath root, not to pRefClass's package.
    if (pRefClass == null || Util.isEmpty(pPath)) {
      return null;
    }
    try {
      final URL resource = pRefClass.getClassLoader().getResource(pPath);
      if (resource == null) {
        return null;
      }
      // Converting through URI decodes percent escapes. A resource URL ending in "my%20dir/a.txt"
      // gives a File path ending in "my dir/a.txt".
      final URI uri = new URI(resource.toString());
      return new File(uri.getPath());
    } catch (URISyntaxException e) {
      logger.warn("Cannot get resource " + pPath, e); //$NON-NLS-1$
      return null;
    }
  }

  /**************************************************************************
   * Time Helpers (Condition, Alarm, Cron) *
   **************************************************************************/

  public static void sleep(long pMs) {
    try {
      // Interruptions and other exceptions are swallowed, so the call can return early without the
      // caller being told.
      Thread.sleep(pMs);
    } catch (Exception e) {
      /* Ignore */
    }
  }

  public static void waitForAlarm(long pMs, AlarmManager pAlarmManager, boolean pDoSleep, String pLoggingPrefix) {
    // With pDoSleep false, no time passes: the alarm manager runs its next pending alarm
    // immediately. With true, the thread only sleeps pMs and counts on the alarm firing on its own
    // schedule within that window.
    if (!pDoSleep) {
      logger.info(pLoggingPrefix + " Caution! Do not really wait for alarm. Triggers the next alarm now.");
      pAlarmManager.executeNextAlarmNow();
    } else {
      logger.info(pLoggingPrefix + " Wait for " + DateUtil.formatDuration(pMs) + "...");
      sleep(pMs);
      logger.info(pLoggingPrefix + " Time's up!");
    }
  }

  /**************************************************************************
   * Index Helpers (lucene,daldator search) *
   **************************************************************************/

  /** Wait for the lucene indexation of the given publications. */
  public static void waitForLuceneIndexation(Publication... pubs) {
    // Also waits for the indexed file of every FileDocument in the list.
    waitForLuceneIndexation(true, pubs);
  }
  /** Wait for the lucene indexation of the given publications. */
  public static void waitForLuceneIndexation(boolean checkFiles, Publication... pubs) {

    // The cast requires the channel's publication search engine to be the Lucene implementation;
    // any other engine fails here with ClassCastException.
    final LucenePublicationSearchEngine lucene = (LucenePublicationSearchEngine) channel.getQueryManager().getPublicationSearchEngine();

    for (Publication pub : pubs) {
      // Null or unsaved publications are skipped, since they never appear in the index.
      if (pub == null || !pub.isPersisted()) {
        continue;
      }

      String debugLastFoundVersion = null;
      int counter = 0;
      boolean found = false;
      // Polls up to ASYNC_TEST__MAX_ITERATION rounds, 150 with the default fields, sleeping
      // ASYNC_TEST__ITERATION_WAIT_TIME (100 ms) after each failed round. That gives each
      // publication about 15 seconds plus search time.
      while (!found && counter < ASYNC_TEST__MAX_ITERATION) {
        counter++;
        boolean isIndexed = true;
        // A round succeeds only when every language index of the channel holds the publication in
        // the expected version.
        for (String lang : channel.getLanguageList()) {
          final SearcherManager sm = lucene.getSearcherManager(lang);
          IndexSearcher is = null;
          try {
            is = sm.acquire();
            // Exactly one document whose _id_ field holds the publication id is required; zero
            // hits, or several, count as not indexed.
            final TopDocs hits = is.search(new TermQuery(new Term("_id_", pub.getId())), 10);
            if (hits.totalHits != 1) {
              isIndexed = false;
              break;
            } else {
              final Document doc = is.doc(hits.scoreDocs[0].doc);
              final String indexedv = doc.getField("version").stringValue();
              final String expectedv = pub.getVersionString();
              // The stored version field must equal getVersionString(). A mismatch is remembered
              // so the final error can tell an outdated index entry from a missing one.
              if (!indexedv.equals(expectedv)) {
                isIndexed = false;
                debugLastFoundVersion = indexedv;
                break;
              }
            }
          } catch (Exception e) {
            // A search failure, such as a document without a version field, marks the round as
            // failed. The loop still goes on to the next language.
            logger.debug("Exception in waitForLuceneIndexation", e);
            isIndexed = false;
          } finally {
            try {
              // SearcherManager requires each acquire to be paired with a release, which is why
              // the release sits in finally; a release failure is only logged.
              sm.release(is);
            } catch (IOException e) {
              logger.debug("Exception during searcher release in waitForLuceneIndexation", e);
            }
          }
        }
        found = isIndexed;
        if (!found) {
          sleep(ASYNC_TEST__ITERATION_WAIT_TIME);
        }
      }
      // After the rounds run out, the error names the last indexed version seen, if any, otherwise
      // states that the publication was never found.
      if (!found) {
        if (debugLastFoundVersion != null) {
          throw new RuntimeException("waitForLuceneIndexation: the publication '" + pub + "' (" + pub.getId() + ") could not be found in the index in expected version "
              + pub.getVersionString() + ", but it was found with version " + debugLastFoundVersion);
        } else {
          throw new RuntimeException("waitForLuceneIndexation: the publication '" + pub + "' (" + pub.getId() + ") could not be found at all in the index" + " (expected version "
              + pub.getVersionString() + ")");
        }
      }
    }

    // File checks start only after all publications were found, and only for FileDocument
    // instances.
    if (checkFiles) {
      for (Publication pub : pubs) {
        if (pub instanceof FileDocument) {
          waitForLuceneIndexation((FileDocument) pub);
        }
      }
    }

  }



  /**
   * Wait for the lucene indexation of the given file document. Lookup for the file modified date only
   * 
   */
  private static void waitForLuceneIndexation(FileDocument fdoc) {
    // Matches the document by its stored filename in the fdFilename field. The indexed fdModified
    // value must equal the file's lastModified milliseconds written as a decimal string.
    final LucenePublicationSearchEngine lucene = (LucenePublicationSearchEngine) channel.getQueryManager().getPublicationSearchEngine();

    final File file = fdoc.getFile();
    // A document without a file is not waited for, while a file that does not exist on disk is
    // rejected as a caller error.
    if (file == null) {
      return;
    }
    if (!file.exists()) {
      throw new IllegalArgumentException("Cannot wait for indexation of unexisting file " + file);
    }

    final String filename = fdoc.getFilename();
    final String expectedModifiedTime = String.valueOf(file.lastModified());

    String debugLastFoundModifiedDate = null;
    int counter = 0;
    boolean found = false;
    while (!found && counter < ASYNC_TEST__MAX_ITERATION) {
      counter++;
      boolean isIndexed = true;
      for (String lang : channel.getLanguageList()) {
        final SearcherManager sm = lucene.getSearcherManager(lang);
        IndexSearcher is = null;
        try {
          is = sm.acquire();
          final TopDocs hits = is.search(new TermQuery(new Term("fdFilename", filename)), 10);
          if (hits.totalHits != 1) {
            isIndexed = false;
            break;
          } else {
            final Document doc = is.doc(hits.scoreDocs[0].doc);
            final String indexedModifiedTime = doc.getField("fdModified").stringValue();
            if (indexedModifiedTime.equals(expectedModifiedTime)) {
              isIndexed = true;
            } else {
              isIndexed = false;
              debugLastFoundModifiedDate = indexedModifiedTime;
              break;
            }
          }

        } catch (Exception e) {
          // Unlike the publication loop, an exception here also leaves the language loop, ending
          // the round at once.
          logger.debug("Exception in waitForLuceneIndexation", e);
          isIndexed = false;
          break;
        } finally {
          try {
            sm.release(is);
          } catch (IOException e) {
            logger.debug("Exception during searcher release in waitForLuceneIndexation", e);
          }
        }
      }
      found = isIndexed;
      if (!found) {
        sleep(ASYNC_TEST__ITERATION_WAIT_TIME);
      }
    }
    if (!found) {
      if (debugLastFoundModifiedDate != null) {
        throw new RuntimeException("waitForLuceneIndexation(File): the file '" + file + "' could not be found in the index in expected modified date " + " "
            + expectedModifiedTime + ", but it was found with version " + debugLastFoundModifiedDate);
      } else {
        throw new RuntimeException("waitForLuceneIndexation(File): the file '" + file + "' could not be found in the index" + " (expected modified date " + " :"
            + expectedModifiedTime + ")");
      }
    }
  }

  /** Wait for the lucene indexation of the given member ids. */
  public static void waitForMemberLuceneIndexation(String... mids) throws Exception {
    waitForMemberLuceneIndexation(JcmsUtil.stringArrayToDataArray(Member.class, mids));
  }

  /** Wait for the lucene indexation of the given members. */
  public static void waitForMemberLuceneIndexation(Member... members) throws Exception {

    // Members live in a single index, so getSearcherManager(null) is used instead of one manager
    // per language.
    final LuceneMemberSearchEngine lucene = LuceneMemberSearchEngine.getInstance();

    for (Member member : members) {
      if (member == null || !member.isPersisted()) {
        continue;
      }

      long startTime = System.currentTimeMillis();
      // A member without a modification date expects 0, so any indexed entry for its id passes.
      final long expectedMdateTime = member.getMdate() != null ? member.getMdate().getTime() : 0L;

      boolean found = false;
      long debugFoundMdate = -1;
      int counter = 0;
      while (!found && counter < ASYNC_TEST__MAX_ITERATION) {
        // The sleep comes before every attempt except the first, so a member that is already
        // indexed returns without any pause.
        if (counter > 0) {
          sleep(ASYNC_TEST__ITERATION_WAIT_TIME);
        }
        counter++;
        final SearcherManager sm = lucene.getSearcherManager(null);
        IndexSearcher is = null;
        try {
          is = sm.acquire();
          final TopDocs hits = is.search(new TermQuery(new Term("_id_", member.getId())), 10);
          // Accepts an indexed mdate equal to or newer than the expected one. For expected 5000,
          // an indexed 4000 is kept as the last value seen and polling continues, while 5000 or
          // 6000 ends the wait. A missing hit leaves debugFoundMdate at -1, which selects the "not
          // found at all" message.
          if (hits.totalHits == 1) {
            final Document doc = is.doc(hits.scoreDocs[0].doc);
            final long indexedMdateTime = Util.toLong(doc.getField("mdate").stringValue(), 0L);
            if (indexedMdateTime >= expectedMdateTime) {
              found = true;
            } else {
              debugFoundMdate = indexedMdateTime;
            }
          }
        } catch (Exception e) {
          // Search failures are logged at debug level and count as one failed attempt.
          logger.debug("Exception in waitForMemberLuceneIndexation", e);
        } finally {
          try {
            sm.release(is);
          } catch (IOException e) {
            logger.debug("Exception during searcher release in waitForLuceneIndexation", e);
          }
        }
      }
      // The message includes the elapsed wall time and the number of attempts.
      if (!found) {
        if (debugFoundMdate != -1) {
          throw new RuntimeException("waitForMemberLuceneIndexation: the Member '" + member + "' (" + member.getId() + ") could not be found in the index in expected mdate "
              + expectedMdateTime + ", but it was found with mdate " + debugFoundMdate + ". Total wait time was " + DateUtil.formatDuration(System.currentTimeMillis() - startTime)
              + " with " + counter + " iterations");
        } else {
          throw new RuntimeException("waitForMemberLuceneIndexation: the Member '" + member + "' (" + member.getId() + ") could not be found at all in the index" + " (expected mdate "
              + expectedMdateTime + "). Total wait time was " + DateUtil.formatDuration(System.currentTimeMillis() - startTime) + " with " + counter + " iterations");
        }
      }
    }
  }



  /**
   * All three fields are public and mutable, but ASYNC_TEST__MAX_ITERATION is computed once at
   * class initialization: 15000 / 100 = 150. Changing the wait time or the interval later leaves
   * the count at 150, so the total wait becomes 150 times the new interval.
   */
  public static long ASYNC_TEST__MAX_WAIT_TIME_BEFORE_FAILURE = 15 * 1000;
  public static long ASYNC_TEST__ITERATION_WAIT_TIME          = 100;
  public static long ASYNC_TEST__MAX_ITERATION                = (ASYNC_TEST__MAX_WAIT_TIME_BEFORE_FAILURE / ASYNC_TEST__ITERATION_WAIT_TIME);

  /** Log specific Connection pool data in case of connectivity problem. */
  public static void logC3P0Data() {

    // Attaches to this same JVM through the Attach API using its own process id and obtains its
    // local JMX connector. It then prints the connection counts of every c3p0 pooled data source
    // listed by the C3P0Registry MBean to standard output.
    VirtualMachine vm = null;
    JMXConnector connector = null;
    try {

      String debugId = "<PID>";
      // getProcessId returns the "<PID>" text when the runtime name gives no numeric id, and that
      // text is then passed to attach as is.
      String vmid = getProcessId(debugId);

      vm = VirtualMachine.attach(vmid);
      String connectorAddr = vm.getAgentProperties().getProperty("com.sun.management.jmxremote.localConnectorAddress");
      // A null local connector address means the management agent is not running in the target
      // JVM. Loading management-agent.jar from the JVM's lib directory starts it, after which the
      // address is read again.
      if (connectorAddr == null) {
        String agent = vm.getSystemProperties().getProperty("java.home") + File.separator + "lib" + File.separator + "management-agent.jar";
        vm.loadAgent(agent);
        connectorAddr = vm.getAgentProperties().getProperty("com.sun.management.jmxremote.localConnectorAddress");
      }
      JMXServiceURL serviceURL = new JMXServiceURL(connectorAddr);
      connector = JMXConnectorFactory.connect(serviceURL);
      MBeanServerConnection mbsc = connector.getMBeanServerConnection();
      ObjectName objname = new ObjectName("com.mchange.v2.c3p0:type=C3P0Registry");
      // The registry's AllPooledDataSources attribute is a Set; each element is cast to
      // PooledDataSource to read its counts.
      Set pools = (Set) (mbsc.getAttribute(objname, "AllPooledDataSources"));

      System.out.println("************************************************************");
      System.out.println("Dump of C3P0 data");
      for (Object pds : pools) {
        PooledDataSource pooledDataSource = (PooledDataSource) pds;
        System.out.println("DataSource : ");
        System.out.println("name : " + pooledDataSource.getDataSourceName());
        System.out.println("identityToken : " + pooledDataSource.getIdentityToken());
        System.out.println("numConnectionsDefaultUser : " + pooledDataSource.getNumConnectionsDefaultUser());
        System.out.println("numConnectionsAllUsers : " + pooledDataSource.getNumConnectionsAllUsers());
        System.out.println("numBusyConnectionsDefaultUser : " + pooledDataSource.getNumBusyConnectionsDefaultUser());
        System.out.println("numBusyConnectionsAllUsers : " + pooledDataSource.getNumBusyConnectionsAllUsers());
        System.out.println("numIdleConnectionsDefaultUser : " + pooledDataSource.getNumIdleConnectionsDefaultUser());
        System.out.println("numIdleConnectionsAllUsers : " + pooledDataSource.getNumIdleConnectionsAllUsers());
      }
      System.out.println("************************************************************");

    } catch (Exception e) {
      // Every failure is only logged, so this diagnostic never replaces the JDBC exception that
      // beginTransaction or commitTransaction rethrows.
      logger.warn(e.getMessage(), e);
    } finally {
      // The connector is closed before the VM is detached. A failure to close one is logged at
      // debug level and does not stop the other.
      if (connector != null) {
        try {
          connector.close();
        } catch (IOException e) {
          logger.debug("Exception during JMX connector close in logC3P0Data", e);
        }
      }
      if (vm != null) {
        try {
          vm.detach();
        } catch (IOException e) {
          logger.debug("Exception during VM detach in logC3P0Data", e);
        }
      }
    }
  }

  /**
   * For a runtime name "12345@host", the '@' is at index 5 and the prefix "12345" parses and is
   * returned. Parsing and reformatting also normalizes the value, so "00123@host" gives "123". A
   * name without '@', one starting with '@', or one with a non-numeric prefix returns the
   * fallback.
   */
  private static String getProcessId(final String fallback) {
    // Note: may fail in some JVM implementations
    // therefore fallback has to be provided

    // something like '<pid>@<hostname>', at least in SUN / Oracle JVMs
    final String jvmName = ManagementFactory.getRuntimeMXBean().getName();
    final int index = jvmName.indexOf('@');

    if (index < 1) {
      // part before '@' empty (index = 0) / '@' not found (index = -1)
      return fallback;
    }

    try {
      return Long.toString(Long.parseLong(jvmName.substring(0, index)));
    } catch (NumberFormatException e) {
      // ignore
    }
    return fallback;
  }

  /** Wait to let Date millis being non-null. */
  public static void waitForDBTimePrecision() {
    try {
      // Sleeps 1 ms when the database keeps milliseconds in dates and 1000 ms otherwise. Data
      // saved before and after the call then gets different stored dates at the database's
      // precision.
      Thread.sleep(HibernateUtil.supportDateMillis() ? 1 : 1000);
    } catch (InterruptedException e) {
      logger.warn(e.getMessage(), e);
    }
  }

  /**************************************************************************
   * Channel Test Helpers *
   **************************************************************************/

  private static Map<String, String> propertyMap = new HashMap<>();

  /**
   * Wraps one key/value pair in JProperties and applies it through setProperties(JProperties), so
   * the original value is recorded for restore.
   */
  public static void setProperty(String pKey, String pValue) {
    JProperties prop = new JProperties();
    prop.setProperty(pKey, pValue);
    setProperties(prop);
  }

  /**
   * Copies the map into JProperties so that all keys go through the same recording path as the
   * single-key variant.
   */
  public static void setProperties(Map<String, String> pMap) {
    JProperties prop = new JProperties();
    for (Map.Entry<String, String> e : pMap.entrySet()) {
      prop.setProperty(e.getKey(), e.getValue());
    }
    setProperties(prop);
  }

  public static void setProperties(JProperties pProp) {
    for (Iterator it = pProp.keySet().iterator(); it.hasNext();) {
      String key = (String) it.next();
      String value = pProp.get(key);
      // The channel value from before the first override is saved. Later overrides of the same key
      // keep that first value, so a restore always returns to the state before the test touched
      // it. A key absent from the channel is saved as null.
      String old = channel.getProperty(key, null);
      if (!propertyMap.containsKey(key)) {
        propertyMap.put(key, old);
      }
      channel.setProperty(key, value);
      if (logger.isDebugEnabled()) {
        logger.debug("Setting property: \"" + key + "\" to \"" + value + "\"");
      }
    }
    // After each key is set, the same properties are merged into the channel's JProperties and a
    // change event is fired, so property listeners see the new values.
    JProperties channelProperties = channel.getChannelProperties();
    channelProperties.addProperties(pProp);
    channelProperties.firePropertiesChange();
  }

  public static void restoreProperty(String pKey) {
    restoreProperties(Util.getArrayList(new String[] {pKey}));
  }

  public static void restoreProperties(Collection<String> pCollection) {
    JProperties prop = new JProperties();
    for (String key : pCollection) {
      // Keys never overridden through setProperties are skipped. A saved null becomes an empty
      // string, so for a channel without "x", setProperty("x","1") followed by
      // restoreProperty("x") leaves "x" present with the value "".
      if (propertyMap.containsKey(key)) {
        prop.setProperty(key, Util.getString(propertyMap.get(key), ""));
      }
    }
    restoreProperties(prop);
  }

  public static void restoreProperties(JProperties pProp) {
    // Null or empty input changes nothing.
    if (Util.isEmpty(pProp)) {
      return;
    }
    for (Iterator it = pProp.keySet().iterator(); it.hasNext();) {
      String key = (String) it.next();
      // Removing the key from propertyMap means a later setProperties records the value current at
      // that time as the new original.
      String old = Util.getString(pProp.get(key), "");
      if (logger.isDebugEnabled()) {
        logger.debug("Restoring property: \"" + key + "\" to: \"" + old + "\"");
      }
      propertyMap.remove(key);
      channel.setProperty(key, old);
    }
    JProperties channelProperties = channel.getChannelProperties();
    channelProperties.addProperties(pProp);
    channelProperties.firePropertiesChange();
  }

  static void setUpProperties() {
    // Replaces the map at test start, dropping whatever an earlier test recorded and never
    // restored.
    propertyMap = new HashMap<>();
  }

  static void tearDownProperties() {
    if (Util.isEmpty(propertyMap)) {
      return;
    }
    Set<String> keys = new HashSet<String>();
    // A copy of the keys is passed because restoring removes them from propertyMap.
    keys.addAll(propertyMap.keySet());
    restoreProperties(keys);
  }

  private static final String MAIL_INCOMING_ENABLED = "mail.incoming.enabled";

  public static void setIncomingMail(boolean incomingMailEnabled) {
    // The assertion confirms that the channel reads the changed property back, and fails the test
    // if it does not.
    setProperty(MAIL_INCOMING_ENABLED, String.valueOf(incomingMailEnabled));
    assertEquals(Boolean.valueOf(incomingMailEnabled), Boolean.valueOf(channel.isIncomingMailEnabled()));
  }

  public static void restoreIncomingMail() {
    restoreProperty(MAIL_INCOMING_ENABLED);
  }

  private static final String CHANNEL_IS_AUTHENTICATION_REQUIRED = "channel.is-authentication-required";

  public static void setAuthenticationRequired(boolean pIsAuthRequired) {
    // Same override-then-assert pattern as setIncomingMail, applied to the authentication flag.
    setProperty(CHANNEL_IS_AUTHENTICATION_REQUIRED, String.valueOf(pIsAuthRequired));
    assertEquals(Boolean.valueOf(pIsAuthRequired), Boolean.valueOf(channel.isAuthenticationRequired()));
  }

  public static void restoreAuthenticationRequired() {
    restoreProperty(CHANNEL_IS_AUTHENTICATION_REQUIRED);
  }

  private static final String JSYNC_ENABLED = "jsync.enabled";

  /** Enable the jsync webservice. */
  public static void enableJSync() {
    setProperty(JSYNC_ENABLED, Boolean.TRUE.toString());
  }

  /** Disable the jsync webservice. */
  public static void disableJSync() {
    setProperty(JSYNC_ENABLED, Boolean.FALSE.toString());
  }

  /** Enable the ldap logins. */
  public static void enableLdap() {
    // These enable/disable helpers only override the property; tearDownProperties or
    // restoreProperty puts the original value back.
    setProperty("ldap.enabled", Boolean.TRUE.toString());
  }

  /** Disable the ldap logins. */
  public static void disableLdap() {
    setProperty("ldap.enabled", Boolean.FALSE.toString());
  }

  // Private Channel fields, accessed by reflection
  static Field collaborativeSpacePluginActiveField;
  static Field collaborativeSpacePluginActiveSetField;
  static Field collaborativeSpaceGuestEnabledField;
  static Field collaborativeSpaceGuestEnabledSetField;

  /**
   * Writes Channel's private fields directly by reflection instead of going through properties,
   * and caches the field handles in the static fields after the first lookup. The enabled value is
   * always written together with its Set flag set to true. Enabling also forces the plugin-active
   * value and its Set flag to true, while disabling leaves the plugin fields as they were.
   */
  public static void setGuestAccountsEnabled(boolean pEnabled) throws Exception {
    logger.info("Force guestAccountEnabled to:" + pEnabled);
    try {
      if (collaborativeSpacePluginActiveField == null || collaborativeSpacePluginActiveSetField == null || collaborativeSpaceGuestEnabledField == null
          || collaborativeSpaceGuestEnabledSetField == null) {
        collaborativeSpacePluginActiveField = Channel.class.getDeclaredField("collaborativeSpacePluginActive");
        collaborativeSpacePluginActiveSetField = Channel.class.getDeclaredField("collaborativeSpacePluginActiveSet");
        collaborativeSpacePluginActiveField.setAccessible(Boolean.TRUE);
        collaborativeSpacePluginActiveSetField.setAccessible(Boolean.TRUE);

        collaborativeSpaceGuestEnabledField = Channel.class.getDeclaredField("collaborativeSpaceGuestEnabled");
        collaborativeSpaceGuestEnabledSetField = Channel.class.getDeclaredField("collaborativeSpaceGuestEnabledSet");
        collaborativeSpaceGuestEnabledField.setAccessible(Boolean.TRUE);
        collaborativeSpaceGuestEnabledSetField.setAccessible(Boolean.TRUE);
      }
      collaborativeSpaceGuestEnabledField.set(channel, pEnabled);
      collaborativeSpaceGuestEnabledSetField.set(channel, Boolean.TRUE);
      if (pEnabled) {
        collaborativeSpacePluginActiveField.set(channel, pEnabled);
        collaborativeSpacePluginActiveSetField.set(channel, Boolean.TRUE);
      }
    } catch (Exception e) {
      // Lookup or access failures are logged and then turned into a JUnit failure by fail, which
      // throws an AssertionError carrying this message.
      String msg = "Cannot set guest feature enabled state to: " + pEnabled + ". Exception: " + e.getMessage();
      logger.error(msg, e);
      fail(msg);
      throw e;
    }
  }

  public static void restoreGuestAccountsEnabled() throws Exception {
    logger.info("Reset guestAccountEnabled");
    try {
      // Only the two Set flags are cleared; the value fields keep what setGuestAccountsEnabled
      // wrote. A prior call to setGuestAccountsEnabled is needed, since that call looks up and
      // caches the fields.
      collaborativeSpaceGuestEnabledSetField.set(channel, Boolean.FALSE);
      collaborativeSpacePluginActiveSetField.set(channel, Boolean.FALSE);
    } catch (Exception e) {
      String msg = "Cannot restore guest feature enabled state. Exception: " + e.getMessage();
      logger.error(msg, e);
      fail(msg);
      throw e;
    }
  }


  /**************************************************************************
   * Create Data Helpers *
   **************************************************************************/

  public static final String MEMBER_DEFAULT_PWD_VALUE = "P@ssw0rd";
  /**
   * Computed during class initialization through Channel.getChannel().crypt, so the channel must
   * exist when this class loads. It holds the encrypted form of MEMBER_DEFAULT_PWD_VALUE.
   */
  public static final String MEMBER_DEFAULT_PWD = Channel.getChannel().crypt(MEMBER_DEFAULT_PWD_VALUE);

  public static Category createCategory(String pName, Category pParent) {
    // Created by the default administrator without a status check and registered for tear-down
    // deletion. A null parent is passed through unchanged.
    Category c = new Category();
    c.setName(pName);
    c.setParent(pParent);
    c.performCreate(channel.getDefaultAdmin());
    deleteOnTearDown(c);
    return c;
  }

  public static void createWorkspace(Workspace ws) {
    createWorkspace(ws, channel.getDefaultAdmin());
  }

  /** Create in a clean way the provided Workspace. */
  public static void createWorkspace(Workspace pWorkspace, Member pMember) {

    // force the needed Id generation for the Workspace
    pWorkspace.clearId();

    // A failed creation check only logs a warning, and creation goes ahead regardless.
    ControllerStatus status = pWorkspace.checkCreate(pMember);
    if (status.hasFailed()) {
      logger.warn("Fail creating Workspace [" + pWorkspace + " (" + pWorkspace.getId() + ")]. Message: " + status.getMessage(channel.getLanguage()));
    }

    // Data existing before the creation are excluded from the tear down deletion
    final Set<Data> dataSet = channel.getAllDataSet();

    // Create the roleMap to be set
    final HashMap<String, WKRole> newRoleMap = new HashMap<>();

    // Parse the role map and create the WKRole
    for (Map.Entry<String, WKRole> entry : pWorkspace.getRoleMap().entrySet()) {
      final String key = entry.getKey();
      final WKRole prevRole = entry.getValue();
      // Each role is copied into a new WKRole with a cleared id and created on its own, so the
      // workspace never reuses role instances or ids from the given map. A failed role check fails
      // the test through assertTrue(..., false) before the workspace is created.
      final WKRole newRole = new WKRole(prevRole);
      newRole.clearId();

      final ControllerStatus roleStatus = newRole.checkCreate(channel.getDefaultAdmin());
      if (roleStatus.isOK()) {
        newRole.performCreate(channel.getDefaultAdmin());
      } else {
        assertTrue("Failed to create " + newRole.getName(channel.getLanguage()) + ". Status: " + roleStatus.getMessage(channel.getLanguage()), false);
      }

      newRoleMap.put(key, newRole);
    }
    // The original role map is replaced by the copies before performCreate.
    pWorkspace.setRoleMap(newRoleMap);

    pWorkspace.performCreate(pMember);

    // Registers the workspace and its publications, categories, category rights and groups that
    // were absent from the earlier snapshot. deleteOnTearDown(Workspace, Set) further limits this
    // to ids missing from the setUpForgottenDataCheck snapshot.
    deleteOnTearDown(pWorkspace, dataSet);
  }

  /** Create an Account Control List Group (Group + Acl). */
  public static Group createACLGroup(String pAcl) {
    final Member admin = Channel.getChannel().getDefaultAdmin();

    // The ACL grants only pAcl, after any explicit authorizations are cleared, and is flagged as
    // not a workspace ACL. It is created before the Group that refers to it, so the reversed
    // tear-down list deletes the Group first.
    AccessControlList acl = new AccessControlList();
    acl.clearExplicitAccessAuthorization();
    acl.setExplicitAccessAuthorization(pAcl, true);
    acl.setWorkspaceACL(false);
    acl.performCreate(admin);
    deleteOnTearDown(acl);

    Group grp = new Group();
    grp.setName("ACL" + pAcl);
    grp.setAccessControlList(acl);
    grp.performCreate(admin);
    deleteOnTearDown(grp);

    return grp;
  }

  /** Create a Group in a transaction. */
  public static Group createGroupTx(String pFullName) {
    return createGroupTx(pFullName, null);
  }


  /** Create a Group with the given parents in a transaction. */
  public static Group createGroupTx(String pFullName, Collection<Group> pParents) {
    // The name is required. An NDC entry such as "[+grp.Editors]" tags every log line of the
    // creation. The commit and the NDC pop sit in finally, so both run even if the creation fails.
    Objects.requireNonNull(pFullName);

    try {
      NDC.push(MessageFormat.format("[+grp.{0}]", pFullName));
      
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("generate group start: \"{0}\"", pFullName));
      }

      beginTransaction();
      Group group = new Group();
      group.setName(pFullName);
      group.setAuthor(channel.getDefaultAdmin());
      
      // Parents, when given, are set as a HashSet built from the collection.
      if (Util.notEmpty(pParents)) {
        group.setParentSet(Util.getHashSet(pParents.toArray(new Group[] {})));
      }
      
      // checkAndCreate creates the group as its author, set just above to the default
      // administrator, and also registers it for tear-down.
      checkAndCreate(group, null);
      logger.info(MessageFormat.format("generated Group {0}", JcmsUtil.dataToString(group)));

      return group;
    } finally {
      commitTransaction();
      NDC.pop();
    }
  }

  /**
   * Add a parent Group to a Group in a transaction.
   */
  public static void addParentGroupTx(Group pGroup, Group pParent) {
    Objects.requireNonNull(pGroup);
    Objects.requireNonNull(pParent);

    try {
      // The parent is added on the update instance inside checkAndUpdateTx, which opens its own
      // transaction and updates as the group's author or the default administrator.
      NDC.push(MessageFormat.format("[*grp.{0}.addParent.{1}]", pGroup.getId(), pParent.getId()));
      
      checkAndUpdateTx(pGroup.getId(), (Group group) -> {
        group.addParent(pParent);
      });
    } finally {
      NDC.pop();
    }
  }

  /** Create a Member and log to debug the result. */
  public static Member createMember(String login) {
    return internalCreateMember(new Member(), login, true, (Group[]) null);
  }

  /** Create a Member in a transaction. */
  public static String createMemberTx(String login) {
    // The transaction wraps the whole creation, and only the id is returned, so callers reload the
    // member through the channel when they need it.
    beginTransaction();
    String id = createMember(login).getId();
    commitTransaction();
    return id;
  }

  /** Create a Member and log to debug the result. */
  public static Member createMember(String login, boolean deleteOnTearDown) {
    return internalCreateMember(new Member(), login, deleteOnTearDown, (Group[]) null);
  }

  /** Create a Member with groups and log to debug the result. */
  public static Member createMember(String login, Group... groups) {
    return internalCreateMember(new Member(), login, true, groups);
  }

  /** Create a Member and log to debug the result. */
  public static Member createMember(String login, boolean deleteOnTearDown, Group... groups) {
    return internalCreateMember(new Member(), login, deleteOnTearDown, groups);
  }

  /** Create a DBMember and log to debug the result. */
  public static DBMember createDBMember(String login) {
    return internalCreateMember(new DBMember(), login, true, (Group[]) null);
  }

  /** Create a DBMember in a transaction. */
  public static String createDBMemberTx(String login) {
    return createDBMemberTx(login, (Group[]) null);
  }

  /** Create a DBMember in a transaction. */
  public static String createDBMemberTx(String login, Group... groups) {
    beginTransaction();
    // createDBMember(login, groups) registers the member for tear-down deletion before the commit.
    String id = createDBMember(login, groups).getId();
    commitTransaction();
    return id;
  }

  /** Create a DBMember and log to debug the result. */
  public static DBMember createDBMember(String login, boolean deleteOnTearDown) {
    return internalCreateMember(new DBMember(), login, deleteOnTearDown, (Group[]) null);
  }

  /** Create a DBMember with groups and log to debug the result. */
  public static DBMember createDBMember(String login, Group... groups) {
    return internalCreateMember(new DBMember(), login, true, groups);
  }

  /** Create a DBMember and log to debug the result. */
  public static DBMember createDBMember(String login, boolean deleteOnTearDown, Group... groups) {
    return internalCreateMember(new DBMember(), login, deleteOnTearDown, groups);
  }

  /** Create a Member and log to debug the result. */
  private static <T extends Member> T internalCreateMember(T member, String login, boolean deleteOnTearDown, Group... groups) {

    if (logger.isDebugEnabled()) {
      logger.debug("generate member start: " + login);
    }

    // Login and name are both set to the login. The email is derived from Util.buildID(login)
    // under example.com, and the password is the fixed literal shown, not MEMBER_DEFAULT_PWD.
    member.setLogin(login);
    member.setName(login);
    member.setUsage(0);
    member.setPassword("whatever");
    member.setEmail(Util.buildID(login) + "@example.com");
    member.setDeclaredGroups(groups);

    // The default of true makes performCreate run with a null author and no controller check.
    // Setting the channel property JcmsTestCaseUtil.internalCreateMember.skip-check-create to
    // false makes the default administrator create the member through checkAndPerformCreate, where
    // a failed status fails the test.
    final boolean isSkipCheck = channel.getBooleanProperty("JcmsTestCaseUtil.internalCreateMember.skip-check-create", true);
    // Bypass checkCreate unless configured otherwise
    if (isSkipCheck) {
      member.performCreate(null);
    } else {
      Assert.assertStatusOK("Failed create a member by name: " + login, member.checkAndPerformCreate(channel.getDefaultAdmin()));
    }

    if (deleteOnTearDown) {
      deleteOnTearDown(member);
    }

    logger.info("generated member: " + dataToDebugString(member));

    return member;
  }

  /** Create a test text upload file in file system upload cache. */
  public static String createFile(String pFile) {
    String file = pFile;
    // With a null path, the 5 ms pause keeps the millisecond timestamp in the generated name,
    // "upload/docs/text/plain/jcms_junit_" plus millis plus ".txt", distinct from the previous
    // call in the same thread.
    if (file == null) {
      try {
        Thread.sleep(5L);
      } catch (InterruptedException e) {
        // Ignore
      }
      file = "upload/docs/text/plain/jcms_junit_" + System.currentTimeMillis() + ".txt";
    }
    PrintStream out = null;
    try {
      // The relative path is resolved against the web application root through getRealPath, and
      // missing parent directories are created.
      final String fileRealPath = Channel.getChannel().getRealPath(file);
      final File f = new File(fileRealPath);
      // An existing file is kept unchanged. A new one receives a header line and the stack trace
      // of this call, which records in the file which test created it.
      if (!f.exists()) {
        f.getParentFile().mkdirs();
        out = new PrintStream(new FileOutputStream(f), false, "UTF-8");
        out.println("This content for " + file + "\n\nStackTrace:\n");
        try {
          throw new Exception("Print Stack Trace");
        } catch (Exception e) {
          e.printStackTrace(out);
        }
      }
      // The file is deleted at JVM exit, whether it was just written or already existed.
      f.deleteOnExit();
      return file;
    } catch (Exception e) {
      // Any failure is logged and fails the test.
      logger.warn(e, e);
      fail();
      return null;
    } finally {
      IOUtil.closeQuietly(out);
    }
  }

  public static void createFile(File f, String pChars) throws Exception {
    // Writes the text as UTF-8, then reopens the file in append mode only to force its content to
    // disk with sync. Finally it polls until the file is visible with a non-zero length.
    FileUtils.writeStringToFile(f, pChars, "UTF-8");
    FileOutputStream fos = new FileOutputStream(f, true); // syncing
    fos.getFD().sync();
    fos.close();
    waitForFileAvailability(f);
  }

  public static void waitForFileAvailability(File pFile) throws Exception {
    if (pFile == null) {
      return;
    }

    // Up to 50 checks, 100 ms apart, for about 5 seconds. The sleep comes first, so even an
    // available file costs at least 100 ms. An empty file never counts as available and ends in
    // the RuntimeException.
    final int counter = 50;
    int i = 0;

    while (i < counter) {
      Thread.sleep(100);
      i++;
      if (pFile.exists() && pFile.length() > 0) {
        return;
      }
    }

    throw new RuntimeException("waitForFileAvailability: the file '" + pFile + "' is not available on file system !");
  }

  /**
   * Builds an unsaved FileDocument. createFileDocument adds the save and the tear-down
   * registration.
   */
  public static FileDocument getFileDocument(Member member, Workspace ws, String filename, String content) {
    FileDocument fd = new FileDocument();
    return initDocumentInstance(fd, member, ws, filename, content);
  }
  /**
   * Saved as the given member without a status check, then registered for tear-down.
   */
  public static FileDocument createFileDocument(Member member, Workspace ws, String filename, String content) {
    FileDocument fd = getFileDocument(member, ws, filename, content);
    createDocumentInstance(fd, member);
    return fd;

  }

  public static DBFileDocument getDBFileDocument(Member member, Workspace ws, String filename, String content) {
    DBFileDocument dbfd = new DBFileDocument();
    return initDocumentInstance(dbfd, member, ws, filename, content);
  }
  public static DBFileDocument createDBFileDocument(Member member, Workspace ws, String filename, String content) {
    DBFileDocument dbfd = getDBFileDocument(member, ws, filename, content);
    createDocumentInstance(dbfd, member);
    return dbfd;
  }

  public static Media createMedia(Member member, Workspace ws, String filename, String content) {
    Media media = getMedia(member, ws, filename, content);
    createDocumentInstance(media, member);
    return media;
  }
  public static Media getMedia(Member member, Workspace ws, String filename, String content) {
    Media media = new Media();
    return initDocumentInstance(media, member, ws, filename, content);
  }

  /**
   * The value passed as content is handed to createFile as the upload path and to getExtension to
   * pick the content type. An existing path is used as it is, and null makes createFile generate a
   * new .txt path.
   */
  private static <T extends FileDocument> T initDocumentInstance(T document, Member member, Workspace ws, String filename, String content) {
    document.setTitle(filename);
    document.setAuthor(member);
    document.setWorkspace(ws);
    final String upFile = createFile(content);
    document.setFilename(upFile);
    document.setContentType(FileDocument.getRealContentType(null, FileDocument.getExtension(content)));
    // The upload date comes from the document's own generateUploadDate.
    document.setUploadDate(document.generateUploadDate());
    return document;
  }

  private static <T extends FileDocument> void createDocumentInstance(T document, Member member) {
    // Saved as the given member without a status check, then registered for tear-down deletion.
    document.performCreate(member);
    deleteOnTearDown(document);
  }

  /**
   * Fixed bilingual bodies that follow a timestamped first line in the generated articles and
   * small news.
   */
  private static final String ARTICLE_SUMMARY_FR = "Ceci est le r\u00e9sum\u00e9 de l'article.\nIl n'est pas tr\u00e9s important, il fourni un peu de texte.";
  private static final String ARTICLE_SUMMARY_EN = "This is the summary of the article.\nIt is not meant to be complete, it just provides some text.";
  private static final String ARTICLE_CONTENT_FR = "Ceci est le contenu de l'article.\nIl n'est pas tr\u00e9s important non plus, il est juste fourni avec encore plus de texte.Agr\u00e9mentons-le tout de m\u00eame de quelques mots suppl\u00e9mentaires.";
  private static final String ARTICLE_CONTENT_EN = "This is the abstract of the article.\nIt is not meant to be complete either, it just provides a little more text.Nevertheless, let's put some more words in it";
  private static final String SMALLNEWS_INTRO_FR = "Ceci est l'introduction de la br\u00e8ve.\nIl n'est pas tr\u00e9s important, il fourni un peu de texte.";
  private static final String SMALLNEWS_INTRO_EN = "This is the abstract of the small news.\nIt is not meant to be complete, it just provides some text.";
  private static final String SMALLNEWS_CONTENT_FR = "Ceci est le contenu de la br\u00e8ve.\nIl n'est pas tr\u00e9s important non plus, il est juste fourni avec encore plus de texte.Agr\u00e9mentons-le tout de m\u00eame de quelques mots suppl\u00e9mentaires.";
  private static final String SMALLNEWS_CONTENT_EN = "This is the abstract of the small news.\nIt is not meant to be complete either, it just provides a little more text.Nevertheless, let's put some more words in it";

  /**
   * Builds an unsaved article with English and French fields. The current Date's string form goes
   * into title, summary and content, so articles built in different seconds differ.
   */
  public static Article getArticle(Member member, Workspace ws) {
    Article art = new Article();
    art.setPstatus(0);
    art.setWorkspace(ws);
    art.setAuthor(member);
    Date time = new Date();
    art.setTitle("en", "Article Title en " + time);
    art.setTitle("fr", "Article Titre fr " + time);
    art.setSummary("en", "Summary en " + time + "\n" + JcmsTestCaseUtil.ARTICLE_SUMMARY_EN);
    art.setSummary("fr", "R\u00e9sum\u00e9 fr " + time + "\n" + JcmsTestCaseUtil.ARTICLE_SUMMARY_FR);
    art.setContent("en", "Content en " + time + "\n" + JcmsTestCaseUtil.ARTICLE_CONTENT_EN);
    art.setContent("fr", "Contenu fr " + time + "\n" + JcmsTestCaseUtil.ARTICLE_CONTENT_FR);
    return art;
  }
  public static Article createArticle(Member member, Workspace ws, boolean deleteOnTearDown) {
    Article art = getArticle(member, ws);
    art.performCreate(member);
    if (deleteOnTearDown) {
      deleteOnTearDown(art);
    }

    return art;
  }

  // SmallNews
  protected static SmallNews getSmallNews(Member member, Workspace ws, boolean withTime) {
    // When withTime is false the timestamp is empty, so repeated calls produce identical texts.
    SmallNews news = new SmallNews();
    news.setPstatus(0);
    news.setWorkspace(ws);
    news.setAuthor(member);
    Date time = new Date();
    final String now = (withTime) ? time.toString() : "";
    news.setTitle("en", "SmallNews Title en " + now);
    news.setTitle("fr", "SmallNews Titre fr " + now);
    news.setIntro("en", "Abstract en " + now + "\n" + JcmsTestCaseUtil.SMALLNEWS_INTRO_EN);
    news.setIntro("fr", "R\u00e9sum\u00e9 fr " + now + "\n" + JcmsTestCaseUtil.SMALLNEWS_INTRO_FR);
    news.setContent("en", "Content en " + now + "\n" + JcmsTestCaseUtil.SMALLNEWS_CONTENT_EN);
    news.setContent("fr", "Contenu fr " + now + "\n" + JcmsTestCaseUtil.SMALLNEWS_CONTENT_FR);
    return news;
  }

  public static SmallNews createSmallNews(Member member, Workspace ws, boolean deleteOnTearDown) {
    SmallNews sn = getSmallNews(member, ws, true);
    sn.performCreate(member);

    if (deleteOnTearDown) {
      deleteOnTearDown(sn);
    }

    return sn;
  }


  // Shortcut
  public static AbstractShortcut getShortcut(String link, Member member, Workspace ws) {
    // Sets an external link on a base shortcut; getShortcut(Publication, ...) sets a target
    // publication instead.
    AbstractShortcut sc = getShortcut(member, ws);
    sc.setLink(link);
    return sc;
  }
  public static AbstractShortcut getShortcut(Publication pub, Member member, Workspace ws) {
    AbstractShortcut sc = getShortcut(member, ws);
    sc.setPub(pub);
    return sc;
  }
  public static AbstractShortcut getShortcut(Member member, Workspace ws) {

    try {
      // The concrete Shortcut type is loaded by name through the channel and built with its
      // no-argument constructor. Any reflective failure is logged and null is returned.
      AbstractShortcut sc = (AbstractShortcut) channel.getClass("generated.Shortcut").getDeclaredConstructor().newInstance();

      sc.setPstatus(0);
      sc.setWorkspace(ws);
      sc.setAuthor(member);
      sc.setOpenMode("default");
      Date time = new Date();
      sc.setTitle("en", "Shortcut Title en " + time);
      sc.setTitle("fr", "Shortcut Titre fr " + time);
      sc.setIcon("path/to/shortcut-icon.jpg");

      return sc;
    } catch (ReflectiveOperationException e) {
      logger.error(e, e);
      return null;
    }


  }

  public static AbstractShortcut createShortcut(Publication pub, Member member, Workspace ws, boolean deleteOnTearDown) {
    AbstractShortcut sc = getShortcut(pub, member, ws);
    sc.performCreate(member);

    if (deleteOnTearDown) {
      deleteOnTearDown(sc);
    }
    return sc;
  }

  public static AbstractShortcut createShortcut(String link, Member member, Workspace ws, boolean deleteOnTearDown) {
    AbstractShortcut sc = getShortcut(link, member, ws);
    sc.performCreate(member);

    if (deleteOnTearDown) {
      deleteOnTearDown(sc);
    }
    return sc;
  }

  /**
   * Add some Read Right for the given members. <br>
   * Asserts the status of the update.
   * 
   * @return the old read right applied on the pub before this call
   */
  public static Set<Member> addReadRights(Publication pub, Member... members) {

    // Don't perform update if the pub is null
    if (pub == null) {
      logger.warn("(addReadRights) Cannot add a readRight on a null Publication");
      return null;
    }
    // Don't perform update if no members is passed
    if (Util.isEmpty(members)) {
      logger.warn("(addReadRights) No members to add as authorizedMembers on " + JcmsUtil.dataToString(pub));
      return null;
    }
    // Keep the old access rights
    Set<Member> oldrights = new TreeSet<>();
    // The previous authorized members are copied into a new TreeSet before the update, so the
    // returned set keeps the old state for restoreReadRightsMembers.
    if (Util.notEmpty(pub.getAuthorizedMemberSet())) {
      oldrights.addAll(pub.getAuthorizedMemberSet());
    }

    // Perform update on a dedicated instance
    Publication update = (Publication) pub.getUpdateInstance();
    // Members are added to the update instance obtained from the publication, which the default
    // administrator then checks and saves; a failed status fails the test.
    for (Member member : members) {
      update.addAuthorizedMember(member);
    }

    String memberNames = "";
    for (Member member : members) {
      if (Util.notEmpty(memberNames)) {
        memberNames += ", ";
      }
      memberNames += JcmsUtil.dataToString(member);
    }
    ControllerStatus status = update.checkAndPerformUpdate(channel.getDefaultAdmin());
    Assert.assertStatusOK("Add authorized Member(s) on publication " + JcmsUtil.dataToString(pub) + ": " + memberNames, status);

    return oldrights;
  }

  /**
   * Add some Read Right for the given groups. <br>
   * Asserts the status of the update.
   * 
   * @return the old read right applied on the pub before this call
   */
  public static Set<Group> addReadRights(Publication pub, Group... groups) {

    // Don't perform update if the pub is null
    if (pub == null) {
      logger.warn("(addReadRights) Cannot add a readRight on a null Publication");
      return null;
    }
    // Don't perform update if no groups is passed
    if (Util.isEmpty(groups)) {
      logger.warn("(addReadRights) No groups to add as authorizedGroups on " + JcmsUtil.dataToString(pub));
      return null;
    }
    // Keep the old access rights
    Set<Group> oldrights = new TreeSet<>();
    // Same steps as the member variant, applied to authorized groups.
    if (Util.notEmpty(pub.getAuthorizedGroupSet())) {
      oldrights.addAll(pub.getAuthorizedGroupSet());
    }

    // Perform update on a dedicated instance
    Publication update = (Publication) pub.getUpdateInstance();
    for (Group group : groups) {
      update.addAuthorizedGroup(group);
    }

    String groupNames = "";
    for (Group wkrole : groups) {
      if (Util.notEmpty(groupNames)) {
        groupNames += ", ";
      }
      groupNames += JcmsUtil.dataToString(wkrole);
    }
    ControllerStatus status = update.checkAndPerformUpdate(channel.getDefaultAdmin());
    Assert.assertStatusOK("Add authorized Group(s) on publication " + JcmsUtil.dataToString(pub) + ": " + groupNames, status);

    return oldrights;
  }

  /**
   * Restore an authorized Member Set for the given pub. <br>
   * Asserts the status of the update.
   */
  public static void restoreReadRightsMembers(Publication pub, Collection<Member> oldRights) {
    // Replaces the whole authorized member set with a copy of oldRights. Null or empty oldRights
    // clears every authorized member.
    final Publication update = (Publication) pub.getUpdateInstance();
    TreeSet<Member> authorizedMember = new TreeSet<>();
    if (Util.notEmpty(oldRights)) {
      authorizedMember.addAll(oldRights);
    }
    update.setAuthorizedMemberSet(authorizedMember);
    ControllerStatus status = update.checkAndPerformUpdate(channel.getDefaultAdmin());
    Assert.assertStatusOK("Restore authorized Member set on publication " + JcmsUtil.dataToString(pub), status);
  }

  /**
   * Restore an authorized Group Set for the given pub. <br>
   * Asserts the status of the update.
   */
  public static void restoreReadRightsGroups(Publication pub, Collection<Group> oldRights) {
    // Replaces the whole authorized group set with a copy of oldRights; null or empty clears it.
    final Publication update = (Publication) pub.getUpdateInstance();
    TreeSet<Group> authorizedMember = new TreeSet<>();
    if (Util.notEmpty(oldRights)) {
      authorizedMember.addAll(oldRights);
    }
    update.setAuthorizedGroupSet(authorizedMember);
    ControllerStatus status = update.checkAndPerformUpdate(channel.getDefaultAdmin());
    Assert.assertStatusOK("Restore authorized Group set on publication " + JcmsUtil.dataToString(pub), status);
  }


  public static void updatePstatusTransaction(String pubid, Member author, int pstatus) {
    // the jcms.pstatus.update parameter is passed to the update
    beginTransaction();
    // The publication must exist, since a null lookup throws before any update. When pstatus is 0,
    // as publishPublicationTransaction passes, and no pdate is set yet, the current date is used.
    final Publication update = (Publication) channel.getPublication(pubid).getUpdateInstance();
    if (update.getPdate() == null && pstatus == 0) {
      update.setPdate(new Date());
    }
    update.setPstatus(pstatus);
    // The option map passes jcms.pstatus.update=true along with the update.
    update.checkAndPerformUpdate(author, Util.getHashMap("jcms.pstatus.update", true));
    commitTransaction();
  }

  public static void publishPublicationTransaction(String pubid, Member author) {
    updatePstatusTransaction(pubid, author, 0);
  }

  public static void updateTitleTransaction(String pubid, Member author, String title) {
    // An empty id is rejected before any transaction starts. An unknown id throws inside it, and
    // the finally block still commits.
    if (Util.isEmpty(pubid)) {
      throw new IllegalArgumentException("pubId argument must not be empty.");
    }
    beginTransaction();
    try {
      final Publication pub = channel.getPublication(pubid);
      final Publication update = pub == null ? null : (Publication) pub.getUpdateInstance();
      if (update == null) {
        throw new IllegalArgumentException(MessageFormat.format("pubId argument ({0}) has no associated publication. Publication must not be null", pubid));
      }
      update.setTitle(title);
      Assert.assertStatusOK(MessageFormat.format("Could not update title on Publication {0}", JcmsUtil.dataToString(update)), update.checkAndPerformUpdate(author));
    } finally {
      commitTransaction();
    }
  }

  /**
   * Only use this if you are making a work around of a broken build. DO NOT USE FOR JCMS-XXXX: Unstable but already fixed
   * tests
   */
  public static boolean ignoreUnstableTest() {
    // Unstable tests run only when the environment variable JCMS_UNSTABLE_TEST_ENABLED parses as
    // true. Anything else, including an unset variable, disables them.
    final String envKillSwitch = System.getenv("JCMS_UNSTABLE_TEST_ENABLED");
    final boolean unstableTestEnabled = Util.toBoolean(envKillSwitch, /* defaultValue */ false);
    if (!unstableTestEnabled) {
      final StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
      // Index 0 is getStackTrace itself, 1 is this method and 2 is its caller, so the warning
      // names the test method that asked.
      final StackTraceElement stack = stacks[2];
      logger.warn("Unstable test " + stack.getClassName() + "." + stack.getMethodName() + " is disabled and will not be run.");
    }
    // true if the test must be ignored
    return !unstableTestEnabled;
  }

  /** Used to test DataListener on Workspace typemap updates */
  public static void updateWorkspaceTypeWorkflow(Workspace ws, Class<? extends Data> classe, Object wkfClass) {
    HashMap<Class<?>, Object> map = new HashMap<>();
    map.put(classe, wkfClass);
    updateWorkspaceTypeWorkflow(ws, map);
  }

  /**
   * Used to test DataListener on Workspace typemap updates. A null value removes the type from the typeMap.
   */
  public static void updateWorkspaceTypeWorkflow(Workspace ws, HashMap<Class<?>, Object> newMap) {

    Set<Map.Entry<Class<?>, Object>> s = newMap.entrySet();
    Workspace update = (Workspace) ws.getUpdateInstance();
    for (Map.Entry<Class<?>, Object> e : s) {
      Class<?> c = e.getKey();
      Object val = e.getValue();

      // A null value removes the class from the update instance's type map, while any other value
      // adds or replaces the entry. The default administrator saves the update, and its check must
      // pass.
      if (val == null) {
        update.getTypeMap().remove(c);
      } else {
        update.getTypeMap().put(c, val);
      }
    }

    Assert.assertStatusOK("Could not update Workspace's typeMap with [" + newMap + "]", update.checkAndPerformUpdate(channel.getDefaultAdmin()));
  }

  /**
   * Perform a vote in a transaction.
   * 
   * @return the created vote id or null if no vote was created.
   */
  public static String voteForPubTransaction(String pubId, String loginVoter) {
    String voteId = null;
    beginTransaction();
    VoteManager vm = VoteManager.getInstance();
    Member loggedMember = channel.getMember(loginVoter);
    // The vote is cast for the member found for loginVoter. A non-null result holds the created
    // Vote at index 1, whose id is returned and which is registered for tear-down; a null Vote is
    // ignored by deleteOnTearDown.
    final Object[] info = vm.performVote(channel.getPublication(pubId), loggedMember, true);
    if (info != null) {
      final Vote v = (Vote) info[1];
      voteId = (v != null) ? v.getId() : null;
      deleteOnTearDown(v);
    }
    commitTransaction();
    return voteId;
  }

  /**
   * Return a debug string of the given data.
   * 
   * @param pData target
   * @return the result of JcmsUtil.dataToString for the data
   */
  public static String dataToDebugString(Data pData) {
    return JcmsUtil.dataToString(pData);
  }

  /**
   * Configure the root logger appender if no appender was defined. Return the given/created root logger.
   */
  public static Logger setupRootLogger() {
    // Uses log4j's default console configuration, and only when the root logger reports no
    // appender.
    final Logger rootLogger = Logger.getRootLogger();
    if (!Util.hasAppenderDefined(rootLogger)) {
      BasicConfigurator.configure();
    }
    return rootLogger;
  }

  /**
   * Configure the root logger appender if no appender was defined. Set the logger level to pLevel. Return the given/created root logger.
   */
  public static Logger setupRootLogger(Level pLevel) {
    Logger rootLogger = setupRootLogger();
    // The previous root level is not kept. Callers that need to undo the change read it first and
    // pass it to restoreRootLogger.
    rootLogger.setLevel(pLevel);
    return rootLogger;
  }

  /**
   * Restore the given/root logger logging level if pLevel is not null.
   */
  public static void restoreRootLogger(Logger pRootLogger, Level pLevel) {
    // A null logger or a null level leaves everything unchanged.
    if (pRootLogger != null && pLevel != null) {
      pRootLogger.setLevel(pLevel);
    }
  }

  /**
   * Update the email of a Member inside a transaction.
   */
  public static void updateMemberEmailTransaction(String pMemberToUpdate, String pAuthor, String pNewEmail) {
    beginTransaction();
    // The consumer applies the new email to the update instance inside checkAndUpdate. The member
    // found for pAuthor performs the update, and its status must pass.
    Consumer<Member> updateMember = (m) -> { m.setEmail(pNewEmail); };
    checkAndUpdate(channel.getMember(pMemberToUpdate), updateMember, channel.getMember(pAuthor));
    commitTransaction();
  }

  /**
   * Add the given Member to the given Group inside a transaction.
   */
  public static void addMemberInGroupTx(Group pGroupToAddMemberTo, String pMemberToAddId) {
    beginTransaction();
    Consumer<Member> c = (m) -> {
      m.addGroup(pGroupToAddMemberTo);
    };
    checkAndUpdate(channel.getMember(pMemberToAddId), c, channel.getDefaultAdmin());
    commitTransaction();
  }

  public static void removeMemberFromGroupTx(Group pGroupToRemoveMemberFrom, String pMemberToRemoveId) {
    beginTransaction();
    Consumer<Member> c = (m) -> {
      m.removeGroup(pGroupToRemoveMemberFrom);
    };
    checkAndUpdate(channel.getMember(pMemberToRemoveId), c, channel.getDefaultAdmin());
    commitTransaction();
  }

  /**
   * Automatically calls the performCreate method on the given pData using the data author.
   * 
   * @see #checkAndCreate(Data, Consumer, Member)
   */
  public static <T extends Data> String checkAndCreate(T pData, Consumer<T> pDataConsumer) {
    // The creator is the data's own author, which is null when none was set.
    Objects.requireNonNull(pData);
    return checkAndCreate(pData, pDataConsumer, pData.getAuthor());
  }

  /**
   * Automatically calls the performCreate method on the given pData using the pCreateAuthor parameter.
   */
  public static <T extends Data> String checkAndCreate(T pData, Consumer<T> pDataConsumer, Member pCreateAuthor) {
    Objects.requireNonNull(pData);

    try {
      // TODO-JUNIT: it would be better to delegate logging to JcmsUtil
      String name = pData.getClass().getSimpleName();
      // An NDC entry such as "[create.Group]" prefixes every log line of this creation and is
      // popped in finally.
      NDC.push(MessageFormat.format("[create.{0}]", name));
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("checkAndCreate: start create a {0} by {1}: dataName: \"{2}\"", name, dataToDebugString(pCreateAuthor), pData.getDataName(channel.getLanguage())));
      }
      if (pDataConsumer != null) {
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("checkAndCreate: customizing create with Consumer: {0} of class type: {1}", pDataConsumer, pDataConsumer.getClass()));
        }
        // The consumer edits the data itself before creation, so its changes are part of what gets
        // checked.
        pDataConsumer.accept(pData);
      }

      // A failed status fails the test before registration, so data that was never created is not
      // queued for deletion. On success the data is registered for tear-down deletion.
      Assert.assertStatusOK(pData.checkAndPerformCreate(pCreateAuthor));
      deleteOnTearDown(pData);
      // TODO-JUNIT: dataToStrng is heavy too load and move to logging
      logger.info(MessageFormat.format("checkAndCreate: create data done: {0}", JcmsUtil.dataToString(pData)));
      
    } finally {
      NDC.pop();
    }

    return pData.getId();
  }

  /**
   * Automatically calls {@link #checkAndUpdate(Data, Consumer, Member)} using the given data as target and author. If no author can be
   * determined, specify one
   * 
   * @see #checkAndUpdate(Data, Consumer, Member)
   */
  public static <T extends Data> void checkAndUpdate(final T pData) {
    checkAndUpdate(pData, null);
  }

  /**
   * Automatically calls {@link #checkAndUpdate(Data, Consumer, Member)} using the given data as target and author. If no author can be
   * determined, specify one.
   * 
   * @see #checkAndUpdate(Data, Consumer, Member)
   */
  public static <T extends Data> void checkAndUpdate(T pData, Consumer<T> pDataConsumer) {
   Objects.requireNonNull(pData); 
   // Falls back to the default administrator as updater when the data has no author.
   checkAndUpdate(pData, pDataConsumer, (pData.getAuthor() != null) ? pData.getAuthor() : channel.getDefaultAdmin());
  }

  /**
   * Automatically calls performUpdate method on the update instance of pData using the given pUpdateAuthor.
   */
  public static <T extends Data> void checkAndUpdate(T pData, Consumer<T> pDataConsumer, Member pUpdateAuthor) {
    Objects.requireNonNull(pData);
    // TODO-JUNIT if data does not exist, perform an create from this data copy

    try {
      NDC.push(MessageFormat.format("[update.{0}]", pData.getId()));
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("checkAndUpdate: start update of {0} by {1}", dataToDebugString(pData), dataToDebugString(pUpdateAuthor)));
      }

      // The consumer receives the update instance, not pData, through an unchecked cast to T.
      // pData is used only for logging afterwards.
      final Data update = pData.getUpdateInstance();

      if (pDataConsumer != null) {
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("checkAndUpdate: customizing update with Consumer: {0} of class type: {1}", pDataConsumer, pDataConsumer.getClass()));
        }
        pDataConsumer.accept((T) update);
      }

      // The update must pass its check, or the test fails.
      Assert.assertStatusOK(update.checkAndPerformUpdate(pUpdateAuthor));

      // TODO-JUNIT: dataToStrng is heavy too load and move to logging
      logger.info(MessageFormat.format("checkAndUpdate: update data done: {0}", JcmsUtil.dataToString(pData)));

    } finally {
      NDC.pop();
    }
  }

  /**
   * Execute the pDataConsumer with checkAndUpdate in a transaction, using the data author or the default admin.
   * There should be no other transaction logic inside this transaction scope.
   * You should not call other {@link #checkAndUpdateTx} inside this method.
   * @see #checkAndUpdate(Data, Consumer, Member)
   */
  public static <T extends Data> void checkAndUpdateTx(String pDataId, Consumer<T> pDataConsumer) {
    Objects.requireNonNull(pDataId);

    beginTransaction();

    // The data is loaded inside the transaction. An unknown id gives null, and the author lookup
    // then throws NullPointerException.
    final T data = (T) channel.getData(pDataId);
    final Member author = data.getAuthor() != null ? data.getAuthor() : channel.getDefaultAdmin();
    checkAndUpdate(data, pDataConsumer, author);
    
    commitTransaction();
  }
  
  /**
   * Execute the pDataConsumer with checkAndUpdate using the given pUpdateAuthors.
   * There should be no other transaction logic inside this transaction scope.
   * You should not call other {@link #checkAndUpdateTx} inside this method.
   * @see #checkAndUpdate(Data, Consumer, Member)
   */
  public static <T extends Data> void checkAndUpdateTx(String pDataId, Consumer<T> pDataConsumer, String pUpdateAuthors) {
    Objects.requireNonNull(pDataId);

    beginTransaction();

    final T data = (T) channel.getData(pDataId);
    // The updater is the member found for pUpdateAuthors, whatever the data's own author is.
    checkAndUpdate(data, pDataConsumer, channel.getMember(pUpdateAuthors));

    commitTransaction();
  }

  /**
   * Automatically calls the performDelete method on the given pData target using the given pDeleteAuthor.
   */
  public static void checkAndDelete(Data pData, Member pDeleteAuthor) {
    Objects.requireNonNull(pData);
    
    // The debug string is built before the deletion, so log messages still describe the data once
    // it is gone.
    final String debugId = JcmsUtil.dataToString(pData);
    final String errorMsg = MessageFormat.format("checkAndDelete: an exception occured on {0}", debugId);
    
    try {
      NDC.push(MessageFormat.format("[delete.{0}]", pData.getId()));
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("checkAndDelete: start delete of {0} by {1}", debugId, JcmsUtil.dataToString(pDeleteAuthor)));
      }

      Assert.assertStatusOK(pData.checkAndPerformDelete(pDeleteAuthor));

      logger.info(MessageFormat.format("checkAndDelete: delete data done: {0}", debugId));
    } catch (Exception e) {
      // Only exceptions are logged and rethrown here. A failed status raises an AssertionError,
      // which is an Error, so it passes through without this warning; the NDC entry is popped in
      // both cases.
      logger.warn(MessageFormat.format("{0}: {1}", errorMsg, e.getMessage()), e);
      throw e;
    } finally {
      NDC.pop();
    }
  }

  /**
   *  Execute the performDelete method on the given data using its author (or the default admin) in a transaction.
   *   @see #checkAndDelete(Data, Member)
   */
  public static void checkAndDeleteTx(String pDataId) {
    Objects.requireNonNull(pDataId);

    beginTransaction();
    Data data = channel.getData(pDataId);
    // Same fallback as checkAndUpdateTx: the data's author, or the default administrator when
    // there is none.
    final Member author = data.getAuthor() != null ? data.getAuthor() : channel.getDefaultAdmin();
    checkAndDelete(data, author);
    commitTransaction();
  }
  
  /**
   * Execute the performDelete method on the given data using the given pDeleteAuthor in a transaction
   * 
   * @see #checkAndDeleteTx(String)
   */
  public static void checkAndDeleteTx(String pDataId, String pDeleteAuthor) {
    Objects.requireNonNull(pDataId);

    beginTransaction();
    checkAndDelete(channel.getData(pDataId), channel.getMember(pDeleteAuthor));
    commitTransaction();
  }


  public static <T> HashSet<T> asSet(T... pObjArray) {
    HashSet<T> refSet = Util.getHashSet(pObjArray);
    // A null result from Util.getHashSet is replaced by a new empty set, so callers always receive
    // a set.
    refSet = refSet == null ? new HashSet<>() : refSet;
    return refSet;
  }

  /**
   * Asserts that two {@link Data}s are equals to each other. This method does the assertion by comparing
   * the Data ids.
   * @see JcmsUtil#isSameId(Data, Data)
   */
  public static void assertSameData(Data pObj1, Data pObj2) {
    assertSameData(null, pObj1, pObj2);
  }
  
  /**
   * Asserts that two {@link Data}s are equals to each other. This method does the assertion by comparing
   * the Data ids.
   * @see JcmsUtil#isSameId(Data, Data)
   */
  public static void assertSameData(String pMessage, Data pObj1, Data pObj2) {
    assertSameData(pMessage, true, pObj1, pObj2);
  }

  /**
   * Asserts that two {@link Data}s are not equals to each other. This method does the assertion by comparing
   * the Data ids.
   * @see JcmsUtil#isSameId(Data, Data)
   */
  public static void assertNotSameData(Data pObj1, Data pObj2) {
    assertNotSameData(null, pObj1, pObj2);
  }

  /**
   * Asserts that two {@link Data}s are not equals to each other. This method does the assertion by comparing
   * the Data ids.
   * Ids of the compared data should be both null or different.
   * @see JcmsUtil#isSameId(Data, Data)
   */
  public static void assertNotSameData(String pMessage, Data pObj1, Data pObj2) {
    assertSameData(pMessage, false, pObj1, pObj2);
  }

  /**
   * Asserts that two {@link Data}s are equals to each other. This method does the assertion by comparing
   * the Data ids. If <code>pExpectsSame</code> is false the assertion should fail.
   * @see JcmsUtil#isSameId(Data, Data)
   */
  public static void assertSameData(String pMessage, boolean pExpectsSame, Data pObj1, Data pObj2) {
    // The message starts with pMessage and a newline when one is given, followed by the string
    // forms of both data.
    final String message = MessageFormat.format("{0}assertSameData: Expected: {1}, was: {2}", (Util.notEmpty(pMessage) ? pMessage + "\n" : ""), JcmsUtil.dataToString(pObj1), JcmsUtil.dataToString(pObj2));
    // if both obj data are null -> OK => same instance
    // if they are not null compare data ids
    final boolean same = (pObj1 == null && pObj2 == null) ||  JcmsUtil.isSameId(pObj1, pObj2);
    // warn if the test assertion will fail, for better debugging
    if ((pExpectsSame && !same || (!pExpectsSame && same))) {
      logger.warn("Assertion error: " + message);
    }
    if (pExpectsSame) {
      // The verdict itself comes from assertEquals or assertNotEquals, which compare the two
      // objects with equals.
      assertEquals(message, pObj1, pObj2);
    } else {
      assertNotEquals(message, pObj1, pObj2);
    }
  }
}
