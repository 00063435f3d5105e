package com.daldator.jcms.media;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Playable document manager class.
 */
public class MediaManager {

  public static final String REVISION = "$Revision: 118678 $";

  private static final MediaManager SINGLETON      = new MediaManager();
  private static final Channel      CHANNEL         = Channel.getChannel();
  private static final Logger       LOGGER          = Logger.getLogger(MediaManager.class);

  private MediaManager() {
    init();
  }

  public static MediaManager getInstance() {
    return SINGLETON;
  }

  private void init() {
  }

  /**
   * Returns the path of the template to use for the specified source/type,
   * depending on the specified template name
   * 
   * @param mediaTemplateName (nullable) the JSP top directory for playable
   *          documents templates, "default" if null
   * @param playableDOCSource (nullable) the source of the playable document.
   *          For instance url or filepath
   * @param contentType (nullable) the MIME type of the playable document. If
   *          null, we attempt to guess it using the filename extension of
   *          playableDOCSource
   * @return the template path that is configured to display the document, or
   *         null if none can be found
   */
  public String getMediaTemplatePath(String mediaTemplateName, String playableDOCSource, String contentType) {
    String templatePath = null;

    // A null source yields null at once, without consulting policy filters or channel properties.
    if (playableDOCSource == null) {
      return templatePath;
    }

    // 0. Get the Data (FileDocument) associated to playableDOCSource, if any
    Data playableDOC = CHANNEL.getData(playableDOCSource);
    // A source that resolves to a Data is handled entirely by the Data overload, which applies its
    // own defaulting and fallbacks.
    if (playableDOC != null) {
      return getMediaTemplatePath(mediaTemplateName, playableDOC);
    }

    // Defaulting happens only after the Data lookup, so the Data overload receives the caller's
    // original name.
    mediaTemplateName = Util.getString(mediaTemplateName, "default");

    // 1. Get media template path from policyFilters
    templatePath = MediaTemplatePolicyManager.getInstance()
                                             .getMediaTemplatePath(null, mediaTemplateName, playableDOCSource, contentType);
    if (Util.isEmpty(templatePath) && LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("No policyFilter returned a media template for [templateName:\"{0}\", mediaPath:\"{1}\", mediaContentType:\"{2}\"].", mediaTemplateName, playableDOCSource, contentType));
    }

    // 2. From Channel Properties
    if (Util.isEmpty(templatePath)) {
      // 2.1 URL
      if (playableDOCSource.matches(CHANNEL.getProperty("media.template.URL-regex", "^(https?:)?//.*"))) {
        // Sub-properties under "media.template.<name>.URL." are tried in sorted key order. The
        // first entry that is enabled and has a non-empty regex and jsp, and whose regex matches
        // the whole source, wins.
        String keyName = "media.template." + mediaTemplateName + ".URL.";
        Map<String, JProperties> urlPropsMap = (Map) CHANNEL.getSubProperties(keyName);
        SortedSet<String> urlKeys = new TreeSet<String>(urlPropsMap.keySet());
        for (String urlKey : urlKeys) {
          JProperties props = urlPropsMap.get(urlKey);
          // An entry without an "enabled" property counts as enabled.
          if (!Util.toBoolean(props.get("enabled"), true)) {
            continue;
          }
          String regex = props.get("regex");
          String temp = props.get("jsp");
          if (!Util.isEmpty(regex) && !Util.isEmpty(temp) && playableDOCSource.matches(regex)) {
            templatePath = temp;
            break;
          }
        }
      } else {
        // 2.2 Local file
        if (contentType == null) {
          // The content type is guessed from the extension only when the caller gave none.
          String extension = IOUtil.getExtension(playableDOCSource);
          contentType = FileDocument.getRealContentType(null, extension);
        }
        if (contentType == null) {
          // With no content type, the method returns null here, before the "default" fallback is
          // tried.
          return null;
        }
        String keyName = "media.template." + mediaTemplateName + "." + contentType;
        templatePath = CHANNEL.getProperty(keyName, "");
        // Look for generic mime pattern
        if (Util.isEmpty(templatePath)) {
          // With no exact key, "video/mp4" falls back to the generic key
          // "media.template.<name>.video".
          int pos = contentType.indexOf('/');
          if (pos != -1) {
            String genericContentType = contentType.substring(0, pos);
            keyName = "media.template." + mediaTemplateName + "." + genericContentType;
            templatePath = CHANNEL.getProperty(keyName, "");
          }
        }
      }
    }

