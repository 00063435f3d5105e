package com.daldator.jcms.test;

import static com.daldator.util.Util.notEmpty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.RightInfo;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.tools.CheckResult;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.HtmlUtil;
import com.daldator.util.Util;

import java.io.File;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.builder.Input;
import org.xmlunit.diff.DefaultNodeMatcher;
import org.xmlunit.diff.Diff;
import org.xmlunit.diff.ElementSelectors;

/**
 * Static assertion helpers for JCMS tests. They cover controller statuses, access rights,
 * comparators, content equality ignoring order, HTML and XML, dates, garbage collection, workspace
 * types and check results.
 */
public class Assert {

  /**
   * Used for heap dump warnings and debug output while scanning fields.
   */
  private static final Logger logger = Logger.getLogger(Assert.class.getName());

  /**
   * Protected, so test classes can extend Assert and call the helpers unqualified without creating
   * instances.
   */
  protected Assert(){
  }

  /**
   * Assert that status is OK
   *
   * @param status Controller staus
   */
  public static void assertStatusOK(ControllerStatus status) {
    assertStatusOK(null, status);
  }

  /**
   * Assert that status is OK
   *
   * @param msg Message to be displayed on fail
   * @param status Controller staus
   */
  public static void assertStatusOK(String msg, ControllerStatus status) {
    // A null status raises NullPointerException here, not an assertion failure.
    Objects.requireNonNull(status);

    final String prefixMsg = Util.notEmpty(msg) ? msg + ". " : "";

    // The first check reports the status message in English. The second requires the very OK
    // instance, not merely an equal one.
    assertEquals(prefixMsg + "status: " + status.getMessage("en"), ControllerStatus.OK, status);
    assertTrue(prefixMsg + "Expecting status OK, actual is: " + status.toString(), ControllerStatus.OK == status);
  }

  /**
   * Assert that status is forbidden
   *
   * @param status Controller status
   */
  public static void assertStatusForbidden(ControllerStatus status){
    // requireNonNull makes a null status an exception. assertStatusHasFailed uses assertNotNull
    // instead and reports an assertion failure.
    Objects.requireNonNull(status);
    assertTrue("Expecting status forbidden, actual is : " + status.toString(), status.isForbidden());
  }

  /**
   * Assert that status is a failure
   *
   * @param status Controller status
   */
  public static void assertStatusHasFailed(ControllerStatus status) {
    assertNotNull(status);
    assertTrue("Expecting status failed, actual is : " + status.toString(), status.hasFailed());
  }

  /**
   * Assert that status is a failure with the expected prop
   *
   * @param prop Expected prop of the error
   * @param status Controller status to be tested
   */
  public static void assertStatusHasFailed(String prop, ControllerStatus status) {
    assertNotNull(status);
    assertTrue("Expecting status failed with prop \"" + prop + "\", actual is : " + status.toString(), status.hasFailed());
    // A null prop only matches a status whose prop is also null.
    assertEquals(prop, status.getProp());
  }

  /**
   * Assert that status is a failure with the expected prop
   *
   * @param msg Message to be displayed upon assertion failure
   * @param prop Expected prop of the error
   * @param status Controller status
   */
  public static void assertStatusHasFailed(String msg, String prop, ControllerStatus status) {
    // The caller message is reused as the prefix of all three checks.
    assertNotNull(msg, status);
    assertTrue(msg + ". Expecting status failed with prop \"" + prop + "\", actual is : " + status.toString(),
                      status.hasFailed());
    assertEquals(msg, prop, status.getProp());
  }

  /**
   * Assert that publication can be read by Member.<br>
   * Should be the same result as with {@link Publication#canBeReadBy(Profilable)}
   *
   * @param pub Publication
   * @param m Member
   * @see Publication#canBeReadBy(Profilable)
   * @see Publication#canBeReadBy(Profilable, boolean)
   * @see Publication#canBeReadBy(Profilable, RightInfo)
   * @see Publication#canBeReadBy(Profilable, boolean, RightInfo)
   */
  public static void assertCanBeReadBy(final Publication pub, final Member m) {
    assertCanBeReadBy(pub, m, true);
  }

  /**
   * Assert that publication cannot be read by Member and has expected explanation<br>
   * Should be the same result as with {@link Publication#canBeReadBy(Profilable)}
   *
   * @param pub Publication
   * @param m Member
   * @param expectedExplanation Explanation
   * @see Publication#canBeReadBy(Profilable)
   * @see Publication#canBeReadBy(Profilable, boolean)
   * @see Publication#canBeReadBy(Profilable, RightInfo)
   * @see Publication#canBeReadBy(Profilable, boolean, RightInfo)
   */
  public static void assertCannotBeReadBy(final Publication pub, final Member m, final RightInfo.Explanation expectedExplanation) {
    assertCannotBeReadBy(pub, m, true, expectedExplanation);
  }

  /**
   * @see Publication#canBeReadBy(Profilable, boolean)
   */
  public static void assertCanBeReadBy(final Publication pub, final Member m, final boolean checkPublicationState) {
    checkCanBeReadBy(true, pub, m, checkPublicationState, null);
  }

  /**
   * @see Publication#canBeReadBy(Profilable, boolean)
   */
  public static void assertCannotBeReadBy(final Publication pub,
                                 final Member m,
                                 final boolean checkPublicationState,
                                 final RightInfo.Explanation expectedExplanation) {
    checkCanBeReadBy(false, pub, m, checkPublicationState, expectedExplanation);
  }

  private static void checkCanBeReadBy(boolean expected,
                                   final Publication pub,
                                   final Member m,
                                   final boolean checkPublicationState,
                                   final RightInfo.Explanation expectedExplanation) {
    // A fresh RightInfo per call ensures the explanation comes only from this check.
    final RightInfo ri = new RightInfo();
    assertEquals(expected, pub.canBeReadBy(m, checkPublicationState, ri));
    // The explanation is checked only for denials; on success it is not examined.
    if (!expected) {
      assertEquals(expectedExplanation, ri.getExplanation());
    }
  }

  /**
   * Assert that publication can be read by Group<br>
   * Should be the same result as with {@link Publication#canBeReadBy(Profilable)}
   *
   * @param pub Publication
   * @param g Group
   * @see Publication#canBeReadBy(Group)
   * @see Publication#canBeReadBy(Group, RightInfo)
   */
  @Deprecated
  public static void assertCanBeReadBy(final Publication pub, final Group g) {
    checkCanBeReadBy(true, pub, g, null);
  }

