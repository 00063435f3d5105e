/*
 * Static helpers for a portal page built from a tree of blocks whose layout is stored as JSON. The
 * helpers convert that JSON to and from a JPortalMapping tree with Jackson, and walk the nested
 * JBlockMapping lists recursively to find blocks, test emptiness and split grid widths. They also
 * turn block settings into CSS class strings, data attributes and a stylesheet. Mappings are
 * loaded through JPortalManager and portlets are resolved by id through the Channel.
 * updateJPortletUIMapping edits a mapping in place, saves it, commits the current Hibernate
 * transaction, opens a new one and then publishes the portal.
 */
package com.daldator.jcms.jportal;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.TemplatePolicyManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.jportal.json.JBlockMapping;
import com.daldator.jcms.jportal.json.JBlockOptionsMapping;
import com.daldator.jcms.jportal.json.JBlockUIMapping;
import com.daldator.jcms.jportal.json.JPortalMapping;
import com.daldator.jcms.jportal.json.JPortalUIMapping;
import com.daldator.jcms.jportal.json.JPortletMapping;
import com.daldator.jcms.jportal.json.JPortletUIMapping;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

public final class JPortalUtils {
	
	/**
	 * Editor page path; getJPortalEditionUrl adds the jPortal, ws and, for collaborative spaces,
	 * collaborativeSpace query parameters to it.
	 */
	public static final String JPORTAL_EDITOR_URL = "jcore/jportal/edition/jportalEdition.jsp";
	
	/**
	 * Column count of the layout grid; computeBlockSizes splits it among siblings, and
	 * getJBlockCssClass writes the result as col-md-N.
	 */
	public static final int GRID_SIZE = 12;

	private static final Logger LOGGER = Logger.getLogger(JPortalUtils.class);

	private JPortalUtils() {
	}

	/**
	 * Returns null for a null mapping and "" if serialisation fails, so callers can tell the two
	 * cases apart.
	 */
	public static String jPortalMappingToJson(JPortalMapping jPortalMapping) {
		if (jPortalMapping == null) {
			return null;
		}
		ObjectMapper mapper = new ObjectMapper();
		// The NON_EMPTY setting below replaces this one, and NON_EMPTY still leaves out nulls, so
		// null and empty values are both dropped from the output.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		// Disable serialize for empty arrays/empty sets/empty map
		mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

		String jsonStructure = "";
		try {
			jsonStructure = mapper.writeValueAsString(jPortalMapping);
		} catch (JsonProcessingException e) {
			LOGGER.warn("Couldn't parse jPortal", e);
		}
		return jsonStructure;
	}

	/**
	 * Malformed JSON is logged and yields null instead of throwing, so callers get null for
	 * unreadable stored structures.
	 */
	public static JPortalMapping jsonToJPortalMapping(String jsonJPortalMapping) {
		ObjectMapper mapper = new ObjectMapper();
		JPortalMapping jPortalMapping = null;
		try {
			jPortalMapping = mapper.readValue(jsonJPortalMapping, JPortalMapping.class);
		} catch (JsonProcessingException e) {
			LOGGER.warn("Couldn't transform json to JPortalMapping", e);
		}
		return jPortalMapping;
	}

	/**
	 * Uses a default mapper, so unlike jPortalMappingToJson null fields are written out; returns
	 * "" if serialisation fails.
	 */
	public static String jPortalActionToJSon(JPortalActionResult result) {
		ObjectMapper mapper = new ObjectMapper();
		String jsonStructure = "";
		try {
			jsonStructure = mapper.writeValueAsString(result);
		} catch (JsonProcessingException e) {
			LOGGER.warn("Couldn't parse JPortalAction", e);
		}
		return jsonStructure;
	}

