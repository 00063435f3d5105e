/*
 * Calls the push provider servlet directly with a Basic-authenticated administrator request and
 * checks that a typeFilter which is no valid regular expression gives status 400.
 */
package com.daldator.jcms.push;

import static org.junit.Assert.assertEquals;

import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;
import com.daldator.jcms.test.MockHttpServletResponse;
import com.daldator.jcms.test.WebAppCall;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/**
 * The push notifications of web.xml (ProviderServlet) under /push/provider, each request going
 * through the InitFilter which authenticates it (HTTP Basic).
 */
public class ProviderServletTest extends JcmsTestCase4 {

  @Test
  public void answersBadRequestForAFilterThatIsNoRegularExpression() throws Exception {
    // Push is switched on first, so the answer depends on the filter and not on the feature being
    // off.
    JcmsTestCaseUtil.setProperty("com.daldator.jcms.push.enabled", "true");
    WebAppCall call = new WebAppCall("GET", "/push/provider", null);
    // "jcms(" opens a group that never closes, so it cannot compile as a pattern.
    call.setQueryString("device=d1&typeFilter=jcms(");
    call.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
    MockHttpServletResponse res = call.run(WebAppCall.servlet("ProviderServlet"));
    assertEquals(400, res.getStatus());
  }
}