  /**
   * Assert that publication cannot be read by Group and has expected explanation<br>
   * Should be the same result as with {@link Publication#canBeReadBy(Profilable)}
   *
   * @param pub Publication
   * @param g Group
   * @param expectedExplanation Explanation
   * @see Publication#canBeReadBy(Group)
   * @see Publication#canBeReadBy(Group, RightInfo)
   */
  @Deprecated
  public static void assertCannotBeReadBy(final Publication pub, final Group g, final RightInfo.Explanation expectedExplanation) {
    checkCanBeReadBy(false, pub, g, expectedExplanation);
  }

  @Deprecated
  private static void checkCanBeReadBy(boolean expected,
                                   final Publication pub,
                                   final Group g,
                                   final RightInfo.Explanation expectedExplanation) {
    final RightInfo ri = new RightInfo();
    // Both Group overloads must agree with the expected result. The explanation is taken from the
    // overload that fills ri.
    assertEquals(expected, pub.canBeReadBy(g, ri));
    assertEquals(expected, pub.canBeReadBy(g));
    if (!expected) {
      assertEquals(expectedExplanation, ri.getExplanation());
    }
  }

  /**
   * Assert that data can be updated by Member<br>
   * Should be the same result as with {@link Data#canBeUpdatedBy(Profilable)}
   *
   * @param m Member
   * @param d Data
   * @see Data#canBeUpdatedBy(Profilable)
   * @see Data#canBeUpdatedBy(Profilable, boolean)
   * @see Data#canBeUpdatedBy(Profilable, boolean, RightInfo)
   */

  public static void assertCanUpdateOther(final Member m, final Data d) {
    checkCanUpdateOther(true, m, d, null);
  }

  /**
   * Assert that data cannot be updated by Member and has expected explanation<br>
   * Should be the same result as with {@link Data#canBeUpdatedBy(Profilable)}
   *
   * @param m Member
   * @param d Data
   * @param expectedExplanation Explanation
   * @see Data#canBeUpdatedBy(Profilable)
   * @see Data#canBeUpdatedBy(Profilable, boolean)
   * @see Data#canBeUpdatedBy(Profilable, boolean, RightInfo)
   */
  public static void assertCannotUpdateOther(final Member m, final Data d, final RightInfo.Explanation expectedExplanation) {
    checkCanUpdateOther(false, m, d, expectedExplanation);
  }

  private static void checkCanUpdateOther(boolean expected,
                                      final Member m,
                                      final Data d,
                                      final RightInfo.Explanation expectedExplanation) {
    final RightInfo ri = new RightInfo();
    // Checks from the member side; the explanation is compared only when access is denied.
    assertEquals(expected, m.canUpdateOther(d, ri));
    if (!expected) {
      assertEquals(expectedExplanation, ri.getExplanation());
    }
  }

  /**
   * Assert that data can be removed by Member<br>
   * Should be the same result as with {@link Data#canBeRemovedBy(Profilable)}
   *
   * @param m Member
   * @param d Data
   * @see Data#canBeRemovedBy(Profilable)
   * @see Data#canBeRemovedBy(Profilable, RightInfo)
   */
  public static void assertCanDeleteOther(final Member m, final Data d) {
    checkCanDeleteOther(true, m, d, null);
  }

  /**
   * Assert that data cannot be removed by Member and has expected explanation<br>
   * Should be the same result as with {@link Data#canBeRemovedBy(Profilable)}
   *
   * @param m Member
   * @param d Data
   * @param expectedExplanation Explanation
   * @see Data#canBeRemovedBy(Profilable)
   * @see Data#canBeRemovedBy(Profilable, RightInfo)
   */
  public static void assertCannotDeleteOther(final Member m, final Data d, final RightInfo.Explanation expectedExplanation) {
    checkCanDeleteOther(false, m, d, expectedExplanation);
  }

  private static void checkCanDeleteOther(boolean expected,
                                      final Member m,
                                      final Data d,
                                      final RightInfo.Explanation expectedExplanation) {
    final RightInfo ri = new RightInfo();
    // Checks from the member side; the explanation is compared only when deletion is denied.
    assertEquals(expected, m.canDeleteOther(d, ri));
    if (!expected) {
      assertEquals(expectedExplanation, ri.getExplanation());
    }
  }

  /**
   * Assert that publication can be updated by Member<br>
   * Should be the same result as with {@link Publication#canBeUpdatedBy(Profilable)}
   *
   * @param m Member
   * @param pub Publication
   * @see Publication#canBeUpdatedBy(Profilable)
   * @see Publication#canBeUpdatedBy(Profilable, boolean)
   * @see Publication#canBeUpdatedBy(Profilable, boolean, RightInfo)
   */

  public static void assertCanWorkOn(final Member m, final Publication pub) {
    checkCanWorkOn(true, m, pub, null);
  }

  /**
   * Assert that publication cannot be updated by Member and has expected explanation<br>
   * Should be the same result as with {@link Publication#canBeUpdatedBy(Profilable)}
   *
   * @param m Member
   * @param pub Publication
   * @param expectedExplanation Explanation
   * @see Publication#canBeUpdatedBy(Profilable)
   * @see Publication#canBeUpdatedBy(Profilable, boolean)
   * @see Publication#canBeUpdatedBy(Profilable, boolean, RightInfo)
   */
  public static void assertCannotWorkOn(final Member m, final Publication pub, final RightInfo.Explanation expectedExplanation) {
    checkCanWorkOn(false, m, pub, expectedExplanation);
  }

  private static void checkCanWorkOn(boolean expected,
                                     final Member m,
                                     final Publication pub,
                                     final RightInfo.Explanation expectedExplanation) {
    final RightInfo ri = new RightInfo();
    // Checks from the member side; the explanation is compared only when work is denied.
    assertEquals(expected, m.canWorkOn(pub, ri));
    if (!expected) {
      assertEquals(expectedExplanation, ri.getExplanation());
    }
  }

  /**
   * Assert that compare left right is greater than 0
   *
   * @param cmp Comparator
   * @param o1 First object
   * @param o2 Second object
   */
  public static <T> void assertCmpGreater(Comparator<T> cmp, T o1, T o2) {
    assertTrue(cmp.compare(o1, o2) > 0);
  }

  /**
   * Assert that compare left right is lower than 0
   *
   * @param cmp Comparator
   * @param o1 First object
   * @param o2 Second object
   */
  public static <T> void assertCmpLower(Comparator<T> cmp, T o1, T o2) {
    assertTrue(cmp.compare(o1, o2) < 0);
  }


  /**
   * Assert that compare between o1 & o2 is equal to 0
   *
   * @param cmp Comparator
   * @param o1 First object
   * @param o2 Second object
   */
  public static <T> void assertCmpEquals(Comparator<T> cmp, T o1, T o2) {
    // compare returns an int, which widens to long so that assertEquals(long, long) is used.
    assertEquals(0L, cmp.compare(o1, o2));
  }

