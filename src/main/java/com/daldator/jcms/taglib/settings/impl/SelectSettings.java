/*
 * Configures a select control as an enumerate setting that uses the select2 selector. `enumItems`
 * walks the given options once and fills three lists in step, so entry i of the values, labels and
 * data attributes all describe the same option. Options with an image also get their template
 * parameters, serialized as JSON, in their data attribute.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.taglib.settings.SelectorSettings;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Setting class for the select element. It's a {@link EnumerateSettings} with a select2 selector.
 */
public class SelectSettings extends EnumerateSettings {

    /**
     * Default constructor
     */
    public SelectSettings() {
        super();
        // Every instance starts with the select2 selector, so callers need not choose one.
        selectorType(SelectorSettings.SelectorType.SELECT2);
    }

    @Override
    protected SelectSettings getThis() {
        return this;
    }

    /**
     * Sets the provided options to the current widget.
     * 
     * @param options
     *            a collection of {@link SelectOption}.
     * @return the builder
     */
    public SelectSettings enumItems(Collection<SelectOption> options) {
        // The three lists must stay the same length, because index i in each one belongs to the
        // same option.
        List<String> values = new ArrayList<String>();
        List<String> labels = new ArrayList<String>();
        List<DataAttribute> dataAttributes = new ArrayList<DataAttribute>();

        for (SelectOption option : options) {
            values.add(option.getValue());
            labels.add(option.getLabel());
            // Each option gets an attribute, even one without an image, so the attribute list
            // stays aligned with values and labels.
            DataAttribute attribute = new DataAttribute();
            if (Util.notEmpty(option.getImage())) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("displayIcon", true);
                map.put("icon", option.getImage());
                if (Util.notEmpty(option.getImageCss())) {
                    map.put("iconCss", option.getImageCss());
                }
                // Additional params are read only when an image is present. They are put last, so
                // a key such as "icon" in them replaces the value set above.
                if (Util.notEmpty(option.getAdditionalParams())) {
                    map.putAll(option.getAdditionalParams());
                }

                String json = "";
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    json = mapper.writeValueAsString(map);
                    attribute.addData("daldator-template-params", json);
                } catch (IOException e) {
                    // If serialization fails, only a warning is logged; the option keeps an empty
                    // attribute and stays in the lists.
                    Logger.getLogger(SelectSettings.class).warn("Could not serialize the template params of the option '" + option.getValue() + "': " + e.getMessage(), e);
                }
            }
            dataAttributes.add(attribute);
        }

        enumValues(values);
        enumLabels(labels);
        enumDataAttribute(dataAttributes);

        return this;
    }

}
