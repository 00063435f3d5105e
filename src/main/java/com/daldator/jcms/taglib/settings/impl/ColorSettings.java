package com.daldator.jcms.taglib.settings.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractTextSettings;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * By using our custom options, you can customize the ColorPicker display. By default the buttons are displayed, you can hide them by using the settings "hideButtons()"
 *
 * If we don't want the custom palette, you can use the settings "hidePalette()".
 * If we want the default palette of the color picker instead of the custom palette, you can use the settings "displayDefaultSelectionPalette()".
 *
 * The colors of the custom palette are read from the property "com.daldator.color-picker.colors",
 * or from another property by specifying its name with "paletteColorsProperty()".
 *
 * you can define the number of columns in the palette using the method "numberOfColorsPerLineOnPalette(2)"
 */
public class ColorSettings extends AbstractTextSettings<ColorSettings> {

  public static String COLOR_PICKER_COLORS = "com.daldator.color-picker.colors";

  /**
   * Used when colorsPerLine is unset. For example, 20 colors give rows of 8, 8 and 4.
   */
  private static int DEFAULT_NUMBER_OF_COLORS_PER_LINE = 8;

  /**
   * Enum of the color picker option names.
   */
  public enum PickerOptions {
    SHOW_PALETTE_ONLY("showPaletteOnly"),
    PALETTE_COLORS_PROPERTY("paletteColors"),
    HIDE_AFTER_PALETTE_SELECT("hideAfterPaletteSelect"),
    SHOW_TRANSPARENCY("showAlpha"),
    SHOW_BUTTONS("showButtons"),
    SHOW_SELECTION_PALETTE("showSelectionPalette"),
    PALETTE("palette"),
    CUSTOM_OPTIONS("customOptions"),
    SHOW_PALETTE("showPalette"),
    DISPLAY_DEFAULT_SELECTION_PALETTE("displayDefaultSelectionPalette"),
    COLORS_PER_LINE("colorsPerLine"),
    TYPE("type"),
    CANCEL_TEXT("cancelText"),
    CHOOSE_TEXT("chooseText"),
    CLEAR_TEXT("clearText"),
    PREFERRED_FORMAT("preferredFormat"),
    ;

    private final String name;

    PickerOptions(String name) {
      this.name = name;
    }

    public String getName() {
      return this.name;
    }
  }

  /**
   * The clear button is on by default.
   */
  public ColorSettings() {
    addOption("clearButton", true);
  }

  @Override
  public ControlType getType() {
    return ControlType.COLOR;
  }

  @Override
  protected ColorSettings getThis() {
    return this;
  }

  /**
   * No color picking interface; display only the palette.
   *
   * @return the {@code ColorSettings} instance on which this method was called.
   */
  public ColorSettings showPaletteOnly() {
    addOption(PickerOptions.SHOW_PALETTE_ONLY.getName(), true);
    return this;
  }

  /**
   * This parameter is used when you display your custom color palette, you want to automatically close the color picker as soon as the user has picked a color in your palette
   *
   * @return the {@code ColorSettings} instance on which this method was called.
   */
  public ColorSettings hideAfterPaletteSelect() {
    addOption(PickerOptions.HIDE_AFTER_PALETTE_SELECT.getName(), true);
    return this;
  }

  /**
   * Display the Alpha bar to support color transparency
   *
   * @return the {@code ColorSettings} instance on which this method was called.
   */
  public ColorSettings showTransparency() {
    addOption(PickerOptions.SHOW_TRANSPARENCY.getName(), true);
    return this;
  }

  /**
   * By calling this method, the custom palette is not built and the default picker palette is used.
   *
   * @return the {@code ColorSettings} instance on which this method was called.
   */
  public ColorSettings displayDefaultSelectionPalette() {
    addOption(PickerOptions.DISPLAY_DEFAULT_SELECTION_PALETTE.getName(), true);
    return this;
  }

  /**
   * Set the number of colors per line that will compose your palette
   *
   * @param numberOfColorsPerLineOnPalette number of colors per line
   * @return the {@code ColorSettings} instance on which this method was called.
   */
  public ColorSettings numberOfColorsPerLineOnPalette(int numberOfColorsPerLineOnPalette) {
    addOption(PickerOptions.COLORS_PER_LINE.getName(), numberOfColorsPerLineOnPalette);
    return this;
  }

  /**
   * Allow to hide the custom palette
   *
   * @return the {@code ColorSettings} instance on which this method was called.
   */
  public ColorSettings hidePalette() {
    addOption(PickerOptions.SHOW_PALETTE.getName(), false);
    return this;
  }

  /**
   * Remove the display of the buttons
   *
   * @return the {@code ColorSettings} instance on which this method was called.
   */
  public ColorSettings hideButtons() {
    addOption(PickerOptions.SHOW_BUTTONS.getName(), false);
    return this;
  }

