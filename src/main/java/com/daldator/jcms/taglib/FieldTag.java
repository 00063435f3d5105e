package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FieldStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.TitleTypeFieldEntry;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.taglib.settings.ControlUtils;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

import org.apache.log4j.Logger;

/**
 * UI Tag that renders field value (Edit Mode)
 */
public class FieldTag extends IncludeTag {

  public static final String REVISION = "$Revision: 27753 $";

  private static final long serialVersionUID = 1L;
  
  private static final Logger LOG = Logger.getLogger(FieldTag.class);
  
  private static final String DISPLAY_ERROR_MESSAGE = "tag.field.display-error-message";
  
  private static final String RESOURCE = "field";
  
  public static final String ANY_LANG = "ALL";

  /* RequestScope & PageContextScope */
  /** Page or RequestScope parameter name {@value}*/
  public static final String FIELD_NAME    	       	   = "fieldName";
  /** Page or RequestScope parameter name {@value}*/
  public static final String FIELD_VALUE    	       	 = "fieldValue";
  /** Page or RequestScope parameter name {@value}*/
  public static final String FIELD_VALUES   	       	 = "fieldValues";
  /** Page or RequestScope parameter name {@value}*/
  public static final String FIELD_ID       	       	 = "fieldId";
  /** Page or RequestScope parameter name {@value}*/
  public static final String FIELD_LABEL         	   = "fieldLabel";
  /** Page or RequestScope parameter name {@value}*/
  public static final String FIELD_LABEL_ID        	 = "fieldLabelId";
  /** Page or RequestScope parameter name {@value}*/
  public static final String FIELD_RESOURCE          = "fieldResource";
  /** Page or RequestScope parameter name {@value}*/
  public static final String CPT_LANG       	       = "cptLang";
  /** Page or RequestScope parameter name {@value}*/
  public static final String CPT_FIELD      	       = "cptField";
  /** Page or RequestScope parameter name {@value}*/
  public static final String CPT_MAX       	         = "cptMax";
  /** Page or RequestScope parameter name {@value}*/
  public static final String FIELD_DISABLED          = "fieldDisabled";
  /** Page or RequestScope parameter name {@value}*/
  public static final String FIELD_READONLY          = "fieldReadOnly";
  /** Page or RequestScope parameter name {@value}*/
  public static final String FIELD_REQUIRED          = "fieldRequired";
  /** Page or RequestScope parameter name {@value}*/
  public static final String FIELD_MULTILINGUAL      = "fieldMultilingual";
  /** Page or RequestScope parameter name {@value}*/
  public static final String FIELD_MULTIVALUED       = "fieldMultivalued";
  /** Page or RequestScope parameter name {@value}*/
  public static final String FIELD_KEYWORD           = "fieldKeyword";
  /** RequestScope only parameter name {@value}*/
  public static final String FIELD_CONTROL_CSS       = "fieldControlCss";
  /** RequestScope only parameter name {@value}*/
  public static final String FORM_HANDLER    	   	   = "formHandler";
  /** RequestScope only parameter name {@value}*/
  public static final String FIELD_ENTRY    	   	   = "fieldEntry";

  
  // Vars
  private JcmsFormHandler formHandler;  
  private Object formHandlerBkp;
  private TypeFieldEntry tfe;
  private String          name;
  private String          label;
  private String          tooltip;
  private String          description;
  private Object        values;
  private String          css            = "";
  private Boolean         isRequired;
  private Boolean         ml;
  private int             col            = 1;                        // col=1 -> new line, col &gt; 1 -> new column 
  private boolean         isTab          = false;                    // tab=true -> tab field
  private boolean         isMulti        = false;                    // multi=true -> Use of mv value
  private Boolean          isDisabled;
  private Boolean          isReadOnly;
  private Boolean          isKeyword;
  private String          fieldGroup;
  private boolean         unescape       = true;                     // unescape = true -> html Unescape value
  private Integer         mv;
  private int             cptMax         = 0;
  private int             cptMv          = 0;
  private Map<String, String[]> valueMap;
  private Map<String, String[]> bodyMap = new LinkedHashMap<String, String[]>();
  private Map<String, Object>   bufferMap = new HashMap<String, Object>();