	/**
	 * Builds a space-separated class list. Example: id "b1", no portlet, no children, ui
	 * customClass "red", periodical value "30" gives "b1 empty-block red ajax-periodical-30
	 * ajax-lazy". The empty-block test only looks at direct children, unlike isEmpty, which
	 * recurses.
	 */
	public static String getJBlockCustomClass(JBlockMapping jBlock) {
		String cssClass = jBlock.getId() != null ? jBlock.getId() : "";
		
		if ((jBlock.getJportlet() == null || jBlock.getJportlet().getId() == null) && Util.isEmpty(jBlock.getJBlocks())) {
			cssClass = cssClass + " empty-block";
		}
		
		// Without UI settings, the periodical refresh classes are not added even when options
		// carry a value.
		if(Util.isEmpty(jBlock.getUi())) {
			return cssClass;
		}
		
		if (Util.notEmpty(jBlock.getUi().getCustomClass())) {
			cssClass += " " + jBlock.getUi().getCustomClass();
		}
		if(Util.notEmpty(jBlock.getOptions()) && Util.notEmpty(jBlock.getOptions().getPeriodicalValue())) {
			cssClass += " ajax-periodical-" + jBlock.getOptions().getPeriodicalValue() + " ajax-lazy";		
		}

		return cssClass;
	}

	/**
	 * Needs a non-null UI. Example: grid size 6 and id "b1" with a resolvable portlet gives
	 * "jportal-block col-xs-12 col-sm-12 col-md-6 _parentb1". The _parent class is the selector
	 * that appendJBlockJPortletCss targets for alignment.
	 */
	public static String getJBlockCssClass(JBlockMapping jBlock) {
		String css = "jportal-block col-xs-12 col-sm-12 col-md-" + jBlock.getUi().getGridSizeMd();

		if (hasPortlet(jBlock)) {
			css += " _parent" + jBlock.getId();
		}

		return css;
	}

	public static DataAttribute getJBlockDataAttributes(JBlockMapping jBlock) {
		DataAttribute dataAttribute = new DataAttribute();

		if(Util.isEmpty(jBlock.getUi())) {
			return dataAttribute;
		}
		
		// A block without id gets "_" plus seven characters taken after the leading "0." of a
		// random double, so the value differs on each render.
		dataAttribute.addData("data-block-id", jBlock.getId() == null ? "_" + (""+Math.random()).substring(2, 9) : jBlock.getId());

		if (hasPortlet(jBlock)) {
			dataAttribute.addData("data-portlet-id", jBlock.getJportlet().getId());
		}

		if (Util.notEmpty(jBlock.getUi().getAnimation())) {
			dataAttribute.addData("data-aos", jBlock.getUi().getAnimation());
			if (Util.notEmpty(jBlock.getUi().getAnimationDuration())) {
				// Duration names map to milliseconds: "slow" is 800, "normal" is 400, and any
				// other non-empty value is 200.
				dataAttribute.addData("data-aos-duration", 
						jBlock.getUi().getAnimationDuration().equals("slow") ? "800":
						jBlock.getUi().getAnimationDuration().equals("normal") ? "400" : "200" );
			}
			
			// When repeat is off, data-aos-once makes the animation play only once.
			if(!jBlock.getUi().isAnimationRepeat()) {
				dataAttribute.addData("data-aos-once", "true" );
			}
		}

		return dataAttribute;
	}
	
	/**
	 * Recursive: a block counts as non-empty if it or any descendant has a portlet id. A null or
	 * empty child list counts as empty. Unlike hasPortlet, the portlet id is not checked against
	 * the Channel.
	 */
	public static boolean isEmpty(JBlockMapping jBlock) {
		boolean hasPortlet= jBlock.getJportlet() != null && jBlock.getJportlet().getId() != null;
		if (hasPortlet) {
			return false;
		}
		if (jBlock.getJBlocks() == null) {
			return true;
		}
		
		boolean hasBlock = false;
		for (JBlockMapping child : jBlock.getJBlocks()) {
			if(!isEmpty(child)) {
				hasBlock = true;
				break;
			}
		}
		
		return !hasBlock;
	}
	
