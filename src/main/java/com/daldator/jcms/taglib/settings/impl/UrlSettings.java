package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractTextSettings;

/**
 * Use the settings stag which are used to add type safety to the settings tags
 */
public class UrlSettings extends AbstractTextSettings<UrlSettings> {

    /**
     * Marks these settings as a URL control; all other behaviour comes from the parent.
     */
    @Override
    public ControlType getType() {
        return ControlType.URL;
    }

    @Override
    protected UrlSettings getThis() {
        return this;
    }
}