  /**
   * Assert that compare left right is opposite right left:
   * left > right => right < left
   *
   * @param cmp Comparator
   * @param o1 First object
   * @param o2 Second object
   */
  public static <T> void assertCmpOpposite(Comparator<T> cmp, T o1, T o2) {
    // This checks exact values, not just signs. A comparator returning 5 one way and -3 the other
    // fails here. Negating Integer.MIN_VALUE overflows back to Integer.MIN_VALUE.
    assertEquals(cmp.compare(o1, o2), - cmp.compare(o2, o1));
  }

  /**
   * Assert that compare {@code o1} & {@code o2} equal {@code expectedCmp}:
   * expectedCmp.compare(left, right) == cmp.compare(left, right)
   *
   * @param cmp Comparator
   * @param expectedCmp Comparator
   * @param o1 First object
   * @param o2 Second object
   */
  public static <T> void assertCmpSame(Comparator<T> cmp, Comparator<T> expectedCmp, T o1, T o2) {
    // The exact compare values must match, not only their signs.
    assertEquals(cmp.compare(o1, o2), expectedCmp.compare(o1, o2));
  }


  /**
   * Check if contain similar content. Two Arrays with the same content is:
   * "Same content but can have different order".
   *
   * @param expectedArray An Object expected Array
   * @param actualArray An Object Array to compare with {@code expectedArray}
   * @see #assertSameContent(String, Object[], Object[])
   * @see Util#isSameContent(Object[], Object[])
   */
  public static void assertSameContent(Object[] expectedArray, Object[] actualArray) {
    assertSameContent("", expectedArray, actualArray);
  }

  /**
   * Check if contain similar content. Two Arrays with the same content is:
   * "Same content but can have different order".
   * Assert use {@link Util#isSameContent(Object[], Object[])}.
   *
   * @param msg Message
   * @param expectedArray An Object expected Array
   * @param actualArray An Object Array to compare with {@code expectedArray}
   * @see Util#isSameContent(Object[], Object[])
   */
  public static void assertSameContent(String msg, Object[] expectedArray, Object[] actualArray) {
    assertTrue((notEmpty(msg) ? msg : "") +
               ". Expected [" + Util.join(expectedArray, ",") + "]" +
               " but was [" + Util.join(actualArray, ",") + "]",
               Util.isSameContent(expectedArray, actualArray));
  }


  /**
   * Check if not contain similar content. Two Arrays with the same content is:
   * "Same content but can have different order".
   *
   * @param expectedArray First Object Array expected
   * @param actualArray Second Object Array actual
   * @see #assertNotSameContent(String, Object[], Object[])
   * @see Util#isSameContent(Object[], Object[])
   */
  public static void assertNotSameContent(Object[] expectedArray, Object[] actualArray) {
    assertNotSameContent("", expectedArray, actualArray);
  }

  /**
   * Check if not contain similar content. Two Arrays with the same content is:
   * "Same content but can have different order".
   * Assert use {@link Util#isSameContent(Object[], Object[])} and negate the returned boolean value.
   *
   * @param msg Message
   * @param expectedArray First Object Array expected
   * @param actualArray Second Object Array actual
   * @see Util#isSameContent(Object[], Object[])
   */
  public static void assertNotSameContent(String msg, Object[] expectedArray, Object[] actualArray) {
    // Without a caller message the failure text is empty, since no contents are printed.
    assertFalse(notEmpty(msg) ? msg : "",
                Util.isSameContent(expectedArray, actualArray));
  }

  /**
   * Check if both HTML strings are the same.
   *
   * @param expectedHtml Expected HTML
   * @param actualHtml Actual HTML
   */
  public static void assertSameHtml(String expectedHtml, String actualHtml) {
    // Check to use assertEquals only when HTML are different :
    if (!HtmlUtil.isSameHtml(expectedHtml, actualHtml)) {
      // Runs only when HtmlUtil considers the strings different. Each tag and attribute is put on
      // its own line so the JUnit diff shows where they diverge, for example "<a href=\"x\"
      // id=\"y\">" becomes three lines. Both strings must be non-null here.
      assertEquals(expectedHtml.replaceAll("\" ", "\"\n ").replaceAll(">", ">\n"), actualHtml.replaceAll("\" ", "\"\n ").replaceAll(">", ">\n"));
    }
  }

  /**
   * Check if both HTML strings are the same.
   *
   * @param msg Message
   * @param expectedHtml Expected HTML
   * @param actualHtml Actual HTML
   */
  public static void assertSameHtml(String msg, String expectedHtml, String actualHtml) {
    // Check to use assertEquals only when HTML are different :
    if (!HtmlUtil.isSameHtml(expectedHtml, actualHtml)) {
      assertEquals(msg, expectedHtml, actualHtml);
    }
  }

  /**
   * Check if both xml strings are similar
   *
   * @param s1 Expected XML
   * @param s2 Actual XML
   */
  public static void assertIsSimilarXml(String s1, String s2) {
    // Similar mode: elements are paired by name and all attribute values, so sibling order may
    // change, and whitespace in text is trimmed and collapsed before comparing.
    Diff diff = DiffBuilder
                    .compare(Input.fromString(s1))
                    .withTest(Input.fromString(s2))
                    .normalizeWhitespace()
                    .checkForSimilar()
                    .withNodeMatcher(new DefaultNodeMatcher(ElementSelectors.byNameAndAllAttributes))
                    .build();

    // Lists the actual XML before the expected XML, the reverse of the parameter order.
    String msg = "";
    msg += "\nActual XML: " + s2;
    msg += "\nExpected XML: " + s1;

    msg += "\nXML diff: " + diff.toString();

    assertFalse(msg, diff.hasDifferences());
  }

  /**
   * Check if both xml strings are identical
   *
   * @param s1 Expected XML
   * @param s2 Actual XML
   * @see #assertIsSimilarXml(String, String)
   */
  public static void assertIsSameXml(String s1, String s2) {
    // Identical mode reports differences that similar mode tolerates, such as sibling order, under
    // the same element pairing and whitespace rules.
    Diff diff = DiffBuilder
                    .compare(Input.fromString(s1))
                    .withTest(Input.fromString(s2))
                    .normalizeWhitespace()
                    .checkForIdentical()
                    .withNodeMatcher(new DefaultNodeMatcher(ElementSelectors.byNameAndAllAttributes))
                    .build();

    assertFalse(diff.toString(), diff.hasDifferences());
  }

