package com.daldator.jcms.taglib.settings;

import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.uicomponent.DataAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Settings of selector controls
 */
public abstract class SelectorSettings<T extends SelectorSettings<T>> extends BasicSettings<T> {

  /**
   * Option name of the selector type
   */
  public static final String SELECTOR_TYPE = "selectorType";

  /**
   * Option name of the enum data attributes
   */
  public static final String ENUM_DATA_ATTRIBUTES = "enumDataAttributes";

  /**
   * Option name of the enum values
   */
  public static final String ENUM_VALUES = "enumValues";

  /**
   * Option name of the enum labels
   */
  public static final String ENUM_LABELS = "enumLabels";

  /**
   * Option name of the enum labels prepended
   */
  public static final String ENUM_LABEL_PREPENDS = "enumLabelPrepends";

  /**
   * Option name of the enum labels appended
   */
  public static final String ENUM_LABEL_APPENDS = "enumLabelAppends";

  /**
   * Option name of the inline display
   */
  public static final String INLINE = "inline";

  /**
   * Option name of the multiple value mode
   */
  public static final String MULTIPLE = "multiple";

  /**
   * Option name of the required input
   */
  public static final String REQUIRED = "required";

  /**
   * Option name of the empty value label
   */
  public static final String SELECT_ITEM_EMPTY_VALUE_LABEL = "selectItemEmptyValueLabel";

  /**
   * Option name of the empty value
   */
  public static final String SELECT_ITEM_EMPTY_VALUE = "selectItemEmptyValue";

  /**
   * Option name of the search field
   */
  public static final String ENABLE_SEARCH = "ENABLE_SEARCH";

  /**
   * Kinds of selector
   */
  public enum SelectorType {
    /**
     * SELECT2 has no shorthand in this class and is set only through selectorType.
     */
    CHOOSER,
    SELECT,
    SELECT2,
    CHECKBOX,
    RADIO
  }

  /**
   * Kinds of selected items
   */
  public enum SelectMode {
    /**
     * Passed to ControlUtils.resolveSelectData: LANGUAGE ids go to LangTag.getLangIcon, DATA ids
     * are looked up as data.
     */
    LANGUAGE, DATA
  }

  /**
   * The Selector type to use
   *
   * @param selectorType Selector type to use
   * @return Returns the Settings
   */
  public T selectorType(SelectorType selectorType) {
    // Every selector shorthand ends here. Returning getThis() keeps the subclass type T for
    // chaining.
    addOption(SELECTOR_TYPE, selectorType);
    return getThis();
  }

  /**
   * Sets selector type to Chooser
   *
   * @return Returns the Settings
   */
  public T chooser() {
    // Only chooser sets "clearButton". Later switching to another selector type leaves it set.
    addOption("clearButton", true);
    return selectorType(SelectorType.CHOOSER);
  }

  /**
   * Sets selector type to Select
   *
   * @return Returns the Settings
   */
  public T select() {
    return selectorType(SelectorType.SELECT);
  }

  /**
   * Sets selector type to Select
   *
   * @param isEnable
   *          Whether the search field should be displayed or not
   * @return Returns the Settings
   */
  public T select(boolean isEnable) {
    // Only this overload sets ENABLE_SEARCH; select() leaves it untouched.
    addOption(ENABLE_SEARCH, isEnable);
    return selectorType(SelectorType.SELECT);
  }

  /**
   * Sets selector type to Checkboxes
   *
   * @return Returns the Settings
   */
  public T checkbox() {
    return selectorType(SelectorType.CHECKBOX);
  }

  /**
   * Sets selector type to Radios
   *
   * @return Returns the Settings
   */
  public T radio() {
    return selectorType(SelectorType.RADIO);
  }

  /**
   * Enum values to use with selector type. The size of both arrays should be equal
   *
   * @param enumValues Enum values to display
   * @return Returns the Settings
   */
  public T enumValues(Object[] enumValues) {
    // Values, labels, prepends, appends and data attributes are matched by index, hence the equal
    // sizes. The array is stored as given.
    addOption(ENUM_VALUES, enumValues);
    return getThis();
  }

