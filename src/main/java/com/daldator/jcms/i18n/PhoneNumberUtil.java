package com.daldator.jcms.i18n;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;
import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * Utility methods to ease the manipulation of phone numbers.
 * 
 * <p>This class relies on the external {@code libphonenumber} API for the base processing of phone numbers
 */
@SuppressWarnings("deprecation")
public final class PhoneNumberUtil {
	
  public static final String REVISION = "$Revision: 118899 $";

  private static final Logger logger = Logger.getLogger(PhoneNumberUtil.class);
  
  /**
   * The channel is read once at class load and must exist then, since a listener is registered on
   * it unconditionally.
   */
  private static final Channel channel = Channel.getChannel();

  /**
   * Channel property that may be set up to configure foe each channel the phone numbers to be excluded from {@link Pattern} based matching
   */
  public final static String EXCLUSION_PATTERN_PROPERTY = "channel.phone.exclusion-pattern";
  
  /**
   * Pattern to be used to exclude the matching of phone numbers (configured by property {@link PhoneNumberUtil#EXCLUSION_PATTERN_PROPERTY}).
   * Can be {@code null} in which case all phone numbers can be matched (subject to their parsing success)
   */
  public static Pattern exclusionPattern = null;

  // Statics
  static {
    // The pattern is loaded at class load and reloaded on every channel property change.
    loadExclusionPattern();
    channel.addPropertiesListener (new JPropertiesListener () {
      @Override
      public void propertiesChange(JProperties props) {
        loadExclusionPattern();
      }
    });
  }
  
  private static void loadExclusionPattern() {
    String propValue = channel.getProperty(EXCLUSION_PATTERN_PROPERTY, "");  
    try {
      // The pattern is cleared first, so an empty or unparsable property leaves no exclusion at
      // all rather than the previous pattern.
      exclusionPattern = null;
      if( Util.notEmpty(propValue)) {
        exclusionPattern = Pattern.compile(propValue);
      }
    } catch (PatternSyntaxException pse) {
      logger.warn("Phone number exclusion pattern '"+propValue+"' could not be parsed (defined by property "+EXCLUSION_PATTERN_PROPERTY+").", pse);
    }
  }

  /**
   * A null or empty region falls back to the channel country during parsing.
   */
  public static String getPhoneHtml(String number, String region) {
    return new PhoneHtmlGenerator(number)
              .withRegion(region)
              .html();
  }
  
  /**
   * Generator for HTML render of phone number
   */
  public static class PhoneHtmlGenerator {
    final String number;
    String region;
    String css;
    String linkContent;
    String linkTitle;
    String language;

    /**
     * Constructs a new generate instance for provided {@code number}
     * @param number a {@link String} to be used to build a HTML representation of the corresponding phone number (can be {@code null})
     */
    public PhoneHtmlGenerator(String number) {
      this.number = number;
    }

    /**
     * Specifies the region used to parse the phone number (the channel country is used by
     * default)
     * 
     * @param region
     * @return the current {@link PhoneHtmlGenerator}
     */
    public PhoneHtmlGenerator withRegion(String region) {
      this.region = region;
      return this;
    }

    /**
     * Specifies additional css classes to add to the {@code <a>} tag. The main style
     * class for the {@code <a>} element will always be {@code tel}, specified css classes
     * are just added.
     * @param css
     * @return the current {@link PhoneHtmlGenerator}
     */
    public PhoneHtmlGenerator withCss(String css) {
      this.css = css;
      return this;
    }
    
    /**
     * Specifies the link label.
     * If not specified, it will default to international format for the phone number.
     * @param linkContent a {@link String} to be used as the HTML representation of the
     *                    link associated to the phone number and that will be displayed on
     *                    the page. <b>This needs to be HTML encoded prior to this call
     *                    if required</b> 
     * @return the current {@link PhoneHtmlGenerator}
     */
    public PhoneHtmlGenerator withLinkContent(String linkContent ) {
      this.linkContent = linkContent;
      return this;
    }
    
    /**
     * Specify the title that will be added as an attribute of the {@code <a>} tag.
     * If not specified, a default title will be generated using some localized message.
     * @param linkTitle a {@link String} defining the title to be added to the phone number link.
     * @return the current {@link PhoneHtmlGenerator}
     */
    public PhoneHtmlGenerator withLinkTitle(String linkTitle ) {
      this.linkTitle = linkTitle;
      return this;
    }
    
