/*
 * Backs the administration form for the channel's site-wide properties. For each form field, a
 * submitted value is copied into a JProperties batch under its property key. A field the request
 * lacks is filled from the channel's stored value, so the form can show it. processAction runs one
 * request: it checks access, runs processProperties, and only when opUpdate is set runs
 * validateValues, then saves the batch with channel.updateAndSaveProperties and redirects with a
 * saved message. Password fields go through processPasswordField, which stores new values
 * concealed and leaves asterisk masks in the fields. Some setters raise restartNeeded or
 * invalidateJsCache, so setters must run before processAction reads those flags.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.quota.QuotaManager;
import com.daldator.util.JProperties;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The fields hold the state of one submission. The many String fields start empty, setters fill
 * them from the request, and processProperties completes them. restartNeeded and invalidateJsCache
 * are only ever set to true in this class. The getters therefore report submitted values after an
 * update and stored channel values on a plain display.
 */
public class PropertiesHandler extends JcmsFormHandler {

  public static final String REVISION  = "$Revision: 136059 $";

  /**
   * Used only in processAction, to log an IllegalStateException from a failed save at info level
   * together with its stack trace.
   */
  private static Logger      logger    = Logger.getLogger(PropertiesHandler.class);

  /**
   * Set when the form is submitted for an update.
   */
  protected boolean          opUpdate;

  /**
   * Turned on by checkRestart when a database or Hibernate cache setter sees a value that differs
   * from the stored one. Nothing in this class sets it back to false. processAction reads it after
   * a successful save to choose the restart warning over the plain saved message.
   */
  private boolean            restartNeeded        = false;
  /**
   * Set to true only by setEmoji_use_cdn, when the submitted value differs from the stored one.
   * After a successful save, processAction then removes the js_properties entry from the channel
   * cache manager.
   */
  private boolean            invalidateJsCache    = false;

  /**
   * Core properties of the main plugin, fetched once in the constructor. isDisabled reports a key
   * as disabled when it appears here. A null value means isDisabled answers false for every key.
   */
  private LangProperties     mainPluginCoreProperties;

  /**
   * From here on, each String field is named after its form field. That same name is passed to
   * isFieldMissing, and processProperties maps the field to one channel property key. Keys often
   * differ from field names, so renaming one side means updating the field, the isFieldMissing
   * string and the key together. The empty initial values are what an update saves for groups that
   * are written without a presence check.
   */
  protected String           channel_name                            = "";
  protected String           channel_url                             = "";
  protected String           channel_description                     = "";
  protected String           channel_keywords                        = "";

  protected String           channel_is_authentication_required      = "";
  protected String           channel_sign_up                         = "";
  protected String           channel_sign_up_valid                   = "";
  protected String           channel_sign_up_charter                 = "";
  protected String           channel_sign_up_create_dbmember         = "";
  protected String           channel_sign_form                       = "";
  protected String           channel_default_email                   = "";
  protected String           bug_report_email                        = "";
  protected String           cache_mgr_enabled                       = "";
  protected String           cache_mgr_max_servers_cache_nbr         = "";

  protected String           notification_enabled                    = "";

  protected String           channel_default_lang                    = "";
  protected String           channel_default_country                 = "";
  protected String           channel_default_timezone                = "";
  protected String           channel_languages                       = "";

  protected String           channel_devadmin                        = "";
  protected String           channel_devadmin_enabled                = "";
  /**
   * channel_admin_ip and channel_workspaces_ip, together with channel_webdav_ipfilter,
   * exportMgr_ipfilter, both REST ip filters and jsync_ip, all go through validateRegexp in
   * validateValues. If any one of them fails, the whole submission is refused before saving.
   */
  protected String           channel_admin_ip                        = "";
  protected String           channel_workspaces_ip                   = "";
  protected String           channel_case_sensitive                  = "";
  protected String           channel_accent_sensitive                = "";
  /**
   * The reverse-proxy block has one switch and two parallel configurations, conf1 and conf2. Each
   * is saved as four keys under channel.reverse-proxy.confN: ip-addresses, context-path, base-url
   * and ssl-base-url.
   */
  protected String           channel_proxy_enabled                   = "";
  protected String           channel_proxy_conf1_addrs               = "";
  protected String           channel_proxy_conf1_ctxt                = "";
  protected String           channel_proxy_conf1_baseurl             = "";
  protected String           channel_proxy_conf1_sslbaseurl          = "";
  protected String           channel_proxy_conf2_addrs               = "";
  protected String           channel_proxy_conf2_ctxt                = "";
  protected String           channel_proxy_conf2_baseurl             = "";
  protected String           channel_proxy_conf2_sslbaseurl          = "";

  // JSYNC
  protected String           jsync_enabled                           = "";
  
  /**
   * When jsync_enabled reads true through Util.toBoolean, this must be non-empty, or
   * validateValues stops with the no-replica-url warning.
   */
  protected String           jsync_replica_url                       = "";
  protected String           jsync_leader_url                        = "";

  protected String           jsync_startup_join                      = "";

  protected String           jsync_can_be_joined                     = "";
  protected String           jsync_can_leader_join                   = "";
  protected String           jsync_update_mode                       = "";
  protected String           jsync_stab_delay                        = "";
  protected String           jsync_ip                                = "";
  protected String           jsync_explicit_replica_list             = "";
  protected String           jsync_replica_startup_join              = "";
  /**
   * Also required when jsync_enabled reads true. An empty value makes validateValues stop with the
   * no-shared-secret warning before anything is saved.
   */
  protected String           jsync_shared_secret                     = "";

  // HTTP/HTTPS
  protected String           http_proxy_enabled                      = "";
  protected String           http_nonProxyHosts                      = "";
  protected String           http_proxyHost                          = "";
  /**
   * http.proxyPort is listed in integerPropertiesAndLabelsMap, so a submitted 8080 passes while
   * 80a stops the save. https.proxyPort is not listed there and is saved as submitted.
   */
  protected String           http_proxyPort                          = "";
  protected String           http_proxy_login                        = "";
  /**
   * After processProperties this field holds an asterisk mask, not the stored password. On display
   * its length is that of the revealed stored value; after an update it is that of the newly
   * submitted value.
   */
  protected String           http_proxy_password                     = "";
  protected String           https_proxyHost                         = "";
  protected String           https_proxyPort                         = "";
  protected String           https_proxy_login                       = "";
  protected String           https_proxy_password                    = "";

  // AUTH THROTTLE
  protected String           auth_throttle_enabled                   = "";
  /**
   * None of the four throttle values appears in integerPropertiesAndLabelsMap, so they are saved
   * as submitted text under the auth-throttle-auth-mgr keys.
   */
  protected String           auth_throttle_range                     = "";
  protected String           auth_throttle_threshold                 = "";
  protected String           auth_throttle_throttling_duration       = "";

  // SSL
  protected String           channel_ssl_enabled                     = "";
  /**
   * channel.ssl.port is in integerPropertiesAndLabelsMap. An update carrying a non-numeric port
   * fails validateIntValues before anything is saved.
   */
  protected String           channel_ssl_port                        = "";
  /**
   * Client certificate settings are saved under auth.certificate-authentication.enabled and
   * auth.certificate-authentication.user-regex, not under the channel.ssl prefix their field names
   * suggest.
   */
  protected String           channel_ssl_client_authentication_enabled    = "";
  protected String           channel_ssl_client_authentication_user_regex = "";
  
  protected String           channel_jwt_authentication_enabled      = "";

  // PKI
  protected String           channel_pki_authenticationTrustStore          = "";
  /**
   * The two PKI passwords hold asterisk masks after processProperties. processPasswordField
   * produces them using the same new-key-then-old-key read fallback as the paths above.
   */
  protected String           channel_pki_authenticationTrustStorePassword  = "";
  protected String           channel_pki_authenticationCRLDirPath          = "";
  protected String           channel_pki_privateKey                        = "";
  protected String           channel_pki_privateKeyPassword                = "";

  // Auth config
  protected String           authmgr_allow_admin_cookie              = "";
  protected String           authmgr_persistent_show_option          = "";
  protected String           authmgr_persistent_default_value        = "";

  // CMS
  protected String           channel_webdav_enabled                  = "";
  protected String           channel_webdav_ipfilter                 = "";
  protected String           display_navigate_root                   = "";
  protected String           display_favorite_ws_root                = "";
  protected String           major_update_default                    = "";
  protected String           store_backup_enabled                    = "";
  protected String           member_photo_upload                     = "";
  protected String           member_email_visible                    = "";
  protected String           member_status_visible                   = "";

  // Database
  private String             db_jcmsdb                               = "";
  private String             db_url                                  = "";
  private String             db_username                             = "";
  private String             db_password                             = "";
  private String             db_datasource                           = "";

  // Derby
  private String             derby_network_enabled                   = "false";
  private String             derby_listening_address                 = "";
  private String             derby_listening_port                    = "";
  private String             derby_password                          = "";

  //second level cache
  protected String           hibernate_cache_use_second_level_cache  = "";
  protected String           hibernate_cache_use_query_cache         = "";
  
  // Trash
  protected String           trash_autodelete_enabled                = "";
  protected String           trash_autodelete_delay                  = "";
  /**
   * Unlike their neighbours, the two trash type lists start as null until a setter or
   * processProperties assigns them. processProperties falls back to an empty string when the
   * stored key is missing.
   */
  protected String           trash_trashable_types;
  protected String           trash_untrashable_types;
  protected String           trash_finaldelete_enabled               = "";

  protected String           channel_default_workspace               = "";

  // LDAP (LdapAuthMgr)
  protected String           ldap_enabled                            = "";
  protected String           ldap_server_ssl                         = "";
  protected String           ldap_server_hostname                    = "";
  protected String           ldap_server_port                        = "";
  protected String           ldap_server_login                       = "";
  protected String           ldap_server_password                    = "";

  protected String           ldap_periodic_sync_enabled              = "";
  protected String           ldap_periodic_sync_schedule             = "";

  protected String           ldap_server_suffix                      = "";
  protected String           ldap_server_userfilter                  = "";
  protected String           ldap_server_userobjectclass             = "";
  protected String           ldap_synchronize_enable                 = "";
  protected String           ldap_synchronize_auth_enable            = "";
  protected String           ldap_synchronize_create_dbmbr           = "";
  protected String           ldap_mapping_login                      = "";
  protected String           ldap_mapping_name                       = "";
  protected String           ldap_mapping_firstName                  = "";
  protected String           ldap_mapping_salutation                 = "";
  protected String           ldap_mapping_organization               = "";
  protected String           ldap_mapping_department                 = "";
  protected String           ldap_mapping_manager                    = "";
  protected String           ldap_mapping_jobTitle                   = "";
  protected String           ldap_mapping_mail                       = "";
  protected String           ldap_mapping_phone                      = "";
  protected String           ldap_mapping_mobile                     = "";
  protected String           ldap_mapping_street                     = "";
  protected String           ldap_mapping_postalCode                 = "";
  protected String           ldap_mapping_poBox                      = "";
  protected String           ldap_mapping_region                     = "";
  protected String           ldap_mapping_locality                   = "";
  protected String           ldap_mapping_country                    = "";
  protected String           ldap_mapping_language                   = "";
  protected String           ldap_mapping_address                    = "";
  protected String           ldap_mapping_info                       = "";

  protected String           ldap_server_groupsuffix                 = "";
  protected String           ldap_server_groupfilter                 = "";
  protected String           ldap_server_groupobjectclass            = "";
  protected String           ldap_synchronizegroups_enable           = "";
  protected String           ldap_grpmapping_name                    = "";
  protected String           ldap_grpmapping_member                  = "";
  protected String           ldap_grpmapping_uuid                    = "";

  // MAIL
  protected String           mail_enabled                            = "";
  protected String           mail_smtp_host                          = "";
  protected String           mail_smtp_port                          = "";
  protected String           mail_smtp_login                         = "";
  protected String           mail_smtp_password                      = "";
  protected String           mail_send_with_site_email               = "";

  /**
   * mail_incoming_enabled is the only incoming-mail field with a non-empty fallback: it reads as
   * true when the channel stores no value.
   */
  protected String           mail_incoming_enabled                   = "";
  protected String           mail_incoming_label                     = "";
  protected String           mail_incoming_suffix                    = "";
  protected String           mail_incoming_archive                   = "";
  protected String           mail_incoming_archive_check             = "";

  protected String           mail_account_label_default              = "";
  protected String           mail_account_default_enabled            = "";
  protected String           mail_account_default_host               = "";
  protected String           mail_account_default_port               = "";
  protected String           mail_account_default_protocol           = "";
  protected String           mail_account_default_login              = "";
  protected String           mail_account_default_password           = "";
  protected String           mail_account_default_mbox               = "";
  protected String           mail_account_default_schedule           = "";
  /**
   * Despite their names, mail_account_default_author and mail_account_default_ws are stored under
   * mail.incoming.rule.default.author and mail.incoming.rule.default.ws. These sit next to the
   * mail.incoming.rule.default key used by mail_incoming_archive.
   */
  protected String           mail_account_default_author             = "";
  protected String           mail_account_default_ws                 = "";
  protected String           mail_account_default_expunge            = "";
  protected String           mail_account_default_ssl                = "";

  // Statistics
  protected String           vote_enabled                            = "";
  protected String           vote_anonymize                          = "";
  protected String           vote_anonymize_downvote                 = "";
  protected String           vote_default_value                      = "";
  protected String           vote_notification_vote_received         = "";

  protected String           readertracker_enabled                   = "";
  protected String           readertracker_anonymize_enabled         = "";
  protected String           readertracker_types                     = "";

  protected String           analytics_enable                        = "";
  protected String           analytics_resolvehost                   = "";

  protected String           channel_default_index                   = "";
  protected String           channel_default_portal                  = "";
  protected String           channel_default_printportal             = "";
  protected String           channel_app_portal                      = "";
  protected String           channel_topbar_navigation_portlet       = "";
  /**
   * Checked as an integer by validateIntValues, with errors reported under the label key
   * ui.adm.prop.adv.lock.
   */
  protected String           channel_lock_timeout                    = "";

  /**
   * Must pass JcmsUtil.checkUrid on every update, even when the form does not send it and the
   * stored value is the one checked.
   */
  protected String           channel_urid                            = "";

  protected String           channel_default_group                   = "";
  /**
   * The member id here must resolve through channel.getMember to a member whose isAdmin is true.
   * Otherwise validateValues refuses the whole save.
   */
  protected String           channel_default_admin                   = "";
  protected String           channel_default_author                  = "";

  protected String           channel_organization_root_group         = "";

  /**
   * Integer-checked on update and reported with the label key ui.adm.grp-list.lbl.max-age.
   */
  protected String           cookie_max_age                          = "";

  protected String           channel_default_show_adminicon          = "";

  protected String           channel_gzip_filter_enabled             = "";

  protected String           channel_jspacker_enabled                = "";
  protected String           channel_jspacker_compressor_enabled     = "";
  protected String           channel_csspacker_enabled               = "";
  protected String           channel_csspacker_compressor_enabled    = "";
  protected String           channel_packer_cache_expiration         = "";
  protected String           channel_packer_version                  = "";

  protected String           csp_enabled                             = "";
  protected String           csp_header                              = "";
  protected String           csp_report_only_header                  = "";

  protected String           channel_dev_tools_enabled               = "";
  protected String           channel_dev_mode_enabled                = "";

  protected String           tag_thumbnail_thumbshot_url             = "";
  
  /**
   * Its setter compares each new value with the stored one and sets invalidateJsCache on any
   * difference.
   */
  protected String           emoji_use_cdn             = "";
  
  // Audience Rights Mgr
  protected String           audience_rights_enabled                 = "";
  /**
   * Unlike the other fields, this is an array. An update joins it with single spaces into one
   * property. A display splits the stored text with Util.split using the separator ", ".
   */
  protected String[]         audience_rights_axes;

  // JX RSS settings
  protected String           jx_rss_enabled                          = "";

  // FileProcessor settings
  protected String           fileprocessor_enabled                   = "";

  // Mbr Pref settings
  protected String           channel_mbrpref_cache_enabled           = "";
  protected String           channel_mbrpref_cache_maxEntries        = "";

  // SystemSearchRequest
  protected String           query_search_roots                      = "";
  protected String           query_refine_roots                      = "";
  protected String           query_adv_refine_roots                  = "";

  protected String           channel_tag_root                        = "";

  // Search Sort option
  protected String           query_sort_fo                           = "";
  protected String           query_sort_bo                           = "";
  protected String           query_sort_mbr_fo                       = "";
  protected String           query_sort_mbr_topbar                   = "";

  // Search types
  protected String           type                                    = "";
  /**
   * Space-separated class names. On display this is the stored query.default.types-off. On update
   * it is rebuilt from request checkboxes and starts with a single space.
   */
  protected String           typeOff                                 = "";
  protected String           typeOn                                  = "";
  /**
   * Built like typeOff but from the searchtypes_ checkboxes as well. It always contains every
   * class in typeOff, plus searchable types whose facet box was left unchecked.
   */
  protected String           facetOff                                = "";

  // Search facets
  protected String           query_facets_text_cat                   = "";
  protected String           query_facets_text_file                  = "";
  protected String           query_facets_categories                 = "";

  protected String           query_facets_tags                       = "";
  protected String           query_facets_types                      = "";
  protected String           query_facets_ugcs                       = "";
  protected String           query_facets_docs                       = "";
  protected String           query_facets_date                       = "";
  protected String           query_facets_lang                       = "";
  protected String           query_facets_author                     = "";
  protected String           query_facets_pstatus                    = "";

  // Import mgr configuration
  protected String           importMgr_enabled                       = "";
  protected String           importMgr_importAuthor                  = "";
  protected String           importMgr_importWorkspace               = "";
  protected String           importMgr_importRoot                    = "";

  // Export mgr configuration
  protected String           exportMgr_enabled                       = "";
  protected String           exportMgr_ipfilter                      = "";

  // REST configuration
  protected String           rest_enabled                            = "";
  protected String           rest_readaccess_enabled                 = "";
  protected String           rest_readaccess_ipfilter                = "";
  protected String           rest_writeaccess_enabled                = "";
  protected String           rest_writeaccess_ipfilter               = "";
  
  /**
   * Quota metadata
   */
  protected String           siteQuota                               = "";
  protected String           siteQuotaUnit                           = "";
  /**
   * Displayed as 80 when nothing is stored. validatePercentValues accepts only whole numbers from
   * 1 to 100, both for this field and for defaultWorkspaceAlertThreshold.
   */
  protected String           siteAlertThreshold                      = "";
  protected String           defaultWorkspaceQuota                   = "";
  protected String           defaultWorkspaceQuotaUnit               = "";
  protected String           defaultWorkspaceAlertThreshold          = "";
  protected String           channel_quota_management_enabled        = "";
  /**
   * Falls back to true on display when the channel has no stored value.
   */
  protected String           reject_upload_over_quota                = "";

  // Accessibility
  protected String           avoidance_links_enabled                    = "";
  protected String           avoidance_contextual_links_enabled         = "";
  protected String           avoidance_links                            = "";
  
  // Integer properties checked on update, with the label key of their field
  private static Map<String, String> integerPropertiesAndLabelsMap = new TreeMap<String, String>();
  static {
    // Being a TreeMap, the map is walked in key order by validateIntValues: channel.lock-timeout,
    // channel.ssl.port, cookie.max-age, http.proxyPort, ldap.server.port,
    // mail.account.default.port, mail.smtp.port, vote.default-value. So when several values are
    // bad, the first key in this order is the one reported.
    integerPropertiesAndLabelsMap.put("http.proxyPort", "ui.adm.prop.ch.f-proxy.port");
    integerPropertiesAndLabelsMap.put("channel.ssl.port", "ui.adm.prop.ch.ssl.port");
    integerPropertiesAndLabelsMap.put("ldap.server.port", "ui.adm.prop.ldap.port");
    integerPropertiesAndLabelsMap.put("mail.smtp.port", "ui.adm.prop.ch.smtp-port.h");
    integerPropertiesAndLabelsMap.put("mail.account.default.port", "ui.adm.mail-info.port");
    integerPropertiesAndLabelsMap.put("channel.lock-timeout", "ui.adm.prop.adv.lock");
    integerPropertiesAndLabelsMap.put("cookie.max-age", "ui.adm.grp-list.lbl.max-age");
    integerPropertiesAndLabelsMap.put("vote.default-value", "ui.adm.prop.vote_default_value");
  }
  