  /**
   * A null input returns null, so the comparison below sees two nulls rather than an empty set.
   */
  protected static Set<Date> getDateSet(Set<Date> dates) {
    if (dates == null) {
      return null;
    }
    // TreeSet sorts by time and merges dates with the same millisecond value. A null element makes
    // it throw.
    Set<Date> set = new TreeSet<Date>();
    Iterator<Date> it = dates.iterator();
    while (it.hasNext()) {
      Date date = it.next();
      // A Timestamp does not equal a plain Date holding the same time. Each Timestamp is rebuilt
      // as a Date from getTime(), which keeps milliseconds only and drops sub-millisecond nanos,
      // so mixed collections compare equal.
      if (date instanceof Timestamp) {
        set.add(new Date(date.getTime()));
      } else {
        set.add(date);
      }
    }
    return set;
  }

  protected static List<Date> getDateList(List<Date> dates) {
    if (dates == null) {
      return null;
    }
    // Unlike the set variant, the list keeps its order and its duplicates.
    List<Date> list = new ArrayList<Date>();
    Iterator<Date> it = dates.iterator();
    while (it.hasNext()) {
      Date date = it.next();
      if (date instanceof Timestamp) {
        list.add(new Date(date.getTime()));
      } else {
        list.add(date);
      }
    }
    return list;
  }

  public static void assertSameDateSet(Set<Date> expectedDates, Set<Date> actualDates) {
    // Returns Set<Date>, so this resolves to the Collection-based assertSameContent with its
    // detailed mismatch message.
    assertSameContent(getDateSet(expectedDates), getDateSet(actualDates));
  }

  public static void assertSameDateList(List<Date> expectedDates, List<Date> actualDates) {
    // Returns List<Date>, so this resolves to the List overload, which prints only the two lists
    // on failure.
    assertSameContent(getDateList(expectedDates), getDateList(actualDates));
  }

  /**
   * Check if contain similar content. Two collection with the same content is:
   * "Same content but can have different order".
   *
   * @param expectedCollection Expected Collection of {@code <?>}
   * @param actualCollection Collection of {@code <?>} to compare with {@code expectedCollection}
   * @see #assertSameContent(String, Collection, Collection)
   * @see Util#isSameContent(Collection, Collection)
   */
  public static void assertSameContent(Collection<?> expectedCollection, Collection<?> actualCollection) {
    assertSameContent("", expectedCollection, actualCollection);
  }

  /**
   * Check if contain similar content. Two collection with the same content is:
   * "Same content but can have different order".
   * Assert use {@link Util#isSameContent(Collection, Collection)} and also add additional diagnostic message .
   *
   * @param msg Message
   * @param expectedCollection Expected Collection
   * @param actualCollection Collection to compare with {@code expectedCollection}
   * @see Util#isSameContent(Collection, Collection)
   */
  @SuppressWarnings("deprecation")
  public static void assertSameContent(String msg, Collection<?> expectedCollection, Collection<?> actualCollection) {
    // The diagnostic text below is built only on mismatch, so a passing assertion pays nothing for
    // it.
    boolean match = Util.isSameContent(expectedCollection, actualCollection);

    String fullmsg = "";

    if (!match) {
      // A null collection is reported as size 0.
      int sizeExpected = expectedCollection != null ? expectedCollection.size() : 0;
      int sizeActual = actualCollection != null ? actualCollection.size() : 0;

      boolean sameSize = sizeExpected == sizeActual;

      String msgEscape = "\n\tNote: ";
      String sizeMsg = "";
      String inDetailMsg1 = "";
      String inDetailMsg2 = "";

      if (sameSize) {
        sizeMsg = msgEscape + "Collections have same size";
      } else {
        sizeMsg = msgEscape + "Sizes differ! (Expected " + sizeExpected + " but was " + sizeActual + ").";
        if (sizeExpected > sizeActual) {
          sizeMsg += " => actual collection seems to have missing element(s).";
        } else {
          sizeMsg += " => Actual collection seems to have too much element(s).";
        }
      }

      // Per-element details need both collections. contains uses equals and ignores how often an
      // element occurs, so a mismatch in duplicate counts produces only the size note.
      if (expectedCollection != null && actualCollection != null) {
        for (Object obj : expectedCollection) {
          if (! actualCollection.contains(obj)) {
            inDetailMsg1 += "\n\tExpected elt '" + obj + "' is missing in actual collection.";
          }
        }
        for (Object obj : actualCollection) {
          if (! expectedCollection.contains(obj)) {
            inDetailMsg2 += "\n\tUnexpected elt '" + obj + "' found in actual collection.";
          }
        }
      }

      String s1 = (notEmpty(msg) ? msg + ". " : "") + "Expected collections with same content.";
      String s2 = s1 + "\n\tExpected collection: " + expectedCollection;
      String s3 = s2 + "\n\t  Actual collection: " + actualCollection;
      fullmsg = s3 + sizeMsg;

      // The detail header appears only when at least one missing or unexpected element was found.
      if (notEmpty(inDetailMsg1) || notEmpty(inDetailMsg2)) {
        fullmsg += "\n\tDetail on differing elements: ";
      }
      if(notEmpty(inDetailMsg1)) {
        fullmsg += inDetailMsg1;
      }
      if(notEmpty(inDetailMsg2)) {
        fullmsg += inDetailMsg2;
      }
    }

    assertTrue(fullmsg, match);
  }

  /**
   * Check if not contain similar content. Two collection with the same content is:
   * "Same content but can have different order".
   * Assert use {@link Util#isSameContent(Collection, Collection)} and negate the returned boolean value.
   *
   * @param msg Message
   * @param expectedCollection Expected Collection
   * @param actualCollection Collection to compare with {@code expectedCollection}
   * @see Util#isSameContent(Collection, Collection)
   */
  public static void assertNotSameContent(String msg, Collection<?> expectedCollection, Collection<?> actualCollection) {
    // On failure only the expected collection is printed, since both have the same content.
    assertFalse((notEmpty(msg) ? msg + ". " : "") +
                "Expected collections to differ, but contain both " + expectedCollection,
                Util.isSameContent(expectedCollection, actualCollection));
  }


  /**
   * Check if contain similar content.
   * Two sets with the same content is: "same size & same element but can have different order".
   * Assert use {@link Util#isSameContent(Collection, Collection)}.
   *
   * @param expectedSet Expected Set
   * @param actualSet Set to compare with {@code expectedSet}
   * @see Util#isSameContent(Collection, Collection)
   */
  public static void assertSameContent(Set<?> expectedSet, Set<?> actualSet) {
    assertSameContent("", expectedSet, actualSet);
  }

  /**
   * Check if not contain similar content. Two Sets with the same content is:
   * "Same content but can have different order".
   * Assert use {@link Util#isSameContent(Collection, Collection)} and negate the returned boolean value.
   *
   * @param expectedSet Expected Set
   * @param actualSet Set to compare with {@code expectedSet}
   * @see #assertNotSameContent(String, Set, Set)
   * @see Util#isSameContent(Collection, Collection)
   */
  public static void assertNotSameContent(Set<?> expectedSet, Set<?> actualSet) {
    assertNotSameContent("", expectedSet, actualSet);
  }