	/**
	 * Returns FORBIDDEN when no block in the loaded structure holds this portlet. Otherwise the
	 * given entries are merged into the portlet's CSS map: keys already present are overwritten,
	 * other keys are kept. The status returned is the save result; publishing runs whatever that
	 * status is.
	 */
	public static ControllerStatus updateJPortletUIMapping(AbstractJPortal jPortal, PortalElement portlet,
	                                                       final Map<String, String> cssMap, Member loggedMember) {
		JPortalStructure jPortalStructure = JPortalManager.getInstance().getJPortalStructure(jPortal, false);
		JPortalMapping jPortalMapping = JPortalManager.getInstance().getJPortalMapping(jPortalStructure);
		
		JBlockMapping jBlock = getJBlockByPortletId(jPortalMapping.getjBlocks(), portlet.getId());
		if(jBlock == null || jBlock.getJportlet() == null) {
			return ControllerStatus.FORBIDDEN;
		}
		
		JPortletUIMapping jPortletUIMapping = jBlock.getJportlet().getUi();
		
		// A freshly created UI object is attached to the portlet mapping only in the branch below,
		// together with the new CSS map.
		if(jPortletUIMapping == null) {
			jPortletUIMapping = new JPortletUIMapping();
		}
		
		Map<String,String> jPortletCss = jPortletUIMapping.getCss();
		
		// Attaching the new map and UI here makes the merged values part of the mapping that is
		// saved afterwards.
		if(jPortletCss == null) {
			jPortletCss = new HashMap<>();
			jPortletUIMapping.setCss(jPortletCss);
			jBlock.getJportlet().setUi(jPortletUIMapping);
		}
		
		for(String key : cssMap.keySet()) {
			jPortletCss.put(key, cssMap.get(key));
		}

		jPortletUIMapping.setCss(jPortletCss);
		
		ControllerStatus controllerStatus = JPortalManager.getInstance().saveJPortalStructure(jPortal, jPortalMapping, loggedMember);
		
		// The save is committed before publishing so that publishJPortal sees the stored
		// structure; a new transaction is begun so later work still runs inside one.
		HibernateUtil.commitTransaction();
		HibernateUtil.beginTransaction();
		JPortalManager.getInstance().publishJPortal(jPortal, loggedMember);
		
		return controllerStatus;
	}
	
	public static JBlockMapping getJBlockByPortletId(AbstractJPortal jPortal, String portletID) {
		JPortalStructure jPortalStructure = JPortalManager.getInstance().getJPortalStructure(jPortal, false);
		JPortalMapping jPortalMapping = JPortalManager.getInstance().getJPortalMapping(jPortalStructure);

		return getJBlockByPortletId(jPortalMapping.getjBlocks(), portletID);
	}
	
	/**
	 * Depth-first search: each block is checked, then its descendants, before the next sibling,
	 * and the first match is returned. A null or empty list returns null, and a null portletID
	 * never matches.
	 */
	public static JBlockMapping getJBlockByPortletId(List<JBlockMapping> jBlocks, String portletID) {
		if(Util.isEmpty(jBlocks)) {
			return null;
		}
		for (JBlockMapping jBlockMapping : jBlocks) {
			if(jBlockMapping.getJportlet() != null && jBlockMapping.getJportlet().getId() != null && jBlockMapping.getJportlet().getId().equals(portletID)) {
				return jBlockMapping;
			}
			JBlockMapping jBlock = getJBlockByPortletId(jBlockMapping.getJBlocks(), portletID);
			if(jBlock != null) {
				return jBlock;
			}
		}
		
		return null;
	}

