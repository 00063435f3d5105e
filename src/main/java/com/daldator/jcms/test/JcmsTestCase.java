/*
 * A JUnit 3 base class whose tests share the fixtures built by JcmsTestCaseBootstrapper. The
 * channel, languages, admin member, default workspace and group are copied into static fields when
 * this class is initialized. Each test's setUp and tearDown call the bootstrapper's onSetUp and
 * onTearDown hooks. Everything else is thin instance forwarding, so subclasses can call assertions
 * on Assert and helpers on JcmsTestCaseUtil without a class prefix. A subclass that overrides
 * setUp or tearDown must call the super method, or the bootstrapper hooks do not run for that
 * test.
 */
package com.daldator.jcms.test;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.RightInfo;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.servlet.FriendlyURLFilter;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jdring.AlarmManager;
import com.daldator.util.JProperties;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import junit.framework.TestCase;

/**
 * catch all test utility in test directory are referenced here
 */
public abstract class JcmsTestCase extends TestCase implements JcmsConstants {

  /**
   * Private copy of the bootstrapper's servlet context, taken once at class initialization;
   * subclasses reach it only through getMockServletContext.
   */
  private static ServletContext       context            = JcmsTestCaseBootstrapper.context;

  /**
   * These static fields copy the bootstrapper's references when this class is initialized. A later
   * reassignment of a bootstrapper field is not seen here, and reassigning one here does not
   * change the bootstrapper.
   */
  protected static FriendlyURLFilter  friendlyURLFilter  = JcmsTestCaseBootstrapper.friendlyURLFilter;
  protected static Channel            channel            = JcmsTestCaseBootstrapper.channel;
  protected static String[]           langs              = JcmsTestCaseBootstrapper.langs;
  protected static Member             admin              = JcmsTestCaseBootstrapper.admin;
  protected static Workspace          defaultWorkspace   = JcmsTestCaseBootstrapper.defaultWorkspace;
  protected static Group              defaultGroup       = JcmsTestCaseBootstrapper.defaultGroup;
  
  /**
   * Same one-time copy as the fixtures above, read from JcmsTestCaseUtil instead of the
   * bootstrapper.
   */
  protected static String A_VERY_LONG_TEXT = JcmsTestCaseUtil.A_VERY_LONG_TEXT;

  // **********************************************
  // *** setUp & tearDown
  // **********************************************

  @Override
  protected void setUp() throws Exception {
    // Runs before each test method; JcmsTestCase4 calls the same hook from its @Before method, so
    // both base classes prepare a test the same way.
    JcmsTestCaseBootstrapper.onSetUp();
  }

  @Override
  protected void tearDown() throws Exception {
    // Runs after each test method, also when the test failed, since TestCase.runBare calls
    // tearDown in a finally block; JcmsTestCase4 calls the same hook from its @After method.
    JcmsTestCaseBootstrapper.onTearDown();
  }

  // **********************************************
  // *** JCMS Mocks
  // **********************************************

  protected ServletContext getMockServletContext() {
    // Returns the context captured at class initialization, so every call and every test gets the
    // same object rather than a new mock.
    return context;
  }

  protected HttpSession getMockHttpSession() {
    // Each mock getter below only forwards to JcmsTestCaseUtil; whether a call returns a new or a
    // shared mock is decided there.
    return JcmsTestCaseUtil.getMockHttpSession();
  }

  protected HttpServletRequest getMockHttpServletRequest() {
    return JcmsTestCaseUtil.getMockHttpServletRequest();
  }

  /**
   * Passes a session the test already holds, for example one from getMockHttpSession, on to
   * JcmsTestCaseUtil together with the request it builds.
   */
  protected HttpServletRequest getMockHttpServletRequest(final HttpSession session) {
    return JcmsTestCaseUtil.getMockHttpServletRequest(session);
  }

  protected HttpServletResponse getMockHttpServletResponse() {
    return JcmsTestCaseUtil.getMockHttpServletResponse();
  }

  protected HttpServletResponse getMockHttpServletResponse(final HttpSession session) {
    return JcmsTestCaseUtil.getMockHttpServletResponse(session);
  }

  protected JcmsJspContext getMockJcmsJspContext() {
    return JcmsTestCaseUtil.getMockJcmsJspContext();
  }

