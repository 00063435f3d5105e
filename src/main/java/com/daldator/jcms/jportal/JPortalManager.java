/*
 * Singleton service behind the portal page editor: it keeps portal layouts as JSON block trees,
 * stores each saved layout as a new JPortalStructure row, and copies the newest row into the
 * portal's own structure field when publishing. Editing actions such as moving, adding, removing
 * or resizing blocks load a mapping, change its block tree in place, save it as a new row, commit
 * the Hibernate transaction and then publish. Lookups list the portlet classes and workspace
 * portlets offered in the editor, filtered by a class blacklist read at construction and by label,
 * type and status. Duplication runs in two passes through a WizardContext: the first asks each
 * referenced portlet to duplicate itself into the context, the second rewrites portlet ids in the
 * tree to those copies.
 */
package com.daldator.jcms.jportal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.jportal.JPortalActionResult.JPortalActionStatus;
import com.daldator.jcms.jportal.JPortalConstants.BlockDropPositions;
import com.daldator.jcms.jportal.component.JPortalComponent;
import com.daldator.jcms.jportal.component.JPortalComponentType;
import com.daldator.jcms.jportal.json.JBlockMapping;
import com.daldator.jcms.jportal.json.JBlockUIMapping;
import com.daldator.jcms.jportal.json.JPortalMapping;
import com.daldator.jcms.jportal.json.JPortletMapping;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.workspace.WizardContext;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import generated.JPortal;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.criterion.Order;

public class JPortalManager implements JPropertiesListener {

    private static final String UTF_8_CHARSET = "UTF-8";
    
    /**
     * Resolved through the channel's real path; its JSON is the layout returned whenever a portal
     * has no readable structure.
     */
    private static final String DEFAULT_JPORTAL_MAPPING = "jcore/jportal/sampleJPortalMapping.json";
    
	/**
	 * Extra-info key under which getJPortalMapping caches the parsed mapping on the portal for
	 * published views, and under which duplicateJPortal stores the rewritten mapping on the copy.
	 */
	public static final String JPORTAL_MAPPING_EXTRA_INFO_KEY = "daldator.jcms.jportalMapping";
	
	private static final Logger LOGGER = Logger.getLogger(JPortalManager.class);

	// Instance statique (singleton)
	private static final JPortalManager SINGLETON = new JPortalManager();

	/**
	 * Captured once at construction; most lookups go through this reference, while some methods
	 * call Channel.getChannel() again.
	 */
	private final Channel CHANNEL;

	/**
	 * Shared result returned on success by the JSON variant of saveJPortalStructure; callers must
	 * not change its status or message, since the same object is handed out on every such success.
	 */
	public static final JPortalActionResult OK_ACTION;
	static {
		OK_ACTION = new JPortalActionResult(JPortalActionStatus.OK);
	}

	/**
	 * Prefix for per-class properties: prefix plus simple class name plus ".icon" or ".index" for
	 * the palette, prefix plus class name for the type grouping, and prefix plus "blacklist" for
	 * excluded classes.
	 */
	private static final String PORTLET_TYPE_PREFIX_PROP = "jportal.portlet-type.";

	private static final String PORTLET_TYPE_ICON_SUFFIX_PROP = "icon";
	private static final String PORTLET_TYPE_INDEX_SUFFIX_PROP = "index";
	/**
	 * Filled once by initBlackList; matching is on the exact class, so subclasses of a blacklisted
	 * class are not excluded.
	 */
	private Set<Class<? extends Portlet>> blacklistedPortletClassSet;

	/**
	 * Maps the group value of each property to the components of that group, in property iteration
	 * order; built once by initPortletTypes.
	 */
	private Map<String, List<JPortalComponent>> portletTypeMap;

	private JPortalManager() {
		this.CHANNEL = Channel.getChannel();
		blacklistedPortletClassSet = new HashSet<Class<? extends Portlet>>();
		init();
	}

	public static JPortalManager getInstance() {
		return SINGLETON;
	}

	private void init() {
		initProperties();
		initPortletTypes();
		initBlackList();
		// Only initProperties reruns on a properties change; the blacklist and portlet type map
		// keep what was read here.
		CHANNEL.addPropertiesListener(this);
	}

	public void propertiesChange(JProperties props) {
		initProperties();
	}

	private void initProperties() {

	}

	/**
	 * Delegates to the access control manager with the ACL name for managing the portal's
	 * JavaScript and CSS; the third argument is passed as null.
	 */
	public boolean canUpdateJPortalJavascriptAndCss(Member member) {
		return AccessControlManager.getInstance().checkAccessIfAclExists(member,
				"portal/jportal-manageJavascriptCssAccess", null);
	}

	private void initBlackList() {
		// The property holds class names separated by spaces; empty pieces, such as those from
		// doubled spaces, are skipped below.
		String[] blacklistedClassNames = Util
				.split(Channel.getChannel().getProperty("jportal.portlet-type.blacklist"), " ");

		for (String className : blacklistedClassNames) {
			if (Util.isEmpty(className)) {
				continue;
			}
			try {
				// Resolved through the channel's class lookup; an unknown name is logged at info
				// level and left out, so one bad entry does not stop the rest.
				Class clazz = Channel.getChannel().getClass(className);
				blacklistedPortletClassSet.add(clazz);
			} catch (ClassNotFoundException e) {
				LOGGER.info("Cannot instanciate class " + className + " for jportal blacklist.");
			}
		}
	}

	private boolean isPortletTypeInBlackList(Portlet portlet) {
		return blacklistedPortletClassSet.contains(portlet.getClass());
	}

	private boolean isPortletClassInBlackList(Class clazz) {

		return blacklistedPortletClassSet.contains(clazz);
	}

	public Map<String, List<JPortalComponent>> getPortletTypeMap() {
		return portletTypeMap;
	}