  /**
   * Simply name the jcms property containing your list
   * The names of your colors must be separated by commas
   * Example: com.daldator.color-picker.colors=#0069bf,#7c58c6,#16afb3
   *
   * @param paletteColorsProperty name of the property
   * @return the {@code ColorSettings} instance on which this method was called.
   */
  public ColorSettings paletteColorsProperty(String paletteColorsProperty) {
    addOption(PickerOptions.PALETTE_COLORS_PROPERTY.getName(), paletteColorsProperty);
    return this;
  }

  /**
   * Allow you to set a map for customize the ColorPicker options
   *
   * @param customColorPickerOptions
   * @return the {@code ColorSettings} instance on which this method was called.
   */
  public ColorSettings customColorPickerOptions(Map<String, Object> customColorPickerOptions) {
    addOption(PickerOptions.CUSTOM_OPTIONS.getName(), customColorPickerOptions);
    return this;
  }

  /**
   * Get all the settings specified to the color picker transform into a JSON format for the tag
   *
   * @param language
   * @return JSON format of colorpicker options
   */
  public String getJSONColorPickerOptions(String language) {
    // Order matters, because each step may overwrite keys put by an earlier one. The custom
    // options go last, so they win over the defaults, the palette and the button labels.
    Map<String, Object> jcmsOptions = new HashMap<>();
    //    First Define the default options.
    addDefaultOptions(jcmsOptions);

    //    Create the palette. The palette is displayed according to the showPalette option
    buildPalette(jcmsOptions);

    // Create the translations for the buttons (Accept, Cancel, Clear)
    buildInternationalisation(jcmsOptions, language);

    // Add the custom options that has been added to the map.
    addCustomOptions(jcmsOptions);

    // Generate the string object.
    return buildOptions(jcmsOptions);
  }

  /**
   * Add default options defined by jcms.
   * The default type is "component".
   * The default SHOW_TRANSPARENCY is to false.
   * The default SHOW_SELECTION_PALETTE is to false.
   * The default PREFERRED_FORMAT is set to "hex"
   */
  private void addDefaultOptions(Map<String, Object> jcmsOptions) {
    jcmsOptions.put(PickerOptions.TYPE.getName(), "component");
    jcmsOptions.put(PickerOptions.SHOW_TRANSPARENCY.getName(), false);
    jcmsOptions.put(PickerOptions.SHOW_SELECTION_PALETTE.getName(), false);
    jcmsOptions.put(PickerOptions.PREFERRED_FORMAT.getName(), "hex");
  }

  /**
   * Generate the palette for the colorpicker.
   * The colors are then separated in several sub-arrays according to several things:
   * <ul>
   *   <li> It depends on the "showPalette" option, because it is unnecessary to calculate the palette if the "showPalette" option is set to false
   *   <li> It depends on the "displayDefaultSelectionPalette" option, because it is unnecessary to calculate the palette if the "displayDefaultSelectionPalette" option is set, in this case we only use the palette by default
   *   <li> It depends on the custom "paletteColorsProperty", if it is present, it is recovered and used instead of the basic palette property
   *   <li> It depends on the "colorsPerLine" option, if it is present it is used to split, if not we use a default display of 8 columns
   *   </ul>
   * @param jcmsOptions
   */
  private void buildPalette(Map<String, Object> jcmsOptions) {
    // Only an explicit false skips the palette. When the option is unset, the palette is still
    // built.
    if (Util.notEmpty((Boolean) getOption(PickerOptions.SHOW_PALETTE.getName()))) {
      if ((boolean) this.getOption(PickerOptions.SHOW_PALETTE.getName()) == false) {
        return;
      }
    }

    // When the default selection palette is requested, no custom palette is built and no palette
    // key is sent.
    if (Util.notEmpty((Boolean) getOption(PickerOptions.DISPLAY_DEFAULT_SELECTION_PALETTE.getName()))) {
      return;
    }

    String colorPaletteProperty = null;
    // The option holds the name of a property, not the colors. When that property is unset or
    // empty, the default colors property is used instead.
    if(Util.notEmpty((String) getOption(PickerOptions.PALETTE_COLORS_PROPERTY.getName()))) {
      String paletteName = (String) this.getOption(PickerOptions.PALETTE_COLORS_PROPERTY.getName());
      colorPaletteProperty = Channel.getChannel().getProperty(paletteName, null);
    }

    if (Util.isEmpty(colorPaletteProperty)) {
      colorPaletteProperty = Channel.getChannel().getProperty(COLOR_PICKER_COLORS);
    }

    // With no colors configured, the palette keys are left out entirely.
    if (Util.isEmpty(colorPaletteProperty)) {
      return;
    }

    int numberOfColorPerLines = DEFAULT_NUMBER_OF_COLORS_PER_LINE;
    // A per-line count set through numberOfColorsPerLineOnPalette replaces the default of 8.
    if(Util.notEmpty( (Integer) getOption(PickerOptions.COLORS_PER_LINE.getName()))) {
      numberOfColorPerLines =  (Integer)getOption(PickerOptions.COLORS_PER_LINE.getName());

    }

    // Colors are split on commas with no trimming. For example, "#0069bf,#7c58c6,#16afb3" with 2
    // per line gives [[#0069bf,#7c58c6],[#16afb3]].
    List<String[]> paletteArray = splitArray(colorPaletteProperty.split(","), numberOfColorPerLines);
    // showPalette is sent as true only when a palette was actually built.
    jcmsOptions.put(PickerOptions.SHOW_PALETTE.getName(), true);
    jcmsOptions.put(PickerOptions.PALETTE.getName(), paletteArray);
  }

