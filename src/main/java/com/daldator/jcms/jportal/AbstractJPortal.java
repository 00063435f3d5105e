package com.daldator.jcms.jportal;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.jportal.json.JPortalMapping;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.WizardContext;
import com.daldator.util.Util;

import generated.JPortal;

import java.util.Locale;
import java.util.Map;

/**
 * Portal element whose layout is a JSON structure string, read through
 * JPortalUtils.jsonToJPortalMapping.
 */
public abstract class AbstractJPortal extends PortalElement implements PortalInterface {

   public AbstractJPortal() {
   }

   public AbstractJPortal(final AbstractJPortal abstractJPortal) {
      super(abstractJPortal);
   }

   public abstract String getPageTitle(String locale);

   public abstract void setStructure(String value);

   public abstract String getStructure();

   /**
    * @see com.daldator.jcms.portlet.PortalElement#performBeforeWrite(int,
    *      com.daldator.jcms.Member, java.util.Map)
    */
   @Override
   protected void performBeforeWrite(final int op, final Member member, final Map context) {
      // Select the default template
      if (Util.isEmpty(getStructure()) && op == OP_CREATE) {
         // Two-step lookup: the property holds the name of another property, whose value is the
         // template. This runs only for op 0 with an empty structure, and before super so the
         // template is written too.
         final String jPortalJsonTemplate = channel.getProperty("jportal.template-default");
         setStructure(channel.getProperty(jPortalJsonTemplate));
      }

      super.performBeforeWrite(op, member, context);
   }

   /**
    * Method implementation of the duplication of abstractJPortal
    * <p>
    * @see com.daldator.jcms.portlet.PortalElement#duplicate(WizardContext, boolean)
    */
   @Override
   public PortalElement duplicate(final WizardContext context, final boolean shallow) {
      // The shallow argument is ignored. super always gets false, and duplicateJPortal runs once
      // with each flag value.
      final PortalElement copy = super.duplicate(context, false);

      final JPortalManager jportalManager = JPortalManager.getInstance();
      jportalManager.duplicateJPortal(this, context, false);
      jportalManager.duplicateJPortal(this, context, true);
      return copy;
   }

   /**
    * Members who may not edit custom JS/CSS are checked here. A structure with no ui, or no custom
    * code, goes directly to super.checkWrite.
    */
   @Override
   public ControllerStatus checkWrite(final int op, final Member member, final boolean checkIntegrity, final Map context) {
      final boolean canUpdateJS = JPortalManager.getInstance().canUpdateJPortalJavascriptAndCss(member);

      if (!canUpdateJS && Util.notEmpty(getStructure())) {
         final JPortalMapping jPortalMapping = JPortalUtils.jsonToJPortalMapping(getStructure());
         if (jPortalMapping.getUi() == null) {
            return super.checkWrite(op, member, checkIntegrity, context);
         }

         if (Util.isEmpty(jPortalMapping.getUi().getCustomJS())
               && Util.isEmpty(jPortalMapping.getUi().getCustomCss())) {
            return super.checkWrite(op, member, checkIntegrity, context);
         }

         // On a create, any custom code is forbidden. On an update, it is allowed only if
         // unchanged from the previous version.
         if (op == OP_CREATE) {
            if (Util.notEmpty(jPortalMapping.getUi().getCustomJS())
                  || Util.notEmpty(jPortalMapping.getUi().getCustomCss())) {
               return ControllerStatus.FORBIDDEN;
            }
         } else if (op == OP_UPDATE) {
            // Requires context "Data.previous" to hold a JPortal. A previous version with no ui
            // counts as changed.
            final JPortal previousJPortal = (JPortal) context.get("Data.previous");
            final JPortalMapping previousJPortalMapping = JPortalUtils.jsonToJPortalMapping(previousJPortal.getStructure());
            if (previousJPortalMapping.getUi() == null) {
               return ControllerStatus.FORBIDDEN;
            }

            if (!Util.isSameContent(previousJPortalMapping.getUi().getCustomJS(), jPortalMapping.getUi().getCustomJS())
                  || !Util.isSameContent(previousJPortalMapping.getUi().getCustomCss(),jPortalMapping.getUi().getCustomCss())) {
               return ControllerStatus.FORBIDDEN;
            }
         }
      }

      return super.checkWrite(op, member, checkIntegrity, context);
   }

   /**
    * During workspace deletion of a collaborative space, super's delete checks are bypassed.
    */
   @Override
   public ControllerStatus checkDelete(final Member member, final Map context) {
      if (Util.toBoolean(context.get("WorkspaceDeletion"), false) && getWorkspace() != null && getWorkspace().isCollaborativeSpace()) {
         return ControllerStatus.OK;
      }

      return super.checkDelete(member, context);
   }

   /**
    * For a collaborative space, this returns the URL of the workspace's first CollaborativeSpace
    * publication. If that class is absent, the default URL is used.
    */
   @Override
   public String getDisplayUrl(Locale lang) {
      if (getWorkspace() != null && getWorkspace().isCollaborativeSpace()) {
         try {
            final Class workspaceClass = Channel.getChannel().getClass("generated.CollaborativeSpace");
            Data workspaceLinkedTo = (Data) Util.getFirst(getWorkspace().getPublicationSet(workspaceClass));
            if (workspaceLinkedTo != null) {
               return workspaceLinkedTo.getDisplayUrl(lang);
            }

         } catch (final ClassNotFoundException e) {
            // ignored: falls back to the default display url
         }
      }

      return super.getDisplayUrl(lang);
   }

   @Override
   public boolean isTreeNode() {
      return true;
   }
}
