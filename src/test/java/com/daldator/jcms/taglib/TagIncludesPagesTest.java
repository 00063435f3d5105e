/*
 * Checks what the tag library renders in the running web app from WebApp, mostly by matching
 * strings or patterns in returned HTML. Most tests either fetch a site page through a WebSession
 * or write a throwaway JSP with PageFixtures, request it and delete it afterwards. The include-key
 * test reads jcms.prop straight from the web app copy on disk instead of going through the server.
 * Only the selectable-legend test uses a browser that runs scripts, so a JavaScript error in the
 * chart code fails it.
 */
package com.daldator.jcms.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebApp;
import com.daldator.jcms.test.WebSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

/**
 * The pages that the tags include (jcms.resource.include.<key> and the templates of the pager,
 * the media and the charts): rendered through the REST documentation page, which shows its routes
 * with the panel and list tags. The scripts that the Flot chart tags link, the charts with a
 * selectable legend drawn by a browser that runs them, and the page of the web help link, on a page
 * that uses the tags.
 */
public class TagIncludesPagesTest {

  @Test
  public void restDocShowsTheRoutesThroughThePanelAndListIncludes() throws Exception {
    WebSession browser = WebSession.loggedIn("admin", "admin");
    String doc = browser.get("rest/doc");
    // The expected text holds a literal newline between the two divs, so the panel include's line
    // layout matters here.
    assertTrue(doc, doc.contains("<div class=\"panel\">\n<div class=\"panel-heading\">Routes of the site</div>"));
    assertTrue(doc, doc.contains("<ul class=\"list\">"));
    // Each run of whitespace is collapsed to one space first, so the list item matches whatever
    // line breaks or indentation surround the route and its resource name.
    assertTrue(doc, doc.replaceAll("\\s+", " ").contains("<li class=\"list-item\" >rest/admin/status AdminResource </li>"));
  }

