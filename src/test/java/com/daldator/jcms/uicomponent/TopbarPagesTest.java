/*
 * Exercises the top bar and the pickers over HTTP as the admin. Articles and a portlet are created
 * directly through the data API by the default administrator in the default workspace. The pages
 * and JSON-RPC calls are then checked for the spaces list, the search answer, the context menu
 * links, the inspector each menu opens, and the icon chooser's refusal and echo. The search test
 * polls because the index is filled in the background.
 */
package com.daldator.jcms.uicomponent;

import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.test.WebSession;

import generated.Article;

import java.net.http.HttpRequest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The top bar and the pickers through their pages: the member's spaces and the search answers,
 * a context menu over JSON-RPC and the inspector of each menu, the icon chooser.
 */
public class TopbarPagesTest {

  /**
   * Opens a new admin session on each call, so tests share no cookies.
   */
  private static WebSession admin() throws Exception {
    return WebSession.loggedIn("admin", "admin");
  }

  /**
   * Creates and stores an Article without going through a page, so it has an id at once.
   */
  private static Article article(String title) {
    Channel channel = Channel.getChannel();
    Article article = new Article();
    article.setTitle(title);
    article.setAuthor(channel.getDefaultAdmin());
    article.setWorkspace(channel.getDefaultWorkspace());
    article.performCreate(channel.getDefaultAdmin());
    return article;
  }

  @Test
  public void showsSpacesAndAnswersTheSearch() throws Exception {
    WebSession admin = admin();
    // The title is the search target; "zanzibar" in lower case must find it.
    article("Zanzibar notes");
    String home = admin.get("index.jsp");
    assertTrue(home, home.contains("<ul class=\"topbar-spaces\">") && home.contains(">Default workspace</a>"));
    assertTrue(home, home.contains("action=\"jcore/autocomplete/acTopbarSearch.jsp\""));
    // The search index is written in the background: the page is asked until it lists it
    String found = admin.get("jcore/autocomplete/acTopbarSearch.jsp?autocomplete=zanzibar");
    // Polls at most 150 times, 100 ms apart, about 15 seconds; the assertion below reports the
    // last page fetched.
    for (int i = 0; i < 150 && !found.contains(">Zanzibar notes</a>"); i++) {
      Thread.sleep(100);
      found = admin.get("jcore/autocomplete/acTopbarSearch.jsp?autocomplete=zanzibar");
    }
    assertTrue(found, found.contains(">Zanzibar notes</a>"));
  }

  @Test
  public void contextMenuAnswersOverJsonRpc() throws Exception {
    WebSession admin = admin();
    Article article = article("Context menu article");
    // JSON-RPC request with id 1, calling getCtxMenu of PublicationCtxMenu with the article id and
    // "L".
    String call = "{\"id\":1,\"method\":\"PublicationCtxMenu.getCtxMenu\",\"params\":[\"" + article.getId() + "\",\"L\"]}";
    String answer = admin.send(HttpRequest.newBuilder(WebSession.uri("JSON-RPC")).header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(call))).body();
    // The menu must link the lock operation for this article, with & written as &amp;.
    assertTrue(answer, answer.contains("opLock=true&amp;id=" + article.getId()));
  }

  @Test
  public void inspectOpensTheInspectorFromEachMenu() throws Exception {
    WebSession admin = admin();
    Channel channel = Channel.getChannel();
    generated.PortletSearch portlet = new generated.PortletSearch();
    portlet.setTitle("Inspected portlet");
    portlet.setAuthor(channel.getDefaultAdmin());
    portlet.setWorkspace(channel.getDefaultWorkspace());
    portlet.performCreate(channel.getDefaultAdmin());
    // Each row holds the menu object, the id of the data it is opened on, and the remaining JSON
    // parameters; the category menu takes two of them.
    String[][] menus = { { "CategoryCtxMenu", channel.getRootCategory().getId(), "\"N\",\"\"" },
        { "MemberCtxMenu", channel.getDefaultAdmin().getId(), "\"N\"" },
        { "PublicationCtxMenu", article("Inspected article").getId(), "\"N\"" }, { "PortletCtxMenu", portlet.getId(), "\"N\"" } };
    for (String[] menu : menus) {
      String call = "{\"id\":1,\"method\":\"" + menu[0] + ".getCtxMenu\",\"params\":[\"" + menu[1] + "\"," + menu[2] + "]}";
      String answer = admin.send(HttpRequest.newBuilder(WebSession.uri("JSON-RPC")).header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(call))).body();
      // The inspector link is quoted with single quotes in the menu's answer.
      Matcher link = Pattern.compile("href='(admin/editDataId.jsp[^']*)'").matcher(answer);
      assertTrue(answer, link.find());
      String inspector = admin.get(link.group(1).replace("&amp;", "&"));
      // The inspector page must show the data's id in a table cell.
      assertTrue(inspector, inspector.contains("<td>" + menu[1] + "</td>"));
    }
  }

  @Test
  public void iconChooserAsksForAnIcon() throws Exception {
    WebSession admin = admin();
    admin.get("jcore/field/control/iconChooser.jsp");
    // A choice posted without iconSrc is refused with the prompt.
    String refused = admin.post("jcore/field/control/iconChooser.jsp", "opChooseIcon", "true");
    assertTrue(refused, refused.contains("Choose an icon"));
    String chosen = admin.post("jcore/field/control/iconChooser.jsp", "iconSrc", "images/icon.png", "opChooseIcon", "true");
    // The chosen path is echoed; data-dom-element-id is empty because none was sent.
    assertTrue(chosen, chosen.contains("<p class=\"icon-chosen\" data-dom-element-id=\"\">images/icon.png</p>"));
  }
}
