/*
 * Proves that the committed generated files for three types match what the type templates produce
 * from the loaded definitions. For each type it builds the attribute map the templates read. It
 * renders every template into a temporary directory and then post-processes each output by its
 * extension. It compares the result with the committed file as UTF-8 text, so any difference in
 * content, blank lines or signature fails with the file's path.
 */
package com.daldator.jcms.types;

import static org.junit.Assert.assertEquals;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.TypeProcessor;
import com.daldator.jcms.TypeUtil;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.test.WebApp;
import com.daldator.jspengine.TemplateEngine;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The class, form handler, pages and mapping of the types Review, PortletStatReport and
 * PortletStatistic are what the TypeProcessor templates write from the loaded definitions, as
 * TypeProcessor writes them (blank lines removed, page markup unescaped, signature appended): a
 * start that regenerates these types changes no file.
 */
public class GeneratedTypesPagesTest {

  /**
   * Page template names; "_Type_" is replaced by the type name to give the JSP name, so
   * edit_Type_Modal for Review becomes editReviewModal.jsp.
   */
  private static final String[] PAGES = { "doEdit_Type_", "doEdit_Type_Modal", "edit_Type_", "edit_Type_Modal",
      "do_Type_FullDisplay", "do_Type_ResultDisplay", "do_Type_Diff", "do_Type_FormHandler" };

  @Test
  public void committedFilesAreTheOutputOfTheTemplates() throws Exception {
    // Called for its effect before the channel and type processor are read; its result is not
    // used.
    WebApp.url();
    Channel channel = Channel.getChannel();
    TypeProcessor processor = TypeProcessor.getInstance();
    File dir = Files.createTempDirectory("types").toFile();
    // Compiles the templates of WEB-INF/templates into a work directory inside the temporary one,
    // with the class loader of TypeProcessor and the web app classpath.
    TemplateEngine engine = new TemplateEngine(channel.getWebInfPath("templates"), new File(dir, "work").getPath(),
        TypeProcessor.class.getClassLoader(), JcmsUtil.getWebappClasspath(), "error");
    for (String type : new String[] { "Review", "PortletStatReport", "PortletStatistic" }) {
      Map<String, Object> attributes = new HashMap<>();
      // typeElt is the type child of the definition document whose name attribute is this type.
      attributes.put("typeElt", XmlUtil.searchChild(processor.getTypeDocument().getRootElement(), "type", "name", type));
      attributes.put("extendedTypeList", processor.getExtendedTypeList());
      attributes.put("extensionsTabsMap", processor.getExtensionsTabsMap());
      // Template name to committed path; insertion order keeps the comparisons in a fixed
      // sequence.
      Map<String, String> files = new LinkedHashMap<>();
      files.put("_Type_", "src/main/java/generated/" + type + ".java");
      files.put("Edit_Type_Handler", "src/main/java/generated/Edit" + type + "Handler.java");
      for (String page : PAGES) {
        files.put(page, "src/main/webapp/types/" + type + "/" + page.replace("_Type_", type) + ".jsp");
      }
      // A Hibernate mapping is expected only when the generated class is a DBData subclass.
      if (DBData.class.isAssignableFrom(channel.getClass("generated." + type))) {
        files.put("_Type_hbm", "src/main/resources/generated/" + type + ".hbm.xml");
      }
      for (Map.Entry<String, String> file : files.entrySet()) {
        // The output takes the base name of the committed file, e.g. EditReviewHandler.java.
        File written = new File(dir, new File(file.getValue()).getName());
        engine.render("/" + file.getKey() + ".jsp", written, attributes);
        IOUtil.removeBlankLines(written.getPath(), false);
        // Java files get a Java signature; JSP pages have their directive unescaped and then a JSP
        // signature; the remaining file, the .hbm.xml mapping, gets an XML signature.
        if (file.getValue().endsWith(".java")) {
          TypeUtil.appendJavaSignature(written);
        } else if (file.getValue().endsWith(".jsp")) {
          TypeUtil.unescapeJspDirective(written);
          TypeUtil.appendJspSignature(written);
        } else {
          TypeUtil.appendXmlSignature(written);
        }
        // The committed path is the failure message, so a mismatch names the file.
        assertEquals(file.getValue(), read(new File(file.getValue())), read(written));
      }
    }
  }

  /**
   * Reads the whole file and decodes it as UTF-8.
   */
  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
