package com.daldator.jcms.taglib.settings;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.wysiwyg.WysiwygUtils;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Abstract base settings class
 */
public abstract class BasicSettings<T extends BasicSettings<T>> implements ControlSettings<T> {  
  
  private static final Logger LOG = Logger.getLogger(BasicSettings.class);

  public static final String ID                  = "id";
  public static final String NAME                = "name";
  public static final String VALUE               = "value";
  public static final String DISABLED            = "disabled";
  public static final String READONLY            = "readonly";
  public static final String REQUIRED            = "required";
  public static final String CSS                 = "css";
  public static final String TITLE               = "title";
  public static final String HTML_ATTRIBUTES     = "htmlAttributes";
  public static final String DATA_ATTRIBUTES     = "dataAttributes";
  public static final String ARIA_ATTRIBUTES     = "ariaAttributes";
  public static final String PLACEHOLDER         = "placeholder";
  public static final String AUTOFOCUS           = "autofocus";
  public static final String MAX_LENGTH          = "maxLength";
  public static final String LANGUAGE_CHOOSER    = "languageChooser";
  public static final String CLEAR_BUTTON        = "clearButton";
  public static final String HIDE_CLEAR_BUTTON   = "hideClearButton";
  public static final String PREPEND             = "prepend";
  public static final String APPEND              = "append";
  public static final String TRIGGER_EVENT       = "triggerEvent";
  public static final String TRIGGER_ACTION      = "triggerAction";

  public static final String DATA_ATTR_PREFIX = "data-";
  public static final String ARIA_ATTR_PREFIX = "aria-";

  private Map<String, Object> map = new HashMap<>();

  /**
   * {@inheritDoc}
   *
   * @see com.daldator.jcms.taglib.settings.ControlSettings#addOption(java.lang.String, java.lang.Object)
   */
  @Override
  public T addOption(String name, Object value) {
    // A null value removes the option instead of storing null.
    if (value != null) {
      map.put(name, value);
    }
    else {
      removeOption(name);
    }
    return getThis();
  }

  /**
   * {@inheritDoc}
   *
   * @see com.daldator.jcms.taglib.settings.ControlSettings#getOption(java.lang.String)
   */
  @SuppressWarnings("unchecked")
  @Override
  public <V> V getOption(String name) {
    // Reading "css" always adds the control type class and writes the result back into the map, so
    // a read changes the stored value. For example, stored "big" on a WYSIWYG control becomes "big
    // control-wysiwyg".
    if (CSS.equals(name)) {
      ControlType type = getType();
      String typeCss = "control-" + type.toString().toLowerCase();
      // WIKIAREA is converted to WYSIWYG
      // When the wiki/wysiwyg conversion is automatic, the CSS class 'control-wysiwyg' must be added
      // instead of 'control-wikiarea'
      if (ControlType.WIKIAREA.equals(type) &&
          WysiwygUtils.isAutoConvertWiki2Wysiwyg(Channel.getChannel().getCurrentServletRequest())) {
        typeCss = "control-" + ControlType.WYSIWYG.toString().toLowerCase();
      }
      String css = (String) map.get(name);
      // The class is only added if that text is not already in css, so repeated reads never add it
      // twice. A null or empty css becomes the type class alone.
      if (Util.notEmpty(css) && !css.contains(typeCss)) {
        css += " " + typeCss;
      }
      else if (Util.isEmpty(css)) {
        css = typeCss;
      }
      map.put(name, css);
    }
    return (V) map.get(name);
  }

  /**
   * {@inheritDoc}
   *
   * @see com.daldator.jcms.taglib.settings.ControlSettings#removeOption(java.lang.String)
   */
  @Override
  public T removeOption(String name) {
    map.remove(name);
    return getThis();
  }
  
  /**
   * Clear all options
   */
  protected void clearOption() {
    map.clear();
  }

  /**
   * {@inheritDoc}
   *
   * @see com.daldator.jcms.taglib.settings.ControlSettings#getOptionNames()
   */
  @Override
  public Collection<String> getOptionNames() {
    // Returns a snapshot. Later option changes do not show in it, and names cannot be added or
    // removed through it.
    return Collections.unmodifiableMap(new HashMap<>(map)).keySet();
  }