  /**
   * Takes a request, so a test can have the context built around a request it configured itself.
   */
  protected JcmsJspContext getMockJcmsJspContext(final HttpServletRequest request) {
    return JcmsTestCaseUtil.getMockJcmsJspContext(request);
  }

  // **********************************************
  // *** Assert Methods
  // **********************************************

  protected void assertStatusOK(ControllerStatus status) {
    // The assertion wrappers from here down are instance methods that pass their arguments
    // unchanged and in the same order to the matching Assert method; they add no check of their
    // own.
    Assert.assertStatusOK(status);
  }

  protected void assertStatusForbidden(ControllerStatus status) {
    Assert.assertStatusForbidden(status);
  }
  
  protected void assertStatusHasFailed(ControllerStatus status) {
    Assert.assertStatusHasFailed(status);
  }
  
  protected void assertStatusHasFailed(String message, ControllerStatus status) {
    Assert.assertStatusHasFailed(message, status);
  }

  /**
   * The read-right assertions come in pairs: the "Cannot" forms also take a RightInfo.Explanation
   * for the expected reason, which Assert receives as given.
   */
  protected void assertCanBeReadBy(Publication pub, Member m) {
    Assert.assertCanBeReadBy(pub, m);
  }

  protected void assertCannotBeReadBy(Publication pub, Member m, RightInfo.Explanation reason) {
    Assert.assertCannotBeReadBy(pub, m, reason);
  }

  protected void assertCanBeReadBy(Publication pub, Member m, boolean checkDocuments) {
    Assert.assertCanBeReadBy(pub, m, checkDocuments);
  }
  
  protected void assertCannotBeReadBy(Publication pub, Member m, boolean checkDocuments, RightInfo.Explanation reason) {
    Assert.assertCannotBeReadBy(pub, m, checkDocuments, reason);
  }

  /**
   * Deprecated overload that works on a Group rather than a Member; its "Cannot" counterpart below
   * is not deprecated.
   */
  @Deprecated
  protected void assertCanBeReadBy(Publication pub, Group g) {
    Assert.assertCanBeReadBy(pub, g);
  }
  
  protected void assertCannotBeReadBy(Publication pub, Group g, RightInfo.Explanation reason) {
    Assert.assertCannotBeReadBy(pub, g, reason);
  }

  protected void assertCanUpdateOther(Member m, Data data) {
    Assert.assertCanUpdateOther(m, data);
  }
  
  protected void assertCannotUpdateOther(Member m, Data data, RightInfo.Explanation reason) {
    Assert.assertCannotUpdateOther(m, data, reason);
  }

  protected void assertCanDeleteOther(Member m, Data data) {
    Assert.assertCanDeleteOther(m, data);
  }
  
  protected void assertCannotDeleteOther(Member m, Data data, RightInfo.Explanation reason) {
    Assert.assertCannotDeleteOther(m, data, reason);
  }

  protected void assertCanWorkOn(Member m, Publication pub) {
    Assert.assertCanWorkOn(m, pub);
  }
  
  protected void assertCannotWorkOn(Member m, Publication pub, RightInfo.Explanation reason) {
    Assert.assertCannotWorkOn(m, pub, reason);
  }

  /**
   * The comparator assertions take the comparator first and then the two objects, in the order
   * they are handed to Assert.
   */
  protected <T> void assertCmpGreater(Comparator<T> cmp, T obj1, T obj2) {
    Assert.assertCmpGreater(cmp, obj1, obj2);
  }

  protected <T> void assertCmpLower(Comparator<T> cmp, T obj1, T obj2) {
    Assert.assertCmpLower(cmp, obj1, obj2);
  }

  protected <T> void assertCmpEquals(Comparator<T> cmp, T obj1, T obj2) {
    Assert.assertCmpEquals(cmp, obj1, obj2);
  }

  protected <T> void assertCmpOpposite(Comparator<T> cmp, T obj1, T obj2) {
    Assert.assertCmpOpposite(cmp, obj1, obj2);
  }

  /**
   * Takes two comparators and the one pair of objects to be compared with both of them.
   */
  protected <T> void assertCmpSame(Comparator<T> cmp1, Comparator<T> cmp2, T obj1, T obj2) {
    Assert.assertCmpSame(cmp1, cmp2, obj1, obj2);
  }

