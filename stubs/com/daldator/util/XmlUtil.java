/*
 * Replacement, written for this project, for the maker's com.daldator.util library: JDOM
 * documents read, searched (XPath through JDOM, which needs jaxen at run time), updated and
 * written, and the localized child elements ("<label xml:lang='en'>...</label>").
 */
package com.daldator.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

@SuppressWarnings("unchecked")
public final class XmlUtil {

  private XmlUtil() {
  }

  // ----------------------------------------------------------------------
  // Reading and writing
  // ----------------------------------------------------------------------

  /**
   * A non validating builder that does not fetch external DTDs.
   */
  public static SAXBuilder getBuilder() {
    SAXBuilder builder = new SAXBuilder(false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return builder;
  }

  public static Document getDocument(File file) throws JDOMException, IOException {
    return getBuilder().build(file);
  }

  public static Document getDocument(InputStream in) throws JDOMException, IOException {
    return getBuilder().build(in);
  }

  /** The document of an XML text. */
  public static Document getDocument(String xml) throws JDOMException, IOException {
    return getBuilder().build(new StringReader(xml));
  }

  /** Writes the document in UTF-8, indented. */
  public static void write(Document doc, File file) throws IOException {
    if (file.getParentFile() != null) {
      file.getParentFile().mkdirs();
    }
    try (OutputStream out = Files.newOutputStream(file.toPath())) {
      new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8")).output(doc, out);
    }
  }

  /** The XML text of the element, indented. */
  public static String getXmlString(Element elt) {
    return elt == null ? "" : new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8")).outputString(elt);
  }

  /**
   * The text with the characters that XML gives a meaning to written as entities, for element
   * content and quoted attribute values; "" for null.
   */
  public static String normalize(String str) {
    if (str == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(str.length());
    for (char c : str.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default:
          if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
            continue;
          }
          sb.append(c);
      }
    }
    return sb.toString();
  }

  // ----------------------------------------------------------------------
  // XPath
  // ----------------------------------------------------------------------

  /**
   * The nodes (elements, attributes...) that the XPath expression selects from context (a
   * document or an element).
   */
  public static <T> List<T> getNodeList(Object context, String xpath) throws JDOMException {
    return XPath.selectNodes(context, xpath);
  }

  /** The first node that the XPath expression selects, or null. */
  public static Object getSingleNode(Object context, String xpath) throws JDOMException {
    return XPath.selectSingleNode(context, xpath);
  }

  /**
   * The string value of the first node selected, or null; a bad expression throws an
   * IllegalArgumentException.
   */
  public static String getString(Object context, String xpath) {
    try {
      Object node = getSingleNode(context, xpath);
      if (node instanceof Attribute) {
        return ((Attribute) node).getValue();
      }
      if (node instanceof Element) {
        return ((Element) node).getText();
      }
      return node == null ? null : XPath.newInstance(xpath).valueOf(context);
    } catch (JDOMException ex) {
      throw new IllegalArgumentException("Bad XPath expression " + xpath, ex);
    }
  }

  public static long getLong(Object context, String xpath, long defaultValue) {
    return Util.toLong(getString(context, xpath), defaultValue);
  }

  // ----------------------------------------------------------------------
  // Searching
  // ----------------------------------------------------------------------

  public static Map<String, String> getAttributesAsMap(Element elt) {
    Map<String, String> map = new HashMap<String, String>();
    if (elt != null) {
      for (Attribute attr : (List<Attribute>) elt.getAttributes()) {
        map.put(attr.getName(), attr.getValue());
      }
    }
    return map;
  }

  /** The first child element named name, which is added when there is none. */
  public static Element getFirstChild(Element parent, String name) {
    Element child = parent.getChild(name);
    if (child == null) {
      child = new Element(name);
      parent.addContent(child);
    }
    return child;
  }

  /** The first child element named name whose attribute attrName is attrValue, or null. */
  public static Element searchChild(Element parent, String name, String attrName, String attrValue) {
    List<Element> list = searchChildren(parent, name, attrName, attrValue);
    return list.isEmpty() ? null : list.get(0);
  }

