/*
 * Writes a JSP with one fault per line, its corrected form, and the language and icon properties
 * they refer to, then checks the kinds of error that JspChecker.checkAll reports. Each error is
 * cut to its bracketed kind so the test compares the list of kinds found and their order, not the
 * exact messages.
 */
package com.daldator.jcms.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JspCheckerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static void write(File webapp, String path, String text) throws Exception {
    File file = new File(webapp, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Each line holds one fault, in the order of the expected kinds: an inner foreach without a
   * counter, double quotes inside a double-quoted attribute, a name anchor, System.out, an
   * unmarked getParameter, an image with a border and no alt (two errors), an unknown language
   * key, a missing modal picture, an unknown icon src, a setProperty whose property is an
   * expression, and an include of a .jsp file.
   */
  private static final String BAD = "<daldator:foreach name='a' type='Folder'>\n"
      + "<daldator:foreach name='b' type='Folder'>\n"
      + "</daldator:foreach>\n"
      + "</daldator:foreach>\n"
      + "<daldator:cont content=\"<%= f(\"a\") %>\"/>\n"
      + "<a name=\"top\"/>\n"
      + "<% System.out.println(\"x\"); %>\n"
      + "<% String p = request.getParameter(\"p\"); %>\n"
      + "<img src=\"x.gif\" border=\"0\"/>\n"
      + "<%= glp(\"ui.unknown\") %>\n"
      + "<daldator:modal title='x' picture='nope.png'>\n"
      + "<daldator:icon src=\"missing.gif\" />\n"
      + "<jsp:setProperty name='bean' property=\"<%= prop %>\" value='x' />\n"
      + "<%@ include file=\"/jcore/doHeader.jsp\" %>\n";

  /**
   * GOOD repeats each BAD line in an accepted form, so its file must give no error; the icon line
   * shows that both the "icon:" prefix and the bare key are accepted.
   */
  private static final String GOOD = "<daldator:foreach name='a' type='Folder'>\n"
      + "<daldator:foreach name='b' type='Folder' counter='c2'>\n"
      + "</daldator:foreach>\n"
      + "</daldator:foreach>\n"
      + "<daldator:cont content='<%= f(\"a\") %>'/>\n"
      + "<a href=\"#top\" id=\"top\">x</a>\n"
      + "<% String p = request.getParameter(\"p\"); // JspChecker.VERIFIED_FOR_SECURITY %>\n"
      + "<img src=\"x.gif\" alt=\"x\"/>\n"
      + "<%= glp(\"ui.known\") %>\n"
      + "<daldator:modal title='x' picture='images/ok.gif'>\n"
      + "<daldator:icon src=\"icon:folder\" /> <daldator:icon src=\"folder\" />\n"
      + "<jsp:setProperty name='bean' property='title' value='x' />\n"
      + "<%@ include file=\"/jcore/doHeader.jspf\" %>\n";

  @Test
  public void reportsEachKindOfJspIssueAndAcceptsTheirFixes() throws Exception {
    File webapp = tmp.newFolder("webapp");
    write(webapp, "WEB-INF/daldator/languages/en.prop", "ui.known: Known\n");
    write(webapp, "WEB-INF/daldator/jcms.prop", "icon.folder: images/folder.gif\n");
    // An empty file is enough for the modal picture to count as existing.
    write(webapp, "images/ok.gif", "");
    write(webapp, "jcore/bad.jsp", BAD);
    write(webapp, "jcore/good.jspf", GOOD);
    // A copy of BAD in a debug folder must give no error, so that folder is skipped.
    write(webapp, "debug/skipped.jsp", BAD);

    CheckResult result = JspChecker.checkAll(webapp);

    List<String> kinds = new ArrayList<String>();
    for (String error : result.getErrors()) {
      // Only the bracketed kind of each error is kept; an error from any other file keeps its
      // whole text appended, so a failed comparison shows where it came from.
      kinds.add(error.substring(0, error.indexOf(']') + 1) + (error.contains("jcore/bad.jsp") ? "" : " in " + error));
    }
    assertEquals(Arrays.asList("[NestedForeach]", "[QuoteInQuote]", "[AName]", "[SystemOut]", "[GetParameter]",
        "[Image > missing ALT]", "[Image > invalid attribute: 'border']", "[I18N > missing en.prop property]",
        "[IMG > Modal picture]", "[daldator:icon > src]", "[jsp:useBean > jsp:setProperty]", "[legacy includes]"), kinds);
  }
}
