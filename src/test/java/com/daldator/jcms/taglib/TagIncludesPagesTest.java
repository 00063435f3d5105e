package com.daldator.jcms.taglib;

import static org.junit.Assert.assertTrue;

import com.daldator.jcms.test.WebSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * The pages that the tags include (jcms.resource.include.<key> and the templates of the pager,
 * the media and the charts): rendered through the REST documentation page, which shows its routes
 * with the panel and list tags.
 */
public class TagIncludesPagesTest {

  @Test
  public void restDocShowsTheRoutesThroughThePanelAndListIncludes() throws Exception {
    WebSession browser = WebSession.loggedIn("admin", "admin");
    String doc = browser.get("rest/doc");
    assertTrue(doc, doc.contains("<div class=\"panel\">\n<div class=\"panel-heading\">Routes of the site</div>"));
    assertTrue(doc, doc.contains("<ul class=\"list\">"));
    assertTrue(doc, doc.replaceAll("\\s+", " ").contains("<li class=\"list-item\" >rest/admin/status AdminResource </li>"));
  }

  @Test
  public void everyIncludeKeyNamesAPageOfTheWebApp() throws Exception {
    File root = new File(System.getProperty("webapp.root", "target/pages-webapp"));
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(new File(root, "WEB-INF/daldator/jcms.prop"))) {
      props.load(in);
    }
    int pages = 0;
    for (String key : props.stringPropertyNames()) {
      String value = props.getProperty(key);
      if (key.startsWith("jcms.resource.include.") || key.startsWith("pager.template.") || value.endsWith(".jsp")) {
        assertTrue(key + ": " + value, new File(root, value).isFile());
        pages++;
      }
    }
    assertTrue(pages > 80);
  }
}