	/**
	 * Each enabled option adds a class with a leading space, so the result can be appended
	 * directly to another class string. Example: phone and large screen removed gives " hidden-xs
	 * hidden-lg".
	 */
	public static String getJBlockDisplayConditionCssClass(JBlockMapping jBlock) {
		JBlockOptionsMapping options = jBlock.getOptions();
		if(options == null) {
			return "";
		}
		
		String css = "";
		
		if(options.isRemoveOnPhone()){
			css += " hidden-xs";
		}
		
		if(options.isRemoveOnTablet()){
			css += " hidden-sm";
		}
		
		if(options.isRemoveOnMediumScreen()){
			css += " hidden-md";
		}
		
		if(options.isRemoveOnLargeScreen()){
			css += " hidden-lg";
		}
		
		return css;
	}

	/**
	 * True only when the block has a portlet mapping and the Channel resolves its id. An id that
	 * no longer resolves counts as no portlet.
	 */
	public static boolean hasPortlet(JBlockMapping jBlock) {
		if(Util.isEmpty(jBlock.getJportlet())) {
			return false;
		}
		JPortletMapping jPortlet = jBlock.getJportlet();

		return Channel.getChannel().getData(jPortlet.getId()) != null;
	}

	/**
	 * The portal flag is passed unchanged to JPortalManager.getJPortalMapping to choose which
	 * mapping is loaded.
	 */
	public static String getJPortalCss(AbstractJPortal jPortal, boolean portal) {
		if(jPortal == null) {
			return null;
		}
		return getJPortalMappingCss(JPortalManager.getInstance().getJPortalMapping(jPortal, portal));
	}

	public static String getJPortalJS(AbstractJPortal jPortal, boolean portal) {
		if(jPortal == null) {
			return null;
		}
		
		return getJPortalMappingJs(JPortalManager.getInstance().getJPortalMapping(jPortal, portal));
	}
	
	/**
	 * The mapping must be non-null. Returns null when there is no UI or no custom JS.
	 */
	public static String getJPortalMappingJs(JPortalMapping jPortalMapping) {
		if(jPortalMapping.getUi() != null && !Util.isEmpty(jPortalMapping.getUi().getCustomJS())) {
			return jPortalMapping.getUi().getCustomJS();
		}
		
		return null;
	}

	/**
	 * Parses the stored JSON of the structure and renders it with getJPortalMappingCss.
	 */
	public static String getJPortalStructureCss(JPortalStructure jPortalStructure) {
		if(jPortalStructure == null) {
			return null;
		}
		return getJPortalMappingCss(jsonToJPortalMapping(jPortalStructure.getJsonStructure()));
	}
	
	public static String getJPortalStructureJS(JPortalStructure jPortalStructure) {
		if(jPortalStructure == null) {
			return null;
		}
		
		JPortalMapping jPortalMapping = jsonToJPortalMapping(jPortalStructure.getJsonStructure());
		
		if(jPortalMapping.getUi() != null && !Util.isEmpty(jPortalMapping.getUi().getCustomJS())) {
			return jPortalMapping.getUi().getCustomJS();
		}
		
		return null;
	}

	/**
	 * Rules are written in this order: a BODY rule from page CSS, the header block, the footer
	 * block, custom CSS, then the top-level blocks. Header and footer are included only when they
	 * are set to display. For rules of equal specificity, later ones win.
	 */
	public static String getJPortalMappingCss(JPortalMapping jPortalMapping) {
		StringBuilder cssStructure = new StringBuilder();
		JPortalUIMapping jPortalUIMapping = jPortalMapping.getUi();
		if (jPortalUIMapping != null) {
			String styleCss = getCssStyle(jPortalUIMapping.getCss());
			if (Util.notEmpty(styleCss)) {
				cssStructure.append("BODY {\r");
				cssStructure.append(styleCss);
				cssStructure.append("}\n\r");
			}
			
			if (jPortalUIMapping.isDisplayHeader()) {
				appendJBlockCss(cssStructure, jPortalUIMapping.getJblockHeader());
			}
			if (jPortalUIMapping.isDisplayFooter()) {
				appendJBlockCss(cssStructure, jPortalUIMapping.getJblockFooter());
			}

			if (Util.notEmpty(jPortalUIMapping.getCustomCss())) {
				// Custom CSS has "</" rewritten to "<\/", so "</style>" becomes "<\/style>" and
				// cannot close an enclosing style element.
				cssStructure.append(escapeStyleEndTag(jPortalUIMapping.getCustomCss()));
				cssStructure.append("\n\r");
			}
		}

		// The top-level block list is iterated directly, so it must be non-null.
		List<JBlockMapping> jBlocks = jPortalMapping.getjBlocks();
		for (JBlockMapping jBlockNode : jBlocks) {
			appendJBlockCss(cssStructure, jBlockNode);
		}

		return cssStructure.toString();
	}
	