  /**
   * Check if not contain similar content. Two Sets with the same content is:
   * "Same content but can have different order".
   * Assert use {@link Util#isSameContent(Collection, Collection)} and negate the returned boolean value.
   *
   * @param msg Message
   * @param expectedSet Expected Set
   * @param actualSet Collection to compare with {@code expectedSet}
   * @see Util#isSameContent(Collection, Collection)
   */
  public static void assertNotSameContent(String msg, Set<?> expectedSet, Set<?> actualSet) {
    assertFalse(notEmpty(msg) ? msg : "",
                Util.isSameContent(expectedSet, actualSet));
  }

  
  /**
   * Assert that a Collection<?> actual contains ALL element of expected.
   * Actual collection can have more element than expected.
   * 
   * @param expected expected elements
   * @param actual actual element to be tested
   */
  public static void assertContainsAll(Collection<?> expected, Collection<?> actual) {
    assertContainsAll(null, expected, actual);
  }

  @SuppressWarnings("unlikely-arg-type")
  public static void assertContainsAll(String msg, Collection<?> expected, Collection<?> actual) {
    // Non-empty messages get ". " appended so the generated text reads as a following sentence.
    msg = Util.notEmpty(msg) ? msg + ". " : "";
    
    // Two empty or null collections pass immediately.
    if (Util.isEmpty(expected) && Util.isEmpty(actual)){
      // Test is ok
      return;      
    }
    
    final String actualString = "[" + Util.join(actual, ", ") + "]";
    
    // An empty expected collection passes only if actual is empty too. Any extra element fails
    // here, even though expected elements are otherwise only a subset.
    if (Util.isEmpty(expected) && Util.notEmpty(actual)) {
      fail(msg + "Expected empty collection, but actual collection is not: " + actualString);
    }
    
    final String expectedString = "[" + Util.join(expected, ", ") + "]";

    // Reaching this point means expected has elements, so actual must be non-null. fail throws, so
    // only the first missing element is reported.
    for (Object elt : expected) {
      
      if (! actual.contains(elt)) {
        fail(msg + "Expected element [" + elt + "] not found in actual collection " + actualString + ". Note: expected collection was " + expectedString);
      }
    }
    
  }

  /**
   * Check if contain similar content. Two List with the same content is:
   * "Same content but can have different order".
   * Assert use {@link Util#isSameContent(Collection, Collection)}.
   *
   * @param expectedList Expected List of {@code <?>}
   * @param actualList List of {@code <?>} to compare with {@code expectedList}
   * @see #assertSameContent(String, List, List)
   * @see Util#isSameContent(Collection, Collection)
   */
  public static void assertSameContent(List<?> expectedList, List<?> actualList) {
    assertSameContent("", expectedList, actualList);
  }

  /**
   * Check if contain similar content. Two List with the same content is:
   * "Same content but can have different order".
   * Assert use {@link Util#isSameContent(Collection, Collection)}.
   *
   * @param msg Message
   * @param expectedList Expected List
   * @param actualList List to compare with {@code expectedList}
   * @see Util#isSameContent(Collection, Collection)
   */
  public static void assertSameContent(String msg, List<?> expectedList, List<?> actualList) {
    assertTrue((notEmpty(msg) ? msg : "") +
               ". Expected " + expectedList +
               " but was " + actualList,
               Util.isSameContent(expectedList, actualList));
  }


  /**
   * Check if not contain similar content. Two Lists with the same content is:
   * "Same content but can have different order".
   * Assert use {@link Util#isSameContent(Collection, Collection)} and negate the returned boolean value.
   *
   * @param expectedList First List expected
   * @param actualList Second List actual
   * @see #assertNotSameContent(String, List, List)
   * @see Util#isSameContent(Collection, Collection)
   */
  public static void assertNotSameContent(List<?> expectedList, List<?> actualList) {
    assertNotSameContent("", expectedList, actualList);
  }

  /**
   * Assert use {@link Util#isSameContent(Collection, Collection)} and negate the returned boolean value.
   *
   * @param msg Message
   * @param expectedList First List expected
   * @param actualList Second List actual
   * @see Util#isSameContent(Collection, Collection)
   */
  public static void assertNotSameContent(String msg, List<?> expectedList, List<?> actualList) {
    assertFalse(notEmpty(msg) ? msg : "",
                Util.isSameContent(expectedList, actualList));
  }


  /**
   * Check if two Map contain similar content.
   * Two Maps with the same content is: "same size & same element but can have different order".
   * Assert use {@link Util#isSameContent(Map, Map)}.
   *
   * @param expectedMap Map of {@code <?, ?>}
   * @param actualMap Map of {@code <?, ?>} to compare
   * @see Util#isSameContent(Map, Map)
   */
  public static void assertSameContent(Map<?, ?> expectedMap, Map<?, ?> actualMap) {
    assertSameContent("", expectedMap, actualMap);
  }

  /**
   * Check if two Map contain similar content.
   * Two Maps with the same content is: "same size & same element but can have different order".
   * Assert use {@link Util#isSameContent(Map, Map)}.
   *
   * @param msg Message
   * @param expectedMap Map expected
   * @param actualMap Map to compare
   * @see Util#isSameContent(Map, Map)
   */
  public static void assertSameContent(String msg, Map<?, ?> expectedMap, Map<?, ?> actualMap) {
    boolean isok = Util.isSameContent(expectedMap, actualMap);
    assertTrue((notEmpty(msg) ? msg : "") +
               ". Expected " + expectedMap +
               " but was " + actualMap,
               isok);
  }


  /**
   * Check if not contain similar content. Two Maps with the same content is:
   * "same size & same element but can have different order".
   * Assert use {@link Util#isSameContent(Map, Map)} to compare {@code expectedMap} & {@code actualMap}
   * and return negate boolean.
   *
   * @param expectedMap First Map expected
   * @param actualMap Second map actual
   * @see Util#isSameContent(Map, Map)
   * @see #assertNotSameContent(String, Map, Map)
   */
  public static void assertNotSameContent(Map<?, ?> expectedMap, Map<?, ?> actualMap) {
    assertNotSameContent("", expectedMap, actualMap);
  }

  /**
   * Check if not contain similar content. Two Maps with the same content is:
   * "same size & same element but can have different order".
   * Assert use {@link Util#isSameContent(Map, Map)} to compare {@code expectedMap} & {@code actualMap}
   * and return negate boolean.
   *
   * @param msg Message
   * @param expectedMap First Map expected
   * @param actualMap Second map actual
   * @see Util#isSameContent(Map, Map)
   */
  public static void assertNotSameContent(String msg, Map<?, ?> expectedMap, Map<?, ?> actualMap) {
    assertFalse(notEmpty(msg) ? msg : "",
                Util.isSameContent(expectedMap, actualMap));
  }

