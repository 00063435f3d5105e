/*
 * Checks that BadgeLevel's lookups by key name and by int value return the constants themselves.
 */
package com.daldator.jcms.shortcut;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BadgeLevelTest {

  @Test
  public void aBadgeLevelIsFoundByItsKeyAndItsValue() {
    assertSame(BadgeLevel.DANGER, BadgeLevel.getFromKey("Danger"));
    assertSame(BadgeLevel.WARNING, BadgeLevel.getFromValue(2));
  }
}
