package com.daldator.jcms.test;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelInitServlet;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.servlet.FriendlyURLFilter;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.hibernate.exception.GenericJDBCException;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Bootstrap and initialize the Channel and servlet filter for Integration tests of jcms.
 */
@SuppressWarnings("deprecation")
abstract class JcmsTestCaseBootstrapper implements JcmsConstants {
  private static final Logger logger = Logger.getLogger(JcmsTestCaseBootstrapper.class.getName());

  static ServletContext      context;
  static FriendlyURLFilter   friendlyURLFilter;
  static Channel             channel;
  static String[]            langs;

  // default data
  static Member              admin;
  static Workspace           defaultWorkspace;
  static Group               defaultGroup;

  static {
    if (!Util.hasAppenderDefined(Logger.getRootLogger())) {
      BasicConfigurator.configure();
    }

    /* Start JUnit tests before TestCaseFor tests in order to simplify debugging process */
    initBeforeStartupTests();

    /* Initialize servlet context in order to make Channel bootstrapping */
    initServletContext();
    // The order is required: the filter is configured with the context built just before, the
    // channel resolves all of its files through that context, and the default data is read from
    // the started channel.
    initServletFilter();

    /* Bootstrap Channel */
    initChannel();

    /* Retrieve default data */
    initDefaultData();
  }

  /**
   * Runs TagLibTest first when it is on the classpath. A failing run throws from the static
   * initializer, so this class cannot load and no test that depends on it starts.
   */
  private static void initBeforeStartupTests() {
    Class testClass = null;
    try {
      testClass = Class.forName("com.daldator.jcms.taglib.TagLibTest");
    } catch (ClassNotFoundException e) {
      // test class not found -> hasn't TestCase available in tested configuration
      // Skip taglib tests
    }
    if (testClass != null) {
      Result result = JUnitCore.runClasses(testClass);
      if (!result.wasSuccessful()) {
        throw new RuntimeException("TagLibTest failure !" + result);
      }
    }
  }

  private static void initServletContext() {
    try {
      // Retrieve JCMS root directory
      URI uri = new URI(JcmsTestCaseBootstrapper.class.getClassLoader().getResource("hibernate.cfg.xml").toString());
      // Climbs three levels from hibernate.cfg.xml to the web application root: a resource at
      // <root>/WEB-INF/classes/hibernate.cfg.xml gives <root>. Only URISyntaxException is caught,
      // so if the resource is missing, getResource returns null and class initialization fails
      // here.
      String path = new File(uri.getPath()).getParentFile().getParentFile().getParentFile().getAbsolutePath();
      logger.info("realPath: " + path);
      context = new MockServletContext(path);
    } catch (URISyntaxException e) {
      // this should not happen because hibernate.cfg.xml exists in tested jcms configuration
      logger.warn("Cannot get resource hibernate.cfg.xml", e);
    }
  }

  private static void initServletFilter() {
    friendlyURLFilter = new FriendlyURLFilter();
    friendlyURLFilter.init(new MockFilterConfig(context, "FriendlyURLFilter", null));
  }

  private static void initChannel() {
    try {
      String storeFilePath = copyFileForUnitTest("WEB-INF/data/store.xml");
      String customFilePath = copyFileForUnitTest("WEB-INF/data/custom.prop");
      // The junit properties are appended to the .junit copy and never to custom.prop itself, so
      // this call must come after the copy is made.
      appendProperties("WEB-INF/data/junit.prop", customFilePath);

      // This property can be used to change behavior during JUnit tests
      System.setProperty("daldator.junit", "true");

      // Remove old lucene content
      IOUtil.deepDelete(new File(context.getRealPath("WEB-INF/data/lucene-junit/")));

      logger.info("Starting Channel from new ChannelInitServlet...");
      (new ChannelInitServlet()).init(context, storeFilePath, null, customFilePath);
      channel = Channel.getChannel();
      langs = channel.getLanguageList().toArray(new String[channel.getLanguageList().size()]);
    }
    catch (Exception e) {
      // Failures are logged and the property update below still runs. If the failure came
      // before getChannel was called, there is no channel, so the failure is rethrown.
      logger.warn("An exception occurs while initializing the channel", e);
      if (channel == null) {
        throw new RuntimeException("An exception occurs while initializing the channel", e);
      }
    }
    // These are applied after startup, so the follower and alert features are off for every test.
    JProperties props = new JProperties();
    props.put("publicationfollower.pub-following.enabled", "false");
    props.put("alert.name.security.profile-email-modified.enabled", "false");
    props.put("alert.name.security.profile-login-modified.enabled", "false");
    channel.updateAndSaveProperties(props);
  }
  
