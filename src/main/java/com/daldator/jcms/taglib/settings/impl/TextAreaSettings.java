package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractAreaSettings;

/**
 * Use the tagsettings stags which are used to add type safety to the settings tags
 */
public class TextAreaSettings extends AbstractAreaSettings<TextAreaSettings> {

    /**
     * Marks these settings as a text area control; all other behaviour comes from the parent.
     */
    @Override
    public ControlType getType() {
        return ControlType.TEXTAREA;
    }

    @Override
    protected TextAreaSettings getThis() {
        return this;
    }
}
