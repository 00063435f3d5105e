/*
 * Checks, against the running web app and the shipped settings, what the page frame prints and
 * what the settings configure. Tests that look at pages go through WebSession, which fetches them
 * over HTTP. Others call the managers and JSP renderers directly, with a model or attributes they
 * build themselves. The frame page is written into the web app once before any test, and
 * WebApp.url() is called before a test reads the web app's real paths or settings.
 */
package com.daldator.jcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertManager;
import com.daldator.jcms.alert.MailAlertChannel;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.mail.MailManager;
import com.daldator.jcms.security.SecurityAlertManager;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebApp;
import com.daldator.jcms.test.WebSession;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.wysiwyg.WysiwygManager;

import generated.PortletJsp;
import generated.PortletQueryForeach;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the shipped settings (jcms.prop) and the page frame give the jobs: the stylesheets, scripts
 * and script code that a page adds, printed by jcore/doHeader.jsp and doFooter.jsp;
 * the accessibility contexts; the pages of the alert mails and of the notification digests; the
 * channels of the password alerts; the image sizes and thumbnails; the sort by title; the JSP
 * portlets; the deployment copies; the sidebar tab and the rich-text configuration.
 */
public class SettingsPagesTest {

  /** A page of the test, written in the web app: it adds stylesheets, a script and script code. */
  private static final String FRAME_PAGE = "settingsFrameTest.jsp";