	/**
	 * Builds the editor palette from every PortalElement subtype the channel knows, not from
	 * portletTypeMap, which is only checked for emptiness here: when that map is empty the palette
	 * is empty.
	 */
	public Set<JPortalComponent> getJPortalComponentSet(String lang, String filter) {
		if (Util.isEmpty(getPortletTypeMap())) {
			return Collections.emptySet();
		}

		List<Class<? extends PortalElement>> portletClassList = CHANNEL.getSubTypeList(PortalElement.class);

		Set<JPortalComponent> jportalComponentSet = new TreeSet<JPortalComponent>(
				new JPortalComponentIndexComparator(lang));
		JPortalComponent jPortalCompo;
		for (Class clazz : portletClassList) {
			jPortalCompo = new JPortalComponent();
			jPortalCompo.setPortletClass(clazz);
			jPortalCompo.setType(JPortalComponentType.PORTLET);
			// Icon lookup order: the class-specific icon property, then the Default icon property,
			// then an empty string.
			String iconPath = CHANNEL.getProperty(PORTLET_TYPE_PREFIX_PROP + clazz.getSimpleName() + "."
					+ PORTLET_TYPE_ICON_SUFFIX_PROP, CHANNEL.getProperty(
					PORTLET_TYPE_PREFIX_PROP + "Default." + PORTLET_TYPE_ICON_SUFFIX_PROP, ""));
			jPortalCompo.setIconSrc(iconPath);

			// Missing or non-numeric index values become 0; the comparator puts higher indexes
			// first, so a class with index 5 is listed before one with no index.
			int index = Util.toInt(CHANNEL.getProperty(PORTLET_TYPE_PREFIX_PROP + clazz.getSimpleName() + "."
					+ PORTLET_TYPE_INDEX_SUFFIX_PROP, ""), 0);
			jPortalCompo.setIndex(index);

			// The label match is a case- and accent-insensitive substring test; a null or empty
			// filter keeps every class.
			if (Util.notEmpty(filter)) {
				if (Util.unaccentuate(jPortalCompo.getLabel(lang).toLowerCase()).indexOf(
						Util.unaccentuate(filter.toLowerCase())) == -1) {
					continue;
				}
			}

			if (isPortletClassInBlackList(clazz)) {
				continue;
			}
			if (Modifier.isAbstract(clazz.getModifiers())) {
				continue;
			}
			jportalComponentSet.add(jPortalCompo);
		}

		return jportalComponentSet;
	}

	/**
	 * Orders by descending index, then by the inherited label order; for example, indexes 3 and 1
	 * put the 3 first, and equal indexes fall through to the labels.
	 */
	public static class JPortalComponentIndexComparator extends JPortalComponentNameComparator implements
			Comparator<JPortalComponent> {

		public JPortalComponentIndexComparator(String lang) {
			super(lang);
		}

		@Override
		public int compare(JPortalComponent o1, JPortalComponent o2) {
			if (o1 == null) {
				return o2 == null ? 0 : -1;
			}
			if (o2 == null) {
				return 1;
			}

			int index1 = o1.getIndex();
			int index2 = o2.getIndex();

			if (index1 > index2) {
				return -1;
			}
			if (index2 > index1) {
				return 1;
			}

			return super.compare(o1, o2);

		}

	}

	/**
	 * Orders by unaccented label ignoring case, with null components and then null labels placed
	 * first.
	 */
	public static class JPortalComponentNameComparator implements Comparator<JPortalComponent> {

		protected String lang;

		public JPortalComponentNameComparator(String lang) {
			this.lang = lang;
		}

		@Override
		public int compare(JPortalComponent o1, JPortalComponent o2) {
			if (o1 == null) {
				return o2 == null ? 0 : -1;
			}
			if (o2 == null) {
				return 1;
			}

			String label1 = o1.getLabel(lang);
			String label2 = o2.getLabel(lang);

			if (label1 == null) {
				return label2 == null ? 0 : -1;
			}

			if (label2 == null) {
				return 1;
			}

			int result = Util.unaccentuate(label1).compareToIgnoreCase(Util.unaccentuate(label2));
			if (result != 0) {
				return result;
			}

			// Equal labels return 1 rather than 0, so a TreeSet built on this comparator keeps
			// both components instead of treating the second as a duplicate.
			return 1;
		}

	}

	/**
	 * Reads every property under the portlet-type prefix whose value is non-empty and whose key
	 * does not end in icon; the value names the group, so several classes with the same value
	 * share one list.
	 */
	private void initPortletTypes() {
		portletTypeMap = new LinkedHashMap<String, List<JPortalComponent>>();

		for (Map.Entry entry : (Set<Map.Entry>) (Set) CHANNEL.getProperties(PORTLET_TYPE_PREFIX_PROP).entrySet()) {
			String propertyName = (String) entry.getKey();
			if (Util.isEmpty(CHANNEL.getProperty(propertyName, "")) || propertyName.endsWith(PORTLET_TYPE_ICON_SUFFIX_PROP)) {
				// drop if no parent type is put on, or if this is a icon
				// property
				continue;
			}

			try {
				String type = (String) entry.getValue();
				String str = StringUtils.substringAfter((String) entry.getKey(), PORTLET_TYPE_PREFIX_PROP);
				// The text after the prefix is resolved as a class; a null result, or any
				// throwable during resolution or list building, skips just this entry.
				Class clazz = CHANNEL.getClass(str);
				if (clazz == null) {
					continue;
				}

				// Both branches build the same component and differ only in whether the group list
				// exists yet; the icon here has no Default fallback, unlike the palette.
				if (portletTypeMap.containsKey(type)) {
					List<JPortalComponent> compos = portletTypeMap.get(type);
					JPortalComponent componentSet = new JPortalComponent();
					componentSet.setType(JPortalComponentType.PORTLET);
					componentSet.setPortletClass(clazz);
					String iconPath = CHANNEL.getProperty(PORTLET_TYPE_PREFIX_PROP + clazz.getSimpleName() + "."
							+ PORTLET_TYPE_ICON_SUFFIX_PROP);
					componentSet.setIconSrc(iconPath);
					compos.add(componentSet);
				} else {
					List<JPortalComponent> compos = new ArrayList<JPortalComponent>();
					JPortalComponent componentSet = new JPortalComponent();
					componentSet.setType(JPortalComponentType.PORTLET);
					componentSet.setPortletClass(clazz);
					String iconPath = CHANNEL.getProperty(PORTLET_TYPE_PREFIX_PROP + clazz.getSimpleName() + "."
							+ PORTLET_TYPE_ICON_SUFFIX_PROP);
					componentSet.setIconSrc(iconPath);
					compos.add(componentSet);
					portletTypeMap.put(type, compos);
				}

			} catch (Throwable t) {
				continue;
			}

		}
	}

	/**
	 * Re-saves an old structure's JSON as a new row, making it the newest draft; if that save
	 * fails, the current draft mapping is returned instead.
	 */
	public JPortalMapping revertJPortalStructure(AbstractJPortal jportal, JPortalStructure structure, Member member) {
		JPortalMapping revertedJPortalMapping = JPortalUtils.jsonToJPortalMapping(structure.getJsonStructure());

		ControllerStatus status = getInstance().saveJPortalStructure(jportal, revertedJPortalMapping, member);
		if (status.isOK()) {
			return revertedJPortalMapping;
		}
		return getJPortalMapping(jportal, true);
	}