	/**
	 * With a horizontal align of "center" on block b1, this writes "BODY .jportal-wrapper
	 * ._parentb1{display:flex;justify-content:center;}" (line breaks aside), then the portlet
	 * colour rules.
	 */
	private static void appendJBlockJPortletCss(StringBuilder cssStructure, JBlockMapping jBlockNode) {
		JBlockUIMapping blockUi = jBlockNode.getUi();
		
		if(blockUi != null && Util.notEmpty(blockUi) && Util.notEmpty(blockUi.getHorizontalAlign()) ) { 
			cssStructure.append("BODY .jportal-wrapper ._parent" +  HttpUtil.encodeForHTMLAttribute(jBlockNode.getId()) + "{\r");
			cssStructure.append("display:flex;\r");
			cssStructure.append("justify-content:" + HttpUtil.encodeForHTMLAttribute(blockUi.getHorizontalAlign()) + ";\r");
			cssStructure.append("}\n\r");
		}
		
		if(jBlockNode.getJportlet() != null) {
			// The Channel lookup may return null, and the callee returns early in that case.
			appendJBlockPortletCssCustomStyle(cssStructure, (PortalElement) Channel.getChannel().getData(jBlockNode.getJportlet().getId()) , jBlockNode);
		}
		
	}
	
	/**
	 * Skin defaults are overridden by the portlet's own CSS entries. Nothing is written when the
	 * merged map is empty, the element is unresolved, or it has no "box" skin entry. Only the two
	 * header colours are emitted, as CSS custom properties.
	 */
	private static void appendJBlockPortletCssCustomStyle(StringBuilder cssStructure, PortalElement portalElement, JBlockMapping jBlockNode) {
		
		Map<String, String> jPortletUiMap = getDefaultPortletCSSMap(portalElement);	
		
		if(jBlockNode.getJportlet().getUi() != null && Util.notEmpty(jBlockNode.getJportlet().getUi().getCss())) {
			jPortletUiMap.putAll(jBlockNode.getJportlet().getUi().getCss());
		}
		
		if(Util.isEmpty(jPortletUiMap)) {
			return;
		}
		if(portalElement == null) {
			return;
		}
		if(Util.isEmpty(portalElement.getSkinTemplateEntry("box", false))) {
			return;
		}

		String portletPrimaryColor = jPortletUiMap.get("daldatorSkinHeaderPrimary");
		String portletSecondaryColor = jPortletUiMap.get("daldatorSkinHeaderSecondary");

		if(Util.notEmpty(portletPrimaryColor) || Util.notEmpty(portletSecondaryColor)) {
			// The caller only reaches here with a portlet mapping, so the selector is always "ID_"
			// plus the portlet id.
			String cssClass = jBlockNode.getJportlet() != null ? 
					 "ID_" + jBlockNode.getJportlet().getId() :
					 jBlockNode.getId();
			
			cssStructure.append("BODY .jportal-wrapper .Portlet." + HttpUtil.encodeForHTMLAttribute(cssClass) + " {");
			if(Util.notEmpty(portletPrimaryColor)) {
				cssStructure.append("  --portlet-primary-color:" + HttpUtil.encodeForHTML(portletPrimaryColor) + ";");
			}
			if(Util.notEmpty(portletSecondaryColor)) {
				cssStructure.append("  --portlet-secondary-color:" + HttpUtil.encodeForHTML(portletSecondaryColor) + ";");
			}
			cssStructure.append("}\n\r");
		}
		
		
	}
	
