/*
 * Base class for content that points at a web URL, supplying its preview image, icon and write
 * checks. getDataImage picks the preview in one of three ways. A screenshot URL under the
 * channel's own URL becomes a channel-relative path. Otherwise a thumbnail is rendered from the
 * URL and cached in two transient fields keyed by that URL. Failing both, the parent image is
 * used. On creation only, checkWrite rejects an overlong URL for database-stored data and a URL
 * already present in the workspace; checkIntegrity rejects another visible WebPage with the same
 * URL, workspace and author.
 */
package com.daldator.jcms;

import com.daldator.io.ImageFormat;
import com.daldator.jcms.taglib.ThumbnailTag;
import com.daldator.jcms.webpage.WebPageManager;
import com.daldator.util.HtmlUtil;
import com.daldator.util.Util;

import generated.WebPage;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractWebPage extends Content {

  private static final Logger LOGGER = Logger.getLogger(AbstractWebPage.class);

  /**
   * Width and height bounds passed to getThumbnail when rendering the preview.
   */
  private static final int MAX_THUMB_WIDTH = 1000;

  private static final int MAX_THUMB_HEIGHT = 1000;

  /**
   * Channel-relative path of the last rendered thumbnail; transient, so it is rebuilt after
   * deserialization.
   */
  private transient String dataImage;

  /**
   * URL string that produced dataImage; together the two fields form a one-entry cache.
   */
  private transient String dataImageUrlCache;

  /**
   * Empty constructor
   */
  public AbstractWebPage() {
    super();
  }

  /**
   * Copy constructor
   */
  public AbstractWebPage(AbstractWebPage s) {
    super(s);
  }

  public abstract String getUrl();

  /**
   * URL to capture for the preview; getDataImage uses it ahead of getUrl when it is set.
   */
  public abstract String getUrlToShot();

  public abstract void setUrlToShot(String dataImage);

  @Override
  public String getDataImage() {
    String urlToShot = getUrlToShot();

    // With neither URL set, nothing is rendered and the parent image is returned.
    if (!Util.isEmpty(urlToShot) || !Util.isEmpty(getUrl())) {

      if (urlToShot != null && urlToShot.startsWith(channel.getUrl())) {
        return urlToShot.substring(channel.getUrl().length());
      } else {
        try {
          URL url = new URL(Util.getString(urlToShot, getUrl()));

          boolean hasDataImage = Util.notEmpty(dataImage);
          // The cache is reused only when the URL is unchanged and the thumbnail file still exists
          // on disk; a deleted file forces a new rendering.
          boolean sameUrl = hasDataImage && Util.getString(url.toString(), "").equals(dataImageUrlCache);
          boolean dataImageFileExists = hasDataImage && new File(channel.getRealPath(dataImage)).exists();
          if (sameUrl && dataImageFileExists) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Using cached dataImage (" + dataImage + ") for " + JcmsUtil.dataToString(this));
            }
            return dataImage;
          }

          File f = getThumbnail(url, MAX_THUMB_WIDTH, MAX_THUMB_HEIGHT);

          // The cache fields are updated only on success, so a failed rendering is retried on the
          // next call.
          if (f != null && f.exists()) {
            dataImageUrlCache = url.toString();
            dataImage = channel.getRelativePath(f);
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("dataImage has been computed (" + dataImage + ") for " + JcmsUtil.dataToString(this));
            }
            return dataImage;
          } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Could not compute dataImage with URL '" + Util.getString(urlToShot, getUrl()) + "' for "
                    + JcmsUtil.dataToString(this) + ". Defaulting on super.getDataImage().");
          }
        } catch (MalformedURLException e) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Could not compute dataImage with URL '" + Util.getString(urlToShot, getUrl()) + "' for "
                    + JcmsUtil.dataToString(this) + ". Defaulting on super.getDataImage().", e);
          }
        }
      }

    }

    return super.getDataImage();
  }

  /**
   * Protected hook so subclasses can change how the preview is produced; only the URL and size
   * bounds are passed, the other arguments are null.
   */
  protected File getThumbnail(URL url, int maxWidth, int maxHeight) {
    return ThumbnailTag.createThumbnail((FileDocument) null, (File) null, url, (ImageFormat) null, maxWidth, maxHeight);
  }

  @Override
  public String getDataIcon() {
    final String customIcon = FaviconManager.getInstance().getIcon(getUrl());
    // The generic "webpage" icon and an empty result both fall back to the parent icon; any other
    // favicon name is used directly.
    if ("webpage".equals(customIcon)) {
      return super.getDataIcon();
    } else if (Util.notEmpty(customIcon)) {
      return customIcon;
    } else {
      return super.getDataIcon();
    }
  }

  @Override
  public String getDataIconCSS() {
    return "daldator-icon-sm";
  }

  @Override
  public String getDataIconHtml(String lang) {
    // Uses the same size class that getDataIconCSS returns.
    return HtmlUtil.getHtmlIcon(getDataIcon(), getDataIconAlt(lang), getDataIconTitle(lang), "daldator-icon-sm");
  }

  @Override
  public ControllerStatus checkWrite(int writeMode, Member mbr, boolean checkIntegrity, Map params) {
    // Parent failures are reported first and stop the extra checks.
    ControllerStatus cstatus = super.checkWrite(writeMode, mbr, checkIntegrity, params);

    if (cstatus.hasFailed()) {
      return cstatus;
    }

    // Only checked on creation
    if (writeMode != OP_CREATE) {
      return ControllerStatus.OK;
    }

    // For database-stored data the URL is limited to 255 characters; a 300-character URL fails
    // with 300 passed as the message argument.
    if (this.isDBData()) {
      int l = Util.getSize(getUrl());
      if (l > 255) {
        ControllerStatus ret = new ControllerStatus();
        ret.setProp("ui.webpage.dc.url-too-long", l);
        return ret;
      }
    }

    // Create
    if (WebPageManager.getInstance().webPageExists(getUrl(), getWorkspace())) {
      ControllerStatus ret = new ControllerStatus();
      ret.setProp("ui.webpage.dc.already-exists", getWorkspace().getTitle());
      return ret;
    }

    return ControllerStatus.OK;
  }
  
  @Override
  protected void performBeforeWrite(int writeMode, Member mbr, Map params) {
    // The screenshot URL has the same 255 limit, but it is blanked instead of failing the write,
    // so the page is still saved without it.
    if (getUrlToShot() != null && getUrlToShot().length() > 255) {
      setUrlToShot("");
    }
    
    super.performBeforeWrite(writeMode, mbr, params);
  }

  /**
   * Check that a WebPage does not already exists
   */
  @Override
  public ControllerStatus checkIntegrity() {
    // Scans every WebPage in the channel, so the cost grows with their count.
    for (WebPage wp : Channel.getChannel().getAllDataSet(WebPage.class)) {
      if (!wp.isInVisibleState()) {
        continue;
      }
      // Only visible pages in the same workspace, by the same author and other than this one count
      // as duplicates.
      if (wp.getWorkspace() != getWorkspace()) {
        continue;
      }
      if (wp.getAuthor() != getAuthor()) {
        continue;
      }
      if (wp.getId() == getId()) {
        continue;
      }
      // A null URL on the other page is compared as an empty string.
      if (Util.getString(wp.getUrl(), "").equals(getUrl())) {
        ControllerStatus ret = new ControllerStatus();
        ret.setProp("ui.webpage.dc.already-exists", wp.getWorkspace().getTitle());
        return ret;
      }
    }
    return super.checkIntegrity();
  }

}
