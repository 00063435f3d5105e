package com.daldator.jcms.taglib.settings.helper;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.jcms.taglib.settings.ControlSettings;
import com.daldator.jcms.taglib.settings.ControlUtils;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This abstract class gives minimal attributes of the current control. It also
 * gives utility methods to get field and control's options.
 */
public abstract class AbstractControlHelper {

    private Member loggedMember;

    private String userLang;

    private Workspace workspace;

    private HttpServletRequest request;

    private String fieldName;

    private String fieldValue;

    private String fieldId;

    private String cptLang;

    private Integer cptField;

    private Integer cptMax;

    private List<String> fieldValues;

    private boolean fieldDisabled;

    private boolean fieldReadOnly;

    private boolean fieldRequired;

    private boolean fieldMultivalued;

    private ControlType controlType;

    /**
     * Construct the helper
     * 
     * @param loggedMember
     *            The current Logged Member
     * @param userLang
     *            The the current user's lang
     * @param workspace
     *            The current workspace
     * @param request
     *            The current request
     */
    public AbstractControlHelper(Member loggedMember, String userLang, Workspace workspace, HttpServletRequest request) {
        this.loggedMember = loggedMember;
        this.userLang = userLang;
        this.workspace = workspace;
        this.request = request;

        this.fieldName = Util.toString(request.getAttribute("fieldName"), "");
        this.fieldValue = Util.toString(request.getAttribute("fieldValue"), "");
        this.fieldId = Util.getString(request.getAttribute("fieldId"), "");
        // Unlike the string fields above, these three keep null when the attribute is absent. A
        // value of another type fails the cast with ClassCastException at construction.
        this.cptLang = (String) request.getAttribute("cptLang");
        this.cptField = (Integer) request.getAttribute("cptField");
        this.cptMax = (Integer) request.getAttribute("cptMax");
        // A missing "fieldValues" attribute gives an empty list, never null. Arrays.asList returns
        // a fixed-size view over the request's array, so add or remove throws
        // UnsupportedOperationException, and set writes through to that array.
        this.fieldValues = Arrays.asList((String[]) request.getAttribute("fieldValues") != null ? (String[]) request.getAttribute("fieldValues") : new String[0]);
        this.fieldDisabled = Util.toBoolean(request.getAttribute("fieldDisabled"), false);
        this.fieldReadOnly = Util.toBoolean(request.getAttribute("fieldReadOnly"), false);
        this.fieldRequired = Util.toBoolean(request.getAttribute("fieldRequired"), false);
        this.fieldMultivalued = Util.toBoolean(request.getAttribute("fieldMultivalued"), false);
        // Read from the include context rather than a plain request attribute. It stays null when
        // absent, and callers that dereference it need the include to supply one.
        this.controlType = (ControlType) getIncludeObject("controlType", null);
    }

    /**
     * Gets the logged member
     * 
     * @return
     */
    public Member getLoggedMember() {
        return loggedMember;
    }

    /**
     * Gets the user language
     * 
     * @return
     */
    public String getUserLang() {
        return userLang;
    }

    /**
     * Gets the workspace
     * 
     * @return
     */
    public Workspace getWorkspace() {
        return workspace;
    }

    /**
     * Gets the request
     * 
     * @return
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Gets the field name
     * 
     * @return the fieldName
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Gets the field value
     * 
     * @return the fieldValue
     */
    public String getFieldValue() {
        return fieldValue;
    }

    /**
     * Gets the field Id
     * 
     * @return the fieldId
     */
    public String getFieldId() {
        return fieldId;
    }

    /**
     * Gets the current lang
     * 
     * @return the cptLang
     */
    public String getCptLang() {
        return cptLang;
    }

    /**
     * Gets cpt field
     * 
     * @return the cptField
     */
    public Integer getCptField() {
        return cptField;
    }