  /**
   * {@inheritDoc}
   *
   * @see com.daldator.jcms.taglib.settings.ControlSettings#resolveOptions(com.daldator.jcms.TypeFieldEntry)
   */
  @Override
  public void resolveOptions(TypeFieldEntry entry) {
    int maxlength = entry.getMaxlength();
    // Only a positive field maxlength sets the option. Zero or a negative value leaves any
    // existing maxLength untouched.
    if (maxlength > 0) {
      maxLength(maxlength);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see com.daldator.jcms.taglib.settings.ControlSettings#merge(com.daldator.jcms.taglib.settings.ControlSettings)
   */
  @Override
  public void merge(ControlSettings<?> settings) {
    // A null argument is ignored. Values read through the other instance's getOption overwrite
    // options of the same name here, so derived values such as its css arrive already computed.
    if (settings != null) {
      for (String name : settings.getOptionNames()) {
        map.put(name, settings.getOption(name));
      }
    }
  }

  /**
   * @return Settings self instance
   */
  protected abstract T getThis();

  /**
   * Defines the id attribute of the main HTML element.<br>
   *
   * @param id the control ID
   * @return Settings current instance for method chaining
   */
  public T id(String id) {
    addOption(ID, id);
    return getThis();
  }

  /**
   * Defines the name attribute of the main HTML element.<br>
   *
   * @param name the control name
   * @return Settings current instance for method chaining
   */
  public T name(String name) {
    addOption(NAME, name);
    return getThis();
  }

  /**
   * Defines the value attribute of the main HTML element.<br>
   *
   * @param value the control value
   * @return Settings current instance for method chaining
   */
  public T value(Object value) {
    addOption(VALUE, value);
    return getThis();
  }

  /**
   * Disables this control.
   *
   * @return Settings current instance for method chaining
   */
  public T disable() {
    addOption(DISABLED, true);
    return getThis();
  }

  /**
   * Sets the control as readonly.
   *
   * @return Settings current instance for method chaining
   */
  public T readonly() {
    addOption(READONLY, true);
    return getThis();
  }

  /**
   * Set the control as required.
   *
   * @return Settings current instance for method chaining
   */
  public T require() {
    addOption(REQUIRED, true);
    return getThis();
  }

  /**
   * Defines a list of CSS class separated by spaces.
   *
   * @param css the list of CSS class separated by spaces
   * @return Settings current instance for method chaining
   */
  public T css(String css) {
    addOption(CSS, css);
    return getThis();
  }

  /**
   * Defines the title attribute of the main HTML element.<br>
   * 
   * @param title the title of the HTML element
   * @return Settings current instance for method chaining
   */
  public T title(String title) {
    addOption(TITLE, title);
    return getThis();
  }

  /**
   * Adds a {@code data-*} HTML attribute to the control's main element.
   * <p>
   * The {@code data} prefix is automatically added
   *
   * @param name the attribute name
   * @param value the attribute value
   * @return Settings current instance for method chaining
   */
  public T dataAttribute(String name, Object value) {
    // Goes through the map form, so a leading "data-" in the name is also stripped.
    return dataAttributes(Util.getHashMap(name, value));
  }

  /**
   * Adds a map of {@code data-*} HTML attributes to the control's main element.
   * <p>
   * The {@code data} prefix is optional
   *
   * @param map the map of attributes (key=attribute name/value=attribute data)
   * @return Settings current instance for method chaining
   */
  public T dataAttributes(Map<String, Object> map) {
    if (map != null) {
      // The stored map is reused and updated in place, so entries accumulate across calls and a
      // repeated key replaces its earlier value.
      Map<String, Object> dataMap = getOption(DATA_ATTRIBUTES);
      if (dataMap == null) {
        dataMap = new HashMap<>();
      }
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        // Keys are stored without the prefix, so "data-id" and "id" both become "id" and overwrite
        // each other.
        dataMap.put(key.startsWith(DATA_ATTR_PREFIX) ? key.substring(DATA_ATTR_PREFIX.length()) : key, value);
      }
      addOption(DATA_ATTRIBUTES, dataMap);
    }
    return getThis();
  }

  /**
   * Adds a {@code aria-*} HTML attribute to the control's main element.
   * <p>
   * The {@code aria} prefix is automatically added
   *
   * @param name the attribute name
   * @param value the attribute value
   * @return Settings current instance for method chaining
   */
  public T aria(String name, Object value) {
    // Goes through the map form, so a leading "aria-" in the name is also stripped.
    return aria(Util.getHashMap(name, value));
  }

  /**
   * Adds a map of {@code aria-*} HTML attributes to the control's main element.
   * <p>
   * The {@code aria} prefix is optional
   *
   * @param map the map of attributes (key=attribute name/value=attribute data)
   * @return Settings current instance for method chaining
   */
  public T aria(Map<String, Object> map) {
    if (map != null) {
      // The stored map is reused and updated in place, so entries accumulate across calls.
      Map<String, Object> ariaMap = getOption(ARIA_ATTRIBUTES);
      if (ariaMap == null) {
        ariaMap = new HashMap<>();
      }
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        // Keys are stored without the prefix, so "aria-label" and "label" both become "label".
        ariaMap.put(key.startsWith(ARIA_ATTR_PREFIX) ? key.substring(ARIA_ATTR_PREFIX.length()) : key, value);
      }
      addOption(ARIA_ATTRIBUTES, ariaMap);
    }
    return getThis();
  }

