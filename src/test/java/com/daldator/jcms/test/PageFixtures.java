package com.daldator.jcms.test;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.tracking.ReaderTrackerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Data of the page tests made with the program's own code, in the Channel of the web app of
 * {@link WebApp}: members of the default group (later disabled, so that the tests stay within the
 * licence's member limit) and documents of the default workspace; and the login of a session.
 */
public final class PageFixtures {

  public static final String PASSWORD = "secret29";

  private PageFixtures() {
  }

  /** A new member of the default group, login and password {@link #PASSWORD}, created by admin. */
  public static Member member(String login) throws Exception {
    WebApp.url();
    Channel channel = Channel.getChannel();
    Member member = new Member();
    member.setLogin(login);
    member.setPassword(channel.crypt(PASSWORD));
    member.setName(login);
    member.setEmail(login + "@localhost.localdomain");
    member.setDeclaredGroups(new Group[] { channel.getDefaultGroup() });
    HibernateUtil.beginTransaction();
    member.performCreate(channel.getDefaultAdmin());
    HibernateUtil.commitTransaction();
    return member;
  }

  /** Disables the members (which no longer count in the member limit). */
  public static void disable(Member... members) {
    Channel channel = Channel.getChannel();
    HibernateUtil.beginTransaction();
    for (Member member : members) {
      Member stored = member == null ? null : channel.getMember(member.getId());
      if (stored != null) {
        Member update = (Member) stored.getUpdateInstance();
        update.disable();
        update.performUpdate(channel.getDefaultAdmin());
      }
    }
    HibernateUtil.commitTransaction();
  }

  /** A text document of the default workspace, by admin, tracked as the upload of its type is. */
  public static FileDocument document(String title) throws Exception {
    WebApp.url();
    Channel channel = Channel.getChannel();
    String path = "upload/docs/text/plain/" + title.replaceAll("\\W", "") + System.nanoTime() + ".txt";
    File file = new File(channel.getRealPath(path));
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), ("The text of " + title + "\n").getBytes(StandardCharsets.UTF_8));
    FileDocument doc = new FileDocument();
    doc.setTitle(title);
    doc.setAuthor(channel.getDefaultAdmin());
    doc.setWorkspace(channel.getDefaultWorkspace());
    doc.setFilename(path);
    doc.setContentType("text/plain");
    doc.setUploadDate(doc.generateUploadDate());
    doc.setTracked(ReaderTrackerManager.getInstance().isTypeReaderTracked(FileDocument.class));
    HibernateUtil.beginTransaction();
    doc.performCreate(channel.getDefaultAdmin());
    HibernateUtil.commitTransaction();
    return doc;
  }

  /** A session logged in as login (password {@link #PASSWORD} unless given). */
  public static WebSession login(String login, String... password) throws Exception {
    return WebSession.loggedIn(login, password.length > 0 ? password[0] : PASSWORD);
  }
}
