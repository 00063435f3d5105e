/*
 * Drives the type editor pages through an administrator's session. Each test builds types with
 * create, which posts the type list page and reads the new type's name from the answer. The tests
 * then inspect the unsaved type document that TypeProcessor.getNewTypeDocument(false) returns. The
 * compile test renders the TypeProcessor templates into a temporary folder with TemplateEngine,
 * compiles them with the system Java compiler and loads the classes with a URLClassLoader. JUnit
 * builds a new instance for each test, so each test has its own session, and revert posts opRevert
 * after each test to drop the pending changes.
 */
package com.daldator.jcms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.AudiencedPublication;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.EnumerateFormReport;
import com.daldator.jcms.Form;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.TypeProcessor;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.test.WebSession;
import com.daldator.jspengine.TemplateEngine;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.jdom.Element;
import org.junit.After;
import org.junit.Test;

/**
 * The type editor's pages (admin/typeListEditor.jsp, typeEditor.jsp, typeFieldEditor.jsp): the
 * classes that the TypeProcessor templates write for the types that they make compile, a type made
 * audienced and the report of a form's choice field; a field renamed and a choice field given its
 * values. The changes are reverted, never saved.
 */
public class TypeEditorPagesTest {

  /**
   * The session used by create, the tests and revert.
   */
  private final WebSession browser;

  public TypeEditorPagesTest() throws Exception {
    browser = AdminPages.admin();
  }

  @After
  public void revert() throws Exception {
    // The page is opened before the revert post, as create does before its post.
    browser.get("admin/typeListEditor.jsp");
    browser.post("admin/typeListEditor.jsp", "opRevert", "true");
  }