	/**
	 * forEdition selects the newest saved row rather than the published structure field; with no
	 * structure, no JSON or unparsable JSON, the bundled default mapping is returned and nothing
	 * is cached.
	 */
	public JPortalMapping getJPortalMapping(AbstractJPortal jportal, boolean forEdition) {
		JPortalStructure structure = getJPortalStructure(jportal, forEdition);
		if (structure == null || structure.getJsonStructure() == null) {
			return getDefaultMapping();
		}
		JPortalMapping mapping = JPortalUtils.jsonToJPortalMapping(structure.getJsonStructure());
		if (mapping == null) {
			return getDefaultMapping();
		}
		// Only the published view is cached on the portal; edition reads leave any cached mapping
		// as it was.
		if (forEdition == false) {
			jportal.setExtraInfo(JPORTAL_MAPPING_EXTRA_INFO_KEY, mapping);
		}
		return mapping;
	}

	private JPortalMapping getDefaultMapping() {
		String defaultMapping = "";
		try {
			// A read failure is only logged; parsing still runs on whatever was read.
			defaultMapping = FileUtils.readFileToString(new File(Channel.getChannel().getRealPath(DEFAULT_JPORTAL_MAPPING)), UTF_8_CHARSET);
		} catch (IOException e) {
			LOGGER.warn("Cannot parse mapping", e);
		}
		return JPortalUtils.jsonToJPortalMapping(defaultMapping);
	}

	/**
	 * Does no null check: structure must be non-null.
	 */
	public JPortalMapping getJPortalMapping(JPortalStructure structure) {
		return JPortalUtils.jsonToJPortalMapping(structure.getJsonStructure());
	}

	/**
	 * Never updates an existing row: each call creates a new JPortalStructure, so saves build a
	 * history that getJPortalStructures pages through and whose newest row is the draft. A null
	 * member or portal returns FORBIDDEN without touching the database.
	 */
	public ControllerStatus saveJPortalStructure(AbstractJPortal jportal, JPortalMapping mapping, Member member) {
		if (member == null || jportal == null) {
			return ControllerStatus.FORBIDDEN;
		}
		String jportalStructureAsJson = JPortalUtils.jPortalMappingToJson(mapping);

		JPortalStructure jportalStructure = new JPortalStructure();
		jportalStructure.setJsonStructure(jportalStructureAsJson);
		jportalStructure.setAuthor(member);
		jportalStructure.setjPortalId(jportal.getId());
		// The create goes through the check-then-create path with the member's rights; a failed
		// status is logged and returned, not thrown.
		ControllerStatus status = jportalStructure.checkAndPerformCreate(member);
		if (status.hasFailed()) {
			LOGGER.warn("Could not save JportalStructure for JPortal " + jportal.getId() + " : " + status);
		}
		return status;
	}

	/**
	 * Errors are checked in this order: missing member or portal, then channel write disabled,
	 * then JSON that does not parse, then a failed save; only the write-disabled message is
	 * localized.
	 */
	public JPortalActionResult saveJPortalStructure(AbstractJPortal jPortal, String json, Member member) {
		if (member == null || jPortal == null) {
			JPortalActionResult result = new JPortalActionResult();
			result.setActionStatus(JPortalActionStatus.ERROR);
			result.setMessage("Missing parameters to save jportal structure");
			return result;
		}

		if (!Channel.getChannel().isDataWriteEnabled()) {
			JPortalActionResult result = new JPortalActionResult();
			result.setActionStatus(JPortalActionStatus.ERROR);
			result.setMessage(JcmsUtil.glp(member.getLanguage(), "jportal.edition.save-structure.msg.write-disabled"));
			return result;
		}

		JPortalMapping jportalMapping = JPortalUtils.jsonToJPortalMapping(json);
		if (jportalMapping != null) {
			ControllerStatus status = saveJPortalStructure(jPortal, jportalMapping, member);
			if (status.isOK()) {
				return OK_ACTION;
			}
			JPortalActionResult result = new JPortalActionResult();
			result.setActionStatus(JPortalActionStatus.ERROR);
			result.setMessage("Could not save jportal structure");
			return result;
		}

		JPortalActionResult result = new JPortalActionResult();
		result.setActionStatus(JPortalActionStatus.ERROR);
		result.setMessage("Could not parse given json");
		return result;
	}

	/**
	 * Pages through this portal's saved structures, newest first by creation date; firstIndex and
	 * itemPerPage are passed straight to the query.
	 */
	public List<JPortalStructure> getJPortalStructures(AbstractJPortal jportal, int firstIndex, int itemPerPage) {
		
		Map<String, Object> propList = new HashMap<>();
		propList.put("jPortalId", jportal.getId());
		
		return HibernateUtil.query(JPortalStructure.class, propList, Order.desc("cdate").toString(), firstIndex, itemPerPage);
	}

	/**
	 * The published structure comes from the portal's own structure field as a transient wrapper,
	 * while the draft is the newest saved row. With draft true, the newest row wins and the
	 * published wrapper is only a fallback. With draft false, the published wrapper is kept but
	 * takes the newest row's creation date.
	 */
	public JPortalStructure getJPortalStructure(AbstractJPortal jportal, boolean draft) {
		if (jportal == null) {
			return null;
		}
		JPortalStructure latestPublishedStructure = getJPortalPublishedStructure(jportal);
		JPortalStructure latestDraftStructure = HibernateUtil.queryUnique(JPortalStructure.class,new String[] {"jPortalId"}, new Object[] {jportal.getId()}, Order.desc("cdate").toString());

		if (draft) {
			if (latestDraftStructure != null) {
				// found a draft
				latestPublishedStructure = latestDraftStructure;
			}
		} else {
			if (latestPublishedStructure != null && latestDraftStructure != null) {
				// does not change structure but takes extrainfos of latest
				// structure in edition mode
				latestPublishedStructure.setCdate(latestDraftStructure.getCdate());
			}
		}
		return latestPublishedStructure;
	}

	public JPortalStructure getJPortalStructure(String id) {
		return (JPortalStructure) HibernateUtil.getDBData(id);
	}

