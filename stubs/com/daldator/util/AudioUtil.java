/*
 * Replacement, written for this project, for the maker's com.daldator.util library: sampled audio
 * files read through javax.sound.
 */
package com.daldator.util;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class AudioUtil {

  private AudioUtil() {
  }

  /**
   * The duration of the audio file in milliseconds, or -1 when it cannot be known.
   */
  public static long getDuration(File file) {
    try {
      AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(file);
      Object micros = fileFormat.properties().get("duration");
      if (micros instanceof Long) {
        return (Long) micros / 1000;
      }
      AudioFormat format = fileFormat.getFormat();
      if (fileFormat.getFrameLength() > 0 && format.getFrameRate() > 0) {
        return (long) (fileFormat.getFrameLength() * 1000L / format.getFrameRate());
      }
    } catch (UnsupportedAudioFileException | IOException ex) {
      return -1;
    }
    return -1;
  }

  /**
   * The properties of the audio file: type, encoding, sample rate, channels, sample size, frame
   * rate, duration (ms) and the properties that the file itself holds (author, title...).
   */
  public static Map<String, Object> getMetaData(File file) throws UnsupportedAudioFileException, IOException {
    AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(file);
    AudioFormat format = fileFormat.getFormat();
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    map.put("type", fileFormat.getType().toString());
    map.put("encoding", format.getEncoding().toString());
    map.put("sampleRate", format.getSampleRate());
    map.put("channels", format.getChannels());
    map.put("sampleSizeInBits", format.getSampleSizeInBits());
    map.put("frameRate", format.getFrameRate());
    long duration = getDuration(file);
    if (duration >= 0) {
      map.put("duration", duration);
    }
    map.putAll(fileFormat.properties());
    map.putAll(format.properties());
    return map;
  }
}
