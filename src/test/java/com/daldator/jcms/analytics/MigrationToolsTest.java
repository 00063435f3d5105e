/*
 * Runs MigrationTools.main on a temporary folder of daily XML stat files and checks the JSON event
 * files it writes, with no Channel started. The arguments are the stats folder, the first and last
 * days as ddMMyyyy, and the output folder. The test writes stat files for three days and expects
 * event files for the first two only, so both bounds of the range are included and later days are
 * left out.
 */
package com.daldator.jcms.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tool runs without a Channel, as from the command line. */
public class MigrationToolsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * One stat element that lasts 500 ms from start; extra carries further attributes, such as a
   * member id, an HTTP method and URI, or a user agent.
   */
  private static String stat(long start, String id, String extra) {
    return "<stat startDate=\"" + start + "\" endDate=\"" + (start + 500) + "\" id=\"" + id + "\" type=\"generated.Article\" urid=\"j\" "
        + extra + "/>\n";
  }

  @Test
  public void migratesTheStatFilesOfTheDateRangeToEventFiles() throws Exception {
    SimpleDateFormat day = new SimpleDateFormat("yyyy_MM_dd");
    // 10:00 local time on 5 March, so every stat falls well inside its day; march6 is exactly 24
    // hours later.
    long march5 = day.parse("2024_03_05").getTime() + 10 * 3600 * 1000L;
    long march6 = march5 + 24 * 3600 * 1000L;
    File stats = tmp.newFolder("stats");
    Files.write(new File(stats, "daldatorStats_2024_03_05.xml").toPath(),
        (stat(march5, "j_10", "mid=\"j_2\" method=\"GET\" uri=\"/jcms/j_10/news\"") + stat(march5 + 1000, "j_11", "userAgent=\"Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0\"")).getBytes(StandardCharsets.UTF_8));
    Files.write(new File(stats, "daldatorStats_2024_03_06.xml").toPath(), stat(march6, "j_12", "").getBytes(StandardCharsets.UTF_8));
    Files.write(new File(stats, "daldatorStats_2024_03_07.xml").toPath(), stat(march6 + 86400000L, "j_13", "").getBytes(StandardCharsets.UTF_8));
    File events = tmp.newFolder("events");

    MigrationTools.main(new String[] { stats.getPath(), "05032024", "06032024", events.getPath() });

    String[] names = events.list();
    Arrays.sort(names);
    assertEquals("[analytics_2024_03_05.json, analytics_2024_03_06.json]", Arrays.toString(names));
    // The event file is wrapped in brackets and parsed, so its objects must form the items of a
    // JSON array, in the order of the stats.
    JsonNode day5 = new ObjectMapper().readTree("[" + new String(Files.readAllBytes(new File(events, names[0]).toPath()), StandardCharsets.UTF_8) + "]");
    assertEquals(2, day5.size());
    String first = day5.get(0).toString();
    assertTrue(first, first.contains("\"j_10\"") && first.contains("\"j_2\"") && first.contains("/jcms/j_10/news") && first.contains("\"access\""));
    assertTrue(day5.get(1).toString().contains("\"j_11\"") && day5.get(1).toString().contains("Firefox/120.0"));
    String day6 = new String(Files.readAllBytes(new File(events, names[1]).toPath()), StandardCharsets.UTF_8);
    assertTrue(day6, day6.contains("\"j_12\"") && !day6.contains("\"j_13\""));
  }
}
