package com.daldator.jcms.taglib.settings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.taglib.LangTag;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.Util;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Control utils
 */
public final class ControlUtils {

  /** Property key denoting the unknown icon */
  private static final String UNKNOWN_ICON_PROP = "types.Data.icon";

  /**
   * Canonical names of the primitive array classes; convertObject uses them to pick reflective
   * element access, because these arrays cannot be cast to Object[].
   */
  private static final List<String> PRIMITIVE_ARRAY_TYPES = Arrays.asList(
      "boolean[]"
    , "byte[]"
    , "char[]"
    , "double[]"
    , "float[]"
    , "int[]"
    , "long[]"
    , "short[]"
  );

  private ControlUtils() {}

  /**
   * Resolves the label to be displayed for the given object
   *
   * @param object Item to retrieve label
   * @param defaultLabel Default label to use (this label key should be present in the
   *          resource bundle
   * @param lang Language to use
   * @return Returns the Resolved label
   */
  public static String resolveLabel(Object object, String defaultLabel, String lang) {
    // defaultLabel wins over the object whatever its type. A String is taken as a data id and
    // falls back to the string itself when no data has that id. A null object gives "".
    String label;
    // Fetched once up front, though only the two Data branches use it.
    Member currentLoggedMember = Channel.getChannel().getCurrentLoggedMember();

    if (defaultLabel != null) {
      label = JcmsUtil.unescapeHtml(JcmsUtil.glp(lang, defaultLabel));
    } else if (object instanceof String) {
      Data data = Channel.getChannel().getData((String) object);
      label = JcmsUtil.unescapeHtml(data != null ? data.getDataName(lang) : Util.getString(object, ""));
      if (data != null && !data.canBeReadBy(currentLoggedMember)) {
        // A member who cannot read the data gets a generic restricted label instead of its name,
        // with a distinct label when the data is a Member.
        label = JcmsUtil.glp(lang, data instanceof Member ? "ui.com.lbl.restricted-mbr" : "ui.com.lbl.restricted-data");
      }
    } else if (object instanceof Data) {
      Data data = (Data) object;
      label = JcmsUtil.unescapeHtml(data.getDataName(lang));
      if (data != null && !data.canBeReadBy(currentLoggedMember)) {
        label = JcmsUtil.glp(lang, data instanceof Member ? "ui.com.lbl.restricted-mbr" : "ui.com.lbl.restricted-data");
      }
    } else if (object instanceof Workflow) {
      label = ((Workflow) object).getLabel(lang);
    } else if (object instanceof Class<?>) {
      label = Channel.getChannel().getTypeLabel((Class<?>) object, lang);
    } else {
      // This is an escape hatch for non-resolved object.
      label = Util.getString(object, "");
    }
    return label;
  }

  public static class SelectDataItem {

    private DataAttribute dataAttribute;

    /**
     * All params are serialized with Jackson into the single data attribute
     * "daldator-template-params" for the mustache template. If serialization throws, the attribute
     * is still added, with an empty value, and a warning is logged.
     */
    public SelectDataItem(Map<String, Object> templateParams) {
      String json = "";
      try {
        json = new ObjectMapper().writeValueAsString(templateParams);
      } catch (IOException e) {
        Logger.getLogger(ControlUtils.class).warn("Could not serialize the template params: " + e.getMessage(), e);
      }

      DataAttribute dataAttribute = new DataAttribute();
      dataAttribute.addData("daldator-template-params", json);
      this.dataAttribute = dataAttribute;
    }

    public DataAttribute getDataAttribute() {
      return this.dataAttribute;
    }
  }