  /**
   * Append a property file to another one
   * @param fromProp prop file to append
   * @param toProp prop file to append to
   */
  private static void appendProperties(String fromProp, String toProp ) {
    File from = new File(context.getRealPath(fromProp));
    File to = new File(context.getRealPath(toProp));
    // When there is no junit.prop, the copy is left unchanged.
    if (!from.exists()) {
      return;
     }
    FileInputStream in = null;
    FileOutputStream out = null;
    try {
      in = new FileInputStream(from);
      out = new FileOutputStream(to, true);
      // The leading newline keeps the first appended line from joining the target's last line when
      // that file does not end with a newline.
      out.write("\n".getBytes());
      IOUtils.copy(in, out); 
    } catch (Exception e) {
      // If this fails, the channel starts from the copy without the junit properties.
      logger.warn("Could not append content of file '" + fromProp + "' to file '" + toProp + "'");
    }
    finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
    }
  }

  
  /**
   * For Unit Tests, the channel is expected to be started from initial configuration state.
   * <p>
   * Therefore we have to make sure that file custom.prop and store.xml remain unchanged. To ensure that they are not
   * overwritten, we write backup copies of these files with new names custom.prop.junit and store.xml.junit.
   * <p>
   * Format of existing files:
   * <ul>
   * <li>If a file custom.prop.release (resp. store.xml.release) exists, it is copied in custom.prop.junit (resp. store.xml.junit)
   * <li>Otherwise, custom.prop (resp. store.xml) is copied in custom.prop.junit (resp. store.xml.junit).
   * </ul>
   * @param file : a path valid in the context
   * @return the name of the cloned file : file + ".junit"
   */
  private static String copyFileForUnitTest(String file) throws IOException {

    //1. Ensure that we have a physical file to copy
    File from = new File(context.getRealPath(file + ".release"));
    // A .release file takes precedence over the working file. Either source is only read and never
    // modified.
    if (!from.exists()) {
      //If not, revert to the original file
      from = new File(context.getRealPath(file));
    }

    //2. Ensure that the physical file is physically copied
    String fileName = file + ".junit";
    File to = new File(context.getRealPath(fileName));
    // The copy is removed when the JVM exits normally.
    to.deleteOnExit();
    IOUtil.copyFile(from, to);
    logger.info("Using '" + to + "' (copied from '" + from + "')");
    
    // The returned path is relative to the context, and appendProperties resolves it with
    // getRealPath.
    return fileName;
  }

  /**
   * This must run after initChannel. The values are read once and shared by all tests.
   */
  private static void initDefaultData() {
    admin = channel.getDefaultAdmin();
    defaultWorkspace = channel.getDefaultWorkspace();
    defaultGroup = channel.getDefaultGroup();
  }

  @SuppressWarnings("unchecked")
  static void onSetUp() throws Exception {
    //Reset command delete
    JcmsTestCaseUtil.setUpAutomaticDelete();

    //Reset properties
    JcmsTestCaseUtil.setUpProperties();

    //Prepare forgotten data check
    JcmsTestCaseUtil.setUpForgottenDataCheck();
  }

  @SuppressWarnings("unchecked")
  protected static void onTearDown() throws Exception {
    try {
    //Commit the transaction in order to make automatic delete work in all cases
    JcmsTestCaseUtil.commitTransaction();

    //Clean up properties
    JcmsTestCaseUtil.tearDownProperties();

    //Run automatic delete
    JcmsTestCaseUtil.tearDownAutomaticDelete();

    JcmsTestCaseUtil.tearDownCurrentServlet();

    HibernateUtil.clearCache();

    //Ensure that no object remains
    JcmsTestCaseUtil.tearDownForgottenDataCheck();
    } finally {

    // Close Hibernate Session
    try {
      HibernateUtil.closeSession();
    }
    catch (GenericJDBCException e) {
      // Pool data is logged for diagnosis, then the exception is rethrown so the teardown still
      // fails.
      JcmsTestCaseUtil.logC3P0Data();
      throw e;
    }
    }
  }

}
