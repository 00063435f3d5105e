/*
 * Describes one media item for display, filled in by the inherited init step in one of two ways.
 * When the data exists and the member can read it, doInitReadableData copies its id, localized
 * name and display URL, and file documents then override these with their own title, media type,
 * download URL and size. When the data is missing, doInitDefaultData reuses the raw id as both
 * source and URL. The locale given to the constructor picks both the language key and the URLs.
 */
package com.daldator.jcms.datainfos;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.i18n.I18nUtil;

import java.util.Locale;

/**
 * MediaInfos is a DataInfos specifically design for displaying media data.
 *
 */
public class MediaInfos extends DataInfos<Data, MediaInfos> {

  private static final Channel CHANNEL = Channel.getChannel();

  private transient Locale locale;

  private String           source;
  private String           title;
  private String           url;
  private String           displayUrl;
  private Long             width;
  private Long             height;

  /**
   * Leaves the data id, member and locale unset, while the superclass still resolves the data
   * class as Data.
   */
  MediaInfos() {
    // protect against direct instanciate
  }

  /**
   * Default constructor.
   */
  MediaInfos(String dataId, Member member, Locale locale) {
    super(dataId, member);
    this.locale = locale;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected MediaInfos getThis() {
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doInitReadableData(Data data) {
    String languageKey = I18nUtil.getLanguageKey(locale);
    setSource(data.getId());
    setTitle(JcmsUtil.unescapeHtml(data.getDataName(languageKey)));
    setUrl(data.getDisplayUrl(locale));
    // For file documents, url becomes the download link and the localized display URL moves to
    // displayUrl.
    if (data instanceof FileDocument) {
      FileDocument fdata = (FileDocument) data;
      setTitle(JcmsUtil.unescapeHtml(fdata.getTitle(languageKey)));
      setType(fdata.getMediaType());
      setUrl(fdata.getDownloadUrl());
      setDisplayUrl(fdata.getDisplayUrl(locale));
      // Audio and video take configured sizes, 320x30 and 320x240 by default, and the null checks
      // below keep them. Other files fall back to their own dimensions, so an 800x600 image gets
      // 800 and 600, and a zero dimension stays null.
      if (fdata.isAudio()) {
        setWidth(CHANNEL.getLongProperty("media.audio.width", 320L));
        setHeight(CHANNEL.getLongProperty("media.audio.height", 30L));
      } else if (fdata.isVideo()) {
        setWidth(CHANNEL.getLongProperty("media.video.width", 320L));
        setHeight(CHANNEL.getLongProperty("media.video.height", 240L));
      }
      if (getWidth() == null && fdata.getWidth() > 0) {
        setWidth(fdata.getWidth());
      }
      if (getHeight() == null && fdata.getHeight() > 0) {
        setHeight(fdata.getHeight());
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doInitDefaultData(String dataId) {
    // The type is only replaced for ids JcmsUtil.isImage accepts. Otherwise it keeps "Data", the
    // simple class name set by the superclass constructor.
    setSource(dataId);
    setUrl(dataId);
    if (JcmsUtil.isImage(dataId)) {
      setType("image");
    }
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getDisplayUrl() {
    return displayUrl;
  }

  public void setDisplayUrl(String displayUrl) {
    this.displayUrl = displayUrl;
  }

  public Long getWidth() {
    return width;
  }

  public void setWidth(Long width) {
    this.width = width;
  }

  public Long getHeight() {
    return height;
  }

  public void setHeight(Long height) {
    this.height = height;
  }

}
