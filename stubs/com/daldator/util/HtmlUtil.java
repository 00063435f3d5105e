/*
 * Replacement, written for this project, for the maker's com.daldator.util library: HTML icons,
 * text of HTML, comparison and truncation of HTML, on top of jsoup.
 */
package com.daldator.util;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public final class HtmlUtil {

  private HtmlUtil() {
  }

  private static String attr(String name, String value) {
    return Util.isEmpty(value) ? "" : " " + name + "=\"" + Util.escapeHtml(value) + "\"";
  }

  public static String getHtmlIcon(String src, String alt, String title) {
    return getHtmlIcon(src, alt, title, null, null);
  }

  public static String getHtmlIcon(String src, String alt, String title, String cssClass) {
    return getHtmlIcon(src, alt, title, cssClass, null);
  }

  /**
   * An img element; attrs (already HTML) are written as they are.
   */
  public static String getHtmlIcon(String src, String alt, String title, String cssClass, String attrs) {
    return "<img src=\"" + Util.escapeHtml(Util.getString(src, "")) + "\"" + attr("class", cssClass) + " alt=\"" + Util.escapeHtml(Util.getString(alt, ""))
        + "\"" + attr("title", title) + (Util.isEmpty(attrs) ? "" : " " + attrs.trim()) + " />";
  }

  /**
   * A span element shown as an icon by its CSS classes, with label read by screen readers.
   */
  public static String getSpanIcon(String cssClass, String label, String title, String attrs) {
    StringBuilder sb = new StringBuilder("<span");
    sb.append(attr("class", cssClass)).append(attr("title", title));
    if (Util.notEmpty(label)) {
      sb.append(" role=\"img\"").append(attr("aria-label", label));
    } else {
      sb.append(" aria-hidden=\"true\"");
    }
    if (Util.notEmpty(attrs)) {
      sb.append(' ').append(attrs.trim());
    }
    return sb.append("></span>").toString();
  }

  /**
   * The text of an HTML fragment: block elements and line breaks give new lines.
   */
  public static String html2text(String html) {
    if (html == null) {
      return null;
    }
    Document doc = Jsoup.parseBodyFragment(html);
    StringBuilder sb = new StringBuilder();
    NodeTraversor.traverse(new NodeVisitor() {
      @Override
      public void head(Node node, int depth) {
        if (node instanceof TextNode) {
          sb.append(((TextNode) node).text());
        } else if (node instanceof Element && ((Element) node).normalName().equals("br")) {
          sb.append('\n');
        }
      }

      @Override
      public void tail(Node node, int depth) {
        if (node instanceof Element && ((Element) node).isBlock() && sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
          sb.append('\n');
        }
      }
    }, doc.body());
    return sb.toString().replace('\u00a0', ' ').replaceAll("[ \t]+", " ").replaceAll(" *\n *", "\n").trim();
  }

  /**
   * True when both fragments give the same HTML once parsed and normalized.
   */
  public static boolean isSameHtml(String html1, String html2) {
    if (html1 == null || html2 == null) {
      return html1 == html2;
    }
    return normalize(html1).equals(normalize(html2));
  }

  private static String normalize(String html) {
    Document doc = Jsoup.parseBodyFragment(html);
    doc.outputSettings().prettyPrint(false);
    return doc.body().html().replaceAll("\\s+", " ").replaceAll("> <", "><").trim();
  }

  /**
   * Removes the white space at the start and the end of the element content.
   */
  public static void trimHtml(Element element) {
    if (element == null) {
      return;
    }
    trimEdge(element, true);
    trimEdge(element, false);
  }

  private static void trimEdge(Element element, boolean start) {
    while (element.childNodeSize() > 0) {
      Node node = start ? element.childNode(0) : element.childNode(element.childNodeSize() - 1);
      if (!(node instanceof TextNode)) {
        return;
      }
      TextNode text = (TextNode) node;
      String value = text.getWholeText();
      String trimmed = start ? value.replaceAll("^[\\s\u00a0]+", "") : value.replaceAll("[\\s\u00a0]+$", "");
      if (!trimmed.isEmpty()) {
        text.text(trimmed);
        return;
      }
      text.remove();
    }
  }

  /**
   * The HTML cut after length characters of text, its elements kept well formed, with suffix
   * added when it was cut.
   */
  public static String truncate(String html, int length, String suffix) {
    if (html == null || length < 0) {
      return html;
    }
    Document doc = Jsoup.parseBodyFragment(html);
    doc.outputSettings().prettyPrint(false);
    List<Node> toRemove = new ArrayList<Node>();
    int[] count = { 0 };
    boolean[] cut = { false };
    NodeTraversor.traverse(new NodeVisitor() {
      @Override
      public void head(Node node, int depth) {
        if (cut[0]) {
          if (node instanceof TextNode || (node instanceof Element && ((Element) node).childNodeSize() == 0)) {
            toRemove.add(node);
          }
          return;
        }
        if (node instanceof TextNode) {
          TextNode text = (TextNode) node;
          String value = text.text();
          if (count[0] + value.length() > length) {
            text.text(value.substring(0, length - count[0]) + Util.getString(suffix, ""));
            cut[0] = true;
          }
          count[0] += value.length();
        }
      }

      @Override
      public void tail(Node node, int depth) {
      }
    }, doc.body());
    for (Node node : toRemove) {
      node.remove();
    }
    if (cut[0]) {
      boolean removed = true;
      while (removed) {
        removed = false;
        for (Element e : doc.body().getAllElements()) {
          if (e != doc.body() && e.childNodeSize() == 0 && !e.tag().isSelfClosing() && e.text().isEmpty() && !e.hasAttr("src")) {
            e.remove();
            removed = true;
          }
        }
      }
    }
    return doc.body().html();
  }
}
