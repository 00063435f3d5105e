/*
 * Renders a form control by including a resource chosen from its control type, after pushing the
 * control's options into request attributes that the included page reads. doStartTag resolves type
 * and settings, then overrides fieldId, fieldName, fieldValues, fieldValue, fieldDisabled,
 * fieldReadOnly and fieldRequired for each option that is set, saving the enclosing values. clean
 * puts them back so following controls see their enclosing field again, and records a CSS class
 * per control type in the request's BUFFER_CONTEXT map.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.taglib.settings.ControlSettings;
import com.daldator.jcms.taglib.settings.ControlUtils;
import com.daldator.jcms.taglib.settings.SelectorSettings;
import com.daldator.jcms.taglib.settings.impl.SqlQuerySettings;
import com.daldator.jcms.wysiwyg.WysiwygUtils;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public class ControlTag extends IncludeTag {
  public static final String REVISION = "$Revision: 27753 $";

  private static final long serialVersionUID = 1L;
  
  private static final String RESOURCE_PREFIX = "control-";

  /** Variable name in the page context to register current control type */
  public static final String CONTROL_TYPE     = "controlType";

  /** Variable name in the page context to register current control settings */
  public static final String CONTROL_SETTINGS     = "controlSettings";
  
  /**
   * A type given through setType wins; the settings' type is only used while this is still
   * UNDEFINED.
   */
  private ControlType        type             = ControlType.UNDEFINED;
  
  private ControlSettings<?> settings;
  
  /**
   * Each group pairs the saved enclosing request attribute with a flag telling updateParentValue
   * to restore it; the flag is needed because the saved value itself may be null.
   */
  private String controlName;
  private String backupFieldName;
  private boolean fieldNameBackup;
  
  private String controlId;
  private String backupFieldId;
  private boolean fieldIdBackup;
  
  private Object backupFieldValues;
  private Object backupFieldValue;
  private boolean fieldValueBackup;
  
  private Boolean backupFieldDisabled;
  private boolean fieldDisabledBackup;
  
  private Boolean backupFieldReadOnly;
  private boolean fieldReadOnlyBackup;
  
  private Boolean backupFieldRequired;
  private boolean fieldRequiredBackup;
  
  @Override
  public int doStartTag() throws JspException {
    // Order matters: type and settings come first, the id before the name because a name without
    // id generates the id, and the name before the form handler step, which looks values up by
    // control name.
    initType();
    initSettings();
    processId();
    processName();
    processFormHandler();
    processValue();
    processDisabled();
    processReadOnly();
    processRequired();
    // Without a resource attribute the resource becomes control- followed by the type's resource,
    // e.g. a type resource r gives control-r.
    if (getResource() == null) {
      setResource(RESOURCE_PREFIX + processResource());
    }
    return super.doStartTag();
  }
  
  @Override
  public void clean() {
    // Runs before type is reset because the CSS class registered there is derived from the current
    // type.
    updateParentValue();
    super.clean();
    type = ControlType.UNDEFINED;
    settings = null;
    // A reused handler has nothing to put back until its next options override a value.
    fieldNameBackup = fieldIdBackup = fieldValueBackup = false;
    fieldDisabledBackup = fieldReadOnlyBackup = fieldRequiredBackup = false;
  }

  @Override
  public void setContext(Map<String, Object> context, String prefix) {
    context.put(CONTROL_TYPE, type);
    context.put(CONTROL_SETTINGS, settings);
    super.setContext(context, prefix);
  }
  
  private void initType() {
    // Try to get type from the settings
    if (type == ControlType.UNDEFINED && settings != null) {
      type = settings.getType();
    }
  }

  private void initSettings() {
    // Missing or untyped settings are rebuilt from the tag's type and, when the request carries a
    // fieldEntry with control settings, merged into those, which then become the settings used.
    if (settings == null || settings.getType() == ControlType.UNDEFINED) {
      if (type != ControlType.UNDEFINED) {
        settings = type.newSettingsInstance();
      }
      
      TypeFieldEntry fieldEntry = (TypeFieldEntry) pageContext.getRequest().getAttribute("fieldEntry");
      if (fieldEntry != null) {
        ControlSettings fieldSettings = fieldEntry.getControlSettings();
        if (fieldSettings != null) {
          if (settings != null) {
            fieldSettings.merge(settings);
          }
          settings = fieldSettings;
        }
      }
    }
    // Runs again because settings taken from the field entry may now carry the type.
    initType();
  }
  
  private void processFormHandler() {
    JcmsFormHandler formHandler = (JcmsFormHandler) pageContext.getRequest().getAttribute("formHandler");
    // Options are only filled for an EditDataHandler and a known control name, which may come from
    // the enclosing field.
    if (controlName != null && formHandler != null && formHandler instanceof EditDataHandler) {
      EditDataHandler dataHandler = (EditDataHandler) formHandler;
      if (settings instanceof SelectorSettings) {
        // Handler enum values and labels are only added when the settings lack them; labels use
        // the current user's language.
        if (ControlUtils.getOption(settings, "enumValues", (Object[]) null) == null) {
          ControlUtils.addOption(settings, "enumValues", Util.toArray(dataHandler.getEnumValues(controlName), null));
        }
        if (ControlUtils.getOption(settings, "enumLabels", (String[]) null) == null) {
          ControlUtils.addOption(settings, "enumLabels", Util.toStringArray(dataHandler.getEnumLabels(controlName, Channel.getChannel().getCurrentUserLang()), null));
        }
      } else if (settings instanceof SqlQuerySettings) {
        // Handler fields are looked up by control name plus suffix, e.g. name price reads
        // priceDataSource and priceMaxRows.
        ControlUtils.addOption(settings, "dataSource", dataHandler.getAvailableField(controlName + "DataSource"));
        ControlUtils.addOption(settings, "maxRows", dataHandler.getAvailableField(controlName + "MaxRows"));
      }
      // Controls for a portal element data class get the selectable option set to false.
      if (PortalElement.class.isAssignableFrom(dataHandler.getDataClass())) {
        ControlUtils.addOption(settings, "selectable", false);
      }
    }
  }

  private void processId() {
    controlId = ControlUtils.getOption(settings, "id", null);
    if (controlId != null) {
      ServletRequest request = pageContext.getRequest();
      fieldIdBackup = true;
      backupFieldId = (String) request.getAttribute("fieldId");
      request.setAttribute("fieldId", controlId);
    }
  }
  
  private void processName() {
    controlName = ControlUtils.getOption(settings, "name", null);
    if (controlName != null) {
      ServletRequest request = pageContext.getRequest();
      fieldNameBackup = true;
      backupFieldName = (String) request.getAttribute("fieldName");
      request.setAttribute("fieldName", controlName);
      // A name without an id option gets a generated fieldId of Id_, a DOM id that ServletUtil
      // builds from the name, then the cptLang and cptField attributes.
      if (controlId == null) {
        fieldIdBackup = true;
        backupFieldId = (String) request.getAttribute("fieldId");
        String cptLang = (String) request.getAttribute("cptLang");
        Integer cptField = (Integer) request.getAttribute("cptField");
        request.setAttribute("fieldId", "Id_" + ServletUtil.generateUniqueDOMId((HttpServletRequest) request, controlName) + "_" + cptLang + "_" + cptField);
      }
    } else {
      // Without a name option the enclosing field's name is reused only for the form handler step;
      // nothing is overridden or restored.
      controlName = (String) pageContext.getRequest().getAttribute("fieldName");
    }
  }

  private void processValue() {
    // Process default value
    Object value = ControlUtils.getOption(settings, "value", null);
    if (value != null) {
      ServletRequest request = pageContext.getRequest();
      String[] fieldValues = null;
      String fieldValue = null;
      // Inside a field or not, the enclosing values are saved so that clean puts them back.
      fieldValueBackup = true;
      backupFieldValues = request.getAttribute("fieldValues");
      backupFieldValue = request.getAttribute("fieldValue");
      // Inside a FieldTag values are per language and field index: a Map is read as language to
      // value, any other value is filed under cptLang, then fieldValues is that language's array
      // and fieldValue its entry at cptField, e.g. {en: [a, b]} with en and 1 gives [a, b] and b.
      if (getParent() instanceof FieldTag) {
        String cptLang = (String) request.getAttribute("cptLang");
        Integer cptField = (Integer) request.getAttribute("cptField");
        Map<String, String[]> values = new HashMap<String, String[]>();
        if (value instanceof Map) {
          // Convert values
          for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
            values.put(e.getKey(), ControlUtils.convertObject(e.getValue()));
          }
        } else {
          values.put(cptLang, ControlUtils.convertObject(value));
        }
        fieldValues = values.get(cptLang);
        fieldValue = Util.getString(fieldValues, cptField, null);
      } else {
        // Outside a field the whole value becomes fieldValues and its first entry fieldValue.
        fieldValues = ControlUtils.convertObject(value);
        fieldValue = Util.getString(fieldValues, 0, null);
      }
      request.setAttribute("fieldValues", fieldValues);
      request.setAttribute("fieldValue", fieldValue);
    }
  }

  private void processDisabled() {
    // Process option disabled
    Boolean disabled = ControlUtils.getOption(settings, "disabled", null);
    // Only a set option overrides the enclosing fieldDisabled; read-only and required below follow
    // the same pattern.
    if (disabled != null) {
      ServletRequest request = pageContext.getRequest();
      fieldDisabledBackup = true;
      backupFieldDisabled = (Boolean) request.getAttribute("fieldDisabled");
      request.setAttribute("fieldDisabled", disabled);
    }
  }

  private void processReadOnly() {
    // Process option readonly
    Boolean readOnly = ControlUtils.getOption(settings, "readonly", null);
    if (readOnly != null) {
      ServletRequest request = pageContext.getRequest();
      fieldReadOnlyBackup = true;
      backupFieldReadOnly = (Boolean) request.getAttribute("fieldReadOnly");
      request.setAttribute("fieldReadOnly", readOnly);
    }
  }
  
  private void processRequired() {
    // Process option required
    Boolean required = ControlUtils.getOption(settings, "required", null);
    if (required != null) {
      ServletRequest request = pageContext.getRequest();
      fieldRequiredBackup = true;
      backupFieldRequired = (Boolean) request.getAttribute("fieldRequired");
      request.setAttribute("fieldRequired", required);
    }
  }

  private String processResource() {
    // Priority to value set as attribute
    if (getResource() != null) {
      return getResource();
    } else {
      // Resource defined at type level if exists, otherwise default value received
      String typeResource = type.getResource();
      if (typeResource != null) {
        return typeResource;
      } else {
        return ControlType.UNDEFINED.getResource();
      }
    }
  }

  private void updateParentValue() {
    HttpServletRequest httpRequest = (HttpServletRequest) pageContext.getRequest();
    if (fieldNameBackup) {
      httpRequest.setAttribute("fieldName", backupFieldName);
    }
    if (fieldIdBackup) {
      httpRequest.setAttribute("fieldId", backupFieldId);
    }
    if (fieldValueBackup) {
      httpRequest.setAttribute("fieldValues", backupFieldValues);
      httpRequest.setAttribute("fieldValue", backupFieldValue);
    }
    if (fieldDisabledBackup) {
      httpRequest.setAttribute("fieldDisabled", backupFieldDisabled);
    }
    if (fieldReadOnlyBackup) {
      httpRequest.setAttribute("fieldReadOnly", backupFieldReadOnly);
    }
    if (fieldRequiredBackup) {
      httpRequest.setAttribute("fieldRequired", backupFieldRequired);
    }
    Map<String, Object> bufferContext = (Map<String, Object>) httpRequest.getAttribute("BUFFER_CONTEXT");
    if (bufferContext == null) {
      bufferContext = new HashMap<String, Object>();
      httpRequest.setAttribute("BUFFER_CONTEXT", bufferContext);
    }
    // E.g. WIKIAREA gives field-wikiarea, or field-wysiwyg when the request auto-converts wiki to
    // WYSIWYG.
    String fieldCss = "field-" + type.toString().toLowerCase();
    // Special wikiarea
    if (ControlType.WIKIAREA.equals(type) && WysiwygUtils.isAutoConvertWiki2Wysiwyg(httpRequest)) {
      fieldCss = "field-" + ControlType.WYSIWYG.toString().toLowerCase();
    }
    // Classes accumulate space-separated across the request's controls and one already in the
    // string is not appended again, e.g. field-wikiarea then field-wysiwyg gives field-wikiarea
    // field-wysiwyg.
    String cssRegistered = (String) bufferContext.get("fieldControlCss");
    if (Util.notEmpty(cssRegistered) && !cssRegistered.contains(fieldCss)) {
      cssRegistered += " " + fieldCss;
    } else if (Util.isEmpty(cssRegistered)) {
      cssRegistered = fieldCss;
    }
    bufferContext.put("fieldControlCss", cssRegistered);
  }

  public void setType(ControlType type) {
    this.type = type;
  }

  public void setSettings(ControlSettings<?> settings) {
    this.settings = settings;
  }

}
