/*
 * Renders scratch JSPs of the widget and data chooser tags and clicks their buttons in a scripted
 * browser, then checks the field values that the page scripts leave. values reads the current
 * value of each matched node whatever its kind, and pick clicks an entry in a chooser window that
 * the page opened. Each test writes its own page, loads it and deletes the file in finally. The
 * first and third tests log in as admin, while the tab test uses a browser without a login.
 */
package com.daldator.jcms.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebApp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.htmlunit.WebClient;
import org.htmlunit.WebWindow;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.htmlunit.html.HtmlTextArea;
import org.htmlunit.html.HtmlTextInput;
import org.junit.Test;

/**
 * The scripts of the form fields (js/daldator/core/daldator-form.js), in a browser that runs them,
 * on a page of the widget and data chooser tags: the items of a multivalued widget, a chooser's
 * pick, the duration and the moves of the data chooser; the tab strip's add of a text area; the
 * members and groups choosers.
 */
public class FormFieldScriptsPagesTest {

  @Test
  public void theFieldsButtonsAddMoveClearAndChoose() throws Exception {
    // Five fields: words holding one and two, letters with values a and b, member, duration with
    // resolution 1000, and a multivalued list data chooser that starts with no data.
    File page = PageFixtures.page("formFieldScriptsPagesTest", "<form name=\"f\" action=\"#\">"
        + "<daldator:widget editor=\"0\" widgetName=\"words\" value='<%= new String[] { \"one\", \"two\" } %>'/>"
        + "<daldator:widget editor=\"16\" widgetName=\"letters\" enumValues='<%= new String[] { \"a\", \"b\" } %>'"
        + " enumLabels='<%= new String[] { \"A\", \"B\" } %>' value='<%= new String[] { \"a\", \"b\" } %>'/>"
        + "<daldator:widget editor=\"22\" widgetName=\"member\"/>"
        + "<daldator:widget editor=\"29\" widgetName=\"duration\" resolution=\"1000\"/>"
        + "<daldator:data_chooser formName=\"f\" widgetName=\"chosen\" superClass=\"<%= Publication.class %>\" multivalue=\"true\""
        + " listvalue=\"true\" incCount=\"0\" dataList=\"<%= new ArrayList() %>\"/></form>");
    try (WebClient browser = PageFixtures.scriptedBrowser("admin", "admin")) {
      HtmlPage form = browser.getPage(WebApp.url() + "/formFieldScriptsPagesTest.jsp");
      // Add gives an empty item after the first
      form.<HtmlElement>getFirstByXPath("//input[@name='words']/../a[@title]").click();
      assertEquals(List.of("one", "", "two"), values(form, "//input[@name='words']"));
      // Down, then clear
      form.<HtmlElement>getFirstByXPath("//select[@name='letters']/../a[contains(@onclick, 'down')]").click();
      assertEquals(List.of("b", "a"), values(form, "//select[@name='letters']"));
      // The cross clears only the first select, leaving its selected value empty.
      form.<HtmlElement>getFirstByXPath("//select[@name='letters']/../a[@class='cross']").click();
      assertEquals(List.of("", "a"), values(form, "//select[@name='letters']"));
      // The member chooser's pick fills the id and the label
      form.<HtmlElement>getFirstByXPath("//img[contains(@onclick, 'openMbrChooser')]").click();
      // c_2 is the id of the clicked entry; the assertion reads the label input before the member
      // input, then the member input itself.
      pick(browser, "memberChooser.jsp", "c_2");
      assertEquals(List.of("Admin", "c_2"), values(form, "//input[@name='member']/preceding-sibling::input | //input[@name='member']"));
      // The duration's value, in seconds, from its number and unit
      form.<HtmlTextInput>getFirstByXPath("//input[@name='duration_user']").type("2");
      HtmlSelect unit = form.getFirstByXPath("//select[@name='duration_unit']");
      // With the number 2 and the unit 60000, the scripts give 2 × 60000 = 120000, divided by the
      // resolution 1000, which is 120.
      unit.setSelectedAttribute("60000", true);
      assertEquals(List.of("120"), values(form, "//input[@name='duration']"));
      // The data chooser's first value moves down
      form.executeJavaScript("document.f.chosen[0].value = 'c_1'; document.f.chosen_title[0].value = 'One';");
      // The first link whose href contains 'down' moves the first row down one place.
      form.<HtmlElement>getFirstByXPath("//a[contains(@href, \"'down'\")]").click();
      // Three rows are read, and the moved title is now in the middle one.
      assertEquals(List.of("", "One", ""), values(form, "//input[@name='chosen_title']"));
      // Ids are trimmed, so only the id text is compared.
      assertEquals(List.of("", "c_1", ""), values(form, "//input[@name='chosen']").stream().map(String::trim).collect(Collectors.toList()));
    } finally {
      Files.delete(page.toPath());
    }
  }

