package com.daldator.jcms.datainfos;

import com.daldator.jcms.Member;

import java.util.Locale;

/**
 * Sugar class for basic implementation of {@link PluginDataInfosListener}. It simply does nothing ;)
 *
 * @see PluginDataInfosListener
 */
public class BasicPluginDataInfosListener implements PluginDataInfosListener {

  /**
   * {@inheritDoc}
   */
  @Override
  public PluginDataInfos getPluginDataInfos(String dataId, Member member, Locale locale) {
    // Returning null means this listener handles no data id, so the manager returns null too.
    return null;
  }
}