	private JPortalStructure getJPortalPublishedStructure(AbstractJPortal jportal) {
		try {
			// Read by field name; a portal type without a structure field logs an error and yields
			// null, the same as an empty field.
			String structure = (String) jportal.getFieldValue("structure");
			if (structure == null) {
				return null;
			}
			return new JPortalStructure(jportal.getId(), structure);
		} catch (NoSuchFieldException e) {
			LOGGER.error("Couldn't found any structure for jPortal", e);
		}
		return null;
	}
	
	/**
	 * Argument order differs from updateJPortal, which this only wraps; a NoSuchFieldException
	 * from it is logged and reported as FORBIDDEN.
	 */
	public ControllerStatus publishJPortal(AbstractJPortal jportal, String customTitle, Member member, Map<String, Object> params, int pstatus, Category[] categories, Date date, String title,  HashMap<String, String> titleML) {
		try {
			return updateJPortal(member, params, pstatus, categories, date, customTitle, jportal,  title, titleML);
		} catch (NoSuchFieldException e) {
			LOGGER.error("Couldn't publish jPortal", e);
		}
		return ControllerStatus.FORBIDDEN;
	}
	
	/**
	 * Deletes every saved structure row of the portal; the published structure field is not
	 * touched, so afterwards a draft read falls back to it.
	 */
	public void resetJPortalHistory(AbstractJPortal jportal) {
		HibernateUtil.deleteQuery(JPortalStructure.class, "jPortalId", jportal.getId());
	}
	
	/**
	 * jportal is not read; portlets come only from the mapping's main block tree, not from header
	 * or footer blocks.
	 */
	public List<Portlet> getAllPortlets(AbstractJPortal jportal, JPortalMapping jPortalMapping) {
		List<Portlet> portletList = new ArrayList<Portlet>();
		if (Util.isEmpty(jPortalMapping)) {
			return Collections.emptyList();
		}
		
		if (Util.isEmpty(jPortalMapping.getjBlocks())) {
			return Collections.emptyList();
		}
		
		addPortletsFromJBlocks(jPortalMapping.getjBlocks(), portletList);
		
		return portletList;
	}
	
	/**
	 * Depth-first: a block with children is only descended into, and its own portlet, if any, is
	 * ignored. A leaf adds its portlet when the id resolves, so unknown ids are dropped silently;
	 * a resolved publication must be a Portlet or the cast fails.
	 */
	private void addPortletsFromJBlocks(List<JBlockMapping> jBlocks, List<Portlet> portletList) {
		for(JBlockMapping jBlock : jBlocks) {
			if (jBlock == null) {
				continue;
			}
			if (Util.notEmpty(jBlock.getJBlocks())) {
				addPortletsFromJBlocks(jBlock.getJBlocks(), portletList);
			} else {
				if (Util.notEmpty(jBlock.getJportlet())) {
					String jportletId = jBlock.getJportlet().getId();
					Publication data = CHANNEL.getPublication(jportletId);
					if (Util.notEmpty(data)) {
						portletList.add((Portlet) data);
					}
				}
			}
		}
	}
	
	private ControllerStatus deleteJPortalStructure(AbstractJPortal jportal, Member member,
			Map<String,Object> badWordsReport) {
		return getJPortalStructure(jportal, true).checkAndPerformDelete(member, badWordsReport);
	}
	
	/**
	 * Compatible means present and not of an exactly blacklisted class.
	 */
	public boolean isCompatibleType(Portlet portlet) {
		if (portlet == null) {
			return false;
		}
		return !isPortletTypeInBlackList(portlet);
	}
	
	public boolean isCompatibleType(Class clazz) {
		if (clazz == null) {
			return false;
		}
		return !isPortletClassInBlackList(clazz);
	}

	/**
	 * Starts from all portlets in the portal's workspace, narrowed by the portal policy manager.
	 * It then keeps those that match type, are compatible and concrete, pass the status selector
	 * for 0, and contain title in their name. The result is sorted with the comparator the
	 * ComparatorManager gives for PortalElement by cdate.
	 */
	public Set<PortalElement> getPortletSet(AbstractJPortal jportal, Class type, String title, String lang) {
		Set<Portlet> portalPortletSet = jportal.getWorkspace().getPublicationSet(Portlet.class);
		Set<PortalElement> rawWsPortalSet = new HashSet<PortalElement>();
		rawWsPortalSet.addAll(portalPortletSet);
		JPortalManager manager = JPortalManager.getInstance();
		Set<PortalElement> wsPortalSet = JPortalPolicyManager.getInstance().getPortalPortletSet(rawWsPortalSet, jportal);

		Predicate<Data> filterOnClass = data -> {
			// A null or empty type accepts every class; otherwise, subclasses of type are accepted
			// too.
			if (Util.isEmpty(type)) {
				return true;
			}
			return type.isAssignableFrom(data.getClass());
		};

		Predicate<Data> filterOnSelectedType = data -> {
			return manager.isCompatibleType((Portlet) data)
					&& !Modifier.isAbstract(data.getClass().getModifiers());
		};

		Predicate<Data> filterOnTitle = data -> {
			if (Util.isEmpty(title)) {
				return true;
			}
			// Case- and accent-insensitive substring match on the data name in lang.
			return StringUtils.contains(Util.unaccentuate(data.getDataName(lang)).toLowerCase(),
					Util.unaccentuate(title).toLowerCase());
		};

		if (Util.isEmpty(wsPortalSet)) {
			return Collections.emptySet();
		}

		Predicate<Data> acceptPortlets = filterOnClass.and(filterOnSelectedType)
				.and(Publication.getPstatusSelector(0)).and(filterOnTitle);

		Set<PortalElement> filteredPortalPortletSet = wsPortalSet.stream()
				.filter(acceptPortlets)
				.collect(Collectors.toSet());
		ComparatorManager instance = ComparatorManager.getInstance();
		Comparator<? super PortalElement> comparator = instance.getComparator(PortalElement.class, "cdate");
		// The TreeSet relies on the cdate comparator, so two elements it rates equal are kept only
		// once.
		TreeSet<PortalElement> sortedPortalPortletSet = new TreeSet<>(comparator);
		sortedPortalPortletSet.addAll(filteredPortalPortletSet);
		return sortedPortalPortletSet;
	}

