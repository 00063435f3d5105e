/*
 * Helpers for the File Processor admin pages that turn processing statuses, file names, extensions
 * and counts into HTML icons or percent text. Status icons map each ProcessingStatus to an icon
 * name rendered by IconManager. File-type icons resolve a content type, read the icon path from a
 * channel property with a default image, and build a localized type label as the icon text.
 */
package com.daldator.jcms.fileprocessor.ui;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessingLog;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingStatus;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.Util;

import java.text.NumberFormat;

/**
 * Utility class for UI helpers.
 */
public class FileProcessorUIUtil {

  /**
   * Taken once when the class loads and shared by every call.
   */
  private static Channel channel = Channel.getChannel();

  // Icons
  public static String ICON_FILE_BLACKLISTED = "fp-status-blacklisted";
  public static String ICON_FILE_INDEXED = "fp-status-indexed";
  public static String ICON_FILE_PARTIALLY_BLACKLISTED = "fp-status-partially_blacklisted";

  public static String ICON_OK = "fp-status-ok";
  public static String ICON_ERROR = "fp-status-error";
  public static String ICON_IGNORED = "fp-status-ignored";
  public static String ICON_POSTPONED = "fp-status-postponed";

  public static String ICON_GLOBAL_REPORT = "fp-tab-globalreport";
  public static String ICON_FILE_STATUS = "fp-tab-filestatus";
  public static String ICON_PROCESSOR = "fp-tab-processor";
  public static String ICON_EXTENSIONS = "fp-tab-extensions";
  public static String ICON_EVENTS = "fp-tab-events";

  /**
   * @return the name of the icon corresponding to the given <code>ProcessingStatus</code>
   */
  public static String getStatusIconName(ProcessingStatus status) {
    // Any status without a case here yields null, which getStatusIconHtml turns into ""; a null
    // status throws NullPointerException in the switch.
    switch (status) {
      case GLOBALLY_BLACKLISTED:
        return ICON_FILE_BLACKLISTED;
      case PARTIALLY_BLACKLISTED:
        return ICON_FILE_PARTIALLY_BLACKLISTED;
      case SUCCESSFUL:
        return ICON_OK;
      case ERROR:
        return ICON_ERROR;
      case IGNORED:
        return ICON_IGNORED;
      case POSTPONED:
        return ICON_POSTPONED;
      default:
        return null;
    }
  }

  /**
   * @return the HTML icon corresponding to the given <code>ProcessingStatus</code>
   */
  public static String getStatusIconHtml(ProcessingStatus status, String lang) {
    String statusIconName = getStatusIconName(status);
    if (Util.isEmpty(statusIconName)) {
      return "";
    }
    // The localized status text is HTML-attribute encoded once and passed as both text arguments
    // of the icon.
    String encodedText = HttpUtil.encodeForHTMLAttribute(status.getText(lang));
    return IconManager.getInstance().getHtmlIcon(statusIconName, encodedText, encodedText, null);
  }

  /**
   * @return the HTML icon corresponding to the status of the given <code>FileProcessingLog</code>
   */
  public static String getStatusIconHtml(FileProcessingLog log, String lang) {
    return getStatusIconHtml(log.getStatusEnum(), lang);
  }

  /**
   * @return the HTML icon corresponding to the type of the given file name
   */
  public static String getFileTypeIcon(String fileName, String lang) {
    String realContentType = FileDocument.getRealContentType(null, FileDocument.getExtension(fileName));

    // The icon path is looked up by content type, with the unknown-file image as the default.
    String iconPath = channel.getProperty("file-document.icon." + realContentType, "images/daldator/icons/files/unknown.gif"); //$NON-NLS-1$ //$NON-NLS-2$

    String typeInfo = JcmsUtil.glp(lang, "file-document.typeinfo." + realContentType); //$NON-NLS-1$
    // A label that still starts with "file-document" is treated as a missing translation, so the
    // generic unknown label is shown with the content type in parentheses.
    String typeInfoText = typeInfo.startsWith("file-document") ? JcmsUtil.glp(lang, "file-document.typeinfo.unknown") + " (" + realContentType + ")" : typeInfo;

    return IconManager.getInstance().getHtmlIcon(iconPath, null, typeInfoText, null);
  }

  /**
   * @return the HTML icon corresponding to the given extension
   */
  public static String getFileTypeIconFromExtension(String extension, String lang) {
    // Determine the content type
    String realContentType = FileDocument.getRealContentType(null, extension);
    // Unlike getFileTypeIcon, the generic binary type is replaced by an empty content type before
    // both lookups.
    String contentType = "application/octet-stream".equals(realContentType) ? "" : realContentType; //$NON-NLS-1$
    // Determine the associated icon
    String iconPath = channel.getProperty("file-document.icon." + contentType, "images/daldator/icons/files/unknown.gif"); //$NON-NLS-1$ //$NON-NLS-2$
    // Check if an associated type info exists
    String typeInfo = JcmsUtil.glp(lang, "file-document.typeinfo." + contentType); //$NON-NLS-1$
    String typeInfoText = typeInfo.startsWith("file-document") ? JcmsUtil.glp(lang, "file-document.typeinfo.unknown") + " (" + contentType + ")" : typeInfo;
    return IconManager.getInstance().getHtmlIcon(iconPath, null, typeInfoText, null);
  }

  // =======================================================================
  // Percent
  // =======================================================================

  private static NumberFormat percentInstance = NumberFormat.getPercentInstance();

  public static String getDisplayPercent(int numerator, int denominator) {
    // Returns null for a non-positive denominator or a negative numerator. For example, 1 and 4
    // give 0.25, which is formatted as a percentage in the default locale. The shared format is
    // cloned before each use because NumberFormat is not synchronized.
    if (denominator <= 0) {
      return null;
    }
    if (numerator < 0) {
      return null;
    }
    return ((NumberFormat) percentInstance.clone()).format(numerator / (double) denominator);
  }

}