  /**
   * Reads the main plugin's core properties once per handler instance. Later plugin changes are
   * not seen by an instance that already exists.
   */
  public PropertiesHandler() {
    mainPluginCoreProperties = PluginManager.getPluginManager().getMainPluginCoreProperties();
  }

  /**
   * Handles one request and returns true when it has already answered it, with either the
   * forbidden response or the final redirect. It returns false when the form should be shown
   * again: on a plain display, on a validation failure, or when the save throws
   * IllegalStateException. The steps keep a fixed order because validation reads the fields that
   * processProperties completes.
   */
  @Override
  public boolean processAction() throws IOException {
    // Check current user access
    if (!checkAccess("admin/operation/properties")) {
      // Access to admin/operation/properties is required. Without it the request ends here and no
      // property is read or written.
      sendForbidden(request, response);
      return true;
    }

    // The batch collects only what this submission changes. channel.updateAndSaveProperties
    // receives it as a whole, so a key processProperties never sets is not part of the save.
    JProperties properties = new JProperties();

    // Runs on a display too: it fills every absent field from the channel so the getters have
    // values. The batch it builds in that case is simply dropped by the next check.
    processProperties(properties);
    
    // opUpdate is set only by setOpUpdate, whatever value the request passes to it.
    if (!opUpdate) {
      return false;
    }
    // Validation sees the completed fields, so a field the form did not send is checked against
    // its stored value. The first failing check leaves a warning and returns before any save.
    if (!validateValues(properties)) {
      return false;
    }

    String errorMessageAndDataKey = null;
    try {
      // Only IllegalStateException is caught around the save. Any other runtime exception from
      // updateAndSaveProperties propagates to the caller.
      channel.updateAndSaveProperties(properties);
    } catch (IllegalStateException e) {
      String msg = e.getMessage();
      // When the exception message is null or empty, the literal text IllegalStateException is
      // used in its place. This is then shown in the session warning and followed by an info
      // message pointing to the logs.
      errorMessageAndDataKey = Util.notEmpty(msg) ? msg : "IllegalStateException";
      setWarningMsgSession(glp("msg.edit.exception", errorMessageAndDataKey));
      setInfoMsgSession(glp("ui.com.admin.warn.seelogs"));
      logger.info("IllegalStateException arise while submitting properties", e);
      // Returning here skips forceUpdate, the cache removal, the saved message and the redirect,
      // so none of the after-save steps run for a failed save.
      return false;
    }

    request.setAttribute("userLang", I18nUtil.getLanguageKey(userLocale));
    request.setAttribute("userCountry", userLocale.getCountry());
    request.setAttribute("userLocale", userLocale);
    
    // Force refresh
    forceUpdate();

    // Runs only after a successful save, and only when setEmoji_use_cdn saw a changed value. The
    // entry removed is js_properties in the channel's cache manager.
    if (invalidateJsCache) {
    	channel.getCacheManager().removeEntry("js_properties");
    }
    
    // restartNeeded comes from checkRestart in the database and Hibernate cache setters. If any of
    // them saw a change, the saved-restart warning replaces the plain saved info message.
    if (restartNeeded) {
      setWarningMsgSession(glp("ui.adm.prop.saved-restart"));
    } else {
      setInfoMsgSession(glp("ui.adm.prop.saved"));
    }
    
    sendRedirect("admin/adminProperties.jsp", false);
    return true;
  }

  /**
   * <p>check if a property is disabled.</p>
   *
   * @return
   *  return true
   *    if mainPluginCoreProperties is not null and the property is
   *    present in mainPluginCoreProperties
   */
  public boolean isDisabled(String key) {
    // Only the presence of the key is tested; its value plays no part. processProperties does not
    // consult this method, which only answers callers.
    return mainPluginCoreProperties != null && mainPluginCoreProperties.containsKey(key);
  }

