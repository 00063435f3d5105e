/*
 * Replacement, written for this project, for the maker's com.daldator.util library: the icon of
 * a web page, read from its HTML with jsoup.
 */
package com.daldator.util.webpage;

import java.io.IOException;
import java.net.URI;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import com.daldator.util.HttpClientUtils;

public final class WebPageMetaDataExtractorUtils {

  private static final int TIMEOUT = 10000;

  private WebPageMetaDataExtractorUtils() {
  }

  /**
   * The metadata of the page at url; its HTML is downloaded when html is null. The icon is the
   * one of a link rel="icon" (or "shortcut icon", "apple-touch-icon"), else "/favicon.ico" of
   * the site.
   */
  public static WebPageMetaData getWebPageMetaData(String url, String html) throws IOException {
    Document doc = html != null ? Jsoup.parse(html, url)
        : Jsoup.connect(url).userAgent(HttpClientUtils.HTTP_USER_AGENT).timeout(TIMEOUT).followRedirects(true).get();
    String favicon = null;
    for (String rel : new String[] { "icon", "shortcut icon", "apple-touch-icon" }) {
      for (Element link : doc.select("link[href]")) {
        if (rel.equalsIgnoreCase(link.attr("rel").trim())) {
          favicon = link.absUrl("href");
          break;
        }
      }
      if (favicon != null && !favicon.isEmpty()) {
        break;
      }
    }
    if (favicon == null || favicon.isEmpty()) {
      favicon = URI.create(doc.location().isEmpty() ? url : doc.location()).resolve("/favicon.ico").toString();
    }
    return new WebPageMetaData(favicon);
  }
}