  /**
   * Adds custom HTML attributes to the control's main element.
   *
   * @param htmlAttributes custom HTML attributes
   * @return Settings current instance for method chaining
   */
  public T htmlAttributes(String htmlAttributes) {
    addOption(HTML_ATTRIBUTES, htmlAttributes);
    return getThis();
  }

  /**
   * Adds a map of HTML attributes to the control's main element.
   * <p>
   * Attribute values are HTML-attribute encoded.
   *
   * @param map the map of HTML attributes (key=attribute name/value=attribute data)
   * @return Settings current instance for method chaining
   */
  public T htmlAttributes(Map<String, Object> map) {
    // The map must not be null. Each call replaces the whole htmlAttributes string instead of
    // adding to it. Values are encoded and null becomes an empty value, but keys are written as
    // given.
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      value = HttpUtil.encodeForHTMLAttribute(Util.getString(value, ""));
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append(key).append("=\"").append(value).append("\"");
    }
    return htmlAttributes(sb.toString());
  }

  /**
   * Defines the placeholder attribute value of the main HTML element.<br>
   * 
   * @param placeholder the placeholder
   * @return Settings current instance for method chaining
   */
  public T placeholder(String placeholder) {
    addOption(PLACEHOLDER, placeholder);
    return getThis();
  }

  /**
   * Puts the cursor in this element when the page is loaded.
   * 
   * @return Settings current instance for method chaining
   */
  public T autofocus() {
    addOption(AUTOFOCUS, true);
    return getThis();
  }

  /**
   * This attribute sets the maximum number of characters.
   *
   * @param maxlength the maximum number of characters
   * @return Settings current instance for method chaining
   */
  public T maxLength(int maxlength) {
    addOption(MAX_LENGTH, maxlength);
    return getThis();
  }

  /**
   * Adds a language chooser button in an input-group.
   *
   * @return Settings current instance for method chaining
   */
  public T showLanguageChooser() {
    addOption(LANGUAGE_CHOOSER, true);
    return getThis();
  }

  /**
   * Displays a small HTML text or element before the text field.<br>
   * It is typically used for units
   *
   * @param prepend the HTML/text before the text field
   * @return Settings current instance for method chaining
   */
  public T prepend(String prepend) {
    addOption(PREPEND, prepend);
    return getThis();
  }

  /**
   * Displays a small HTML text or element after the text field.<br>
   * It is typically used for units
   *
   * @param append the HTML/text after the text field
   * @return Settings current instance for method chaining
   */
  public T append(String append) {
    addOption(APPEND, append);
    return getThis();
  }

  /**
   * Add javascript code that is executed after the value is changed
   * <p>
   * You can use {@code this} in the script to reference the current element.
   *
   * @param jsAction the trigger javascript
   * @return Settings current instance for method chaining
   */
  public T onChange(String jsAction) {
    return trigger("change", jsAction);
  }

  /**
   * Add javascript code that is executed after the focus is lost.
   * <p>
   * You can use {@code this} in the script to reference the current element.
   *
   * @param jsAction the trigger javascript
   * @return Settings current instance for method chaining
   */
  public T onFocusOut(String jsAction) {
    return trigger("focusout", jsAction);
  }

  /**
   * Add javascript code that is executed after the a an event happen on the component
   * <p>
   * You can use {@code this} in the script to reference the current element.
   *
   * @param jsEvent the javascript event
   * @param jsAction the trigger javascript
   * @return Settings current instance for method chaining
   */
  public T trigger(String jsEvent, String jsAction) {
    // Only one trigger is kept. Any later onChange, onFocusOut or trigger call replaces both the
    // event and the action.
    addOption(TRIGGER_EVENT, jsEvent);
    addOption(TRIGGER_ACTION, jsAction);
    return getThis();
  }

  /**
   * {@inheritDoc}
   *
   * @see com.daldator.jcms.taglib.settings.ControlSettings#clone()
   */
  @SuppressWarnings("unchecked")
  @Override
  public T clone() throws CloneNotSupportedException {
    try {
      Class<T> clazz = (Class<T>) getClass();
      // The concrete class needs an accessible no-argument constructor. Any failure is logged and
      // rethrown as CloneNotSupportedException.
      T copy = clazz.getDeclaredConstructor().newInstance();
      // Drops any options the new instance's constructor set, so the copy holds exactly this
      // instance's options.
      copy.clearOption();
      for (String name : getOptionNames()) {
        // Values are copied through getOption, so css is copied with its type class already added.
        // With the base addOption and getOption, values are shared by reference: the data and aria
        // attribute maps are the same objects in both instances.
        copy.addOption(name, getOption(name));
      }
      return copy;
    }
    catch (Exception e) {
      LOG.warn("Could not clone the current object: " + e.getMessage(), e);
      throw new CloneNotSupportedException();
    }
  }

  /**
   * False when there is no Channel yet or it is not available.
   */
  protected boolean isChannelReady() {
    Channel channel = Channel.getChannel();
    return channel != null && channel.isAvailable();
  }

  /**
   * Every element is passed to ControlUtils.resolveValue, nulls included, unlike the overloads
   * below, which skip nulls.
   */
  protected static String[] toStringArray(Object[] values) {
    List<String> list = new ArrayList<>();
    if (values != null) {
      for (Object value : values) {
        list.add(ControlUtils.resolveValue(value));
      }
    }
    return list.toArray(new String[0]);
  }

  /**
   * Null entries are skipped, so [a, null, b] gives two ids. A null array gives an empty array.
   */
  protected static String[] toStringArray(Data[] values) {
    List<String> list = new ArrayList<>();
    if (values != null) {
      for (Data value : values) {
        if (value != null) {
          list.add(value.getId());
        }
      }
    }
    return list.toArray(new String[0]);
  }
  
  /**
   * The single value comes first and is followed by the others. Nulls are skipped.
   */
  @Deprecated
  protected static String[] toStringArray(Data value, Data... values) {
    List<String> list = new ArrayList<>();
    if (value != null) {
      list.add(value.getId());
    }
    if (values != null) {
      for (Data v : values) {
        if (v != null) {
          list.add(v.getId());
        }
      }
    }
    return list.toArray(new String[0]);
  }
  
  /**
   * The single value comes first and is followed by the others. Nulls are skipped, and a null
   * array adds nothing.
   */
  protected static String[] toStringArray(Object value, Object... values) {
    List<String> list = new ArrayList<>();
    if (value != null) {
      list.add(ControlUtils.resolveValue(value));
    }
    if (values != null) {
      for (Object v : values) {
        if (v != null) {
          list.add(ControlUtils.resolveValue(v));
        }
      }
    }
    return list.toArray(new String[0]);
  }
  
  /**
   * Nulls are skipped, and the result keeps the order value, then values.
   */
  protected static String[] toStringArray(String value, String[] values) {
    List<String> list = new ArrayList<>();
    if (value != null) {
      list.add(value);
    }
    if (values != null) {
      for (String v : values) {
        if (v != null) {
          list.add(v);
        }
      }
    }
    return list.toArray(new String[0]);
  }

  /**
   * Always returns a new TreeSet, empty for null. Elements the comparator ranks equal collapse to
   * one.
   */
  protected static <T> Set<T> sortSet(Set<T> set, Comparator<T> comparator) {
    Set<T> result = new TreeSet<>(comparator);
    if (set != null) {
      result.addAll(set);
    }
    return result;
  }

}
