/*
 * Covers content types from two sides. The first test drives the Article edit page over HTTP,
 * checking a refused create, a create and an update against the stored publication. The second
 * test clones the Article definition and adds a String field. It renders the class, handler and
 * edit page templates into a temporary directory, compiles the two Java files with the system
 * compiler and loads them to find the field's accessors by reflection. It then reads the rendered
 * edit page for the field's input.
 */
package com.daldator.jcms.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.TypeProcessor;
import com.daldator.jcms.TypeUtil;
import com.daldator.jcms.test.WebApp;
import com.daldator.jcms.test.WebSession;
import com.daldator.jspengine.TemplateEngine;
import com.daldator.util.XmlUtil;

import generated.Article;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.tools.ToolProvider;

import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.Test;

/**
 * The pages and classes of the content types: an Article edited through its page
 * (types/Article/editArticle.jsp and its handler), and what the TypeProcessor templates write for a
 * field added to a type definition.
 */
public class TypePagesTest {

  @Test
  public void createsAndUpdatesAnArticleThroughItsEditPage() throws Exception {
    WebSession browser = WebSession.loggedIn("admin", "admin");
    String form = browser.get("types/Article/editArticle.jsp");
    // The blank form must hold the summary field and the create button.
    assertTrue(form, form.contains("name=\"summary\"") && form.contains("name=\"opCreate\""));

    // A create with an empty title is refused: the page shows "is empty" and keeps the summary
    // that was typed.
    String refused = browser.post("types/Article/editArticle.jsp", "title", "", "summary", "No title", "opCreate", "true");
    assertTrue(refused, refused.contains("is empty"));
    assertTrue(refused, refused.contains(">No title</textarea>"));

    // The form page is fetched before each post, as a browser loads it before submitting.
    browser.get("types/Article/editArticle.jsp");
    browser.post("types/Article/editArticle.jsp", "title", "Edited article", "summary", "First summary", "opCreate", "true");
    // Found by title among all stored articles, since the create answer gives no id.
    Article article = find("Edited article");
    assertEquals("First summary", article.getSummary());

    browser.get("types/Article/editArticle.jsp?id=" + article.getId());
    // The update sends only the id and a new title; the summary is left out of the post.
    browser.post("types/Article/editArticle.jsp", "id", article.getId(), "title", "Edited article again", "opUpdate", "true");
    // Fetched again by id, so the checks see the stored update and not the instance found before
    // it; the unchanged summary shows that leaving a field out of the post keeps its value.
    article = (Article) Channel.getChannel().getPublication(article.getId());
    assertEquals("Edited article again", article.getTitle());
    assertEquals("First summary", article.getSummary());
  }

  /**
   * Linear scan over every stored Article; returns the first whose title matches, or fails the
   * test with an AssertionError.
   */
  private static Article find(String title) {
    for (Article article : Channel.getChannel().getAllDataSet(Article.class)) {
      if (title.equals(article.getTitle())) {
        return article;
      }
    }
    throw new AssertionError("No article " + title);
  }

  /**
   * The templates render a type as TypeProcessor.generateTemplate does (the type element in the
   * request attribute "typeElt"): a field added to the definition has its accessors in the class,
   * its setter in the handler, both compiled, and its input in the edit page.
   */
  @Test
  public void writesAnAddedFieldInTheClassHandlerAndEditPage() throws Exception {
    // Called for its effect before the channel is read.
    WebApp.url();
    Channel channel = Channel.getChannel();
    // A clone of the Article definition, so the loaded document is left unchanged; it is renamed
    // so the generated class gets a new name.
    Element type = (Element) XmlUtil.getDocument(new File(channel.getDataPath("types/Article/Article.xml"))).getRootElement().clone();
    type.setAttribute("name", "PagesTestNote");
    // Field subtitle, a String edited with a textfield, with an English label set in the xml:lang
    // attribute.
    Element field = new Element("field").setAttribute("name", "subtitle").setAttribute("type", "String").setAttribute("editor", "textfield");
    field.addContent(new Element("label").setAttribute("lang", "en", Namespace.XML_NAMESPACE).setText("Subtitle"));
    type.getChild("fields").addContent(field);
    // Gives the detached clone a typeList parent element.
    new Element("typeList").addContent(type);

    File dir = Files.createTempDirectory("types").toFile();
    // Sources go in a generated folder, matching the generated package that the classes are loaded
    // from.
    File source = new File(dir, "generated");
    TemplateEngine engine = new TemplateEngine(channel.getWebInfPath("templates"), new File(dir, "work").getPath(),
        TypeProcessor.class.getClassLoader(), JcmsUtil.getWebappClasspath(), "error");
    Map<String, Object> attributes = new HashMap<>();
    attributes.put("typeElt", type);
    // Only typeElt is set here; the edit page gets its JSP directive unescaped, and no signatures
    // are appended.
    engine.render("/_Type_.jsp", new File(source, "PagesTestNote.java"), attributes);
    engine.render("/Edit_Type_Handler.jsp", new File(source, "EditPagesTestNoteHandler.java"), attributes);
    File page = new File(dir, "doEditPagesTestNote.jsp");
    engine.render("/doEdit_Type_.jsp", page, attributes);
    TypeUtil.unescapeJspDirective(page);

    // The system compiler returns 0 on success; it compiles against the test classpath and writes
    // the classes under the temporary directory, e.g. generated/PagesTestNote.class.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-classpath",
        System.getProperty("java.class.path"), "-d", dir.getPath(),
        new File(source, "PagesTestNote.java").getPath(), new File(source, "EditPagesTestNoteHandler.java").getPath()));
    // The loader reads the compiled classes first from the temporary directory and falls back to
    // the test's loader as its parent, which resolves the rest; try-with-resources closes it.
    try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader())) {
      Class<?> clazz = loader.loadClass("generated.PagesTestNote");
      // getMethod throws NoSuchMethodException when the accessor is missing, which fails the test;
      // the handler's setter takes a String array.
      assertEquals(String.class, clazz.getMethod("getSubtitle").getReturnType());
      clazz.getMethod("setSubtitle", String.class);
      loader.loadClass("generated.EditPagesTestNoteHandler").getMethod("setSubtitle", String[].class);
    }
    String edit = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
    // The input's value is the handler's getAvailableSubtitle, encoded for an HTML attribute.
    assertTrue(edit, edit.contains("<input type=\"text\" name=\"subtitle\" value=\"<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSubtitle(), true) %>\">"));
  }
}
