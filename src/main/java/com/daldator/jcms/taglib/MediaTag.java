/*
 * Renders a media item by including a JSP template chosen by MediaManager. The setters record a
 * source in one of three ways: a Data object, a path, or a File. Each non-null path or File also
 * gets a content type derived from its extension. doStartTag calls includeMediaTemplate, which
 * publishes the tag's values as request attributes under the MEDIA_* keys, includes the template
 * and then restores the previous attribute values. clean() then resets the per-use fields.
 */
package com.daldator.jcms.taglib;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.media.MediaManager;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

public class MediaTag extends TagSupport {

  private static final long serialVersionUID = 1L;

  public static final String REVISION = "$Revision: 133566 $";

  private static final Logger logger = Logger.getLogger(MediaTag.class);
  /**
   * Looked up once when the class loads and shared by every instance; setFile uses it to turn a
   * File into a channel-relative path.
   */
  private static final Channel channel = Channel.getChannel();

  /**
   * Request attribute keys that the included template reads its inputs from.
   */
  public static final String MEDIA_PATH = "media.path";
  public static final String MEDIA_MAX_WIDTH = "media.max-width";
  public static final String MEDIA_MAX_HEIGHT = "media.max-height";
  public static final String MEDIA_DATA = "media.data";
  public static final String MEDIA_DESCRIPTION = "media.description";
  public static final String HTML_ATTRIBUTES = "media.htmlAttributes";
  public static final String CSS = "media.css";

  Data data = null;
  String mediaPath, mediaContentType, mediaDescription;
  /**
   * Defaults passed to the template as strings, e.g. "320" and "240", when no max size is set.
   */
  int maxWidth = 320, maxHeight = 240;
  String template = "default";
  private String htmlAttributes = null;
  private String css;

  public void setData(Data data) {
    this.data = data;
    // FileDocument instances go through setFileDoc, which may clear data again for remote
    // documents.
    if (data instanceof FileDocument) {
      setFileDoc(((FileDocument) data));
    }
  }

  public void setFileDoc(FileDocument fileDoc) {
    this.data = fileDoc;
    if (fileDoc != null) {
      // For a remote document, data is cleared, so includeMediaTemplate takes the path branch. The
      // path is set only when the document previews remotely with media; otherwise mediaPath keeps
      // whatever value it already had.
      if (fileDoc.isRemote()) {
        if (fileDoc.previewRemoteWithMedia()) {
          setPath(fileDoc.getRemotePreviewUrl());
        }
        this.data = null; // Reset the data object, only the path is used
        fileDoc = null;
      } else {
        // A local document keeps data set, so the template lookup uses the Data overload and the
        // filename is only forwarded as an attribute.
        mediaPath = fileDoc.getFilename();
        mediaContentType = fileDoc.getContentType();
      }
    }
  }

  public void setPath(String mediaPath) {
    // A null path is ignored, leaving the previous path and content type untouched; "clip.mp4"
    // gets the type matching the extension of "clip.mp4".
    if (mediaPath != null) {
      this.mediaPath = mediaPath;
      mediaContentType = FileDocument.getRealContentType(null, IOUtil.getExtension(mediaPath));
    }
  }

  public void setFile(File mediaFile) {
    if (mediaFile != null) {
      this.mediaPath = channel.getRelativePath(mediaFile);
      mediaContentType = FileDocument.getRealContentType(null, IOUtil.getExtension(mediaFile));
    }
  }

  public void setMaxWidth(int maxWidth) {
    this.maxWidth = maxWidth;
  }

  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public void setDescription(String mediaDescription) {
    this.mediaDescription = mediaDescription;
  }

  public void setHtmlAttributes(String htmlAttributes) {
    this.htmlAttributes = htmlAttributes;
  }

  public void setCss(String css) {
    this.css = css;
  }

  /** Clean tag's state. */
  void clean() {
    data = null;
    mediaPath = null;
    mediaContentType = null;
    mediaDescription = null;
    template = "default";
    htmlAttributes = null;
    css = "";
  }