  /**
   * Check if two Date have the same time.<br>
   * Note:
   * Ignore {@link Timestamp} that return nanosecond.
   * ({@link Date#toString()} does not call {@link Timestamp#getNanos() nanos} so results shows the same toString() after compare.)
   *
   * @param expectedDate First Date expected
   * @param actualDate Second Date actual
   * @see #assertSameContent(String, Date, Date)
   * @see Date#toString()
   * @see Date#getTime()
   */
  public static void assertSameContent(Date expectedDate, Date actualDate) {
    assertSameContent("", expectedDate, actualDate);
  }

  /**
   * Check if two Date have the same time.<br>
   * Note:
   * Ignore {@link Timestamp} that return nanosecond.
   * ({@link Date#toString()} does not call {@link Timestamp#getNanos() nanos} so results shows the same toString() after compare.)
   *
   * @param msg Message
   * @param expectedDate Date expected
   * @param actualDate Date to compare
   * @see Date#toString()
   * @see Date#getTime()
   */
  public static void assertSameContent(String msg, Date expectedDate, Date actualDate) {
    assertTrue((notEmpty(msg) ? msg : "") +
               ". Expected [" + expectedDate + "]" +
               " but was [" + actualDate + "]",
               Util.isSameContent(expectedDate, actualDate));
  }

  /**
   * Check if not contain similar content. Two Dates with the same time.<br>
   * Return negate result from {@link #assertSameContent(Date, Date)}.
   *
   * @param expectedDate Expected Date
   * @param actualDate Second Date to compare with {@code expectedDate}
   * @see #assertNotSameContent(String, Date, Date)
   * @see #assertSameContent(Date, Date)
   * @see Date#toString()
   * @see Date#getTime()
   */
  public static void assertNotSameContent(Date expectedDate, Date actualDate) {
    assertNotSameContent("", expectedDate, actualDate);
  }

  /**
   * Check if not contain similar content. Two Dates with the same time.<br>
   * Return negate result from {@link #assertSameContent(String, Date, Date)}.
   *
   * @param msg Message
   * @param expectedDate Date expected
   * @param actualDate Date to compare
   * @see #assertSameContent(String, Date, Date)
   * @see Date#toString()
   * @see Date#getTime()
   */
  public static void assertNotSameContent(String msg, Date expectedDate, Date actualDate) {
    assertFalse(notEmpty(msg) ? msg : "",
                Util.isSameContent(expectedDate, actualDate));
  }


  /**
   * Assertion method to be used when testing object inclusion/exclusion in a collection.
   * @param expected is the resulting assertion expected value
   * @param collection is the collection to use
   * @param o is the object to search in the collection
   */
  public static void assertContains(boolean expected, Collection<?> collection, Object o) {
    assertContains(null, expected, collection, o);
  }

  /**
   * Assertion method to be used when testing object inclusion/exclusion in a collection.
   * @param msg Message
   * @param expected is the resulting assertion expected value
   * @param collection is the collection to use
   * @param o is the object to search in the collection
   */
  public static void assertContains(String msg, boolean expected, Collection<?> collection, Object o) {

    // Both the object and the collection must be non-null; null fails as an assertion before
    // contains is called.
    assertNotNull("Method to be used with non null objects and collection" + ": object is null", o);
    assertNotNull("Method to be used with non null objects and collection" + ": collection is null", collection);

    String msgAssert = MessageFormat.format("Collection expected to contain object: collection=({0}), object=({1})", collection, o);

    if (Util.notEmpty(msg)) {
      msgAssert = msg + " - " + msgAssert;
    }

    // The same check covers inclusion and exclusion: collection.contains(o) must equal expected.
    assertEquals(msgAssert, expected, collection.contains(o));
  }

  /**
   * Assert that an object is either null or {@link Util#isEmpty(Object)}.
   * 
   * @param object to be tested
   */
  public static void assertIsEmpty(Object object) {
    assertIsEmpty("", object);
  }

  /**
   * Assert that an object is either null or {@link Util#isEmpty(Object)}.
   * 
   * @param msg Message
   * @param object to be tested
   */
  public static void assertIsEmpty(String msg, Object object) {
    // The detail message is built only when the object is not empty.
    boolean isEmpty = Util.isEmpty(object);

    StringBuilder detailMsg = new StringBuilder();
    
    if (! isEmpty) {
      
      // The ". " separator is added only when a caller message precedes the detail text.
      if (Util.notEmpty(msg)) {
        detailMsg.append(". ");
      }  
      
      detailMsg.append("Expected empty Object, but was ");
      if (object instanceof Collection) {
        
        detailMsg.append("a collection (");
        detailMsg.append(object.getClass().getSimpleName());
        detailMsg.append(") containing ");
        detailMsg.append(((Collection) object).size());
        detailMsg.append(" item(s)");
      }
      
      // Only object arrays are recognised. Primitive arrays fall through to the plain append below
      // and print as their default toString.
      if (object instanceof Object[]) {
        detailMsg.append("an array (");
        detailMsg.append(object.getClass().getSimpleName());
        detailMsg.append(") containing ");
        detailMsg.append(((Object[])object).length);
        detailMsg.append(" item(s)");
      }
      
      detailMsg.append(": ");
      
      if (object instanceof Object[]) {
        
        int length = ((Object[]) object).length;
        detailMsg.append("[");
        
        for (int i = 0; i < length; i++) {
          // Items are numbered from 1, for example "[#1. a, #2. b]".
          detailMsg.append("#" + (i+1) + ". ");
          detailMsg.append(((Object[]) object)[i]);
          if (i+1 < length) {
            detailMsg.append(", ");
          }
        }
        
        detailMsg.append("]");
      }  
      else {
        detailMsg.append(object);
      }        
    }

    assertTrue((Util.notEmpty(msg) ? msg : "") + detailMsg.toString(), isEmpty); 
  }
  
  /**
   * Assert that an object is not null or {@link Util#notEmpty(Object)}.
   * 
   * @param object Object to be tested
   */
  public static void assertNotEmpty(Object object) {
    assertNotEmpty("", object);
  }

  /**
   * Assert that an object is not null or {@link Util#notEmpty(Object)}.
   * 
   * @param msg Message
   * @param object Object to be tested
   */
  public static void assertNotEmpty(String msg, Object object) {
    assertTrue(notEmpty(msg) ? msg : "", Util.notEmpty(object)); 
  }