  /**
   * Walks every form field in a fixed order. A submitted value goes into the batch under its key;
   * when the field is missing from the request, the stored channel value is copied into the field.
   * Some groups ignore presence and use opUpdate instead, passwords go through
   * processPasswordField, and the type lists are rebuilt from request parameters. The one order
   * that matters is that db_jcmsdb is settled before the database keys that embed it.
   */
  private void processProperties(JProperties properties) {
    // Trace of the common pattern: if the form sends channel_name as My Site, the batch gets
    // channel.name=My Site. If the field is missing, channel_name becomes the stored channel.name,
    // or the empty default, and the batch gets nothing.
    if(!isFieldMissing("channel_name")) {
      properties.setProperty("channel.name", channel_name);
    } else {
      channel_name = channel.getProperty("channel.name", "");
    }
    
    if(!isFieldMissing("channel_url")) {
      properties.setProperty("channel.url", channel_url);
    } else {
      channel_url = channel.getProperty("channel.url", "");
    }
    
    if(!isFieldMissing("channel_description")) {
      properties.setProperty("channel.description", channel_description);
    } else {
      channel_description = channel.getProperty("channel.description", "");
    }
    
    if(!isFieldMissing("channel_keywords")) {
      properties.setProperty("channel.keywords", channel_keywords);
    } else {
      channel_keywords = channel.getProperty("channel.keywords", "");
    }
    
    if(!isFieldMissing("channel_is_authentication_required")) {
      properties.setProperty("channel.is-authentication-required", channel_is_authentication_required);
    } else {
      channel_is_authentication_required = channel.getProperty("channel.is-authentication-required", "");
    }
    
    if(!isFieldMissing("channel_sign_up")) {
      properties.setProperty("channel.sign-up", channel_sign_up);
    } else {
      channel_sign_up = channel.getProperty("channel.sign-up", "");
    }
    
    // Key and field names diverge in this area. channel_sign_up_valid is stored as
    // channel.sign-up-validation-required, channel_sign_up_charter as channel.charter, and
    // channel_sign_form as channel.sign.form.
    if(!isFieldMissing("channel_sign_up_valid")) {
      properties.setProperty("channel.sign-up-validation-required", channel_sign_up_valid);
    } else {
      channel_sign_up_valid = channel.getProperty("channel.sign-up-validation-required", "");
    }
    
    if(!isFieldMissing("channel_sign_up_charter")) {
      properties.setProperty("channel.charter", channel_sign_up_charter);
    } else {
      channel_sign_up_charter = channel.getProperty("channel.charter", "");
    }
    
    if(!isFieldMissing("channel_sign_up_create_dbmember")) {
      properties.setProperty("channel.sign-up-create-dbmember", channel_sign_up_create_dbmember);
    } else {
      channel_sign_up_create_dbmember = channel.getProperty("channel.sign-up-create-dbmember", "");
    }
    
    if(!isFieldMissing("channel_sign_form")) {
      properties.setProperty("channel.sign.form", channel_sign_form);
    } else {
      channel_sign_form = channel.getProperty("channel.sign.form", "");
    }
    
    if(!isFieldMissing("channel_default_email")) {
      properties.setProperty("channel.default-email", channel_default_email);
    } else {
      channel_default_email = channel.getProperty("channel.default-email", "");
    }
    
    if(!isFieldMissing("bug_report_email")) {
      properties.setProperty("bug-report.email", bug_report_email);
    } else {
      bug_report_email = channel.getProperty("bug-report.email", "");
    }
    
    if(!isFieldMissing("cache_mgr_enabled")) {
      properties.setProperty("cache-mgr.enabled", cache_mgr_enabled);
    } else {
      cache_mgr_enabled = channel.getProperty("cache-mgr.enabled", "");
    }
    
    if(!isFieldMissing("cache_mgr_max_servers_cache_nbr")) {
      properties.setProperty("cache-mgr.max-servers-cache-nbr", cache_mgr_max_servers_cache_nbr);
    } else {
      cache_mgr_max_servers_cache_nbr = channel.getProperty("cache-mgr.max-servers-cache-nbr", "");
    }
    
    if(!isFieldMissing("notification_enabled")) {
      properties.setProperty("notification.enabled", notification_enabled);
    } else {
      notification_enabled = channel.getProperty("notification.enabled", "");
    }
    
    if(!isFieldMissing("channel_default_lang")) {
      properties.setProperty("channel.default-lang", channel_default_lang);
    } else {
      channel_default_lang = channel.getProperty("channel.default-lang", "");
    }
    
    if(!isFieldMissing("channel_default_country")) {
      properties.setProperty("channel.default-country", channel_default_country);
    } else {
      channel_default_country = channel.getProperty("channel.default-country", "");
    }
    
    if(!isFieldMissing("channel_default_timezone")) {
      properties.setProperty("channel.default-timezone", channel_default_timezone);
    } else {
      channel_default_timezone = channel.getProperty("channel.default-timezone", "");
    }
    
    if(!isFieldMissing("channel_languages")) {
      properties.setProperty("channel.languages", channel_languages);
    } else {
      channel_languages = channel.getProperty("channel.languages", "");
    }
    
    if(!isFieldMissing("channel_devadmin_enabled")) {
      properties.setProperty("channel.devadmin.enabled", channel_devadmin_enabled);
    } else {
      channel_devadmin_enabled = channel.getProperty("channel.devadmin.enabled", "");
    }
    
    if(!isFieldMissing("channel_devadmin")) {
      properties.setProperty("channel.devadmin", channel_devadmin);
    } else {
      channel_devadmin = channel.getProperty("channel.devadmin", "");
    }
    
    if(!isFieldMissing("channel_admin_ip")) {
      properties.setProperty("channel.admin-ip", channel_admin_ip);
    } else {
      channel_admin_ip = channel.getProperty("channel.admin-ip", "");
    }
    
    if(!isFieldMissing("channel_workspaces_ip")) {
      properties.setProperty("channel.workspaces-ip", channel_workspaces_ip);
    } else {
      channel_workspaces_ip = channel.getProperty("channel.workspaces-ip", "");
    }
    
    // Login case and accent sensitivity are saved as channel.login-casesensitive and
    // channel.login-accentsensitive.
    if(!isFieldMissing("channel_case_sensitive")) {
      properties.setProperty("channel.login-casesensitive", channel_case_sensitive);
    } else {
      channel_case_sensitive = channel.getProperty("channel.login-casesensitive", "");
    }
    
    if(!isFieldMissing("channel_accent_sensitive")) {
      properties.setProperty("channel.login-accentsensitive", channel_accent_sensitive);
    } else {
      channel_accent_sensitive = channel.getProperty("channel.login-accentsensitive", "");
    }
    
    if(!isFieldMissing("channel_proxy_enabled")) {
      properties.setProperty("channel.reverse-proxy.enabled", channel_proxy_enabled);
    } else {
      channel_proxy_enabled = channel.getProperty("channel.reverse-proxy.enabled", "");
    }
    
    if(!isFieldMissing("channel_proxy_conf1_addrs")) {
      properties.setProperty("channel.reverse-proxy.conf1.ip-addresses", channel_proxy_conf1_addrs);
    } else {
      channel_proxy_conf1_addrs = channel.getProperty("channel.reverse-proxy.conf1.ip-addresses", "");
    }
    
    if(!isFieldMissing("channel_proxy_conf1_ctxt")) {
      properties.setProperty("channel.reverse-proxy.conf1.context-path", channel_proxy_conf1_ctxt);
    } else {
      channel_proxy_conf1_ctxt = channel.getProperty("channel.reverse-proxy.conf1.context-path", "");
    }
    
    if(!isFieldMissing("channel_proxy_conf1_baseurl")) {
      properties.setProperty("channel.reverse-proxy.conf1.base-url", channel_proxy_conf1_baseurl);
    } else {
      channel_proxy_conf1_baseurl = channel.getProperty("channel.reverse-proxy.conf1.base-url", "");
    }
    
    if(!isFieldMissing("channel_proxy_conf1_sslbaseurl")) {
      properties.setProperty("channel.reverse-proxy.conf1.ssl-base-url", channel_proxy_conf1_sslbaseurl);
    } else {
      channel_proxy_conf1_sslbaseurl = channel.getProperty("channel.reverse-proxy.conf1.ssl-base-url", "");
    }
    
    if(!isFieldMissing("channel_proxy_conf2_addrs")) {
      properties.setProperty("channel.reverse-proxy.conf2.ip-addresses", channel_proxy_conf2_addrs);
    } else {
      channel_proxy_conf2_addrs = channel.getProperty("channel.reverse-proxy.conf2.ip-addresses", "");
    }
    
    if(!isFieldMissing("channel_proxy_conf2_ctxt")) {
      properties.setProperty("channel.reverse-proxy.conf2.context-path", channel_proxy_conf2_ctxt);
    } else {
      channel_proxy_conf2_ctxt = channel.getProperty("channel.reverse-proxy.conf2.context-path", "");
    }
    
    if(!isFieldMissing("channel_proxy_conf2_baseurl")) {
      properties.setProperty("channel.reverse-proxy.conf2.base-url", channel_proxy_conf2_baseurl);
    } else {
      channel_proxy_conf2_baseurl = channel.getProperty("channel.reverse-proxy.conf2.base-url", "");
    }
    
    if(!isFieldMissing("channel_proxy_conf2_sslbaseurl")) {
      properties.setProperty("channel.reverse-proxy.conf2.ssl-base-url", channel_proxy_conf2_sslbaseurl);
    } else {
      channel_proxy_conf2_sslbaseurl = channel.getProperty("channel.reverse-proxy.conf2.ssl-base-url", "");
    }

    if(!isFieldMissing("http_proxy_enabled")) {
      properties.setProperty("http.proxy.enabled", http_proxy_enabled);
    } else {
      // The display default depends on another key. With no stored http.proxy.enabled but a
      // non-empty stored http.proxyHost, the field reads "true". With both absent it reads
      // "false".
      http_proxy_enabled = channel.getProperty("http.proxy.enabled", Boolean.toString(Util.notEmpty(channel.getProperty("http.proxyHost", ""))));
    }
    
    if(!isFieldMissing("http_nonProxyHosts")) {
      properties.setProperty("http.nonProxyHosts", http_nonProxyHosts);
    } else {
      http_nonProxyHosts = channel.getProperty("http.nonProxyHosts", "");
    }
    
    if(!isFieldMissing("http_proxyHost")) {
      properties.setProperty("http.proxyHost", http_proxyHost);
    } else {
      http_proxyHost = channel.getProperty("http.proxyHost", "");
    }
    
    if(!isFieldMissing("http_proxyPort")) {
      properties.setProperty("http.proxyPort", http_proxyPort);
    } else {
      http_proxyPort = channel.getProperty("http.proxyPort", "");
    }
    
    if(!isFieldMissing("http_proxy_login")) {
      properties.setProperty("http.proxy.login", http_proxy_login);
    } else {
      http_proxy_login = channel.getProperty("http.proxy.login", "");
    }
    
    // Unlike plain fields, the result is assigned back, so after this line the field holds a mask.
    // The real value reaches the batch, concealed, only when a new value that is not a mask was
    // submitted.
    http_proxy_password = processPasswordField("http_proxy_password", http_proxy_password, properties, "http.proxy.password");
    
    if(!isFieldMissing("https_proxyHost")) {
      properties.setProperty("https.proxyHost", https_proxyHost);
    } else {
      https_proxyHost = channel.getProperty("https.proxyHost", "");
    }
    
    if(!isFieldMissing("https_proxyPort")) {
      properties.setProperty("https.proxyPort", https_proxyPort);
    } else {
      https_proxyPort = channel.getProperty("https.proxyPort", "");
    }
    
    if(!isFieldMissing("https_proxy_login")) {
      properties.setProperty("https.proxy.login", https_proxy_login);
    } else {
      https_proxy_login = channel.getProperty("https.proxy.login", "");
    }
    
    https_proxy_password = processPasswordField("https_proxy_password", https_proxy_password, properties, "https.proxy.password");
    
    if(!isFieldMissing("auth_throttle_enabled")) {
      properties.setProperty("auth-throttle-auth-mgr.throttle-enabled", auth_throttle_enabled);
    } else {
      auth_throttle_enabled = channel.getProperty("auth-throttle-auth-mgr.throttle-enabled", "");
    }
    
    if(!isFieldMissing("auth_throttle_range")) {
      properties.setProperty("auth-throttle-auth-mgr.range-seconds", auth_throttle_range);
    } else {
      auth_throttle_range = channel.getProperty("auth-throttle-auth-mgr.range-seconds", "");
    }
    
    if(!isFieldMissing("auth_throttle_threshold")) {
      properties.setProperty("auth-throttle-auth-mgr.threshold", auth_throttle_threshold);
    } else {
      auth_throttle_threshold = channel.getProperty("auth-throttle-auth-mgr.threshold", "");
    }
    
    if(!isFieldMissing("auth_throttle_throttling_duration")) {
      properties.setProperty("auth-throttle-auth-mgr.throttling-duration-seconds", auth_throttle_throttling_duration);
    } else {
      auth_throttle_throttling_duration = channel.getProperty("auth-throttle-auth-mgr.throttling-duration-seconds", "");
    }

    
    if(!isFieldMissing("channel_ssl_enabled")) {
      properties.setProperty("channel.ssl.enabled", channel_ssl_enabled);
    } else {
      channel_ssl_enabled = channel.getProperty("channel.ssl.enabled", "");
    }
    
    if(!isFieldMissing("channel_ssl_port")) {
      properties.setProperty("channel.ssl.port", channel_ssl_port);
    } else {
      channel_ssl_port = channel.getProperty("channel.ssl.port", "");
    }

    
    if(!isFieldMissing("channel_ssl_client_authentication_enabled")) {
      properties.setProperty("auth.certificate-authentication.enabled", channel_ssl_client_authentication_enabled);
    } else {
      channel_ssl_client_authentication_enabled = channel.getProperty("auth.certificate-authentication.enabled", "");
    }
    
    if(!isFieldMissing("channel_ssl_client_authentication_user_regex")) {
      properties.setProperty("auth.certificate-authentication.user-regex", channel_ssl_client_authentication_user_regex);
    } else {
      channel_ssl_client_authentication_user_regex = channel.getProperty("auth.certificate-authentication.user-regex", "");
    }

    if(!isFieldMissing("channel_jwt_authentication_enabled")) {
      properties.setProperty("auth.jwt-authentication.enabled", channel_jwt_authentication_enabled);
    } else {
      channel_jwt_authentication_enabled = channel.getProperty("auth.jwt-authentication.enabled", "");
    }
    
    if(!isFieldMissing("avoidance_links_enabled")) {
      properties.setProperty("a11y.avoidance-links.enabled", avoidance_links_enabled);
    } else {
      avoidance_links_enabled = channel.getProperty("a11y.avoidance-links.enabled", "");
    }
    
    if(!isFieldMissing("avoidance_contextual_links_enabled")) {
      properties.setProperty("a11y.avoidance-contextual-links.enabled", avoidance_contextual_links_enabled);
    } else {
      avoidance_contextual_links_enabled = channel.getProperty("a11y.avoidance-contextual-links.enabled", "");
    }
    
    if(!isFieldMissing("avoidance_links")) {
      properties.setProperty("a11y.avoidance-links", avoidance_links);
    } else {
      avoidance_links = channel.getProperty("a11y.avoidance-links", "");
    }
    
    
    // The null default distinguishes an absent new key from an empty one. An empty stored
    // auth.authentication-trustStore stays empty; only a missing key triggers the read of the old
    // camel-case key.
    if(!isFieldMissing("channel_pki_authenticationTrustStore")) {
      properties.setProperty("auth.authentication-trustStore", channel_pki_authenticationTrustStore);
    } else {
      // Try new property or fallback to old property
      channel_pki_authenticationTrustStore = channel.getProperty("auth.authentication-trustStore", null);
      if(channel_pki_authenticationTrustStore == null) {
        channel_pki_authenticationTrustStore = channel.getProperty("auth.authenticationTrustStore", "");
      }
    }
    
    // Passes the hyphenated key for writing and the camel-case key for the read fallback. A site
    // that has only the old key therefore still displays a mask of the right length.
    channel_pki_authenticationTrustStorePassword = processPasswordField("channel_pki_authenticationTrustStorePassword", channel_pki_authenticationTrustStorePassword, properties, "auth.authentication-trustStore-password", "auth.authenticationTrustStorePassword");
    
    if(!isFieldMissing("channel_pki_authenticationCRLDirPath")) {
      properties.setProperty("auth.authentication-crl-dir-path", channel_pki_authenticationCRLDirPath);
    } else {
      // Try new property or fallback to old property
      channel_pki_authenticationCRLDirPath = channel.getProperty("auth.authentication-crl-dir-path", null);
      if(channel_pki_authenticationCRLDirPath == null) {
        channel_pki_authenticationCRLDirPath = channel.getProperty("auth.authenticationCRLDirPath", "");
      }
    }

    
    if(!isFieldMissing("channel_pki_privateKey")) {
      properties.setProperty("auth.privateKey", channel_pki_privateKey);
    } else {
      channel_pki_privateKey = channel.getProperty("auth.privateKey", "");
    }
    
    channel_pki_privateKeyPassword = processPasswordField("channel_pki_privateKeyPassword", channel_pki_privateKeyPassword, properties, "auth.privateKey-password", "auth.privateKeyPassword");
   
    if(!isFieldMissing("authmgr_allow_admin_cookie")) {
      properties.setProperty("auth-mgr.allow-admin-cookie", authmgr_allow_admin_cookie);
    } else {
      authmgr_allow_admin_cookie = channel.getProperty("auth-mgr.allow-admin-cookie", "");
    }
    
    if(!isFieldMissing("authmgr_persistent_show_option")) {
      properties.setProperty("auth-mgr.persistent.show-option", authmgr_persistent_show_option);
    } else {
      authmgr_persistent_show_option = channel.getProperty("auth-mgr.persistent.show-option", "");
    }
    
    if(!isFieldMissing("authmgr_persistent_default_value")) {
      properties.setProperty("auth-mgr.persistent.default-value", authmgr_persistent_default_value);
    } else {
      authmgr_persistent_default_value = channel.getProperty("auth-mgr.persistent.default-value", "");
    }

    
    if(!isFieldMissing("channel_webdav_enabled")) {
      properties.setProperty("channel.webdav.enabled", channel_webdav_enabled);
    } else {
      channel_webdav_enabled = channel.getProperty("channel.webdav.enabled", "");
    }
    
    if(!isFieldMissing("display_navigate_root")) {
      properties.setProperty("display.navigate-root", display_navigate_root);
    } else {
      display_navigate_root = channel.getProperty("display.navigate-root", "");
    }
    
    // The key starts with $id and is used exactly as written, both for saving and for reading
    // back. The import manager keys below follow the same form.
    if(!isFieldMissing("display_favorite_ws_root")) {
      properties.setProperty("$id.favorite-ws-root", display_favorite_ws_root);
    } else {
      display_favorite_ws_root = channel.getProperty("$id.favorite-ws-root", "");
    }
    
    if(!isFieldMissing("channel_webdav_ipfilter")) {
      properties.setProperty("channel.webdav.ip-filter", channel_webdav_ipfilter);
    } else {
      channel_webdav_ipfilter = channel.getProperty("channel.webdav.ip-filter", "");
    }
    
    if(!isFieldMissing("major_update_default")) {
      properties.setProperty("major-update.default", major_update_default);
    } else {
      major_update_default = channel.getProperty("major-update.default", "");
    }
    
    if(!isFieldMissing("store_backup_enabled")) {
      properties.setProperty("store.backup.enabled", store_backup_enabled);
    } else {
      store_backup_enabled = channel.getProperty("store.backup.enabled", "");
    }
    
    if(!isFieldMissing("member_photo_upload")) {
      properties.setProperty("member.photo.upload", member_photo_upload);
    } else {
      member_photo_upload = channel.getProperty("member.photo.upload", "");
    }
    
    if(!isFieldMissing("member_email_visible")) {
      properties.setProperty("member.email.visible", member_email_visible);
    } else {
      member_email_visible = channel.getProperty("member.email.visible", "");
    }
    
    if(!isFieldMissing("member_status_visible")) {
      properties.setProperty("member.status.visible", member_status_visible);
    } else {
      member_status_visible = channel.getProperty("member.status.visible", "");
    }
    
    // db_jcmsdb is settled first because the next branch and every database key below embed its
    // value. On update a submitted value is used; otherwise the stored channel.jcmsdb is used.
    if(!isFieldMissing("db_jcmsdb")) {
      properties.setProperty("channel.jcmsdb", db_jcmsdb);
    } else {
      db_jcmsdb = channel.getProperty("channel.jcmsdb", "");
    }
    // Either the generic connection keys or the Derby keys are processed, never both. With
    // db_jcmsdb derby, only the four derby.* values are read or written. With any other value,
    // only the hibernate.cfg.<db> connection keys are.
    if(!"derby".equals(db_jcmsdb)) {
      if(!isFieldMissing("db_url")) {
        properties.setProperty("hibernate.cfg." + db_jcmsdb + ".prop.hibernate.connection.url", db_url);
      } else {
        db_url = channel.getProperty("hibernate.cfg." + db_jcmsdb + ".prop.hibernate.connection.url", "");
      }
      
      if(!isFieldMissing("db_username")) {
        properties.setProperty("hibernate.cfg." + db_jcmsdb + ".prop.hibernate.connection.username", db_username);
      } else {
        db_username = channel.getProperty("hibernate.cfg." + db_jcmsdb + ".prop.hibernate.connection.username", "");
      }
      
      // The password key is built the same way, and a new value is stored concealed.
      // setDb_password also conceals before comparing in checkRestart.
      db_password = processPasswordField("db_password", db_password, properties, "hibernate.cfg." + db_jcmsdb + ".prop.hibernate.connection.password");

      
      if(!isFieldMissing("db_datasource")) {
        properties.setProperty("hibernate.cfg." + db_jcmsdb + ".prop.hibernate.connection.datasource", db_datasource);
      } else {
        db_datasource = channel.getProperty("hibernate.cfg." + db_jcmsdb + ".prop.hibernate.connection.datasource", "");
      }
    } else {
      
      // Derby network settings. When derby_network_enabled reads true, validateValues requires a
      // non-empty password and a port that Util.toInt does not turn into -1.
      if(!isFieldMissing("derby_network_enabled")) {
        properties.setProperty("derby.network-enabled", derby_network_enabled);
      } else {
        derby_network_enabled = channel.getProperty("derby.network-enabled", "");
      }
      
      if(!isFieldMissing("derby_listening_address")) {
        properties.setProperty("derby.host", derby_listening_address);
      } else {
        derby_listening_address = channel.getProperty("derby.host", "");
      }
      
      if(!isFieldMissing("derby_listening_port")) {
        properties.setProperty("derby.port", derby_listening_port);
      } else {
        derby_listening_port = channel.getProperty("derby.port", "");
      }
      
      derby_password = processPasswordField("derby_password", derby_password, properties, "derby.password");
    }

    // These two keys are read and written whatever database is chosen, since their prefix is the
    // fixed hibernate.cfg.common.
    if(!isFieldMissing("hibernate_cache_use_second_level_cache")) {
      properties.setProperty("hibernate.cfg.common.prop.hibernate.cache.use_second_level_cache", hibernate_cache_use_second_level_cache);
    } else {
      hibernate_cache_use_second_level_cache = channel.getProperty("hibernate.cfg.common.prop.hibernate.cache.use_second_level_cache", "");
    }
    if(!isFieldMissing("hibernate_cache_use_query_cache")) {
      properties.setProperty("hibernate.cfg.common.prop.hibernate.cache.use_query_cache", hibernate_cache_use_query_cache);
    } else {
      hibernate_cache_use_query_cache = channel.getProperty("hibernate.cfg.common.prop.hibernate.cache.use_query_cache", "");
    }
    
    if(!isFieldMissing("channel_default_workspace")) {
      properties.setProperty("channel.default-workspace", channel_default_workspace);
    } else {
      channel_default_workspace = channel.getProperty("channel.default-workspace", "");
    }
    
    if(!isFieldMissing("ldap_enabled")) {
      properties.setProperty("ldap.enabled", ldap_enabled);
    } else {
      ldap_enabled = channel.getProperty("ldap.enabled", "");
    }
    
    if(!isFieldMissing("ldap_server_ssl")) {
      properties.setProperty("ldap.server.ssl", ldap_server_ssl);
    } else {
      ldap_server_ssl = channel.getProperty("ldap.server.ssl", "");
    }
    
    if(!isFieldMissing("ldap_server_hostname")) {
      properties.setProperty("ldap.server.hostname", ldap_server_hostname);
    } else {
      ldap_server_hostname = channel.getProperty("ldap.server.hostname", "");
    }
    
    if(!isFieldMissing("ldap_server_port")) {
      properties.setProperty("ldap.server.port", ldap_server_port);
    } else {
      ldap_server_port = channel.getProperty("ldap.server.port", "");
    }
    
    if(!isFieldMissing("ldap_server_login")) {
      properties.setProperty("ldap.server.login", ldap_server_login);
    } else {
      ldap_server_login = channel.getProperty("ldap.server.login", "");
    }

    ldap_server_password = processPasswordField("ldap_server_password", ldap_server_password, properties, "ldap.server.password");
    
    if(!isFieldMissing("ldap_periodic_sync_enabled")) {
      properties.setProperty("ldap.periodic-sync.enabled", ldap_periodic_sync_enabled);
    } else {
      ldap_periodic_sync_enabled = channel.getProperty("ldap.periodic-sync.enabled", "");
    }
    
    if(!isFieldMissing("ldap_periodic_sync_schedule")) {
      properties.setProperty("ldap.periodic-sync.schedule", ldap_periodic_sync_schedule);
    } else {
      ldap_periodic_sync_schedule = channel.getProperty("ldap.periodic-sync.schedule", "");
    }
    
    if(!isFieldMissing("ldap_server_suffix")) {
      properties.setProperty("ldap.server.suffix", ldap_server_suffix);
    } else {
      ldap_server_suffix = channel.getProperty("ldap.server.suffix", "");
    }
    
    if(!isFieldMissing("ldap_server_userfilter")) {
      properties.setProperty("ldap.server.userfilter", ldap_server_userfilter);
    } else {
      ldap_server_userfilter = channel.getProperty("ldap.server.userfilter", "");
    }
    
    if(!isFieldMissing("ldap_server_userobjectclass")) {
      properties.setProperty("ldap.server.userobjectclass", ldap_server_userobjectclass);
    } else {
      ldap_server_userobjectclass = channel.getProperty("ldap.server.userobjectclass", "");
    }
    
    if(!isFieldMissing("ldap_synchronize_enable")) {
      properties.setProperty("ldap.synchronize.enable", ldap_synchronize_enable);
    } else {
      ldap_synchronize_enable = channel.getProperty("ldap.synchronize.enable", "");
    }
    
    if(!isFieldMissing("ldap_synchronize_auth_enable")) {
      properties.setProperty("ldap.synchronize-auth.enable", ldap_synchronize_auth_enable);
    } else {
      ldap_synchronize_auth_enable = channel.getProperty("ldap.synchronize-auth.enable", "");
    }
    
    if(!isFieldMissing("ldap_synchronize_create_dbmbr")) {
      properties.setProperty("ldap.synchronize.create-dbmbr", ldap_synchronize_create_dbmbr);
    } else {
      ldap_synchronize_create_dbmbr = channel.getProperty("ldap.synchronize.create-dbmbr", "");
    }
    
    if(!isFieldMissing("ldap_mapping_login")) {
      properties.setProperty("ldap.mapping.login", ldap_mapping_login);
    } else {
      ldap_mapping_login = channel.getProperty("ldap.mapping.login", "");
    }
    
    if(!isFieldMissing("ldap_mapping_name")) {
      properties.setProperty("ldap.mapping.name", ldap_mapping_name);
    } else {
      ldap_mapping_name = channel.getProperty("ldap.mapping.name", "");
    }
    
    // Several mapping keys are shortened relative to their fields: firstName is stored as
    // ldap.mapping.f-name, salutation as ldap.mapping.salut, jobTitle as ldap.mapping.job, and
    // poBox as ldap.mapping.postOfficeBox.
    if(!isFieldMissing("ldap_mapping_firstName")) {
      properties.setProperty("ldap.mapping.f-name", ldap_mapping_firstName);
    } else {
      ldap_mapping_firstName = channel.getProperty("ldap.mapping.f-name", "");
    }
    
    if(!isFieldMissing("ldap_mapping_salutation")) {
      properties.setProperty("ldap.mapping.salut", ldap_mapping_salutation);
    } else {
      ldap_mapping_salutation = channel.getProperty("ldap.mapping.salut", "");
    }
    
    if(!isFieldMissing("ldap_mapping_organization")) {
      properties.setProperty("ldap.mapping.organization", ldap_mapping_organization);
    } else {
      ldap_mapping_organization = channel.getProperty("ldap.mapping.organization", "");
    }
    
    if(!isFieldMissing("ldap_mapping_department")) {
      properties.setProperty("ldap.mapping.department", ldap_mapping_department);
    } else {
      ldap_mapping_department = channel.getProperty("ldap.mapping.department", "");
    }
    
    if(!isFieldMissing("ldap_mapping_manager")) {
      properties.setProperty("ldap.mapping.manager", ldap_mapping_manager);
    } else {
      ldap_mapping_manager = channel.getProperty("ldap.mapping.manager", "");
    }
    
    if(!isFieldMissing("ldap_mapping_jobTitle")) {
      properties.setProperty("ldap.mapping.job", ldap_mapping_jobTitle);
    } else {
      ldap_mapping_jobTitle = channel.getProperty("ldap.mapping.job", "");
    }
    
    if(!isFieldMissing("ldap_mapping_mail")) {
      properties.setProperty("ldap.mapping.mail", ldap_mapping_mail);
    } else {
      ldap_mapping_mail = channel.getProperty("ldap.mapping.mail", "");
    }
    
    if(!isFieldMissing("ldap_mapping_phone")) {
      properties.setProperty("ldap.mapping.phone", ldap_mapping_phone);
    } else {
      ldap_mapping_phone = channel.getProperty("ldap.mapping.phone", "");
    }
    
    if(!isFieldMissing("ldap_mapping_mobile")) {
      properties.setProperty("ldap.mapping.mobile", ldap_mapping_mobile);
    } else {
      ldap_mapping_mobile = channel.getProperty("ldap.mapping.mobile", "");
    }
    
    if(!isFieldMissing("ldap_mapping_street")) {
      properties.setProperty("ldap.mapping.street", ldap_mapping_street);
    } else {
      ldap_mapping_street = channel.getProperty("ldap.mapping.street", "");
    }
    
    if(!isFieldMissing("ldap_mapping_postalCode")) {
      properties.setProperty("ldap.mapping.postalCode", ldap_mapping_postalCode);
    } else {
      ldap_mapping_postalCode = channel.getProperty("ldap.mapping.postalCode", "");
    }
    
    if(!isFieldMissing("ldap_mapping_poBox")) {
      properties.setProperty("ldap.mapping.postOfficeBox", ldap_mapping_poBox);
    } else {
      ldap_mapping_poBox = channel.getProperty("ldap.mapping.postOfficeBox", "");
    }
    
    
    if(!isFieldMissing("ldap_mapping_locality")) {
      properties.setProperty("ldap.mapping.region", ldap_mapping_region);
    } else {
      ldap_mapping_region = channel.getProperty("ldap.mapping.region", "");
    }
    
    if(!isFieldMissing("ldap_mapping_region")) {
      properties.setProperty("ldap.mapping.locality", ldap_mapping_locality);
    } else {
      ldap_mapping_locality = channel.getProperty("ldap.mapping.locality", "");
    }
    
    if(!isFieldMissing("ldap_mapping_country")) {
      properties.setProperty("ldap.mapping.country", ldap_mapping_country);
    } else {
      ldap_mapping_country = channel.getProperty("ldap.mapping.country", "");
    }
    
    if(!isFieldMissing("ldap_mapping_language")) {
      properties.setProperty("ldap.mapping.language", ldap_mapping_language);
    } else {
      ldap_mapping_language = channel.getProperty("ldap.mapping.language", "");
    }
    
    if(!isFieldMissing("ldap_mapping_address")) {
      properties.setProperty("ldap.mapping.address", ldap_mapping_address);
    } else {
      ldap_mapping_address = channel.getProperty("ldap.mapping.address", "");
    }
    
    if(!isFieldMissing("ldap_mapping_info")) {
      properties.setProperty("ldap.mapping.info", ldap_mapping_info);
    } else {
      ldap_mapping_info = channel.getProperty("ldap.mapping.info", "");
    }
    
    if(!isFieldMissing("ldap_server_groupsuffix")) {
      properties.setProperty("ldap.server.groupsuffix", ldap_server_groupsuffix);
    } else {
      ldap_server_groupsuffix = channel.getProperty("ldap.server.groupsuffix", "");
    }
    
    
    if(!isFieldMissing("ldap_server_groupfilter")) {
      properties.setProperty("ldap.server.groupfilter", ldap_server_groupfilter);
    } else {
      ldap_server_groupfilter = channel.getProperty("ldap.server.groupfilter", "");
    }
    
    if(!isFieldMissing("ldap_server_groupobjectclass")) {
      properties.setProperty("ldap.server.groupobjectclass", ldap_server_groupobjectclass);
    } else {
      ldap_server_groupobjectclass = channel.getProperty("ldap.server.groupobjectclass", "");
    }
    
    if(!isFieldMissing("ldap_synchronizegroups_enable")) {
      properties.setProperty("ldap.synchronize-groups.enable", ldap_synchronizegroups_enable);
    } else {
      ldap_synchronizegroups_enable = channel.getProperty("ldap.synchronize-groups.enable", "");
    }
    
    if(!isFieldMissing("ldap_grpmapping_name")) {
      properties.setProperty("ldap.grp-mapping.name", ldap_grpmapping_name);
    } else {
      ldap_grpmapping_name = channel.getProperty("ldap.grp-mapping.name", "");
    }
    
    if(!isFieldMissing("ldap_grpmapping_member")) {
      properties.setProperty("ldap.grp-mapping.member", ldap_grpmapping_member);
    } else {
      ldap_grpmapping_member = channel.getProperty("ldap.grp-mapping.member", "");
    }
    
    if(!isFieldMissing("ldap_grpmapping_uuid")) {
      properties.setProperty("ldap.grp-mapping.uuid", ldap_grpmapping_uuid);
    } else {
      ldap_grpmapping_uuid = channel.getProperty("ldap.grp-mapping.uuid", "");
    }
    
    if(!isFieldMissing("mail_enabled")) {
      properties.setProperty("mail.enabled", mail_enabled);
    } else {
      mail_enabled = channel.getProperty("mail.enabled", "");
    }
    
    if(!isFieldMissing("mail_smtp_host")) {
      properties.setProperty("mail.smtp.host", mail_smtp_host);
    } else {
      mail_smtp_host = channel.getProperty("mail.smtp.host", "");
    }
    
    if(!isFieldMissing("mail_smtp_port")) {
      properties.setProperty("mail.smtp.port", mail_smtp_port);
    } else {
      mail_smtp_port = channel.getProperty("mail.smtp.port", "");
    }
    
    if(!isFieldMissing("mail_smtp_login")) {
      properties.setProperty("mail.smtp.login", mail_smtp_login);
    } else {
      mail_smtp_login = channel.getProperty("mail.smtp.login", "");
    }
    
    mail_smtp_password = processPasswordField("mail_smtp_password", mail_smtp_password, properties, "mail.smtp.password");
    
    if(!isFieldMissing("mail_send_with_site_email")) {
      properties.setProperty("mail.send-with-site-email", mail_send_with_site_email);
    } else {
      mail_send_with_site_email = channel.getProperty("mail.send-with-site-email", "");
    }
    
    if(!isFieldMissing("mail_incoming_enabled")) {
      properties.setProperty("mail.incoming.enabled", mail_incoming_enabled);
    } else {
      // When nothing is stored, the incoming switch reads as true, so a site without the key
      // displays incoming mail as enabled.
      mail_incoming_enabled = channel.getProperty("mail.incoming.enabled", "true");
    }
    
    if(!isFieldMissing("mail_incoming_label")) {
      properties.setProperty("mail.incoming.label", mail_incoming_label);
    } else {
      mail_incoming_label = channel.getProperty("mail.incoming.label", "");
    }
    
    if(!isFieldMissing("mail_incoming_suffix")) {
      properties.setProperty("mail.incoming.suffix", mail_incoming_suffix);
    } else {
      mail_incoming_suffix = channel.getProperty("mail.incoming.suffix", "");
    }
    
    // mail_incoming_archive and mail_incoming_archive_check map to the incoming rule keys
    // mail.incoming.rule.default and mail.incoming.rule.default.check.
    if(!isFieldMissing("mail_incoming_archive")) {
      properties.setProperty("mail.incoming.rule.default", mail_incoming_archive);
    } else {
      mail_incoming_archive = channel.getProperty("mail.incoming.rule.default", "");
    }
    
    if(!isFieldMissing("mail_incoming_archive_check")) {
      properties.setProperty("mail.incoming.rule.default.check", mail_incoming_archive_check);
    } else {
      mail_incoming_archive_check = channel.getProperty("mail.incoming.rule.default.check", "");
    }
    
    if(!isFieldMissing("mail_account_default_author")) {
      properties.setProperty("mail.incoming.rule.default.author", mail_account_default_author);
    } else {
      mail_account_default_author = channel.getProperty("mail.incoming.rule.default.author", "");
    }
    
    if(!isFieldMissing("mail_account_default_ws")) {
      properties.setProperty("mail.incoming.rule.default.ws", mail_account_default_ws);
    } else {
      mail_account_default_ws = channel.getProperty("mail.incoming.rule.default.ws", "");
    }
    
    if(!isFieldMissing("mail_account_label_default")) {
      properties.setProperty("mail.account.label.default", mail_account_label_default);
    } else {
      mail_account_label_default = channel.getProperty("mail.account.label.default", "");
    }
    
    if(!isFieldMissing("mail_account_default_enabled")) {
      properties.setProperty("mail.account.default.enabled", mail_account_default_enabled);
    } else {
      mail_account_default_enabled = channel.getProperty("mail.account.default.enabled", "");
    }
    
    if(!isFieldMissing("mail_account_default_host")) {
      properties.setProperty("mail.account.default.host", mail_account_default_host);
    } else {
      mail_account_default_host = channel.getProperty("mail.account.default.host", "");
    }
    
    if(!isFieldMissing("mail_account_default_port")) {
      properties.setProperty("mail.account.default.port", mail_account_default_port);
    } else {
      mail_account_default_port = channel.getProperty("mail.account.default.port", "");
    }
    
    if(!isFieldMissing("mail_account_default_protocol")) {
      properties.setProperty("mail.account.default.protocol", mail_account_default_protocol);
    } else {
      mail_account_default_protocol = channel.getProperty("mail.account.default.protocol", "");
    }
    
    if(!isFieldMissing("mail_account_default_login")) {
      properties.setProperty("mail.account.default.login", mail_account_default_login);
    } else {
      mail_account_default_login = channel.getProperty("mail.account.default.login", "");
    }
    
    
    mail_account_default_password = processPasswordField("mail_account_default_password", mail_account_default_password, properties, "mail.account.default.password");
    
    if(!isFieldMissing("mail_account_default_mbox")) {
      properties.setProperty("mail.account.default.mbox", mail_account_default_mbox);
    } else {
      mail_account_default_mbox = channel.getProperty("mail.account.default.mbox", "");
    }
    
    if(!isFieldMissing("mail_account_default_schedule")) {
      properties.setProperty("mail.account.default.schedule", mail_account_default_schedule);
    } else {
      mail_account_default_schedule = channel.getProperty("mail.account.default.schedule", "");
    }
    
    if(!isFieldMissing("mail_account_default_expunge")) {
      properties.setProperty("mail.account.default.expunge", mail_account_default_expunge);
    } else {
      mail_account_default_expunge = channel.getProperty("mail.account.default.expunge", "");
    }
    
    if(!isFieldMissing("mail_account_default_ssl")) {
      properties.setProperty("mail.account.default.ssl", mail_account_default_ssl);
    } else {
      // The SSL flag falls back to the older mail.account.default.imapssl key when
      // mail.account.default.ssl is absent, and to empty when both are absent. An update writes
      // only the new key.
      mail_account_default_ssl = channel.getProperty("mail.account.default.ssl", channel.getProperty("mail.account.default.imapssl", ""));
    }
    
    if(!isFieldMissing("vote_enabled")) {
      properties.setProperty("vote.enabled.boolean", vote_enabled);
    } else {
      vote_enabled = channel.getProperty("vote.enabled.boolean", "");
    }
    
    if(!isFieldMissing("vote_anonymize")) {
      properties.setProperty("vote.anonymize-vote.boolean", vote_anonymize);
    } else {
      vote_anonymize = channel.getProperty("vote.anonymize-vote.boolean", "");
    }
    
    if(!isFieldMissing("vote_anonymize_downvote")) {
      properties.setProperty("vote.anonymize-downvote.boolean", vote_anonymize_downvote);
    } else {
      vote_anonymize_downvote = channel.getProperty("vote.anonymize-downvote.boolean", "");
    }
    
    if(!isFieldMissing("vote_default_value")) {
      properties.setProperty("vote.default-value", vote_default_value);
    } else {
      vote_default_value = channel.getProperty("vote.default-value", "");
    }
    
    if(!isFieldMissing("vote_notification_vote_received")) {
      properties.setProperty("vote.notification.vote-received.boolean", vote_notification_vote_received);
    } else {
      vote_notification_vote_received = channel.getProperty("vote.notification.vote-received.boolean", "");
    }

    if(!isFieldMissing("readertracker_enabled")) {
      properties.setProperty("readertracker.enabled.boolean", readertracker_enabled);
    } else {
      readertracker_enabled = channel.getProperty("readertracker.enabled.boolean", "");
    }
    
    if(!isFieldMissing("readertracker_anonymize_enabled")) {
      properties.setProperty("readertracker.anonymize.enabled.boolean", readertracker_anonymize_enabled);
    } else {
      readertracker_anonymize_enabled = channel.getProperty("readertracker.anonymize.enabled.boolean", "");
    }

    if(!isFieldMissing("readertracker_types")) {
      properties.setProperty("readertracker.types", readertracker_types);
    } else {
      readertracker_types = channel.getProperty("readertracker.types", "");
    }

    
    if(!isFieldMissing("analytics_enable")) {
      properties.setProperty("jcms.analytics.enable", analytics_enable);
    } else {
      analytics_enable = channel.getProperty("jcms.analytics.enable", "");
    }
    
    if(!isFieldMissing("analytics_resolvehost")) {
      properties.setProperty("analytics.resolvehost", analytics_resolvehost);
    } else {
      analytics_resolvehost = channel.getProperty("analytics.resolvehost", "");
    }
    
    if(!isFieldMissing("channel_default_index")) {
      properties.setProperty("channel.default-index", channel_default_index);
    } else {
      channel_default_index = channel.getProperty("channel.default-index", "");
    }
    
    if(!isFieldMissing("channel_default_portal")) {
      properties.setProperty("channel.default-portal", channel_default_portal);
    } else {
      channel_default_portal = channel.getProperty("channel.default-portal", "");
    }
    
    if(!isFieldMissing("channel_default_printportal")) {
      properties.setProperty("channel.default-printportal", channel_default_printportal);
    } else {
      channel_default_printportal = channel.getProperty("channel.default-printportal", "");
    }
    
    if(!isFieldMissing("channel_app_portal")) {
      properties.setProperty("channel.app-portal", channel_app_portal);
    } else {
      channel_app_portal = channel.getProperty("channel.app-portal", "");
    }
    
    if(!isFieldMissing("channel_topbar_navigation_portlet")) {
      properties.setProperty("channel.topbar.navigation-portlet", channel_topbar_navigation_portlet);
    } else {
      channel_topbar_navigation_portlet = channel.getProperty("channel.topbar.navigation-portlet", "");
    }
    
    
    if(!isFieldMissing("jsync_enabled")) {
      // JSync values are stored as submitted. validateValues checks only that the replica URL and
      // shared secret are non-empty when jsync_enabled reads true, and checks jsync_ip through
      // validateRegexp.
      properties.setProperty("jsync.enabled", jsync_enabled);
    } else {
      jsync_enabled = channel.getProperty("jsync.enabled", "");
    }
    
    if(!isFieldMissing("jsync_replica_url")) {
      properties.setProperty("jsync.replica-url", jsync_replica_url);
    } else {
      jsync_replica_url = channel.getProperty("jsync.replica-url", "");
    }
    
    if(!isFieldMissing("jsync_leader_url")) {
      properties.setProperty("jsync.leader-url", jsync_leader_url);
    } else {
      jsync_leader_url = channel.getProperty("jsync.leader-url", "");
    }
    
    if(!isFieldMissing("jsync_startup_join")) {
      properties.setProperty("jsync.startup-join", jsync_startup_join);
    } else {
      jsync_startup_join = channel.getProperty("jsync.startup-join", "");
    }
    
    if(!isFieldMissing("jsync_can_be_joined")) {
      properties.setProperty("jsync.can-be-joined", jsync_can_be_joined);
    } else {
      jsync_can_be_joined = channel.getProperty("jsync.can-be-joined", "");
    }
    
    if(!isFieldMissing("jsync_can_leader_join")) {
      properties.setProperty("jsync.can-leader-join", jsync_can_leader_join);
    } else {
      jsync_can_leader_join = channel.getProperty("jsync.can-leader-join", "");
    }

    if(!isFieldMissing("jsync_update_mode")) {
      properties.setProperty("jsync.update-mode", jsync_update_mode);
    } else {
      jsync_update_mode = channel.getProperty("jsync.update-mode", "");
    }
    
    if(!isFieldMissing("jsync_stab_delay")) {
      properties.setProperty("jsync.stab-delay", jsync_stab_delay);
    } else {
      jsync_stab_delay = channel.getProperty("jsync.stab-delay", "");
    }
    
    if(!isFieldMissing("jsync_ip")) {
      properties.setProperty("jsync.ip", jsync_ip);
    } else {
      jsync_ip = channel.getProperty("jsync.ip", "");
    }
    
    if(!isFieldMissing("jsync_explicit_replica_list")) {
      properties.setProperty("jsync.explicit-replica-list", jsync_explicit_replica_list);
    } else {
      jsync_explicit_replica_list = channel.getProperty("jsync.explicit-replica-list", "");
    }
    
    if(!isFieldMissing("jsync_replica_startup_join")) {
      properties.setProperty("jsync.replica-startup-join", jsync_replica_startup_join);
    } else {
      jsync_replica_startup_join = channel.getProperty("jsync.replica-startup-join", "");
    }

    if(!isFieldMissing("jsync_shared_secret")) {
      properties.setProperty("jsync.shared-secret", jsync_shared_secret);
    } else {
      jsync_shared_secret = channel.getProperty("jsync.shared-secret", "");
    }
    

    if(!isFieldMissing("channel_lock_timeout")) {
      properties.setProperty("channel.lock-timeout", channel_lock_timeout);
    } else {
      channel_lock_timeout = channel.getProperty("channel.lock-timeout", "");
    }
    
    if(!isFieldMissing("channel_urid")) {
      properties.setProperty("channel.urid", channel_urid);
    } else {
      channel_urid = channel.getProperty("channel.urid", "");
    }
    
    if(!isFieldMissing("channel_default_group")) {
      properties.setProperty("channel.default-group", channel_default_group);
    } else {
      channel_default_group = channel.getProperty("channel.default-group", "");
    }
    
    if(!isFieldMissing("channel_default_admin")) {
      properties.setProperty("channel.default-admin", channel_default_admin);
    } else {
      channel_default_admin = channel.getProperty("channel.default-admin", "");
    }
    
    if(!isFieldMissing("channel_default_author")) {
      properties.setProperty("channel.default-author", channel_default_author);
    } else {
      channel_default_author = channel.getProperty("channel.default-author", "");
    }
    
    if(!isFieldMissing("channel_organization_root_group")) {
      // Keys starting with $, such as $channel.organization-root-group, are used literally in both
      // the write and the read branch.
      properties.setProperty("$channel.organization-root-group", channel_organization_root_group);
    } else {
      channel_organization_root_group = channel.getProperty("$channel.organization-root-group", "");
    }

    if(!isFieldMissing("cookie_max_age")) {
      properties.setProperty("cookie.max-age", cookie_max_age);
    } else {
      cookie_max_age = channel.getProperty("cookie.max-age", "");
    }
    
    if(!isFieldMissing("channel_default_show_adminicon")) {
      properties.setProperty("channel.default-show-adminicon", channel_default_show_adminicon);
    } else {
      channel_default_show_adminicon = channel.getProperty("channel.default-show-adminicon", "");
    }
    
    if(!isFieldMissing("channel_gzip_filter_enabled")) {
      properties.setProperty("channel.gzip-filter.enabled", channel_gzip_filter_enabled);
    } else {
      channel_gzip_filter_enabled = channel.getProperty("channel.gzip-filter.enabled", "");
    }
    
    if(!isFieldMissing("channel_jspacker_enabled")) {
      // The JS and CSS packers each have a compressor switch next to their own switch. These and
      // the cache expiration and version values are stored as submitted text.
      properties.setProperty("channel.js-packer.enabled", channel_jspacker_enabled);
    } else {
      channel_jspacker_enabled = channel.getProperty("channel.js-packer.enabled", "");
    }
    
    if(!isFieldMissing("channel_jspacker_compressor_enabled")) {
      properties.setProperty("channel.js-packer.compressor.enabled", channel_jspacker_compressor_enabled);
    } else {
      channel_jspacker_compressor_enabled = channel.getProperty("channel.js-packer.compressor.enabled", "");
    }

    if(!isFieldMissing("channel_csspacker_enabled")) {
      properties.setProperty("channel.css-packer.enabled", channel_csspacker_enabled);
    } else {
      channel_csspacker_enabled = channel.getProperty("channel.css-packer.enabled", "");
    }
    
    if(!isFieldMissing("channel_csspacker_compressor_enabled")) {
      properties.setProperty("channel.css-packer.compressor.enabled", channel_csspacker_compressor_enabled);
    } else {
      channel_csspacker_compressor_enabled = channel.getProperty("channel.css-packer.compressor.enabled", "");
    }

    if(!isFieldMissing("channel_packer_cache_expiration")) {
      properties.setProperty("channel.packer.cache-expiration", channel_packer_cache_expiration);
    } else {
      channel_packer_cache_expiration = channel.getProperty("channel.packer.cache-expiration", "");
    }
    
    if(!isFieldMissing("channel_packer_version")) {
      properties.setProperty("channel.packer.version", channel_packer_version);
    } else {
      channel_packer_version = channel.getProperty("channel.packer.version", "");
    }

    
    if(!isFieldMissing("csp_enabled")) {
      // The enable switch and the two header strings are stored verbatim. The header text is not
      // parsed or checked anywhere in this class.
      properties.setProperty("channel.security.csp.enabled", csp_enabled);
    } else {
      csp_enabled = channel.getProperty("channel.security.csp.enabled", "");
    }
    
    if(!isFieldMissing("csp_header")) {
      properties.setProperty("channel.security.csp.csp-header", csp_header);
    } else {
      csp_header = channel.getProperty("channel.security.csp.csp-header", "");
    }
    
    if(!isFieldMissing("csp_report_only_header")) {
      properties.setProperty("channel.security.csp.csp-report-only-header", csp_report_only_header);
    } else {
      csp_report_only_header = channel.getProperty("channel.security.csp.csp-report-only-header", "");
    }
    
    
    if(!isFieldMissing("channel_dev_tools_enabled")) {
      properties.setProperty("channel.dev-tools.enabled", channel_dev_tools_enabled);
    } else {
      channel_dev_tools_enabled = channel.getProperty("channel.dev-tools.enabled", "");
    }
    
    if(!isFieldMissing("channel_dev_mode_enabled")) {
      properties.setProperty("channel.dev-mode.enabled", channel_dev_mode_enabled);
    } else {
      channel_dev_mode_enabled = channel.getProperty("channel.dev-mode.enabled", "");
    }
    
    if(!isFieldMissing("tag_thumbnail_thumbshot_url")) {
      properties.setProperty("tag.thumbnail.thumbshot.url", tag_thumbnail_thumbshot_url);
    } else {
      tag_thumbnail_thumbshot_url = channel.getProperty("tag.thumbnail.thumbshot.url", "");
    }
    
    if(!isFieldMissing("emoji_use_cdn")) {
      properties.setProperty("js.twemoji.use-cdn", emoji_use_cdn);
    } else {
      emoji_use_cdn = channel.getProperty("js.twemoji.use-cdn", "");
    }
    
    

    if(!isFieldMissing("audience_rights_enabled")) {
      // The key is used with this exact spelling in both branches here and in the axes block
      // below, so any change must touch all four places.
      properties.setProperty("audience-rigths.enabled", audience_rights_enabled);
    } else {
      audience_rights_enabled = channel.getProperty("audience-rigths.enabled", "");
    }
    
    if(opUpdate) {
      // On update the axes array is joined with single spaces into one value. On display the
      // stored text is split with the separator ", " back into the array the form reads.
      properties.setProperty("audience-rigths.axes", Util.join(audience_rights_axes, " "));
    } else {
      audience_rights_axes = Util.split(channel.getProperty("audience-rigths.axes", ""), ", ");
    }
    
    if(!isFieldMissing("jx_rss_enabled")) {
      properties.setProperty("jx.rss.enabled", jx_rss_enabled);
    } else {
      jx_rss_enabled = channel.getProperty("jx.rss.enabled", "");
    }

    if(!isFieldMissing("fileProcessor_enabled")) {
      properties.setProperty("fileprocessor.enabled", fileprocessor_enabled);
    } else {
      fileprocessor_enabled = channel.getProperty("fileprocessor.enabled", "");
    }
    
    if(!isFieldMissing("channel_mbrpref_cache_enabled")) {
      properties.setProperty("channel.mbrpref.cache.enabled", channel_mbrpref_cache_enabled);
    } else {
      channel_mbrpref_cache_enabled = channel.getProperty("channel_mbrpref_cache_enabled", "");
    }
    
    if(!isFieldMissing("channel_mbrpref_cache_maxEntries")) {
      properties.setProperty("channel.mbrpref.cache.max-entries", channel_mbrpref_cache_maxEntries);
    } else {
      channel_mbrpref_cache_maxEntries = channel.getProperty("channel_mbrpref_cache_maxEntries", "");
    }

    if (!isFieldMissing("trash_autodelete_enabled")) {
      properties.setProperty("jcms.trash.automatic-delete.enabled", trash_autodelete_enabled);
    } else {
      trash_autodelete_enabled = channel.getProperty("jcms.trash.automatic-delete.enabled", "");
    }

    if (!isFieldMissing("trash_autodelete_delay")) {
      properties.setProperty("jcms.trash.automatic-delete.delay", trash_autodelete_delay);
    } else {
      trash_autodelete_delay = channel.getProperty("jcms.trash.automatic-delete.delay", "");
    }

    if (!isFieldMissing("trash_trashable_types")) {
      properties.setProperty("jcms.trash.trashable-types.types", trash_trashable_types);
    } else {
      trash_trashable_types = channel.getProperty("jcms.trash.trashable-types.types", "");
    }

    if (!isFieldMissing("trash_untrashable_types")) {
      properties.setProperty("jcms.trash.untrashable-types.types", trash_untrashable_types);
    } else {
      trash_untrashable_types = channel.getProperty("jcms.trash.untrashable-types.types", "");
    }

    if (!isFieldMissing("trash_finaldelete_enabled")) {
      properties.setProperty("jcms.trash.final-delete.enabled", trash_finaldelete_enabled);
    } else {
      trash_finaldelete_enabled = channel.getProperty("jcms.trash.final-delete.enabled", "");
    }

    // Available search roots
    if (opUpdate) {
      // On update the value is written even when the request did not send it, so an omitted value
      // is saved as the empty initial string. On display the stored query.search-roots replaces
      // the field. The refine roots, advanced refine roots, tag root and facet blocks follow the
      // same rule.
      properties.setProperty("query.search-roots", query_search_roots);
    } else {
      query_search_roots = channel.getProperty("query.search-roots", "");
    }

    if (opUpdate) {
      properties.setProperty("query.refine-roots", query_refine_roots);
    } else {
      query_refine_roots = channel.getProperty("query.refine-roots", "");
    }

    if (opUpdate) {
      properties.setProperty("query.adv-refine-roots", query_adv_refine_roots);
    } else {
      query_adv_refine_roots = channel.getProperty("query.adv-refine-roots", "");
    }

    // Available tag roots
    if (opUpdate) {
      properties.setProperty("$channel.tag-root", channel_tag_root);
    } else {
      channel_tag_root = channel.getProperty("$channel.tag-root", "");
    }

    // Sort options
    if (!isFieldMissing("query_sort_fo")) {
      // Sort options return to the presence check, unlike the search roots above. An omitted sort
      // field leaves the stored value untouched instead of saving it empty.
      properties.setProperty("query.sort.fo", query_sort_fo);
    } else {
      query_sort_fo = channel.getProperty("query.sort.fo", "");
    }

    if (!isFieldMissing("query_sort_bo")) {
      properties.setProperty("query.sort.bo", query_sort_bo);
    } else {
      query_sort_bo = channel.getProperty("query.sort.bo", "");
    }

    if (!isFieldMissing("query_sort_mbr_fo")) {
      properties.setProperty("query.sort.mbr.fo", query_sort_mbr_fo);
    } else {
      query_sort_mbr_fo = channel.getProperty("query.sort.mbr.fo", "");
    }

    if (!isFieldMissing("query_sort_mbr_topbar")) {
      properties.setProperty("query.sort.mbr.topbar", query_sort_mbr_topbar);
    } else {
      query_sort_mbr_topbar = channel.getProperty("query.sort.mbr.topbar", "");
    }

    // Facets
    if (opUpdate) {
      // Each facet value is written on every update. A display copies the matching stored
      // query.facets.* value into the field.
      properties.setProperty("query.facets.text.cat", query_facets_text_cat);
    } else {
      query_facets_text_cat = channel.getProperty("query.facets.text.cat", "");
    }

    if (opUpdate) {
      properties.setProperty("query.facets.text.file", query_facets_text_file);
    } else {
      query_facets_text_file = channel.getProperty("query.facets.text.file", "");
    }

    if (opUpdate) {
      properties.setProperty("query.facets.categories", query_facets_categories);
    } else {
      query_facets_categories = channel.getProperty("query.facets.categories", "");
    }

    if (opUpdate) {
      properties.setProperty("query.facets.tags", query_facets_tags);
    } else {
      query_facets_tags = channel.getProperty("query.facets.tags", "");
    }

    if (opUpdate) {
      properties.setProperty("query.facets.types", query_facets_types);
    } else {
      query_facets_types = channel.getProperty("query.facets.types", "");
    }

    if (opUpdate) {
      properties.setProperty("query.facets.ugcs", query_facets_ugcs);
    } else {
      query_facets_ugcs = channel.getProperty("query.facets.ugcs", "");
    }
    
    if (opUpdate) {
      properties.setProperty("query.facets.docs", query_facets_docs);
    } else {
      query_facets_docs = channel.getProperty("query.facets.docs", "");
    }

    if (opUpdate) {
      properties.setProperty("query.facets.date", query_facets_date);
    } else {
      query_facets_date = channel.getProperty("query.facets.date", "");
    }

    if (opUpdate) {
      properties.setProperty("query.facets.lang", query_facets_lang);
    } else {
      query_facets_lang = channel.getProperty("query.facets.lang", "");
    }

    if (opUpdate) {
      properties.setProperty("query.facets.author", query_facets_author);
    } else {
      query_facets_author = channel.getProperty("query.facets.author", "");
    }

    if (opUpdate) {
      properties.setProperty("query.facets.pstatus", query_facets_pstatus);
    } else {
      query_facets_pstatus = channel.getProperty("query.facets.pstatus", "");
    }

    if (!isFieldMissing("importMgr_enabled")) {
      properties.setProperty("import-mgr.enabled", importMgr_enabled);
    } else {
      importMgr_enabled = channel.getProperty("import-mgr.enabled", "");
    }

    if (!isFieldMissing("importMgr_importAuthor")) {
      properties.setProperty("$id.import-mgr.import-author", importMgr_importAuthor);
    } else {
      importMgr_importAuthor = channel.getProperty("$id.import-mgr.import-author", "");
    }

    if (!isFieldMissing("importMgr_importWorkspace")) {
      properties.setProperty("$id.import-mgr.import-ws", importMgr_importWorkspace);
    } else {
      importMgr_importWorkspace = channel.getProperty("$id.import-mgr.import-ws", "");
    }

    if (!isFieldMissing("importMgr_importRoot")) {
      properties.setProperty("$id.import-mgr.import-root", importMgr_importRoot);
    } else {
      importMgr_importRoot = channel.getProperty("$id.import-mgr.import-root", "");
    }

    if (!isFieldMissing("exportMgr_enabled")) {
      properties.setProperty("export-mgr.enabled", exportMgr_enabled);
    } else {
      exportMgr_enabled = channel.getProperty("export-mgr.enabled", "");
    }

    if (!isFieldMissing("exportMgr_enabled")) {
      properties.setProperty("export-mgr.ipfilter", exportMgr_ipfilter);
    } else {
      exportMgr_ipfilter = channel.getProperty("export-mgr.ipfilter", "");
    }

    if (!isFieldMissing("rest_enabled")) {
      // Read and write access each have their own switch and ip filter. Both filters, like
      // rest.enabled's neighbours in other groups, must pass validateRegexp during validation.
      properties.setProperty("rest.enabled", rest_enabled);
    } else {
      rest_enabled = channel.getProperty("rest.enabled", "");
    }

    if (!isFieldMissing("rest_readaccess_enabled")) {
      properties.setProperty("rest.readaccess.enabled", rest_readaccess_enabled);
    } else {
      rest_readaccess_enabled = channel.getProperty("rest.readaccess.enabled", "");
    }

    if (!isFieldMissing("rest_readaccess_ipfilter")) {
      properties.setProperty("rest.readaccess.ipfilter", rest_readaccess_ipfilter);
    } else {
      rest_readaccess_ipfilter = channel.getProperty("rest.readaccess.ipfilter", "");
    }

    if (!isFieldMissing("rest_writeaccess_enabled")) {
      properties.setProperty("rest.writeaccess.enabled", rest_writeaccess_enabled);
    } else {
      rest_writeaccess_enabled = channel.getProperty("rest.writeaccess.enabled", "");
    }

    if (!isFieldMissing("rest_writeaccess_ipfilter")) {
      properties.setProperty("rest.writeaccess.ipfilter", rest_writeaccess_ipfilter);
    } else {
      rest_writeaccess_ipfilter = channel.getProperty("rest.writeaccess.ipfilter", "");
    }

    
    if (!isFieldMissing("channel_quota_management_enabled")) {
      properties.setProperty("channel.quota-management.enabled", channel_quota_management_enabled);
    } else {
      channel_quota_management_enabled = channel.getProperty("channel.quota-management.enabled", "");
    }

    if (!isFieldMissing("siteQuota")) {
      // The widget's number and unit are combined by Util.convertFileSizeWidgetElt into one long,
      // saved as its decimal text. Only siteQuota's presence is checked; siteQuotaUnit is used as
      // it was set.
      properties.setProperty("admin.quota.maximum-site-quota",
          Long.toString(Util.convertFileSizeWidgetElt(siteQuota, siteQuotaUnit)));
    } else {
      // On display, the stored long is split back by Util.getFileSizeWidgetElt into a two-element
      // array: element 0 is the number, element 1 the unit. With nothing stored,
      // QuotaManager.DEFAULT_SITE_QUOTA is used. This branch reads through Channel.getChannel()
      // rather than the channel field.
      String[] eltSiteQuota = Util.getFileSizeWidgetElt(Channel.getChannel()
          .getLongProperty("admin.quota.maximum-site-quota", QuotaManager.DEFAULT_SITE_QUOTA));
      siteQuota = eltSiteQuota[0];
      siteQuotaUnit = eltSiteQuota[1];
    }

    if (!isFieldMissing("siteAlertThreshold")) {
      properties.setProperty("admin.quota.site-alert-threshold", siteAlertThreshold);
    } else {
      // A missing threshold displays as 80. validatePercentValues later requires a whole number
      // from 1 to 100.
      siteAlertThreshold = channel.getProperty("admin.quota.site-alert-threshold", "80");
    }

    if (!isFieldMissing("defaultWorkspaceQuota")) {
      if (!isFieldMissing("defaultWorkspaceQuota")) {
        properties.setProperty("admin.quota.default-workspace-quota",
            Long.toString(Util.convertFileSizeWidgetElt(defaultWorkspaceQuota, defaultWorkspaceQuotaUnit)));
      }
    } else {
      // Mirrors the site quota display, using QuotaManager.DEFAULT_WORKSPACE_QUOTA when no default
      // workspace quota is stored.
      String[] eltDefaultWorkspaceQuota = Util.getFileSizeWidgetElt(
          Channel.getChannel().getLongProperty("admin.quota.default-workspace-quota", QuotaManager.DEFAULT_WORKSPACE_QUOTA));
      defaultWorkspaceQuota = eltDefaultWorkspaceQuota[0];
      defaultWorkspaceQuotaUnit = eltDefaultWorkspaceQuota[1];
    }

    if (!isFieldMissing("defaultWorkspaceAlertThreshold")) {
      properties.setProperty("admin.quota.default-workspace-alert-threshold", defaultWorkspaceAlertThreshold);
    } else {
      defaultWorkspaceAlertThreshold = channel.getProperty("admin.quota.default-workspace-alert-threshold", "80");
    }

    if (!isFieldMissing("reject_upload_over_quota")) {
      properties.setProperty("channel.quota.reject-upload-over-quota", reject_upload_over_quota);
    } else {
      // A missing value displays as true.
      reject_upload_over_quota = channel.getProperty("channel.quota.reject-upload-over-quota", "true");
    }
    
    // Cache settings
    if(!isFieldMissing("channel_mbrpref_cache_enable")) {
      properties.setProperty("channel.mbrpref.cache.enabled", channel_mbrpref_cache_enabled);
    } else {
      channel_mbrpref_cache_enabled = channel.getProperty("channel.mbrpref.cache.enabled", "");
    }
    
    if(!isFieldMissing("channel_mbrpref_cache_maxEntries")) {
      properties.setProperty("channel.mbrpref.cache.max-entries", channel_mbrpref_cache_maxEntries);
    } else {
      channel_mbrpref_cache_maxEntries = channel.getProperty("channel.mbrpref.cache.max-entries", "");
    }

    if (!opUpdate) {
      // On display the two type lists are the stored strings. getTypeOff and getTypeFacetOff split
      // them on spaces for the form.
      typeOff = channel.getProperty("query.default.types-off", "");
      facetOff = channel.getProperty("query.default.types-facet-off", "");
    } else {
      // Compile types to disable
      List lType = channel.getSubTypeList(Content.class);
      // The candidate types are the subtypes of Content followed by the subtypes of UserContent,
      // as returned by channel.getSubTypeList. The loop inspects both groups the same way.
      lType.addAll(channel.getSubTypeList(UserContent.class));
      // Both lists restart from a single space, and each name is appended with a trailing space.
      // With classes A and B excluded, the result is " A B ".
      typeOff = " ";
      facetOff = " ";
      for (Class<?> c : (List<Class<?>>) lType) {
        // A type counts as searchable when it is a DBData subclass. Such a type is never added to
        // typeOff, whatever its querytypes_ checkbox says.
        boolean searchable = DBData.class.isAssignableFrom(c);
        String checkbox = request.getParameter("querytypes_" + c.getName());
        // Trace: a non-DBData type A with no querytypes_A parameter goes to both lists. A DBData
        // type B with searchtypes_B absent goes to facetOff only. A type C with both checkboxes
        // present goes to neither list.
        if (!searchable && checkbox == null) {
          typeOff += c.getName() + " ";
          facetOff += c.getName() + " ";
        } else {
          checkbox = request.getParameter("searchtypes_" + c.getName());
          if (checkbox == null) {
            facetOff += c.getName() + " ";
          }
        }
      }
      // Both lists are written on every update, since this branch runs only when opUpdate is set.
      properties.setProperty("query.default.types-off", typeOff);
      properties.setProperty("query.default.types-facet-off", facetOff);
    }

  }

