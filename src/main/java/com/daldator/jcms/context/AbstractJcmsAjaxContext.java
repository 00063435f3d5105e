/*
 * Carries the request state an Ajax handler needs (member, language, locale, time zone, workspace,
 * categories, portal, publication, URLs, method and parameters) from a page render to later Ajax
 * calls. Each setter stores a value and raises a matching "provided" flag, and setJcmsContext then
 * fills only the fields whose flag is still false from the JSP context and the servlet request.
 * deflate has writeObject turn the fields into a map of strings, encodes it with XMLEncoder, and
 * compresses and Base64-encodes the result. inflate reverses this, but first parses the XML with a
 * whitelist SAX handler so that XMLDecoder only sees an approved tree, and then readObject
 * rebuilds the objects from their ids through the channel. The logged member is not written into
 * the string; readObject takes it from a request attribute instead.
 */
package com.daldator.jcms.context;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.ajax.AjaxRequestWrapper;
import com.daldator.jcms.caddy.Caddy;
import com.daldator.jcms.jportal.AbstractJPortal;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Browser;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Every instance field is transient, so Java serialization carries none of this state; it moves
 * only through the deflate and inflate strings. Subclasses can add their own entries by extending
 * writeObject and readObject.
 */
public abstract class AbstractJcmsAjaxContext implements Serializable {

	private static final Logger logger = Logger.getLogger(AbstractJcmsAjaxContext.class);

	/**
	 * Read once in the constructor; readObject uses it to resolve ids back into data and to supply
	 * the default locale and zone.
	 */
	protected transient Channel             channel;
	/**
	 * Set from the "debug" request parameter in setJcmsContext and never written by deflate, so
	 * after inflate it keeps its earlier value.
	 */
	protected transient boolean             debug;
	protected transient Member              loggedMember;
	protected transient String              userLang;
	protected transient String              userCountry;
	protected transient Locale              userLocale;
	protected transient ZoneId userZoneId;
	/**
	 * isLogged and isAdmin have no setters; they are recomputed from loggedMember in
	 * setLoggedMember, setJcmsContext and readObject.
	 */
	protected transient boolean             isLogged;
	protected transient boolean             isAdmin;
	protected transient Workspace           workspace;
	protected transient Category            currentCategory;
	protected transient Category            portalCategory;
	protected transient Category[]          ctxCategories;
	/**
	 * Defaults to an empty string rather than null, but readObject can set it to null when the
	 * "zone" key is absent.
	 */
	protected transient String              zone;
	protected transient boolean             isInFrontOffice;
	/**
	 * There is no setter for this field and it is not written by deflate, so only setJcmsContext
	 * assigns it.
	 */
	protected transient Caddy               caddy;
	protected transient PortalInterface     portal;
	protected transient Publication         pub;
	protected transient String              url;
	protected transient String              baseUrl;
	protected transient String              contextPath;
	protected transient String              resourcePath;
	protected transient Map<String, String[]> parameterMap;
	protected transient String              method;
	protected transient boolean             isWindows;
	protected transient boolean             isIE;
	
	/**
	 * Each flag is raised by the matching setter and tells setJcmsContext to keep the explicit
	 * value. writeObject stores every flag except this one, so explicit choices survive a
	 * deflate/inflate round trip.
	 */
	private transient boolean isLoggedMemberProvided;
	private transient boolean isUserLangProvided;
	private transient boolean isUserCountryProvided;
	private transient boolean isUserLocaleProvided;
	private transient boolean isUserZoneIdProvided;
	private transient boolean isWorkspaceProvided;
    private transient boolean isCurrentCategoryProvided;
	private transient boolean isPortalCategoryProvided;
    private transient boolean isCtxCategoriesProvided;
	private transient boolean isPortalProvided;
	private transient boolean isPublicationProvided;
	private transient boolean isUrlProvided;
	private transient boolean isBaseUrlProvided;
	private transient boolean isContextPathProvided;
	private transient boolean isResourcePathProvided;
    private transient boolean isParameterMapProvided;
    private transient boolean isMethodProvided;
	
	
	/**
	 * Starts with nothing provided and the method set to "GET". The channel is the only value
	 * fetched here.
	 */
	protected AbstractJcmsAjaxContext() {
	    channel      = Channel.getChannel();
        debug        = false;
        loggedMember = null;
        userLang     = null;
        userCountry  = null;
        userLocale   = null;
        userZoneId   = null;
        isLogged     = false;
        isAdmin      = false;
        workspace    = null;
        currentCategory     = null;
        portalCategory      = null;
        ctxCategories       = null;
        zone             = "";
        isInFrontOffice  = false;
        caddy            = null;
        portal           = null;
        pub              = null;
        url              = null;
        baseUrl          = null;
        contextPath      = null;
        resourcePath     = null;
        parameterMap     = null;
        method     = "GET";
        isWindows        = false;
        isIE             = false;
        
        isLoggedMemberProvided   = false;
        isUserLangProvided       = false;
        isUserCountryProvided    = false;
        isUserLocaleProvided     = false;
        isUserZoneIdProvided     = false;
        isWorkspaceProvided      = false;
        isCurrentCategoryProvided= false;
        isPortalCategoryProvided = false;
        isCtxCategoriesProvided  = false;
        isPortalProvided         = false;
        isPublicationProvided    = false;
        isUrlProvided            = false;
        isBaseUrlProvided        = false;
        isContextPathProvided    = false;
        isResourcePathProvided   = false;
        isParameterMapProvided   = false;
        isMethodProvided   = false;
	}
	