    /**
     * Gets max cpt
     * 
     * @return the cptMax
     */
    public Integer getCptMax() {
        return cptMax;
    }

    /**
     * Gets the field values
     * 
     * @return the fieldValues
     */
    public List<String> getFieldValues() {
        return fieldValues;
    }

    /**
     * Returns true if the field is disabled
     * 
     * @return the fieldDisabled
     */
    public boolean isFieldDisabled() {
        return fieldDisabled;
    }

    /**
     * Returns true if the field is readonly
     * 
     * @return the fieldReadOnly
     */
    public boolean isFieldReadOnly() {
        return fieldReadOnly;
    }

    /**
     * Returns true if the field is required
     * 
     * @return the fieldRequired
     */
    public boolean isFieldRequired() {
        return fieldRequired;
    }

    /**
     * Returns true if the field is multivalued
     * 
     * @return
     */
    public boolean isFieldMultivalued() {
        return fieldMultivalued;
    }

    /**
     * Gets the controle type
     * 
     * @return
     */
    public ControlType getControlType() {
        return controlType;
    }

    /**
     * Add an object to the local include context. It makes the obj accessible
     * with "getIncludeObject" method
     * 
     * @param key
     * @param obj
     */
    public void includeLocalObject(String key, Object obj) {
        // The context map is created on first use and stored on the request, so later calls and
        // getIncludeObject share it. Putting a key again overwrites the earlier value.
        @SuppressWarnings("unchecked")
        Map<String, Object> context = (Map<String, Object>) getRequest().getAttribute("INCLUDE_CONTEXT");
        if (context == null) {
            context = new HashMap<>();
            getRequest().setAttribute("INCLUDE_CONTEXT", context);
        }
        context.put(key, obj);
    }

    /**
     * Gets the label from, in this order:
     * <ol>
     * <li>the data object</li>
     * <li>the user's preferred language</li>
     * <li>an object or its string value</li>
     * <li>a label</li>
     * </ol>
     * 
     * @param obj
     *            can be a resource key/label or a data id
     * @param default_label
     *            a default label
     * @return the label to be writted if successfull or null
     */
    public String resolveLabel(Object obj, String default_label) {
        return resolveLabel(obj, default_label, false);
    }

    /**
     * Gets the label from, in this order:
     * <ol>
     * <li>the data object</li>
     * <li>some data objects (check if multiValued is true)</li>
     * <li>the user's preferred language</li>
     * <li>an object or its string value</li>
     * <li>a label</li>
     * </ol>
     * 
     * @param obj
     *            can be a resource key/label or a data id
     * @param default_label
     *            a default label
     * @param multiValued
     *            if you want a list and not only one value
     * @return the label to be writted if successfull or null
     */
    public String resolveLabel(Object obj, String default_label, boolean multiValued) {
        String label = default_label;
        // The list branch runs only with no default label. The resolved value is split on ", ",
        // each part is resolved as a single label, and the parts are joined back with ", ". That
        // joined text becomes the default handed to ControlUtils. If the split yields null, the
        // default stays null.
        if (multiValued && default_label == null) {
            String[] labelKeys = Util.split(resolveValue(obj), ", ");

            if (labelKeys != null) {
                List<String> resolvedLabels = new ArrayList<>();

                for (String key : labelKeys) {
                    resolvedLabels.add(resolveLabel(key, null));
                }

                label = Util.join(resolvedLabels, ", ", 3, "...");
            }
        }
        return ControlUtils.resolveLabel(obj, label, getUserLang());
    }

    /**
     * Gets the field value from, in this order:
     * <ol>
     * <li>object id (case of a reference)</li>
     * <li>fieldValue attribute (cf. Daldator Control tag)</li>
     * </ol>
     * 
     * @param obj
     * @return
     */
    public String resolveFieldValue(Object obj) {
        String value = resolveValue(obj);
        // An empty resolved value falls back to the include "fieldValue", with the empty value
        // itself as the default.
        return Util.notEmpty(value) ? value : getIncludeString("fieldValue", value);
    }

