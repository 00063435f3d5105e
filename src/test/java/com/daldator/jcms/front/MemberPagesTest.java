/*
 * Drives the member pages over HTTP with WebSession, reads each answer as HTML text, and checks
 * both the message shown and the Member stored in Channel. The signup and profile tests keep their
 * members in the shared array created, which is handed over once after the class. The reset and
 * notification tests hand theirs over in a finally block. Every login ends with RUN, so a second
 * run on the same data makes new accounts instead of meeting old ones. The photo test builds its
 * multipart body by hand and sends it through WebSession.send.
 */
package com.daldator.jcms.front;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.ResetPasswordHandler;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The pages of the members: sign-up and its confirmation, the profile and its photo, the reset of
 * a forgotten password, the criteria of the notifications.
 */
public class MemberPagesTest {

  /** Suffix of the logins, new at each run on the same data. */
  private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000L, 36);

  /**
   * Slot 0 holds the signup member and slots 1 and 2 the two profile members; a slot stays null
   * when its test fails before filling it.
   */
  private static Member[] created = new Member[3];

  /**
   * Runs once after every test of the class, whatever their outcome, and passes the whole array to
   * PageFixtures.disable.
   */
  @AfterClass
  public static void disableMembers() {
    PageFixtures.disable(created);
  }

  /**
   * The form is loaded before it is posted, as a browser would. The first post leaves email empty
   * to get the refusal. The second post is complete: the member then exists, is disabled, and
   * waits for its confirmation.
   */
  @Test
  public void aVisitorSignsUpAndConfirms() throws Exception {
    WebSession visitor = new WebSession();
    visitor.get("front/signup.jsp");
    String refused = visitor.post("front/signup.jsp", "mbrLogin", "signup" + RUN, "password1", "secret29", "password2", "secret29",
        "name", "Signer", "email", "", "opSignup", "true");
    assertTrue(refused, refused.contains("Please enter your email address."));

    String sent = visitor.post("front/signup.jsp", "mbrLogin", "signup" + RUN, "password1", "secret29", "password2", "secret29",
        "name", "Signer", "email", "signup" + RUN + "@localhost.localdomain", "opSignup", "true");
    assertTrue(sent, sent.contains("A mail was sent to signup" + RUN + "@localhost.localdomain"));
    Member member = Channel.getChannel().getMemberFromLogin("signup" + RUN);
    created[0] = member;
    assertTrue(member.isDisabled());

    // The link of the mail, then the password of the account
    String link = member.getSignupConfirmationUrl("secret29").substring(Channel.getChannel().getUrl().length());
    // link is the URL of the mail with the channel URL cut off its front, so a path relative to
    // the site with its query. Opening it shows the confirmation form.
    assertTrue(visitor.get(link).contains("name=\"opConfirmSignup\""));
    // The key stands URL-encoded in the query of the link; it is taken from there and decoded
    // before it is posted as a plain field.
    Matcher key = Pattern.compile("signupKey=([^&]+)").matcher(link);
    assertTrue(link, key.find());
    String welcome = visitor.post("front/signupv.jsp", "mid", member.getId(), "signupKey", URLDecoder.decode(key.group(1), StandardCharsets.UTF_8),
        "password1", "secret29", "opConfirmSignup", "true");
    assertTrue(welcome, welcome.contains("Welcome to JCMS: your registration is confirmed."));
    // The member is read again by id and is now enabled; a logout link on the home page after a
    // login proves that the account works.
    assertFalse(Channel.getChannel().getMember(member.getId()).isDisabled());
    assertTrue(PageFixtures.login("signup" + RUN).get("index.jsp").contains("href=\"front/logout.jsp\""));
  }

  /**
   * Each member first gets the refusal of an empty name, then saves a full profile whose redirect
   * leads to its display page, which must show the phone. The full name joins firstName and name,
   * for example "profilea" + RUN + " Smith".
   */
  @Test
  public void twoMembersEditTheirProfilesAndOneSetsAPhoto() throws Exception {
    created[1] = PageFixtures.member("profilea" + RUN);
    created[2] = PageFixtures.member("profileb" + RUN);
    for (Member member : new Member[] { created[1], created[2] }) {
      WebSession browser = PageFixtures.login(member.getLogin());
      browser.get("front/editProfile.jsp");
      String refused = browser.post("front/editProfile.jsp", "id", member.getId(), "name", "", "opUpdateProfile", "true");
      assertTrue(refused, refused.contains("Please enter a name."));
      String shown = browser.post("front/editProfile.jsp", "id", member.getId(), "name", "Smith", "firstName", member.getLogin(),
          "phone", "555 0129", "redirect", "front/displayMember.jsp?mid=" + member.getId(), "opUpdateProfile", "true");
      assertTrue(shown, shown.contains("555 0129"));
      assertEquals(member.getLogin() + " Smith", Channel.getChannel().getMember(member.getId()).getFullName());
    }

    // The photo: the upload of an image, then its crop
    WebSession browser = PageFixtures.login("profilea" + RUN);
    String upload = browser.get("front/editMemberPhoto.jsp");
    BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    // The hand-built body must carry the CSRF token itself, so it is read from the hidden field of
    // the upload page fetched just before.
    String crop = multipart(browser, "front/editMemberPhoto.jsp", token(upload), png.toByteArray());
    assertTrue(crop, crop.contains("name=\"x1\""));
    // The second step is posted for created[1], the member logged in here as "profilea" + RUN.
    String saved = browser.post("front/editMemberPhoto.jsp", "formStep", "1", "mbrId", created[1].getId(), "opFinish", "true");
    assertTrue(saved, saved.contains("The photo is saved."));
    String photo = Channel.getChannel().getMember(created[1].getId()).getPhoto();
    assertNotNull(photo);
    BufferedImage square = ImageIO.read(new File(Channel.getChannel().getRealPath(photo)));
    // The upload is 40 by 30; the saved photo is expected as a square of the shorter side, 30 by
    // 30.
    assertEquals(30, square.getWidth());
    assertEquals(30, square.getHeight());
  }

  @Test
  public void aForgottenPasswordIsResetWithItsToken() throws Exception {
    Member member = PageFixtures.member("reset" + RUN);
    try {
      WebSession visitor = new WebSession();
      visitor.get("front/resetPassword.jsp");
      assertTrue(visitor.post("front/resetPassword.jsp", "email", "", "opRequestReset", "true").contains("Please enter your email address."));
      String asked = visitor.post("front/resetPassword.jsp", "email", member.getEmail(), "opRequestReset", "true");
      assertTrue(asked, asked.contains("a mail was sent to it with a link to reset its password"));

      // The link of the mail
      String token = ResetPasswordHandler.generatePasswordResetToken(member, -1);
      // The token is URL-encoded in the query of this GET, but sent as it is when it goes as a
      // posted field below.
      String form = visitor.get("front/resetPassword.jsp?passwordResetToken=" + URLEncoder.encode(token, StandardCharsets.UTF_8));
      assertTrue(form, form.contains("Choose the new password of the account \"reset" + RUN + "\"."));
      // Two different passwords are refused. The matching pair then changes the password and logs
      // the visitor in, which the login with "new29" confirms.
      assertTrue(visitor.post("front/resetPassword.jsp", "passwordResetToken", token, "password1", "new29", "password2", "other",
          "opReset", "true").contains("The two passwords are not the same."));
      String done = visitor.post("front/resetPassword.jsp", "passwordResetToken", token, "password1", "new29", "password2", "new29",
          "opReset", "true");
      assertTrue(done, done.contains("Your password is changed; you are logged in."));
      assertTrue(PageFixtures.login("reset" + RUN, "new29").get("index.jsp").contains("href=\"front/logout.jsp\""));
    } finally {
      PageFixtures.disable(member);
    }
  }

  /**
   * Posts one criterion for the member's own notifications. Afterwards data writes are still
   * enabled and the stored notification holds exactly one criterion.
   */
  @Test
  public void aMemberAddsTheFirstCriteriaOfItsNotifications() throws Exception {
    Member member = PageFixtures.member("notify" + RUN);
    try {
      WebSession browser = PageFixtures.login(member.getLogin());
      browser.get("front/editNotificationCriteria.jsp?notifiedData=" + member.getId());
      String saved = browser.post("front/editNotificationCriteria.jsp", "notifiedData", member.getId(), "periodType", "5",
          "mutationType", "2", "text", "report", "opFinish", "true");
      assertTrue(saved, saved.contains("The notification criteria is saved."));
      assertTrue(Channel.getChannel().isDataWriteEnabled());
      assertEquals(1, Channel.getChannel().getMember(member.getId()).getNotification().getCriteria().length);
    } finally {
      PageFixtures.disable(member);
    }
  }

  /**
   * Returns the value of the hidden csrftoken field; for value="abc" it gives "abc". If the page
   * has no such field, the test fails with the whole page as its message.
   */
  private static String token(String page) {
    Matcher m = Pattern.compile("name=\"csrftoken\" value=\"([^\"]+)\"").matcher(page);
    assertTrue(page, m.find());
    return m.group(1);
  }

  /** Posts the first step of the photo form: the image in the file field "documents". */
  private static String multipart(WebSession browser, String path, String token, byte[] image) throws Exception {
    String boundary = "----page29";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Each plain field becomes one part: the boundary line, its Content-Disposition with the field
    // name, a blank line, then the value.
    for (String[] field : new String[][] { { "csrftoken", token }, { "formStep", "0" }, { "opNext", "true" } }) {
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n")
          .getBytes(StandardCharsets.UTF_8));
    }
    // The file part also names a filename and a content type, and the raw PNG bytes follow its
    // blank line.
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"documents\"; filename=\"photo.png\"\r\n"
        + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    body.write(image);
    // The closing delimiter is the boundary with "--" on both sides.
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    // The header names the same boundary, which is what lets the server split the body into its
    // parts.
    HttpResponse<String> res = browser.send(HttpRequest.newBuilder(WebSession.uri(path))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
    // The body of the answer, which for this first step is the crop page.
    return res.body();
  }
}