  /**
   * Returns the data needed by <i>daldator.template.mustache</i> to render
   * a given item.
   *
   * @param  dataId The id of the element to render.
   * @param  selectMode The mode for the action. {@link SelectorSettings.SelectMode}
   * @return {@link SelectDataItem}.
   */
  public static SelectDataItem resolveSelectData(String dataId, SelectorSettings.SelectMode selectMode) {

    // Returns null in DATA mode when no data has this id, so callers must handle null. A null mode
    // yields an item with no params. In LANGUAGE mode dataId is passed to LangTag.getLangIcon.
    Map<String, Object> templateParams = new HashMap<>();
    Channel c = Channel.getChannel();
    if (selectMode == SelectorSettings.SelectMode.LANGUAGE) {
      // Show the Language icon.
      templateParams.put("iconHtml", LangTag.getLangIcon(dataId));
      templateParams.put("displayIconHtml", true);
      templateParams.put("selectOptionCss", "language-option");
    } else if (selectMode == SelectorSettings.SelectMode.DATA) {
      Data data = Channel.getChannel().getData(dataId);
      // The element has been deleted
      if (data == null) {
        return null;
      }
      // Groups get no icon, members their picture or else their initials, non-media FileDocuments
      // their file icon, and other data their image or else their type icon.
      if (data instanceof Group) {
        templateParams.put("noIcon", true);
        templateParams.put("selectOptionCss", "group-option");
      // Show user picture for Member
      } else if (data instanceof Member) {
        String pictureUrl = data.getDataImage();
        templateParams.put("src", pictureUrl);
        templateParams.put("type", "Member");
        // If picture is not set display the member initials
        if (Util.isEmpty(pictureUrl)) {
          Member m = (Member) data;
          // User initials and picture color
          m.getInitials();
          m.getInitialsColor();
          templateParams.put("initials", m.getInitials());
          templateParams.put("initialsColor", m.getInitialsColor());
          templateParams.put("displayInitials", m.getInitialsColor());
          templateParams.put("selectOptionCss", "member-option");
        }
      // Show simple icon for FileDocument
      } else if (data instanceof FileDocument && !((FileDocument) data).isMedia()) {
        templateParams.put("src", data.getDataIcon());
        templateParams.put("type", "FileDocument is-file");
        templateParams.put("displayIconWrapper", true);
        templateParams.put("selectOptionCss", "pub-option filedocument-option");
      } else {
        String image = data.getDataImage();
        // Display type or image if not empty
        if (Util.isEmpty(image)) {
          // Get type icon name and convert it to icon url
          String dataIcon = data.getDataIcon();
          // We handle icon keys :
          // - classic icon files : icon:jcmsIcon-folder
          // - font icon : glyph:jcmsIcon-folder
          String icon = !dataIcon.endsWith("jpg") && !dataIcon.endsWith("png")
              ? c.getProperty("icon." + dataIcon) : dataIcon;
          // The unknown type icon returns early with only noIcon set, so no src and no icon
          // wrapper.
          if (dataIcon.equals(c.getProperty(UNKNOWN_ICON_PROP))) {
            templateParams.put("noIcon", true);
            return new SelectDataItem(templateParams);
          }
          // An "icon:" value adds one more lookup: its trimmed remainder is read again under
          // "icon.". This must run before the glyph check, since the result may itself be a
          // "glyph:" value.
          if (icon.startsWith("icon:")) {
            String cleanIcon = icon.substring("icon:".length()).trim();
            icon = c.getProperty("icon." + cleanIcon);
          }
          // A glyph becomes a CSS class list, e.g. "glyph:jcmsIcon-folder" gives "daldator-icon
          // jcmsIcon-folder", flagged with isIconGlyph.
          if (icon.startsWith("glyph:")) {
            templateParams.put("type", data.getClass().getSimpleName());
            String foncticonClassName = icon.substring("glyph:".length());
            icon = "daldator-icon " + foncticonClassName;
            templateParams.put("isIconGlyph", true);
          }
          templateParams.put("src", icon);
          templateParams.put("displayIconWrapper", true);
        } else {
          templateParams.put("src", image);
          templateParams.put("type", data.getClass().getSimpleName());
          templateParams.put("selectOptionCss", "pub-option");
        }
      }
    }
    return new SelectDataItem(templateParams);
  }

  /**
   * Resolves the label to be displayed for the given object
   *
   * @param dataValue Data value to display
   * @param defaultLabel Default label (probably an error label)
   * @param split Split the data value separated by comma (,)
   * @param lang Language to use
   * @return Returns the Resolved label
   */
  public static String resolveLabel(Object dataValue, String defaultLabel, boolean split, String lang) {

    // Splitting happens only when no defaultLabel is given. Only the first converted value of
    // dataValue is split on ", ", e.g. "id1, id2". The joined labels then become the defaultLabel
    // of the three-argument overload, which prefers it over dataValue.
    String dLabel = defaultLabel;

    // Split by values or add a default label if needed
    if (split && defaultLabel == null) {
      String[] values = Util.split(resolveValue(dataValue), ", ");
      if (values != null) {
        List<String> labelArray = new ArrayList<>();
        for (String value : values) {
          labelArray.add(resolveLabel(value, null, lang));
        }
        dLabel = Util.join(labelArray, ", ", 3, "...");
      }
    }

    return resolveLabel(dataValue, dLabel, lang);
  }

  /**
   * Resolves the value to be displayed for the given object
   *
   * @param object Item to retrieve value
   * @return Returns the Resolved value
   */
  public static String resolveValue(Object object) {
    // Only the first converted value is kept. A null object, an empty collection or an empty array
    // gives "".
    String[] values = convertObject(object);

    return values != null && values.length > 0 ? values[0] : "";
  }