    /**
     * Resolve an object value
     * 
     * @param obj
     *            The value or the object
     * @return the resolved value
     */
    public String resolveValue(Object obj) {
        return ControlUtils.resolveValue(obj);
    }

    /**
     * Resolve object values
     * 
     * @param objects
     *            The value or the object
     * @return the resolved values
     */
    public String[] resolveValues(Object[] objects) {
        return ControlUtils.resolveValues(objects);
    }

    /**
     * Store a value associated to a key in the setting object of the current
     * control
     * 
     * @param key
     * @param value
     * @return
     */
    public <T> T addOption(String key, T value) {
        // The settings object comes from the include context and may be null; what happens then is
        // left to ControlUtils.
        ControlSettings settings = (ControlSettings) getIncludeObject("controlSettings", null);
        return ControlUtils.addOption(settings, key, value);
    }

    /**
     * Gets an option value into the setting object. If not found, it returns
     * the default value
     * 
     * @param key
     * @param default_value
     * @return
     */
    public <T> T getOption(String key, T default_value) {
        ControlSettings settings = (ControlSettings) getIncludeObject("controlSettings", null);
        return ControlUtils.getOption(settings, key, default_value);
    }

    /**
     * Utility method to format input attribute
     * 
     * @param pattern
     * @param args
     * @return
     */
    public String formatAttribute(String pattern, String... args) {
        String res = "";
        // With no args the pattern is never used and "" is returned. Only the args are localized
        // and HTML-attribute encoded; the pattern is inserted as is. String.format throws if the
        // pattern has more placeholders than args, and ignores extra args.
        if (!Util.isEmpty(args, true)) {
            List<String> attributes = new ArrayList<>();
            for (String arg : args) {
                String attributeValue = HttpUtil.encodeForHTMLAttribute(JcmsUtil.glp(getUserLang(), arg));
                attributes.add(attributeValue);
            }
            res = String.format(pattern, attributes.toArray());
        }
        return res;
    }

    /**
     * Utility method to format attributes
     * 
     * @param attributes
     * @return
     */
    public String formatDataAttributes(Map<String, Object> attributes) {
        StringBuilder sb = new StringBuilder();
        if (attributes != null) {
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                // Keys get a "data-" prefix unless they already start with it, and they are not
                // encoded. Values are encoded, and a null value becomes "". For example, {"id": 5,
                // "data-x": "a"} gives data-id='5' data-x='a', in the map's iteration order, with
                // single quotes.
                String attribute = entry.getKey();
                String attributeValue = HttpUtil.encodeForHTMLAttribute(Util.getString(entry.getValue(), ""));
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(attribute.startsWith("data-") ? "" : "data-").append(attribute)
                  .append("='").append(attributeValue).append("'");
            }
        }
        return sb.toString();
    }

    /**
     * Gets the tag body
     * 
     * @return
     */
    public String getIncludeBody() {
        // The body is "" when the include supplies none.
        return getIncludeString("INCLUDE_BODY", "");
    }

    /**
     * Access to @link {@link IncludeTag#getIncludeString(HttpServletRequest, String, String)} with local context
     */
    public String getIncludeString(String name, String defaultValue) {
        return IncludeTag.getIncludeString(getRequest(), name, defaultValue);
    }

    /**
     * Access to @link {@link IncludeTag#getIncludeObject(HttpServletRequest, String, Object)} with local context
     */
    public Object getIncludeObject(String name, Object defaultValue) {
        return IncludeTag.getIncludeObject(getRequest(), name, defaultValue);
    }

    /**
     * Access to @link {@link IncludeTag#setIncludeString(javax.servlet.ServletRequest, String, String)} with local context
     */
    public void setIncludeString(String name, String value) {
        IncludeTag.setIncludeString(getRequest(), name, value);
    }
}