  // Iterator
  private String cptLang;
  private int cptField = 0;
  private String fieldId;
  private String firstFieldId;
  private String fieldLabelId;
  private List<String> languageList;
  private String errorMessage;
  
  @Override
  public int doStartTag() throws JspException {
    
    // The language list drives the per-language loop: each language gets computeCptMax() body
    // iterations.
    languageList = Channel.getChannel().getLanguageList();
    
    // Default value
    if (getResource() == null) {
      setResource(RESOURCE);
    }
    
    ServletRequest req = pageContext.getRequest();
    // The label id is derived from the field name. It is only published when a label is present
    // too.
    fieldLabelId = ServletUtil.generateUniqueDOMId((HttpServletRequest) req, name);
    publishLabel(req);
    
    // Always in attribute
    pageContext.setAttribute(FIELD_RESOURCE, getResource());
    req.setAttribute(FIELD_RESOURCE, getResource());

    // A false result means the field is not in form edition. Any hidden category inputs are
    // already written, so the include and body are both skipped.
    if (!processFormHandler()) {
      skipInclude();
      return SKIP_BODY;
    }
    
    // The label may come from the field entry, so label attributes are published again.
    publishLabel(req);
    
    // This must run after processFormHandler(), which may fill values from the handler and set
    // tfe, mv and unescape that the conversion relies on.
    processValue();
    
    return super.doStartTag();
  }
  
  /**
   * Publishes the label, and the label id when both it and the label are set, in page and request
   * scope (always in attribute).
   */
  private void publishLabel(ServletRequest req) {
    if (Util.notEmpty(fieldLabelId) && Util.notEmpty(label)) {
      pageContext.setAttribute(FIELD_LABEL_ID, fieldLabelId);
      req.setAttribute(FIELD_LABEL_ID, fieldLabelId);
    }
    pageContext.setAttribute(FIELD_LABEL, label);
    req.setAttribute(FIELD_LABEL, label);
  }
  
  @Override
  public int doAfterBody() throws JspException {
    BodyContent bodyContent = getBodyContent();
    // The body is saved under its language and index before the buffer is cleared, so the next
    // iteration starts empty.
    updateBodyMap(bodyContent.getString(), cptLang, cptField);
    try {bodyContent.clear();} catch (IOException e) {}
    
    // The buffer is merged after each iteration so that its isMulti entry can stop the loop below.
    updateBufferMap();
    
    // Next iteration field
    ++cptField;
    if(cptField >= computeCptMax()) {
      cptField = 0;
      cptLang = (String) Util.getNext(languageList, cptLang);
    }
    
    // true is passed as the fallback when the buffer holds no isMulti entry.
    boolean nextIsMulti = Util.toBoolean(bufferMap.get("isMulti"), true);    
    if(cptLang != null && nextIsMulti) {
      // Attributes for the next language and index are republished before the body is evaluated
      // again.
      doBeforeBody();
      return EVAL_BODY_AGAIN;
    }
    
    return super.doAfterBody();
  }
  
  @Override
  public int doEndTag() {
    return super.doEndTag();
  }
  
