/*
 * Checks two JcmsUtil helpers on plain values, with no stored data.
 */
package com.daldator.jcms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.test.JcmsTestCase4;

import java.util.Collections;

import org.junit.Test;

public class JcmsUtilTest extends JcmsTestCase4 {

  @Test
  public void theUpdatedDataHoldOnlyTheMappedDataAndLeaveTheGivenArray() {
    Category news = new Category();
    Category sport = new Category();
    Category copy = new Category();
    Category[] categories = { news, sport };
    // Only news is a key of the map, so the result holds its copy and drops sport. The result
    // keeps the Category array type, and the given array is left unchanged.
    Data[] updated = JcmsUtil.getUpdatedData(categories, Collections.singletonMap(news, copy));
    assertArrayEquals(new Data[] { copy }, updated);
    assertTrue(updated instanceof Category[]);
    assertArrayEquals(new Category[] { news, sport }, categories);
  }

  @Test
  public void theNameOfAUrlIsItsLastSegmentWithoutExtension() {
    assertEquals("report", JcmsUtil.computeName("http://www.example.com/docs/report.pdf"));
    // A URL whose last segment has no extension comes back whole, not as its last segment.
    assertEquals("http://www.example.com/about", JcmsUtil.computeName("http://www.example.com/about"));
  }
}