  /**
   * Enum values to use with selector type. The size of both arrays should be equal
   *
   * @param enumValues Enum values to display
   * @return Returns the Settings
   */
  public T enumValues(Collection<?> enumValues) {
    // A null collection throws NullPointerException.
    return enumValues(enumValues.toArray());
  }

  /**
   * 1 or multiple enum values to display
   *
   * @param firstValue First enum value
   * @param otherValues Others enum values if needed
   * @return Returns the Settings
   */
  public T enumValues(Object firstValue, Object... otherValues) {
    // A null firstValue is dropped, while null entries in otherValues are kept, so all later
    // values then move down one index.
    List<Object> enumValues = new ArrayList<>();
    if (firstValue != null) {
      enumValues.add(firstValue);
    }
    if (otherValues != null) {
      for (Object otherValue : otherValues) {
        enumValues.add(otherValue);
      }
    }

    return enumValues(enumValues.toArray());
  }

  /**
   * Data attributes to add to the items. The size of {@link #enumValues(Object[])} and this array
   * should be equal.
   *
   * @param dataAttributes Data attributes
   * @return Returns the Settings
   */
  public T enumDataAttribute(List<DataAttribute> dataAttributes) {
    // Entry i applies to enum value i.
    addOption(ENUM_DATA_ATTRIBUTES, dataAttributes);
    return getThis();
  }

  /**
   * Enum labels to use with selector type. The size of both arrays should be equal
   *
   * @param enumLabels Enum labels to display
   * @return Returns the Settings
   */
  public T enumLabels(String[] enumLabels) {
    addOption(ENUM_LABELS, enumLabels);
    return getThis();
  }

  /**
   * Enum labels to use with selector type. The size of both arrays should be equal
   *
   * @param enumLabels Enum labels to display
   * @return Returns the Settings
   */
  public T enumLabels(Collection<String> enumLabels) {
    return enumLabels(enumLabels.toArray(new String[0]));
  }

  /**
   * 1 or multiple enum labels to display
   *
   * @param firstLabel First enum label
   * @param otherLabels Others enum labels if needed
   * @return Returns the Settings
   */
  public T enumLabels(String firstLabel, String... otherLabels) {
    // Same null rule as enumValues: only a null first label is dropped.
    List<String> enumLabels = new ArrayList<>();
    if (firstLabel != null) {
      enumLabels.add(firstLabel);
    }
    if (otherLabels != null) {
      for (String otherLabel : otherLabels) {
        enumLabels.add(otherLabel);
      }
    }

    return enumLabels(enumLabels.toArray(new String[0]));
  }

  /**
   * Enum labels prepended to use with selector type. The size of both arrays should be equal
   *
   * @param enumLabels Enum labels prepended to display
   * @return Returns the Settings
   */
  public T enumLabelPreprends(String[] enumLabels) {
    addOption(ENUM_LABEL_PREPENDS, enumLabels);
    return getThis();
  }

  /**
   * Enum labels prepended to use with selector type. The size of both arrays should be equal
   *
   * @param enumLabels Enum labels prepended to display
   * @return Returns the Settings
   */
  public T enumLabelPreprends(Collection<String> enumLabels) {
    return enumLabelPreprends(enumLabels.toArray(new String[0]));
  }

  /**
   * 1 or multiple enum labels prepended to display
   *
   * @param firstLabel First enum label prepended
   * @param otherLabels Others enum labels prepended if needed
   * @return Returns the Settings
   */
  public T enumLabelPreprends(String firstLabel, String... otherLabels) {
    // Same null rule: only a null first label is dropped.
    List<String> enumLabels = new ArrayList<>();
    if (firstLabel != null) {
      enumLabels.add(firstLabel);
    }
    if (otherLabels != null) {
      for (String otherLabel : otherLabels) {
        enumLabels.add(otherLabel);
      }
    }

    return enumLabelPreprends(enumLabels.toArray(new String[0]));
  }

