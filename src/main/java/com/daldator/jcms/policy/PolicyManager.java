/*
 * Sends each policy filter to every specialised policy manager whose filter interface it
 * implements, and gathers those managers' filter registries into one map. addPolicyFilter and
 * removePolicyFilter are chains of separate instanceof tests rather than else-if branches. An
 * object that implements several filter interfaces is therefore registered with, or removed from,
 * each matching manager in turn. The filters themselves live in the per-domain manager singletons
 * reached through getInstance(), so this class keeps no filter state of its own. All three public
 * methods visit the same 29 managers in the same order, and the three lists must be changed
 * together.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.ChannelPolicyManager;
import com.daldator.jcms.MemberQueryFilter;
import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.TemplatePolicyManager;
import com.daldator.jcms.ajax.CtxMenuPolicyManager;
import com.daldator.jcms.alert.AlertPolicyFilter;
import com.daldator.jcms.alert.AlertPolicyManager;
import com.daldator.jcms.dataicon.DataIconPolicyManager;
import com.daldator.jcms.document.editor.DocumentEditorPolicyManager;
import com.daldator.jcms.jportal.JPortalPolicyManager;
import com.daldator.jcms.mail.MailPolicyManager;
import com.daldator.jcms.mashup.ExportPolicyManager;
import com.daldator.jcms.mashup.ImportPolicyManager;
import com.daldator.jcms.media.MediaTemplatePolicyManager;
import com.daldator.jcms.member.MemberPolicyManager;
import com.daldator.jcms.member.MemberQueryPolicyManager;
import com.daldator.jcms.plugin.PluginPolicyManager;
import com.daldator.jcms.portlet.PortalPolicyManager;
import com.daldator.jcms.publicationfollower.PublicationFollowerPolicyManager;
import com.daldator.jcms.search.LuceneSearchEnginePolicyManager;
import com.daldator.jcms.shortcut.ShortcutPolicyFilter;
import com.daldator.jcms.shortcut.ShortcutPolicyManager;
import com.daldator.jcms.thumbnail.ThumbnailPolicyManager;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemPolicyManager;
import com.daldator.jcms.unifiedinsert.UnifiedInsertPolicyManager;
import com.daldator.jcms.webdav.WebdavPolicyManager;
import com.daldator.jcms.wiki.WikiPolicyManager;
import com.daldator.jcms.workspace.WizardPolicyManager;
import com.daldator.jcms.wysiwyg.WysiwygPolicyManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PolicyManager {

  public static final String REVISION = "$Revision: 135288 $";

  private static final PolicyManager SINGLETON = new PolicyManager();
  
  // Make it final as this is a singleton
  private PolicyManager() {}

  /**
   * Registers pf with each manager whose filter type it implements. A null argument fails every
   * instanceof test and does nothing. An object matching none of the listed interfaces is also
   * accepted without effect and is registered nowhere. The managers are reached in the fixed order
   * below. If one manager's addPolicyFilter throws, the exception leaves this method and the later
   * managers never see the filter.
   */
  public static void addPolicyFilter(PolicyFilter pf) {
    // Every branch is tested independently, so a filter implementing both RightPolicyFilter and
    // WikiPolicyFilter takes this branch and the wiki branch further down.
    if (pf instanceof RightPolicyFilter) {
      RightPolicyManager.getInstance().addPolicyFilter((RightPolicyFilter) pf);   
    }
    if (pf instanceof ChannelPolicyFilter) {
      ChannelPolicyManager.getInstance().addPolicyFilter((ChannelPolicyFilter) pf);   
    }
    if (pf instanceof PortalPolicyFilter) {
      PortalPolicyManager.getInstance().addPolicyFilter((PortalPolicyFilter) pf);   
    }
    if (pf instanceof TemplatePolicyFilter) {
      TemplatePolicyManager.getInstance().addPolicyFilter((TemplatePolicyFilter) pf);   
    }
    if (pf instanceof WebdavPolicyFilter) {
      WebdavPolicyManager.getInstance().addPolicyFilter((WebdavPolicyFilter) pf);   
    }
    if (pf instanceof ThumbnailPolicyFilter) {
      ThumbnailPolicyManager.getInstance().addPolicyFilter((ThumbnailPolicyFilter) pf);   
    }
    if (pf instanceof LuceneSearchEnginePolicyFilter) {
      LuceneSearchEnginePolicyManager.getInstance().addPolicyFilter((LuceneSearchEnginePolicyFilter) pf);   
    }
    if (pf instanceof WikiPolicyFilter) {
      WikiPolicyManager.getInstance().addPolicyFilter((WikiPolicyFilter) pf);   
    }
    if (pf instanceof PluginPolicyFilter) {
      PluginPolicyManager.getInstance().addPolicyFilter((PluginPolicyFilter) pf);   
    }
    if (pf instanceof CtxMenuPolicyFilter) {
      CtxMenuPolicyManager.getInstance().addPolicyFilter((CtxMenuPolicyFilter) pf);   
    }
    if (pf instanceof WysiwygPolicyFilter) {
      WysiwygPolicyManager.getInstance().addPolicyFilter((WysiwygPolicyFilter) pf);   
    }
    if (pf instanceof ExportPolicyFilter) {
      ExportPolicyManager.getInstance().addPolicyFilter((ExportPolicyFilter) pf);   
    }
    if (pf instanceof ImportPolicyFilter) {
      ImportPolicyManager.getInstance().addPolicyFilter((ImportPolicyFilter) pf);   
    }
    if (pf instanceof WizardPolicyFilter) {
      WizardPolicyManager.getInstance().addPolicyFilter((WizardPolicyFilter) pf);   
    }
    if (pf instanceof MailPolicyFilter) {
      MailPolicyManager.getInstance().addPolicyFilter((MailPolicyFilter) pf);   
    }
    // The filter interface here is MemberQueryFilter from the top-level package, not a
    // ...PolicyFilter type. It is routed to MemberQueryPolicyManager just like the others.
    if (pf instanceof MemberQueryFilter) {
      MemberQueryPolicyManager.getInstance().addPolicyFilter((MemberQueryFilter) pf);   
    }
    if (pf instanceof MemberPolicyFilter) {
      MemberPolicyManager.getInstance().addPolicyFilter((MemberPolicyFilter) pf);   
    }
    if (pf instanceof PublicationFollowerPolicyFilter) {
      PublicationFollowerPolicyManager.getInstance().addPolicyFilter((PublicationFollowerPolicyFilter) pf);   
    }
    if (pf instanceof AlertPolicyFilter) {
      AlertPolicyManager.getInstance().addPolicyFilter((AlertPolicyFilter) pf);   
    }
    if (pf instanceof DataIconPolicyFilter) {
      DataIconPolicyManager.getInstance().addPolicyFilter((DataIconPolicyFilter) pf);
    }
    if (pf instanceof MediaTemplatePolicyFilter) {
      MediaTemplatePolicyManager.getInstance().addPolicyFilter((MediaTemplatePolicyFilter) pf);
    }
    // RemoteDocumentPolicyManager, StatPolicyManager and WidgetPolicyManager need no import
    // because they resolve from this package, like most of the filter interfaces tested here.
    if (pf instanceof RemoteDocumentPolicyFilter) {
      RemoteDocumentPolicyManager.getInstance().addPolicyFilter((RemoteDocumentPolicyFilter) pf);   
    }
    if (pf instanceof ShortcutPolicyFilter) {
      ShortcutPolicyManager.getInstance().addPolicyFilter((ShortcutPolicyFilter) pf);
    }
    if (pf instanceof UnifiedInsertPolicyFilter) {
      UnifiedInsertPolicyManager.getInstance().addPolicyFilter((UnifiedInsertPolicyFilter) pf);
    }
    if (pf instanceof DocumentEditorPolicyFilter) {
      DocumentEditorPolicyManager.getInstance().addPolicyFilter((DocumentEditorPolicyFilter) pf);   
    }
    if (pf instanceof JPortalPolicyFilter) {
      JPortalPolicyManager.getInstance().addPolicyFilter((JPortalPolicyFilter) pf);   
    }
    if (pf instanceof UILinkItemsPolicyFilter) {
      UILinkItemPolicyManager.getInstance().addPolicyFilter((UILinkItemsPolicyFilter) pf);
    }
    if (pf instanceof StatPolicyFilter) {
      StatPolicyManager.getInstance().addPolicyFilter((StatPolicyFilter) pf);
    }
    if (pf instanceof WidgetPolicyFilter) {
      // This is the last branch of the chain. A new filter type needs a branch here, a matching
      // branch in removePolicyFilter and a putAll in getPolicyFiltersMap. Without them, filters of
      // only that type are never reached.
      WidgetPolicyManager.getInstance().addPolicyFilter((WidgetPolicyFilter) pf);
    }
  }

  /**
   * Mirrors addPolicyFilter branch for branch, so a filter is taken out of exactly the managers
   * that the add call put it into. A null argument again matches nothing and changes nothing.
   */
  public static void removePolicyFilter(PolicyFilter pf) {
    // The branches are independent here as well. A multi-interface filter is removed from each
    // matching manager in the same order it was added. An exception from one manager stops the
    // removal from the rest.
    if (pf instanceof RightPolicyFilter) {
      RightPolicyManager.getInstance().removePolicyFilter((RightPolicyFilter) pf);   
    }
    if (pf instanceof ChannelPolicyFilter) {
      ChannelPolicyManager.getInstance().removePolicyFilter((ChannelPolicyFilter) pf);   
    }
    if (pf instanceof PortalPolicyFilter) {
      PortalPolicyManager.getInstance().removePolicyFilter((PortalPolicyFilter) pf);   
    }
    if (pf instanceof TemplatePolicyFilter) {
      TemplatePolicyManager.getInstance().removePolicyFilter((TemplatePolicyFilter) pf);   
    }
    if (pf instanceof WebdavPolicyFilter) {
      WebdavPolicyManager.getInstance().removePolicyFilter((WebdavPolicyFilter) pf);   
    }
    if (pf instanceof ThumbnailPolicyFilter) {
      ThumbnailPolicyManager.getInstance().removePolicyFilter((ThumbnailPolicyFilter) pf);   
    }
    if (pf instanceof LuceneSearchEnginePolicyFilter) {
      LuceneSearchEnginePolicyManager.getInstance().removePolicyFilter((LuceneSearchEnginePolicyFilter) pf);   
    }
    if (pf instanceof WikiPolicyFilter) {
      WikiPolicyManager.getInstance().removePolicyFilter((WikiPolicyFilter) pf);   
    }
    if (pf instanceof PluginPolicyFilter) {
      PluginPolicyManager.getInstance().removePolicyFilter((PluginPolicyFilter) pf);   
    }
    if (pf instanceof CtxMenuPolicyFilter) {
      CtxMenuPolicyManager.getInstance().removePolicyFilter((CtxMenuPolicyFilter) pf);   
    }
    if (pf instanceof WysiwygPolicyFilter) {
      WysiwygPolicyManager.getInstance().removePolicyFilter((WysiwygPolicyFilter) pf);   
    }
    if (pf instanceof ExportPolicyFilter) {
      ExportPolicyManager.getInstance().removePolicyFilter((ExportPolicyFilter) pf);   
    }
    if (pf instanceof ImportPolicyFilter) {
      ImportPolicyManager.getInstance().removePolicyFilter((ImportPolicyFilter) pf);   
    }
    if (pf instanceof WizardPolicyFilter) {
      WizardPolicyManager.getInstance().removePolicyFilter((WizardPolicyFilter) pf);   
    }
    if (pf instanceof MailPolicyFilter) {
      MailPolicyManager.getInstance().removePolicyFilter((MailPolicyFilter) pf);   
    }
    // Uses the same MemberQueryFilter type as the add chain, so add and remove stay symmetric for
    // member-query filters.
    if (pf instanceof MemberQueryFilter) {
      MemberQueryPolicyManager.getInstance().removePolicyFilter((MemberQueryFilter) pf);   
    }
    if (pf instanceof MemberPolicyFilter) {
      MemberPolicyManager.getInstance().removePolicyFilter((MemberPolicyFilter) pf);   
    }
    if (pf instanceof PublicationFollowerPolicyFilter) {
      PublicationFollowerPolicyManager.getInstance().removePolicyFilter((PublicationFollowerPolicyFilter) pf);   
    }
    if (pf instanceof AlertPolicyFilter) {
      AlertPolicyManager.getInstance().removePolicyFilter((AlertPolicyFilter) pf);   
    }
    if (pf instanceof DataIconPolicyFilter) {
      DataIconPolicyManager.getInstance().removePolicyFilter((DataIconPolicyFilter) pf);
    }
    if (pf instanceof MediaTemplatePolicyFilter) {
      MediaTemplatePolicyManager.getInstance().removePolicyFilter((MediaTemplatePolicyFilter) pf);
    }
    if (pf instanceof RemoteDocumentPolicyFilter) {
      RemoteDocumentPolicyManager.getInstance().removePolicyFilter((RemoteDocumentPolicyFilter) pf);   
    }
    if (pf instanceof ShortcutPolicyFilter) {
      ShortcutPolicyManager.getInstance().removePolicyFilter((ShortcutPolicyFilter) pf);
    }
    if (pf instanceof UnifiedInsertPolicyFilter) {
      UnifiedInsertPolicyManager.getInstance().removePolicyFilter((UnifiedInsertPolicyFilter) pf);
    }
    if (pf instanceof DocumentEditorPolicyFilter) {
      DocumentEditorPolicyManager.getInstance().removePolicyFilter((DocumentEditorPolicyFilter) pf);   
    }
    if (pf instanceof JPortalPolicyFilter) {
      JPortalPolicyManager.getInstance().removePolicyFilter((JPortalPolicyFilter) pf);   
    }
    if (pf instanceof UILinkItemsPolicyFilter) {
      UILinkItemPolicyManager.getInstance().removePolicyFilter((UILinkItemsPolicyFilter) pf);
    }
    if (pf instanceof StatPolicyFilter) {
      StatPolicyManager.getInstance().removePolicyFilter((StatPolicyFilter) pf);
    }
    if (pf instanceof WidgetPolicyFilter) {
      // The chain ends with the same manager as the add chain. Keep both chains in the same order
      // when extending them.
      WidgetPolicyManager.getInstance().removePolicyFilter((WidgetPolicyFilter) pf);
    }
  }

  /**
   * Builds a new map on every call from each manager's own getPolicyFiltersMap. Adding or removing
   * keys in the returned map does not change what the managers hold.
   */
  public static Map<String, Set<? extends PolicyFilter>> getPolicyFiltersMap() {
    // A LinkedHashMap keeps keys in the order the managers are merged below, so iteration follows
    // the manager order. For example, the right manager's entries come before the channel
    // manager's.
    Map<String, Set<? extends PolicyFilter>> ret = new LinkedHashMap<String, Set<? extends PolicyFilter>>();
    // putAll replaces the value of a key that is already present. A key returned by more than one
    // manager ends up with the value from the last manager that supplies it.
    ret.putAll(RightPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(ChannelPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(PortalPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(TemplatePolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(WebdavPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(ThumbnailPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(LuceneSearchEnginePolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(WikiPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(PluginPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(CtxMenuPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(WysiwygPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(ExportPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(ImportPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(WizardPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(MailPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(MemberQueryPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(MemberPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(PublicationFollowerPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(AlertPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(DataIconPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(MediaTemplatePolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(RemoteDocumentPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(ShortcutPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(UnifiedInsertPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(DocumentEditorPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(JPortalPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(UILinkItemPolicyManager.getInstance().getPolicyFiltersMap());
    ret.putAll(StatPolicyManager.getInstance().getPolicyFiltersMap());
    // If this manager returns a key already added by an earlier manager, for example the right
    // manager at the top, the map keeps that key at its first position but now holds this
    // manager's set. A LinkedHashMap does not reorder a key when it is put again.
    ret.putAll(WidgetPolicyManager.getInstance().getPolicyFiltersMap());
    return ret;
  }
}
