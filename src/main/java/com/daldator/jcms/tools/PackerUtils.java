package com.daldator.jcms.tools;

import com.daldator.jcms.Channel;
import com.daldator.util.Util;

/**
 * Utility class for JCMS packer.
 */
public final class PackerUtils {
  
  /**
   * Static helpers only; not instantiable.
   */
  private PackerUtils() {
  }
  
  /**
   * Returns whether or not to pack javascript.
   * @return {@code true} if the packing is enabled, {@code false} otherwise
   */
  public static boolean isJsPackerEnabled() {
    // Packing stays enabled when the property is not set.
    return Channel.getChannel().getBooleanProperty("channel.js-packer.enabled", true);
  }
  
  /**
   * Returns whether or not to pack css.
   * @return {@code true} if the packing is enabled, {@code false} otherwise
   */
  public static boolean isCssPackerEnabled() {
    // Packing stays enabled when the property is not set.
    return Channel.getChannel().getBooleanProperty("channel.css-packer.enabled", true);
  }
  
  /**
   * Returns the version of the pack to include in the pack URLs.
   * If a pack version is set in the JCMS configuration then it is returned.<br/>
   * Otherwise {@code null} is returned.
   * @return  the version of the pack, or {@code null} if not set
   */
  public static String getPackVersion() {
    // An empty value is treated like an unset one and gives null.
    String packVersion = Channel.getChannel().getProperty("channel.packer.version", "");
    
    if (Util.notEmpty(packVersion)) {
      return packVersion;
    } else {
      return null;
    }
  }
}