  @Override
  public void clean() {
    // Attributes are removed from both page and request scope so nested or following field tags do
    // not inherit them.
    tfe = null;
    tooltip = null;
    description = null;
    name = null;
    label = null;
    css = "";
    ml = null;
    cptMax = 0;
    cptMv = 0;
    col = 1;
    values = null;
    isTab = false;
    fieldGroup = null;
    unescape = true;
    isMulti = false;
    isKeyword = null;
    isRequired = null;
    isDisabled = null;
    isReadOnly = null;
    mv = null;
    cptLang = null;
    cptField = 0;
    fieldId = null;
    fieldLabelId = null;
    firstFieldId = null;
    errorMessage = null;
    
    if(bodyMap != null) {
      bodyMap.clear();
    }
    if(valueMap != null) {
      valueMap.clear();
    }
    if(bufferMap != null) {
      bufferMap.clear();
    }

    pageContext.removeAttribute(FIELD_NAME);
    pageContext.removeAttribute(FIELD_VALUE);
    pageContext.removeAttribute(FIELD_VALUES);
    pageContext.removeAttribute(FIELD_LABEL_ID);
    pageContext.removeAttribute(FIELD_ID);
    pageContext.removeAttribute(CPT_LANG);
    pageContext.removeAttribute(CPT_FIELD);
    pageContext.removeAttribute(CPT_MAX);

    ServletRequest req = pageContext.getRequest();
    // Always in attribute
    req.removeAttribute(FIELD_NAME);
    req.removeAttribute(FIELD_VALUE);
    req.removeAttribute(FIELD_VALUES);
    req.removeAttribute(FIELD_ID);
    req.removeAttribute(CPT_LANG);
    req.removeAttribute(FIELD_LABEL_ID);
    req.removeAttribute(CPT_FIELD);
    req.removeAttribute(CPT_MAX);
    req.removeAttribute(FIELD_DISABLED);
    req.removeAttribute(FIELD_READONLY);
    req.removeAttribute(FIELD_REQUIRED);
    req.removeAttribute(FIELD_MULTILINGUAL);
    req.removeAttribute(FIELD_MULTIVALUED);
    req.removeAttribute(FIELD_KEYWORD);
    
    // Never in attribute
    if(formHandlerBkp != null) {
      // Restore previous formHandler
      req.setAttribute(FORM_HANDLER, formHandlerBkp);
      formHandlerBkp = null;
    } else if(formHandler != null) {
      req.removeAttribute(FORM_HANDLER);
    }
    formHandler = null;

    // Never in attribute
    req.removeAttribute(FIELD_ENTRY);
    
    // The parent clean runs last, after the request attributes are restored.
    super.clean();
  }
  
  @Override
  protected void doBeforeBody() {
    ServletRequest req = pageContext.getRequest();
    if(cptLang == null) {
      // On the first iteration a multilingual field starts at the channel's first language;
      // otherwise it uses the ALL pseudo-language.
      cptLang = Util.toBoolean(ml, false) ? (String) Util.getFirst(languageList) : ANY_LANG;
    }
    if(valueMap != null) {
      String[] fieldValues = valueMap.get(cptLang);
      pageContext.setAttribute(FIELD_VALUES, fieldValues);
      req.setAttribute(FIELD_VALUES, fieldValues);
      
      // The value at the current index, or null when the index is past the end, e.g. for extra
      // empty multivalued slots.
      String fieldValue = Util.getString(fieldValues, cptField, null);
      pageContext.setAttribute(FIELD_VALUE, fieldValue);
      req.setAttribute(FIELD_VALUE, fieldValue);
    }
    if(name != null) {
      // The base id is generated once per tag use unless setId() already supplied one.
      if(firstFieldId == null) {
        firstFieldId = ServletUtil.generateUniqueDOMId((HttpServletRequest) req, name);
      }
      // The first non-multilingual pass uses the base id as is. Later passes and all multilingual
      // ones get a suffix: base "f1", lang "fr", index 2 gives "f1_fr_2".
      fieldId = (fieldId != null || Util.toBoolean(ml, false)) ? firstFieldId + "_" + cptLang + "_" + cptField : firstFieldId;
      pageContext.setAttribute(FIELD_ID, fieldId);
      req.setAttribute(FIELD_ID, fieldId);
    }
    
    // Always in attribute
    pageContext.setAttribute(FIELD_NAME, name);
    req.setAttribute(FIELD_NAME, name);
    
    // The ALL pseudo-language is published as the channel's first language.
    String curLang = cptLang == ANY_LANG ? (String) Util.getFirst(languageList) : cptLang;
    pageContext.setAttribute(CPT_LANG, curLang);  
    req.setAttribute(CPT_LANG, curLang);
    pageContext.setAttribute(CPT_FIELD, Integer.valueOf(cptField));
    req.setAttribute(CPT_FIELD, Integer.valueOf(cptField));
    pageContext.setAttribute(CPT_MAX, Integer.valueOf(computeCptMax()));
    req.setAttribute(CPT_MAX, Integer.valueOf(computeCptMax()));
    
    req.setAttribute(FIELD_DISABLED, Util.toBoolean(isDisabled, false) ? Boolean.TRUE : Boolean.FALSE);
    req.setAttribute(FIELD_READONLY, Util.toBoolean(isReadOnly, false) ? Boolean.TRUE : Boolean.FALSE);
    req.setAttribute(FIELD_REQUIRED, Util.toBoolean(isRequired, false) ? Boolean.TRUE : Boolean.FALSE);
    req.setAttribute(FIELD_MULTILINGUAL, Util.toBoolean(ml, false) ? Boolean.TRUE : Boolean.FALSE);
    // An unset mv counts as -1, so only an mv of 0 or more marks the field multivalued.
    req.setAttribute(FIELD_MULTIVALUED, Util.toInt(mv, -1) >= 0 ? Boolean.TRUE : Boolean.FALSE);
    req.setAttribute(FIELD_KEYWORD, Util.toBoolean(isKeyword, false) ? Boolean.TRUE : Boolean.FALSE);
    
    super.doBeforeBody();
  }
  
