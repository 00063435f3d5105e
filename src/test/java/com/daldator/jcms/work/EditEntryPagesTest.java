/*
 * Checks edit.jsp, the entry that the work area's context menus link to, by taking links out of
 * the pages a WorkAreaSession gets and following them. link pulls an href path from a page.
 * confirm first sends that path as a GET that must answer with a confirmation form, then submits
 * it to edit.jsp. Each change is then checked on the Channel.
 */
package com.daldator.jcms.work;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The edit entry edit.jsp that the context menus link: an operation link is confirmed with the
 * session's token, then done by the data's own edit page; the icons of the work area and of the
 * icon chooser are images of the web app; the alerts of the code read as sentences.
 */
public class EditEntryPagesTest {

  /** The path of the context menu's link of the publication whose href starts with start, unescaped. */
  private static String link(String page, String start) {
    // The start is quoted as literal text, still in its &amp; form, and may only be followed by &
    // and more query or by the closing quote. So for id c_5 a link to c_55 does not match. A
    // capture such as edit.jsp?opLock=true&amp;id=c_5 comes back as edit.jsp?opLock=true&id=c_5.
    Matcher m = Pattern.compile("href='/(" + Pattern.quote(start) + "(&[^']*)?)'").matcher(page);
    assertTrue(start, m.find());
    return m.group(1).replace("&amp;", "&");
  }

  /** Follows the link (a GET without token), then submits the confirmation form that edit.jsp shows. */
  private static void confirm(WorkAreaSession browser, String path) throws Exception {
    String form = browser.get(path);
    assertTrue(form, form.contains("<form method=\"post\" action=\"edit.jsp\">"));
    browser.submit(path, "edit.jsp");
  }

  @Test
  public void theContextMenuLocksUnlocksArchivesAndDeletesThroughEditJsp() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    Publication first = browser.createArticle("Quince to archive");
    Publication second = browser.createArticle("Quince to delete");
    Channel channel = Channel.getChannel();

    // Lock and unlock are each checked on the strong lock of the publication, read again from the
    // channel after each confirmation.
    confirm(browser, link(browser.get("work/pubBrowser.jsp"), "edit.jsp?opLock=true&amp;id=" + first.getId()));
    assertNotNull(channel.getPublication(first.getId()).getStrongLock());
    confirm(browser, link(browser.get("work/pubBrowser.jsp"), "edit.jsp?opUnlock=true&amp;id=" + first.getId()));
    assertNull(channel.getPublication(first.getId()).getStrongLock());

    // This link carries opUpdate with status 20; afterwards the channel returns null for the id.
    confirm(browser, link(browser.get("work/pubBrowser.jsp"), "edit.jsp?id=" + first.getId() + "&amp;opUpdate=true&amp;pstatus=20"));
    assertNull(channel.getPublication(first.getId()));

    String page = browser.get("work/pubBrowser.jsp");
    // The delete entry sits in a data-daldator-confirm-url attribute, not an href, so its path is
    // written out rather than taken by link.
    assertTrue(page, page.contains("data-daldator-confirm-url=\"edit.jsp?pubId=" + second.getId() + "\""));
    confirm(browser, "edit.jsp?pubId=" + second.getId());
    assertNull(channel.getPublication(second.getId()));
  }

  @Test
  public void theEditEntryOpensTheEditPageOfTheDataOrTellsThatTheIdIsUnknown() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    Channel channel = Channel.getChannel();
    Category root = channel.getRootCategory();
    assertTrue(browser.get("edit.jsp?id=" + root.getId()).contains("action=\"work/editCat.jsp\""));
    assertTrue(browser.get("edit.jsp?id=" + channel.getDefaultAdmin().getId()).contains("action=\"admin/editMember.jsp\""));
    // An id that matches no data still gets a page, with a message naming the id.
    String unknown = browser.get("edit.jsp?id=nosuch");
    assertTrue(unknown, unknown.contains("There is no data with the id nosuch."));
  }

  @Test
  public void theIconsOfTheWorkAreaAndOfTheIconChooserAreImagesOfTheWebApp() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    browser.createArticle("Quince with icons");
    String pages = browser.get("work/pubBrowser.jsp") + browser.get("jcore/field/control/iconChooser.jsp");
    assertTrue(pages, pages.contains("name=\"iconSrc\""));
    // Image sources are resolved as files under the web app's directory: the webapp.root property,
    // or target/pages-webapp by default.
    File root = new File(System.getProperty("webapp.root", "target/pages-webapp"));
    Matcher img = Pattern.compile("<img src=\"([^\"]*)\"").matcher(pages);
    int count = 0;
    for (; img.find(); count++) {
      assertTrue(img.group(1), new File(root, img.group(1)).isFile());
    }
    // More than ten images must have been found, so the loop cannot pass on pages with none.
    assertTrue(count > 10);
  }

  @Test
  public void theAlertsOfTheCodeReadAsSentences() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    Publication pub = browser.createArticle("Quince alerted");
    Member admin = Channel.getChannel().getDefaultAdmin();
    String[][] alerts = { { "publication", "request-unlock" }, { "publication", "notify-followers" }, { "recommendation", "notification" },
        { "recommendation", "appstore" }, { "workflow", "state-in" }, { "mention", "notification" } };
    for (String[] alert : alerts) {
      AlertBuilder builder = new AlertBuilder(Alert.Level.INFO, alert[0], alert[1], pub, admin);
      String text = builder.getTitle(admin) + " " + builder.getShortDescription(admin) + " " + builder.getDescription(admin);
      // The title, short description and description together must hold no raw alert.msg. text.
      // Only the appstore alert is expected to name the application rather than the publication.
      assertFalse(text, text.contains("alert.msg."));
      assertTrue(text, text.contains(alert[1].equals("appstore") ? "recommends the application" : "Quince alerted"));
    }
  }
}