  public int doStartTag() throws JspException {
    try {
      // clean() runs after every include, successful or not. Exceptions are logged and not rethrown, so
      // the page continues.
      includeMediaTemplate();
    } catch (Exception e) {
      logger.error("An exception occured in MediaTag [mediaPath: " + mediaPath + ", " + "mediaContentType: "
                   + mediaContentType + "]",
                   e);
    } finally {
      clean();
    }
    return SKIP_BODY;
  }

  public int doEndTag() {
    return EVAL_PAGE;
  }

  public void includeMediaTemplate() throws ServletException, IOException {
    String mediaTemplatePath;
    // Data takes precedence over path and content type when choosing the template.
    if (data != null) {
      mediaTemplatePath = MediaManager.getInstance().getMediaTemplatePath(template, data);
    } else {
      mediaTemplatePath = MediaManager.getInstance().getMediaTemplatePath(template, mediaPath, mediaContentType);
    }
    // No template for this media: nothing is written and no request attributes are changed.
    if (Util.isEmpty(mediaTemplatePath)) {
      return;
    }

    // Backup
    ServletUtil.backupAttribute(pageContext, MEDIA_PATH);
    // Each key is backed up before it is overwritten, so a media tag nested inside an included
    // template does not leave its values for the outer page.
    ServletUtil.backupAttribute(pageContext, MEDIA_MAX_WIDTH);
    ServletUtil.backupAttribute(pageContext, MEDIA_MAX_HEIGHT);
    ServletUtil.backupAttribute(pageContext, MEDIA_DATA);
    ServletUtil.backupAttribute(pageContext, MEDIA_DESCRIPTION);
    ServletUtil.backupAttribute(pageContext, CSS);
    ServletUtil.backupAttribute(pageContext, HTML_ATTRIBUTES);

    // Set context
    pageContext.getRequest().setAttribute(MEDIA_PATH, this.mediaPath);
    pageContext.getRequest().setAttribute(MEDIA_MAX_WIDTH, String.valueOf(this.maxWidth));
    pageContext.getRequest().setAttribute(MEDIA_MAX_HEIGHT, String.valueOf(this.maxHeight));
    pageContext.getRequest().setAttribute(MEDIA_DATA, this.data);
    pageContext.getRequest().setAttribute(MEDIA_DESCRIPTION, this.mediaDescription);
    pageContext.getRequest().setAttribute(HTML_ATTRIBUTES, this.htmlAttributes);
    pageContext.getRequest().setAttribute(CSS, this.css);

    // Include template
    try {
      // The restore runs in finally, so attributes are put back even when the include throws; the
      // exception still propagates and is logged by doStartTag.
      pageContext.include(mediaTemplatePath);
    } finally {
      // Restore
      ServletUtil.restoreAttribute(pageContext, MEDIA_DESCRIPTION);
      ServletUtil.restoreAttribute(pageContext, MEDIA_DATA);
      ServletUtil.restoreAttribute(pageContext, MEDIA_MAX_HEIGHT);
      ServletUtil.restoreAttribute(pageContext, MEDIA_MAX_WIDTH);
      ServletUtil.restoreAttribute(pageContext, MEDIA_PATH);
      ServletUtil.restoreAttribute(pageContext, CSS);
      ServletUtil.restoreAttribute(pageContext, HTML_ATTRIBUTES);
    }
  }

  /**
   * Kept static only to delegate to MediaManager, which performs the same lookup as
   * includeMediaTemplate.
   */
  @Deprecated
  public static String getMediaTemplatePath(String template, String mediaPath, String mediaContentType) {
    return MediaManager.getInstance().getMediaTemplatePath(template, mediaPath, mediaContentType);
  }

  @Deprecated
  public static String getMediaTemplatePath(String template, Data data) {
    return MediaManager.getInstance().getMediaTemplatePath(template, data);
  }

}
