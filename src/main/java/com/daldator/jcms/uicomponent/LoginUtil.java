package com.daldator.jcms.uicomponent;

import com.daldator.io.IOUtil;
import com.daldator.io.ImageUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSession;

public final class LoginUtil {
  
  public static final String REVISION = "$Revision: 113715 $";
  
  /**
   * This is resolved once at class load, so the Channel must be available before LoginUtil is
   * first used.
   */
  private static final Channel CHANNEL = Channel.getChannel();
  
  private LoginUtil() {
    // Not instantiable
  }
  
  // Path to a folder containing login wallpapers
  // the application will pick one randomly
  public static final String LOGIN_WALLPAPERS_PROP = "jcms.resource.login-wallpapers";
  
  // Path to a specific file used as login background.
  public static final String LOGIN_WALLPAPER_PROP = "jcms.resource.login-wallpaper";
  
  private static final String SESSION_LOGIN_WALLPAPER_ATTR = "jcms.login-wallpaper.cache";

  
  /**
     * Retrieve the login wallpaper from the session, or pick it and store it in the session.<br>
     * <ul>
     *   <li>Use jcms.resource.login-wallpaper file</li>
     *   <li>Or Use a random wallpaper from jcms.resource.login-wallpapers if no login-wallpaper file defined</li>
     * </ul>
     * 
     * @return random wallpaper or specific file path 
     */
    public static String getLoginWallpaper(JcmsJspContext jcmsContext) {

      // Once picked, the wallpaper is reused for the whole session, so the random pick happens at
      // most once per session.
      String sessionWallpaper = getSessionWallpaper(jcmsContext);
      if (Util.notEmpty(sessionWallpaper)) {
        return sessionWallpaper;
      }
      
      // A single configured file takes precedence over the wallpapers folder.
      String result = getSingleWallpaper();
      if(Util.isEmpty(result)) {
        result = getRandomWallpaper();
      }

      // Null results are not cached, so the lookup is retried on every call until a wallpaper is
      // found.
      if (Util.notEmpty(result)) {
        setSessionWallpaper(jcmsContext, result);
      }

      return result;
    }
  
  private static String getSingleWallpaper() {
    String prop = CHANNEL.getProperty(LOGIN_WALLPAPER_PROP, "");
    if(Util.isEmpty(prop)) {
      return null;
    }
    
    File f = new File(CHANNEL.getRealPath(prop));
    // A configured path that does not exist on disk is treated as unset, so the random folder is
    // used instead.
    if( f.exists() ) {
      return CHANNEL.getRelativePath(f);
    }
    
    return null;
  }

  private static String getRandomWallpaper() {
    String prop = CHANNEL.getProperty(LoginUtil.LOGIN_WALLPAPERS_PROP, "");
    if (Util.isEmpty(prop)) {
      return null;
    }

    File dir = new File(CHANNEL.getRealPath(prop));
    FileFilter filterOutThumbnails = new FileFilter() {
      @Override
      public boolean accept(File f) {
        // Only image files count, and thumbnails of images are excluded from the pick.
        return ImageUtil.isImage(f) && !FileDocument.isThumbnail(f);
      }
    };
    List<File> imageFiles = IOUtil.deepListFiles(dir, filterOutThumbnails, false);
    File result = null;
    if (Util.notEmpty(imageFiles)) {
      // Shuffles the list in place, so taking the first element gives a random file.
      Collections.shuffle(imageFiles);
      result = Util.getFirst(imageFiles);
    }

    if (result != null && result.exists()) {
      return CHANNEL.getRelativePath(result);
    }

    return null;
  }
  
  protected static void setSessionWallpaper(JcmsJspContext jcmsContext, String wallpaper) {
    HttpSession session = jcmsContext.getSession();
    // Without a session nothing is cached, so each call picks again.
    if (session != null) {
      session.setAttribute(SESSION_LOGIN_WALLPAPER_ATTR, wallpaper);
    }
  }
  
  protected static String getSessionWallpaper(JcmsJspContext jcmsContext) {
    HttpSession session = jcmsContext.getSession();
    if (session != null) {
      return (String) session.getAttribute(SESSION_LOGIN_WALLPAPER_ATTR);
    }
    return null;
  }

}
