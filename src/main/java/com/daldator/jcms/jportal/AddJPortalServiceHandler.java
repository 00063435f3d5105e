/*
 * Handles the simple-edition form that adds a service portlet to a workspace. processAction first
 * runs validateAddService. If that passes, performAddService activates the chosen application type
 * in the workspace and drives the delegated EditPortalElementHandler as a creation. It then
 * adjusts the new publication in model workspaces and records its id. Otherwise the usual form
 * processing runs. Subclasses supply the application choices and the abilities.
 */
package com.daldator.jcms.jportal;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.portlet.EditPortalElementHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AddJPortalServiceHandler extends JcmsFormHandler {

   private static final Logger LOG = Logger.getLogger(AddJPortalServiceHandler.class);

   /** ACL name to create a portlet in simple edition */
   public static final String CREATE_PORTLET_ACL  = "portal/jportal-canCreatePortletInSimpleEdition";

   /**
    * Must be set before processAction, otherwise validateAddService fails and the add path is
    * skipped.
    */
   private EditPortalElementHandler editPortletHandler;
   private String applicationClass;
   /**
    * Cached by getApplicationClassSimpleName. The path getters read this field directly, so that
    * method must run first for the paths to hold the class name.
    */
   private String applicationSimpleClass;
   private boolean activateOnJMobile;
   private boolean opAddService;
   private boolean opLoadPortletCreation;
   private String newPortletId;

   public abstract List<String> getApplicationEnumValues();

   public abstract List<String> getApplicationEnumLabels();

   /**
    * Only in a model workspace: the update instance gets behavior copy "false" and is saved as the
    * channel's default admin.
    */
   public void addService(final Publication pub) {
      if (workspace.isModel()) {
         PortalElement portletElem = (PortalElement) pub.getUpdateInstance();
         portletElem.setBehaviorCopy("false");
         portletElem.performUpdate(channel.getDefaultAdmin());
      }
   }

   public abstract String[] getAbilities();

   public void addFrontEndDependencies() {
      addJavaScript("js/lib/clamp/clamp.js");
      addJavaScript("js/daldator/core/daldator-truncate.js");
      addCSSHeader("css/daldator/core/components/loading/daldator-loading-circle.css");
      addJavaScript("js/daldator/core/components/daldator-loading-circle.js");
      addJavaScript("js/daldator/core/daldator-field-autocomplete.js");
      addCSSHeader("css/daldator/core/jportal/jportal-add-portlet-modal.css");
   }

   @Override
   public boolean processAction() throws IOException {
      // When the add path validates, its result is returned and super.processAction is not called.
      if (validateAddService()) {
         return performAddService();
      }

      return super.processAction();
   }

   public boolean displayJMobileOptions() {
      return PluginManager.getInstance().isPluginActive("SmartPhonePlugin");
   }

   /**
    * Returns false when validation fails or an IOException occurs. That exception is logged as a
    * warning and the member gets an error message.
    */
   private boolean performAddService() {
      try {
         // The application type is activated as the default admin, not the logged member, before
         // the portlet handler is configured.
         JPortalManager.getInstance().activateTypeInWorkspace(workspace, applicationClass,
               Channel.getChannel().getDefaultAdmin());

         editPortletHandler.setOpCreate("true");
         editPortletHandler.setAbilities(getAbilities());
         editPortletHandler.setNoRedirect(true);
         editPortletHandler.setWorkspace(workspace);
         // getPublication is read only after validate succeeds; on failure, false is returned and
         // no id is recorded.
         if (!editPortletHandler.validate()) {
            return false;
         }
         addService(editPortletHandler.getPublication());
         setNewPortletId(editPortletHandler.getPublication().getId());
      } catch (IOException e) {
         LOG.warn(e.getMessage(), e);
         setErrorMsg(glp("jportal.simple-edition.general-error.msg"));
         return false;
      }
      return true;
   }

   private boolean validateAddService() {
      // All four conditions must hold: the flag is set, a delegated handler exists, the member
      // administers the workspace, and the ACL check passes.
      return opAddService && editPortletHandler != null && loggedMember.isAdmin(workspace)
            && AccessControlManager.getInstance().checkAccessIfAclExists(loggedMember, CREATE_PORTLET_ACL, null);
   }

   public EnumerateSettings getApplicationSettings() {
      EnumerateSettings es = new EnumerateSettings();
      // A select whose values and labels come from the subclass, preselected with the current
      // applicationClass, named "applicationClass" and carrying an ajax-refresh data attribute.
      return es.select().enumValues(getApplicationEnumValues()).enumLabels(getApplicationEnumLabels())
            .dataAttribute("daldator-action", "ajax-refresh").value(applicationClass).css("no-focus")
            .name("applicationClass");
   }

   public String getPortletEditFormHandlerPath() {
      // Example: simple class name Menu gives "types/Menu/doMenuFormHandler.jsp"; the template
      // path below follows the same pattern with "doEdit".
      return "types/" + applicationSimpleClass + "/do" + applicationSimpleClass + "FormHandler.jsp";
   }

   public String getPortletEditTemplatePath() {
      return "types/" + applicationSimpleClass + "/doEdit" + applicationSimpleClass + ".jsp";
   }

   public EditPortalElementHandler getEditPortletHandler() {
      return editPortletHandler;
   }

   public void setEditPortletHandler(EditPortalElementHandler editPortletHandler) {
      this.editPortletHandler = editPortletHandler;
   }

   /**
    * Returns the cached name if present. Otherwise it returns null when no class is set, or when
    * Class.forName fails, which is logged at debug. Once cached, later changes to applicationClass
    * do not change the result.
    */
   public String getApplicationClassSimpleName() {
      try {
         if (applicationSimpleClass != null) {
            return applicationSimpleClass;
         }
         String applicationFullClass = getApplicationClass();
         if (applicationFullClass == null) {
            return null;
         }
         applicationSimpleClass = Class.forName(getApplicationClass()).getSimpleName();
         return applicationSimpleClass;
      } catch (ClassNotFoundException e) {
         LOG.debug(e.getMessage());
         return null;
      }
   }

   public String getApplicationClass() {
      return applicationClass;
   }

   /**
    * Holds a fully qualified class name, since it feeds Class.forName and activateTypeInWorkspace.
    */
   public void setApplicationClass(String applicationName) {
      this.applicationClass = applicationName;
   }

   public boolean isOpAddService() {
      return opAddService;
   }

   public void setOpAddService(boolean opAddService) {
      this.opAddService = opAddService;
   }

   public boolean isActivateOnJMobile() {
      return activateOnJMobile;
   }

   public void setActivateOnJMobile(boolean activateOnJMobile) {
      this.activateOnJMobile = activateOnJMobile;
   }

   public boolean isOpLoadPortletCreation() {
      return opLoadPortletCreation;
   }

   public void setOpLoadPortletCreation(boolean opLoadPortletCreation) {
      this.opLoadPortletCreation = opLoadPortletCreation;
   }

   public String getNewPortletId() {
      return newPortletId;
   }

   public void setNewPortletId(String newPortletId) {
      this.newPortletId = newPortletId;
   }
}