  /**
   * Checks the completed fields in a fixed order and stops at the first failure, so the user sees
   * one warning at a time. The order runs: integer fields, languages, the language limit, name
   * versus additional pack, default admin, urid, Derby, JSync, ip filters, alert thresholds, LDAP
   * filters. Returns true only when every check passes.
   */
  boolean validateValues(JProperties properties) {

    // Check Properties Int Values
    if (!validateIntValues(properties)) {
      return false;
    }

    // Check if languages are consistent
    List<String> langs = Util.splitToList(channel_languages, ", ");
    // The channel's iso-639-codes property gives the allowed codes. With channel_languages giving
    // en, fr, xx and allowed codes en, fr, de, the difference is {xx}. The bad-lang warning then
    // lists xx and the save stops.
    Set<String> availableLang = new HashSet<String>(Util.splitToList(channel.getProperty("iso-639-codes"), ", "));
    Set<String> notAvailableLang = new HashSet<String>(langs);
    notAvailableLang.removeAll(availableLang);

    if (Util.notEmpty(notAvailableLang)) {
      setWarningMsg(glp("msg.lang.bad-lang", Util.join(notAvailableLang, ",")));
      return false;
    }

    // Reached only when every listed language is allowed, which includes an empty list, since an
    // empty list leaves nothing in the difference. An empty list is then refused with the
    // empty-field warning for the languages label.
    if (Util.isEmpty(langs)) {
      setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.prop.ch.languages")));
      return false;
    }

    // Check the language limit
    if (langs.size() > channel.getLimitController().getLanguageLimit()) {
      // A list longer than getLanguageLimit() is refused; for example, three languages against a
      // limit of 2. The warning carries the version text from getJcmsInfo().
      setWarningMsg(glp("msg.limit.lang", channel.getJcmsInfo().getVersion()));
      return false;
    }


    // The name cannot change while an additional pack is installed
    if (!channel_name.equals(channel.getName()) && channel.getJcmsInfo().getAdditionalPack() != null) {
      // The name may change only when getAdditionalPack() is null. Resubmitting the stored name
      // always passes this check.
      setWarningMsg(glp("ui.adm.prop.ch.name-vs-addpack"));
      return false;
    }

    // An unknown id gives null, and the warning shows ??? in place of a name. A known member who
    // is not an administrator is named by getFullName in the same warning.
    Member defAdmin = channel.getMember(channel_default_admin);
    if (defAdmin == null || !defAdmin.isAdmin()) {
      setWarningMsg(glp("ui.adm.prop.mbr.def-adm.error", defAdmin == null ? "???" : defAdmin.getFullName()));
      return false;
    }
    
    // JcmsUtil.checkUrid decides; a rejected urid is echoed in the msg.bad-urid warning.
    if(!JcmsUtil.checkUrid(channel_urid)) {
      setWarningMsg(glp("msg.bad-urid", channel_urid));
      return false;
    }
    
    // Both Derby checks apply only when derby_network_enabled reads true via Util.toBoolean with
    // false as the default.
    if(Util.toBoolean(derby_network_enabled, false) && Util.isEmpty(derby_password)) {
      setWarningMsg(glp("ui.adm.prop.derby.msg.bad-passwd"));
      return false;
    }
    
    // A port Util.toInt turns into -1 counts as invalid, so an explicit port of -1 is refused just
    // like an empty one.
    if(Util.toBoolean(derby_network_enabled, false) && (Util.isEmpty(derby_listening_port) || Util.toInt(derby_listening_port, -1) == -1)) {
      setWarningMsg(glp("ui.adm.prop.derby.msg.bad-port"));
      return false;
    }
    
    // The two JSync checks run only when jsync_enabled reads true. The replica URL is tested
    // before the shared secret, so with both empty only the URL warning appears.
    if(Util.toBoolean(jsync_enabled, false) && Util.isEmpty(jsync_replica_url)) {
      setWarningMsg(glp("ui.adm.prop.jsync.msg.no-replica-url"));
      return false;
    }
    
    if(Util.toBoolean(jsync_enabled, false) && Util.isEmpty(jsync_shared_secret)) {
      setWarningMsg(glp("ui.adm.prop.jsync.msg.no-shared-secret"));
      return false;
    }

    // Seven filter values go through validateRegexp, and the chain stops at the first failure.
    // This method sets no warning of its own for them.
    if(!validateRegexp(channel_admin_ip) || !validateRegexp(channel_workspaces_ip)
        || !validateRegexp(channel_webdav_ipfilter) || !validateRegexp(exportMgr_ipfilter)
        || !validateRegexp(rest_readaccess_ipfilter) || !validateRegexp(rest_writeaccess_ipfilter) ||
        !validateRegexp(jsync_ip)) {
      return false;
    }
    
    // The label strings passed here only name the field in the warning. The thresholds themselves
    // come from siteAlertThreshold and defaultWorkspaceAlertThreshold, after processProperties has
    // filled any missing one.
    if (!validatePercentValues(siteAlertThreshold, glp("ui.adm.mn.files.alert-threshold"))) {
      return false;
    }
    
    if (!validatePercentValues(defaultWorkspaceAlertThreshold, glp("ui.adm.mn.files.default-alert-threshold"))) {
      return false;
    }

    // The user filter is checked before the group filter, so with both bad only the user filter
    // warning is shown.
    if (!validateLdapSearchFilter(ldap_server_userfilter, "ui.adm.prop.ldap.userfilter.warn")) {
      return false;
    }

    if (!validateLdapSearchFilter(ldap_server_groupfilter, "ui.adm.prop.ldap.groupfilter.warn")) {
      return false;
    }

    return true;
  }

