/*
 * Holds the process-wide REST configuration and plugin resource registry behind one eagerly
 * created instance. init() reads the channel properties into enable flags and two compiled IP
 * patterns, one for read and one for write access; until it runs, the patterns are null and every
 * IP check answers false. Plugins register route-to-resource maps that are stored here and, once
 * setApplication has supplied the running application, attached to or detached from its router.
 */
package com.daldator.jcms.rest;

import com.daldator.jcms.Channel;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.util.Util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class RestManager {

	private Channel channel = Channel.getChannel();
	
	private static final Logger logger = Logger.getLogger(RestManager.class);

	/**
	 * Extended map of the resources of applications from Plugins.<br/>
	 * <code>Map<Plugin, Map<route: String, resourceClass: Class>></code>
	 */
	private Map<Plugin, Map<String, Class<? extends JcmsRestResource>>> 
		extendedResourcesMap = new LinkedHashMap<Plugin, Map<String, Class<? extends JcmsRestResource>>>();
	
	/**
	 * Built during class initialization, so Channel.getChannel() in the field initializer runs at
	 * that point, not in init().
	 */
	private static final RestManager singleton = new RestManager();
	
	private boolean isEnable;
	
	private boolean readAccessEnable;
	private String[] readAccessAuthIPs;
	private String readAccessAuthIPsPatternRegexp;
	private Pattern readAccessAuthIPsPattern;
	
	private boolean writeAccessEnable;
	private String[] writeAccessAuthIPs;
	private String writeAccessAuthIPsPatternRegexp;
	private Pattern writeAccessAuthIPsPattern;
	
	public static final String PROPKEY_ENABLE                   = "rest.enabled";
	public static final String PROPKEY_READACCESS_ENABLE        = "rest.readaccess.enabled";
	public static final String PROPKEY_READACCESS_IPFILTER      = "rest.readaccess.ipfilter";	
	public static final String PROPKEY_WRITEACCESS_ENABLE       = "rest.writeaccess.enabled";
	public static final String PROPKEY_WRITEACCESS_IPFILTER     = "rest.writeaccess.ipfilter";
	
	/**
	 * @return singleton instance
	 */
	public final static RestManager getInstance() {
		return singleton;
	}

	/**
	 * Singleton, use init() to initialize.
	 */
	private RestManager() {
		// nop
	}
	
	/**
	 * Initialize singleton from the channel properties.
	 */
	public void init() {
		readProperties();
	}
	
	private void readProperties() {
		isEnable = channel.getBooleanProperty(PROPKEY_ENABLE, false);
		
		// When the properties are absent, read access defaults to on and write access to off; the
		// service itself defaults to off.
		readAccessEnable = channel.getBooleanProperty(PROPKEY_READACCESS_ENABLE, true);
		readAccessAuthIPs = Util.split(channel.getProperty(PROPKEY_READACCESS_IPFILTER, null), " \t,");		
		if (readAccessEnable) {
			logger.info("Authorized IPs for read access : " + Util.join(readAccessAuthIPs, " "));
		}
		readAccessAuthIPsPatternRegexp = Util.join(readAccessAuthIPs, "|");
		readAccessAuthIPsPattern = Pattern.compile(readAccessAuthIPsPatternRegexp);
		
		writeAccessEnable = channel.getBooleanProperty(PROPKEY_WRITEACCESS_ENABLE, false);
		writeAccessAuthIPs = Util.split(channel.getProperty(PROPKEY_WRITEACCESS_IPFILTER, null), " \t,");
		if (writeAccessEnable) {
			logger.info("Authorized IPs for write access : " + Util.join(writeAccessAuthIPs, " "));
		}
		writeAccessAuthIPsPatternRegexp = Util.join(writeAccessAuthIPs, "|");
		writeAccessAuthIPsPattern = Pattern.compile(writeAccessAuthIPsPatternRegexp);
	}
	
	/**
	 * Checks the IP against the read access IPs pattern.<br/>
	 * 
	 * @return boolean if IP has read access authorization
	 */
	public boolean checkReadAccessIP(String ip) {
		if (logger.isDebugEnabled()) {
			logger.debug("checkIP: ip: '" + ip + "' (auth. IPs: " + readAccessAuthIPsPatternRegexp + ")");
		}
		return checkIP(ip, readAccessAuthIPsPattern);
	}
		
	public boolean checkWriteAccessIP(String ip) {
		if (logger.isDebugEnabled()) {
			logger.debug("checkIP: ip: '" + ip + "' (auth. IPs: " + writeAccessAuthIPsPatternRegexp + ")");
		}
		return checkIP(ip, writeAccessAuthIPsPattern);
	}

	private static boolean checkIP(String ip, Pattern ipPattern) {	
		// A null pattern means init() has not run yet, since Pattern.compile never returns null.
		if (ip == null || ipPattern == null) {
			// Without IP or filter, access is denied
			return false;
		}
		
		Matcher m = ipPattern.matcher(ip);
		if (m.matches()) {
			if (logger.isTraceEnabled()) {
				logger.trace("checkIP: authorized");
			}
			return true;
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("checkIP: rejected");
		}
		return false;
	}
	
	public boolean isEnable() {
		return isEnable;
	}
	
	public boolean isReadAccessEnable() {
		return readAccessEnable;
	}
	
	public boolean isWriteAccessEnable() {
		return writeAccessEnable;
	}

	/**
	 * Do nothing for the moment.
	 */
	public synchronized void addResource() {
		// nop
	}
	
	public synchronized void addResourcesMap(Plugin plugin, Map<String, Class<? extends JcmsRestResource>> resourcesMap) {
		// put replaces any earlier map for the same plugin while keeping its original position in
		// the insertion-ordered map.
		extendedResourcesMap.put(plugin, resourcesMap);  // Update parent map
		if (app != null) {
			app.attachResources(resourcesMap);	// Attach routes to router if current application
		}
	}
	
	/**
	 * Only the router is touched; extendedResourcesMap is left unchanged.
	 */
	public synchronized void removeResources(Map<String, Class<? extends JcmsRestResource>> resourcesMap) {
		if (app != null) {
			app.detachResources(resourcesMap);	// Detach routes to router if current application
		}
	}
	
	public synchronized Map<Plugin, Map<String, Class<? extends JcmsRestResource>>> 
		getExtendedResourcesMap() {
		// Returns the field itself, not a copy, so callers see and can change the registry
		// directly.
		return extendedResourcesMap;
	}
	
	private RestletApplication app;
	
	/**
	 * Not synchronized. Until this is called, addResourcesMap only records maps in
	 * extendedResourcesMap and removeResources does nothing.
	 */
	public void setApplication(RestletApplication app) {
		this.app = app;
	}
}
