/*
 * Handles the admin form for one plugin. It first checks access, then either takes an uploaded
 * plugin archive into the WEB-INF plugins folder, or shows the named plugin with warning or info
 * messages and runs at most one requested operation (package, deploy, update properties, refresh
 * signature or delete package). The setters record the operation flags and parameters. init then
 * loads the plugin by name and caches the cluster flags that the show* methods use to choose which
 * buttons the page offers. A successful operation stores a session message and redirects, while a
 * false return lets the page render with its request-level message.
 */
package com.daldator.jcms.plugin;

import com.daldator.io.IOUtil;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.upload.FileUploadOptions;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class DisplayPluginHandler extends JcmsFormHandler {
    public static final String REVISION = "$Revision: 136277 $";

    private static final Logger logger = Logger.getLogger(DisplayPluginHandler.class);

    /**
     * Every operation setter except setOpUpload sets op as well, and op gates the chain of
     * operations in processAction; an upload is handled before that gate.
     */
    protected boolean   op                    = false;
    protected boolean   opUpload              = false;
    protected boolean   opPackage             = false;
    protected boolean   opDeploy              = false;
    protected boolean   opRefreshSignature    = false;
    protected boolean   opUpdateProperties    = false;
    protected boolean   opDeletePackage       = false;
    protected boolean   source                = false;
    protected String    name                  = null;
    protected String    packageName           = null;
    protected Plugin    plugin                = null;
    protected String[]  propName              = null;
    protected String[]  propValue             = null;

    /**
     * These flags are captured once in init, so the show* methods reflect the state at init time,
     * not the state after an operation in the same request.
     */
    protected boolean isMainLeader, isJSyncEnabled, isPluginEnabled, isPluginSyncEnabled;

    protected PluginManager pluginMgr = PluginManager.getInstance();

    @Override
    protected void init() {
        super.init();

        // setName must run before init for the lookup to use the requested name.
        plugin = pluginMgr.getPlugin(name);

        isMainLeader       = channel.isMainLeader();
        isJSyncEnabled     = channel.isJSyncEnabled();
        isPluginSyncEnabled= pluginMgr.isPluginSyncEnabled();
        // A plugin that is not found counts as not enabled.
        isPluginEnabled    = plugin != null && plugin.isEnabled();
    }

    @Override
    public boolean processAction() throws IOException {
        // Access is checked first, so no upload or operation runs for a user without the
        // plugin-manager right.
        if (!checkAccess("admin/operation/plugin-mgr")) {
            sendForbidden();
            return true;
        }

        // Process upload
        if (validateUpload() && channel.isDataWriteEnabled() && performUpload()) {
            return true;
        }

        // No plugin to display: redirect to the plugin manager
        if (plugin ==  null) {
            sendRedirect();
            return true;
        }

        // The attribute is set before the write check, so the plugin can still be displayed when
        // the channel is read-only.
        request.setAttribute("plugin", plugin);

        // With data writes disabled, the page shows only this warning and no operation runs.
        if(!channel.isDataWriteEnabled()) {
            setWarningMsg(glp("channel.data-write.status"));
            return false;
        }

        // Display plugin warning
        String  warningText   = "";
        // Only the warned condition makes the whole list a warning. A plugin that is undeployed
        // and must restart, but is not warned, gets an info message with two list items.
        boolean isWarningMsg  = false;
        if (plugin.isWarned()) {
            isWarningMsg = true;
            warningText += "<li>" + glp("ui.adm.plugin.lbl.warn") + "</li>";
        }
        
        if (!plugin.isDeployed()) {
            warningText += "<li>" + glp("ui.adm.plugin.info.deployed") + "</li>";
        }

        if (plugin.mustRestart()) {
            warningText += "<li>" + glp("ui.adm.plugin.info.restart") + "</li>";
        }

        if (Util.notEmpty(warningText)) {
            String htmlMessage   = "<ul>" + warningText + "</ul>";
            
            if(isWarningMsg) {
                setWarningMsg(htmlMessage);
            } else {
                setInfoMsg(htmlMessage);
            }
        }

        if (!op) {
            return false;
        }

        // The validators are tried in a fixed order and only the first that passes runs. If both
        // package and deploy are requested, only package runs.
        if (validatePackage()) {
            return performPackage();
        }

        if (validateDeploy()) {
            return performDeploy();
        }

        if (validateUpdateProperties()) {
            return performUpdateProperties();
        }

        if (validateRefreshSignature()) {
            return performRefreshSignature();
        }

        if (validateDeletePackage()) {
            return performDeletePackage();
        }

        return false;
    }

    protected boolean validateUpload() {
        if(!opUpload) {
            return false;
        }

        return true;
    }

    protected boolean performUpload() {
        // Only the first file of the "archive" field is used, and it is not stored as a document.
        DocUploadInfo first = Util.getFirst(getUploadedFiles("archive", new FileUploadOptions().setFileDocument(false)));
        if (first == null || first.getFile() == null || !first.getFile().exists()) {
            sendRedirect();
            return true;
        }

        File pluginsDir = new File(channel.getWebInfPath("plugins/"));
        // The original name comes from the client and may contain segments such as ../, so the
        // canonical-path check below refuses any target that resolves outside the plugins folder.
        File file = new File(channel.getWebInfPath("plugins/"+ first.getOriginalFileName()));
        if (!isInDirectory(pluginsDir, file)) {
            logger.warn("Plugin archive name does not denote a file of the plugins folder: " + first.getOriginalFileName());
            sendRedirect();
            return true;
        }
        // The archive is moved into place before it is loaded, so an archive that fails to load is
        // still left in the plugins folder.
        IOUtil.moveFile(first.getFile(), file);

        plugin = pluginMgr.loadArchive(file);
        if (plugin != null) {
            // Updating plugin and name makes sendRedirect go to the new plugin's page.
            name        = plugin.getName();
            packageName = file.getName();
            pluginMgr.register(plugin);
        } else {
            logger.warn("Unable to load plugin archive. See logs for exceptions");
            return false;
        }

        sendRedirect();
        return true;
    }

    protected boolean validateDeletePackage() {
        if(!opDeletePackage) {
            return false;
        }

        // packageName is filled by setOpDeletePackage itself or by setPackage.
        if(Util.isEmpty(packageName)) {
            return false;
        }

        return true;
    }

    protected boolean performDeletePackage() {
        // On failure the method returns false without setting a message, and the page renders as
        // is.
        if (pluginMgr.performDeletePackage(packageName)) {
            setInfoMsgSession(glp("ui.adm.plugin.edit.del-package-info"));
            sendRedirect();
            return true;
        }
		return false;
	}

    protected boolean validatePackage() {
        if(!opPackage) {
            return false;
        }

        return true;
    }

    protected boolean performPackage() {
        // The source flag is passed through unchanged to the plugin's packaging.
        if (plugin.performPackage(source)) {
            setInfoMsgSession(glp("ui.adm.plugin.edit.package-info"));
            sendRedirect();
            return true;
        }
        setWarningMsg(glp("ui.adm.plugin.edit.package-error"));
        return false;
    }

    protected boolean validateRefreshSignature() {
        if(!opRefreshSignature) {
            return false;
        }

        return true;
    }

    protected boolean performRefreshSignature() {
        // Nothing here reports a failure, so this operation always redirects with the success
        // message.
        plugin.sign(true);
        setInfoMsgSession(glp("ui.adm.plugin.edit.refresh-info"));
        sendRedirect();
        return true;
    }

    protected boolean validateDeploy() {
        if(!opDeploy) {
            return false;
        }

        // checkPackageFile sets its own warning on failure. processAction then goes on to the
        // later validators instead of stopping.
        if(!checkPackageFile()) {
            return false;
        }

        return true;
    }

    protected boolean performDeploy() {
        if (pluginMgr.deployPlugin(plugin, packageName)) {
            setInfoMsgSession(glp("ui.adm.plugin.edit.deploy-info"));
            sendRedirect();
            return true;
        }
        setWarningMsg(glp("ui.adm.plugin.edit.deploy-error"));
        return false;
    }
    
    protected boolean checkPackageFile() {
        if(Util.isEmpty(packageName)) {
            setWarningMsg(glp("ui.adm.plugin.edit.deploy-missing"));
            return false;
        }

        File packageFile = new File(channel.getRealPath("WEB-INF/plugins/" + packageName));
        // The path must both resolve inside the plugins folder and exist. A packageName such as
        // "../web.xml" resolves outside the folder and is rejected with the same missing-package
        // warning.
        if(!isInDirectory(new File(channel.getRealPath("WEB-INF/plugins/")), packageFile) || !packageFile.exists()) {
            setWarningMsg(glp("ui.adm.plugin.edit.deploy-missing"));
            return false;
        }

        return true;
    }

    /**
     * Canonical paths resolve ".." and links. The trailing separator stops a sibling folder
     * sharing the prefix from matching: with dir /a/plugins, the file /a/plugins2/x.jar does not
     * start with "/a/plugins/". An IOException counts as outside.
     */
    private static boolean isInDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            logger.warn(e);
            return false;
        }
    }

    public boolean showEnablePlugin() {
        // Direct enable and disable are offered when JSync is off, this node is the main leader,
        // or plugin sync is off. Otherwise the request variants below apply.
        return !isPluginEnabled && (!isJSyncEnabled || isMainLeader || !isPluginSyncEnabled);
    }
    
    public boolean showDisablePlugin() {
        return isPluginEnabled && (!isJSyncEnabled || isMainLeader || !isPluginSyncEnabled);
    }
    
    public boolean showRequestPluginActivation() {
        // These read plugin directly and rely on processAction having redirected when it is null.
        // The request button shows only on a non-leader node with both syncs on, and only while no
        // request date is recorded.
        return !isPluginEnabled && isPluginSyncEnabled && isJSyncEnabled && !isMainLeader && plugin.getActivationRequestDate() == null;
    }
    
    public boolean showRequestPluginDeactivation() {
        return isPluginEnabled && isPluginSyncEnabled && isJSyncEnabled && !isMainLeader && plugin.getDeactivationRequestDate() == null;
    }
    
    public boolean showStartPlugin() {
        // Start and stop ignore the plugin-sync flag. With JSync on, only the main leader may use
        // them.
        return plugin.isStopped() && (!isJSyncEnabled || isMainLeader);
    }
    
    public boolean showStopPlugin() {
        return !plugin.isStopped() && (!isJSyncEnabled || isMainLeader);
    }
    
    protected boolean validateUpdateProperties() {
        if(!opUpdateProperties) {
            return false;
        }

        if(Util.isEmpty(propName)) {
            return false;        
        }

        return true;
    }

    protected boolean performUpdateProperties() {
        // Create JProperties object
        JProperties newProperties = new JProperties();
        // propValue is read by the same index as propName, so it needs at least as many entries.
        // Entries with an empty name are skipped: names ["a",""] and values ["1","2"] give only
        // a=1.
        for (int i=0; i<propName.length; i++) {
            if (!Util.isEmpty(propName[i])) {
                newProperties.setProperty(propName[i], propValue[i]);
            }
        }

        // update and save channel property file
        channel.updateAndSaveProperties(newProperties);

        setInfoMsgSession(glp("ui.adm.plugin.edit.property-saved"));
        sendRedirect();
        return true;
    }

    protected void sendRedirect() {
        try {
            // The manager page is the fallback when no plugin is known. A failed redirect is only
            // logged, and callers still return true.
            String url = "admin/pluginManager.jsp";
            if (plugin != null) {
                url = "admin/displayPlugin.jsp?name="+plugin.getName();
            }
            sendRedirect(url, true);
        } catch(Exception e) {
            logger.warn(e);
        }
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * When no name was given, such as after a failed lookup, the loaded plugin's name is used.
     */
    public String getName() {
        if (name != null) {
            return name;
        }

        if (plugin != null) {
            return plugin.getName();
        }

        return null;
    }

    public void setSource(boolean source) { this.source = source; }
    public boolean isSource() { return this.source; }

    /**
     * Each op setter ignores its argument and sets its flag to true, so passing the parameter at
     * all, even with false, requests the operation.
     */
    public void setOpUpload(boolean upload)               { opUpload             = true; }
    public void setOpPackage(boolean pkg)                 { opPackage            = true; op = true; }
    public void setOpDeploy(boolean deploy)               { opDeploy             = true; op = true; }
    /**
     * Deleting takes the package name from this same setter.
     */
    public void setOpDeletePackage(String packageName)    { this.packageName     = packageName; opDeletePackage = true; op = true; }
    public void setOpRefreshSignature(boolean refreshSignature) { opRefreshSignature = true; op = true; }
    public void setOpUpdateProperties(boolean updateProperties) { opUpdateProperties = true; op = true; }
    public void setPackage(String packageName) { this.packageName = packageName; }
    public void setPropName(String[] propName)            { this.propName = propName; }
    public void setPropValue(String[] propValue)          { this.propValue = propValue; }

}
