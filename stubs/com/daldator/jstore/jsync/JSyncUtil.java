/*
 * Replacement, written for this project, for the maker's object store library: helpers of the
 * replication between replicas (a stand-in: see JSyncReplica).
 */
package com.daldator.jstore.jsync;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Matcher;

import com.daldator.jstore.Stamp;
import com.daldator.jstore.StampTable;

public class JSyncUtil implements JSyncConstants {

  public static String getStatusPhrase(int statusCode) {
    switch (cleanStatusCode(statusCode)) {
      case SC_OK: return statusCode + " OK";
      case SC_BAD_REQUEST: return statusCode + " Bad request";
      case SC_FORBIDDEN: return statusCode + " Forbidden";
      case SC_NOT_FOUND: return statusCode + " Not found";
      case SC_UNAVAILABLE: return statusCode + " Replication not available";
      default: return statusCode + " Error";
    }
  }

  /** A known status code, or SC_ERROR. */
  public static int cleanStatusCode(int statusCode) {
    switch (statusCode) {
      case SC_OK:
      case SC_BAD_REQUEST:
      case SC_FORBIDDEN:
      case SC_NOT_FOUND:
      case SC_UNAVAILABLE:
        return statusCode;
      default:
        return SC_ERROR;
    }
  }

  /** True if no pattern is set or if the remote address of the request matches it. */
  public static boolean checkIP(ServletRequest request, Pattern pattern) {
    return pattern == null || new Perl5Matcher().matches(request.getRemoteAddr(), pattern);
  }

  /** Writes the answer to a message: the urid of this replica, the status and the progress table. */
  public static void writeAck(OutputStream out, String urid, int statusCode, StampTable progressTable) throws IOException {
    StringBuilder sb = new StringBuilder();
    sb.append("<ack urid='").append(escape(urid)).append("' sc='").append(statusCode).append("'>");
    if (progressTable != null) {
      for (Map.Entry<String, Stamp> me : progressTable.getMap().entrySet()) {
        sb.append("<stamp urid='").append(escape(me.getKey())).append("' value='").append(me.getValue()).append("'/>");
      }
    }
    sb.append("</ack>");
    out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  static String escape(String s) {
    if (s == null) {
      return "";
    }
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
  }
}