	/**
	 * All provided flags are still false after this(), so every field is taken from jcmsContext.
	 */
	protected AbstractJcmsAjaxContext(JcmsJspContext jcmsContext) {
	    this();
        setJcmsContext(jcmsContext);
    }

    /**
     * A null member sets both isLogged and isAdmin to false. The isAdmin check is short-circuited,
     * so it never calls isAdmin() on null.
     */
    public final void setLoggedMember(Member m) {
		isLoggedMemberProvided = true;
	    loggedMember = m;
	    isLogged = loggedMember != null;
		isAdmin  = isLogged && loggedMember.isAdmin();
	}

	public final Member getLoggedMember() {
		return loggedMember;
	}
	
	public final void setUserLang(String lang) {
		isUserLangProvided = true;
	    userLang = lang; 
	}
	
	public final String getUserLang() {
		return userLang;
	}
	
	public final void setUserCountry(String country) {
		isUserCountryProvided = true;
		userCountry = country;
	}
	
	public final String getUserCountry() {
		return userCountry;
	}
	
	public final void setUserLocale(Locale locale) {
		isUserLocaleProvided = true;
		userLocale = locale;
	}
	
	public final Locale getUserLocale() {
		return userLocale;
	}
	
	public final void setUserZoneId(ZoneId zoneId) {
		isUserZoneIdProvided = true;
		userZoneId = zoneId;
	}
	
	public final ZoneId getUserZoneId() {
		return userZoneId;
	}
	
	public boolean isLogged() {
	    return isLogged;
	}
	
	public boolean isAdmin() {
	    return isAdmin;
	}

	public boolean isInFrontOffice() {
        return isInFrontOffice;
    }

    public String getZone() {
	    return zone;
	}
	
	public final void setWorkspace(Workspace w) {
		isWorkspaceProvided = true;
	    workspace = w;
	}
	
	public final Workspace getWorkspace() {
		return workspace;
	}
	
	/**
	 * Not final, unlike most setters, so a subclass may override it. An override must still raise
	 * the flag, or setJcmsContext will replace the value.
	 */
	public void setCurrentCategory(Category category) {
		isCurrentCategoryProvided = true;
		currentCategory = category;
	}
	
	public Category getCurrentCategory() {
		return currentCategory;
	}
	
	public void setPortalCategory(Category portalCategory) {
		isPortalCategoryProvided = true;
		this.portalCategory = portalCategory;
	}

	public Category getPortalCategory() {
		return portalCategory;
	}	


	
	public final void setCtxCategories(Category[] ctxCategories) {
		isCtxCategoriesProvided = true;
        this.ctxCategories = ctxCategories;
    }

    public final Category[] getCtxCategories() {
        return ctxCategories;
    }
    	
	public Caddy getCaddy() {
	    return caddy;
	}

	public PortalInterface getPortal() {
		return portal;
	}

	public void setPortal(PortalInterface portal) {
		isPortalProvided = true;
		this.portal = portal;
	}

	public Publication getPublication() {
		return pub;
	}

	public void setPublication(Publication pub) {
		isPublicationProvided = true;
		this.pub = pub;
	}
	