  @Override
  protected void setContext(Map<String, Object> context, String key) {
    context.put("formHandler", formHandler);
    context.put("name", name);
    context.put("label", label);
    context.put("tooltip", tooltip);
    context.put("description", description);
    context.put("values", valueMap);
    context.put("bodies", bodyMap);
    // Flags are passed as "true"/"false" strings, except isMultivalued (Boolean) and cptMax
    // (Integer).
    context.put("isTab", String.valueOf(isTab));
    context.put("fieldGroup", fieldGroup);
    context.put("isRequired", Util.getString(isRequired, "false"));
    context.put("isMulti", Util.getString(isMulti, "false"));
    context.put("isKeyword", Util.getString(isKeyword, "false"));
    context.put("isMultivalued", (Util.toInt(mv, -1) >= 0) ? true : false);
    context.put("col", String.valueOf(col));
    context.put("css", css);
    context.put("fieldId", firstFieldId);
    context.put("fieldLabelId", fieldLabelId);
    context.put("isDisabled", Util.getString(isDisabled, "false"));
    context.put("isReadOnly", Util.getString(isReadOnly, "false"));
    context.put("cptMax", computeCptMax());
    
    // Buffer entries from the body come last, so they override the same-named keys above.
    context.putAll(bufferMap);
    
    // The control css is appended to the css field itself, not only to the context entry.
    String cssControl = (String) bufferMap.get(FIELD_CONTROL_CSS);
    if(Util.notEmpty(cssControl)) {
      if(Util.notEmpty(css)) {
        css = css + " " + cssControl;
      } else if(Util.isEmpty(css)) {
        css = cssControl;
      }
      context.put("css", css);
    }
    
    // Display error message
    if(Channel.getChannel().getBooleanProperty(DISPLAY_ERROR_MESSAGE, false)) {
      context.put("errorMessage", errorMessage);
    }
  }

  /**
   * Store the body rendered for the given language and field index
   * @param body
   * @param lang
   * @param field
   */
  private void updateBodyMap(String body, String lang, int field) {
    // Each language's array is sized by computeCptMax() at the first body seen for that language,
    // and field must stay below that size.
    if(!bodyMap.containsKey(lang)) {
      bodyMap.put(lang, new String[computeCptMax()]);
    }
    bodyMap.get(lang)[field] = body;
  }

