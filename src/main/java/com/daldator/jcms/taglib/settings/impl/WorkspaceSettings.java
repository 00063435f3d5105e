/*
 * Configures the workspace chooser control, whose data class is Workspace and whose chooser name
 * is "workspace". An optional parent workspace id is added to the chooser query string. Both
 * setters store a String id, the Workspace one by taking its id, so `getChooserOption` can read
 * the option as a String.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.Data;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractDataSettings;
import com.daldator.jcms.taglib.settings.ControlUtils;
import com.daldator.jcms.workspace.Workspace;

import java.util.Map;

/**
 * Settings for the workspace control.
 */
public class WorkspaceSettings extends AbstractDataSettings<WorkspaceSettings> {
    public static final String WORKSPACE = "workspace";

    @Override
    public ControlType getType() {
        return ControlType.WORKSPACE;
    }

    @Override
    protected WorkspaceSettings getThis() {
        return this;
    }

    @Override
    public Class<? extends Data> getDataClass() {
        return Workspace.class;
    }

    @Override
    protected String getChooserName() {
        return "workspace";
    }

    @Override
    protected String getChooserOption(Map<String, String[]> params) {
        // Starts from the parent's chooser options and appends the parent workspace parameter only
        // when an id is set.
        StringBuilder chooserOption = new StringBuilder(super.getChooserOption(params));

        // Both setters here store a String or null under this key, which matches the inferred
        // String type.
        String workspace = getOption(WORKSPACE);
        if (workspace != null) {
            ControlUtils.appendQueryStringParam(chooserOption,
                                                Workspace.PARENT_WORKSPACE_PARAMNAME,
                                                workspace);
        }
        return chooserOption.toString();
    }

    @Override
    public WorkspaceSettings workspace(Workspace workspace) {
        // A null workspace stores null, so `getChooserOption` then adds no parent workspace
        // parameter.
        return workspace(workspace != null ? workspace.getId() : null);
    }

    /**
     * Sets the parent workspace passed to the chooser.
     * 
     * @param workspace
     *            the identifier of a workspace or {@code null}
     * @return this.
     */
    @Override
    public WorkspaceSettings workspace(String workspace) {
        addOption(WORKSPACE, workspace);
        return getThis();
    }
}