  @Test
  public void everyTypeThatTheEditorMakesCompiles() throws Exception {
    Channel channel = Channel.getChannel();
    // This type gets no added field, so the templates are also compiled for a type with only the
    // fields it starts with.
    String plain = create(Content.class, "Plain sample", "superClass", Content.class.getName());
    String content = create(Content.class, "Sampler content", "superClass", Content.class.getName());
    // The form type is given the default administrator's id as formAuthorId.
    String form = create(Form.class, "Sampler form", "superClass", Form.class.getName(), "formAuthorId", channel.getDefaultAdmin().getId());
    String review = create(UserContent.class, "Sampler review", "superClass", "Review", "ugc", "true");
    // plain is left out of this loop and keeps no added field.
    for (String type : new String[] { content, form, review }) {
      String page = browser.get("admin/typeFieldEditor.jsp?type=" + type);
      // Options are searched only from the editor select onward, so options of earlier selects are
      // not taken. If the page has no such select, indexOf gives -1 and substring throws.
      Matcher editors = Pattern.compile("<option value=\"(\\w+)\">").matcher(page.substring(page.indexOf("name=\"editor\"")));
      // Stops at the first "listbox" option: every editor listed before it gets one field, and
      // options after it are not tried.
      while (editors.find() && !"listbox".equals(editors.group(1))) {
        // Each field is labelled by its editor, e.g. "Field enumerate". A root category id and a
        // listbox chooser are sent with every field.
        String added = browser.post("admin/typeFieldEditor.jsp", "type", type, "newFieldLabels", "Field " + editors.group(1),
            "editor", editors.group(1), "cid", channel.getRootCategory().getId(), "enumChooser", "listbox", "opAdd", "true");
        // The field list shows the editor's name with "document" replaced by "link".
        assertTrue(added, added.contains("<td>" + editors.group(1).replace("document", "link") + "</td>"));
      }
    }
    // submit opens the first path and posts the form to the second; this makes the content type
    // audienced.
    String audienced = browser.submit("admin/typeListEditor.jsp?name=" + content, "admin/typeListEditor.jsp", "audienced", "true", "opUpdate", "true");
    assertTrue(audienced, audienced.contains("name=\"audienced\" value=\"true\" checked"));
    // false gives the edited type document, not the saved one.
    Element typeList = TypeProcessor.getInstance().getNewTypeDocument(false).getRootElement();
    assertEquals(Form.class.getName(), XmlUtil.searchChild(typeList, "type", "name", form).getAttributeValue("superclass"));

    File dir = Files.createTempDirectory("types").toFile();
    // Renders from WEB-INF/templates with TypeProcessor's class loader and the web app's
    // classpath, using a work folder inside the temporary directory.
    TemplateEngine engine = new TemplateEngine(channel.getWebInfPath("templates"), new File(dir, "work").getPath(),
        TypeProcessor.class.getClassLoader(), JcmsUtil.getWebappClasspath(), "error");
    List<String> sources = new ArrayList<>();
    for (String type : new String[] { plain, content, form, review }) {
      Element typeElt = XmlUtil.searchChild(typeList, "type", "name", type);
      Map<String, Object> attributes = new HashMap<>();
      attributes.put("typeElt", typeElt);
      // Every type gets _Type_ and Edit_Type_Handler, and _Type_Revision is added when both
      // database and revision are true. For a type X, they become generated/X.java and
      // generated/EditXHandler.java.
      List<String> templates = new ArrayList<>(Arrays.asList("_Type_", "Edit_Type_Handler"));
      if (Util.toBoolean(typeElt.getAttributeValue("database"), false) && Util.toBoolean(typeElt.getAttributeValue("revision"), false)) {
        templates.add("_Type_Revision");
      }
      for (String template : templates) {
        File source = new File(dir, "generated/" + template.replace("_Type_", type) + ".java");
        // The templates read the type from the typeElt attribute.
        engine.render("/" + template + ".jsp", source, attributes);
        sources.add(source.getPath());
      }
    }
    // Compiles against the running test's classpath; -d puts the classes in package folders under
    // the temporary directory.
    List<String> args = new ArrayList<>(Arrays.asList("-nowarn", "-classpath", System.getProperty("java.class.path"), "-d", dir.getPath()));
    args.addAll(sources);
    // run returns 0 on success, and the null streams mean the compiler uses the process's standard
    // streams.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));

    // The parent is the test's own loader, so AudiencedPublication is the same class for both
    // sides of isAssignableFrom.
    try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader())) {
      assertTrue(AudiencedPublication.class.isAssignableFrom(loader.loadClass("generated." + content)));
      assertFalse(AudiencedPublication.class.isAssignableFrom(loader.loadClass("generated." + form)));
      // The form's report counts the answers of each value of its choice field
      Class<?> formClass = loader.loadClass("generated." + form);
      // The setter name comes from the field labelled "Field enumerate", added when the loop met
      // the enumerate editor.
      Method setter = formClass.getMethod("setFieldEnumerate", String.class);
      List<Object> answers = new ArrayList<>();
      // Three answers, value2, value1 and value2, give counts of 1 for value1, 2 for value2 and 0
      // for value3.
      for (String value : new String[] { "value2", "value1", "value2" }) {
        Object answer = formClass.getConstructor().newInstance();
        setter.invoke(answer, value);
        answers.add(answer);
      }
      // The report method is static, so it is invoked with a null target, for the language "en".
      EnumerateFormReport report = (EnumerateFormReport) formClass.getMethod("getFieldEnumerateReport", java.util.Collection.class, String.class)
          .invoke(null, answers, "en");
      assertEquals(Arrays.asList(1, 2, 0), Arrays.asList(report.getCount("value1"), report.getCount("value2"), report.getCount("value3")));
    }
  }

  @Test
  public void aFieldIsRenamedAndAChoiceFieldGetsItsValues() throws Exception {
    String type = create(Content.class, "Renamed sample", "superClass", Content.class.getName());
    // The choice field is added at position 1, after the description field that a new content type
    // starts with.
    browser.post("admin/typeFieldEditor.jsp", "type", type, "newFieldLabels", "Colour", "editor", "enumerate", "enumChooser", "checkbox", "opAdd", "true");

    // pos=0 is that description field.
    String renamed = browser.submit("admin/typeFieldEditor.jsp?type=" + type + "&pos=0", "admin/typeFieldEditor.jsp", "fieldLabels", "Summary", "opUpdate", "true");
    assertTrue(renamed, renamed.contains(">Summary</a>"));
    // Labels and values are split on "|" and paired in order: Red with r, Green with g.
    String chosen = browser.submit("admin/typeFieldEditor.jsp?type=" + type + "&pos=1", "admin/typeFieldEditor.jsp",
        "labelList", "Red|Green", "valueList", "r|g", "opUpdate", "true");
    assertTrue(chosen, chosen.contains(">Colour</a>"));

    Element fields = XmlUtil.searchChild(TypeProcessor.getInstance().getNewTypeDocument(false).getRootElement(), "type", "name", type).getChild("fields");
    Element description = (Element) fields.getChildren().get(0);
    assertEquals("description", description.getAttributeValue("name"));
    // Renaming changes only the label: the field keeps the name "description", along with abstract
    // "true" and the "default" rich text configuration.
    assertEquals(Arrays.asList("Summary", "true", "default"), Arrays.asList(XmlUtil.getLangChildText(description, "label", "en", "en"),
        description.getAttributeValue("abstract"), description.getAttributeValue("wysiwygConfigurationId")));
    Element colour = (Element) fields.getChildren().get(1);
    // The field's name comes from its label in lower case: "Colour" becomes "colour".
    assertEquals(Arrays.asList("colour", "Red|Green", "r|g", "checkbox"), Arrays.asList(colour.getAttributeValue("name"),
        colour.getAttributeValue("labelList"), colour.getAttributeValue("valueList"), colour.getAttributeValue("chooser")));
  }

  @Test
  public void aLabelThatAFieldOrATypeHasAlreadyIsRefused() throws Exception {
    String type = create(Content.class, "Taken sample", "superClass", Content.class.getName());
    browser.post("admin/typeFieldEditor.jsp", "type", type, "newFieldLabels", "Colour", "editor", "textfield", "opAdd", "true");
    // Renames the description field to the label that the field added above already has.
    String renamed = browser.submit("admin/typeFieldEditor.jsp?type=" + type + "&pos=0", "admin/typeFieldEditor.jsp", "fieldLabels", "Colour", "opUpdate", "true");
    assertTrue(renamed, renamed.contains("The label \"Colour\" is already used in this type."));

    browser.get("admin/typeListEditor.jsp?rootClass=" + Content.class.getName());
    // A second type with the label of an existing type is refused.
    String again = browser.post("admin/typeListEditor.jsp", "rootClass", Content.class.getName(), "typeLabels", "Taken sample",
        "superClass", Content.class.getName(), "opAdd", "true");
    assertTrue(again, again.contains("The label \"Taken sample\" is already the label of a type."));
  }

  /** A type made on the list of the types of root with its labels and the parameters given: its name. */
  private String create(Class<?> root, String label, String... parameters) throws Exception {
    // The list page is opened before the post, as a browser would.
    browser.get("admin/typeListEditor.jsp?rootClass=" + root.getName());
    // The given parameters follow the fixed ones as name and value pairs.
    List<String> all = new ArrayList<>(Arrays.asList("rootClass", root.getName(), "typeLabels", label, "opAdd", "true"));
    all.addAll(Arrays.asList(parameters));
    String editor = browser.post("admin/typeListEditor.jsp", all.toArray(new String[0]));
    // The new type's name is read from the hidden type field of the page returned.
    return AdminPages.find("name=\"type\" value=\"([^\"]+)\"", editor);
  }

  @Test
  public void aTypeThatAnotherLinksToIsNotDeleted() throws Exception {
    String target = create(Content.class, "Linked sample", "superClass", Content.class.getName());
    String source = create(Content.class, "Linking sample", "superClass", Content.class.getName());
    // The editor "link_generated." followed by the target's name makes a field that links to the
    // target type.
    browser.post("admin/typeFieldEditor.jsp", "type", source, "newFieldLabels", "Target", "editor", "link_generated." + target, "opAdd", "true");
    browser.post("admin/typeListEditor.jsp", "rootClass", Content.class.getName(), "name", target, "opDelete", "true");
    // The target is still in the type document after the delete post.
    assertNotNull(XmlUtil.searchChild(TypeProcessor.getInstance().getNewTypeDocument(false).getRootElement(), "type", "name", target));
  }
}