	/**
	 * Returns an empty map when there is no element. Otherwise it reads the skin template chosen
	 * for "box" usage and strips the property prefix from each key.
	 */
	private static Map<String, String> getDefaultPortletCSSMap(PortalElement portalElement) {
		if(Util.isEmpty(portalElement)) {
			return new HashMap<>();
		}
		
		String skinUsage = TemplatePolicyManager.getInstance().getSkinTemplateUsage(portalElement, "box");
		String jalTemplate = portalElement.getSkinTemplateEntry(skinUsage, false).getName();
		// Only the part after the first dot is used, e.g. template "a.b" reads properties under
		// "portlet.jportal.skin.default-ui.b.", and a key ending in ".b.daldatorSkinHeaderPrimary"
		// becomes "daldatorSkinHeaderPrimary". Null values become "".
		jalTemplate = StringUtils.substringAfter(jalTemplate, ".");
		Map<String, String> properties = Channel.getChannel().getProperties("portlet.jportal.skin.default-ui." + jalTemplate + ".");
		
		Map<String, String> cssProperties = new HashMap<>();
		for(String key : properties.keySet()) {
			cssProperties.put(StringUtils.substringAfter(key, "portlet.jportal.skin.default-ui." + jalTemplate + "."), Util.getString(properties.get(key), ""));
		}
		
		return cssProperties;
		
	}

	/**
	 * Post-order: child rules are written before the parent's. A block without UI writes nothing
	 * itself, but its children are still processed. The selector is "ID_" plus the portlet id when
	 * one is set, otherwise the block id.
	 */
	private static void appendJBlockCss(StringBuilder cssStructure, JBlockMapping jBlockNode) {
		if (jBlockNode == null) {
			return;
		}
		if (jBlockNode != null && jBlockNode.getJBlocks() != null) {
			for (JBlockMapping jBlockChild : jBlockNode.getJBlocks()) {
				appendJBlockCss(cssStructure, jBlockChild);
			}
		}

		if (!(jBlockNode.getUi() != null)) {
			return;
		}

		String styleCss = getCssStyle(jBlockNode.getUi().getCss());
		
		
		String jBlockCssClass = jBlockNode.getJportlet() != null && jBlockNode.getJportlet().getId() != null ?  "ID_" + jBlockNode.getJportlet().getId() : jBlockNode.getId(); 

		if (Util.notEmpty(styleCss)) {
			cssStructure.append("BODY .jportal-wrapper ." + HttpUtil.encodeForHTMLAttribute(jBlockCssClass) + " {\r");
			cssStructure.append(styleCss);
			cssStructure.append("}\n\r");
		}
		
		// Portlet alignment and colour rules follow the block's own style rule.
		appendJBlockJPortletCss(cssStructure, jBlockNode);
	}

	private static String escapeStyleEndTag(String css) {
		return css.replace("</", "<\\/");
	}

	/**
	 * Returns null for an empty map. Entries with empty values are skipped, numeric values get
	 * "px", and backgroundImage values are wrapped in url(). Example: fontSize "14" gives
	 * "font-size:14px;".
	 */
	private static String getCssStyle(Map<String, String> cssMap) {
		if (Util.isEmpty(cssMap)) {
			return null;
		}
		StringBuffer cssStructure = new StringBuffer();
		Iterator<Entry<String, String>> iterator = cssMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, String> entry = iterator.next();

			// The variable first holds the entry value for the emptiness check, then is reassigned
			// to the property name.
			String key = entry.getValue() ;
			if (Util.isEmpty(key)) {
				continue;
			}
			key = entry.getKey();

			cssStructure.append(HttpUtil.encodeForHTMLAttribute(key));
			cssStructure.append(":");
			if(key.equals("backgroundImage")){
				cssStructure.append("url(");
			}
			cssStructure.append(HttpUtil.encodeForHTMLAttribute(entry.getValue()));
			if (NumberUtils.isCreatable(entry.getValue())) {
				cssStructure.append("px");
			}
			if(key.equals("backgroundImage")){
				cssStructure.append(")");
			}
			cssStructure.append(";\r");
		}