  /**
   * Assert that long value is included in given range.
   *
   * @param value Value to be tested
   * @param rangemin range min
   * @param rangemax range max
   * @param isRangeInclusive indicates whether the range should be included or not, if included assert is done with the [] and if
   *          not included it is done with the ][ brackets
   */
  public static void assertRange(final long value, final long rangemin, final long rangemax, final boolean isRangeInclusive) {
    // Inclusive uses [min, max] and exclusive uses ]min, max[. For example, 5 in range 5..10
    // passes when inclusive and fails when exclusive.
    if (isRangeInclusive) {
      assertTrue("Expected " + value + " in range [" + rangemin + ", " + rangemax + "]", value >= rangemin && value <= rangemax);
    } else {
      assertTrue("Expected " + value + " in range ]" + rangemin + ", " + rangemax + "[", value > rangemin && value < rangemax);
    }
  }


  /**
   * Assert that a Date is included in a range.
   *
   * @param expectedDate Date to be tested
   * @param rangeMinDate Lower bound, ignored if null
   * @param rangeMaxDate Upper bound, ignored if null
   */
  public static void assertDateRange(final Date expectedDate, final Date rangeMinDate, final Date rangeMaxDate) {
    assertNotNull(expectedDate);
    if (rangeMinDate != null) {
      // Compares getTime() values, so sub-millisecond Timestamp nanos are ignored and the bounds
      // are inclusive.
      assertTrue("Expected date's time '" + expectedDate + "' (" + expectedDate.getTime() + ") to be AFTER or EQUALS TO lowerDate's "
                 + "time '" + rangeMinDate + "' (" + rangeMinDate.getTime() + ")",
                 expectedDate.getTime() >= rangeMinDate.getTime());
    }
    if (rangeMaxDate != null) {
      assertTrue("Expected date's time '" + expectedDate + "' (" + expectedDate.getTime() + ") to be BEFORE OR EQUALS TO upperDate's "
                 + "time '" + rangeMaxDate + "' (" + rangeMaxDate.getTime() + ")",
                 expectedDate.getTime() <= rangeMaxDate.getTime());
    }
  }

   /**
   * Assert that a Date is equals in a range.
   *
   * @param expectedDate Date to be tested
   * @param rangeMinDate Lower bound, ignored if null
   * @param rangeMaxDate Upper bound, ignored if null
   */
  public static void assertDateRangeStrict(final Date expectedDate, final Date rangeMinDate, final Date rangeMaxDate) {
    // A null date fails as an assertion, while null bounds are skipped.
    assertNotNull(expectedDate);
    if (rangeMinDate != null) {
      // equals is called on expectedDate. A Timestamp expectedDate only equals another Timestamp,
      // and a plain Date compares by getTime().
      assertTrue(expectedDate.equals(rangeMinDate));
    }
    if (rangeMaxDate != null) {
      assertTrue(expectedDate.equals(rangeMaxDate));
    }
  }

  /**
   * Assert that an object is garbage collected after a timeout (in milliseconds).
   * If object is not GC at the end of the timeout, assertion fails.
   * In case of failure, object heap dump can be stored for further memory leak analysis.
   * @param ref is the WeakRef object to follow
   * @param waitTimeout is the timeout for the object to be GC ot be considered dead
   * @param storeHeapdump indicates if a heap dump should be performed on assert failure for further memory leak analysis
   */
  public static void assertObjectIsGarbageCollected(WeakReference<? extends Object> ref, long waitTimeout, boolean storeHeapdump) {
    // Records the start time in milliseconds; the loop below measures elapsed time against it, so
    // waitTimeout is a duration, not a deadline.
    long waitTimeoutMs = System.currentTimeMillis();
    ReferenceQueue<Object> rq = new ReferenceQueue<Object>();
    // The phantom reference is registered for whatever ref holds right now. If ref is already
    // cleared, ref.get() is null and nothing is ever enqueued. The loop then runs until the
    // timeout, and the ref.get() check below passes.
    new PhantomReference<Object>(ref.get(), rq);
    Reference<?> r = rq.poll();
    while (r == null) {
      System.gc();
      try {
        // Each round sleeps 5 s after requesting a GC. At least one sleep always happens, and the
        // timeout is checked only after the sleep, so the real wait can exceed waitTimeout by up
        // to 5 s. For example, a 1000 ms timeout still waits about 5 s.
        Thread.sleep(5000L);
      } catch (InterruptedException e) {
        // ignore
      }
      // A non-null poll result means the referent became phantom reachable, so the method returns
      // without failing.
      r = rq.poll();
      if ((System.currentTimeMillis() - waitTimeoutMs) > waitTimeout) {
        break;
      }
    }
    
    // Even if the queue stayed empty, the weak reference may have been cleared in the meantime.
    // Only a still-reachable object makes the assertion fail.
    if (r == null){
      Object object = ref.get();

      if (object == null){
        // Dead object is in GC
        return;
      }
      
      File dump = null;
      
      if (storeHeapdump) {
        try {
          // createTempFile is used only to get a unique name; the dump itself is written under the
          // channel data path.
          dump = new File(Channel.getChannel().getDataPath(File.createTempFile("unittests-GC-check-", ".hprof").getName()));
          HeapDumper.dumpHeap(dump.getAbsolutePath(), true);
        } catch (Exception e) {
          logger.warn("Could not perform HEAP dump (for memory leak analysis) : " + e.getMessage(), e);
          // A partially written dump is removed, and dump is reset to null so the failure message
          // does not point to a missing file.
          if (dump != null) {
            dump.delete();
            dump = null;
          }
        }
      }
      
      String clazz = object.getClass().getName();
      
      StringBuilder message = new StringBuilder();
      message.append("Object '").append(object).append("' was not garbage collected during the timeout of ").append(waitTimeout).append(" ms.");
      if (dump != null) {
        message.append(" \n");
        message.append("A HeapDump was stored in file '").append(dump).append("' for memory leak analysis.\n");
        // For Data objects the message includes an OQL query keyed on the id, so the leaking
        // instance can be found in the dump directly. Other objects only get their class name.
        if (object instanceof Data) {
          String id = ((Data) object).getId();
          message.append("Execute the following OQL query during memory analysis to display the leaking Data (then display incoming reference to show "
                         + "objects retaining this Data) :\n");
          message.append(" SELECT * FROM INSTANCEOF ")
                 .append(clazz)
                 .append(" data WHERE toString(data.id) = \"")
                 .append(id)
                 .append("\"");
        } else {
          message.append("Look for instance of class ").append(clazz).append("\n");
        }
      }

      fail(message.toString());
    }
  }

  public static void assertAlert(Alert expected, Alert alert) {
    // If either alert is null, both must be null. Otherwise they are compared by toString, not
    // equals.
    if (expected == null || alert == null) {
      assertEquals(expected, alert);
    } else {
      assertEquals(expected.toString(), alert.toString());
    }
  }

