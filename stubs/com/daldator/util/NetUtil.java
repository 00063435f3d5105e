/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.io.IOException;
import java.net.ServerSocket;

public final class NetUtil {

  private NetUtil() {
  }

  /**
   * A TCP port of this machine that no one listens to now.
   */
  public static int getFreePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      socket.setReuseAddress(true);
      return socket.getLocalPort();
    }
  }
}