  /**
   * Overloads exist for arrays, collections, sets, lists, maps and dates, and Java picks one at
   * compile time from the static argument types. For example, a List declared as Collection
   * reaches the Collection overload, not the List one.
   */
  protected void assertSameContent(Object[] arr1, Object[] arr2) {
    Assert.assertSameContent(arr1, arr2);
  }
  
  protected void assertSameContent(String msg, Object[] arr1, Object[] arr2) {
    Assert.assertSameContent(msg, arr1, arr2);
  }

  protected void assertNotSameContent(Object[] arr1, Object[] arr2) {
    Assert.assertNotSameContent(arr1, arr2);
  }
  
  protected void assertNotSameContent(String msg, Object[] arr1, Object[] arr2) {
    Assert.assertNotSameContent(msg, arr1, arr2);
  }

  protected void assertSameContent(Collection<?> c1, Collection<?> c2) {
    Assert.assertSameContent(c1, c2);
  }
  
  protected void assertSameContent(String msg, Collection<?> c1, Collection<?> c2) {
    Assert.assertSameContent(msg, c1, c2);
  }

  protected void assertNotSameContent(String msg, Collection<?> c1, Collection<?> c2) {
    Assert.assertNotSameContent(msg, c1, c2);
  }
  
  protected void assertSameContent(Set<?> s1, Set<?> s2) {
    Assert.assertSameContent(s1, s2);
  }
  
  protected void assertNotSameContent(Set<?> s1, Set<?> s2) {
    Assert.assertNotSameContent(s1, s2);
  }

  protected void assertNotSameContent(String msg, Set<?> s1, Set<?> s2) {
    Assert.assertNotSameContent(msg, s1, s2);
  }
  
  /**
   * Dedicated overloads for sets and lists of Date sit beside the generic set and list forms.
   */
  protected void assertSameDateSet(Set<Date> s1, Set<Date> s2) {
    Assert.assertSameDateSet(s1, s2);
  }

  protected void assertSameContent(List<?> l1, List<?> l2) {
    Assert.assertSameContent(l1, l2);
  }
  
  protected void assertSameContent(String msg, List<?> l1, List<?> l2) {
    Assert.assertSameContent(msg, l1, l2);
  }

  protected void assertSameDateList(List<Date> l1, List<Date> l2) {
    Assert.assertSameDateList(l1, l2);
  }
  
  protected void assertNotSameContent(List<?> l1, List<?> l2) {
    Assert.assertNotSameContent(l1, l2);
  }

  protected void assertNotSameContent(String msg, List<?> l1, List<?> l2) {
    Assert.assertNotSameContent(msg, l1, l2);
  }

  protected void assertSameContent(Map<?, ?> m1, Map<?, ?> m2) {
    Assert.assertSameContent(m1, m2);
  }
  
  protected void assertSameContent(String msg, Map<?, ?> m1, Map<?, ?> m2) {
    Assert.assertSameContent(msg, m1, m2);
  }
  
  protected void assertNotSameContent(Map<?, ?> m1, Map<?, ?> m2) {
    Assert.assertNotSameContent(m1, m2);
  }
  
  protected void assertNotSameContent(String msg, Map<?, ?> m1, Map<?, ?> m2) {
    Assert.assertNotSameContent(msg, m1, m2);
  }

  protected void assertSameContent(Date d1, Date d2) {
    Assert.assertSameContent(d1, d2);
  }
  
  protected void assertSameContent(String msg, Date d1, Date d2) {
    Assert.assertSameContent(msg, d1, d2);
  }
  
  protected void assertNotSameContent(Date d1, Date d2) {
    Assert.assertNotSameContent(d1, d2);
  }
  
  protected void assertNotSameContent(String msg, Date d1, Date d2) {
    Assert.assertNotSameContent(msg, d1, d2);
  }

  /**
   * Takes any Object, so which kinds of value count as empty is decided by Assert, not here.
   */
  protected void assertIsEmpty(Object o) {
    Assert.assertIsEmpty(o);
  }
  
  protected void assertIsEmpty(String msg, Object o) {
    Assert.assertIsEmpty(msg, o);
  }