  /**
   * The CSS added before doHeader.jsp is expected in the head. The stylesheet, script and inline
   * code added after it are expected to be printed only by doFooter.jsp.
   */
  @BeforeClass
  public static void writeFramePage() throws Exception {
    // Called before the channel is asked for a real path, as the other tests that touch the web
    // app's files do.
    WebApp.url();
    File page = new File(Channel.getChannel().getRealPath(FRAME_PAGE));
    String jsp = "<%@ include file=\"/jcore/doInitPage.jsp\" %><% jcmsContext.addCSSHeader(\"css/added-head.css\"); %>"
        + "<%@ include file=\"/jcore/doHeader.jsp\" %>\n"
        + "<% jcmsContext.addCSSHeader(\"css/added-body.css\"); jcmsContext.addJavaScript(\"js/added-body.js\"); %>"
        + "<daldator:java_script>var addedCode = 1;</daldator:java_script>\n"
        + "<%@ include file=\"/jcore/doFooter.jsp\" %>";
    // Files.write truncates any earlier copy, so each run serves exactly this content.
    Files.write(page.toPath(), jsp.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void theFramePrintsWhatThePageAddsInTheHeadOrAtTheEnd() throws Exception {
    String page = new WebSession().get(FRAME_PAGE);
    // The page is cut at the first </head> and at the footer div. If either marker is missing,
    // indexOf gives -1 and substring throws, failing the test before any assertion.
    String head = page.substring(0, page.indexOf("</head>"));
    String end = page.substring(page.indexOf("<div class=\"footer\">"));
    // The whole page is the failure message, so a failed check shows the HTML that was served.
    assertTrue(page, head.contains("daldator.css") && head.contains("added-head.css") && !head.contains("added-body"));
    assertTrue(page, end.contains("added-body.css") && end.contains("added-body.js\"></script>"));
    // The inline code must sit right after an opening script tag and a newline, inside the footer
    // part.
    assertTrue(page, end.contains("<script>\nvar addedCode = 1;"));
  }

  @Test
  public void anAccessibilityContextChangesTheStylesheetsOfTheDisplay() throws Exception {
    WebSession visitor = new WebSession();
    String home = visitor.get("display/c_5");
    assertTrue(home, home.contains("daldator.css") && !home.contains("contrast.css"));
    // The switch page marks the current context as checked; a new visitor starts on standard.
    assertTrue(visitor.get("admin/switchAccessibilityContext.jsp").contains("value=\"standard\" checked>"));
    // The post names the context, the page to return to and the operation flag. The session keeps
    // the choice for its later requests, as the next two checks show.
    visitor.post("admin/switchAccessibilityContext.jsp", "accessibilitycontext", "contrast", "redirect", "display/c_5", "opSwitch", "true");
    assertTrue(visitor.get("display/c_5").contains("contrast.css"));
    assertTrue(visitor.get("admin/switchAccessibilityContext.jsp").contains("value=\"contrast\" checked>"));
  }

  @Test
  public void theAlertMailShowsTheAlertAndItsLinks() throws Exception {
    Member admin = Channel.getChannel().getDefaultAdmin();
    Alert alert = new Alert(Alert.Level.INFO, "admin", "send-alert", admin, null, admin);
    alert.setTitle("Stop at noon");
    alert.setDescription("<p>The server stops at noon.</p>");
    HashMap<String, Object> attributes = new HashMap<>();
    attributes.put(MailAlertChannel.ALERT_ATTR, alert);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The alert is rendered with the JSP named by the mail channel's default property. The
    // attribute map is passed once as is and once as a new HashMap copy.
    JcmsUtil.jsp2OutputStream(Channel.getChannel().getProperty(MailAlertChannel.JSP_DEFAULT_PROP), out, null, attributes,
        new HashMap<>(attributes), null, null, admin);
    String mail = out.toString("UTF-8");
    // The title becomes an h1, and the description's HTML follows unescaped on the next line.
    assertTrue(mail, mail.contains("<h1>Stop at noon</h1>\n<p>The server stops at noon.</p>"));
    assertTrue(mail, mail.contains("jcore/alert/app/alertApp.jsp\">My alerts</a>"));
  }

  @Test
  public void theDigestListsThePublicationsByWorkspace() throws Exception {
    Channel channel = Channel.getChannel();
    FileDocument doc = PageFixtures.document("Digested notice");
    HashMap<Object, Object> model = new HashMap<>();
    // Workspaces are keys of a TreeMap ordered by their English names, so the digest meets them in
    // name order.
    TreeMap<Workspace, Set<Publication>> changes = new TreeMap<>(Workspace.getNameComparator("en"));
    changes.put(channel.getDefaultWorkspace(), new HashSet<Publication>(Arrays.asList(doc)));
    model.put("CHANGES", changes);
    // PUBCOUNT is the number printed in the digest's opening sentence, as the first assertion
    // expects.
    model.put("PUBCOUNT", 1);
    String mail = MailManager.buildContentFromJsp(ResourceHelper.getNotificationEmailHtml(), channel.getDefaultAdmin(), "en", null, model);
    assertTrue(mail, mail.contains("<p>1 publication(s) match your notification criteria.</p>"));
    assertTrue(mail, mail.contains("<h2>" + channel.getDefaultWorkspace().getTitle("en") + "</h2>"));
    // Each publication links to the channel URL, then display/, then its id, with its title as the
    // link text.
    assertTrue(mail, mail.contains(channel.getUrl() + "display/" + doc.getId()) && mail.contains(">Digested notice</a>"));
  }

  @Test
  public void passwordResetsAndAdministratorAlertsGoByMail() throws Exception {
    Member admin = Channel.getChannel().getDefaultAdmin();
    AlertManager manager = AlertManager.getInstance();
    // Both password-reset alerts of the security domain must include the mail channel.
    for (String name : new String[] { "resetpass-account", "resetpass-account-byadmin" }) {
      Alert reset = new Alert(Alert.Level.WARNING, SecurityAlertManager.SECURITY_ALERT_DOMAIN, name, admin, null, null);
      assertTrue(name, manager.getAlertChannelSet(reset).contains(manager.getMailAlertChannel()));
    }
    // An alert sent by an administrator goes both by mail and to the web channel.
    Alert sent = new Alert(Alert.Level.INFO, "admin", "send-alert", admin, null, admin);
    assertTrue(manager.getAlertChannelSet(sent).contains(manager.getMailAlertChannel()));
    assertTrue(manager.getAlertChannelSet(sent).contains(manager.getWebAlertChannel()));
  }

  @Test
  public void anImageGetsItsSizeAndAThumbnail() throws Exception {
    Channel channel = Channel.getChannel();
    FileDocument doc = PageFixtures.document("Banner");
    // The PNG is written next to the document's file, with .txt replaced by .png. Without a .txt
    // in the name, replace would leave it unchanged and the image would be written over the
    // document's own file.
    File image = new File(channel.getRealPath(doc.getFilename().replace(".txt", ".png")));
    // A blank 120 by 80 RGB image is enough, since only its size and a thumbnail are checked.
    ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", image);
    // The change goes through an update instance inside a transaction. The stored copy is then
    // read back from the channel instead of trusting the update object.
    FileDocument update = (FileDocument) doc.getUpdateInstance();
    update.setFilename(channel.getRelativePath(image));
    update.setContentType("image/png");
    HibernateUtil.beginTransaction();
    update.performUpdate(channel.getDefaultAdmin());
    HibernateUtil.commitTransaction();
    FileDocument png = channel.getData(FileDocument.class, doc.getId());
    assertEquals(120, png.getWidth());
    assertEquals(80, png.getHeight());
    // Asks for a thumbnail bounded by 32 by 32; only that one exists is checked, not its size.
    assertNotNull(png.getThumbnail(32, 32));
  }

  @Test
  public void publicationsSortByTitle() throws Exception {
    FileDocument zulu = PageFixtures.document("Zulu sorted");
    FileDocument alpha = PageFixtures.document("Alpha sorted");
    // Zulu is created first, so an order by creation would put it first; the title comparator must
    // put Alpha first instead.
    TreeSet<Publication> sorted = new TreeSet<Publication>(ComparatorManager.getComparator(Publication.class, "title"));
    sorted.addAll(Arrays.asList(zulu, alpha));
    assertEquals(alpha, sorted.first());
    // The query-foreach portlet also offers title among its order values.
    assertTrue(Arrays.asList(PortletQueryForeach.getOrderByValues()).contains("title"));
  }

  @Test
  public void aJspPortletIncludesOnlyAPathOfTheWebApp() throws Exception {
    WebApp.url();
    PortletJsp portlet = new PortletJsp();
    // A path inside the web app passes the check, while one that climbs out with ../ into WEB-INF
    // is refused.
    portlet.setJsp("jcore/alert/alertTopbar.jsp");
    assertTrue(portlet.checkJsp().isOK());
    portlet.setJsp("../WEB-INF/web.xml");
    assertFalse(portlet.checkJsp().isOK());
  }

  @Test
  public void copiesHoldTheSiteDataThatSignaturesLeaveOut() throws Exception {
    WebApp.url();
    // Two patterns from the settings: the files that copies leave out and the files that
    // signatures leave out.
    String copyIgnored = JcmsUtil.getIgnoreFileRegexp();
    String signIgnored = JcmsUtil.getIgnoreSignRegexp();
    // Each site data file must not match the copy pattern but must match the signature pattern.
    for (String data : new String[] { "WEB-INF/data/types/Article/Article.xml", "WEB-INF/data/store.xml", "WEB-INF/data/custom.prop" }) {
      assertFalse(data, data.matches(copyIgnored));
      assertTrue(data, data.matches(signIgnored));
    }
    // The database log files are left out of copies, and an ordinary admin page stays in the
    // signature.
    assertTrue("WEB-INF/data/derby/jcmsdb/log/log1.dat".matches(copyIgnored));
    assertFalse("admin/admin.jsp".matches(signIgnored));
  }

  @Test
  public void theSidebarHasItsTabAndTheEditorItsConfiguration() throws Exception {
    // Logged in as the admin account, so the sidebar shows the alerts tab and the topbar form.
    String sidebar = WebSession.loggedIn("admin", "admin").get("jcore/sidebar/sidebar.jsp");
    assertTrue(sidebar, sidebar.contains("<a href=\"jcore/sidebar/sidebar.jsp?sidebarTab=alerts\">My alerts</a>"));
    assertTrue(sidebar, sidebar.contains("<form method=\"post\" action=\"jcore/alert/alertTopbar.jsp\">"));
    // The rich-text editor must have a configuration named default.
    assertNotNull(WysiwygManager.getInstance().getConfiguration("default"));
  }
}
