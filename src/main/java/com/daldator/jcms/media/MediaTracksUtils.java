package com.daldator.jcms.media;

import com.daldator.jcms.Channel;
import com.daldator.util.CharsetDetector;
import com.daldator.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class MediaTracksUtils {

  private static final Channel CHANNEL = Channel.getChannel();
  private static final Logger LOG = Logger.getLogger(MediaTracksUtils.class);

  /**
   * Matches lines made only of digits, which WebVTT uses as cue identifiers, so they are dropped
   * from the text.
   */
  private static final Pattern CUE_NUMBER_PATTERN = Pattern.compile("^\\d*$");
  /**
   * Any line starting with two digit pairs around a colon is treated as a cue timing line and
   * dropped, whatever follows.
   */
  private static final Pattern CUE_TIME_CODE_PATTERN = Pattern.compile("^\\d\\d:\\d\\d.*$");
  /**
   * Removes every tag such as <b>, </i> or <v Name>, keeping the text between them.
   */
  private static final Pattern STYLES_PATTERN = Pattern.compile("</?[^>]+>");
  
  /**
   * Method used to parse WebVTT subtitles file and retrieve the text contained
   * in the file
   *
   * @param subtitleFile The <code>File</code> to parse in order to find the text
   *                     contained in it
   * @return Text contained in the subtitle file
   */
  static String extractTrackText(File subtitleFile) {
    if (subtitleFile == null || !subtitleFile.exists()) {
      return null;
    }

    // Protect from reading files that may consume a lot of memory
    long contentSize = subtitleFile.length();
    // The default applies only when the property is unset. Files larger than the limit are
    // skipped, not truncated.
    long maxTextFileSize = CHANNEL.getLongProperty("file.max-text-file-size", 0x7fffffdfL);
    if (contentSize > maxTextFileSize) {
      LOG.info("Size of track file " + subtitleFile + " (" + Util.formatFileSize(contentSize)
          + ") exceeds the maximum file size allowed to be read in memory (" + Util.formatFileSize(maxTextFileSize) +
          "). FILE WILL NOT BE LOADED.");
      return null;
    }

    StringBuilder text = new StringBuilder();
    // UTF-8 is used when the detector finds no charset.
    String charset = Optional.ofNullable(new CharsetDetector().detect(subtitleFile)).orElse("UTF-8");

    String line;
    String previousLine = "";
    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(subtitleFile), charset))) {
      while ((line = br.readLine()) != null) {
        if (!Util.isEmpty(line)
            && !line.startsWith("WEBVTT")
            && !line.startsWith("NOTE ")
            && !CUE_NUMBER_PATTERN.matcher(line).matches()
            && !CUE_TIME_CODE_PATTERN.matcher(line).matches()) {
          line = STYLES_PATTERN.matcher(line).replaceAll("");
          text.append(line).append("\n");
        }
      }
    } catch (Exception e) {
      // Any read or decoding failure returns null, the same result as a missing or oversized file.
      LOG.info("Subtitle file '" + subtitleFile + "' could not be parsed and won't be indexed", e);
      return null;
    }

    // Each kept line ends with "\n". A file with no text lines returns an empty string, not null.
    return text.toString();
  }

}