  protected void assertNotEmpty(Object o) {
    Assert.assertNotEmpty(o);
  }  
  
  protected void assertNotEmpty(String msg, Object o) {
    Assert.assertNotEmpty(msg, o);
  }
  
  /**
   * The include flag travels to Assert unchanged together with both bounds.
   */
  protected void assertRange(long value, long min, long max, boolean include) {
    Assert.assertRange(value, min, max, include);
  }
  
  protected void assertDateRange(Date date, Date min, Date max) {
    Assert.assertDateRange(date, min, max);
  }
  
  protected void assertDateRangeStrict(Date date, Date min, Date max) {
    Assert.assertDateRangeStrict(date, min, max);
  }
  
  /**
   * Unlike the other wrappers this one is public and static, so it can be called from static code
   * or from classes that do not extend JcmsTestCase; usleep and fail are passed through unchanged.
   */
  public static void assertObjectIsGarbageCollected(final WeakReference<? extends Object> wr, 
                                                    long usleep, final boolean fail) {
    Assert.assertObjectIsGarbageCollected(wr, usleep, fail);
  }
  
  protected void assertAlert(Alert alertRef, Alert alert) {
    Assert.assertAlert(alertRef, alert);
  }

  /**
   * Varargs: the classes reach Assert as one Class array, which is empty when none are given.
   */
  protected void assertTypesEnabled(Workspace ws, Class<?>... clazz) {
    Assert.assertTypesEnabled(ws, clazz);
  }

  protected void assertTypesDisabled(Workspace ws, Class<?>... clazz) {
    Assert.assertTypesDisabled(ws, clazz);
  }

  protected void assertIsSimilarXml(String msg, String xml) {
    Assert.assertIsSimilarXml(msg, xml);
  }

  protected void assertIsSameXml(String msg, String xml) {
    Assert.assertIsSameXml(msg, xml);
  }

  // **********************************************
  // *** Utility Methods
  // **********************************************

  /**
   * Return a file from the test resources of the current test class.
   */
  protected File getResourceFile(final String filename) {
    // Passes getClass(), the runtime subclass, so the file is looked up for the concrete test
    // class rather than for JcmsTestCase.
    return JcmsTestCaseUtil.getResourceFile(this.getClass(), filename);
  }

  protected File serialize(Object obj) throws Exception {
    // The File returned here is the type deserialize takes, so a test can hand the one to the
    // other.
    return JcmsTestCaseUtil.serialize(obj);
  }

  protected Object deserialize(File file) throws Exception {
    return JcmsTestCaseUtil.deserialize(file);
  }

  protected void beginTransaction() {
    // Transaction handling is left entirely to JcmsTestCaseUtil; this wrapper and
    // commitTransaction only forward.
    JcmsTestCaseUtil.beginTransaction();
  }

  protected void commitTransaction() {
    JcmsTestCaseUtil.commitTransaction();
  }

  protected void deleteData(Data ... data) {
    // Two varargs overloads accept Data objects or Strings; each array is forwarded whole to the
    // matching JcmsTestCaseUtil method.
    JcmsTestCaseUtil.deleteData(data);
  }
  
  protected void deleteData(String ... data) {
    JcmsTestCaseUtil.deleteData(data);
  }

  protected void prepareWorkspaceDeletion(Workspace ws) {
    JcmsTestCaseUtil.prepareWorkspaceDeletion(ws);
  }
  
  // Register a data for deletion after the current test method
  protected void deleteOnTearDown(Data data) {
    JcmsTestCaseUtil.deleteOnTearDown(data);
  }
  
  // Register a set of data for deletion after the current test method
  protected void deleteOnTearDown(Workspace ws, Set<Data> set) {
    JcmsTestCaseUtil.deleteOnTearDown(ws, set);
  }
  
  protected void sleep(long duration) {
    JcmsTestCaseUtil.sleep(duration);
  }
  
  /**
   * Arguments keep the order interval, manager, fail, alarmClassName on the way to
   * JcmsTestCaseUtil.
   */
  protected void waitForAlarm(long interval, AlarmManager manager, boolean fail, String alarmClassName) {
    JcmsTestCaseUtil.waitForAlarm(interval, manager, fail, alarmClassName);
  }
  
