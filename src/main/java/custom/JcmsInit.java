package custom;

import org.apache.log4j.Logger;

/**
 * The site's hooks around the store load: ChannelInitServlet calls initBeforeStoreLoad once the
 * channel is initialized and initAfterStoreLoad once the store is loaded. A site puts its own start
 * code here; by default there is none.
 */
public class JcmsInit {

  private static final Logger logger = Logger.getLogger(JcmsInit.class);

  /**
   * Called before the store is loaded.
   */
  public static void initBeforeStoreLoad() {
    logger.debug("No site initialization before the store load");
  }

  /**
   * Called after the store is loaded.
   */
  public static void initAfterStoreLoad() {
    logger.debug("No site initialization after the store load");
  }
}