  @Test
  public void everyIncludeKeyNamesAPageOfTheWebApp() throws Exception {
    // The default matches the one WebApp uses, so the file read here belongs to the copy that the
    // server serves.
    File root = new File(System.getProperty("webapp.root", "target/pages-webapp"));
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(new File(root, "WEB-INF/daldator/jcms.prop"))) {
      props.load(in);
    }
    int pages = 0;
    for (String key : props.stringPropertyNames()) {
      String value = props.getProperty(key);
      // A property counts as a page when its key is an include or pager template key, or its value
      // ends in .jsp, and its value is then a path below the web app root.
      if (key.startsWith("jcms.resource.include.") || key.startsWith("pager.template.") || value.endsWith(".jsp")) {
        assertTrue(key + ": " + value, new File(root, value).isFile());
        pages++;
      }
    }
    // This floor stops an empty or wrong property file from passing by checking nothing.
    assertTrue(pages > 80);
  }

  @Test
  public void aBarAndAPieChartLoadTheScriptsThatTheyCall() throws Exception {
    WebSession visitor = new WebSession();
    // The scriptlet gives the bar chart one point (the epoch date, value 2) and the pie one slice
    // ("Articles", 3), and the bar options come through the flot_chart_option body.
    String page = PageFixtures.render(visitor, "flotChartsPagesTest", "<% java.util.Map<java.util.Date, Double> visits = new java.util.HashMap<>(); visits.put(new java.util.Date(0), 2d);"
        + " java.util.Map<String, Double> shares = new java.util.HashMap<>(); shares.put(\"Articles\", 3d); %>"
        + "<daldator:flot_chart name=\"Visits\"><daldator:flot_chart_data label=\"Visits\" valuesMap=\"<%= visits %>\"/>"
        + "<daldator:flot_chart_option>{ series: { bars: { show: true } } }</daldator:flot_chart_option></daldator:flot_chart>"
        + "<daldator:flot_pie_chart name=\"Shares\" valuesMap=\"<%= shares %>\"/>");
    // The newline in the expected text also checks that the hover handler is added right after
    // plotting into the div named chart plus the chart name.
    assertTrue(page, page.contains("jQuery.plot(jQuery(\"#chartVisits\"), data, options);\n$.daldator.analytics.addPlotHover(\"Visits\""));
    assertTrue(page, page.contains("$.daldator.analytics.addLegend({ datasets: data, suffix : \"Shares\""));
    // Each file that the page links answers, and its scripts define what the charts call
    String scripts = String.join("\n", PageFixtures.linkedFiles(visitor, page).values());
    // Each marker only has to appear somewhere in the joined scripts, and linkedFiles has already
    // failed if any linked file answered other than 200.
    for (String called : new String[] { "jQuery v3", "$.plot = function", "name: \"pie\"", "default_options:", "addLegend:", "addClickableLegend:", "addPlotHover:" }) {
      assertTrue(called, scripts.contains(called));
    }
  }

  @Test
  public void chartsWithASelectableLegendAreDrawn() throws Exception {
    File page = PageFixtures.page("selectableChartsPagesTest", "<% java.util.Map<java.util.Date, Double> visits = new java.util.HashMap<>(); visits.put(new java.util.Date(0), 2d); %>"
        + "<daldator:flot_chart name=\"Lone\" selectableLegend=\"true\"><daldator:flot_chart_data label=\"Visits\" valuesMap=\"<%= visits %>\"/></daldator:flot_chart>"
        + "<daldator:flot_chart name=\"Both\" selectableLegend=\"true\" externalLegend=\"true\"><daldator:flot_chart_data label=\"Visits\" valuesMap=\"<%= visits %>\"/></daldator:flot_chart>");
    // A script error of a chart throws
    try (WebClient browser = PageFixtures.scriptedBrowser()) {
      HtmlPage charts = browser.getPage(WebApp.url() + "/selectableChartsPagesTest.jsp");
      // The canvases exist only if the Flot scripts ran, and the legend input only for the chart
      // whose selectable legend is drawn outside it.
      for (String drawn : new String[] { "#chartLone canvas", "#chartBoth canvas", "#chart_legendBoth input" }) {
        assertNotNull(drawn, charts.querySelector(drawn));
      }
    } finally {
      Files.delete(page.toPath());
    }
  }

  @Test
  public void theWebHelpLinkLeadsToAPage() throws Exception {
    WebSession visitor = new WebSession();
    // The capture keeps the popup path without its leading slash, and the request is then sent
    // through the same visitor session.
    Matcher link = Pattern.compile("popupWindow\\('/([^']+)'").matcher(PageFixtures.render(visitor, "webHelpPagesTest", "<daldator:web_help/>"));
    assertTrue(link.find());
    // The path is the assertion message, so a failure names the help page that did not answer.
    assertEquals(link.group(1), 200, visitor.send(HttpRequest.newBuilder(WebSession.uri(link.group(1)))).statusCode());
  }

  @Test
  public void aButtonWritesItsLabelOrItsBodyOnce() throws Exception {
    String page = PageFixtures.render(new WebSession(), "buttonPagesTest",
        "[<daldator:button label=\"Save\"/>][<daldator:button label=\"Save\">Go</daldator:button>]");
    // Each match is a bracket pair holding one element with plain text, so the label and body
    // written together ("SaveGo") or an extra element inside fails the comparisons below.
    Matcher buttons = Pattern.compile("\\[<[^>]*>([^<]*)</\\w+>\\]").matcher(page);
    assertTrue(page, buttons.find());
    assertEquals("Save", buttons.group(1));
    assertTrue(page, buttons.find());
    // When the button has a body, the body text replaces the label.
    assertEquals("Go", buttons.group(1));
  }

  @Test
  public void eachListAndCardsCountItsItemsFromOne() throws Exception {
    // Each collection holds only the root category, so every tag loops once; two identical tags of
    // each kind check that the counter starts again at 1 for each tag instead of going on to 2.
    String page = PageFixtures.render(new WebSession(), "listCountersPagesTest",
        "<% java.util.Collection<Category> cats = Arrays.asList(channel.getRootCategory()); %>"
        + "<daldator:data_list collection='<%= cats %>'>listCounter<%= counter %>.</daldator:data_list>"
        + "<daldator:data_list collection='<%= cats %>'>listCounter<%= counter %>.</daldator:data_list>"
        + "<daldator:cards_data collection='<%= cats %>'>cardsCounter<%= counter %>.</daldator:cards_data>"
        + "<daldator:cards_data collection='<%= cats %>'>cardsCounter<%= counter %>.</daldator:cards_data>");
    // The matches are joined in page order, so one comparison checks both the values and their
    // sequence.
    Matcher counters = Pattern.compile("(?:list|cards)Counter\\d+\\.").matcher(page);
    StringBuilder seen = new StringBuilder();
    while (counters.find()) {
      seen.append(counters.group());
    }
    assertEquals("listCounter1.listCounter1.cardsCounter1.cardsCounter1.", seen.toString());
  }
}