  /**
   * Accepts an empty filter. Otherwise it requires the literal {0} placeholder: (uid={0}) passes
   * and (uid=*) fails. Only the presence of the placeholder is tested, not its position or count.
   */
  public boolean validateLdapSearchFilter(String ldapSearchFilter, String warningMessageKey) {
    if (Util.isEmpty(ldapSearchFilter)) {
      return true;
    }

    if (!ldapSearchFilter.contains("{0}")) {
      setWarningMsg(glp(warningMessageKey));
      return false;
    }

    return true;
  }

  /**
   * Refuses an empty value, a value Integer.parseInt rejects, and any integer outside 1 to 100.
   * Every refusal uses the same warning, naming the field and echoing the raw value.
   */
  public boolean validatePercentValues( String values, String field) {
    
    String value= values;
    if(Util.isEmpty(value)) {
      setWarningMsg(glp("ui.adm.prop.integrity.percentfield", field, values));
      return false;
    }

    try {
      int intValue = Integer.parseInt(value);
      // Bounds are 1 to 100 inclusive: 0 and 101 fail, 1, 80 and 100 pass. A decimal such as 12.5
      // fails earlier, in parseInt.
      if(intValue <= 0 || intValue > 100) {
        setWarningMsg(glp("ui.adm.prop.integrity.percentfield", field, values));
        return false;
      }
    } catch (NumberFormatException e) {
      setWarningMsg(glp("ui.adm.prop.integrity.percentfield", field, values));
      return false;
    }
    return true;
  }

