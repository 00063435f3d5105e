/*
 * Settings for a wiki area control. They add a wysiwyg configuration id that reads back as "light"
 * when unset, and a way to turn mentions off. `resolveOptions` copies the configuration id from
 * the field entry after the parent's own setup.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractAreaSettings;

/**
 * {@link BasicSettings} class for the wikiarea tags.
 */
public class WikiAreaSettings extends AbstractAreaSettings<WikiAreaSettings> {

    /**
     * Default id for the wysiwyg configuration
     */
    public static final String DEFAULT_WYSIWYG_CONFIG_ID = "light";

    public static final String MENTION = "mention";

    @Override
    public ControlType getType() {
        return ControlType.WIKIAREA;
    }

    @Override
    protected WikiAreaSettings getThis() {
        return this;
    }

    @Override
    public <V> V getOption(String name) {
        Object result = super.getOption(name);
        // A null result gets the default whether the option was never set or was stored as null,
        // for example from an entry with no configuration id.
        if ("configurationId".equals(name) && result == null) {
            result = DEFAULT_WYSIWYG_CONFIG_ID;
        }
        // The cast is unchecked, so a caller expecting another type than the stored value fails
        // with a ClassCastException at its own assignment.
        return (V) result;
    }

    /**
     * Initiate configuration with {@code entry}
     *
     * @param entry
     *            the {@link TypeFieldEntry#getWysiwygConfigurationId()}
     */
    @Override
    public void resolveOptions(TypeFieldEntry entry) {
        super.resolveOptions(entry);
        configurationId(entry.getWysiwygConfigurationId());
    }

    /**
     * @param configurationId
     *            the wysiwyg configuration to use
     */
    public WikiAreaSettings configurationId(String configurationId) {
        addOption("configurationId", configurationId);
        return getThis();
    }

    public WikiAreaSettings disableMention() {
        // Stores false under MENTION; there is no method here to set it back to true.
        addOption(MENTION, false);
        return getThis();
    }
}