    // 3. Use default if necessary
    if (Util.isEmpty(templatePath) && !"default".equals(mediaTemplateName)) {
      // The retry uses "default" once. The name check keeps it from recursing again, and it passes
      // the possibly guessed content type.
      templatePath = getMediaTemplatePath("default", playableDOCSource, contentType);
    }

    if (LOGGER.isDebugEnabled()) {
      if (Util.isEmpty(templatePath)) {
        LOGGER.debug(MessageFormat.format("No media template found for [templateName:\"{0}\", mediaSource:\"{1}\", mediaContentType:\"{2}\"]", mediaTemplateName, playableDOCSource, contentType));
      } else {
        LOGGER.debug(MessageFormat.format("Using templatePath \"{0}\" for [templateName:\"{1}\", mediaSource:\"{2}\", mediaContentType:\"{3}\"]", templatePath, mediaTemplateName, playableDOCSource, contentType));
      }
    }

    return templatePath;
  }

  /**
   * Returns the path of the template to use for the specified Data
   * 
   * @see #getMediaTemplatePath(String, String, String)
   * @param mediaTemplateName (nullable) the JSP top directory for playable
   *          documents templates, "default" if null
   * @param playableDOC (nullable) the Data (FileDocument) associated to the
   *          document
   * @return the template path that is configured to display the document, or
   *         null if none can be found
   */
  public String getMediaTemplatePath(String mediaTemplateName, Data playableDOC) {
    if (playableDOC == null) {
      return null;
    }

    mediaTemplateName = Util.getString(mediaTemplateName, "default");
    String templatePath = "";

    // A FileDocument is first resolved as a source, using its filename and stored content type.
    // Data-based policy filters and properties are consulted only if that yields nothing.
    if (playableDOC instanceof FileDocument) {
      FileDocument media = (FileDocument) playableDOC;
      templatePath = getMediaTemplatePath(mediaTemplateName, media.getFilename(), media.getContentType());
      if (Util.notEmpty(templatePath)) {
        return templatePath;
      }
    }

    // Get media template path from policyFilters
    templatePath = MediaTemplatePolicyManager.getInstance()
                                             .getMediaTemplatePath(null, mediaTemplateName, playableDOC);
    if (Util.isEmpty(templatePath) && LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("No policyFilter returned a media template for [templateName:\"{0}\", data:\"{1}\"].", mediaTemplateName, playableDOC));
    }
    // Use channel properties depending on the Data class hierarchy, up to Data.
    if (Util.isEmpty(templatePath)) {
      // Walks from the concrete class upward. The first non-empty
      // "media.data-template.<name>.<ShortClassName>" wins, and the walk stops at Data even when
      // nothing matched.
      for (Class<?> c = playableDOC.getClass(); c != null; c = c.getSuperclass()) {
        templatePath = CHANNEL.getProperty("media.data-template." + mediaTemplateName + "." + Util.getClassShortName(c), "");
        if (Util.notEmpty(templatePath) || c == Data.class) {
          break;
        }
      }
    }

    // Falls back to "default" once; the name check ends the recursion.
    if (Util.isEmpty(templatePath) && !"default".equals(mediaTemplateName)) {
      templatePath = getMediaTemplatePath("default", playableDOC);
    }

    if (LOGGER.isDebugEnabled()) {
      if (Util.isEmpty(templatePath)) {
        LOGGER.debug(MessageFormat.format("No media template found for [templateName:\"{0}\", data:\"{1}\"].", mediaTemplateName, playableDOC));
      } else {
        LOGGER.debug(MessageFormat.format("Using templatePath \"{0}\" for [templateName:\"{1}\", data:\"{2}\"].", templatePath, mediaTemplateName, playableDOC));
      }
    }
    return templatePath;
  }

}
