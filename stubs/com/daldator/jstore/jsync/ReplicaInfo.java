/*
 * Replacement, written for this project, for the maker's object store library: what a replica
 * knows of another one, its urid and its URL.
 */
package com.daldator.jstore.jsync;

public class ReplicaInfo {

  private final String urid;
  private final String url;

  public ReplicaInfo(String urid, String url) {
    this.urid = urid;
    this.url = url;
  }

  public String getUrid() {
    return urid;
  }

  public String getUrl() {
    return url;
  }

  public String toXml() {
    return "<replica urid='" + JSyncUtil.escape(urid) + "' url='" + JSyncUtil.escape(url) + "'/>";
  }
}
