package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractAreaSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RichTextAreaSettings extends AbstractAreaSettings<RichTextAreaSettings> {

  public static final String PARAMS_PREFIX         = "wysiwygParams=";
  public static final String DEFAULT_PARAMS_INIT   = "basic,format,font,table,style";
  public static final String DEFAULT_EDITOR_SELECTOR = "formRichText";

  public static final String POPUP_EDITION  = "popupEdition";
  public static final String EDITOR_SELECTOR = "editorSelector";
  public static final String PARAMETERS      = "parameters";

  /**
   * WysiwygParams value enum.
   */
  public static enum ParameterValue {
    ALL, BASIC, FORMAT, FONT, TABLE, STYLE;

    private static final Logger LOG = Logger.getLogger(ParameterValue.class);

    /**
     * Values are split on "," without trimming. "basic, font" therefore yields only BASIC, because
     * " FONT" is no constant name.
     */
    public static ParameterValue[] toParameterValues(String values) {
      return toParameterValues(values != null ? values.split(",") : null);
    }

    public static ParameterValue[] toParameterValues(String[] values) {
      List<ParameterValue> caList = new ArrayList<>();

      if (values != null) {
        for (String value : values) {
          try {
            // Upper-cased so "table" matches TABLE. Unknown names and null entries throw, are
            // logged at info level and skipped.
            caList.add(valueOf(value.toUpperCase()));
          } catch (Exception e) {
            LOG.info("Could not found param '" + value + "': " + e);
          }
        }
      }

      return caList.toArray(new ParameterValue[0]);
    }
  }

  @Override
  public ControlType getType() {
    return ControlType.RICHTEXTAREA;
  }
  
  @Override
  protected RichTextAreaSettings getThis() {
    return this;
  }

  @Override
  public void resolveOptions(TypeFieldEntry entry) {
    super.resolveOptions(entry);

    // The parameters from the field definition replace any set before.
    parameters(ParameterValue.toParameterValues(entry.getWysiwygParams()));
    
    // Fields that are not inline are edited in a popup.
    if (!entry.isWysiwygInline()) {
      popupEdition();
    }

    // Allows to choose a different configuration than default
    configurationId(entry.getWysiwygConfigurationId());
  }

  /**
   * Set the configuration id to use for this {@code RichTextArea}.
   * @return this instance of `RichTextArea`.
   */
  public RichTextAreaSettings configurationId(String configurationId) {
    addOption("configurationId", configurationId);
    return getThis();
  }
  
  /**
   * Enables popup edition mode.
   */
  public RichTextAreaSettings popupEdition() {
    addOption(POPUP_EDITION, true);
    return getThis();
  }

  /**
   * Set editorSelector (in popup edition mode)
   */
  public RichTextAreaSettings editorSelector(String editorSelector) {
    addOption(EDITOR_SELECTOR, editorSelector);
    return getThis();
  }

  /**
   * Use this method to add or remove buttons in WYSIWYG
   * 
   * @param parameters parameters among all,basic,format,font,table,style
   * @return this instance
   */
  public RichTextAreaSettings parameters(String... parameters) {
    return parameters(ParameterValue.toParameterValues(parameters));
  }

  /**
   * Use this method to add or remove buttons in WYSIWYG
   * 
   * @param newParameters parameters to set
   * @return this instance
   */
  public RichTextAreaSettings parameters(ParameterValue... newParameters) {
    StringBuilder params = new StringBuilder();
    
    if (newParameters != null) {
      // ALL overrides other parameters
      for (int i=0; i < newParameters.length; i++) {
        ParameterValue parameter = newParameters[i];
        
        // ALL drops whatever was appended so far, writes DEFAULT_PARAMS_INIT and ignores later
        // entries. For example, (BASIC, ALL, FONT) gives "basic,format,font,table,style".
        if (ParameterValue.ALL.equals(parameter)) {
          params.setLength(0);
          params.append(DEFAULT_PARAMS_INIT);
          break;
        } else {
          appendParameter(i, params, parameter);
        }
      }
    }
    
    // Always stored, even when empty: null or no parameters gives "wysiwygParams=".
    addOption(PARAMETERS, PARAMS_PREFIX + params.toString());
    
    return getThis();
  }

  private static void appendParameter(int i, StringBuilder params, ParameterValue parameter) {
    // The comma depends on the position in the input array. Only entries before ALL are appended,
    // so (BASIC, FONT) gives "basic,font".
    if (i > 0) {
      params.append(",");
    }
    
    params.append(parameter.toString().toLowerCase());
  }


}