	public final void setUrl(String u) {
	    isUrlProvided = true;
		url = u;
	}
	
	public final String getUrl() {
		return url;
	}
	
	public final void setBaseUrl(String u) {
		isBaseUrlProvided = true;
	    baseUrl = u;
	}
	
	public final String getBaseUrl() {
		return baseUrl;
	}
	
	public final void setMethod(String method) {
	    isMethodProvided = true;
	    this.method = method;
	}
	
	public final String getMethod() {
		return method;
	}
	
	public final void setContextPath(String cp) {
		isContextPathProvided = true;
	    contextPath = cp;
	}
	
	public final String getContextPath() {
		return contextPath;
	}
	
	public final void setResourcePath(String rp) {
		isResourcePathProvided = true;
		resourcePath = rp;
	}
	
	public final String getResourcePath() {
		return resourcePath;
	}
	
	/**
	 * The HashMap copy constructor copies only the mappings, so the value arrays are still shared
	 * with the caller's map. A null map throws NullPointerException.
	 */
	public final void setParameterMap(Map<String, String[]> map) {
	    isParameterMapProvided = true;
		parameterMap = new HashMap<>(map);
	}
	
	/**
	 * Returns the internal map itself, so changes the caller makes are visible here and in later
	 * deflate output.
	 */
	public final Map<String, String[]> getParameterMap() {
		return parameterMap;
	}

	/**
	 * For each field with a provided flag, the value comes from jcmsContext or the request only
	 * while the flag is false. debug, zone, isInFrontOffice and caddy are always overwritten.
	 * loggedMember is resolved before isLogged and isAdmin are derived from it.
	 */
	public void setJcmsContext(JcmsJspContext jcmsContext) {
	    
		HttpServletRequest request = jcmsContext.getRequest();
		debug            = HttpUtil.getBooleanParameter(request, "debug", false);
		
		// Get context from jcmsContext only if not already set
		loggedMember     = !isLoggedMemberProvided        ? jcmsContext.getLoggedMember() : loggedMember;
		userLang         = !isUserLangProvided            ? jcmsContext.getUserLang() : userLang;
		userCountry      = !isUserCountryProvided         ? jcmsContext.getUserCountry() : userCountry;
		userLocale       = !isUserLocaleProvided          ? jcmsContext.getUserLocale()  : userLocale;
		userZoneId       = !isUserZoneIdProvided          ? jcmsContext.getUserZoneId()  : userZoneId;
		isLogged         = loggedMember != null;
        isAdmin          = isLogged && loggedMember.isAdmin();
		workspace        = !isWorkspaceProvided           ? jcmsContext.getWorkspace() : workspace;
		currentCategory  = !isCurrentCategoryProvided     ? jcmsContext.getCurrentCategory() : currentCategory;
		portalCategory   = !isPortalCategoryProvided      ? jcmsContext.getPortalCategory()  : portalCategory;
		ctxCategories    = !isCtxCategoriesProvided       ? jcmsContext.getCtxCategories() : ctxCategories;
		portal           = !isPortalProvided              ? jcmsContext.getPortal() : portal;
		zone             = jcmsContext.getPageZone("");
        isInFrontOffice  = jcmsContext.isInFrontOffice();
		caddy            = jcmsContext.getCaddy();
		// Read from the "publication" request attribute. The cast throws ClassCastException if
		// that attribute holds something other than a Publication.
		pub              = !isPublicationProvided         ? (Publication) request.getAttribute("publication") : pub;
        baseUrl          = !isBaseUrlProvided             ? ServletUtil.getBaseUrl(request)  : baseUrl;
        contextPath      = !isContextPathProvided         ? ServletUtil.getContextPath(request)  : contextPath;
        resourcePath     = !isResourcePathProvided        ? ServletUtil.getResourcePath(request)  : resourcePath;
        // A fresh copy, so later changes to the request's own parameter map do not reach this
        // context.
        parameterMap     = !isParameterMapProvided        ? new HashMap<>(request.getParameterMap()) : parameterMap;
        // Must be resolved before the url block below, because the choice between the two url
        // strategies depends on it.
        method           = !isMethodProvided              ? request.getMethod() : method;
        // For GET the servlet helper builds the url. For other methods it is rebuilt as baseUrl +
        // resourcePath + "?" + query string, so parameters sent in a POST body never appear in it.
        if (!isUrlProvided) {
            if ("GET".equalsIgnoreCase(method)) {
                url = ServletUtil.getUrl(request);
            } else {
                // Build url manually
                StringBuffer buf = new StringBuffer(200);
                buf.append(ServletUtil.getBaseUrl(request));
                buf.append(ServletUtil.getResourcePath(request));
                String query = request.getQueryString();
                // A null or empty query string adds no "?", so the url is just baseUrl +
                // resourcePath.
                if (query != null && query.length() > 0) {
                    buf.append("?").append(query);
                }
                url = buf.toString();
            } 
        }
        
        Browser bro = jcmsContext.getBrowser();
        isWindows   = bro.getPlatform() == "Windows";
        isIE        = bro.isIE5();
	}
	