  /**
   * Resolves the values to be displayed for the given objects
   *
   * @param objects Collection of items to retrieve values
   * @return Returns the Resolved values
   */
  public static String[] resolveValues(Object[] objects) {
    // One entry per input element, each holding that element's first converted value. A null array
    // gives an empty array.
    List<String> values = new ArrayList<>();

    if (objects != null) {
      for (Object object : objects) {
        values.add(resolveValue(object));
      }
    }

    return values.toArray(new String[0]);
  }

  /**
   * Resolves the values to be displayed for the given objects
   *
   * @param objects Objects value to be transform in an array of values
   * @return Returns the Resolved values
   */
  public static String[] resolveValues(Object objects) {
    // The first converted value is split on ", ", so a collection contributes only its first
    // element.
    return Util.split(resolveValue(objects), ", ");
  }

  /**
   * Format an attribute class|aria...
   *
   * @param basePrefix Language used to translate the values
   * @param baseName Format pattern of the attribute
   * @param baseValues Property keys of the values
   * @return Returns the attributes
   */
  public static String formatAttribute(String basePrefix, String baseName, String... baseValues) {
    // Each value is translated with glp using basePrefix, encoded for an HTML attribute, then
    // substituted in order into the String.format pattern baseName. For example "aria-label='%s'"
    // with one key gives aria-label='<translated text>'. Fewer values than specifiers throws
    // MissingFormatArgumentException.
    String attributes = "";

    if (!Util.isEmpty(baseValues, true)) {
      List<String> p = new ArrayList<>();
      for (String baseValue : baseValues) {
        p.add(HttpUtil.encodeForHTMLAttribute(JcmsUtil.glp(basePrefix, baseValue)));
      }
      attributes = String.format(baseName, p.toArray());
    }

    return attributes;
  }

  /**
   * Format the data attributes
   *
   * @param dataAttributes Data attributes by name
   * @return Returns the data attributes
   */
  public static String formatDataAttributes(Map<String, Object> dataAttributes) {
    // Entries are space-separated, in map iteration order, each value encoded and single-quoted,
    // with a null value giving ''. "data-" is added only when missing: {"id": 5} gives
    // data-id='5', and "data-id" stays as it is.
    StringBuilder sb = new StringBuilder();

    if (dataAttributes != null) {
      for (Map.Entry<String, Object> attribute : dataAttributes.entrySet()) {
        String name = attribute.getKey();
        String value = HttpUtil.encodeForHTMLAttribute(Util.getString(attribute.getValue(), ""));
        if (sb.length() > 0) {
          sb.append(" ");
        }
        sb.append(!name.startsWith("data-") ? "data-" : "").append(name).append("='").append(value).append("'");
      }
    }

    return sb.toString();
  }

  /**
   * Format the aria attributes
   *
   * @param ariaAttributes Aria attributes by name
   * @return Returns the aria attributes
   */
  public static String formatAriaAttributes(Map<String, Object> ariaAttributes) {
    // Same rules with the "aria-" prefix: {"label": "Close"} gives aria-label='Close'.
    StringBuilder sb = new StringBuilder();

    if (ariaAttributes != null) {
      for (Map.Entry<String, Object> attribute : ariaAttributes.entrySet()) {
        String name = attribute.getKey();
        String value = HttpUtil.encodeForHTMLAttribute(Util.getString(attribute.getValue(), ""));
        if (sb.length() > 0) {
          sb.append(" ");
        }
        sb.append(!name.startsWith("aria-") ? "aria-" : "").append(name).append("='").append(value).append("'");
      }
    }

    return sb.toString();
  }

  /**
   * Convert data value(s) into a list of values
   *
   * @param object Value, collection or array to convert
   * @return Returns an array of values
   */
  public static String[] convertObject(Object object) {
    // Collections and arrays give one string per element, in order. Any other object gives a
    // single entry. Null gives an empty array, and null elements give "".
    List<String> values = new ArrayList<>();

    if (object != null) {
      if (object instanceof Collection<?>) {
        Collection<?> collection = (Collection<?>) object;
        if (Util.notEmpty(collection)) {
          Iterator<?> iterator = collection.iterator();
          while (iterator.hasNext()) {
            Object item = iterator.next();
            values.add(convertValue(item));
          }
        }
      } else if (object.getClass().isArray()) {
        // Array.get boxes each primitive element so convertValue sees an Integer, Double and so
        // on. For example int[]{1, 2} gives ["1", "2"].
        if (PRIMITIVE_ARRAY_TYPES.contains(object.getClass().getCanonicalName())) {
          for (int i = 0, len = Array.getLength(object); i < len; i++) {
            values.add(convertValue(Array.get(object, i)));
          }
        } else {
          Object[] array = (Object[]) object;
          for (Object element : array) {
            values.add(convertValue(element));
          }
        }
      } else {
        values.add(convertValue(object));
      }
    }

    return values.toArray(new String[0]);
  }