  /**
   * Assert that Object data are selectable in Workspace expectedEnabledWorkspace
   *
   * @param expectedEnabledWorkspace Workspace
   * @param enabledClasses Classes to test ({@code Class<?>... enabledClasses})
   * @see #assertTypes(boolean, Workspace, Class[])
   */
  public static void assertTypesEnabled(Workspace expectedEnabledWorkspace, Class<?>... enabledClasses) {
    assertTypes(true, expectedEnabledWorkspace, enabledClasses);
  }

  /**
   * Assert that Object data are not selectable in Workspace expectedNotEnabledWorkspace
   *
   * @param expectedNotEnabledWorkspace Workspace
   * @param disabledClasses Classes to test ({@code Class<?>... disabledClasses})
   * @see #assertTypes(boolean, Workspace, Class[])
   */
  public static void assertTypesDisabled(Workspace expectedNotEnabledWorkspace, Class<?>... disabledClasses) {
    assertTypes(false, expectedNotEnabledWorkspace, disabledClasses);
  }

  /**
   * Assert that Object of {@code <?>} classes are or not are enabled from workspace
   *
   * @param expectedIsContained Test if workspace contains or not contains types (Classes) to test
   * @param ws {@link Workspace} to test
   * @param toBeTested Classes of {@code <?>} to test
   * @see Workspace#getTypeMap()
   */
  private static void assertTypes(boolean expectedIsContained, Workspace ws, Class<?>... toBeTested) {
    // Duplicates in toBeTested collapse in the set before comparing against the workspace type
    // keys.
    Set<Class<?>> classes = new HashSet<Class<?>>();
    Collections.addAll(classes, toBeTested);

    Collection<?> enableTypes = Util.cleanCollection(ws.getTypeMap().keySet());

    boolean isactual = false;
    // Enabled is checked with subSet and disabled with interSet, each expected to be empty.
    if (expectedIsContained) {
      isactual = Util.isEmpty(Util.subSet(classes, (Set) enableTypes));
    } else {
      isactual = Util.isEmpty(Util.interSet(classes, (Set) enableTypes));
    }
    assertTrue("Classes [" + classes + "] should be "
               + (expectedIsContained ? "enabled" : "disabled")
               + " in Workspace " + JcmsTestCaseUtil.dataToDebugString(ws)
               + ". Enabled classes are: " + enableTypes,
               isactual);
  }

  /**
   * Assert there is no error in Instance of CheckResult
   *
   * @param result {@link CheckResult} result to be tested
   * @see #assertResult(String, CheckResult)
   */
  public static void assertResult(CheckResult result) {
    assertResult(null, result);
  }

  /**
   * Assert there is no error in Instance of CheckResult
   *
   * @param msg String message
   * @param result CheckResult result to be tested
   */
  public static void assertResult(String msg, CheckResult result) {
    // A null result or an empty error list passes silently.
    if (result != null) {
      List<String> errors = result.getErrors();

      if (Util.notEmpty(errors)) {
        StringBuilder errorMsg = new StringBuilder();

        if (Util.notEmpty(msg)) {
          errorMsg.append(msg).append("\n");
        }

        errorMsg.append(errors.size() + " error(s) occured: ").append(System.lineSeparator());

        int errorIndex = 1;
        for (String error : errors) {
          // Errors are numbered from 1, one per line, for example "1. first error".
          errorMsg.append(errorIndex).append(". ").append(error).append(System.lineSeparator());
          errorIndex++;
        }

        // errorMsg always contains at least the error count line, so this assertion always fails
        // whenever errors were reported. It serves as a failure carrying the numbered error list.
        assertTrue(errorMsg.toString(), Util.isEmpty(errorMsg.toString()));
      }
    }
  }

  /**
   * Asserts that given class does not declare some static Channel fields.<br>
   * Ensure there are no static channel variable leaks inside class.
   *
   * @param clazz The class to be tested
   * @see Channel
   */
  public static void assertNoStaticChannelField(Class<?> clazz) {
    // A null class raises IllegalArgumentException, not an assertion failure.
    if (clazz == null) {
      throw new IllegalArgumentException("clazz argument must not be null.");
    }
    // Only fields declared directly on clazz are checked; inherited fields are not.
    List<Field> result = Arrays.asList(clazz.getDeclaredFields())
        .stream()
        .filter((field) -> {
          if (logger.isDebugEnabled()) {
            logger.debug(MessageFormat.format("Testing field: {0}.{1}", clazz.getSimpleName(), field.getName()));
          }
          // Requires an exact Channel type, so fields declared as a supertype or subtype of
          // Channel are not matched.
          boolean hasValidType = Channel.class.equals(field.getType());

          if (logger.isDebugEnabled()) {
            logger.debug(MessageFormat.format("field.getType() {0}", field.getType()));
          }

          if (!hasValidType) {
            return false;
          }

          return Modifier.isStatic(field.getModifiers());
        })
        .collect(Collectors.toList());

    result
        .forEach((field) -> {
          // fail throws on the first offending field, so later fields are not reported.
          fail(MessageFormat.format("Class {0} should not declare a static Field on Channel! Invalid field found was: {1}", clazz.getName(), field));
        });
  }

  /**
   * Assert that two publications are same based on its AttachWorkspaceSet values
   * @param p1 Publication to be test
   * @param p2 Publication to be test
   */
  public static void assertSameAttachWorkspaceSet(Publication p1, Publication p2) {
    // Null publications raise NullPointerException rather than an assertion failure.
    Objects.requireNonNull(p1);
    Objects.requireNonNull(p2);

    assertSameContent(MessageFormat.format("Publications attachWorkspaceSet between {0} and {1} are not same.", JcmsUtil.dataToString(p1), JcmsUtil.dataToString(p2)),
                      p1.getAttachWorkspaceSet(), p2.getAttachWorkspaceSet());
  }

  /**
   * Assert that publication has same specific set of workspaces
   * @param pub Publication to be test
   * @param wksps workspaces {@link Workspace}
   */
  public static void assertSameAttachWorkspaceSet(Publication pub, Set<Workspace> wksps) {
    Objects.requireNonNull(pub);

    assertSameContent(MessageFormat.format("Invalid AttachWorkspaceSet for {0}.", JcmsUtil.dataToString(pub)),
                      wksps, pub.getAttachWorkspaceSet());
  }

  /**
   * Assert that publication has no attached workspaces
   * @param pub Publication to be test
   */
  public static void assertEmptyAttachWorkspaceSet(Publication pub) {
    Objects.requireNonNull(pub);
    // Passes when the attach set is null or empty.
    assertIsEmpty(pub.getAttachWorkspaceSet());
  }
}
