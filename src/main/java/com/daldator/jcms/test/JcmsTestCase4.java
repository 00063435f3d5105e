package com.daldator.jcms.test;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.workspace.Workspace;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.junit.After;
import org.junit.AssumptionViolatedException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;

/**
 * <p>
 * Base Class to run a JUnit 4 based test case. It is highly based on {@link JcmsTestCase}
 * </p>
 * 
 * <p>
 * Annotated methods
 * <ul>
 * <li><code>@Before</code> {@link #setUpJcmsTestCase()} is called before each test.
 * <li><code>@After</code> {@link #tearDownJcmsTestCase()} is called after each test.
 * </ul>
 * </p>
 */
public abstract class JcmsTestCase4 implements JcmsConstants {
  
  /**
   * Shared by all subclasses; messages log under this class's name, not the test class.
   */
  private static Logger LOGGER = Logger.getLogger(JcmsTestCase4.class);
    
  /**
   * Copied once at class initialization from the bootstrapper. Later reassignment there is not
   * seen here.
   */
  protected static Channel   channel          = JcmsTestCaseBootstrapper.channel;
  protected static Member    admin            = JcmsTestCaseBootstrapper.admin;
  protected static Workspace defaultWorkspace = JcmsTestCaseBootstrapper.defaultWorkspace;
  protected static Group     defaultGroup     = JcmsTestCaseBootstrapper.defaultGroup;

  
  // **********************************************
  // *** Public Rule
  // **********************************************
  
  /**
   * This TestWatcher logs the start and the outcome of each test.  
   */
  @Rule
  public TestWatcher watchman= new TestWatcher() {

    @Override
    protected void starting(Description description) {
      // Pushes Class.method onto the NDC, so every log line during the test carries that tag. It
      // must stay paired with the pop in finished.
      NDC.push("[" + description.getTestClass().getSimpleName() + "." + description.getMethodName() + "]");
      LOGGER.info("Test Starting : " + description.getClassName() + "." + description.getMethodName() + "...");
    }
    
    
    @Override
    protected void skipped(AssumptionViolatedException e, Description description) {
      // The outcome lines carry no test name themselves; they rely on the NDC tag pushed in
      // starting.
      LOGGER.info("Test SKIPPED.");
    }
    
    
    @Override
    protected void failed(Throwable e, Description description) {
      LOGGER.info("Test FAILED.");
    }

    @Override
    protected void succeeded(Description description) {
      LOGGER.info("Test SUCCEEDED.");
    }

    @Override
    protected void finished(Description description) {
      LOGGER.debug("Test finished.");
      // JUnit calls finished after success, failure or skip, so this pop keeps the NDC stack
      // balanced across tests.
      NDC.pop();
    }
  };

  
  // **********************************************
  // *** setUp & tearDown
  // **********************************************
  
  @Before
  public final void setUpJcmsTestCase() throws Exception {
    // Final so subclasses cannot override it and skip the bootstrap. Their own @Before methods run
    // after this one.
    JcmsTestCaseBootstrapper.onSetUp();
  }

  @After
  public final void tearDownJcmsTestCase() throws Exception {
    // Final for the same reason. Subclass @After methods run before this one.
    JcmsTestCaseBootstrapper.onTearDown();
  }
  
  // **********************************************
  // *** Protected JCMS Utility Methods
  // **********************************************
  
  

  protected static void beginTransaction() {
    // Static, unlike in JcmsTestCase, so these helpers can also be used from static methods such
    // as class-level setup.
    JcmsTestCaseUtil.beginTransaction();
  }

  protected static void commitTransaction() {
    JcmsTestCaseUtil.commitTransaction();
  }
  
  protected static void deleteAllAlerts() {
    JcmsTestCaseUtil.deleteAllAlerts();
  }
  
  protected static void deleteAll(Class<? extends DBData> clazz) {
    JcmsTestCaseUtil.deleteAll(clazz);
  }
  
  protected static void deleteAllAlerts(Member member) {
    JcmsTestCaseUtil.deleteAllAlerts(member);
  }
  
  /**
   * Return a file from the test resources of the current test class.
   */
  protected File getResourceFile(final String filename) {
    // Resolved against the runtime subclass, as in JcmsTestCase.
    return JcmsTestCaseUtil.getResourceFile(this.getClass(), filename);
  }
  

}
