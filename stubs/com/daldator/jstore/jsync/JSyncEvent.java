/*
 * Replacement, written for this project, for the maker's object store library: a replication
 * event, an action of this replica (OUT), of another one towards it (IN) or of its own (INTERNAL),
 * with the other replica and the status code.
 */
package com.daldator.jstore.jsync;

public class JSyncEvent {

  public static final int INTERNAL = 0;
  public static final int IN = 1;
  public static final int OUT = 2;

  private final int type;
  private final String action;
  private final String urid;
  private final String url;
  private final int statusCode;

  public JSyncEvent(int type, String action, String urid, String url, int statusCode) {
    this.type = type;
    this.action = action;
    this.urid = urid;
    this.url = url;
    this.statusCode = statusCode;
  }

  public boolean isIn() {
    return type == IN;
  }

  public boolean isOut() {
    return type == OUT;
  }

  public String getAction() {
    return action;
  }

  public String getUrid() {
    return urid;
  }

  public String getUrl() {
    return url;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
