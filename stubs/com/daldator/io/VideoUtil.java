/*
 * Replacement, written for this project, for the maker's io library: video helpers, handing on to
 * the metadata-extractor library.
 */
package com.daldator.io;

import java.io.File;

import org.apache.log4j.Logger;

import com.drew.imaging.mp4.Mp4MetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.mp4.Mp4Directory;

/**
 * Video helpers.
 */
public final class VideoUtil {

  private static final Logger logger = Logger.getLogger(VideoUtil.class);

  private VideoUtil() {
  }

  /**
   * Reads the duration of an MP4 video from its movie header.
   *
   * @return the duration in milliseconds, or -1 if it cannot be read
   */
  public static long getMP4Duration(File file) {
    if (file == null || !file.isFile()) {
      return -1;
    }
    try {
      Metadata metadata = Mp4MetadataReader.readMetadata(file);
      Mp4Directory dir = metadata.getFirstDirectoryOfType(Mp4Directory.class);
      if (dir == null) {
        return -1;
      }
      Long duration = dir.getLongObject(Mp4Directory.TAG_DURATION);
      Long timeScale = dir.getLongObject(Mp4Directory.TAG_TIME_SCALE);
      if (duration == null || timeScale == null || timeScale <= 0) {
        return -1;
      }
      return duration * 1000L / timeScale;
    } catch (Exception e) {
      logger.debug("Could not read the duration of " + file, e);
      return -1;
    }
  }
}
