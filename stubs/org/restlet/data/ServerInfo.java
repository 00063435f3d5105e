/*
 * Small replacement for the Restlet 1.1 API, written for this project:
 * org.restlet.data.ServerInfo, what a response tells of its server (sent as the "Server" header).
 */
package org.restlet.data;

public class ServerInfo {

  private String agent;

  public String getAgent() {
    return agent;
  }

  public void setAgent(String agent) {
    this.agent = agent;
  }
}
