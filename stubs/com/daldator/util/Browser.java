/*
 * Replacement, written for this project, for the maker's com.daldator.util library: what the
 * User-Agent header of a request tells of the browser, its platform and whether it is a robot.
 */
package com.daldator.util;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class Browser implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final Logger logger = Logger.getLogger(Browser.class);

  /** The browsers told apart, with their lower-case name and the short name of their packs. */
  public enum BrowserName {
    IE("msie", "ie"),
    EDGE("edge", "edge"),
    CHROME("chrome", "chrome"),
    FIREFOX("firefox", "firefox"),
    SAFARI("safari", "safari"),
    OPERA("opera", "opera"),
    MOZILLA("mozilla", "mozilla"),
    UNKNOWN("unknown", "other");

    private final String name;
    private final String shortName;

    BrowserName(String name, String shortName) {
      this.name = name;
      this.shortName = shortName;
    }

    /** A browser of this kind. */
    public Browser getBrowser() {
      return new Browser(this);
    }

    @Override
    public String toString() {
      return name;
    }
  }

  private static final Pattern MOBILE = Pattern.compile("Mobile|Android|iPhone|iPod|BlackBerry|Opera Mini|IEMobile|Windows Phone|webOS", Pattern.CASE_INSENSITIVE);
  private static final Pattern MSIE_VERSION = Pattern.compile("MSIE (\\d+)");
  private static final Pattern TRIDENT_VERSION = Pattern.compile("Trident/.*rv:(\\d+)");

  private static volatile Pattern robotPattern;

  private final String userAgent;
  private final String remoteAddr;
  private final String remoteHost;
  private final BrowserName browserName;
  private final int majorVersion;
  private final String platform;

  /**
   * Sets the regular expression that the User-Agent of robots matches (ignoring case).
   */
  public static void init(String robotRegexp) {
    try {
      robotPattern = Util.isEmpty(robotRegexp) ? null : Pattern.compile(robotRegexp, Pattern.CASE_INSENSITIVE);
    } catch (PatternSyntaxException ex) {
      logger.warn("Invalid robot regular expression: " + robotRegexp, ex);
      robotPattern = null;
    }
  }

  /**
   * The browser of the request; with resolveHost the name of the remote host is looked up.
   */
  public Browser(HttpServletRequest request, boolean resolveHost) {
    this.userAgent = Util.getString(request.getHeader("User-Agent"), "");
    this.remoteAddr = request.getRemoteAddr();
    String host = request.getRemoteHost();
    if (resolveHost && remoteAddr != null && (host == null || host.equals(remoteAddr))) {
      try {
        host = InetAddress.getByName(remoteAddr).getHostName();
      } catch (UnknownHostException ex) {
        host = remoteAddr;
      }
    }
    this.remoteHost = host;
    this.browserName = parseName(userAgent);
    this.majorVersion = parseVersion(userAgent, browserName);
    this.platform = parsePlatform(userAgent);
  }

  private Browser(BrowserName name) {
    this.userAgent = "";
    this.remoteAddr = null;
    this.remoteHost = null;
    this.browserName = name;
    this.majorVersion = 0;
    this.platform = "Unknown";
  }

  private static BrowserName parseName(String ua) {
    if (ua.contains("Edge/") || ua.contains("Edg/")) {
      return BrowserName.EDGE;
    }
    if (ua.contains("MSIE ") || ua.contains("Trident/")) {
      return BrowserName.IE;
    }
    if (ua.contains("Opera") || ua.contains("OPR/")) {
      return BrowserName.OPERA;
    }
    if (ua.contains("Firefox/")) {
      return BrowserName.FIREFOX;
    }
    if (ua.contains("Chrome/") || ua.contains("CriOS/")) {
      return BrowserName.CHROME;
    }
    if (ua.contains("Safari/")) {
      return BrowserName.SAFARI;
    }
    if (ua.startsWith("Mozilla/")) {
      return BrowserName.MOZILLA;
    }
    return BrowserName.UNKNOWN;
  }

  private static int parseVersion(String ua, BrowserName name) {
    if (name != BrowserName.IE) {
      return 0;
    }
    Matcher m = MSIE_VERSION.matcher(ua);
    if (m.find()) {
      return Integer.parseInt(m.group(1));
    }
    m = TRIDENT_VERSION.matcher(ua);
    return m.find() ? Integer.parseInt(m.group(1)) : 0;
  }

  private static String parsePlatform(String ua) {
    String lower = ua.toLowerCase(Locale.ENGLISH);
    if (lower.contains("android")) {
      return "Android";
    }
    if (lower.contains("iphone") || lower.contains("ipad") || lower.contains("ipod")) {
      return "iOS";
    }
    if (lower.contains("windows")) {
      return "Windows";
    }
    if (lower.contains("mac os") || lower.contains("macintosh")) {
      return "MacOS";
    }
    if (lower.contains("linux")) {
      return "Linux";
    }
    if (lower.contains("x11") || lower.contains("bsd") || lower.contains("sunos")) {
      return "Unix";
    }
    return "Unknown";
  }

  /** The lower-case name of the browser ("msie", "firefox", "chrome"...). */
  public String getBrowserName() {
    return browserName.toString();
  }

  /** The short name of the browser, used in the names of the CSS and JavaScript packs. */
  public String getBrowserShortName() {
    return browserName.shortName;
  }

  /** "Windows", "MacOS", "Linux", "Unix", "Android", "iOS" or "Unknown". */
  public String getPlatform() {
    return platform;
  }

  public boolean isIE() {
    return browserName == BrowserName.IE;
  }

  public boolean isIE5() {
    return isIE() && majorVersion == 5;
  }

  public boolean isIE7() {
    return isIE() && majorVersion == 7;
  }

  public boolean isIE8() {
    return isIE() && majorVersion == 8;
  }

  public boolean isIE11() {
    return isIE() && majorVersion == 11;
  }

  /** True when the User-Agent matches the robot expression given to {@link #init(String)}. */
  public boolean isRobot() {
    Pattern pattern = robotPattern;
    return pattern != null && pattern.matcher(userAgent).find();
  }

  /** True for a known browser that is not a robot. */
  public boolean isKnownBrowser() {
    return browserName != BrowserName.UNKNOWN && !isRobot();
  }

  /** True for a phone or another small device. */
  public boolean isSmallDevice() {
    return MOBILE.matcher(userAgent).find();
  }

  @Override
  public String toString() {
    return getBrowserName() + " (" + platform + ") " + Util.getString(remoteHost, "");
  }
}