	/**
	 * Returns an empty string when compression or encoding fails; the failure is logged as a
	 * warning.
	 */
	public String deflate() {
		Map<String, Object> map = new HashMap<>();
		writeObject(map);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (XMLEncoder encoder = new XMLEncoder(baos)) {
			encoder.writeObject(map);
			encoder.flush();
		}
		// ByteArrayOutputStream.toString() uses the platform default charset, which matches the
		// getBytes() calls in inflate.
		String result = baos.toString();

		// Compress and encode in base64
		String compressResult = "";
		try {
			compressResult = IOUtil.deflateAndBase64EncodeString(result);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}

		return compressResult;
	}

	// Rejects any XML that is not a plain serialized HashMap of strings, string arrays and nested maps
	static class AjaxDeflateSAXEventHandler extends DefaultHandler {

		/**
		 * The top of the stack is the whitelist node whose children may appear next. It is pushed
		 * on each accepted start tag and popped on each end tag. The stack is per instance, and
		 * inflate creates a new handler for each parse.
		 */
		final Stack<AuthorizedElement> elementStack = new Stack<>();

		/**
		 * Marker value in allowedAttributes meaning any value is accepted for that attribute name.
		 */
		private static final String ANY_VALUE = "any";

		/**
		 * A whitelist node that holds a tag name, the attributes it may carry (each mapped to a
		 * required value or ANY_VALUE), and the child nodes allowed under it, keyed by tag name.
		 * Text content and the number of children are not checked.
		 */
		private static class AuthorizedElement {
			public final String qName;
			public final Map<String, String> allowedAttributes = new HashMap<>();
			public final Map<String, AuthorizedElement> allowedChildren = new HashMap<>();

			AuthorizedElement(String qName) {
				this.qName = qName;
			}

			@Override
			public int hashCode() {
				return qName.hashCode();
			}
		}

		/**
		 * The accepted shape is java(class=java.beans.XMLDecoder) >
		 * object(class=java.util.HashMap) > void(method=put) > string, null, array or object.
		 * Under that, array(class=java.lang.String) > void(index) > string. The two "void" nodes
		 * are separate, so method="put" is only valid under an object and index is only valid
		 * under an array.
		 */
		private static final AuthorizedElement AUTHORIZED_XML_TREE;
		static {
			AuthorizedElement nullElement = new AuthorizedElement("null");
			AuthorizedElement stringElement = new AuthorizedElement("string");

			AuthorizedElement voidIndexElement = new AuthorizedElement("void");
			voidIndexElement.allowedAttributes.put("index", ANY_VALUE);
			voidIndexElement.allowedChildren.put(stringElement.qName, stringElement);

			AuthorizedElement arrayElement = new AuthorizedElement("array");
			arrayElement.allowedAttributes.put("class", "java.lang.String");
			arrayElement.allowedAttributes.put("length", ANY_VALUE);
			arrayElement.allowedChildren.put(voidIndexElement.qName, voidIndexElement);

			AuthorizedElement voidPutElement = new AuthorizedElement("void");
			voidPutElement.allowedAttributes.put("method", "put");
			voidPutElement.allowedChildren.put(stringElement.qName, stringElement);
			voidPutElement.allowedChildren.put(arrayElement.qName, arrayElement);
			voidPutElement.allowedChildren.put(nullElement.qName, nullElement);

			AuthorizedElement objectElement = new AuthorizedElement("object");
			objectElement.allowedAttributes.put("class", "java.util.HashMap");
			objectElement.allowedChildren.put(voidPutElement.qName, voidPutElement);

			AuthorizedElement javaElement = new AuthorizedElement("java");
			javaElement.allowedAttributes.put("class", "java.beans.XMLDecoder");
			javaElement.allowedAttributes.put("version", ANY_VALUE);
			javaElement.allowedChildren.put(objectElement.qName, objectElement);

			// Added after objectElement is built to close the cycle, so maps may nest inside map
			// values to any depth.
			voidPutElement.allowedChildren.put(objectElement.qName, objectElement);

			// The root has no name and only serves as the stack bottom, so java must be the
			// document element.
			AuthorizedElement rootElement = new AuthorizedElement(null);
			rootElement.allowedChildren.put(javaElement.qName, javaElement);

			AUTHORIZED_XML_TREE = rootElement;
		}

