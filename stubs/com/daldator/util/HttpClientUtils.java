/*
 * Replacement, written for this project, for the maker's com.daldator.util library: HTTP GET
 * requests through Apache HttpClient 4.
 */
package com.daldator.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public final class HttpClientUtils {

  private static final Logger logger = Logger.getLogger(HttpClientUtils.class);

  /** The User-Agent sent by the application. */
  public static final String HTTP_USER_AGENT = "Mozilla/5.0 (compatible; JCMS)";

  private static final int DEFAULT_TIMEOUT = 30000;

  private HttpClientUtils() {
  }

  public static CloseableHttpClient newHttpClient() {
    return newHttpClient(DEFAULT_TIMEOUT);
  }

  /**
   * A client whose connections and reads time out after timeout milliseconds, using the system
   * proxy settings.
   */
  public static CloseableHttpClient newHttpClient(int timeout) {
    RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setConnectionRequestTimeout(timeout).setSocketTimeout(timeout).build();
    return HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(config).setUserAgent(HTTP_USER_AGENT).build();
  }

  private static HttpEntity execute(CloseableHttpClient client, String url) throws IOException {
    HttpResponse response = client.execute(new HttpGet(url));
    int status = response.getStatusLine().getStatusCode();
    if (status < 200 || status >= 300) {
      EntityUtils.consumeQuietly(response.getEntity());
      throw new IOException("HTTP " + status + " for " + url);
    }
    return response.getEntity();
  }

  /**
   * The body of the page at url (an error status throws an IOException); caller names the caller
   * in the logs.
   */
  public static String get(String url, int timeout, String caller) throws IOException {
    try (CloseableHttpClient client = newHttpClient(timeout)) {
      logger.debug("[" + caller + "] GET " + url);
      HttpEntity entity = execute(client, url);
      return entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
    }
  }

  /**
   * Saves the body of the page at url in the file.
   */
  public static void get(String url, File file, int timeout) throws IOException {
    try (CloseableHttpClient client = newHttpClient(timeout)) {
      HttpEntity entity = execute(client, url);
      if (file.getParentFile() != null) {
        file.getParentFile().mkdirs();
      }
      if (entity == null) {
        Files.write(file.toPath(), new byte[0]);
        return;
      }
      try (InputStream in = entity.getContent()) {
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
