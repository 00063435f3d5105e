/*
 * Runs CookieManagementFilter on a mock request and response while a SameSite rule for JSESSIONID
 * is set on the channel. It then checks the Set-Cookie headers that the chain wrote: the
 * JSESSIONID cookie gains SameSite=Lax, and the other header is kept word for word, comma
 * included.
 */
package com.daldator.jcms.servlet;

import static org.junit.Assert.assertEquals;

import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;

import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The cookie rules of the channel properties, applied by the filter to the Set-Cookie headers of
 * the responses that pass through it.
 */
public class CookieManagementFilterTest extends JcmsTestCase4 {

  @Test
  public void theSameSiteRuleKeepsTheCookiesThatItDoesNotRewrite() throws Exception {
    // The rule is scoped to the JSESSIONID cookie: one without SameSite gets Lax.
    channel.setProperty("channel.security.cookies-rules.JSESSIONID.replace-empty-samesite", "Lax");
    try {
      HttpServletResponse response = JcmsTestCaseUtil.getMockHttpServletResponse();
      // The lambda plays the servlet and writes through res, the response handed on by the filter,
      // not through the mock directly.
      new CookieManagementFilter().doFilter(JcmsTestCaseUtil.getMockHttpServletRequest(), response, (req, res) -> {
        HttpServletResponse proxy = (HttpServletResponse) res;
        // A single header holding two cookies joined by a comma; the expected list shows it is
        // neither split nor given SameSite.
        proxy.addHeader("Set-Cookie", "theme=dark; Max-Age=60, lang=en; Max-Age=60");
        proxy.addHeader("Set-Cookie", "JSESSIONID=node01; Path=/");
        proxy.getWriter();
      });
      assertEquals(Arrays.asList("theme=dark; Max-Age=60, lang=en; Max-Age=60", "JSESSIONID=node01; Path=/; SameSite=Lax"),
          response.getHeaders("Set-Cookie"));
    } finally {
      // Cleared in finally, so the rule does not stay on the shared channel for later tests.
      channel.setProperty("channel.security.cookies-rules.JSESSIONID.replace-empty-samesite", null);
    }
  }
}