		@Override
		public void startDocument() throws SAXException {
			// Pushing the root first makes the document element subject to the same child lookup
			// as every other element.
			elementStack.push(AUTHORIZED_XML_TREE);
			super.startDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Lookup is by exact qName. An element not listed under its parent, such as object
			// inside java > object directly, throws and stops the parse.
			AuthorizedElement element = elementStack.peek().allowedChildren.get(qName);
			if (element == null) {
				throw new SAXException("Unauthorized element " + qName);
			}
			for (int i = 0; i < attributes.getLength(); i++) {
				String attributeName = attributes.getQName(i);
				String attributeValue = attributes.getValue(i);
				String expectedAttributeValue = element.allowedAttributes.get(attributeName);
				// Any attribute not in the whitelist is rejected. A listed attribute with a fixed
				// value must match exactly, so object class="java.util.TreeMap" fails while
				// class="java.util.HashMap" passes.
				if (expectedAttributeValue == null) {
					throw new SAXException("Unauthorized attribute " + attributeName + " in element " + qName);
				} else if (!expectedAttributeValue.equals(ANY_VALUE) && !expectedAttributeValue.equals(attributeValue)) {
					throw new SAXException(
							"Unauthorized value for attribute " + attributeName + " in element " + qName + ": " + attributeValue);
				}
			}
			elementStack.push(element);
			super.startElement(uri, localName, qName, attributes);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Pops are balanced with pushes, because a rejected start tag throws and ends the
			// parse before any further end tags are seen.
			elementStack.pop();
			super.endElement(uri, localName, qName);
		}
	}

	/**
	 * Enables secure processing, forbids DOCTYPE declarations, and turns off external general
	 * entities, parameter entities and external DTD loading. If the parser does not support one of
	 * these features, setFeature throws, and inflate catches that as a
	 * ParserConfigurationException or SAXException.
	 */
	static SAXParserFactory newSecureSAXParserFactory() throws SAXException, ParserConfigurationException {
		SAXParserFactory secureSAXParserFactory = SAXParserFactory.newInstance();
		secureSAXParserFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
		secureSAXParserFactory.setNamespaceAware(true);
		secureSAXParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		secureSAXParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		secureSAXParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		secureSAXParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return secureSAXParserFactory;
	}

