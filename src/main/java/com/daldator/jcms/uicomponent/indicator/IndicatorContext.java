/*
 * Holds the logged member, language, locale, workspace, portlet and JSP context needed to build an
 * indicator. The display handler creates one and passes it to the manager and to each policy, so
 * that neither has to reach into the request itself.
 */
package com.daldator.jcms.uicomponent.indicator;

import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.workspace.Workspace;

import generated.PortletIndicator;

import java.util.Locale;

public class IndicatorContext {

   private Member             member;
   private String             userLang;
   private Locale             userLocale;
   private Workspace          workspace;
   private PortletIndicator   portletIndicator;
   private JcmsJspContext     jcmsContext;

   /**
    * Stores every reference exactly as given, with no checks, so any getter may return null.
    */
   public IndicatorContext(Member member, String userLang, Locale userLocale, Workspace workspace, PortletIndicator portletIndicator, JcmsJspContext jcmsContext) {
      super();
      this.member = member;
      this.userLang = userLang;
      this.userLocale = userLocale;
      this.workspace = workspace;
      this.portletIndicator = portletIndicator;
      this.jcmsContext = jcmsContext;
   }

   public String getUserLang() {
      return userLang;
   }

   public Locale getUserLocale() {
      return userLocale;
   }

   public Workspace getWorkspace() {
      return workspace;
   }

   public Member getMember() {
      return member;
   }

   public PortletIndicator getPortletIndicator() {
      return portletIndicator;
   }

   public JcmsJspContext getJcmsContext() {
      return jcmsContext;
   }

}