  /**
   * Update field data from the Buffer Context
   * Must be called after each doAfterBody to compute data from current field context
   */
  private void updateBufferMap() {
    ServletRequest req = pageContext.getRequest();
    // The buffer is consumed and removed so a later iteration does not merge the same entries
    // again.
    Map<String, Object> newBufferMap = (Map<String, Object>) req.getAttribute("BUFFER_CONTEXT");
    if(newBufferMap != null) {
      bufferMap.putAll(newBufferMap);
      req.removeAttribute("BUFFER_CONTEXT");
    }
  }
  
  
  /**
   * Set the Edit Handler (EditPublicationHandler or EditDataHandler extend)
   * @param formHandler
   */
  public void setFormHandler(JcmsFormHandler formHandler) {
    this.formHandler = formHandler;
  }
  
  /**
   * Set the Field name (must be the one from which the TypeFieldEntry of the object is retrieved)
   * @param name
   */
  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * Give a specific label to the field or will set by default the TypeFieldEntry label
   * @param label  the label
   */
  public void setLabel(String label) {
    this.label = label;
  }
  
  /**
   * Give a specific description to the field or will set by default the TypeFieldEntry 
   * description if TypeFieldEntry.DescriptionType.TEXT
   * @param description
   */
  public void setDescription(String description) {
    this.description = description;
  }
  
  /**
   * Give a specific tooltip to the field or will set by default the TypeFieldEntry 
   * description if TypeFieldEntry.DescriptionType.TOOLTIP
   * @param tooltip
   */
  public void setTooltip(String tooltip) {
    this.tooltip = tooltip;
  }
  
  /**
   * Set the field multilingual (only effective if the channel is multilingual)
   * @param ml
   */
	public void setMl(boolean ml) {
	  // The multilingual flag can only be true on a multilingual channel.
	  this.ml = ml && Channel.getChannel().isMultilingual();
	}

/**
   * Set Field css Id attribute (will overwrite formHandler field id)
   * @param id  the id
   */
  @Override
  public void setId(String id) {
    // An explicit id replaces the generated base id used by doBeforeBody().
    this.firstFieldId = id;
  }
  
  /**
   * Force the accepted limit of mv value
   * @param mv
   *          a negative value does not enable the multivalued mode
   */
  public void setMv(int mv) {
    // Any mv marks the option as set, which blocks the later defaults. Only 0 or more enables
    // multi mode and adds cptMv extra iterations.
    this.mv = Integer.valueOf(mv);
    if(mv >= 0 ) {
      cptMv = mv;
      isMulti = true;
    }
  }

  /**
   * Set the column of the field
   * @param col
   */
  public void setCol(int col) {
    this.col = col;
  }

  /**
   * Force the raw values on which we set the fieldEntry
   * Can be : A Map of language to value(s) (multilingual)
   *          A single object (String, String[]...) used for any language
   */
  public void setValue(Object values) {
    this.values = values;
  }
  
  /**
   * Set field value possibly 'disabled' on client side
   * @param disabled
   */
  public void setDisabled(boolean disabled) {
    this.isDisabled = Boolean.valueOf(disabled);
  }
	
  /**
   * Set field 'readonly' on client side
   * @param readonly
   */
  public void setReadOnly(boolean readonly) {
    this.isReadOnly = Boolean.valueOf(readonly);
  }
  
  /**
   * Set field 'required' on client side
   * @param required
   */
  public void setRequired(boolean required) {
    this.isRequired=Boolean.valueOf(required);
  }

  /**
   * Mark the field as a tab field
   * @param isTab
   */
  public void setTab(boolean isTab) {
    this.isTab = isTab;
  }
  
  /**
   * Classify the field as a keyword (enables the use of mv value)
   * @param isKeyword 
   */
  public void setKeyword(boolean isKeyword) {
    this.isKeyword = isKeyword;
    if(this.isKeyword){
      // A keyword gets one extra empty slot.
      setMv(1);
    }
  }
  
  /**
   * Css Class(es) set to the field
   * @param css
   */
  public void setCss(String css) {
    this.css = css;
  }

  /**
   * Field is a tab field. Must set the tabGroup set
   * @param fieldGroup
   */
  public void setFieldGroup(String fieldGroup) {
    this.fieldGroup = fieldGroup;
    // Giving a field group always makes the field a tab field.
    this.isTab = true;
  }
  
