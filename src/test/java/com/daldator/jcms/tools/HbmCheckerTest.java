/*
 * Checks HbmChecker against Hibernate mapping files written under WEB-INF/classes of a temporary
 * web app. writeHbm wraps a class element in a hibernate-mapping document, and mapping builds that
 * element from a table name, an optional read-write cache directive and extra property markup. The
 * tests read errors back through CheckResult, as a list, a count or one string. One test captures
 * log4j output to check what main logs for a missing directory.
 */
package com.daldator.jcms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HbmCheckerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The written file is returned so tests can compare it with the path quoted in error messages.
   */
  private File writeHbm(File webapp, String name, String classBody) throws Exception {
    File file = new File(webapp, "WEB-INF/classes/" + name);
    file.getParentFile().mkdirs();
    String xml = "<?xml version='1.0'?>\n<hibernate-mapping>\n" + classBody + "\n</hibernate-mapping>\n";
    Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * The table name is used both as the class name suffix, as in "a.G_GOOD", and as the table
   * attribute; every class gets an id named rowId.
   */
  private static String mapping(String table, boolean cache, String property) {
    return "<class name='a." + table + "' table='" + table + "'>" + (cache ? "<cache usage='read-write'/>" : "")
        + "<id name='rowId'/>" + property + "</class>";
  }

  @Test
  public void acceptsACachedMappingAndReportsOneWithoutCache() throws Exception {
    File webapp = tmp.newFolder("webapp");
    writeHbm(webapp, "Good.hbm.xml", mapping("G_GOOD", true, "<property name='title' index='good_title'/>"));
    // With no cache element, this mapping is expected to cause the only error, quoting its file.
    File bad = writeHbm(webapp, "Bad.hbm.xml", mapping("G_BAD", false, ""));

    List<String> errors = HbmChecker.check(webapp).getErrors();

    assertEquals(errors.toString(), 1, errors.size());
    assertEquals("No cache directive in " + bad, errors.get(0));
  }

  @Test
  public void reportsNameLengthsReusedIndicesBadXmlAndKnowsItsExceptions() throws Exception {
    File webapp = tmp.newFolder("webapp");
    // 32 characters, two over the limit of 30 in the expected message.
    String longName = "T_123456789012345678901234567890";
    writeHbm(webapp, "Long.hbm.xml", mapping(longName, true, ""));
    // The property name has 29 characters, against the limit of 28 in the expected message.
    writeHbm(webapp, "Prop.hbm.xml", mapping("T_PROP", true, "<property name='a2345678901234567890123456789'/>"));
    writeHbm(webapp, "Idx1.hbm.xml", mapping("T_IDX1", true, "<property name='title' index='same_idx'/>"));
    // Both mappings declare the same index, which is expected to be reported as reused.
    writeHbm(webapp, "Idx2.hbm.xml", mapping("T_IDX2", true, "<property name='title' index='same_idx'/>"));
    // The set has its own table and no cache element, so it is reported even though its class is
    // cached.
    writeHbm(webapp, "Set.hbm.xml", mapping("T_SET", true, "<set name='ids' table='T_SET_IDS'><key column='id'/></set>"));
    // The expected count of five comes from the long table, the long property, the reused index,
    // the uncached set and the broken file. That leaves no room for errors from this file, which
    // has no cache, or from default_Bad.hbm.xml, which has no cache and a long table, so both are
    // exceptions the checker skips.
    writeHbm(webapp, "DBEventLog.hbm.xml", mapping("T_LOG", false, ""));
    writeHbm(webapp, "default_Bad.hbm.xml", mapping(longName, false, ""));
    File broken = new File(webapp, "WEB-INF/classes/Broken.hbm.xml");
    // Truncated XML, expected to be reported as a parse exception that quotes the file.
    Files.write(broken.toPath(), "<hibernate-mapping><class".getBytes(StandardCharsets.UTF_8));

    CheckResult result = HbmChecker.check(webapp);
    String errors = result.getErrorAsString();

    assertEquals(errors, 5, result.getErrorCount());
    assertTrue(errors, errors.contains("Table " + longName + " is too long (32 / 30)"));
    assertTrue(errors, errors.contains("Property name a2345678901234567890123456789 is too long (29 / 28)"));
    assertTrue(errors, errors.contains("Index same_idx in HBM "));
    assertTrue(errors, errors.contains("No cache directive in set T_SET_IDS of "));
    assertTrue(errors, errors.contains("An exception occured while parsing " + broken));
  }

  @Test
  public void reportsAnEmptyTableName() throws Exception {
    File webapp = tmp.newFolder("webapp");
    // Passing "" to mapping gives table='' and a class named "a.".
    File empty = writeHbm(webapp, "Empty.hbm.xml", mapping("", true, ""));

    assertEquals(Arrays.asList("Empty table in HBM " + empty), HbmChecker.check(webapp).getErrors());
  }

  @Test
  public void stopsOnAMissingWebappDirectory() throws Exception {
    StringWriter log = new StringWriter();
    WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
    Logger.getRootLogger().addAppender(appender);
    try {
      HbmChecker.main(new String[] { new File(tmp.getRoot(), "missing").getPath() });
    } finally {
      Logger.getRootLogger().removeAppender(appender);
    }
    // The log must hold the error for the bad directory and nothing showing that hbm files were
    // looked for, so the tool stops at that point.
    assertTrue(log.toString(), log.toString().contains("ERROR - Bad webapp directory ") && !log.toString().contains("hbm files in"));
  }
}