    /**
     * Specify the language used to produce the default label for the title attribute
     * of the generated phone number link.
     * @param language a {@link String} representing a language code
     * @return the current {@link PhoneHtmlGenerator}
     * 
     * @see #withLinkTitle(String)
     */
    public PhoneHtmlGenerator withLanguage(String language) {
      this.language = language;
      return this;
    }
    
    /**
     * Construct the HTML code for this {@link PhoneHtmlGenerator}.
     * @return the HTML code for the phone number handled by this {@link PhoneHtmlGenerator}.
     */
    public String html() {
      // A null or empty number renders as an empty string, with no markup.
      if (Util.isEmpty(number)) {
        return "";
      }
      PhoneNumber phoneNumber = parseNumber(number, region);
      if (phoneNumber == null) { // If the phone number is not a valid one
        // Excluded or unparsable numbers are shown as encoded plain text, without a link.
        return "<span class=\"invalid-tel\">" + HttpUtil.encodeForHTML(number) + "</span>";
      }
      StringBuilder sb = new StringBuilder();
      sb.append("<a href=\"").append(phoneNumber.toRFC3966String()).append("\"");
      sb.append(" title=\"");
      if( Util.notEmpty(this.linkTitle)) {
          sb.append(HttpUtil.encodeForHTMLAttribute(this.linkTitle));          
      } else {
          // The default title is localized with the raw number as argument. The language falls
          // back to the current user's language.
          sb.append(HttpUtil.encodeForHTMLAttribute(JcmsUtil.glp(Util.getString(language, channel.getCurrentUserLang()), "ui.phone.title.call-number", number)));
      }
      sb.append("\"");
      sb.append(" class=\"tel");
      if( Util.notEmpty(this.css)) {
        sb.append(" ").append(this.css);
      }
      sb.append("\"");
      sb.append( ">");
      // The link content is inserted without encoding; callers must encode it themselves.
      if( !Util.isEmpty(this.linkContent)) {      
        sb.append(this.linkContent);
      } else {
        sb.append(phoneNumber.toInternationalString());
      }
      sb.append("</a>");
      return sb.toString();
    }
  }
  
                                
  /**
   * Return a {@link PhoneNumber} instance for the specified number. <br>
   * This class checks if the given parameter is a phone number with the help of the external API
   * {@code libPhoneNumber}
   * 
   * @param number
   *          the phone number
   * @param region
   *          the 2 letters region code.<br>
   *          If not specified, the channel country will be used to parse the number
   * @return A phone number representation of the given object, {@code null} if the phone number is invalid
   */
  public static PhoneNumber parseNumber(String number, String region) {
    com.google.i18n.phonenumbers.PhoneNumberUtil parser = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
    
    // The exclusion must match the whole number exactly as written, spaces included, and is
    // checked before any parsing.
    Pattern pattern = exclusionPattern;
    if (pattern != null && number != null && pattern.matcher(number).matches()) {
      return null;
    }
    
    if (Util.isEmpty(number)) {
      return null;
    }
    
    Phonenumber.PhoneNumber phoneNumber = null;
    try {
      // An empty region falls back to the channel country.
      phoneNumber = parser.parse(number, Util.getString(region, channel.getCountry()));
    } catch (NumberParseException e) {
      switch (e.getErrorType()) {
        // The retry with the channel country only happens for an invalid country code. When the
        // first attempt already used the channel country, it fails again the same way.
        case INVALID_COUNTRY_CODE:
          try {
            // retry with the channel country
            phoneNumber = parser.parse(number, channel.getCountry());
          } catch (NumberParseException e1) {
            // just skip
          }
          break;
        default:
      }
      // The debug message is written only when the retry did not produce a number either.
      if (phoneNumber == null && logger.isDebugEnabled()) {
        logger.debug("Could not parse phone number:'" + number + "', region:'" + region + "' (default to '" + channel.getCountry() + "')", e);
      }
    }

    // If no valid phone have been found
    if (phoneNumber == null) {
      return null;
    }

    return new PhoneNumber(phoneNumber);
  }

}