	/**
	 * Expects ctx to already map the source portal to its copy; without that entry it returns
	 * FORBIDDEN. With apply false, it only walks the source mapping so each referenced portlet
	 * duplicates itself into ctx. With apply true, it rewrites the mapping to those copies and
	 * stores it on the copy.
	 */
	public ControllerStatus duplicateJPortal(AbstractJPortal jportal, WizardContext ctx, boolean apply) {
		AbstractJPortal duplicate = (AbstractJPortal) ctx.getPublicationMap().get(jportal);

		if (duplicate == null) {
			return ControllerStatus.FORBIDDEN;
		}

		// Duplicate structure blocks & portlets
		JPortalMapping jportalStructure = JPortalManager.getInstance().getJPortalMapping(jportal, true);
		// duplicateJPortalMapping edits the mapping it is given and returns the same object, so
		// jportalStructure and newMapping are one instance; the JSON written into the copy's
		// structure field below therefore already carries the new ids.
		JPortalMapping newMapping = duplicateJPortalMapping(jportalStructure, apply, ctx);

		if (apply) {
			// Save new structure
			JPortalManager.getInstance().saveJPortalStructure(duplicate, newMapping, ctx.getAuthor());

			// Save Json Structure
			JPortal updateJPortal = (JPortal) duplicate.getUpdateInstance();
			updateJPortal.setStructure(JPortalUtils.jPortalMappingToJson(jportalStructure));
			updateJPortal.performUpdate(ctx.getAuthor());

			// Puts the rewritten mapping in the copy's extra info under the same key that
			// getJPortalMapping uses for published views.
			duplicate.setExtraInfo(JPORTAL_MAPPING_EXTRA_INFO_KEY, newMapping);
		}

		return ControllerStatus.OK;
	}
	
	// Duplicate all portlets and update structure with corresponding id
	public JPortalMapping duplicateJPortalMapping(JPortalMapping jportalMapping,
			boolean apply,
			WizardContext ctx) {
		
		// Maps each original id to its copy id for every publication already in ctx; in preprocess
		// mode this map is built but not consulted.
		Map<String, String> idMapping = new HashMap<>();
		for (Iterator<Map.Entry<Publication, Publication>> iter = ctx.getPublicationMap().entrySet().iterator(); iter.hasNext();) {
			Map.Entry<Publication, Publication> entry = iter.next();
			Publication elt1 = entry.getKey();
			Publication elt2 = entry.getValue();
			idMapping.put(elt1.getId(), elt2.getId());
		}

		// Main blocks, header blocks and footer blocks are each walked; header and footer are
		// reached only when the ui part, the header or footer, and its block list are all
		// non-empty.
		if (Util.notEmpty(jportalMapping.getjBlocks())) {
			for (JBlockMapping blockMapping : jportalMapping.getjBlocks()) {
				duplicateJBlockMapping(blockMapping, idMapping, apply, ctx);
			}
		}

		if (Util.notEmpty(jportalMapping.getUi())
				&& Util.notEmpty(jportalMapping.getUi().getJblockHeader())
				&& Util.notEmpty(jportalMapping.getUi().getJblockHeader().getJBlocks())) {

			for (JBlockMapping blockMapping : jportalMapping.getUi().getJblockHeader().getJBlocks()) {
				duplicateJBlockMapping(blockMapping, idMapping, apply, ctx);
			}
		}

		if (Util.notEmpty(jportalMapping.getUi())
				&& Util.notEmpty(jportalMapping.getUi().getJblockFooter()) &&

				Util.notEmpty(jportalMapping.getUi().getJblockFooter().getJBlocks())) {

			for (JBlockMapping blockMapping : jportalMapping.getUi().getJblockFooter().getJBlocks()) {
				duplicateJBlockMapping(blockMapping, idMapping, apply, ctx);
			}
		}

		return jportalMapping;
	}
	
	/**
	 * A block with a non-empty portlet id is treated as a leaf and its children are not visited;
	 * any other block is recursed into.
	 */
	private void duplicateJBlockMapping(JBlockMapping jblockMapping,
			Map<String, String> idMapping,
			boolean apply,
			WizardContext ctx) {

		if (jblockMapping.getJportlet() != null && !Util.isEmpty(jblockMapping.getJportlet().getId())) {
			// JportletMapping case
			JPortletMapping jportletMapping = jblockMapping.getJportlet();
			String id = resolveJPortletId(jportletMapping);
			if (apply) {
				// Apply mode : duplicate pub
				if (idMapping.get(id) != null) {	
					jblockMapping.getJportlet().setId(idMapping.get(id));
					// update name
					PortalElement selectedElt = (PortalElement) Channel.getChannel().getPublication(idMapping.get(id));
					if (selectedElt == null) {
						return;
					}
					jblockMapping.getJportlet().setTitle(selectedElt.getTitle());
				}
			} else {
				// wizard preprocess mode : adds elts in map
				PortalElement selectedElt = (PortalElement) Channel.getChannel().getPublication(id);
				if (selectedElt == null) {
					return;
				}
				// Preprocess step: asks the portlet to duplicate itself into ctx with the flag set
				// to true; the apply pass later looks up its copy through ctx's publication map.
				selectedElt.duplicate(ctx, true);
			}
		} else {
			// JBlockMapping recursive case
			if (jblockMapping.getJBlocks() != null) {
				for (JBlockMapping childJBlockMapping : jblockMapping.getJBlocks()) {
					duplicateJBlockMapping(childJBlockMapping, idMapping, apply, ctx);
				}
			}
		}
	}
	
	/**
	 * Returns the id of the publication the channel resolves for the stored id, or the stored id
	 * itself when nothing resolves.
	 */
	private String resolveJPortletId(JPortletMapping mapping) {
		String id = mapping.getId();
		Publication data = CHANNEL.getPublication(id);
		if (data != null) {
			id = data.getId();
		}
		return id;
	}
	
	/**
	 * Lists a template for every property under jportal.template. whose key does not end in image
	 * and whose value is non-empty; each template is built from the full key.
	 */
	public List<JPortalTemplate> getJPortalTemplateList() {
		Channel channel = Channel.getChannel();

		LangProperties jportalTemplateProps = channel.getProperties("jportal.template.");
		List<JPortalTemplate> jportalTemplateList = new ArrayList<>();

		for (Map.Entry entry : (Set<Map.Entry>) (Set) jportalTemplateProps.entrySet()) {
			if (((String) entry.getKey()).endsWith("image")) {
				continue;
			}

			String prop = channel.getProperty((String) entry.getKey(), "");
			if (Util.isEmpty(prop)) {
				continue;
			}

			jportalTemplateList.add(new JPortalTemplate((String) entry.getKey()));
		}

		return jportalTemplateList;
	}

