package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.Channel;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractAreaSettings;
import com.daldator.jcms.tools.PackerUtils;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.wysiwyg.PluginConfiguration;
import com.daldator.jcms.wysiwyg.TinyMceSpellChecker;
import com.daldator.jcms.wysiwyg.WysiwygManager;
import com.daldator.jcms.wysiwyg.WysiwygUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jabsorb.JSONRPCBridge;

/**
 * <p>
 * Use the settings stag which are used to add type safety to the settings tags.
 * </p>
 */
public class WysiwygSettings extends AbstractAreaSettings<WysiwygSettings> {

    public static final String DEFAULT_CONFIGURATION_ID = "default";
    public static final String CONFIGURATION_ID = "configurationId";
    public static final String POPUP_EDITION = "popupEdition";
    public static final String WORKSPACE = "workspace";

    /**
     * Static and shared by every instance; entries stay until resetGlobalOptions is called.
     */
    private static final Map<String, Object> GLOBAL_OPTIONS = new HashMap<>();

    @Override
    public ControlType getType() {
        return ControlType.WYSIWYG;
    }

    @Override
    protected WysiwygSettings getThis() {
        return this;
    }

    @Override
    public void resolveOptions(TypeFieldEntry entry) {
        super.resolveOptions(entry);
        configurationId(entry.getWysiwygConfigurationId());
        // Fields not marked inline open in a popup; inline fields get no popup option.
        if (!entry.isWysiwygInline()) {
            popupEdition();
        }
    }

    /**
     * Overrides default wysiwyg configurationId
     * 
     * @param configurationId
     *            the id of the configuration to use
     */
    public WysiwygSettings configurationId(String configurationId) {
        addOption(CONFIGURATION_ID, configurationId);
        return getThis();
    }

    /**
     * Opens the wysiwyg in a popup
     */
    public WysiwygSettings popupEdition() {
        addOption(POPUP_EDITION, true);
        return getThis();
    }

    /**
     * Stores the workspace id string; the Workspace overload passes its id or null.
     */
    public WysiwygSettings workspace(String workspace) {
        addOption(WORKSPACE, workspace);
        return getThis();
    }

    public WysiwygSettings workspace(Workspace workspace) {
        return workspace(workspace != null ? workspace.getId() : null);
    }

    /**
     * Sets global options which will be used for all wysiwygs.
     * 
     * @param options
     *            all options to be set
     */
    public static void setGlobalOptions(Map<String, Object> options) {
        if (options != null) {
            // Merges into the existing options: keys already present are overwritten, others kept.
            // A null map is ignored.
            GLOBAL_OPTIONS.putAll(options);
        }
    }

    /**
     * Returns all global options.
     *
     * @return The set of global options
     */
    public static Map<String, Object> getGlobalOptions() {
        // Returns a copy, so changing the result leaves the global options untouched.
        return new HashMap<>(GLOBAL_OPTIONS);
    }

    /**
     * Resets all global options.
     */
    public static void resetGlobalOptions() {
        GLOBAL_OPTIONS.clear();
    }

    /**
     * <p>
     * Specify that the current editor is an inline instance.
     * </p>
     **/
    public WysiwygSettings inline() {
        // Set as a data attribute rather than an option.
        dataAttribute("inline", true);
        return getThis();
    }

    /**
     * Add all needed front-end dependencies for Wysiwygs using configuration
     * 
     * @param jcmsContext
     *            the current context
     * @param configurationId
     *            The wysiwyg configuration to use. Can be null.
     */
    public static void addFrontEndDependencies(JcmsJspContext jcmsContext, String configurationId) {
        Channel channel = Channel.getChannel();

        // Add loading circle script and css
        jcmsContext.addJavaScript("js/daldator/core/components/daldator-loading-circle.js");
        jcmsContext.addCSSHeader("css/daldator/core/components/loading/daldator-loading-circle.css");

        // Add tinymce main script
        String tinymcePath = channel.getProperty("wysiwyg.path");
        // Uses the minified tinymce build when the JS packer is enabled, the full source
        // otherwise.
        if (PackerUtils.isJsPackerEnabled()) {
            jcmsContext.addJavaScript(tinymcePath + "/tinymce.full.min.js");
        } else {
            jcmsContext.addJavaScript(tinymcePath + "/tinymce.full.js");
        }

        // Add jquery wrapper
        jcmsContext.addJavaScript(tinymcePath + "/jquery.tinymce.min.js");

        // Add tinymce matched language file if not in english
        if (!"en".equals(jcmsContext.getUserLang())) {
            // English needs no language file; for other languages the file is added only if it
            // exists on disk.
            String tinymceLangPath = tinymcePath + "/langs/" + WysiwygUtils.getWysiwygMatchedLanguage(jcmsContext.getUserLang()) + ".js";
            if (new File(channel.getRealPath(tinymceLangPath)).exists()) {
                jcmsContext.addJavaScript(tinymceLangPath);
            }
        }

        // Add all plugins
        PluginConfiguration[] plugins = WysiwygManager.getInstance().getPluginConfigurations(configurationId);
        if (plugins != null) {
            for (PluginConfiguration plugin : plugins) {
                jcmsContext.addJavaScript(plugin.getPath());
                // A plugin's language script is optional; its CSS is always added.
                if (plugin.getLanguagePath(jcmsContext.getUserLang()) != null) {
                    jcmsContext.addJavaScript(plugin.getLanguagePath(jcmsContext.getUserLang()));
                }
                jcmsContext.addCSSHeader(plugin.getCss());
            }
        }

        // Add jcms wysiwyg matched language file if it exists
        String jcmsMatchedLangFile = "js/daldator/core/wysiwyg/langs/" + WysiwygUtils.getWysiwygMatchedLanguage(jcmsContext.getUserLang()) + ".js";
        if (new File(channel.getRealPath(jcmsMatchedLangFile)).exists()) {
            jcmsContext.addJavaScript(jcmsMatchedLangFile);
        }

        // Add jcms wysiwyg scripts
        jcmsContext.addJavaScript("js/daldator/core/wysiwyg/daldator-wysiwyg-utils.js");
        jcmsContext.addJavaScript("js/daldator/core/wysiwyg/daldator-wysiwyg-configurations.js");
        jcmsContext.addJavaScript("js/daldator/core/wysiwyg/daldator-wysiwyg.js");
        jcmsContext.addJavaScript("js/daldator/core/wysiwyg/daldator-wysiwyg-init.js");

        // Add jcms wysiwyg css
        jcmsContext.addCSSHeader("css/daldator/core/daldator-wysiwyg-editor.css");

        // Register Spellcheck API
        JSONRPCBridge jsonRpcBridge = jcmsContext.getJSONBridge();
        // Without a JSON-RPC bridge the spell checker is not registered, and an exception while
        // registering does not stop the page.
        if (jsonRpcBridge != null) {
            try {
                jsonRpcBridge.registerClass("TinyMceSpellChecker", TinyMceSpellChecker.class);
            } catch (Exception ignore) {
                // NOP
            }
        }
    }

}
