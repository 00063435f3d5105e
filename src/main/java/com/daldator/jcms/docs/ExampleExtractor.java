/*
 * Reads an HTML file with jsoup and maps each .bs-example element to its HTML-encoded inner
 * markup. The key is the element's id, or else the id of the nearest preceding H3 sibling.
 * Pretty-print and outline settings shape the html() output.
 */
package com.daldator.jcms.docs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.owasp.encoder.Encode;

public class ExampleExtractor {

  private static final Logger LOG = Logger.getLogger(ExampleExtractor.class);

  public static Map<String, String> parse(String filePath) {
    Map<String, String> examples = new HashMap<>();
    File file = new File(filePath);
    try {
      Document doc = Jsoup.parse(file, "UTF-8");
      Document.OutputSettings outputSettings = new Document.OutputSettings()
          .prettyPrint(true)
          .outline(true);
      doc.outputSettings(outputSettings);
      Elements exDivs = doc.select(".bs-example");

      if (exDivs != null) {
        for (Element exDiv : exDivs) {
          String id = exDiv.attr("id");
          // Examples with neither their own id nor a preceding H3 sibling are logged and skipped.
          if (id == null || "".equals(id)) {
            // search for previous Section title (H3)
            Element exSection = exDiv.previousElementSibling();
            while (exSection != null && !exSection.nodeName().equalsIgnoreCase("H3")) {
              exSection = exSection.previousElementSibling();
            }
            if (exSection != null && exSection.nodeName().equalsIgnoreCase("H3")) {
              id = exSection.attr("id");
            } else {
              LOG.debug("Could not found the Section title (H3) for the following element:\n" + exDiv);
              continue;
            }
          }

          // Remove non-displayable examples
          Elements elements = exDiv.select(".example-ignore");
          // This removes the ignored parts from the parsed document itself, so html() below no
          // longer contains them.
          elements.remove();
          
          String ex = exDiv.html();
          if (exDiv.hasClass("java")) {
            ex = ex.replace(";", ";\n");
            ex = ex.replace("*/", "*/\n");
          }
          // Encode the example markup
          ex = Encode.forHtml(ex);
          // A repeated id overwrites the earlier example, so the last one in document order wins.
          examples.put(id, ex);
        }
      }
    } catch (IOException e) {
      // On a read or parse failure the map is returned as filled so far, which is usually empty.
      LOG.warn("Could not parse file " + file + " to extract examples: " + e.getMessage(), e);
    }
    return examples;
  }
}