  /**
   * Walks integerPropertiesAndLabelsMap in key order and reads each value from the batch, not from
   * the fields. A value that was not written to the batch in this submission is therefore not
   * checked.
   */
  public boolean validateIntValues(JProperties properties) {
    for (String key : integerPropertiesAndLabelsMap.keySet()) {
      String propertyValue = properties.getProperty(key);
      // An empty value is accepted as is and skipped.
      if(Util.isEmpty(propertyValue)) {
        continue;
      }
      try {
        // Integer.parseInt accepts an optional sign and the range -2147483648 to 2147483647. So -5
        // passes, while 99999999999 and 8 0 fail.
        Integer.parseInt(propertyValue);
      } catch (NumberFormatException e) {
        // The warning names the field through the label key mapped to the property key and echoes
        // the raw value. Only the first failing key is reported.
        setWarningMsg(glp("ui.adm.prop.integrity.integerfield", glp(integerPropertiesAndLabelsMap.get(key)), properties.getProperty(key)));
        return false;
      }
    }
    return true;
  }

  public String[] getTypeOn() {
    return Util.split(typeOn, " ");
  }

  public String[] getTypeOff() {
    // Splits the space-separated typeOff on spaces for the form. The leading and trailing spaces
    // that processProperties adds during an update sit around these names.
    return Util.split(typeOff, " ");
  }

  public String[] getTypeFacetOff() {
    // Same split for facetOff, which holds every class in typeOff plus searchable types whose
    // facet box was unchecked.
    return Util.split(facetOff, " ");
  }

  /**
   * Called from the database and Hibernate cache setters to set restartNeeded when a submitted
   * value differs from the stored channel property.
   */
  private void checkRestart(String propName, String propValue) {
    // Once true, the flag stays true, so later setters skip the channel lookup.
    if(restartNeeded) {
      // A restart is already required, no need to check further
      return;
    }
    if("hibernate.cfg.postgresql.prop.hibernate.connection.password".equals(propName)) {
      // A keep field contains a fake value, do not update it
      return;
    }
    
    // Compares as text. Stored false and submitted true sets the flag, while resubmitting the same
    // text leaves it. When nothing is stored, String.equals(null) is false, so any value differs.
    if(!propValue.equals(channel.getProperty(propName))) {
      restartNeeded = true;
    }
  }
  
  /**
   * Convenience form for passwords with no older key to fall back to when reading.
   */
  private String processPasswordField(String fieldName, String fieldValue, JProperties properties, String propertyName) {
    return processPasswordField(fieldName, fieldValue, properties, propertyName, null);
  }
  
  /**
   * Returns the value the field should hold afterwards, which is always a mask or an empty string.
   * Only a new, non-mask submission adds anything to the batch.
   */
  private String processPasswordField(String fieldName, String fieldValue, JProperties properties, String propertyName, String oldPropertyName) {
    // Missing field: the stored value is read with a null default, so an absent new key can fall
    // back to oldPropertyName. The result is then revealed and masked, and the batch is left
    // untouched.
    if(isFieldMissing(fieldName)) {
      // Get previous value revealed
      String propertyValue = channel.getProperty(propertyName, null);
      // For the trust store password, an absent auth.authentication-trustStore-password leads to
      // reading auth.authenticationTrustStorePassword with an empty default. An empty result masks
      // to an empty string.
      if(propertyValue == null) {
        // Try fallback to old property
        propertyValue = channel.getProperty(oldPropertyName, "");
      }
      // Set a fake value to be put out
      return getFakePasswordValue(Util.reveal(propertyValue));
    } else {
      // Check if fake password
      if(isFakePasswordValue(fieldValue)) {
        // A keep field contains a fake value, do not update it
        return fieldValue;
      } else {
        // Update field with new value
        properties.setProperty(propertyName, Util.conceal(fieldValue));
        // A new password is concealed into the batch, and the field gets a mask of the new value's
        // length: secret gives six asterisks. An empty submission is not a mask, so it is
        // concealed and saved too, and the field becomes empty.
        return getFakePasswordValue(fieldValue);
      }
    }
    
  }
  
  /**
   * Masks a password with one asterisk per character, so abc gives ***. An empty password gives an
   * empty string, which isFakePasswordValue does not treat as a mask.
   */
  public static String getFakePasswordValue(String password) {
    if(Util.isEmpty(password)) {
      return "";
    } else {
      StringBuilder sBuffer = new StringBuilder();
      // The mask keeps the password's length and nothing else.
      for(int i = 0; i < password.length(); i++) {
        sBuffer.append("*");
      }
      return sBuffer.toString();
    }
  }
  
  /**
   * Decides whether a submitted password is an untouched mask: processPasswordField keeps the
   * stored password when this returns true.
   */
  public static boolean isFakePasswordValue(String value) {
    if(Util.isEmpty(value)) {
      return false;
    } else {
      // ^\**$ matches strings made only of asterisks. It would also match the empty string, which
      // is why the isEmpty branch answers false first. So *** is a mask, while a*** and an empty
      // value are not.
      return value.matches("^\\**$");
    }
  }

  //
  // ~ Convenient accessors methods: setters and getters.
  // ~ -------------------------------------------------
  //

  public void setOpUpdate(String v) { opUpdate = true; }
   
  /**
   * Getters return the fields as processProperties left them: submitted text after an update,
   * stored channel values on a display, and asterisk masks for every password field.
   */
  public String getBug_report_email() { return bug_report_email; }
  public String getCache_mgr_enabled() { return cache_mgr_enabled; }
  public String getCache_mgr_max_servers_cache_nbr() { return cache_mgr_max_servers_cache_nbr; }
  
  public String getCsp_enabled() { return csp_enabled; }
  public String getCsp_header() { return csp_header; }
  public String getCsp_report_only_header() { return csp_report_only_header; }

  public String getNotification_enabled() { return notification_enabled; }
  public String getChannel_devadmin_enabled() { return channel_devadmin_enabled; }
  public String getChannel_devadmin() { return channel_devadmin; }
  public String getChannel_default_admin() { return channel_default_admin; }
  public String getChannel_default_author() { return channel_default_author; }
  public String getChannel_organization_root_group() { return channel_organization_root_group; }
  public String getChannel_default_email() { return channel_default_email; }

  public String getChannel_default_group() { return channel_default_group; }

  public String getChannel_description() { return channel_description; }
  public String getChannel_is_authentication_required() { return channel_is_authentication_required; }
  public String getChannel_keywords() { return channel_keywords; }
  public String getChannel_default_lang() { return channel_default_lang; }
  public String getChannel_default_country() { return channel_default_country; }
  public String getChannel_default_timezone() { return channel_default_timezone; }
  public String getChannel_lock_timeout() { return channel_lock_timeout; }
  public String getChannel_name() { return channel_name; }
  public String getChannel_languages() { return channel_languages; }

  public String getChannel_sign_up() { return channel_sign_up; }
  public String getChannel_sign_up_valid() { return channel_sign_up_valid; }
  public String getChannel_sign_up_charter() { return channel_sign_up_charter; }
  public String getChannel_sign_up_create_dbmember() { return channel_sign_up_create_dbmember; }
  public String getChannel_sign_form() { return channel_sign_form; }

  public String getChannel_case_sensitive() { return channel_case_sensitive; }
  public String getChannel_accent_sensitive() { return channel_accent_sensitive; }
  public String getChannel_proxy_enabled() { return channel_proxy_enabled; }
  public String getChannel_proxy_conf1_addrs() { return channel_proxy_conf1_addrs; }
  public String getChannel_proxy_conf1_ctxt() { return channel_proxy_conf1_ctxt; }
  public String getChannel_proxy_conf1_baseurl() { return channel_proxy_conf1_baseurl; }
  public String getChannel_proxy_conf1_sslbaseurl() { return channel_proxy_conf1_sslbaseurl; }
  public String getChannel_proxy_conf2_addrs() { return channel_proxy_conf2_addrs; }
  public String getChannel_proxy_conf2_ctxt() { return channel_proxy_conf2_ctxt; }
  public String getChannel_proxy_conf2_baseurl() { return channel_proxy_conf2_baseurl; }
  public String getChannel_proxy_conf2_sslbaseurl() { return channel_proxy_conf2_sslbaseurl; }

  public String getChannel_urid() { return channel_urid; }

  public String getChannel_url() { return channel_url; }

  public String getChannel_admin_ip() { return channel_admin_ip; }
  public String getChannel_workspaces_ip() { return channel_workspaces_ip; }

  public String getChannel_webdav_ipfilter() { return channel_webdav_ipfilter; }
  public String getChannel_webdav_enabled() { return channel_webdav_enabled; }
  public String getDisplay_navigate_root() { return display_navigate_root; }
  public String getDisplay_favorite_ws_root() { return display_favorite_ws_root; }

  public String getHttp_proxy_enabled() { return http_proxy_enabled; }
  public String getHttp_nonProxyHosts() { return http_nonProxyHosts; }
  public String getHttp_proxyHost() { return http_proxyHost; }
  public String getHttp_proxyPort() { return http_proxyPort; }
  public String getHttp_proxy_login() { return http_proxy_login; }
  /**
   * Like every password getter in this class, this returns the mask from processPasswordField once
   * processProperties has run, not the stored password.
   */
  public String getHttp_proxy_password() { return http_proxy_password; }
  public String getHttps_proxyHost() { return https_proxyHost; }
  public String getHttps_proxyPort() { return https_proxyPort; }
  public String getHttps_proxy_login() { return https_proxy_login; }
  public String getHttps_proxy_password() { return https_proxy_password; }

  public String getCookie_max_age() { return cookie_max_age; }

  public String getLdap_enabled() { return ldap_enabled; }
  public String getLdap_server_ssl() { return ldap_server_ssl; }
  public String getLdap_server_hostname() { return ldap_server_hostname; }
  public String getLdap_server_port() { return ldap_server_port; }
  public String getLdap_server_login() { return ldap_server_login; }
  public String getLdap_server_password() { return ldap_server_password; }
  
  
  public String getLdap_periodic_sync_enabled() { return ldap_periodic_sync_enabled; }
  public String getLdap_periodic_sync_schedule() { return ldap_periodic_sync_schedule; }

  public String getLdap_server_suffix() { return ldap_server_suffix; }
  public String getLdap_server_userfilter() { return ldap_server_userfilter; }
  public String getLdap_server_userobjectclass() { return ldap_server_userobjectclass; }
  public String getLdap_synchronize_enable() { return ldap_synchronize_enable; }
  public String getLdap_synchronize_auth_enable() { return ldap_synchronize_auth_enable; }
  public String getLdap_synchronize_create_dbmbr() { return ldap_synchronize_create_dbmbr; }
  public String getLdap_mapping_login() { return ldap_mapping_login; }
  public String getLdap_mapping_name() { return ldap_mapping_name; }
  public String getLdap_mapping_firstName() { return ldap_mapping_firstName; }
  public String getLdap_mapping_salutation() { return ldap_mapping_salutation; }
  public String getLdap_mapping_organization() { return ldap_mapping_organization; }
  public String getLdap_mapping_department() { return ldap_mapping_department; }
  public String getLdap_mapping_manager() { return ldap_mapping_manager; }
  public String getLdap_mapping_jobTitle() { return ldap_mapping_jobTitle; }
  public String getLdap_mapping_mail() { return ldap_mapping_mail; }
  public String getLdap_mapping_phone() { return ldap_mapping_phone; }
  public String getLdap_mapping_mobile() { return ldap_mapping_mobile; }
  public String getLdap_mapping_street() { return ldap_mapping_street; }
  public String getLdap_mapping_postalCode() { return ldap_mapping_postalCode; }
  public String getLdap_mapping_poBox() { return ldap_mapping_poBox; }
  public String getLdap_mapping_region() { return ldap_mapping_region; }
  public String getLdap_mapping_locality() { return ldap_mapping_locality; }
  public String getLdap_mapping_country() { return ldap_mapping_country; }
  public String getLdap_mapping_language() { return ldap_mapping_language; }
  public String getLdap_mapping_address() { return ldap_mapping_address; }
  public String getLdap_mapping_info() { return ldap_mapping_info; }
  
  public String getLdap_server_groupsuffix() { return ldap_server_groupsuffix; }
  public String getLdap_server_groupfilter() { return ldap_server_groupfilter; }
  public String getLdap_server_groupobjectclass() { return ldap_server_groupobjectclass; }
  public String getLdap_synchronizegroups_enable() { return ldap_synchronizegroups_enable; }
  public String getLdap_grpmapping_name() { return ldap_grpmapping_name; }
  public String getLdap_grpmapping_member() { return ldap_grpmapping_member; }
  public String getLdap_grpmapping_uuid() { return ldap_grpmapping_uuid; }

  public String getAnalytics_enable() { return analytics_enable; }
  public String getAnalytics_resolvehost() { return analytics_resolvehost; }

  public String getMail_enabled() { return mail_enabled; }
  public String getMail_smtp_host() { return mail_smtp_host; }
  public String getMail_smtp_port() { return mail_smtp_port; }
  public String getMail_smtp_login() { return mail_smtp_login; }
  public String getMail_smtp_password() { return mail_smtp_password; }
  public String getMail_send_with_site_email() { return mail_send_with_site_email; }
  
  public String getJsync_enabled() { return jsync_enabled; }
  public String getJsync_replica_url() { return jsync_replica_url; }
  public String getJsync_leader_url() { return jsync_leader_url; }
  public String getJsync_startup_join() { return jsync_startup_join; }

  public String getJsync_can_be_joined() { return jsync_can_be_joined; }
  public String getJsync_can_leader_join() { return jsync_can_leader_join; }
  public String getJsync_update_mode() { return jsync_update_mode; }
  public String getJsync_stab_delay() { return jsync_stab_delay; }
  public String getJsync_ip() { return jsync_ip; }
  public String getJsync_explicit_replica_list() { return jsync_explicit_replica_list; }
  public String getJsync_replica_startup_join() { return jsync_replica_startup_join; }
  public String getJsync_shared_secret() { return jsync_shared_secret; }

  public String getQuery_adv_refine_roots() { return query_adv_refine_roots; }
  public String getQuery_refine_roots() { return query_refine_roots; }
  public String getQuery_search_roots() { return query_search_roots; }

  public String getChannel_tag_root() { return channel_tag_root; }

  public String getQuery_sort_fo() { return query_sort_fo; }
  public String getQuery_sort_bo() { return query_sort_bo; }
  public String getQuery_sort_mbr_fo() { return query_sort_mbr_fo; }
  public String getQuery_sort_mbr_topbar() { return query_sort_mbr_topbar; }

  public String getQuery_facets_text_cat() { return query_facets_text_cat; }
  public String getQuery_facets_text_file() { return query_facets_text_file; }
  public String getQuery_facets_categories() { return query_facets_categories; }
  public String getQuery_facets_tags() { return query_facets_tags; }

  public String getQuery_facets_types() { return query_facets_types; }
  public String getQuery_facets_ugcs() { return query_facets_ugcs; }
  public String getQuery_facets_docs() { return query_facets_docs; }
  public String getQuery_facets_date() { return query_facets_date; }
  public String getQuery_facets_lang() { return query_facets_lang; }
  public String getQuery_facets_author() { return query_facets_author; }
  public String getQuery_facets_pstatus() { return query_facets_pstatus; }

  /**
   * Setters store the raw submitted text. Parsing and range checks happen later, in
   * validateIntValues, validatePercentValues and validateValues, after processProperties has run.
   */
  public void setBug_report_email(String bug_report_email) {
    this.bug_report_email = bug_report_email;
  }
  public void setCache_mgr_enabled(String cache_mgr_enabled) {
    this.cache_mgr_enabled = cache_mgr_enabled;
  }
  public void setCache_mgr_max_servers_cache_nbr(String cache_mgr_max_servers_cache_nbr) {
    this.cache_mgr_max_servers_cache_nbr = cache_mgr_max_servers_cache_nbr;
  }

  /**
   * CSP values are stored verbatim. No setter in this group checks or trims the header text.
   */
  public void setCsp_enabled(String string) {
    csp_enabled = string;    
  }

  public void setCsp_header(String string) {
    csp_header = string;
    
  }

  public void setCsp_report_only_header(String string) {
    csp_report_only_header = string; 
  }

  public void setNotification_enabled(String notification_enabled) {
    this.notification_enabled = notification_enabled;
  }
  public void setChannel_devadmin_enabled(String channel_devadmin_enabled) {
    this.channel_devadmin_enabled = channel_devadmin_enabled;
  }
  public void setChannel_devadmin(String channel_devadmin) {
    this.channel_devadmin = channel_devadmin;
  }
  public void setChannel_default_admin(String channel_default_admin) {
    this.channel_default_admin = channel_default_admin;
  }
  public void setChannel_default_author(String channel_default_author) {
    this.channel_default_author = channel_default_author;
  }
  public void setChannel_organization_root_group(String channel_organization_root_group) {
    this.channel_organization_root_group = channel_organization_root_group;
  }

  public void setChannel_default_email(String channel_default_email) {
    this.channel_default_email = channel_default_email;
  }
  public void setChannel_default_group(String channel_default_group) {
    this.channel_default_group = channel_default_group;
  }

  public void setChannel_description(String channel_description) {
    this.channel_description = channel_description;
  }
  public void setChannel_is_authentication_required(String channel_is_authentication_required) {
    this.channel_is_authentication_required = channel_is_authentication_required;
  }
  public void setChannel_keywords(String channel_keywords) {
    this.channel_keywords = channel_keywords;
  }
  public void setChannel_default_lang(String channel_default_lang) {
    this.channel_default_lang = channel_default_lang;
  }
  public void setChannel_default_country(String channel_default_country) {
    this.channel_default_country = channel_default_country;
  }
  public void setChannel_default_timezone(String channel_default_timezone) {
    this.channel_default_timezone = channel_default_timezone;
  }
  public void setChannel_lock_timeout(String channel_lock_timeout) {
    this.channel_lock_timeout = channel_lock_timeout;
  }
  public void setChannel_name(String channel_name) {
    this.channel_name = channel_name;
  }

  // Removes duplicate languages, keeping their order
  public void setChannel_languages(String languages) {
    // Splits the input with Util.splitToList on ", " and feeds the parts to a LinkedHashSet, which
    // keeps the first occurrence of each code and its position.
    List<String> langList = Util.splitToList(languages, ", ");
    Set<String> langSet = new LinkedHashSet<String>();
    langSet.addAll(langList);
    // Joined back with a bare comma, so parts en, fr, en become en,fr. validateValues later splits
    // this same field to check each language against the allowed codes.
    this.channel_languages = Util.join(langSet, ",");
  }

  public void setChannel_sign_up(String channel_sign_up) {
    this.channel_sign_up = channel_sign_up;
  }
  public void setChannel_sign_up_valid(String channel_sign_up_valid) {
    this.channel_sign_up_valid = channel_sign_up_valid;
  }
  public void setChannel_sign_up_charter(String channel_sign_up_charter) {
    this.channel_sign_up_charter = channel_sign_up_charter;
  }
  public void setChannel_sign_up_create_dbmember(String channel_sign_up_create_dbmember) {
    this.channel_sign_up_create_dbmember = channel_sign_up_create_dbmember;
  }
  public void setChannel_sign_form(String channel_sign_form) {
    this.channel_sign_form = channel_sign_form;
  }

