/*
 * Builds a timezone selector whose values and labels are both the Java time zone IDs in sorted
 * order. It is marked required and shown as a select.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.SelectorSettings;

import java.time.ZoneId;
import java.util.TreeSet;

/**
 * Settings for timezone widgets
 */
public class TimeZoneSettings extends SelectorSettings<TimeZoneSettings> {
    public TimeZoneSettings() {
        super();

        // The TreeSet sorts the IDs alphabetically. The same set serves as values and labels, so
        // every label equals its value.
        TreeSet<String> values = new TreeSet<String>(ZoneId.getAvailableZoneIds());
        enumValues(values);
        enumLabels(values);

        required();
        select();
    }

    @Override
    public ControlType getType() {
        return ControlType.TIMEZONE;
    }

    @Override
    protected TimeZoneSettings getThis() {
        return this;
    }
}
