package com.daldator.jcms.uicomponent.contactchannel;

import com.daldator.jcms.Channel;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * The Class MemberContactChannelsManager is a Singleton used to read the contact
 * channels configured in an ESN instance. A {@link MemberContactChannel} is
 * built from a tree of properties in jcms.properties.
 */
public class MemberContactChannelsManager {

  /** The Constant CHANNEL. */
  private static final Channel CHANNEL = Channel.getChannel();

  /** The Constant LOGGER. */
  private static final Logger LOGGER = Logger.getLogger(MemberContactChannelsManager.class);

  /** The Constant SINGLETON. */
  private static final MemberContactChannelsManager SINGLETON = new MemberContactChannelsManager();

  /** The Constant PROP_PREFIX. */
  public static final String PROP_PREFIX = "jcmsplugin.esn.profile.full.contact.";

  /**
   * Instantiates a new member contact channels manager.
   */
  private MemberContactChannelsManager() {
    init();
  }

  /**
   * Gets the single instance of MemberContactChannelsManager.
   *
   * @return single instance of MemberContactChannelsManager
   */
  public static MemberContactChannelsManager getInstance() {
    return SINGLETON;
  }

  /**
   * Initializes the manager.
   */
  private void init() {
 // Nothing to init
  }

  /**
   * Gets the contact channels for the current instance, using the contact
   * channels definied in the tree of properties
   * {@value #PROP_PREFIX}.
   *
   * @return the contact channels
   */
  public Collection<MemberContactChannel> getContactChannels() {

    Set<MemberContactChannel> contactChannels = new TreeSet<MemberContactChannel>();

    boolean isJUnit = Util.toBoolean(System.getProperty("daldator.junit"), false);

    //If the ESN plugin is not active, skip contact channels.
    boolean pluginActive = PluginManager.getInstance().isPluginActive("ESNPlugin");
    if (!(isJUnit || pluginActive)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("ESNPlugin is not active. Skip member contact channels");
      }

      return contactChannels;
    }

    //Read channel properties.
    Map<String, Object> channelsConfig = CHANNEL.getSubProperties(PROP_PREFIX);

    if (Util.isEmpty(channelsConfig)) {
      //nothing to load
      return contactChannels;
    }

    for (Map.Entry<String, Object> config : channelsConfig.entrySet()) {
      String id = config.getKey();
      Object rawProperties = config.getValue();

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("Loading a contact channel with id: {0}", id));
      }

      MemberContactChannel contactChannel = new MemberContactChannel();
      contactChannel.setId(id);

      if (rawProperties instanceof JProperties) {
        JProperties properties = (JProperties) rawProperties;

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(MessageFormat.format("Loading contact channel properties for id ''{0}'':\n{1}", id, properties));
        }

        String index = properties.getProperty("index");
        try {
          contactChannel.setIndex(Integer.parseInt(index));
        } catch (Exception e) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("Could not parse ''index'' property for channel id ''{0}'': {1}. Check property ''{2}''", id, index, PROP_PREFIX + id + ".index"));
          }
        }

        contactChannel.setJsp(properties.getProperty("jsp", ""));

        contactChannel.setImage(properties.getProperty("image", ""));

        boolean isValid = true;

        //Check validity
        if (Util.isEmpty(contactChannel.getJsp())) {
          isValid = false;
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("Contact channel ''{0}'' is not valid: no JSP", id));
          }
        }

        if (Util.isEmpty(contactChannel.getImage())) {
          isValid = false;
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("Contact channel ''{0}'' is not valid: no image", id));
          }
        }

        if (isValid) {
          contactChannels.add(contactChannel);
        }

      }
    }

    return contactChannels;
  }

}