  /**
   * Will unescapeHtml the field values
   * @param unescape 
   */
  public void setUnescape(boolean unescape) {
    this.unescape = unescape;
  }
  
  /**
   * Initialize the form handler usage (and formHandlerBkp if previous formHandler is found)
   * If the handler does not contain the expected field we skip the tag 
   * 
   * @return false if the body have to be skipped 
   */
  private boolean processFormHandler() {
    // Try to retrieve previous formHandler in request
    ServletRequest req = pageContext.getRequest();
    // The outer handler is saved and removed before any early return, so clean() can always
    // restore it.
    formHandlerBkp = req.getAttribute(FORM_HANDLER);
    req.removeAttribute(FORM_HANDLER);
    
    // If no formHandler set then return and do not skip body
    if(formHandler == null) {
      return true;
    }      

    // Only EditDataHandler is supported
    if(!(formHandler instanceof EditDataHandler)) {
      // Other handlers leave the field without a handler in the request, and the body is still
      // rendered.
      return true;
    }
    
    // Set current formHandler in request
    req.setAttribute(FORM_HANDLER, this.formHandler);

    Channel channel = Channel.getChannel();

    String lang = channel.getCurrentUserLang();
    
    EditDataHandler edh = (EditDataHandler) this.formHandler;
    Class dataClass = edh.getDataClass();
    
    // Retrieve TypeFieldEntry
    if("title".equals(name)) {
      // The "title" field gets a dedicated entry instead of a channel lookup.
      tfe = new TitleTypeFieldEntry(dataClass);
    } else {
      tfe = channel.getTypeFieldEntry(dataClass, name, true);
    }
    
    if(tfe == null) {
      // An unknown field name only records an error message. The body is still rendered.
      errorMessage = JcmsUtil.glp(lang, "msg.field.unkown-fieldname", name, dataClass != null ? dataClass.getName() : null);
      return true;
    }
    
    // formhandler is EditPublicationHandler
    // Update field status
    if(this.formHandler instanceof EditPublicationHandler) {
      // The handler's field status overrides the required, disabled and readonly flags set on the
      // tag. A hidden status changes nothing.
      FieldStatus fs = ((EditPublicationHandler) this.formHandler).getFieldStatus(name);
      if(fs != null) {
        if(fs.isRequired()) {
          setRequired(true);
          setDisabled(false);
          setReadOnly(false);
        } else if(fs.isEditable()) {
          setRequired(false);
          setDisabled(false);
          setReadOnly(false);
        } else if(fs.isDisabled()) {
          setDisabled(true);
        } else if(fs.isHidden()) {
          // Hidden state is not handled
        }
      }
    }
    
    // A field outside the edited set is skipped. Category fields still post their current ids, or
    // one empty cids value, so those categories are kept.
    if(!formHandler.isFieldEdition(name)) { // If field not in form edition
      try {
        // Must send all categories field values to be sure to keep all
        // categories per type
        if (tfe.isTypeCategory()) {
          @SuppressWarnings("unchecked")
          Set<Data> availableDataSet = (Set<Data>) edh.getAvailableField(name);
          if (Util.notEmpty(availableDataSet)) {
            for (Data data : availableDataSet) {
              pageContext.getOut().append("<input type=\"hidden\" name=\"cids\" value=\""+data.getId()+"\" />");
            }
          } else {
            pageContext.getOut().append("<input type=\"hidden\" name=\"cids\" value=\"\" />");
          }
        }
        
      } catch (IOException e) {
        LOG.warn(e.getMessage(), e);
      }
      
      return false;
    }
        
    req.setAttribute(FIELD_ENTRY, tfe);
    
    // If no label & description is set retrieve the TypeFieldEntry
    if (label == null) {
      // Attributes given on the tag win. Only null ones fall back to the field entry.
      label = tfe.getLabel(lang);
    }
    if (description == null && TypeFieldEntry.DescriptionType.TEXT.equals(tfe.getDescriptionType())) {
      description = tfe.getDescription(lang);
    }
    if (tooltip == null && TypeFieldEntry.DescriptionType.TOOLTIP.equals(tfe.getDescriptionType())) {
      tooltip = tfe.getDescription(lang);
    }
    // If required set of the TypeFieldEntry
    if (isRequired == null) {
      isRequired = tfe.isRequired();
    }
    
    // If ml set of the TypeFieldEntry
    if (ml == null) {
      // This goes through setMl so the channel's multilingual check still applies.
      setMl(Boolean.valueOf(tfe.isFieldML()));
    }

    // If mv set of the TypeFieldEntry
    // Checkbox choosers are not forced to multivalued
    if(mv == null && tfe.isTypeMV() && !"checkbox".equals(tfe.getChooser())) {
      // Multivalued fields default to two extra slots, except with a checkbox chooser.
      setMv(2);
    }
    
    // If keyword set of the TypeFieldEntry
    if(isKeyword == null) {
      isKeyword = tfe.isKeyword();
      if(isKeyword) {
        setMv(1);
      }
    }
    
    // If tabGroup set of the TypeFieldEntry
    String tabGroup = tfe.getTabGroup();
    if(Util.notEmpty(tabGroup)) {
      setFieldGroup(tabGroup);
      // The tab group's max count becomes the base iteration count. Longer values can still raise
      // it in convertObject().
      cptMax = edh.getTabGroupMaxCount(tabGroup);
    }
    
    if(values == null) {
      // Values come from the handler only when the page gave none.
      values = edh.getAvailableField(name);
    }

    // Set the unescape option with default from TypeFieldEntry
    if(!tfe.escapeHtml()) {
      setUnescape(false);
    }
    
    // "nodnd" is appended once, with a separating space when css is not empty.
    if(tfe.isTypeMV() && (tfe.isTypeSet() || tfe.isTypeCategory()) && css.indexOf("nodnd") < 0) {
      css += (css.length() > 0 ? " ": "") + "nodnd";
    }
    
    return true;
  }
  
