package com.daldator.jcms.datainfos;

import com.daldator.jcms.Member;

import java.util.Locale;

/**
 * Listener to be register by a plugin in order to create and provide
 * {@link PluginDataInfos}.
 *
 * @see PluginDataInfos
 */
public interface PluginDataInfosListener {

  /**
   * Method used to create and return a {@link PluginDataInfos} for this plugin based on
   * the provided parameters.
   * <p>
   * If the plugin should not handle the proprety with the dataId, it should
   * return <code>null</code>.
   *
   * @param dataId
   * @param member
   * @param locale
   * @see PluginDataInfos
   */
  PluginDataInfos getPluginDataInfos(String dataId, Member member, Locale locale);

}