  public void setChannel_case_sensitive(String channel_case_sensitive) {
    this.channel_case_sensitive = channel_case_sensitive;
  }
  public void setChannel_accent_sensitive(String channel_accent_sensitive) {
    this.channel_accent_sensitive = channel_accent_sensitive;
  }
  public void setChannel_proxy_enabled(String channel_proxy_enabled) {
    this.channel_proxy_enabled = channel_proxy_enabled;
  }
  public void setChannel_proxy_conf1_addrs(String channel_proxy_conf1_addrs) {
    this.channel_proxy_conf1_addrs = channel_proxy_conf1_addrs;
  }
  public void setChannel_proxy_conf1_ctxt(String channel_proxy_conf1_ctxt) {
    this.channel_proxy_conf1_ctxt = channel_proxy_conf1_ctxt;
  }
  public void setChannel_proxy_conf1_baseurl(String channel_proxy_conf1_baseurl) {
    this.channel_proxy_conf1_baseurl = channel_proxy_conf1_baseurl;
  }
  public void setChannel_proxy_conf1_sslbaseurl(String channel_proxy_conf1_sslbaseurl) {
    this.channel_proxy_conf1_sslbaseurl = channel_proxy_conf1_sslbaseurl;
  }
  public void setChannel_proxy_conf2_addrs(String channel_proxy_conf2_addrs) {
    this.channel_proxy_conf2_addrs = channel_proxy_conf2_addrs;
  }
  public void setChannel_proxy_conf2_ctxt(String channel_proxy_conf2_ctxt) {
    this.channel_proxy_conf2_ctxt = channel_proxy_conf2_ctxt;
  }
  public void setChannel_proxy_conf2_baseurl(String channel_proxy_conf2_baseurl) {
    this.channel_proxy_conf2_baseurl = channel_proxy_conf2_baseurl;
  }
  public void setChannel_proxy_conf2_sslbaseurl(String channel_proxy_conf2_sslbaseurl) {
    this.channel_proxy_conf2_sslbaseurl = channel_proxy_conf2_sslbaseurl;
  }

  public void setChannel_urid(String channel_urid) {
    this.channel_urid = channel_urid;
  }
  public void setChannel_url(String channel_url) {
    this.channel_url = channel_url;
  }

  public void setChannel_admin_ip(String channel_admin_ip) {
    this.channel_admin_ip = channel_admin_ip;
  }

  public void setChannel_workspaces_ip(String channel_workspaces_ip) {
    this.channel_workspaces_ip = channel_workspaces_ip;
  }

  public void setChannel_webdav_ipfilter(String channel_webdav_ipfilter) {
    this.channel_webdav_ipfilter = channel_webdav_ipfilter;
  }
  public void setChannel_webdav_enabled(String channel_webdav_enabled) {
    this.channel_webdav_enabled = channel_webdav_enabled;
  }
  public void setDisplay_navigate_root(String display_navigate_root) {
    this.display_navigate_root = display_navigate_root;
  }
  public void setDisplay_favorite_ws_root(String display_favorite_ws_root) {
    this.display_favorite_ws_root = display_favorite_ws_root;
  }

  public void setHttp_proxy_enabled(String http_proxy_enabled) {
    this.http_proxy_enabled = http_proxy_enabled;
  }
  public void setHttp_nonProxyHosts(String http_nonProxyHosts) {
    this.http_nonProxyHosts = http_nonProxyHosts;
  }
  public void setHttp_proxyHost(String http_proxyHost) {
    this.http_proxyHost = http_proxyHost;
  }
  public void setHttp_proxyPort(String http_proxyPort) {
    this.http_proxyPort = http_proxyPort;
  }
  public void setHttp_proxy_login(String http_proxy_login) {
    this.http_proxy_login = http_proxy_login;
  }
  /**
   * A value made only of asterisks is read by processPasswordField as the unchanged mask, so the
   * stored proxy password is kept.
   */
  public void setHttp_proxy_password(String http_proxy_password) {
    this.http_proxy_password = http_proxy_password;
  }
  public void setHttps_proxyHost(String https_proxyHost) {
    this.https_proxyHost = https_proxyHost;
  }
  public void setHttps_proxyPort(String https_proxyPort) {
    this.https_proxyPort = https_proxyPort;
  }
  public void setHttps_proxy_login(String https_proxy_login) {
    this.https_proxy_login = https_proxy_login;
  }
  public void setHttps_proxy_password(String https_proxy_password) {
    this.https_proxy_password = https_proxy_password;
  }

  public void setCookie_max_age(String cookie_max_age) { this.cookie_max_age = cookie_max_age; }

  public void setLdap_enabled(String ldap_enabled) {
    this.ldap_enabled = ldap_enabled;
  }
  public void setLdap_server_ssl(String ldap_server_ssl) {
    this.ldap_server_ssl = ldap_server_ssl;
  }
  public void setLdap_server_hostname(String ldap_server_hostname) {
    this.ldap_server_hostname = ldap_server_hostname;
  }
  public void setLdap_server_port(String ldap_server_port) {
    this.ldap_server_port = ldap_server_port;
  }
  
  public void setLdap_server_login(String ldap_server_login) {
    this.ldap_server_login = ldap_server_login;
  }
  public void setLdap_server_password(String ldap_server_password) {
    this.ldap_server_password = ldap_server_password;
  }
  
  public void setLdap_periodic_sync_enabled(String ldap_periodic_sync_enabled) {
    this.ldap_periodic_sync_enabled = ldap_periodic_sync_enabled;
  }
  public void setLdap_periodic_sync_schedule(String ldap_periodic_sync_schedule) {
    this.ldap_periodic_sync_schedule = ldap_periodic_sync_schedule;
  }
  public void setLdap_server_suffix(String ldap_server_suffix) {
    this.ldap_server_suffix = ldap_server_suffix;
  }
  public void setLdap_server_userfilter(String ldap_server_userfilter) {
    // Whatever is set here must contain {0} when non-empty, or validateValues refuses the save.
    this.ldap_server_userfilter = ldap_server_userfilter;
  }
  public void setLdap_server_userobjectclass(String ldap_server_userobjectclass) {
    this.ldap_server_userobjectclass = ldap_server_userobjectclass;
  }
  public void setLdap_synchronize_enable(String ldap_synchronize_enable) {
    this.ldap_synchronize_enable = ldap_synchronize_enable;
  }
  public void setLdap_synchronize_auth_enable(String ldap_synchronize_auth_enable) {
    this.ldap_synchronize_auth_enable = ldap_synchronize_auth_enable;
  }
  public void setLdap_synchronize_create_dbmbr(String ldap_synchronize_create_dbmbr) {
    this.ldap_synchronize_create_dbmbr = ldap_synchronize_create_dbmbr;
  }
  public void setLdap_mapping_login(String ldap_mapping_login) {
    this.ldap_mapping_login = ldap_mapping_login;
  }
  public void setLdap_mapping_name(String ldap_mapping_name) {
    this.ldap_mapping_name = ldap_mapping_name;
  }
  public void setLdap_mapping_firstName(String ldap_mapping_firstName) {
    this.ldap_mapping_firstName = ldap_mapping_firstName;
  }
  public void setLdap_mapping_salutation(String ldap_mapping_salutation) {
    this.ldap_mapping_salutation = ldap_mapping_salutation;
  }
  public void setLdap_mapping_organization(String ldap_mapping_organization) {
    this.ldap_mapping_organization = ldap_mapping_organization;
  }
  public void setLdap_mapping_department(String ldap_mapping_department) {
    this.ldap_mapping_department = ldap_mapping_department;
  }
  public void setLdap_mapping_manager(String ldap_mapping_manager) {
    this.ldap_mapping_manager = ldap_mapping_manager;
  }
  public void setLdap_mapping_jobTitle(String ldap_mapping_jobTitle) {
    this.ldap_mapping_jobTitle = ldap_mapping_jobTitle;
  }
  public void setLdap_mapping_mail(String ldap_mapping_mail) {
    this.ldap_mapping_mail = ldap_mapping_mail;
  }
  public void setLdap_mapping_phone(String ldap_mapping_phone) {
    this.ldap_mapping_phone = ldap_mapping_phone;
  }
  public void setLdap_mapping_mobile(String ldap_mapping_mobile) {
    this.ldap_mapping_mobile = ldap_mapping_mobile;
  }
  public void setLdap_mapping_street(String ldap_mapping_street) {
    this.ldap_mapping_street = ldap_mapping_street;
  }
  public void setLdap_mapping_postalCode(String ldap_mapping_postalCode) {
    this.ldap_mapping_postalCode = ldap_mapping_postalCode;
  }
  public void setLdap_mapping_poBox(String ldap_mapping_poBox) {
    this.ldap_mapping_poBox = ldap_mapping_poBox;
  }
  public void setLdap_mapping_region(String ldap_mapping_region) {
    this.ldap_mapping_region = ldap_mapping_region;
  }
  public void setLdap_mapping_locality(String ldap_mapping_locality) {
    this.ldap_mapping_locality = ldap_mapping_locality;
  }
  public void setLdap_mapping_country(String ldap_mapping_country) {
    this.ldap_mapping_country = ldap_mapping_country;
  }
  public void setLdap_mapping_language(String ldap_mapping_language) {
    this.ldap_mapping_language = ldap_mapping_language;
  }
  public void setLdap_mapping_address(String ldap_mapping_address) {
    this.ldap_mapping_address = ldap_mapping_address;
  }
  public void setLdap_mapping_info(String ldap_mapping_info) {
    this.ldap_mapping_info = ldap_mapping_info;
  }
  public void setLdap_server_groupsuffix(String ldap_server_groupsuffix) {
    this.ldap_server_groupsuffix = ldap_server_groupsuffix;
  }
  public void setLdap_server_groupfilter(String ldap_server_groupfilter) {
    this.ldap_server_groupfilter = ldap_server_groupfilter;
  }
  public void setLdap_server_groupobjectclass(String ldap_server_groupobjectclass) {
    this.ldap_server_groupobjectclass = ldap_server_groupobjectclass;
  }
  public void setLdap_synchronizegroups_enable(String ldap_synchronizegroups_enable) {
    this.ldap_synchronizegroups_enable = ldap_synchronizegroups_enable;
  }
  public void setLdap_grpmapping_name(String ldap_grpmapping_name) {
    this.ldap_grpmapping_name = ldap_grpmapping_name;
  }
  public void setLdap_grpmapping_member(String ldap_grpmapping_member) {
    this.ldap_grpmapping_member = ldap_grpmapping_member;
  }
  public void setLdap_grpmapping_uuid(String ldap_grpmapping_uuid) {
    this.ldap_grpmapping_uuid = ldap_grpmapping_uuid;
  }

  public void setAnalytics_enable(String analytics_enable) {
    this.analytics_enable = analytics_enable;
  }
  public void setAnalytics_resolvehost(String analytics_resolvehost) {
    this.analytics_resolvehost = analytics_resolvehost;
  }

  public void setMail_enabled(String mail_enabled) {
    this.mail_enabled = mail_enabled;
  }
  public void setMail_smtp_host(String mail_smtp_host) {
    this.mail_smtp_host = mail_smtp_host;
  }
  public void setMail_smtp_port(String mail_smtp_port) {
    this.mail_smtp_port = mail_smtp_port;
  }
  public void setMail_smtp_login(String mail_smtp_login) {
    this.mail_smtp_login = mail_smtp_login;
  }
  public void setMail_smtp_password(String mail_smtp_password) {
    this.mail_smtp_password = mail_smtp_password;

  }

  public void setMail_send_with_site_email(String mail_send_with_site_email) {
    this.mail_send_with_site_email = mail_send_with_site_email;
  }

  public void setQuery_adv_refine_roots(String query_adv_refine_roots) {
    this.query_adv_refine_roots = query_adv_refine_roots;
  }
  public void setQuery_refine_roots(String query_refine_roots) {
    this.query_refine_roots = query_refine_roots;
  }
  public void setQuery_search_roots(String query_search_roots) {
    this.query_search_roots = query_search_roots;
  }

  public void setChannel_tag_root(String channel_tag_root) {
    this.channel_tag_root = channel_tag_root;
  }

  public void setQuery_sort_fo(String query_sort_fo) {
    this.query_sort_fo = query_sort_fo;
  }
  public void setQuery_sort_bo(String query_sort_bo) {
    this.query_sort_bo = query_sort_bo;
  }
  public void setQuery_sort_mbr_fo(String query_sort_mbr_fo) {
    this.query_sort_mbr_fo = query_sort_mbr_fo;
  }
  public void setQuery_sort_mbr_topbar(String query_sort_mbr_topbar) {
    this.query_sort_mbr_topbar = query_sort_mbr_topbar;
  }

  public void setQuery_facets_text_cat(String query_facets_text_cat) {
    this.query_facets_text_cat = query_facets_text_cat;
  }
  public void setQuery_facets_text_file(String query_facets_text_file) {
    this.query_facets_text_file = query_facets_text_file;
  }
  public void setQuery_facets_categories(String query_facets_categories) {
    this.query_facets_categories = query_facets_categories;
  }
  public void setQuery_facets_tags(String query_facets_tags) {
    this.query_facets_tags = query_facets_tags;
  }
  public void setQuery_facets_types(String query_facets_types) {
    this.query_facets_types = query_facets_types;
  }
  public void setQuery_facets_ugcs(String query_facets_ugcs) {
    this.query_facets_ugcs = query_facets_ugcs;
  }
  public void setQuery_facets_docs(String query_facets_docs) { this.query_facets_docs = query_facets_docs; }
  public void setQuery_facets_date(String query_facets_date) {
    this.query_facets_date = query_facets_date;
  }
  public void setQuery_facets_lang(String query_facets_lang) {
    this.query_facets_lang = query_facets_lang;
  }
  public void setQuery_facets_author(String query_facets_author) {
    this.query_facets_author = query_facets_author;
  }
  public void setQuery_facets_pstatus(String query_facets_pstatus) {
    this.query_facets_pstatus = query_facets_pstatus;
  }

  public String getChannel_default_index() { return channel_default_index; }
  public String getChannel_default_portal() { return channel_default_portal; }
  public String getChannel_default_printportal() { return channel_default_printportal; }
  public String getChannel_app_portal() { return channel_app_portal; }
  public String getChannel_topbar_navigation_portlet() { return channel_topbar_navigation_portlet; }
  
  public void setChannel_topbar_navigation_portlet(String v) { this.channel_topbar_navigation_portlet = v; }

  public void setChannel_default_index(String channel_default_index) {
    this.channel_default_index = channel_default_index;
  }
  public void setChannel_default_portal(String channel_default_portal) {
    this.channel_default_portal = channel_default_portal;
  }
  public void setChannel_default_printportal(String channel_default_printportal) {
    this.channel_default_printportal = channel_default_printportal;
  }
  public void setChannel_app_portal(String channel_app_portal) {
    this.channel_app_portal = channel_app_portal;
  }

  public String getChannel_default_show_adminicon() { return channel_default_show_adminicon; }
  public void setChannel_default_show_adminicon(String v) { channel_default_show_adminicon = v; }

  public String getChannel_gzip_filter_enabled() { return channel_gzip_filter_enabled; }
  public void setChannel_gzip_filter_enabled(String v) { this.channel_gzip_filter_enabled = v; }

  public String getChannel_jspacker_enabled() { return channel_jspacker_enabled; }
  public void setChannel_jspacker_enabled(String v) { this.channel_jspacker_enabled = v; }
  
  public String getChannel_jspacker_compressor_enabled() { return channel_jspacker_compressor_enabled; }
  public void setChannel_jspacker_compressor_enabled(String v) { this.channel_jspacker_compressor_enabled = v; }

  public String getChannel_csspacker_enabled() { return channel_csspacker_enabled; }
  public void setChannel_csspacker_enabled(String v) { this.channel_csspacker_enabled = v; }
  
  public String getChannel_csspacker_compressor_enabled() { return channel_csspacker_compressor_enabled; }
  public void setChannel_csspacker_compressor_enabled(String v) { this.channel_csspacker_compressor_enabled = v; }

  public String getChannel_packer_cache_expiration() { return channel_packer_cache_expiration; }
  public void setChannel_packer_cache_expiration(String v) { this.channel_packer_cache_expiration = v; }

  public String getChannel_packer_version() { return channel_packer_version; }
  public void setChannel_packer_version(String v) { this.channel_packer_version = v; }

  public String getChannel_dev_tools_enabled() { return channel_dev_tools_enabled; }
  public void setChannel_dev_tools_enabled(String v) { this.channel_dev_tools_enabled = v; }
  
  public String getChannel_dev_mode_enabled() { return channel_dev_mode_enabled; }
  public void setChannel_dev_mode_enabled(String v) { this.channel_dev_mode_enabled = v; }
  
  public String getTag_thumbnail_thumbshot_url() { return tag_thumbnail_thumbshot_url; }
  public void setTag_thumbnail_thumbshot_url(String v) { this.tag_thumbnail_thumbshot_url = v; }
  
  public String getEmoji_use_cdn() { return emoji_use_cdn; }
  public void setEmoji_use_cdn(String v) { this.emoji_use_cdn = v; 
    
    // Compared with the stored value on every call. A difference sets invalidateJsCache, which is
    // never cleared afterwards, so one change is enough for processAction to drop the
    // js_properties cache entry after a successful save.
    if (!emoji_use_cdn.equals(channel.getProperty("js.twemoji.use-cdn"))) {
      invalidateJsCache = true;
    }
  }
  
  public String getStore_backup_enabled() { return store_backup_enabled; }
  public void setStore_backup_enabled(String v) { this.store_backup_enabled = v; }
  public String getMember_photo_upload() { return member_photo_upload; }
  public void setMember_photo_upload(String v) { this.member_photo_upload = v; }
  public String getMember_email_visible() { return member_email_visible; }
  public void setMember_email_visible(String v) { this.member_email_visible = v; }
  public String getMember_status_visible() { return member_status_visible; }
  public void setMember_status_visible(String v) { this.member_status_visible = v; }

  public String getMajor_update_default() { return major_update_default; }
  public void setMajor_update_default(String v) { this.major_update_default = v; }
  
  public String getChannel_default_workspace() { return channel_default_workspace; }
  /**
   * When this reads true through Util.toBoolean, the two JSync emptiness checks in validateValues
   * become active.
   */
  public void setJsync_enabled(String v) { this.jsync_enabled = v; }
  public void setChannel_default_workspace(String channel_default_workspace) {
    this.channel_default_workspace = channel_default_workspace;
  }

  public void setJsync_replica_url(String jsync_replica_url) {
    this.jsync_replica_url = jsync_replica_url;
  }
  public void setJsync_leader_url(String jsync_leader_url) {
    this.jsync_leader_url = jsync_leader_url;
  }
  public void setJsync_startup_join(String jsync_startup_join) {
    this.jsync_startup_join = jsync_startup_join;
  }
  public void setJsync_can_be_joined(String jsync_can_be_joined) {
    this.jsync_can_be_joined = jsync_can_be_joined;
  }
  public void setJsync_can_leader_join(String jsync_can_leader_join) {
    this.jsync_can_leader_join = jsync_can_leader_join;
  }
  public void setJsync_update_mode(String jsync_update_mode) {
    this.jsync_update_mode = jsync_update_mode;
  }
  public void setJsync_stab_delay(String jsync_stab_delay) {
    this.jsync_stab_delay = jsync_stab_delay;
  }
  public void setJsync_ip(String jsync_ip) {
    this.jsync_ip = jsync_ip;
  }
  public void setJsync_explicit_replica_list(String jsync_explicit_replica_list) {
    this.jsync_explicit_replica_list = jsync_explicit_replica_list;
  }
  public void setJsync_replica_startup_join(String jsync_replica_startup_join) {
    this.jsync_replica_startup_join = jsync_replica_startup_join;
  }
  public void setJsync_shared_secret(String jsync_shared_secret) {
    this.jsync_shared_secret = jsync_shared_secret;
  }