		// camelCase property names -> kebab-case
		return cssStructure.toString().replaceAll("([a-z])([A-Z]+)", "$1-$2").toLowerCase();
	}

	/**
	 * Checks run in order and the first failing one hides the block. An unreadable portlet hides
	 * it; without options it is shown. A removed language applies only on multilingual channels.
	 * "logged" needs a member and "not-logged" needs none. "pub-not-displayed" hides in preview,
	 * "pub-displayed" hides outside preview. Unknown condition values hide nothing.
	 */
	public static boolean displayBlock(JBlockMapping contextBlock, boolean isInPreview, Member loggedMember) {
		JBlockOptionsMapping contextBlockOptionsMapping = contextBlock.getOptions();
		Channel channel = Channel.getChannel();
		
		if (contextBlock.getJportlet() != null) {
			Portlet portlet = channel.getData(Portlet.class, contextBlock.getJportlet().getId());
			// A portlet id the Channel cannot resolve does not hide the block.
			if (portlet != null && !portlet.canBeReadBy(loggedMember)) {
				return false;
			}
		}
		
		if (contextBlockOptionsMapping == null) {
			return true;
		}
			
		if (contextBlockOptionsMapping.getLanguagesRemoved() != null) {
			if (channel.getLanguageList().size() > 1 && Arrays.asList(contextBlockOptionsMapping.getLanguagesRemoved())
					.contains(channel.getCurrentUserLang())) {
				return false;
			}
		}

		
		boolean hasLoggedCondition = contextBlockOptionsMapping.getLoggedDisplayCondition() != null; 
		
		if (hasLoggedCondition && contextBlockOptionsMapping.getLoggedDisplayCondition().equals("logged") && loggedMember == null) {
			return false;
		}

		if (hasLoggedCondition && contextBlockOptionsMapping.getLoggedDisplayCondition().equals("not-logged") && loggedMember != null) {
			return false;
		}
		
		boolean hasPublicationCondition = contextBlockOptionsMapping.getPublicationDisplayCondition() != null; 

		if(hasPublicationCondition && contextBlockOptionsMapping.getPublicationDisplayCondition().equals("pub-not-displayed") && isInPreview ) {
			return false;
		}
		
		if(hasPublicationCondition &&  contextBlockOptionsMapping.getPublicationDisplayCondition().equals("pub-displayed") && !isInPreview) {
			return false;
		}
		
		return true;
	}

	/**
	 * False when the block or its options are missing.
	 */
	public static boolean isBlockSelection(JBlockMapping contextBlock) {
		if (contextBlock == null) {
			return false;
		}
		if (contextBlock.getOptions() == null) {
			return false;
		}
		return contextBlock.getOptions().isPortletSelection();
	}
	
	public static boolean displayPublicationHeadersInSelectionBlock(JBlockMapping block) {
		if(block != null && Util.notEmpty(block.getOptions())) {
			return block.getOptions().isDisplaySelectionHeaders();
		}
		
		return false;
	}
	
	/**
	 * The ws parameter is the portal's workspace; the overload below takes it from the
	 * collection's workspace instead.
	 */
	public static String getJPortalEditionUrl(AbstractJPortal jPortal) {
		if(jPortal == null) {
			return null;
		}
		Map<String, String[]> parameters = Util.getHashMap("jPortal", new String[]{jPortal.getId()});
		parameters.put("ws", new String[] {jPortal.getWorkspaceId()});
		return URLUtils.buildUrl(JPORTAL_EDITOR_URL, parameters);
	}
	
	public static String getJPortalEditionUrl(AbstractJPortal jPortal, PortletCollection portletCollection) {
		if(jPortal == null || portletCollection == null) {
			return null;
		}
		Map<String, String[]> parameters = Util.getHashMap("jPortal", new String[]{jPortal.getId()});
		parameters.put("ws", new String[] {portletCollection.getWorkspace().getId()});
		parameters.put("collaborativeSpace", new String[] {portletCollection.getId()});
		
		return URLUtils.buildUrl(JPORTAL_EDITOR_URL, parameters);
	}

	/**
	 * Reparses the stored JSON into a generic object and writes it back indented; returns "" if
	 * reading or writing fails.
	 */
	public static String getPrettyPrintJPortalStructure(JPortalStructure jPortalStructure) {
		ObjectMapper mapper = new ObjectMapper();
		String json = "";
		try {
			Object jsonObject = mapper.readValue(jPortalStructure.getJsonStructure(), Object.class);
			
			ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();

			json = writer.writeValueAsString(jsonObject);

		}catch (IOException e) {
			LOGGER.warn("Could not pretty print json structure");
		}
		
		return json;
	}

	/**
	 * @param jPortal the jPortal to check
	 * @return true if the jPortal's workspace is a collaborative space
	 */
	public static boolean isCollaborativeSpaceJPortal(AbstractJPortal jPortal) {
		if(jPortal == null) {
			return false;
		}
		
		if(jPortal.getWorkspace() == null) {
			return false;
		}
		
		return jPortal.getWorkspace().isCollaborativeSpace();
	}
	
	/**
	 * @param jPortal jPortal which to get skin usage
	 * @return "collaborativeSpace" for a collaborative space jPortal, "box" otherwise
	 */
	public static String getSkinUsage(AbstractJPortal jPortal) {
		return isCollaborativeSpaceJPortal(jPortal) ? "collaborativeSpace" : "box";
	}
	
	/**
	 * Each level is split separately by its own sibling count using integer division of the
	 * 12-column grid. Example: 3 siblings get 4 each and 5 siblings get 2 each, leaving 2 columns
	 * unused; more than 12 siblings get 0. Every block in the list must have a non-null UI.
	 * Recursion into children happens after the whole level is sized.
	 */
	public static void computeBlockSizes(List<JBlockMapping> jBlocks) {
		if(jBlocks == null) {
			return;
		}
		int size = jBlocks.size();
		
		if (size == 0) {
			return;
		}
		
		int gridLimit = (int) Math.floor(GRID_SIZE / size);
		
		int gridDiffLimit = gridLimit;
		if(gridLimit != 0 && GRID_SIZE % gridLimit != 0) {
			gridDiffLimit += GRID_SIZE % gridLimit;
		}
		
		for (int i = 0; i<jBlocks.size(); i++) {
			JBlockMapping child = jBlocks.get(i);
				
			// The last sibling gets the plain quotient, and the others get gridDiffLimit.
			if (i == jBlocks.size() - 1) {
				child.getUi().setGridSizeMd(gridLimit);
			} else {
				child.getUi().setGridSizeMd(gridDiffLimit);

			}
		}
		
		for (JBlockMapping jBlockNode : jBlocks) {
			if(Util.notEmpty(jBlockNode.getJBlocks())) {
				computeBlockSizes(jBlockNode.getJBlocks());
			}
		}
	}

	/**
	 * Assumes the id resolves to a PortalElement; the title comes back in the requested language.
	 */
	public static String getPortletTitle(JPortletMapping jPortletMapping, String lang) {
		PortalElement portalElement = Channel.getChannel().getData(PortalElement.class, jPortletMapping.getId());
		
		return portalElement.getTitle(lang);
	}

	/**
	 * Same scheme as the fallback block id in getJBlockDataAttributes: "_" plus seven characters
	 * of a random double's text, with no uniqueness check.
	 */
	public static String generateRandomBlockID() {
		return "_" + (""+ Math.random()).substring(2, 9);
	}

}
