package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractTextSettings;

/**
 * Use the tagsettings stags which are used to add type safety to the settings tags
 */
public class TextFieldSettings extends AbstractTextSettings<TextFieldSettings> {

    /**
     * Marks these settings as a text field control; all other behaviour comes from the parent.
     */
    @Override
    public ControlType getType() {
        return ControlType.TEXTFIELD;
    }

    @Override
    protected TextFieldSettings getThis() {
        return this;
    }
}
