package com.daldator.jcms.front;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.test.WebSession;

import org.junit.Test;

/**
 * Logging in and out through the pages: the login form of the top bar (read by InitFilter's
 * authentication), and front/logout.jsp.
 */
public class LoginPagesTest {

  @Test
  public void logsInAndOut() throws Exception {
    WebSession browser = new WebSession();
    String home = browser.get("index.jsp");
    assertTrue(home, home.contains("name=\"password\""));

    String refused = browser.post("index.jsp", "login", "admin", "password", "wrong", "opLogin", "true");
    assertTrue(refused, refused.contains("Wrong login or password."));
    assertTrue(refused.contains("name=\"password\""));

    String logged = browser.post("index.jsp", "login", "admin", "password", "admin", "opLogin", "true");
    assertFalse(logged, logged.contains("name=\"password\""));
    assertTrue(logged, logged.contains("href=\"front/logout.jsp\""));

    // Without its token the logout only asks; with it the session ends
    assertTrue(browser.get("front/logout.jsp").contains("Do you want to log out?"));
    String out = browser.post("front/logout.jsp");
    assertTrue(out, out.contains("name=\"password\""));
    assertTrue(browser.get("index.jsp").contains("name=\"password\""));
  }
}