  /**
   * Add the internationalization of the colorpicker.
   *
   * @param jcmsOptions
   * @param locale
   */
  private void buildInternationalisation(Map<String, Object> jcmsOptions, String locale) {
    jcmsOptions.put(PickerOptions.CANCEL_TEXT.getName(), JcmsUtil.glp(locale, "ui.com.btn.cancel"));
    jcmsOptions.put(PickerOptions.CHOOSE_TEXT.getName(), JcmsUtil.glp(locale, "ui.com.btn.validate"));
    jcmsOptions.put(PickerOptions.CLEAR_TEXT.getName(), JcmsUtil.glp(locale, "jcms.color-picker.clear.text"));
  }

  /**
   * The custom options are added at the end, so the PickerOptions.CUSTOM_OPTIONS map
   * overrides any option previously set.
   *
   * @param customOptions
   */
  private void addCustomOptions(Map<String, Object> customOptions) {
    // Each option below is sent only when it was set through its method. Otherwise the default put
    // earlier stays.
    if (Util.notEmpty((Boolean) getOption(PickerOptions.SHOW_PALETTE_ONLY.getName()))) {
      customOptions.put(PickerOptions.SHOW_PALETTE_ONLY.getName(), true);
    }

    if (Util.notEmpty((Boolean) getOption(PickerOptions.HIDE_AFTER_PALETTE_SELECT.getName()))) {
      customOptions.put(PickerOptions.HIDE_AFTER_PALETTE_SELECT.getName(), true);
    }

    if (Util.notEmpty((Boolean) getOption(PickerOptions.SHOW_TRANSPARENCY.getName()))) {
      customOptions.put(PickerOptions.SHOW_TRANSPARENCY.getName(), true);
    }

    // showButtons is always sent. It is true unless hideButtons() set it to false.
    if (Util.notEmpty(( Boolean)getOption(PickerOptions.SHOW_BUTTONS.getName()))) {
      boolean showButtons = (Boolean)getOption(PickerOptions.SHOW_BUTTONS.getName());
      customOptions.put(PickerOptions.SHOW_BUTTONS.getName(), showButtons);
    } else {
      customOptions.put(PickerOptions.SHOW_BUTTONS.getName(), true);
    }
    
    // The custom map's entries replace any key of the same name, including type, preferredFormat
    // and the button texts.
    Map<String, Object> modifiableMap = (Map)getOption(PickerOptions.CUSTOM_OPTIONS.getName());
    if(Util.notEmpty(modifiableMap)){
      customOptions.putAll(modifiableMap);
    }
  }

  /**
   * Convert the map options to a JSON string.
   *
   * @param jcmsOptions
   * @return a JSON string based on the map containing colorpicker options, or an empty string if it cannot be serialized
   */
  private String buildOptions(Map<String, Object> jcmsOptions) {
    // A serialization failure yields an empty string, never null.
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.writeValueAsString(jcmsOptions);
    } catch (JsonProcessingException ignored) {
      return "";
    }
  }

  /**
   * Split an array into sub-arrays according to an annexed parameter.
   * This separation allows to lighten the display by creating a line break when the number of colors reaches the number of columns that have been expected
   *
   * @param array          array containing the colors of color palette that will be split
   * @param splitterNumber limit to reach for a row
   * @return a list of arrays which represents the original array, but in sections based on splitterNumber
   */
  private <T> List<T[]> splitArray(T[] array, int splitterNumber) {
    // Every row holds splitterNumber items except the last, which takes the rest. For example, 10
    // items split by 8 give rows of 8 and 2. splitterNumber is expected to be above zero.
    List<T[]> splitArray = new ArrayList<>();

    if (array == null || array.length == 0) {
      return splitArray;
    }

    int offset = 0;
    int fromIndex = 0;
    int total = 0;
    int length;

    while (total < array.length) {
      // Each pass copies the range from fromIndex up to, but not including, offset, then moves
      // fromIndex to offset.
      length = Math.min(splitterNumber, array.length - fromIndex);
      offset += length;

      T[] arrayPart = Arrays.copyOfRange(array, fromIndex, offset);
      splitArray.add(arrayPart);
      total += arrayPart.length;
      fromIndex = offset;
    }

    return splitArray;
  }
}