  public String getAuth_throttle_enabled() { return auth_throttle_enabled; }
  public void setAuth_throttle_enabled(String auth_throttle_enabled) { this.auth_throttle_enabled = auth_throttle_enabled; }
  public String getAuth_throttle_range() { return auth_throttle_range; }
  public void setAuth_throttle_range(String auth_throttle_range) { this.auth_throttle_range = auth_throttle_range; }
  public String getAuth_throttle_threshold() { return auth_throttle_threshold; }
  public void setAuth_throttle_threshold(String auth_throttle_threshold) { this.auth_throttle_threshold = auth_throttle_threshold; }
  public String getAuth_throttle_throttling_duration() { return auth_throttle_throttling_duration; }
  public void setAuth_throttle_throttling_duration(String auth_throttle_throttling_duration) { this.auth_throttle_throttling_duration = auth_throttle_throttling_duration; }

  public String getChannel_ssl_enabled() { return channel_ssl_enabled; }
  public void setChannel_ssl_enabled(String channel_ssl_enabled) { this.channel_ssl_enabled = channel_ssl_enabled; }
  public String getChannel_ssl_port() { return channel_ssl_port; }
  public void setChannel_ssl_port(String channel_ssl_port) { this.channel_ssl_port = channel_ssl_port; }

  public String getChannel_ssl_client_authentication_enabled() { return channel_ssl_client_authentication_enabled; }
  public void setChannel_ssl_client_authentication_enabled(String channel_ssl_client_authentication_enabled) { this.channel_ssl_client_authentication_enabled = channel_ssl_client_authentication_enabled; }
  public String getChannel_ssl_client_authentication_user_regex() { return channel_ssl_client_authentication_user_regex; }
  public void setChannel_ssl_client_authentication_user_regex(String channel_ssl_client_authentication_user_regex) { this.channel_ssl_client_authentication_user_regex = channel_ssl_client_authentication_user_regex; }
  
  public String getChannel_jwt_authentication_enabled() { return channel_jwt_authentication_enabled; }
  public void setChannel_jwt_authentication_enabled(String channel_jwt_authentication_enabled) { this.channel_jwt_authentication_enabled = channel_jwt_authentication_enabled; }

  public void setChannel_pki_authenticationTrustStore(String v) { this.channel_pki_authenticationTrustStore = v; }
  public String getChannel_pki_authenticationTrustStore() { return channel_pki_authenticationTrustStore; }
  public void setChannel_pki_authenticationTrustStorePassword(String v) { this.channel_pki_authenticationTrustStorePassword = v; }
  public String getChannel_pki_authenticationTrustStorePassword() { return channel_pki_authenticationTrustStorePassword; }
  public void setChannel_pki_authenticationCRLDirPath(String v) { this.channel_pki_authenticationCRLDirPath = v; }
  public String getChannel_pki_authenticationCRLDirPath() { return channel_pki_authenticationCRLDirPath; }
  
  public void setChannel_pki_privateKey(String v) { this.channel_pki_privateKey = v; }
  public String getChannel_pki_privateKey() { return channel_pki_privateKey; }
  public void setChannel_pki_privateKeyPassword(String v) { this.channel_pki_privateKeyPassword = v; }
  public String getChannel_pki_privateKeyPassword() { return channel_pki_privateKeyPassword; }

  
  public String getAuthmgr_allow_admin_cookie() { return authmgr_allow_admin_cookie; }
  public void setAuthmgr_allow_admin_cookie(String authmgr_allow_admin_cookie) { this.authmgr_allow_admin_cookie = authmgr_allow_admin_cookie; }
  public String getAuthmgr_persistent_show_option() { return authmgr_persistent_show_option; }
  public void setAuthmgr_persistent_show_option(String authmgr_persistent_show_option) { this.authmgr_persistent_show_option = authmgr_persistent_show_option; }
  public String getAuthmgr_persistent_default_value() { return authmgr_persistent_default_value; }
  public void setAuthmgr_persistent_default_value(String authmgr_persistent_default_value) { this.authmgr_persistent_default_value = authmgr_persistent_default_value; }
  
  public String getAudience_rights_enabled() { return audience_rights_enabled; }
  public void setAudience_rights_enabled(String v) { this.audience_rights_enabled = v; }
  public String[] getAudience_rights_axes() { return audience_rights_axes; }
  /**
   * Stores the array as given. processProperties joins it with spaces only when opUpdate is set.
   */
  public void setAudience_rights_axes(String[] v) { this.audience_rights_axes = v; }
  
  public String getJx_rss_enabled() { return jx_rss_enabled; }
  public void setJx_rss_enabled(String v) { this.jx_rss_enabled = v; }

  public String getFileProcessor_enabled() { return fileprocessor_enabled; }
  public void setFileProcessor_enabled(String v) { this.fileprocessor_enabled = v; }

  public String getImportMgr_enabled() { return importMgr_enabled; }
  public void setImportMgr_enabled(String importMgr_enabled) { this.importMgr_enabled = importMgr_enabled; }
  public String getImportMgr_importAuthor() { return importMgr_importAuthor; }
  public void setImportMgr_importAuthor(String importMgr_importAuthor) { this.importMgr_importAuthor = importMgr_importAuthor; }
  public String getImportMgr_importWorkspace() { return importMgr_importWorkspace; }
  public void setImportMgr_importWorkspace(String importMgr_importWorkspace) { this.importMgr_importWorkspace = importMgr_importWorkspace; }
  public String getImportMgr_importRoot() { return importMgr_importRoot; }
  public void setImportMgr_importRoot(String importMgr_importRoot) { this.importMgr_importRoot = importMgr_importRoot; }

  // Export Mgr
  public String getExportMgr_enabled() { return exportMgr_enabled; }
  public void setExportMgr_enabled(String exportMgr_enabled) { this.exportMgr_enabled = exportMgr_enabled; }
  public String getExportMgr_ipfilter() { return exportMgr_ipfilter; }
  /**
   * The export filter goes through validateRegexp in validateValues like the other ip filters.
   */
  public void setExportMgr_ipfilter(String v) { this.exportMgr_ipfilter = v; }
  
  // Mail incoming
  public String getMail_incoming_enabled() { return mail_incoming_enabled; }
  public String getMail_incoming_label() { return mail_incoming_label; }
  public String getMail_incoming_suffix() { return mail_incoming_suffix; }
  public String getMail_incoming_archive() { return mail_incoming_archive; }
  public String getMail_incoming_archive_check() { return mail_incoming_archive_check; }
  public String getMail_account_label_default() { return mail_account_label_default; }
  public String getMail_account_default_enabled() { return mail_account_default_enabled; }
  public String getMail_account_default_host() { return mail_account_default_host; }
  public String getMail_account_default_port() { return mail_account_default_port; }
  public String getMail_account_default_protocol() { return mail_account_default_protocol; }
  public String getMail_account_default_login() { return mail_account_default_login; }
  public String getMail_account_default_password() { return mail_account_default_password; }
  public String getMail_account_default_mbox() { return mail_account_default_mbox; }
  public String getMail_account_default_schedule() { return mail_account_default_schedule; }
  public String getMail_account_default_author() { return mail_account_default_author; }
  public String getMail_account_default_ws() { return mail_account_default_ws; }
  public String getMail_account_default_expunge() { return mail_account_default_expunge; }
  public String getMail_account_default_ssl() { return mail_account_default_ssl; }
  
  /**
   * Incoming mail and default account setters only store the text. The default account port is the
   * one value here that validateIntValues checks.
   */
  public void setMail_incoming_enabled(String v) { mail_incoming_enabled = v; }
  public void setMail_incoming_label(String v) { mail_incoming_label = v; }
  public void setMail_incoming_suffix(String v) { mail_incoming_suffix = v; }
  public void setMail_incoming_archive(String v) { mail_incoming_archive = v; }
  public void setMail_incoming_archive_check(String v) { mail_incoming_archive_check = v; }
  public void setMail_account_label_default(String v) { mail_account_label_default = v; }
  public void setMail_account_default_enabled(String v) { mail_account_default_enabled = v; }
  public void setMail_account_default_host(String v) { mail_account_default_host = v; }
  public void setMail_account_default_port(String v) { mail_account_default_port = v; }
  public void setMail_account_default_protocol(String v) { mail_account_default_protocol = v; }
  public void setMail_account_default_login(String v) { mail_account_default_login = v; }
  public void setMail_account_default_password(String v) { mail_account_default_password = v; }
  public void setMail_account_default_mbox(String v) { mail_account_default_mbox = v; }
  public void setMail_account_default_schedule(String v) { mail_account_default_schedule = v; }
  public void setMail_account_default_author(String v) { mail_account_default_author = v; }
  public void setMail_account_default_ws(String v) { mail_account_default_ws = v; }
  public void setMail_account_default_expunge(String v) { mail_account_default_expunge = v; }
  public void setMail_account_default_ssl(String v) { mail_account_default_ssl = v; }
  
  // REST
  public String getRest_enabled() { return rest_enabled; }
  /**
   * Both REST ip filters set here must pass validateRegexp before a save goes through.
   */
  public void setRest_enabled(String rest_enabled) { this.rest_enabled = rest_enabled; }
  public String getRest_readaccess_enabled() { return rest_readaccess_enabled; }
  public void setRest_readaccess_enabled(String rest_readaccess_enabled) { this.rest_readaccess_enabled = rest_readaccess_enabled; }
  public String getRest_readaccess_ipfilter() { return rest_readaccess_ipfilter; }
  public void setRest_readaccess_ipfilter(String rest_readaccess_ipfilter) { this.rest_readaccess_ipfilter = rest_readaccess_ipfilter; }
  public String getRest_writeaccess_enabled() { return rest_writeaccess_enabled; }
  public void setRest_writeaccess_enabled(String rest_writeaccess_enabled) { this.rest_writeaccess_enabled = rest_writeaccess_enabled; }
  public String getRest_writeaccess_ipfilter() { return rest_writeaccess_ipfilter; }
  public void setRest_writeaccess_ipfilter(String rest_writeaccess_ipfilter) { this.rest_writeaccess_ipfilter = rest_writeaccess_ipfilter; }

  public String getDb_jcmsdb() { return db_jcmsdb; }
  public void setDb_jcmsdb(String db_jcmsdb) { 
    // Calls checkRestart on channel.jcmsdb. It must run before the other database setters, since
    // they build their keys from db_jcmsdb at call time.
    this.db_jcmsdb = db_jcmsdb;
    checkRestart("channel.jcmsdb", db_jcmsdb);
  }
  public String getDb_url() { return db_url; }
  public void setDb_url(String db_url) {
    this.db_url = db_url;
    // The key compared uses db_jcmsdb as it is now. If setDb_jcmsdb has not run yet, that is the
    // initial empty string.
    checkRestart("hibernate.cfg." + db_jcmsdb + ".prop.hibernate.connection.url", db_url);
  }
  public String getDb_username() { return db_username; }
  public void setDb_username(String db_username) { 
    this.db_username = db_username;
    checkRestart("hibernate.cfg." + db_jcmsdb + ".prop.hibernate.connection.username", db_username);
  }
  public String getDb_password() { return db_password; }
  public void setDb_password(String db_password) { 
    this.db_password = db_password;
    // The new password is concealed before comparing, matching the concealed form
    // processPasswordField writes to the batch.
    checkRestart("hibernate.cfg." + db_jcmsdb + ".prop.hibernate.connection.password", Util.conceal(db_password));
  }
  
  public String getDb_datasource() { return db_datasource; }
  public void setDb_datasource(String db_datasource) {
    this.db_datasource = db_datasource;
    // Any change to the datasource, like the URL and username, marks the save as needing a
    // restart.
    checkRestart("hibernate.cfg." + db_jcmsdb + ".prop.hibernate.connection.datasource", db_datasource);
  }
  
  public String getDerby_listening_address() { return derby_listening_address; }
  /**
   * Unlike the database setters above, the Derby setters only store their value and never call
   * checkRestart.
   */
  public void setDerby_listening_address(String v) { derby_listening_address = v; }
 
  public String getDerby_password() { return derby_password; }
  public void setDerby_password(String v) { derby_password = v; }
  
  public String getDerby_listening_port() { return derby_listening_port; }
  public void setDerby_listening_port(String v) { derby_listening_port = v; }

  public String getDerby_network_enabled() { return derby_network_enabled; }
  public void setDerby_network_enabled(String v) { derby_network_enabled = v; }
  public String getHibernate_cache_use_second_level_cache() { return hibernate_cache_use_second_level_cache; }
  public void setHibernate_cache_use_second_level_cache(String v) { 
    hibernate_cache_use_second_level_cache = v;
    // Hibernate cache switches are compared under the shared hibernate.cfg.common keys, so a
    // change to either one asks for a restart.
    checkRestart("hibernate.cfg.common.prop.hibernate.cache.use_second_level_cache", hibernate_cache_use_second_level_cache);
  }
  public String getHibernate_cache_use_query_cache() { return hibernate_cache_use_query_cache; }
  public void setHibernate_cache_use_query_cache(String v) {
    hibernate_cache_use_query_cache = v;
    checkRestart("hibernate.cfg.common.prop.hibernate.cache.use_query_cache", hibernate_cache_use_query_cache);

  }

  public String getSiteQuota() {
    return siteQuota;
  }

  /**
   * Quota setters store the text as given. processProperties combines siteQuota with siteQuotaUnit
   * into one long only when siteQuota was submitted.
   */
  public void setSiteQuota(String siteQuota) {
    this.siteQuota = siteQuota;
  }

  public String getSiteQuotaUnit() {
    return siteQuotaUnit;
  }

  public void setSiteQuotaUnit(String siteQuotaUnit) {
    this.siteQuotaUnit = siteQuotaUnit;
  }

  public String getSiteAlertThreshold() {
    return siteAlertThreshold;
  }

  /**
   * Must end up as a whole number from 1 to 100, or validatePercentValues stops the save.
   */
  public void setSiteAlertThreshold(String siteAlertThreshold) {
    this.siteAlertThreshold = siteAlertThreshold;
  }

  public String getDefaultWorkspaceQuota() {
    return defaultWorkspaceQuota;
  }

  /**
   * Combined with defaultWorkspaceQuotaUnit by Util.convertFileSizeWidgetElt into the stored long
   * when submitted.
   */
  public void setDefaultWorkspaceQuota(String defaultWorkspaceQuota) {
    this.defaultWorkspaceQuota = defaultWorkspaceQuota;
  }

  public String getDefaultWorkspaceQuotaUnit() {
    return defaultWorkspaceQuotaUnit;
  }

  public void setDefaultWorkspaceQuotaUnit(String defaultWorkspaceQuotaUnit) {
    this.defaultWorkspaceQuotaUnit = defaultWorkspaceQuotaUnit;
  }

  public String getDefaultWorkspaceAlertThreshold() {
    return defaultWorkspaceAlertThreshold;
  }

  public void setDefaultWorkspaceAlertThreshold(String defaultWorkspaceAlertThreshold) {
    this.defaultWorkspaceAlertThreshold = defaultWorkspaceAlertThreshold;
  }

  public String getChannel_quota_management_enabled() {
    return channel_quota_management_enabled;
  }

  public void setChannel_quota_management_enabled(String channel_quota_management_enabled) {
    this.channel_quota_management_enabled = channel_quota_management_enabled;
  }

  public String getReject_upload_over_quota() {
    return reject_upload_over_quota;
  }

  public void setReject_upload_over_quota(String reject_upload_over_quota) {
    this.reject_upload_over_quota = reject_upload_over_quota;
  }

  /**
   * vote_default_value must parse as an int when submitted non-empty, or validateIntValues stops
   * the save.
   */
  public void setVote_default_value(String vote_default_value) { this.vote_default_value = vote_default_value; }					
  public void setVote_enabled(String vote_enabled) { this.vote_enabled = vote_enabled; }					

  public String getVote_enabled() { return vote_enabled; }
  public String getVote_default_value() { return vote_default_value; }

  public String getVote_anonymize() { return vote_anonymize; }
  public void setVote_anonymize(String vote_anonymize) { this.vote_anonymize = vote_anonymize; }

  public String getVote_anonymize_downvote() { return vote_anonymize_downvote; }
  public void setVote_anonymize_downvote(String vote_anonymize_downvote) { this.vote_anonymize_downvote = vote_anonymize_downvote; }

  public String getVote_notification_vote_received() { return vote_notification_vote_received; }
  public void setVote_notification_vote_received(String vote_notification_vote_received) { this.vote_notification_vote_received = vote_notification_vote_received; }


  public String getReadertracker_enabled() { return readertracker_enabled; }
  public void setReadertracker_enabled(String readertracker_enabled) { this.readertracker_enabled = readertracker_enabled; }

  public String getReadertracker_anonymize_enabled() { return readertracker_anonymize_enabled; }
  public void setReadertracker_anonymize_enabled(String readertracker_anonymize_enabled) { this.readertracker_anonymize_enabled = readertracker_anonymize_enabled; }

  public String getReadertracker_types() { return readertracker_types; }
  public void setReadertracker_types(String readertracker_types) { this.readertracker_types = readertracker_types; }

  
  public String getChannel_mbrpref_cache_enabled() { return channel_mbrpref_cache_enabled; }
  /**
   * Member-preference cache values, saved as channel.mbrpref.cache.enabled and
   * channel.mbrpref.cache.max-entries.
   */
  public void setChannel_mbrpref_cache_enabled(String channel_mbrpref_cache_enabled) { this.channel_mbrpref_cache_enabled = channel_mbrpref_cache_enabled; }
  public String getChannel_mbrpref_cache_maxEntries() { return channel_mbrpref_cache_maxEntries; }
  public void setChannel_mbrpref_cache_maxEntries(String channel_mbrpref_cache_maxEntries) { this.channel_mbrpref_cache_maxEntries = channel_mbrpref_cache_maxEntries; }
  
  public void setTrash_autodelete_enabled(String v) { this.trash_autodelete_enabled = v; }
  public String getTrash_autodelete_enabled() { return trash_autodelete_enabled; }
  public void setTrash_autodelete_delay(String v) { this.trash_autodelete_delay = v; }
  public String getTrash_autodelete_delay() { return trash_autodelete_delay; }
  
  /**
   * Both trash type getters return null until a setter or processProperties has assigned the
   * field.
   */
  public String getTrash_trashable_types() { return trash_trashable_types; }
  public void setTrash_trashable_types(String v) { this.trash_trashable_types = v; }

  public String getTrash_untrashable_types() { return trash_untrashable_types; }
  public void setTrash_untrashable_types(String v) { this.trash_untrashable_types = v; }

  public void setTrash_finaldelete_enabled(String v) { this.trash_finaldelete_enabled = v; }
  public String getTrash_finaldelete_enabled() { return trash_finaldelete_enabled; }

  /**
   * Accessibility switches and the avoidance link list are stored as submitted text under the a11y
   * keys.
   */
  public String getAvoidance_links_enabled() { return avoidance_links_enabled; }
  public void setAvoidance_links_enabled(String avoidance_links_enabled) { this.avoidance_links_enabled = avoidance_links_enabled; }
  public String getAvoidance_contextual_links_enabled() { return avoidance_contextual_links_enabled; }
  public void setAvoidance_contextual_links_enabled(String avoidance_contextual_links_enabled) { this.avoidance_contextual_links_enabled = avoidance_contextual_links_enabled; }
  public String getAvoidance_links() { return avoidance_links; }
  public void setAvoidance_links(String avoidance_links) { this.avoidance_links = avoidance_links; }
  
  
}