  ///////////////////////////////////////////////
  // Utils for testing Asynchronous implementation
  ///////////////////////////////////////////////
  protected static long ASYNC_TEST__MAX_WAIT_TIME_BEFORE_FAILURE = JcmsTestCaseUtil.ASYNC_TEST__MAX_WAIT_TIME_BEFORE_FAILURE;
  /**
   * Like the field above, these are non-final per-class copies taken at initialization, so
   * changing one here leaves the value held by JcmsTestCaseUtil as it was.
   */
  protected static long ASYNC_TEST__ITERATION_WAIT_TIME          = JcmsTestCaseUtil.ASYNC_TEST__ITERATION_WAIT_TIME;
  protected static long ASYNC_TEST__MAX_ITERATION                = JcmsTestCaseUtil.ASYNC_TEST__MAX_ITERATION;
  
  /**
   * This form passes no autoFail flag; the behaviour without it is chosen inside JcmsTestCaseUtil.
   */
  protected void waitForLuceneIndexation(Publication ...pubs) {
    JcmsTestCaseUtil.waitForLuceneIndexation(pubs);
  }
  
  protected void waitForLuceneIndexation(boolean autoFail, Publication... pubs) {
    JcmsTestCaseUtil.waitForLuceneIndexation(autoFail, pubs);
  }

  protected String dataToDebugString(Data data) {
    return JcmsTestCaseUtil.dataToDebugString(data);
  }
  
  protected void waitForDBTimePrecision() {
    JcmsTestCaseUtil.waitForDBTimePrecision();
  }
  
  protected void setProperty(String key, String value) {
    // Property changes go through JcmsTestCaseUtil; the restore methods below take a key, a
    // collection of keys or a JProperties.
    JcmsTestCaseUtil.setProperty(key, value);
  }
  
  protected void setProperties(Map<String, String> properties) {
    JcmsTestCaseUtil.setProperties(properties);
  }
  
  protected void setProperties(JProperties props) {
    JcmsTestCaseUtil.setProperties(props);
  }

  protected void restoreProperty(String key) {
    JcmsTestCaseUtil.restoreProperty(key);
  }
  
  protected void restoreProperties(Collection<String> keys) {
    JcmsTestCaseUtil.restoreProperties(keys);
  }
  
  protected void restoreProperties(JProperties props) {
    JcmsTestCaseUtil.restoreProperties(props);
  }
  
  /**
   * Incoming mail, the authentication requirement, JSync and LDAP each have a setter and a
   * counterpart without parameters, all forwarded with no extra logic.
   */
  protected void setIncomingMail(boolean enabled) {
    JcmsTestCaseUtil.setIncomingMail(enabled);
  }
  
  protected void restoreIncomingMail() {
    JcmsTestCaseUtil.restoreIncomingMail();
  }
  
  protected void setAuthenticationRequired(boolean required) {
    JcmsTestCaseUtil.setAuthenticationRequired(required);
  }
  
  protected void restoreAuthenticationRequired() {
    JcmsTestCaseUtil.restoreAuthenticationRequired();
  }
  
  protected void enableJSync() {
    JcmsTestCaseUtil.enableJSync();
  }
  
  protected void disableJSync() {
    JcmsTestCaseUtil.disableJSync();
  }
  
  protected void enableLdap() {
    JcmsTestCaseUtil.enableLdap();
  }
  
  protected void disableLdap() {
    JcmsTestCaseUtil.disableLdap();
  }
  
  /**
   * The second overload also passes a Member as the scope to JcmsTestCaseUtil.
   */
  protected void createWorkspace(Workspace ws) {
    JcmsTestCaseUtil.createWorkspace(ws);
  }
  
  protected void createWorkspace(Workspace ws, Member scope) {
    JcmsTestCaseUtil.createWorkspace(ws, scope);
  }
  

  /**
   * Tells whether unstable tests should be ignored.
   */
  protected boolean ignoreUnstableTest() {
    // Returns JcmsTestCaseUtil's answer as is; because the method is protected and not final, a
    // subclass can override it to change the decision for its own tests.
    return JcmsTestCaseUtil.ignoreUnstableTest();
  }
  
  
}