  /**
   * Convert object value to it's String value
   *
   * @param value Object to convert
   * @return Returns the String converted value
   */
  private static String convertValue(Object value) {
    String convertedValue;
    // Data and Workflow become their id, and a Date becomes epoch milliseconds, e.g. new Date(0)
    // gives "0".
    if (value instanceof String) {
      convertedValue = (String) value;
    } else if (value instanceof Data) {
      convertedValue = ((Data) value).getId();
    } else if (value instanceof Number) {
      // The "0" pattern prints plain digits with no grouping and no exponent. English symbols
      // force '.' as the separator whatever the default locale. 340 is DecimalFormat's cap on
      // double fraction digits, so no digits are rounded away: 1.5E-7 gives "0.00000015" and 2.0
      // gives "2".
      DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
      df.setMaximumFractionDigits(340);
      return df.format(value);
    } else if (value instanceof Date) {
      convertedValue = String.valueOf(((Date) value).getTime());
    } else if (value instanceof Workflow) {
      convertedValue = ((Workflow) value).getId();
    } else {
      // This is an escape hatch for non-resolved object.
      convertedValue = value != null ? String.valueOf(value) : "";
    }

    return convertedValue;
  }

  /**
   * Returns a control option value or a default value if null
   *
   * @param settings Control settings
   * @param name Option name
   * @param defaultValue Default value if option is null
   * @return Returns the resolved option
   */
  @SuppressWarnings("unchecked")
  public static <T> T getOption(ControlSettings<?> settings, String name, T defaultValue) {
    // Null settings or a stored null give defaultValue. The cast is unchecked, so a type mismatch
    // surfaces as a ClassCastException where the caller assigns the result.
    Object o = null;
    if (settings != null) {
      o = settings.getOption(name);
    }
    return (T) (o != null ? o : defaultValue);
  }

  /**
   * Adds a control option
   *
   * @param settings Control settings
   * @param name Option name
   * @param value Option value
   * @return Returns the previous option value
   */
  @SuppressWarnings("unchecked")
  public static <T> T addOption(ControlSettings<?> settings, String name, T value) {
    // Reading before writing returns the previous value, or null when it was absent. With null
    // settings nothing is stored and null is returned.
    T res = (T) getOption(settings, name, null);
    if (settings != null) {
      settings.addOption(name, value);
    }
    return res;
  }

  /**
   * Appends a query string param to a query String
   *
   * @param queryString Query String
   * @param paramName Param name
   * @param paramValue Param value
   */
  public static void appendQueryStringParam(StringBuilder queryString, String paramName, String paramValue) {
    // A null or empty name appends nothing. The value is appended as given.
    if (paramName != null && paramName.length() > 0) {
      String param = paramName + "=" + paramValue;
      appendQueryStringParam(queryString, param);
    }
  }

  /**
   * Appends a query string param to a query String
   *
   * @param queryString Query String
   * @param param Param to append
   */
  public static void appendQueryStringParam(StringBuilder queryString, String param) {
    if (param != null && param.length() > 0) {
      // "&" goes only between params, never first: "" plus "a=1" gives "a=1", then "b=2" gives
      // "a=1&b=2".
      if (queryString.length() > 0) {
        queryString.append("&");
      }

      queryString.append(param);
    }
  }

  /**
   * Check if legacy label|labelledby attribute are used in case enhanced label is empty
   *
   * @param ariaAttributes Aria attributes
   * @param legacyClass Field class
   * @param contentId Id of the labelling element
   * @return Returns the aria attributes
   */
  public static Map<String, Object> autoFillAriaAttributes(Map<String, Object> ariaAttributes, String legacyClass, String contentId) {

    // legacyClass must not be null. field-app and field-light get the input back unchanged,
    // possibly null. For other classes the result is never null, and a given map is modified in
    // place. An existing label or labelledby is kept. Keys carry no "aria-" prefix because
    // formatAriaAttributes adds it.
    if (legacyClass.equals("field-app") || legacyClass.equals("field-light")) {
      return ariaAttributes;
    }

    if (ariaAttributes == null) {
      ariaAttributes = new HashMap<>();
    }

    if (ariaAttributes.containsKey("label")) {
      return ariaAttributes;
    }

    if (ariaAttributes.containsKey("labelledby")) {
      return ariaAttributes;
    }

    if (Util.notEmpty(contentId)) {
      ariaAttributes.put("labelledby", contentId);
    }

    return ariaAttributes;
  }
}