	/**
	 * If Base64 decoding or inflating fails, the raw input is parsed as XML instead. The XML is
	 * parsed twice: first by the whitelist handler, then by XMLDecoder, which runs only if the
	 * first pass did not throw. Only parser, SAX and IO exceptions are caught.
	 */
	public void inflate(String inputContext, HttpServletRequest request) {
		String decompressInput = inputContext;
		try {
			decompressInput = IOUtil.base64DecodeAndInflateString(inputContext);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}

		// On any caught failure the map stays empty and readObject still runs. Strings then become
		// null, the locale and zone fall back to the channel defaults, and the booleans keep their
		// current values.
		Map<String, Object> map = Collections.emptyMap();
		try {
			// Validate the XML structure before decoding it
			SAXParser parser = newSecureSAXParserFactory().newSAXParser();
			parser.parse(new ByteArrayInputStream(decompressInput.getBytes()), new AjaxDeflateSAXEventHandler());
			try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(decompressInput.getBytes()))) {
				map = (Map<String, Object>) decoder.readObject();
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			logger.debug("Invalid Ajax deflate header received", e);
		}
		// Guards against XMLDecoder returning null.
		if (map != null) {
			readObject(map, request);
		}
	}

	/**
	 * Every value is written as a string, a null, a String[] map or nothing, because only those
	 * forms pass the whitelist in inflate. Objects are reduced to their ids. loggedMember, caddy
	 * and debug are never written.
	 */
	protected void writeObject(Map<String, Object> map) {
		map.put("userLang"     , userLang);
		map.put("userCountry"  , userCountry);
		// Stored as a BCP 47 tag, so Locale.FRANCE becomes "fr-FR", which readObject turns back
		// with Locale.forLanguageTag.
		map.put("userLocale"   , userLocale != null ? userLocale.toLanguageTag() : null);
		map.put("userZoneId"   , userZoneId != null ? userZoneId.toString() : null);
		map.put("workspace"    , workspace  != null ? workspace.getId()    : null);
		map.put("currentCategory"   , currentCategory != null ? currentCategory.getId() : null);
		map.put("portalCategory"    , portalCategory  != null ? portalCategory.getId()  : null);
		// The category ids are joined with spaces, so categories with ids c1 and c2 become "c1
		// c2". readObject splits the string on spaces to rebuild the array.
		map.put("ctxCategories"     , Util.join(JcmsUtil.dataArrayToStringArray(this.ctxCategories), " "));
		map.put("portal"       , portal     != null ? portal.getId()    : null);
		map.put("pub"          , pub        != null ? pub.getId()       : null);
		map.put("zone"         , zone);
	    // Booleans are stored as "true" or "false" text, because the whitelist has no boolean
	    // element.
	    map.put("isInFrontOffice" , isInFrontOffice +"");
		map.put("url"          , url);
		map.put("baseUrl"      , baseUrl);
		map.put("contextPath"  , contextPath);
		map.put("resourcePath" , resourcePath);
		map.put("method"       , method);
		map.put("isWindows"    , isWindows+"");
		map.put("isIE"         , isIE+"");
			
		map.put("isUserLangProvided"        , isUserLangProvided+"");
		map.put("isUserCountryProvided"     , isUserCountryProvided+"");
		map.put("isUserLocaleProvided"      , isUserLocaleProvided +"");
		map.put("isUserZoneIdProvided"      , isUserZoneIdProvided +"");
		map.put("isWorkspaceProvided"       , isWorkspaceProvided+"");
		map.put("isCurrentCategoryProvided" , isCurrentCategoryProvided+"");
		map.put("isPortalCategoryProvided"  , isPortalCategoryProvided +"");
        map.put("isCtxCategoriesProvided"   , isCtxCategoriesProvided +"");
		map.put("isPortalProvided"          , isPortalProvided+"");
		map.put("isPublicationProvided"     , isPublicationProvided+"");
		map.put("isUrlProvided"             , isUrlProvided +"");
		map.put("isBaseUrlProvided"         , isBaseUrlProvided+"");
		map.put("isContextPathProvided"     , isContextPathProvided+"");
		map.put("isResourcePathProvided"    , isResourcePathProvided+"");
		map.put("isParameterMapProvided"    , isParameterMapProvided+"");
		map.put("isMethodProvided"          , isMethodProvided+"");
		
		
		// With no parameter map, no "parameterMap" key is written at all.
		if (this.parameterMap == null) {
			return;
		}

		// Parameters are only propagated when explicitly enabled
		if (AjaxRequestWrapper.isParametersPropagationEnabled()) {

			// For GET requests, every parameter is part of the query string
			if ("GET".equalsIgnoreCase(this.method)) {
				// For GET the whole map goes in as is; the next line returns, so the filtering
				// below is skipped.
				map.put("parameterMap", this.parameterMap);
				return;
			}

			// For other requests, use a copy and filter out entries
			// holding values longer than 250 characters.
			Map<String, String[]> parameterMapCopy = new HashMap<>(this.parameterMap);
			Iterator<Map.Entry<String, String[]>> i = parameterMapCopy.entrySet().iterator();

			while (i.hasNext()) {
				Map.Entry<String, String[]> e = i.next();
				String[] values = e.getValue();
				if (values == null) {
					continue;
				}

				// A single value over 250 characters removes the whole entry with every value for
				// that name. For example, q = ["a", a 300-char string] is dropped entirely. Null
				// values are skipped, and an entry whose array is null is kept.
				for (int i1 = 0; i1 < values.length; i1++) {
					if (values[i1] != null && values[i1].length() > 250) {
						i.remove();
						break;
					}
				}
			}
			// The copy shares its value arrays with parameterMap. Only the entries were filtered.
			map.put("parameterMap", parameterMapCopy);
		}
	}
	
	/**
	 * The member comes from the "loggedMember" request attribute, never from the map. A missing
	 * string key gives null. A missing locale or zone falls back to the channel's default. Each
	 * boolean is converted with its current value passed as the fallback.
	 */
	protected void readObject(Map<String, Object> map, HttpServletRequest request) {
		this.loggedMember    = (Member)request.getAttribute("loggedMember");
		this.userLang        = (String)  map.get("userLang");
		this.userCountry     = (String)  map.get("userCountry");
		this.userLocale      = Util.notEmpty(map.get("userLocale")) ? Locale.forLanguageTag((String)map.get("userLocale")) : channel.getLocale();
		this.userZoneId      = Util.notEmpty(map.get("userZoneId"))  ? ZoneId.of((String)map.get("userZoneId")) : channel.getZoneId();
		this.isLogged        = this.loggedMember != null;
		this.isAdmin         = isLogged && this.loggedMember.isAdmin();
		// The stored id may resolve to an AbstractJPortal, in which case that portal's workspace
		// is used; any other result is cast to Workspace.
		Data    data = channel.getData((String)   map.get("workspace"));
		if (data instanceof AbstractJPortal) {
		    this.workspace = ((AbstractJPortal) data).getWorkspace();
		} else {
		    this.workspace = (Workspace) data;
		}
		this.currentCategory = (Category) channel.getData((String)   map.get("currentCategory"));
		this.portalCategory  = (Category) channel.getData((String)   map.get("portalCategory"));
		// A missing key becomes "" before splitting, and the split tokens are resolved to Category
		// data.
		this.ctxCategories   = JcmsUtil.stringArrayToDataArray(Category.class, Util.split(Util.getString((String)   map.get("ctxCategories"), ""), " "));
		this.portal          = (PortalInterface) channel.getData((String)   map.get("portal"));
		this.pub             = (Publication)     channel.getData((String)   map.get("pub"));
		this.zone            = (String)  map.get("zone");
		this.isInFrontOffice = Util.toBoolean(map.get("isInFrontOffice"), isInFrontOffice);
		this.url             = (String)  map.get("url");
		this.baseUrl         = (String)  map.get("baseUrl");
		this.contextPath     = (String)  map.get("contextPath");
		this.resourcePath    = (String)  map.get("resourcePath");
		this.method          = (String)  map.get("method");
		this.isWindows       = Util.toBoolean(map.get("isWindows"), isWindows);
		this.isIE            = Util.toBoolean(map.get("isIE"), isIE);
			
		this.isUserLangProvided         = Util.toBoolean(map.get("isUserLangProvided")       , isUserLangProvided);
		this.isUserCountryProvided      = Util.toBoolean(map.get("isUserCountryProvided")    , isUserCountryProvided);
		this.isUserLocaleProvided       = Util.toBoolean(map.get("isUserLocaleProvided")     , isUserLocaleProvided);
		this.isUserZoneIdProvided       = Util.toBoolean(map.get("isUserZoneIdProvided")     , isUserZoneIdProvided);
		this.isWorkspaceProvided        = Util.toBoolean(map.get("isWorkspaceProvided")      , isWorkspaceProvided);
		this.isCurrentCategoryProvided  = Util.toBoolean(map.get("isCurrentCategoryProvided"), isCurrentCategoryProvided);
		this.isPortalCategoryProvided   = Util.toBoolean(map.get("isPortalCategoryProvided") , isPortalCategoryProvided);
        this.isCtxCategoriesProvided    = Util.toBoolean(map.get("isCtxCategoriesProvided")  , isCtxCategoriesProvided);
		this.isPortalProvided           = Util.toBoolean(map.get("isPortalProvided")         , isPortalProvided);
		this.isPublicationProvided      = Util.toBoolean(map.get("isPublicationProvided")    , isPublicationProvided);
		this.isUrlProvided              = Util.toBoolean(map.get("isUrlProvided")            , isUrlProvided);
		this.isBaseUrlProvided          = Util.toBoolean(map.get("isBaseUrlProvided")        , isBaseUrlProvided);
		this.isContextPathProvided      = Util.toBoolean(map.get("isContextPathProvided")    , isContextPathProvided);
		this.isResourcePathProvided     = Util.toBoolean(map.get("isResourcePathProvided")   , isResourcePathProvided);
		this.isParameterMapProvided     = Util.toBoolean(map.get("isParameterMapProvided")  , isParameterMapProvided);
		this.isMethodProvided           = Util.toBoolean(map.get("isMethodProvided")         , isMethodProvided);

		// When propagation is disabled, parameterMap keeps whatever value it already had, instead
		// of being cleared.
		if (AjaxRequestWrapper.isParametersPropagationEnabled()) {
			this.parameterMap = (Map<String, String[]>) map.get("parameterMap");
		}
	}
	
    /**
	 * Helper to facilitate a call with {@link #getUserLang()}
	 * <p>
	 * Same as {@code JcmsUtil.glp(getUserLang(), label, args)}
	 * 
	 * @param label
	 * @param args 
	 * @return the localized value of the specified {@code label}
	 */
	public String glp(String label, Object... args) {
	    return JcmsUtil.glp(getUserLang(), label, args);
	}

	/**
	 * Check access of {@link #getLoggedMember()} for the specified {@code rightId} in
	 * the default {@link #workspace} {@code AccessControlContext}
	 * 
	 * @param rightId
	 * @return True if {@link #getLoggedMember()} has access for the specified {@code rightId}
	 * @see #checkAccess(String, Map)
	 */
	public boolean checkAccess(String rightId) {
		// The access context is built from this context's workspace field.
		Map<String, Object> context = AccessControlUtil.getContext(workspace);
		return AccessControlManager.getInstance().checkAccess(getLoggedMember(), rightId, context);
	}

	/**
	 * Check access of {@link #getLoggedMember()} for the specified {@code Right} as
	 * defined in the specified {@code context}
	 * 
	 * @param rightId
	 * @param context
	 * @return True if {@link #getLoggedMember()} has access for the specified
	 *         {@code Right} as defined in the specified {@code context}
	 * @see #checkAccess(String)
	 */
	public boolean checkAccess(String rightId, Map<String, Object> context) {
		// A non-null context is changed in place: its "workspace" entry is overwritten with this
		// context's workspace before the check.
		if (context == null) {
			// Fallback to default method
			return checkAccess(rightId);
		}
		context.put("workspace", this.workspace);
		return AccessControlManager.getInstance().checkAccess(getLoggedMember(), rightId, context);
	}
	
	/**
     * Print resume of request that should allow to check if this request is
     * well defined.
     * 
     * @param msg the custom message to display
     * 
     * @return whether the debug is active or not
     */
    public boolean debug(String msg) {
		// Returns false at once unless the "debug" request parameter was set. The output also
		// appears only when the logger's debug level is enabled.
		if (!debug) {
			return false;
		}

		logger.debug("---------- " + msg + " ----------");
		logger.debug("loggedMember: " + loggedMember);
		logger.debug("userLang: " + userLang);
		logger.debug("userCountry: " + userCountry);
		logger.debug("userLocale: " + userLocale);
		logger.debug("userZoneId: " + userZoneId);
		logger.debug("isLogged: " + isLogged);
		logger.debug("isAdmin: " + isAdmin);
		logger.debug("workspace: " + workspace);
		logger.debug("currentCategory: " + currentCategory);
		logger.debug("portalCategory: " + portalCategory);
		logger.debug("ctxCategories: " + ctxCategories);
		logger.debug("portal: " + portal);
		logger.debug("pub: " + pub);
		logger.debug("zone: " + zone);
        logger.debug("isInFrontOffice: " + isInFrontOffice);
		logger.debug("caddy: " + caddy);
		logger.debug("url: " + url);
		logger.debug("baseUrl: " + baseUrl);
		logger.debug("contextPath: " + contextPath);
		logger.debug("resourcePath: " + resourcePath);
		if (parameterMap != null) {
			logger.debug("Parameters:");
			for (Map.Entry<String, String[]> e : parameterMap.entrySet()) {
				// Each parameter's values are joined with commas on one line.
				logger.debug("  * " + e.getKey() + ": " + Util.join(e.getValue(), ","));
			}
		}
    	// Always true here, because the false case returned earlier.
    	return debug;
    }
    
}