  /** The child elements named name whose attribute attrName is attrValue. */
  public static List<Element> searchChildren(Element parent, String name, String attrName, String attrValue) {
    List<Element> list = new ArrayList<Element>();
    if (parent == null) {
      return list;
    }
    for (Element child : (List<Element>) parent.getChildren(name)) {
      if (attrValue == null ? child.getAttribute(attrName) == null : attrValue.equals(child.getAttributeValue(attrName))) {
        list.add(child);
      }
    }
    return list;
  }

  /** The first element of the document named name whose attribute attrName is attrValue, or null. */
  public static Element searchElement(Document doc, String name, String attrName, String attrValue) {
    if (doc == null || !doc.hasRootElement()) {
      return null;
    }
    return searchElement(doc.getRootElement(), name, attrName, attrValue);
  }

  private static Element searchElement(Element elt, String name, String attrName, String attrValue) {
    if (elt.getName().equals(name) && attrValue != null && attrValue.equals(elt.getAttributeValue(attrName))) {
      return elt;
    }
    for (Element child : (List<Element>) elt.getChildren()) {
      Element found = searchElement(child, name, attrName, attrValue);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  // ----------------------------------------------------------------------
  // Updating
  // ----------------------------------------------------------------------

  public static void updateAttribute(Element elt, String name, String value) {
    if (value == null) {
      elt.removeAttribute(name);
    } else {
      elt.setAttribute(name, value);
    }
  }

  /**
   * Makes the child elements named name of parent be one for each value, the value in their
   * attribute attrName: the other ones are removed and the missing ones added.
   */
  public static void updateElements(Element parent, String name, String attrName, Set<String> values) {
    Set<String> missing = new TreeSet<String>(values == null ? new TreeSet<String>() : values);
    for (Iterator<Element> it = parent.getChildren(name).iterator(); it.hasNext();) {
      Element child = it.next();
      if (!missing.remove(child.getAttributeValue(attrName))) {
        it.remove();
      }
    }
    for (String value : missing) {
      parent.addContent(new Element(name).setAttribute(attrName, value));
    }
  }

  /** Removes the element when it has no content and no attribute. */
  public static void removeEmptyElement(Element elt) {
    if (elt != null && elt.getChildren().isEmpty() && elt.getAttributes().isEmpty() && elt.getTextTrim().isEmpty()) {
      elt.detach();
    }
  }

  // ----------------------------------------------------------------------
  // Localized children
  // ----------------------------------------------------------------------

  /**
   * The texts of the child elements named name, by their xml:lang.
   */
  public static Map<String, String> getLangChildrenMap(Element parent, String name) {
    Map<String, String> map = new HashMap<String, String>();
    if (parent == null) {
      return map;
    }
    for (Element child : (List<Element>) parent.getChildren(name)) {
      String lang = child.getAttributeValue("lang", Namespace.XML_NAMESPACE);
      if (lang != null) {
        map.put(lang, child.getText());
      }
    }
    return map;
  }

  /** The text of the child named name in lang, or null. */
  public static String getLangChildText(Element parent, String name, String lang) {
    return getLangChildrenMap(parent, name).get(lang);
  }

  /** The text of the child named name in lang, else in defaultLang, or null. */
  public static String getLangChildText(Element parent, String name, String lang, String defaultLang) {
    Map<String, String> map = getLangChildrenMap(parent, name);
    return Util.getString(map.get(lang), map.get(defaultLang));
  }

  /**
   * Adds a child named name for each entry of langMap (language to text).
   */
  public static void addLangElement(Element parent, String name, Map<String, String> langMap) {
    if (langMap == null) {
      return;
    }
    for (Map.Entry<String, String> entry : langMap.entrySet()) {
      if (entry.getValue() == null) {
        continue;
      }
      Element child = new Element(name);
      child.setAttribute("lang", entry.getKey(), Namespace.XML_NAMESPACE);
      child.setText(entry.getValue());
      parent.addContent(child);
    }
  }

  /**
   * Replaces the children named name by the ones of langMap.
   */
  public static void updateLangElement(Element parent, String name, Map<String, String> langMap) {
    parent.removeChildren(name);
    addLangElement(parent, name, langMap);
  }
}