  @Test
  public void theTabStripAddsATabAndItsTextArea() throws Exception {
    // A multivalued text widget holding one and two; the test expects it shown as a tab strip.
    File page = PageFixtures.page("formFieldScriptsTabs", "<form><daldator:widget editor=\"10\" widgetName=\"notes\""
        + " value='<%= new String[] { \"one\", \"two\" } %>'/></form>");
    try (WebClient browser = PageFixtures.scriptedBrowser()) {
      HtmlPage form = browser.getPage(WebApp.url() + "/formFieldScriptsTabs.jsp");
      // The image in the strip adds a tab, which leads to tabs 1 to 3 and a third, empty, visible
      // text area.
      form.<HtmlElement>getFirstByXPath("//ul[contains(@class, 'wdg-tab')]//img").click();
      assertEquals(List.of("1", "2", "3"), form.<DomElement>getByXPath("//ul[contains(@class, 'wdg-tab')]/li[contains(@class, 'dd')]")
          .stream().map(DomElement::asNormalizedText).collect(Collectors.toList()));
      assertEquals(List.of("one", "two", ""), values(form, "//textarea[@name='notes']"));
      assertTrue(form.<HtmlTextArea>getByXPath("//textarea[@name='notes']").get(2).isDisplayed());
    } finally {
      Files.delete(page.toPath());
    }
  }

  @Test
  public void theMembersAndGroupsWidgetsChooseAnItem() throws Exception {
    // Two chooser widgets, members and groups, with no initial value.
    File page = PageFixtures.page("formFieldScriptsChoosers", "<form><daldator:widget editor=\"23\" widgetName=\"members\"/>"
        + "<daldator:widget editor=\"25\" widgetName=\"groups\"/></form>");
    try (WebClient browser = PageFixtures.scriptedBrowser("admin", "admin")) {
      HtmlPage form = browser.getPage(WebApp.url() + "/formFieldScriptsChoosers.jsp");
      form.<HtmlElement>getFirstByXPath("//img[contains(@onclick, 'openMbrChooser')]").click();
      pick(browser, "memberChooser.jsp", "c_2");
      form.<HtmlElement>getFirstByXPath("//img[contains(@onclick, 'openGrpChooser')]").click();
      pick(browser, "groupChooser.jsp", "c_1");
      // Each input holds the id picked in its own chooser, in page order.
      assertEquals(List.of("c_2", "c_1"), values(form, "//input[@name='members' or @name='groups']"));
    } finally {
      Files.delete(page.toPath());
    }
  }

  /** Picks the data of that id in the chooser page that the form opened. */
  private static void pick(WebClient browser, String chooserPage, String id) throws Exception {
    // Finds the opened chooser by the end of its path; get throws if no such window is open.
    WebWindow chooser = browser.getTopLevelWindows().stream().filter(w -> w.getEnclosedPage().getUrl().getPath().endsWith(chooserPage)).findFirst().get();
    ((HtmlPage) chooser.getEnclosedPage()).<HtmlElement>getFirstByXPath("//a[contains(@onclick, \"pick('" + id + "'\")]").click();
  }

  private static List<String> values(HtmlPage page, String xpath) {
    // A select gives its first selected option's value, a text area its text, and any other node
    // is cast to an input. A node of another kind throws ClassCastException, and a select with
    // nothing selected makes get(0) throw.
    return page.<DomElement>getByXPath(xpath).stream()
        .map(e -> e instanceof HtmlSelect ? ((HtmlSelect) e).getSelectedOptions().get(0).getValueAttribute()
            : e instanceof HtmlTextArea ? ((HtmlTextArea) e).getText() : ((HtmlInput) e).getValue())
        .collect(Collectors.toList());
  }
}
