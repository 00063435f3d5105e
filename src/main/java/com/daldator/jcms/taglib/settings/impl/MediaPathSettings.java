/*
 * Configures a media path chooser: which media types the "media" chooser may show, kept as
 * lowercase strings under the MEDIA key. resolveOptions turns the entry's media type names into
 * those strings. getChooserOption emits them as media and medias parameters, switching media to
 * "all" when more than one type is set. The chooser also uses the current workspace.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractTextChooserSettings;
import com.daldator.jcms.taglib.settings.ControlUtils;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MediaPathSettings extends AbstractTextChooserSettings<MediaPathSettings> {
  
  public static enum MediaType {
    ALL("all"),
    IMAGE("image"),
    VIDEO("video"),
    AUDIO("audio"),
    FLASH("flash");
    
    private String value;
    
    MediaType(String value) {
      this.value = value;
    }
    
    @Override
    public String toString() {
      return value;
    }
    
    public static String[] toStringArray(String[] arr) {
      String[] result = null;
      if (arr != null) {
        List<String> res = new ArrayList<>(); 
        for (String val : arr)  {
          // valueOf matches constant names, so "IMAGE" maps to "image".
          MediaType type = MediaType.valueOf(val);
          if (type != null) {
            res.add(type.toString());
          }
        }
        // An empty input array gives null, not an empty array.
        result = !res.isEmpty() ? res.toArray(new String[0]) : null;
      }
      return result;
    }
  };
  
  public static final String MEDIA = "media";
  
  @Override
  public ControlType getType() {
    return ControlType.MEDIAPATH;
  }
  
  @Override
  protected MediaPathSettings getThis() {
    return this;
  }
  
  @Override
  protected String getChooserName() {
    return "media";
  }
  
  @Override
  public void resolveOptions(TypeFieldEntry fieldEntry) {
    super.resolveOptions(fieldEntry);
    
    String[] types = fieldEntry.getMediaTypes();
    if (Util.notEmpty(types)) {
      // Stored only when the entry lists at least one type.
      media(MediaType.toStringArray(types));
    }
  }
  
  @Override
  protected String getChooserOption(Map<String,String[]> params) {
    StringBuilder option = new StringBuilder();
    
    String[] medias = (String[]) getOption(MEDIA);
    if (medias != null) {
      // With one type, media and medias both carry it: {"video"} gives media video and medias
      // video. With several, media is "all" and medias lists "all" then each type:
      // {"image","audio"} gives media all, medias all, medias image, medias audio.
      boolean multiMedia = medias.length > 1;
      
      /* Add of medias=all */
      if (multiMedia) {
        String allMedia = MediaType.ALL.toString();
        ControlUtils.appendQueryStringParam(option, MEDIA, allMedia);
        ControlUtils.appendQueryStringParam(option, "medias", allMedia);
      }
      
      for (String m : medias) {
        if (!multiMedia) {
          ControlUtils.appendQueryStringParam(option, MEDIA, m);
        }
        ControlUtils.appendQueryStringParam(option, "medias", m);
      }
    }
    
    return option.toString();
  }
  
  @Override
  protected boolean useCurrentWorkspace() {
    return true;
  }
  
  // ----------------------------------------------------------------
  // Setters
  // ----------------------------------------------------------------
  
  public MediaPathSettings media(String[] media) {
    addOption(MEDIA, media);
    return getThis();
  }
  
  public MediaPathSettings media(MediaType[] medias) {
    return media(toStringArray(medias));
  }
  
  public MediaPathSettings media(Collection<MediaType> c) {
    MediaType[] arr = null;
    // A null or empty collection passes a null array on.
    if (c != null && !c.isEmpty()) {
      arr = c.toArray(new MediaType[0]);
    }
    return media(arr);
  }
  
  public MediaPathSettings media(MediaType value0, MediaType... values) {
    return media(toStringArray(value0, (Object[]) values));
  }
  
  public MediaPathSettings media(String value0, String... values) {
    return media(toStringArray(value0, values));
  }
  
}
