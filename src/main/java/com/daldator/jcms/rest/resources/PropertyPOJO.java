/*
 * Holds one property name and value for the property REST resources, with a sensitive flag raised
 * whenever PropertiesEditorHandler reports the name as not displayable. Jackson writes the three
 * annotated fields and omits sensitive while it is false; getXmlRepresentation writes the XML
 * form.
 */
package com.daldator.jcms.rest.resources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.daldator.jcms.handler.PropertiesEditorHandler;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

public class PropertyPOJO {

	@JsonProperty
	protected String property;
	
	@JsonProperty
	protected String value;
	
	@JsonProperty
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	protected boolean sensitive = false;
	
	public PropertyPOJO() {
		
	}
	
	/**
	 * For a non-displayable name the value is dropped here, so read views never carry it.
	 */
	protected PropertyPOJO(String prop, String value) {
		this.property = prop;
		this.value = value;
		if(! PropertiesEditorHandler.isDisplayableProperty(property)) {
			this.sensitive = true;
			this.value = null;
		}
	}

	protected String getProperty() {
		return property;
	}

	protected void setProperty(String property) {
		if(! PropertiesEditorHandler.isDisplayableProperty(property)) {
			this.sensitive = true;
		} 
		this.property = property;
	}

	/**
	 * Hides the value of a sensitive property even if setValue stored one.
	 */
	protected String getValue() {
		if (sensitive) {
			return null;
		}
		return value;
	}

	protected void setValue(String value) {
		this.value = value;
	}
	
	protected boolean isSensitive() {
		return sensitive;
	}

	protected void setSensitive(boolean sensitive) {
		this.sensitive = sensitive;
	}

	@JsonIgnore
	public String getXmlRepresentation() {
		StringBuilder sb = new StringBuilder("<property name='");
		sb.append(XmlUtil.normalize(property)).append("' ");
		// A sensitive entry becomes a self-closed element with no value and no trailing newline.
		// Otherwise the value is normalized, and a null or empty value gives an empty element,
		// e.g. <property name='x' ></property>.
		if (isSensitive()) {
			sb.append("sensitive='true' />");
		} else {
	    	sb.append(">")
			.append(Util.isEmpty(value)? "": XmlUtil.normalize(value))
			.append("</property>\n");
		}
		return sb.toString();
	}


}
