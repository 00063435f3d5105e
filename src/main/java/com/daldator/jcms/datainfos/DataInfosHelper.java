package com.daldator.jcms.datainfos;

import com.daldator.jcms.Member;

import java.util.Locale;

/**
 * Convenient helper class to prepare data informations.
 *
 */
public final class DataInfosHelper {

  private DataInfosHelper() {
    // no public constructor
  }

  /**
   * Returns the data informations for the parameters provided.
   *
   * @param key
   *          the key to retrieve the plugin data informations
   * @param dataId
   *          data id of the data to summarize
   * @param member
   *          the member to check permission
   * @param locale
   *          the locale to localize the data informations
   * @return the informations initialized
   */
  public static PluginDataInfos getPluginDataInfos(String key, String dataId, Member member, Locale locale) {
    // Returns null when no listener is registered under key, or when that listener does not handle
    // dataId.
    return PluginDataInfosManager.getInstance().getPluginDataInfos(key, dataId, member, locale);
  }

  /**
   * Returns the media informations for the parameters provided.
   *
   * @param dataId
   *          data id of the media to summarize
   * @param member
   *          the member to check permission
   * @param locale
   *          the locale to localize the media informations
   * @return the media informations initialized
   */
  public static MediaInfos getMediaInfos(String dataId, Member member, Locale locale) {
    // MediaInfos constructors are package-private, so code elsewhere gets initialized instances
    // through this helper.
    return init(new MediaInfos(dataId, member, locale));
  }

  /**
   * Returns the member informations for the parameters provided.
   *
   * @param dataId
   *          data id of the member to summarize
   * @param member
   *          the member to check permission
   * @return the member informations initialized
   */
  public static MemberInfos getMemberInfos(String dataId, Member member) {
    return init(new MemberInfos(dataId, member));
  }

  @SuppressWarnings("unchecked")
  private static <T extends DataInfos<?, ?>> T init(T infos) {
    // init() returns getThis(), so the cast holds as long as each subclass's getThis returns this,
    // as MediaInfos does.
    return (T) infos.init();
  }

}
