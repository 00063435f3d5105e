/*
 * Drives the alert and recommendation pages through HTTP sessions and checks their HTML with
 * substring tests and regular expressions. An admin posts the send form or the recommendation
 * modal, and each recipient then logs in and reads its alert app. Two recipients are created once
 * for the class and disabled after the last test. Logins and subjects carry a per-run suffix, so
 * text left by earlier runs is not matched. Each send is followed by AlertBuilder.waitForSending
 * before any recipient reads.
 */
package com.daldator.jcms.alert;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The alert application, the sending of an alert and the recommendation of a publication, through
 * their pages.
 */
public class AlertPagesTest {

  /**
   * Per-run suffix: the clock in milliseconds modulo 1000000, written in base 36, so it has at
   * most four characters; for example 1234567 ms gives 234567, which is written 50zr.
   */
  private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000L, 36);

  /**
   * Recipients shared by every test, created before the first test and disabled after the last.
   */
  private static Member first;
  private static Member second;

  @BeforeClass
  public static void createMembers() throws Exception {
    first = PageFixtures.member("alerta" + RUN);
    second = PageFixtures.member("alertb" + RUN);
  }

  @AfterClass
  public static void disableMembers() {
    PageFixtures.disable(first, second);
  }

  @Test
  public void adminSendsAnAlertThatEachRecipientReadsAndMarksRead() throws Exception {
    WebSession admin = PageFixtures.login("admin", "admin");
    admin.get("jcore/alert/sendAlert.jsp");
    // A blank subject is posted first and must be answered with the empty-field message; the same
    // page then takes the valid send.
    String refused = admin.post("jcore/alert/sendAlert.jsp", "members", first.getId(), "members", second.getId(),
        "subject", "", "message", "Noon", "opSend", "true");
    assertTrue(refused, refused.contains("The field \"Subject\" is empty."));
    String subject = "Stop at noon " + RUN;
    String sent = admin.post("jcore/alert/sendAlert.jsp", "members", first.getId(), "members", second.getId(),
        "subject", subject, "message", "The server stops at noon.", "alertLevelKey", "warning", "opSend", "true");
    assertTrue(sent, sent.contains("The alert is sent."));
    // Waits for AlertBuilder to finish sending, so each recipient's pages are read after its
    // alerts exist.
    AlertBuilder.waitForSending();

    for (Member member : new Member[] { first, second }) {
      WebSession browser = PageFixtures.login(member.getLogin());
      String unread = browser.get("jcore/alert/app/alertApp.jsp");
      assertTrue(unread, unread.contains(subject));
      // Takes the value of the first alerts checkbox on the unread page and posts it with opRead;
      // the subject must then leave the default list and appear under alertReadMode=read.
      Matcher id = Pattern.compile("name=\"alerts\" value=\"([^\"]+)\"").matcher(unread);
      assertTrue(id.find());
      browser.post("jcore/alert/app/alertApp.jsp", "alerts", id.group(1), "opRead", "true");
      assertFalse(browser.get("jcore/alert/app/alertApp.jsp").contains(subject));
      assertTrue(browser.get("jcore/alert/app/alertApp.jsp?alertReadMode=read").contains(subject));
    }
  }

  @Test
  public void aMemberDeletesItsAlertsFromTheListThatItsAlertsLink() throws Exception {
    WebSession admin = PageFixtures.login("admin", "admin");
    admin.get("jcore/alert/sendAlert.jsp");
    for (String subject : new String[] { "Kept " + RUN, "Dropped " + RUN }) {
      admin.post("jcore/alert/sendAlert.jsp", "members", second.getId(), "subject", subject, "message", subject, "opSend", "true");
    }
    AlertBuilder.waitForSending();
    WebSession browser = PageFixtures.login(second.getLogin());
    // The alert app links to the member's list page; that href, query string included, becomes the
    // target of every later get and post.
    Matcher link = Pattern.compile("href=\"(jcore/alert/alertList.jsp[^\"]*)\"").matcher(browser.get("jcore/alert/app/alertApp.jsp"));
    assertTrue(link.find());
    String list = browser.get(link.group(1));
    // DOTALL and the lazy .*? pick the first alert checkbox after the Dropped subject's strong
    // tag, even across line breaks, so the Kept alert's id is not taken.
    Matcher id = Pattern.compile("Dropped " + RUN + "</strong>.*?name=\"alert\" value=\"([^\"]+)\"", Pattern.DOTALL).matcher(list);
    assertTrue(list, id.find());
    String deleted = browser.post(link.group(1), "alert", id.group(1), "opDelete", "true");
    assertTrue(deleted, deleted.contains("Kept " + RUN) && !deleted.contains("Dropped " + RUN));
    // An id that matches no alert gets the page's no-data message rather than an error.
    String wrong = browser.post(link.group(1), "alert", "0_Alert", "opDelete", "true");
    assertTrue(wrong, wrong.contains("There is no data with the id 0_Alert."));
    // Delete-all takes no id, and the list then reports 0 alert(s).
    String none = browser.post(link.group(1), "opDeleteAll", "true");
    assertTrue(none, none.contains("0 alert(s)"));
  }

  @Test
  public void aPublicationRecommendedToAMemberIsInItsRecommendations() throws Exception {
    FileDocument doc = PageFixtures.document("Guide " + RUN);
    WebSession admin = PageFixtures.login("admin", "admin");
    admin.get("front/recommendation/recommendationModal.jsp?recommendedDataId=" + doc.getId());
    String refused = admin.post("front/recommendation/recommendationModal.jsp", "recommendedDataId", doc.getId(), "message", "Read it",
        "opSend", "true");
    // With no member or group chosen, the recommendation is refused.
    assertTrue(refused, refused.contains("Please choose at least one member or group."));
    String sent = admin.post("front/recommendation/recommendationModal.jsp", "recommendedDataId", doc.getId(), "members", first.getId(),
        "message", "Read it " + RUN, "opSend", "true");
    assertTrue(sent, sent.contains("The recommendation is sent."));

    String received = PageFixtures.login(first.getLogin()).get("jcore/alert/app/alertApp.jsp?alertTab=recommendation");
    assertTrue(received, received.contains("Guide " + RUN));
    assertTrue(received, received.contains("Read it " + RUN));
    // The second member, to whom nothing was recommended, must not see the document.
    assertFalse(PageFixtures.login(second.getLogin()).get("jcore/alert/app/alertApp.jsp?alertTab=recommendation").contains("Guide " + RUN));
  }

  @Test
  public void anAlertWhoseChannelsPropertyNamesAnUnknownChannelIsStillSent() throws Exception {
    // The channels property for admin alerts is saved, set to a name that matches no channel, and
    // restored in finally whatever the outcome; the alert must still reach the unread list.
    String channels = Channel.getChannel().getProperty("alert.name.admin.send-alert.channels");
    Channel.getChannel().setProperty("alert.name.admin.send-alert.channels", "nochannel");
    try {
      WebSession admin = PageFixtures.login("admin", "admin");
      admin.get("jcore/alert/sendAlert.jsp");
      String subject = "Unknown channel " + RUN;
      admin.post("jcore/alert/sendAlert.jsp", "members", first.getId(), "subject", subject, "message", subject, "opSend", "true");
      AlertBuilder.waitForSending();
      String unread = PageFixtures.login(first.getLogin()).get("jcore/alert/app/alertApp.jsp");
      assertTrue(unread, unread.contains(subject));
    } finally {
      Channel.getChannel().setProperty("alert.name.admin.send-alert.channels", channels);
    }
  }
}
