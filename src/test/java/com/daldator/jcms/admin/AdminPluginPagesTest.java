/*
 * Drives the plugin manager and plugin pages through an administrator's WebSession, then checks
 * both the HTML answers and the files, PluginManager state and channel properties left behind.
 * Each test first calls create, which posts the creation form with a label such as "Pages
 * Created". The test then refers to the plugin by that label without its space, "PagesCreated".
 * Files are read and written through file, which maps a web-app path to disk, so the assertions
 * see what the pages persisted. deletePlugins runs after every test and removes the plugins in
 * NAMES and their packages, so the tests do not depend on their order.
 */
package com.daldator.jcms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The plugins through the administration pages: a plugin created from the skeleton, listed,
 * stopped and started; the properties of a plugin edited once it is enabled again (the rich text
 * editor's folder kept); a plugin packaged, deleted, its package uploaded and deployed.
 */
public class AdminPluginPagesTest {

  /**
   * Holds the name of every plugin that a test creates; deletePlugins removes only these, so a
   * plugin whose name is missing here stays after its test.
   */
  private static final String[] NAMES = { "PagesCreated", "PagesProperties", "PagesPackaged" };

  /** Deletes the plugins of the tests and their packages. */
  @After
  public void deletePlugins() {
    PluginManager manager = PluginManager.getInstance();
    for (String name : NAMES) {
      // getPlugin gives null when a test failed before its plugin was created, hence the check.
      Plugin plugin = manager.getPlugin(name);
      if (plugin != null) {
        manager.deletePluginFiles(plugin);
      }
      // The package name is the plugin name, "_" and the version "0.1" that create posts.
      // File.delete returns false without throwing when there is no such file, so this is harmless
      // for tests that never packaged.
      file("WEB-INF/plugins/" + name + "_0.1.zip").delete();
    }
  }

  @Test
  public void aPluginIsCreatedListedStoppedAndStarted() throws Exception {
    WebSession browser = create("Pages Created");
    // The list links each plugin to displayPlugin.jsp by its name and shows its label as the link
    // text.
    String list = browser.get("admin/pluginManager.jsp");
    assertTrue(list, list.contains("href=\"admin/displayPlugin.jsp?name=PagesCreated\">Pages Created</a>"));
    assertTrue(PluginManager.getInstance().getPlugin("PagesCreated").isActive());

    // Stop and start are checked in plugin.xml on disk rather than in memory: stopping writes
    // initialize="false" and starting writes it back to "true".
    browser.post("admin/pluginManager.jsp", "name", "PagesCreated", "opStop", "true");
    assertTrue(read("WEB-INF/plugins/PagesCreated/plugin.xml").contains("initialize=\"false\""));
    browser.post("admin/pluginManager.jsp", "name", "PagesCreated", "opStart", "true");
    assertTrue(read("WEB-INF/plugins/PagesCreated/plugin.xml").contains("initialize=\"true\""));
  }

  @Test
  public void thePropertiesOfAPluginAreEditedOnceItIsEnabledAgain() throws Exception {
    WebSession browser = create("Pages Properties");
    // The property files are written while the plugin is disabled, so opEnable is what reads them.
    // The key in plugin.prop gives the property, and its value in en.prop gives the label
    // "Greeting" that the page shows.
    assertTrue(browser.post("admin/pluginManager.jsp", "name", "PagesProperties", "opDisable", "true").contains("The plugin was disabled."));
    write("WEB-INF/plugins/PagesProperties/properties/plugin.prop", "jcmsplugin.pagesproperties.greeting: Hello\n");
    write("WEB-INF/plugins/PagesProperties/properties/languages/en.prop", "jcmsplugin.pagesproperties.greeting: Greeting\n");
    assertTrue(browser.post("admin/pluginManager.jsp", "name", "PagesProperties", "opEnable", "true").contains("The plugin was enabled."));
    // The properties read again keep the rich text editor's folder
    String control = PageFixtures.render(browser, "adminPluginPagesTest",
        "<daldator:control settings='<%= new com.daldator.jcms.taglib.settings.impl.WysiwygSettings().name(\"text\") %>'/>");
    assertTrue(control, control.contains("data-wysiwyg-path=\"js/lib/tinymce\""));

    String page = browser.get("admin/displayPlugin.jsp?name=PagesProperties");
    // The label shown is en.prop's value for the key, while the key itself travels in a hidden
    // propName field.
    assertTrue(page, page.contains("<label>Greeting <input type=\"hidden\" name=\"propName\" value=\"jcmsplugin.pagesproperties.greeting\">"));
    // A save posts propName and propValue pairs. The assertion after it checks that the value
    // reached the channel's properties, not just the page.
    String saved = browser.post("admin/displayPlugin.jsp", "name", "PagesProperties", "propName", "jcmsplugin.pagesproperties.greeting",
        "propValue", "Welcome", "opUpdateProperties", "true");
    assertTrue(saved, saved.contains("The properties of the plugin were saved."));
    assertEquals("Welcome", Channel.getChannel().getProperty("jcmsplugin.pagesproperties.greeting"));
  }

  @Test
  public void aPackagedPluginIsUploadedAndDeployed() throws Exception {
    WebSession browser = create("Pages Packaged");
    // Written before packaging so the archive carries it. The exact text is read back after the
    // redeploy, which proves the file survived packaging, deletion, upload and deployment.
    write("WEB-INF/plugins/PagesPackaged/properties/plugin.prop", "jcmsplugin.pagespackaged.size: 3\n");
    browser.get("admin/displayPlugin.jsp?name=PagesPackaged");
    assertTrue(browser.post("admin/displayPlugin.jsp", "name", "PagesPackaged", "opPackage", "true").contains("The plugin was packaged."));
    // The archive bytes are kept in memory because the package file is deleted just after.
    byte[] archive = Files.readAllBytes(file("WEB-INF/plugins/PagesPackaged_0.1.zip").toPath());
    // opDeletePackage takes the package file name as its value.
    browser.post("admin/displayPlugin.jsp", "name", "PagesPackaged", "opDeletePackage", "PagesPackaged_0.1.zip");
    String deleted = browser.post("admin/pluginManager.jsp", "name", "PagesPackaged", "opDelete", "true");
    assertTrue(deleted, deleted.contains("The plugin was deleted."));
    // Deleting the plugin removes its whole folder, so the deploy that follows has to restore it
    // from the archive.
    assertFalse(file("WEB-INF/plugins/PagesPackaged").exists());

    // The upload is multipart, so upload builds it by hand, with the CSRF token taken from the
    // last page the session received.
    String uploaded = upload(browser, AdminPages.token(deleted), "PagesPackaged_0.1.zip", archive);
    assertTrue(uploaded, uploaded.contains("The plugin is not deployed."));
    // After the upload the plugin is not deployed yet. The page carries the package name in a
    // field named package, which the deploy post sends back.
    assertTrue(uploaded, uploaded.contains("name=\"package\" value=\"PagesPackaged_0.1.zip\""));
    String deployed = browser.post("admin/displayPlugin.jsp", "name", "PagesPackaged", "package", "PagesPackaged_0.1.zip", "opDeploy", "true");
    assertTrue(deployed, deployed.contains("The plugin was deployed."));
    assertEquals("jcmsplugin.pagespackaged.size: 3\n", read("WEB-INF/plugins/PagesPackaged/properties/plugin.prop"));
    assertTrue(PluginManager.getInstance().getPlugin("PagesPackaged").isDeployed());
  }

  /** An administrator's browser that created a plugin from the plugin manager. */
  private static WebSession create(String label) throws Exception {
    // The manager page is opened before the post, as a browser would. The label is posted as both
    // name and label, spaces included, and version "0.1" is what makes the package name
    // Name_0.1.zip.
    WebSession browser = AdminPages.admin();
    browser.get("admin/pluginManager.jsp");
    browser.post("admin/pluginManager.jsp", "name", label, "label", label, "description", "A plugin of the tests", "version", "0.1",
        "order", "0", "author", "Tests", "license", "None", "opSave", "true");
    return browser;
  }

  /** Posts a plugin archive with the upload form of the plugin manager, as a browser does. */
  private static String upload(WebSession browser, String token, String fileName, byte[] content) throws Exception {
    // The boundary separates the parts and must not appear inside the archive bytes. It also ends
    // the Content-Type header sent below.
    String boundary = "----plugin-pages-test";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Three parts in order: csrftoken, opUpload set to "true", and archive with its file name and
    // the application/zip type. Each part's headers end with a blank line (CRLF CRLF) before its
    // content.
    String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"csrftoken\"\r\n\r\n" + token + "\r\n--" + boundary
        + "\r\nContent-Disposition: form-data; name=\"opUpload\"\r\n\r\ntrue\r\n--" + boundary
        + "\r\nContent-Disposition: form-data; name=\"archive\"; filename=\"" + fileName + "\"\r\nContent-Type: application/zip\r\n\r\n";
    body.write(head.getBytes(StandardCharsets.UTF_8));
    // The archive goes in as raw bytes, not through a String, so no charset can alter the zip.
    body.write(content);
    // The closing delimiter is the boundary followed by "--".
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    // The multipart header names the same boundary as the body; the response body is the page
    // after the upload.
    return browser.send(HttpRequest.newBuilder(WebSession.uri("admin/displayPlugin.jsp"))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body();
  }

  private static File file(String path) {
    // getRealPath turns a web-app relative path such as "WEB-INF/plugins/X" into a path on disk.
    return new File(Channel.getChannel().getRealPath(path));
  }

  private static String read(String path) throws Exception {
    return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
  }

  /** Writes a file of a plugin, as its developer does. */
  private static void write(String path, String text) throws Exception {
    File file = file(path);
    // Creates missing folders such as properties/languages; an existing folder is left as it is.
    file.getParentFile().mkdirs();
    // Files.write with no options creates the file or truncates an existing one.
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
