/*
 * Shared string constants for the RESTful web service layer: HTTP header names, a request
 * attribute key, a client header prefix, and URI templates (the UTS_ names) whose braced segments
 * such as {login} or {id} are path variables filled from the request path. Fields declared in an
 * interface are implicitly public, static and final, so every class that refers to them sees
 * compile-time constants.
 */
package com.daldator.jcms.rest;

/**
 * Interface gathering prefixes and URI templates (UTS) for Restful WS implementation
 */
public interface RestConstants {
	
	/**
	 * Header by which a client limited to GET and POST can ask for another HTTP method, following
	 * the common X-HTTP-Method-Override convention.
	 */
	public static final String METHOD_OVERRIDE_HTTP_HEADER     = "X-HTTP-Method-Override";
	/**
	 * Name of the custom request header associated with CSRF checks.
	 */
	public static final String CSRF_HEADER_NAME                = "X-Jcms-CSRF-Header";
	
	/**
	 * Attribute key under which Restlet exposes the raw HTTP headers of a call; it is not a header
	 * name itself.
	 */
	public static final String HTTP_HEADERS                    = "org.restlet.http.headers";
	
	// Client context 
	public static final String SERVER_REQUEST_HTTP_HEADER_PREFIX = "JCMSOpenAPI/";
	
	public static final String UTS_MEMBER_ITEM               = "/data/Member/{login}";
	public static final String UTS_MEMBER_PHOTO_UPDATE       = "/data/Member/updatephoto/{login}";
	public static final String UTS_WHOAMI_ITEM               = "/WhoAmI";
	public static final String UTS_MSG_ENC_OPTIONS_ITEM      = "/MessageEncryptionOptions";
	public static final String UTS_DATA_PARAM                = "/data/{param}";
	public static final String UTS_DATA_CHILDREN             = "/data/children/{id}";
	public static final String UTS_DATATYPE_LIST             = "/types";
	public static final String UTS_DATATYPE_ITEM             = "/types/{typeshortclassname}";
	public static final String UTS_WORKFLOWS                 = "/workflows";
	public static final String UTS_WORKFLOWS_ITEM            = "/workflows/{wfid}";
	public static final String UTS_SEARCH                    = "/search";
	public static final String UTS_SEARCH_GROUP              = "/search/group";
	public static final String UTS_SEARCH_WS                 = "/search/workspace";
	public static final String UTS_SEARCH_MBR                = "/search/member";
	public static final String UTS_SEARCH_CAT                = "/search/category";
	public static final String UTS_ADMIN_PREFIX              = "/admin/";
	public static final String UTS_ADMIN_STATUS              = "/admin/status";
	/**
	 * Holds the same path as UTS_ADMIN_STATUS, so both constants name one route.
	 */
	public static final String UTS_ADMIN                     = "/admin/status";
	public static final String UTS_DOC                       = "/doc";
	public static final String UTS_LOCK                      = "/lock/{id}";
	public static final String UTS_UNLOCK                    = "/unlock/{id}";
	public static final String UTS_JSYNC_REQUEST             = "/jsync/{action}";
	public static final String UTS_PUSH                      = "/push/notification";
	/**
	 * Two-variable workspace admin route; UTS_WORKSPACE_ADMIN2 below extends it with a third
	 * segment, {param1}.
	 */
	public static final String UTS_WORKSPACE_ADMIN           = "/workspace/{wsId}/admin/{action}";	
	public static final String UTS_WORKSPACE_ADMIN2          = "/workspace/{wsId}/admin/{action}/{param1}";
	
	// Alert
	public static final String UTS_ALERT                     = "/alert";
	public static final String UTS_ALERT_WS                  = "/alert/{wsId}";
	public static final String UTS_ALERT_LIST_LEGACY         = "/getAlerts";
	public static final String UTS_ALERT_LIST                = "/myAlerts";
	public static final String UTS_CHANNEL_NAME              = "/channelName";
	
	// ADMIN PRIVATE        
	public static final String UTS_ADMIN_CHECK_0             = "/admin/check/{method}/";
	/**
	 * The suffix is not a parameter count: this variant takes two extra path variables and
	 * UTS_ADMIN_CHECK_2 takes one.
	 */
	public static final String UTS_ADMIN_CHECK_1             = "/admin/check/{method}/{param1}/{param2}";
	public static final String UTS_ADMIN_CHECK_2             = "/admin/check/{method}/{param1}";
	public static final String UTS_ADMIN_PROPS_1             = "/admin/properties";
	/**
	 * PROPS_2 narrows PROPS_1 by a {prefix} segment, while PROPS_3 uses the singular /property/
	 * path with its own {param1} variable.
	 */
	public static final String UTS_ADMIN_PROPS_2             = "/admin/properties/{prefix}";
	public static final String UTS_ADMIN_PROPS_3             = "/admin/property/{param1}";
	public static final String UTS_ADMIN_PLUGINS             = "/admin/plugins";
	// INDEX QUEUE WATCH
	public static final String UTS_ADMIN_INDEX_SNAPSHOT      = "/admin/index/snapshot";
}
