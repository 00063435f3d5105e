package com.daldator.jcms.datainfos;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * PluginDataInfos manager has the responsability to register plugin listener to
 * receive PluginDataInfos status request and forward that request to register
 * listeners.
 * <p>
 * Listeners are loaded from the properties
 * <code>plugin-data-infos.listener.&lt;listenerKey&gt;</code>.
 * <p>
 * Each listener should be registered with the following Partial Code:
 *
 * <pre>
 * <code>
 * PluginDataInfosManager manager = PluginDataInfosManager.getInstance();
 * manager.addListener("&lt;key&gt;", new SamplePluginDataInfosListener());
 * </code>
 * </pre>
 *
 * @see PluginDataInfosListener
 */
public final class PluginDataInfosManager implements JPropertiesListener {

  private static Logger                                LOG     = Logger.getLogger(PluginDataInfosManager.class);

  private static final Channel                         CHANNEL = Channel.getChannel();

  /**
   * Must be declared after LOG and CHANNEL: the constructor uses CHANNEL and logs while loading
   * listeners, so those fields have to be set first.
   */
  private static final PluginDataInfosManager    SINGLETON = new PluginDataInfosManager();
  private final Map<String, PluginDataInfosListener> listeners;

  private PluginDataInfosManager() {
    listeners = new HashMap<>();
    // Registering first means every later properties change reloads the listeners.
    CHANNEL.addPropertiesListener(this);
    loadProperties(CHANNEL.getChannelProperties());
  }

  /**
   * The brand new getInstance
   *
   * @return the singleton
   */
  public final static PluginDataInfosManager getInstance() {
    return SINGLETON;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void propertiesChange(JProperties properties) {
    loadProperties(properties);
  }

  /**
   * Will load for each property of this manager as described in the documentation
   * above.
   *
   * @param properties
   */
  private void loadProperties(JProperties properties) {
    loadListeners(properties);
  }

  /**
   * Load the property of registered listeners
   * (plugin-data-infos.listener.[listenerKey])
   *
   * @param properties
   */
  @SuppressWarnings("unchecked")
  private synchronized void loadListeners(JProperties properties) {
    // Every reload starts empty. A listener added only through addListener is lost at the next
    // properties change unless it is also declared in properties.
    clearListener();
    JProperties listener = properties.getProperties("plugin-data-infos.listener.");
    if (Util.notEmpty(listener)) {
      for (Map.Entry<?, ?> entry : (Set<Map.Entry<?, ?>>) (Set<?>) listener.entrySet()) {
        // The listener key is the text after the last dot. "plugin-data-infos.listener.foo" gives
        // "foo", and a repeated key replaces the earlier listener.
        String key = StringUtils.substringAfterLast((String) entry.getKey(), ".");
        String classname = (String) entry.getValue();
        try {
          Class<?> c = Class.forName(classname);
          // Each class needs a no-arg constructor. A class that cannot be found or instantiated is
          // logged and skipped without stopping the others.
          addListener(key, (PluginDataInfosListener) c.getDeclaredConstructor().newInstance());
          LOG.debug("Plugin Data Infos listener loaded: " + c.getCanonicalName());
        } catch (ReflectiveOperationException | ClassCastException e) {
          LOG.warn("Invalid Plugin Data Infos listener classname '" + classname + ": " + e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Clear listener
   */
  public synchronized void clearListener() {
    listeners.clear();
  }

  /**
   * Add new listener for a custometaData.
   *
   * @param key
   *          the listener key
   * @param clazz
   *          the listener
   */
  public synchronized void addListener(String key, PluginDataInfosListener clazz) {
    listeners.put(key, clazz);
  }

  /**
   * Remove new listener for a custometaData.
   *
   * @param key
   *          the listener key
   */
  public synchronized void removeListener(String key) {
    listeners.remove(key);
  }

  /**
   * Return the {@link PluginDataInfos} for the key supplied. Will return <code>null</code> if
   * the supplied key is not registered. Will return <i>null</i> object if the
   * registred listener has nothing to return for the supplied data id.
   *
   * @param key
   *          key to get associated listener
   * @param dataId
   *          data id of the data to summarize
   * @param member
   *          the member to check permission
   * @param locale
   *          the locale to localize the data informations
   * @return the data informations initialized
   */
  public PluginDataInfos getPluginDataInfos(String key, String dataId, Member member, Locale locale) {
    // An unregistered key gives null without calling any listener.
    PluginDataInfosListener listener;
    synchronized (this) {
      listener = listeners.get(key);
    }
    return listener != null ? listener.getPluginDataInfos(dataId, member, locale) : null;
  }

}