	/**
	 * The name is appended to the template prefix, so the name simple reads
	 * jportal.template.simple; an empty name or empty property yields null.
	 */
	public JPortalTemplate getJPortalTemplate(String jportalTemplateName) {
		if (Util.isEmpty(jportalTemplateName)) {
			return null;
		}

		if (Util.isEmpty(CHANNEL.getProperty("jportal.template." + jportalTemplateName))) {
			return null;
		}

		return new JPortalTemplate("jportal.template." + jportalTemplateName);
	}
	
	/**
	 * Collects every readable portal that contains the portlet, directly or through portlet
	 * collections that reference it, except the given portal itself.
	 */
	public Set<PortalInterface> getPortletPortalSet(Portlet portlet, Member member, AbstractJPortal jportal) {
		if (portlet == null) {
			return Collections.emptySet();
		}
		Set<PortalInterface> portalSet = new HashSet<PortalInterface>();
		addPortletPortal(portalSet, portlet,  member);
		portalSet.remove(jportal);
		return portalSet;
	}
	
	/**
	 * A readable portal is added and the climb stops there. Any other element climbs to each
	 * PortletCollection or PortalInterface that references it through the channel's link index, so
	 * an unreadable portal is passed through to its own referrers.
	 */
	private void addPortletPortal(Set<PortalInterface> portalSet, PortalElement portletCollection, Member member) {
		if (portletCollection == null) {
			return;
		}

		if (portletCollection instanceof PortalInterface && portletCollection.canBeReadBy(member)) {
			portalSet.add((PortalInterface) portletCollection);
			return;
		}

		TreeSet<PortalElement> linkIndexedDataSet = CHANNEL.getLinkIndexedDataSet(portletCollection,
				PortalElement.class);
		if (Util.isEmpty(linkIndexedDataSet)) {
			return;
		}

		for (PortalElement parentPC : linkIndexedDataSet) {
			if (!((parentPC instanceof PortletCollection) || (parentPC instanceof PortalInterface))) {
				continue;
			}

			addPortletPortal(portalSet, parentPC, member);
		}

	}
	
	/**
	 * Marks the newest saved row as published with the custom title, and only after that update
	 * succeeds performs the prepared portal update; a draft that is only the published wrapper,
	 * not database data, leads to neither.
	 */
	private void updateJPortalStructure(AbstractJPortal jportal, String customTitle, Member member,
			Map<String, Object> badWordsReport, JPortal jPortal) {
		// If draft : set structure published and set customtitle
		JPortalStructure jportalStructure = getJPortalStructure(jportal, true);
		if (jportalStructure != null && jportalStructure.isDBData()) {
			jportalStructure.setPublished(true);
			jportalStructure.setCustomTitle(customTitle);

			ControllerStatus status = jportalStructure.checkAndPerformUpdate(member);
			if (status.isOK()) {
				// refresh jPortal after saving json structure if no error
				jPortal.performUpdate(member, badWordsReport);
			}
		}
	}
	
	/**
	 * Builds the update from the newest draft mapping: recomputed CSS, the draft JSON for the
	 * structure field, the portlets of the main block tree, and the given status, categories, date
	 * and titles. Only checkUpdate runs here; the write happens in updateJPortalStructure, and its
	 * outcome is not returned.
	 */
	private ControllerStatus updateJPortal(Member member, Map<String, Object> badWordsReport, int pstatus,
			Category[] categories, Date date, String customTitle, AbstractJPortal jportal, String title,
			HashMap<String, String> titleML) throws NoSuchFieldException {
		if (jportal == null) {
			return ControllerStatus.FORBIDDEN;
		}		
		
		// Get CSS
		String css = JPortalUtils.getJPortalCss(jportal, true);

		JPortalMapping jportalEmbeddedStructure = getJPortalMapping(jportal, true);
		List<Portlet> portlets = getAllPortlets(jportal, jportalEmbeddedStructure);

		JPortal updateJPortal = (JPortal) jportal.getUpdateInstance();
		updateJPortal.setFieldValue("css", css);
		updateJPortal.setStructure(JPortalUtils.jPortalMappingToJson(jportalEmbeddedStructure));
		updateJPortal.setCategories(categories);
		updateJPortal.setPstatus(pstatus);
		updateJPortal.setPdate(date);
		updateJPortal.setTitle(title);
		
		updateJPortal.setTitleML(titleML);
		
		// An empty portlet list clears the field with null rather than an empty array.
		if (portlets.size() > 0) {
			updateJPortal.setPortlets(portlets.toArray(new Portlet[portlets.size()]));
		} else {
			updateJPortal.setPortlets(null);
		}

		ControllerStatus status = updateJPortal.checkUpdate(member, badWordsReport);
		if (status.isOK()) {
			updateJPortalStructure(jportal, customTitle, member, badWordsReport, updateJPortal);
		}
		return status;
	}