  /**
   * Enum labels appended to use with selector type. The size of both arrays should be equal
   *
   * @param enumLabels Enum labels appended to display
   * @return Returns the Settings
   */
  public T enumLabelAppends(String[] enumLabels) {
    addOption(ENUM_LABEL_APPENDS, enumLabels);
    return getThis();
  }

  /**
   * Enum labels appended to use with selector type. The size of both arrays should be equal
   *
   * @param enumLabels Enum labels appended to display
   * @return Returns the Settings
   */
  public T enumLabelAppends(Collection<String> enumLabels) {
    return enumLabelAppends(enumLabels.toArray(new String[0]));
  }

  /**
   * 1 or multiple enum labels appended to display
   *
   * @param firstLabel First enum label appended
   * @param otherLabels Others enum labels appended if needed
   * @return Returns the Settings
   */
  public T enumLabelAppends(String firstLabel, String... otherLabels) {
    // Same null rule: only a null first label is dropped.
    List<String> enumLabels = new ArrayList<>();
    if (firstLabel != null) {
      enumLabels.add(firstLabel);
    }
    if (otherLabels != null) {
      for (String otherLabel : otherLabels) {
        enumLabels.add(otherLabel);
      }
    }

    return enumLabelAppends(enumLabels.toArray(new String[0]));
  }

  /**
   * Displays the control inline
   *
   * @return Returns the Settings
   */
  public T inline() {
    addOption(INLINE, true);
    return getThis();
  }

  /**
   * Does not display the control inline
   *
   * @return Returns the Settings
   */
  public T disableInline() {
    // Stores false explicitly rather than removing the option.
    addOption(INLINE, false);
    return getThis();
  }

  /**
   * Multiple value control
   *
   * @return Returns the Settings
   */
  public T multiple() {
    addOption(MULTIPLE, true);
    return getThis();
  }

  /**
   * Set the empty value label
   *
   * @param emptyValueLabel Empty value label
   * @return Returns the Settings
   */
  public T emptyValueLabel(String emptyValueLabel) {
    addOption(SELECT_ITEM_EMPTY_VALUE_LABEL, emptyValueLabel);
    return getThis();
  }

  /**
   * Single value control
   *
   * @return Returns the Settings
   */
  public T single() {
    // Shares the MULTIPLE key with multiple(), so the later call wins.
    addOption(MULTIPLE, false);
    return getThis();
  }

  /**
   * Required input
   *
   * @return Returns the Settings
   */
  public T required() {
    addOption(REQUIRED, true);
    return getThis();
  }

  @Override
  public void resolveOptions(TypeFieldEntry typeField) {
    // Base options are resolved first, then the selector type is derived from the field's chooser,
    // which must not be null.
    super.resolveOptions(typeField);

    // Chooser values not listed here leave the selector type as the base resolution left it.
    final String chooserType = typeField.getChooser();
    if (chooserType.equals("checkbox")) {
      // isTypeMV gives checkboxes, otherwise isFieldML gives a select, otherwise radios.
      if (typeField.isTypeMV()) {
        checkbox();
      } else if (typeField.isFieldML()) {
        select();
      } else {
        radio();
      }
    } else if (chooserType.equals("listbox")
        || chooserType.equals("combo")) {
      select();
      // multiple() only when isTypeMV and not isFieldML.
      if (typeField.isTypeMV() && !typeField.isFieldML()) {
        multiple();
      }
    } else if (chooserType.equals("multilistbox")) {
      // multilistbox gives a select with multiple().
      select();
      multiple();
    } else if (chooserType.equals("chooser")) {
      chooser();
    }

    // Applied last, whatever the chooser.
    if (typeField.isInline()) {
      inline();
    }
  }
}
