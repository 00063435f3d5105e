package com.daldator.jcms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebApp;
import com.daldator.jcms.test.WebSession;

import generated.JPortal;

import java.util.Set;

import org.junit.Test;

/**
 * The front end of the pages: the colours of a chart's legend (the monitoring page, through the
 * chart tag), the accessibility context's stylesheets on the home, and the CSS and JS files that a
 * page-builder page links.
 */
public class FrontEndPagesTest {

  @Test
  public void aChartsLegendHasTheDefaultColours() throws Exception {
    String page = WebSession.loggedIn("admin", "admin").get("admin/monitoringChart.jsp");
    assertTrue(page, page.contains("<ul class='legend list-unstyled'><li><span><div class='color-box' style='border-color:#337ab7;"));
    assertFalse(page, page.contains("color:null"));
    assertTrue(page, page.contains("data-daldator-chart=\"{&#34;type&#34;:&#34;line&#34;"));
    assertTrue(page, page.contains("chart%2Fchart.css"));
  }

  @Test
  public void theHomeLinksTheStylesheetOfTheAccessibilityContext() throws Exception {
    WebSession visitor = new WebSession();
    assertFalse(visitor.get("").contains("contrast.css"));
    visitor.get("admin/switchAccessibilityContext.jsp");
    visitor.post("admin/switchAccessibilityContext.jsp", "accessibilitycontext", "contrast", "redirect", "index.jsp", "opSwitch", "true");
    assertTrue(visitor.get("").contains("contrast.css"));
    assertTrue(visitor.get("index.jsp").contains("contrast.css"));
  }

  @Test
  public void everyFileThatAPageBuilderPageLinksIsServed() throws Exception {
    WebApp.url();
    Channel channel = Channel.getChannel();
    JPortal jPortal = new JPortal();
    jPortal.setTitle("Front end page");
    jPortal.setDisplayScrollToTop(true);
    jPortal.setAuthor(channel.getDefaultAdmin());
    jPortal.setWorkspace(channel.getDefaultWorkspace());
    jPortal.performCreate(channel.getDefaultAdmin());

    // Its editor gets the files of the simple edition too, and each linked file answers
    WebSession admin = WebSession.loggedIn("admin", "admin");
    String page = admin.get("display/" + jPortal.getId());
    Set<String> files = PageFixtures.linkedFiles(admin, page).keySet();
    assertTrue(page, files.contains("js/daldator/jportal/daldator-jportal-fulldisplay-scroll-to-top.js"));
    assertTrue(page, files.contains("js/daldator/jportal/jportal-simple-edition.js"));
  }
}