	/**
	 * Depth-first search that removes the first block with blockId from whichever list holds it
	 * and returns it, or returns null. Returning right after the remove keeps the for-each loop
	 * from going on over the changed list. Each non-null block must have an id.
	 */
	private JBlockMapping extractBlockFromBlocks(String blockId, List<JBlockMapping> blocks) {
		if (Util.isEmpty(blocks)) {
			return null;
		}

		JBlockMapping result = null;

		for (JBlockMapping block : blocks) {
			if (block == null) {
				continue;
			}
			if (block.getId().equals(blockId)) {
				blocks.remove(block);
				return block;
			}
			result = extractBlockFromBlocks(blockId, block.getJBlocks());
			if (result != null) {
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the list object that directly holds the block with blockId, so inserting into it
	 * edits the mapping in place; returns null if the block is absent.
	 */
	private List<JBlockMapping> getBlockListFromBlocks(String blockId, List<JBlockMapping> blocks) {
		if (blocks == null) {
			return null;
		}

		List<JBlockMapping> result = null;

		for (JBlockMapping block : blocks) {
			if (block == null) {

				continue;
			}
			if (block.getId().equals(blockId)) {

				return blocks;
			}
			result = getBlockListFromBlocks(blockId, block.getJBlocks());
			if (result != null) {
				break;
			}
		}

		return result;
	}
	
	/**
	 * jblocksSize is a JSON object of block id to md grid size. The published structure is edited,
	 * not the newest draft. With portletId, a new full-width block wrapping that portlet is
	 * inserted under id blockId; without it, the existing block is first cut from its place.
	 * Afterwards the sizes are applied, the mapping is saved as a new row and committed, and the
	 * portal is published.
	 */
	public JPortalActionResult moveBlockOrAddPortletAndUpdateSizes(AbstractJPortal jportal, String jblocksSize, String blockId, String targetBlockId, BlockDropPositions blockDropPosition, String rowBlock, Member member, String portletId) {
		JPortalActionResult jpAction = new JPortalActionResult();
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			Map<String,Integer> jblockSizes = objectMapper.readValue(jblocksSize, HashMap.class);

			JPortalMapping jpMapping = getJPortalMapping(getJPortalStructure(jportal, false));

			JPortalUtils.jPortalMappingToJson(jpMapping);

			JBlockMapping blockToMove;

			if (portletId != null) {
				blockToMove = new JBlockMapping();
				JBlockUIMapping blockUiMapping = new JBlockUIMapping();
				blockUiMapping.setGridSizeMd(12);
				blockToMove.setUi(blockUiMapping);
				blockToMove.setId(blockId);
				JPortletMapping jPortletMapping = new JPortletMapping();
				jPortletMapping.setId(portletId);
				jPortletMapping.setTitle(((PortalElement) Channel.getChannel().getData(portletId)).getTitle());
				blockToMove.setJportlet(jPortletMapping);
			} else {
				blockToMove = extractBlockFromBlocks(blockId, jpMapping.getjBlocks());
			}

			// Looked up after the moved block is cut out, so the list and its indexes already
			// reflect that removal; the target must exist or the loops below fail.
			List<JBlockMapping> targetBlockParent = getBlockListFromBlocks(targetBlockId, jpMapping.getjBlocks());

			// Row mode wraps the target and the moved block in a new full-width container with id
			// rowBlock at the target's old position. For example, with parent [A, B, C] and target
			// B at index 1, B is cut to give [A, C], then the container lands at index 1, giving
			// [A, [B, X], C]; TOP puts X before B instead.
			if (rowBlock != null) {
				int indexOfTargetChild = 0;
				for (int i = 0; i < targetBlockParent.size(); i++) {
					if (targetBlockParent.get(i).getId().equals(targetBlockId)) {
						indexOfTargetChild = i;
						break;
					}
				}
				JBlockMapping container = new JBlockMapping();
				container.setJBlocks(new ArrayList<>());
				JBlockUIMapping containerUiMapping = new JBlockUIMapping();
				containerUiMapping.setGridSizeMd(12);
				container.setUi(containerUiMapping);
				container.setId(rowBlock);
				JBlockMapping targetBlock = extractBlockFromBlocks(targetBlockId, jpMapping.getjBlocks());				
				container.getJBlocks().add(targetBlock);				
				container.getJBlocks().add(BlockDropPositions.TOP.equals(blockDropPosition) ? 0 : 1, blockToMove);
				
				targetBlockParent.add(indexOfTargetChild, container);
				
			} else {
				// TOP inserts before the target, BOTTOM right after it, and CENTER appends as the
				// target's last child; any other position inserts nothing.
				for (int i = 0; i < targetBlockParent.size(); i++) {
					JBlockMapping jblock = targetBlockParent.get(i);
					if (jblock.getId().equals(targetBlockId)) {
						if (BlockDropPositions.TOP.equals(blockDropPosition)) {
							targetBlockParent.add(i, blockToMove);
						} else if (BlockDropPositions.BOTTOM.equals(blockDropPosition)) {
							targetBlockParent.add(i + 1, blockToMove);
						} else if (BlockDropPositions.CENTER.equals(blockDropPosition)) {
							if (jblock.getJBlocks() == null) {
								jblock.setJBlocks(new ArrayList<>());
							}
							jblock.getJBlocks().add(blockToMove);
						}
						break;
					}
				}
			}
			

			jpMapping.setjBlocks(updateBlockSizes(jblockSizes, jpMapping.getjBlocks()));
			JPortalUtils.jPortalMappingToJson(jpMapping);
			
			ControllerStatus save = JPortalManager.getInstance().saveJPortalStructure(jportal, jpMapping, member);		
			if (!save.isOK()) {
				jpAction.setActionStatus(JPortalActionStatus.ERROR);
				LOGGER.debug(save.getMessage(Channel.getChannel().getDefaultLanguage()));
				jpAction.setMessage(JcmsUtil.glp(member.getLanguage(), "jportal.simple-edition.general-error.msg"));
				return jpAction;
			}

			// publishJPortal reads the newest saved row as the draft, so the save is committed and
			// a fresh transaction is started before publishing.
			HibernateUtil.commitTransaction();
			HibernateUtil.beginTransaction();
			
			ControllerStatus publishStatus = JPortalManager.getInstance().publishJPortal(jportal, null, member, new HashMap<>(), jportal.getPstatus(), jportal.getCategories(),  new Date(), jportal.getTitle(), jportal.getTitleML());
			
			if (!publishStatus.isOK()) {
				jpAction.setActionStatus(JPortalActionStatus.ERROR);
				LOGGER.debug(publishStatus.getMessage(Channel.getChannel().getDefaultLanguage()));
				return jpAction;
			}
			
		} catch (Exception e) {
			// Any failure, including bad size JSON or a missing block, is logged and returned with
			// no status or message set.
			LOGGER.warn("Couldn't transform json to JPortalMapping", e);
			return jpAction;
		}
		jpAction.setActionStatus(JPortalActionStatus.OK);
		return jpAction;
	}
	
	/**
	 * Same save, commit and publish sequence as the move method, but it only resizes blocks of the
	 * published structure; every failure gets a localized message, and success uses the
	 * portlet-removed message.
	 */
	public JPortalActionResult updateJPortalBlocksAndSize(AbstractJPortal jportal, String jblocksSize, Member m) {
		JPortalActionResult jpAction = new JPortalActionResult();
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			Map<String, Integer> jblockSizes = objectMapper.readValue(jblocksSize, HashMap.class);
			JPortalMapping jpMapping = getJPortalMapping(getJPortalStructure(jportal, false));

			jpMapping.setjBlocks(updateBlockSizes(jblockSizes, jpMapping.getjBlocks()));
			ControllerStatus save = JPortalManager.getInstance().saveJPortalStructure(jportal, jpMapping, m);
			if (!save.isOK()) {
				jpAction.setActionStatus(JPortalActionStatus.ERROR);
				LOGGER.debug(save.getMessage(Channel.getChannel().getDefaultLanguage()));
				jpAction.setMessage(JcmsUtil.glp(m.getLanguage(), "jportal.simple-edition.general-error.msg"));
				return jpAction;
			}

			// Commit current transaction to have latest JPortalStructure as
			// console published JPortalStructure (in the publish jPortal process)
			HibernateUtil.commitTransaction();
			HibernateUtil.beginTransaction();
			ControllerStatus publishStatus = JPortalManager.getInstance().publishJPortal(jportal, null, m,
					new HashMap<>(), jportal.getPstatus(),
					jportal.getCategories(), new Date(),
					jportal.getTitle(),
					jportal.getTitleML());
			
			if (!publishStatus.isOK()) {
				jpAction.setActionStatus(JPortalActionStatus.ERROR);
				LOGGER.debug(publishStatus.getMessage(Channel.getChannel().getDefaultLanguage()));
				jpAction.setMessage(JcmsUtil.glp(m.getLanguage(), "jportal.simple-edition.general-error.msg"));
				return jpAction;
			}
			
		} catch (Exception e) {
			LOGGER.warn("Couldn't transform json to JPortalMapping", e);
			jpAction.setMessage(JcmsUtil.glp(m.getLanguage(), "jportal.simple-edition.general-error.msg"));
			return jpAction;
		}
		jpAction.setActionStatus(JPortalActionStatus.OK);
		jpAction.setMessage(JcmsUtil.glp(m.getLanguage(), "jportal.simple-edition.portlet-removed.msg"));

		return jpAction;
	}

	/**
	 * Sets the md grid size of each block listed in the map and recurses into its children. A
	 * block absent from the map is skipped whole, so with {a: 6}, a child of unlisted block b
	 * keeps its size even if that child is listed. Each listed block needs a ui part.
	 */
	private List<JBlockMapping> updateBlockSizes(Map<String, Integer> jblocksSize, List<JBlockMapping> blocks) {
		if (blocks == null) {
			return null;
		}
		for (JBlockMapping jblock : blocks) {
			if (jblock == null) {
				continue;
			}
			Integer blockSize = jblocksSize.get(jblock.getId());
			if (blockSize == null) {
				continue;
			}
			jblock.getUi().setGridSizeMd(blockSize);
			jblock.setJBlocks(updateBlockSizes(jblocksSize, jblock.getJBlocks()));
		}
		return blocks;

	}
	
	/**
	 * Uses the published structure, or the newest draft when none is published. It removes every
	 * block with blockId at any depth along with its subtree, lets computeBlockSizes adjust the
	 * sizes, then saves, commits and publishes.
	 */
	public JPortalActionResult removeBlockFromStructure(AbstractJPortal jportal, String blockId, Member member) {
		JPortalStructure structure = getJPortalStructure(jportal, false);
		JPortalMapping jpMapping = getJPortalMapping(structure != null ? structure : getJPortalStructure(jportal, true));
		List<JBlockMapping> jBlocks = removeBlock(blockId, jpMapping.getjBlocks());
		jpMapping.setjBlocks(jBlocks);
		JPortalUtils.computeBlockSizes(jBlocks);

		ControllerStatus save = JPortalManager.getInstance().saveJPortalStructure(jportal, jpMapping, member);
		if (!save.isOK()) {

			JPortalActionResult jpAction = new JPortalActionResult();
			jpAction.setActionStatus(JPortalActionStatus.ERROR);
			LOGGER.debug(save.getMessage(Channel.getChannel().getDefaultLanguage()));
			jpAction.setMessage(JcmsUtil.glp(member.getLanguage(), "jportal.simple-edition.portlet-removed.error.msg"));

			return jpAction;
		}
		HibernateUtil.commitTransaction();
		HibernateUtil.beginTransaction();
		return publishJPortal(jportal, member);
	}

	/**
	 * Returns new lists, filtering out matching ids at every level; an empty or null list becomes
	 * null, so leaves end up with null children.
	 */
	private List<JBlockMapping> removeBlock(String blockId, List<JBlockMapping> blocks) {
		if (Util.isEmpty(blocks)) {
			return null;
		}
		List<JBlockMapping> newBlocks = blocks.stream().filter(block -> !block.getId().equals(blockId)).collect(Collectors.toList());
		for (JBlockMapping block : newBlocks){
			if (block == null) {
				continue;
			}
			block.setJBlocks(removeBlock(blockId, block.getJBlocks()));
		}
		
		return newBlocks;
	}
	
	/**
	 * Republishes with the portal's current status, categories and titles, the current time, no
	 * custom title and an empty report map.
	 */
	public JPortalActionResult publishJPortal(AbstractJPortal jportal, Member member) {
		JPortalActionResult jpAction = new JPortalActionResult();
		ControllerStatus publishStatus = JPortalManager.getInstance().publishJPortal(jportal, null, member,
				new HashMap<>(), jportal.getPstatus(),
				jportal.getCategories(), new Date(),
				jportal.getTitle(),
				jportal.getTitleML());
		if (!publishStatus.isOK()) {
			jpAction.setActionStatus(JPortalActionStatus.ERROR);
			LOGGER.debug(publishStatus.getMessage(Channel.getChannel().getDefaultLanguage()));
			jpAction.setMessage(JcmsUtil.glp(member.getLanguage(), "jportal.publish.error.msg"));
			return jpAction;
		}
		jpAction.setActionStatus(JPortalActionStatus.OK);
		jpAction.setMessage(JcmsUtil.glp(member.getLanguage(), "jportal.publish.msg"));
		return jpAction;
	}

	/**
	 * Loads the class with Class.forName, not the channel's class lookup. A class already enabled
	 * returns true without writing; otherwise a copy of the type map gets the class with an empty
	 * value, and the update is checked and performed. An unknown class or a failed update returns
	 * false.
	 */
	public boolean activateTypeInWorkspace(Workspace workspace, String className, Member member) {
		try {
			Class clazz = Class.forName(className);
			if (workspace.getTypeSet().contains(clazz)) {
				return true;
			}
			Workspace updateWorkspace = (Workspace) workspace.getUpdateInstance();
			HashMap<Class<?>, Object> newExtraInfo = new HashMap<>();
			newExtraInfo.putAll(updateWorkspace.getTypeMap());
			newExtraInfo.put(clazz, "");
			updateWorkspace.setTypeMap(newExtraInfo);
			if (!updateWorkspace.checkAndPerformUpdate(member).isOK()) {
				return false;
			}

		} catch (ClassNotFoundException e) {
			LOGGER.debug(e.getMessage());
			return false;
		}

		return true;
	}
}