  /**
   * Process the raw data value (Map/Object) to normalize it in a Map<String, String[]>
   */
  private void processValue() {
    if(values instanceof Map) {
      // Multiple case is a multilingual map
      Map rawValues = new HashMap((Map) values);
      for(Map.Entry<String, Object> value: ((Set<Map.Entry<String, Object>>)rawValues.entrySet())) {
        value.setValue(convertObject(value.getValue()));
      }
      valueMap = rawValues;
      ml = true;
    } else {
      // A single value is stored under the ALL pseudo-language.
      valueMap = new HashMap<String, String[]>();
      String[] convertedValues = convertObject(values);
      valueMap.put(ANY_LANG, convertedValues);
    }
  }
  
  /**
   * Convert a single object to a String[] object for display value
   * @param rawValue
   * @return the values to display
   */
  private String[] convertObject(Object rawValue) {
    String[] fieldValue = ControlUtils.convertObject(rawValue);
    
    // The base iteration count grows to the longest value list seen.
    cptMax = Math.max(fieldValue.length , cptMax);
    
    // If the expected format is an array then we are forced to set mv
    if(rawValue != null && rawValue.getClass().isArray() && mv == null) {
      setMv(1);
    }
    
    if(unescape && Util.getSize(fieldValue) > 0) {
      List<String> result = new ArrayList<String>();
      for(String value: fieldValue) {
        // Special case for JHTML
        if (JHTMLUtils.isJHTML(tfe, value)) {
          result.add(value);
        } else {
          result.add(JcmsUtil.unescapeHtml(value));
        }
      }
      fieldValue = result.toArray(new String[0]);
    }

    return fieldValue;
  }
  
  /**
   * Compute the maximum number of iteration that will be made by the tag
   * Depending on max values sets or mv options
   * 
   * @return computed maximum number loop possible for field
   */
  private int computeCptMax() {
    // Base count plus extra slots, at least 1: 3 values with mv 2 give 5 iterations, and no values
    // give 1.
    int cptMax = this.cptMax + cptMv; // cptMv by default is 0
    return cptMax > 0 ? cptMax : 1;
  }
  
  

}
