package com.daldator.jcms.portlet;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataExtension;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.taglib.ThumbnailTag;
import com.daldator.jcms.workspace.WizardContext;
import com.daldator.jcms.workspace.WizardPolicyManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.LangProperties;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Any data type that is a potential node on a portal.
 */
@SuppressWarnings({"unused", "serial"})
public abstract class PortalElement extends Publication implements TreeNode {
  public static final String REVISION = "$Revision: 107780 $";

  public PortalElement() {
    super();
  }

  public PortalElement(Publication pub) {
    super(pub);
  }

  // The abilities array is cloned rather than shared, so later changes to this element's array do
  // not reach the copy. setAbilities also rebuilds cachedAbilities for the new array. duplicate()
  // calls this kind of constructor by reflection, so every concrete subclass needs a public
  // constructor that takes its own class.
  public PortalElement(PortalElement portalElement) {
    super(portalElement);

    if (portalElement.abilities != null) {
      this.setAbilities(portalElement.abilities.clone());
    }
  }

  /**
   * Returns the title of the extra content data as defined by the title field of the content.
   *
   * @return a String containing the title of the node
   */
  public String getContentTitle(String lang) {
    // Same value as getTitle(lang). The name marks it as the content title used by getAbstract.
    return getTitle(lang);
  }

  /**
   * Returns the default description of the node.
   * <p>
   * This function returns the default type specific description
   *
   * @return the default description of the node
   */
  @Override
  public String getAbstract() {
    return getAbstract((String) null);
  }

  /**
   * Returns a small portal element description about the portal element.
   *
   * @return the summary
   */
  @Override
  public String getAbstract(String lang, boolean full) {
    // The summary is "title (type label)", for example "News (Query Portlet)". The full flag is
    // not used.
    return getContentTitle(lang) + " (" + getTypeLabel(lang) + ")";
  }

  /**
   * Returns the description in all languages.
   *
   * @return the description multi lang
   */
  public abstract HashMap<String, String> getDescriptionML();

  /**
   * Returns the description in the given language
   *
   * @return the description or ""
   */
  public abstract String getDescription(String lang);

  /**
   * Returns the description in the given language
   *
   * @return the description or ""
   */
  public abstract String getDescription(String lang, boolean defaultToOtherLang);

  /**
   * Sets the description
   *
   * @param desc the description
   */
  public abstract void setDescription(String desc);

  /**
   * Sets the description multi-lang
   *
   * @param descML the description multi-lang
   */
  public abstract void setDescriptionML(HashMap<String, String> descML);

  /**
   * Returns the portlet image in all languages.
   *
   * @return the summary multi lang
   */
  public abstract HashMap<String, String> getPortletImageML();

  /**
   * Returns the portlet image in the given language
   *
   * @return the summary or ""
   */
  public abstract String getPortletImage(String lang);

  /**
   * Returns the portlet image in the given language
   *
   * @return the summary or ""
   */
  public abstract String getPortletImage(String lang, boolean defaultToOtherLang);

  /**
   * Sets the portlet image
   *
   * @param portletImage the summary
   */
  public abstract void setPortletImage(String portletImage);

  /**
   * Sets the portlet image multi-lang
   *
   * @param portletImageML the summary multi-lang
   */
  public abstract void setPortletImageML(HashMap<String, String> portletImageML);

  /**
   * Generate a preview
   *
   * @param context the context
   * @param width the requested width
   * @param height the requested height
   * @param label the html description of the thumb
   * @return the html "thumbnail"
   */
  public String getPreview(JcmsJspContext context,
                           int width,
                           int height,
                           String label) {

    // Look for a jpg or a png file to be the preview
    String path = getPortletImage(context.getUserLang());
    // No portlet image is set for the user's language. The preview is then taken from the template
    // path: its last three characters are replaced with "png", so "types/Box.jsp" gives
    // "types/Box.png". This assumes a three-letter extension.
    if (!Util.notEmpty(path)) {
      final String def = getTemplatePath(context);
      path = "";

      // PNG
      path = def.substring(0, def.length() - 3) + "png";
      // The PNG is checked on disk through the channel's real path. The JPEG fallback below is
      // used without any existence check.
      if (!(new File(Channel.getChannel().getRealPath(path))).exists()) {
        // JPEG
        int index = def.lastIndexOf(".");
        path = def.substring(0, index) + ".j" + "pg";
      }
    }

    // A width or height of zero or less becomes 200 by 150.
    return ThumbnailTag.buildThumbnail(path,
                                       width <= 0 ? 200 : width,
                                       height <= 0 ? 150 : height,
                                       label);
  }

  /**
   * Returns the CSS Id of the HTML element of the portal element.
   *
   * @return the CSS Id
   */
  public abstract String getCssId();

  /**
   * Sets the CSS Id of the HTML element showing the portal element.
   *
   * @param cssId the CSS Id
   */
  public abstract void setCssId(String cssId);

  /**
   * Returns the CSS Classes of the HTML element of the portal element, separated by spaces.
   *
   * @return the CSS Classes
   */
  public abstract String getCssClasses();

  /**
   * Sets the CSS Classes of the HTML element showing the portal element.
   *
   * @param cssClasses the CSS Classes, separated by spaces
   */
  public abstract void setCssClasses(String cssClasses);

  @Override
  public String getDefaultTemplateUsage() {
    return "box";
  }

  /**
   * Return the template file for the given usage.
   * <p>
   * If the template doesn't exists or the usage doesn't exists :
   * <ul>
   * <li>if <i>useDefault</i> is <b>true</b>, then returns the default usage for the fixed type.
   * <li>else return the <i>usage</i> template.
   * </ul>
   *
   * @param usage the usage of template
   * @param useDefault whether a default value has to be returned.
   * 
   * @return String the template file of the corresponding usage, null if does not exist
   */
  public String getSkinPath(final String usage, final boolean useDefault) {
    String inputUsage;
    // A null or empty usage means the default usage, which is "box" in this class.
    if (Util.isEmpty(usage)) {
      inputUsage = getDefaultTemplateUsage();
    } else {
      inputUsage = usage;
    }

    // In this class getSkinTemplateEntry ignores both arguments, so this is always the path of the
    // shared default entry.
    return getSkinTemplateEntry(inputUsage, useDefault).getPath();
  }

  /**
   * Return the jsp to be used to render this datatype. <br>
   * The default value returned by this method can be overTridden by a request parameter: <code>template_usage</code>.
   *
   * @param context the context
   * 
   * @return String the usage of the type
   */
  public String getSkinPath(final JcmsJspContext context) {
    // The usage comes from the template_usage held by the context and falls back to "box". The
    // default entry is always allowed as a fallback.
    return getSkinPath(Util.getString(context.getTemplateUsage(),
                                      getDefaultTemplateUsage()),
                       true);
  }

  /**
   * Return the default skin portlet template entry according to the given usage.
   *
   * @param usage a skin portlet usage
   * @param fallback is true if the de fault template should be returned if the usage does not exists
   * 
   * @return TypeTemplateEntry the default template entry or null if not found
   */
  public TypeTemplateEntry getSkinTemplateEntry(final String usage,
                                                final boolean fallback) {
    // Always the one static entry built in the static initializer, whatever the usage. Subclasses
    // must override this for templates to vary by usage.
    return tteDefault;
  }

  /**
   * Returns the cache type for the portal element
   * <p>
   * As defined in portlet i18n messages
   *
   * @return the cache type name
   */
  public abstract String getCacheType();

  /**
   * Sets the cache type
   *
   * @param cacheType the cache type
   * @see #getCacheType()
   */
  public abstract void setCacheType(String cacheType);

  /**
   * Returns the cache sensibility property
   * <p>
   * As defined in portlet i18n messages
   *
   * @return the cache sensibility name
   */
  public abstract String getCacheSensibility();

  /**
   * Sets the cache sensibility
   *
   * @param cacheSensibility the cache sensibility
   * @see #getCacheSensibility()
   */
  public abstract void setCacheSensibility(String cacheSensibility);

  @Override
  public boolean isVotable() {
    // Portal elements never take votes.
    return false;
  }

  public abstract String[] getInvalidClass();

  public abstract void setInvalidClass(String[] invalidClass);

  /* skin for private use */
  protected static TypeTemplateEntry tteDefault;

  // Resolves the stored class names through the channel. Returns null, not an empty array, when no
  // names are stored.
  public Class[] getResolvedInvalidClass() {
    String[] classStringList = getInvalidClass();
    if (Util.isEmpty(classStringList)) {
      return null;
    }

    @SuppressWarnings({  "rawtypes" })
    List list = new ArrayList();
    for (int i = 0; i < classStringList.length; i++) {
      // Null names are skipped. A name that fails to resolve is logged and dropped, so the result
      // can be shorter than getInvalidClass().
      if (classStringList[i] == null) {
        continue;
      }

      try {
        list.add(channel.getClass(classStringList[i]));
      } catch (Exception ex) {
        logger.warn("An exception occured while resolving invalid class", ex);
      }
    }

    return (Class[]) list.toArray(new Class[0]);
  }

  public abstract long getInvalidTime();

  public abstract void setInvalidTime(long time);

  /** the logger */
  private static final Logger logger = Logger.getLogger(PortalElement.class);

  /** cache sensibility --- */
  private transient int cacheSensibilityInt = 0;
  private transient long cacheSensibilityIntUpdateTime = 0;
  private static final int CACHE_SENSIBILITY_NONE = 1;
  private static final int CACHE_SENSIBILITY_PORTAL_CAT = 2;
  private static final int CACHE_SENSIBILITY_CURRENT_CAT = 3;

  // Lazily maps the sensibility string to an int. Zero means not computed yet, and the transient
  // fields are zero again after deserialization. The value is recomputed when the modification
  // date is later than the time of the last computation.
  private int getCacheSensibilityInt() {
    final Date mdate = getMdate();
    // With no modification date the current time is used, so the cached value is refreshed on
    // almost every call.
    final long updateTime = mdate != null ? mdate.getTime()
                                          : new Date().getTime();
    // if cacheSensibilityInt not yet initialized or update time mismatch
    if (cacheSensibilityInt == 0 || cacheSensibilityIntUpdateTime < updateTime) {
      String cacheSensibility = getCacheSensibility();
      if (Util.isEmpty(cacheSensibility)) {
        cacheSensibility = "";
      }

      // Matching is case-sensitive. An empty, unknown or differently cased value counts as "None".
      if ("None".equals(cacheSensibility)) {
        cacheSensibilityInt = CACHE_SENSIBILITY_NONE;
      } else if ("Portal".equals(cacheSensibility)) {
        cacheSensibilityInt = CACHE_SENSIBILITY_PORTAL_CAT;
      } else if ("Current".equals(cacheSensibility)) {
        cacheSensibilityInt = CACHE_SENSIBILITY_CURRENT_CAT;
      } else {
        cacheSensibilityInt = CACHE_SENSIBILITY_NONE;
      }
      // everything is ok now ...
      cacheSensibilityIntUpdateTime = updateTime;
    }
    return cacheSensibilityInt;
  }

  /**
   * @return true if no cache Sensibiltiy attribute is set, false otherwise
   */
  public boolean hasNoCacheSensibility() {
    // True also when no sensibility is stored, because empty values map to None.
    return getCacheSensibilityInt() == PortalElement.CACHE_SENSIBILITY_NONE;
  }

  /**
   * @return true if the <i>Portal Category</i> cache Sensibiltiy attribute is set, false otherwise
   */
  public boolean hasPortalCategoryCacheSensibility() {
    return getCacheSensibilityInt() == PortalElement.CACHE_SENSIBILITY_PORTAL_CAT;
  }

  /**
   * @return true if the <i>Current Category</i> cache Sensibiltiy attribute is set, false otherwise
   */
  public boolean hasCurrentCategoryCacheSensibility() {
    return getCacheSensibilityInt() == PortalElement.CACHE_SENSIBILITY_CURRENT_CAT;
  }

  /* cache type --- */
  private transient int cacheTypeInt = 0;
  private transient long cacheTypeIntUpdateTime = 0;

  private static final int CACHE_NONE = 1;
  private static final int CACHE_SERVER = 2;
  private static final int CACHE_SESSION = 3;
  private static final int CACHE_GROUPS = 4;
  private static final int CACHE_MEMBERS = 5;
  private static final int CACHE_SESSION_AND_VISITORS = 6;
  private static final int CACHE_VISITORS_ONLY = 7;

  /** Cache type integer */
  public int getCacheTypeInt() {
    // from the portal datatype
    final Date mdate = getMdate();
    // Same caching scheme as getCacheSensibilityInt: zero means unset, and a later modification
    // date forces a new mapping.
    final long updateTime = mdate != null ? mdate.getTime()
                                          : new Date().getTime();
    // if cacheTypeInt not yet initialized or update time mismatch
    if (cacheTypeInt == 0 || cacheTypeIntUpdateTime < updateTime) {
      String cacheType = getCacheType();
      if (Util.isEmpty(cacheType)) {
        cacheType = "";
      }

      if ("None".equals(cacheType)) {
        cacheTypeInt = CACHE_NONE;
      } else if ("Server".equals(cacheType)) {
        cacheTypeInt = CACHE_SERVER;
      } else if ("Session".equals(cacheType)) {
        cacheTypeInt = CACHE_SESSION;
      } else if ("Groups".equals(cacheType)) {
        cacheTypeInt = CACHE_GROUPS;
      } else if ("Members".equals(cacheType)) {
        cacheTypeInt = CACHE_MEMBERS;
      } else if ("SessionAndVisitors".equals(cacheType)) {
        cacheTypeInt = CACHE_SESSION_AND_VISITORS;
      } else if ("VisitorsOnly".equals(cacheType)) {
        cacheTypeInt = CACHE_VISITORS_ONLY;
      } else {
        // Any value not listed above, including an empty one, counts as no cache. hasNoCache() is
        // then true.
        cacheTypeInt = CACHE_NONE;
      }
      cacheTypeIntUpdateTime = updateTime;
    }

    return cacheTypeInt;
  }

  /**
   * @return true if no cache attribute is set, false otherwise
   */
  public boolean hasNoCache() {
    return getCacheTypeInt() == CACHE_NONE;
  }

  /**
   * @return true if the <i>Session</i> cache attribute is set, false otherwise
   */
  public boolean hasCacheSession() {
    return getCacheTypeInt() == CACHE_SESSION;
  }

  /**
   * @return true if the <i>Server</i> cache attribute is set, false otherwise
   */
  public boolean hasCacheServer() {
    return getCacheTypeInt() == CACHE_SERVER;
  }

  /**
   * @return true if the <i>Groups</i> cache attribute is set, false otherwise
   */
  public boolean hasCacheGroups() {
    return getCacheTypeInt() == CACHE_GROUPS;
  }

  /**
   * Shortcut to test for the <i>Members</i> cache attribute is set
   * 
   * @return true if the <i>Members</i> cache attribute is set, false otherwise
   */
  public boolean hasCacheMembers() {
    return getCacheTypeInt() == CACHE_MEMBERS;
  }

  /**
   * @return true when the <i>SessionAndVisitors</i> cache property is presence
   */
  public boolean hasCacheSessionAndVisitors() {
    return getCacheTypeInt() == CACHE_SESSION_AND_VISITORS;
  }

  /**
   * @return true when the <i>VisitorsOnly</i> cache property is presence
   */
  public boolean hasCacheVisitorsOnly() {
    return getCacheTypeInt() == CACHE_VISITORS_ONLY;
  }

  /**
   * Returns the behavior on copy for the portlet.
   * <p>
   * When building a <i>Wizard</i>, this class is able to decide if the portlet has to be copied, referenced as is, or either referenced and not
   * duplicated.
   *
   * @return null or a default value for copy
   * @see #setBehaviorCopy
   */
  public abstract String getBehaviorCopy();

  /**
   * Sets the behavior on <i>Wizard</i> for this portlet
   *
   * @param behaviorCopy the behavior on copy for the portlet
   */
  public abstract void setBehaviorCopy(String behaviorCopy);

  /**
   * Returns <code>true</code> if this element should be copied otherwise this method returns <code>false</code>
   *
   * @return a boolean
   */
  public boolean isCopy() {
    // An unset behaviour means "copy". "false" marks a reference and "ws" a workspace reference.
    // Any other value makes all three tests false.
    return Util.isEmpty(getBehaviorCopy()) || "true".equals(getBehaviorCopy());
  }

  /**
   * Returns <code>true</code> if this element is a reference otherwise this method returns <code>false</code>
   * 
   * @return a boolean
   */
  public boolean isReference() {
    return "false".equals(getBehaviorCopy());
  }

  /**
   * Returns <code>true</code> if this element is a reference from another workspace otherwise this method returns <code>false</code>
   * 
   * @return a boolean
   */
  public boolean isWorkspaceReference() {
    return "ws".equals(getBehaviorCopy());
  }

  /**
   * Duplicate this object and save it
   * 
   * @param author
   * @return the created object
   */
  public PortalElement duplicate(final Member author) {
    // An empty prefix, so the copied title is left unprefixed, and a shallow copy.
    return duplicate("", author);
  }

  /**
   * Duplicate this object and save it
   * 
   * @param prefix the prefix for the title
   * @param author
   * @return the created object
   */
  public PortalElement duplicate(final String prefix, final Member author) {
    return this.duplicate(prefix, author, false);
  }

  /**
   * Duplicate this object and save it
   * 
   * @param prefix the prefix for the title
   * @param author
   * @param appendPrefix true if prefix should be added to title
   * @return the created object
   */
  public PortalElement duplicate(final String prefix,
                                 final Member author,
                                 final boolean appendPrefix) {
    // No target workspace and no category or group remapping. The copy stays in this element's
    // workspace.
    return this.duplicate(prefix, author, appendPrefix, null, null, null);
  }

  /**
   * Duplicate this object and save it
   * 
   * @param prefix the prefix for the title
   * @param author
   * @param appendPrefix true if prefix should be added to title
   * @param workspace specifies a new workspace for the newly created object, if null use object workspace
   * @return the created object
   */
  @SuppressWarnings("rawtypes")
  @Deprecated
  public PortalElement duplicate(final String prefix,
                                 final Member author,
                                 final boolean appendPrefix,
                                 final Workspace workspace,
                                 final Map categoryMap,
                                 final Map groupMap) {
    WizardContext ctx = new WizardContext();
    ctx.setPrefix(Util.getString(prefix, ""));
    ctx.setAppendPrefix(appendPrefix);
    ctx.setAuthor(author);
    ctx.setWorkspace(workspace);
    ctx.setCategoryMap(categoryMap);
    ctx.setGroupMap(groupMap);

    // The appendPrefix flag is also passed as the deep flag. Appending the prefix therefore also
    // triggers duplicateDeep.
    return this.duplicate(ctx, appendPrefix);
  }

  /**
   * Duplicate this object and save it
   * 
   * @param ctx the wizard context
   * @param deep if false duplicate only undetachable attributes
   * @return the created object
   */
  public PortalElement duplicate(final WizardContext ctx, boolean deep) {
    // A deep copy leaves reference elements shared: the original is returned and nothing is
    // created.
    if (deep && this.isReference()) {
      return this;
    }

    // Only the outermost call in a wizard sees an empty tracked list. Only that call runs the
    // policy hooks before and after. Nested calls made from duplicateDeep share the context and
    // skip them.
    final boolean firstTrackedData = ctx.getTrackedData().isEmpty();
    // A policy veto returns the original element, not null, so callers cannot tell it apart from a
    // reference.
    if (firstTrackedData && !WizardPolicyManager.getInstance().beforeWizard(ctx)) {
      logger.debug("Wizard interrupted by WizardPolicyFilter");
      return this;
    }

    // only one copy per context
    if (ctx.getPublicationMap().containsKey(this)) {
      // One copy per element per context. An element reached twice in the same wizard gets the
      // copy already made.
      return (PortalElement) ctx.getPublicationMap().get(this);
    }

    // workspace here is this element's own field. No target workspace in the context means the
    // copy stays where the original is.
    boolean sameWorkspace = ctx.getWorkspace() == null || ctx.getWorkspace() == workspace;

    // reference anyway for user level copy
    if (deep && this.isWorkspaceReference() && sameWorkspace) {
      // A workspace reference is only copied when the wizard moves elements to another workspace.
      return this;
    }

    PortalElement copy = null;
    try {
      // Reflective call to the copy constructor of the runtime class. If it is missing, the
      // exception is caught below and the method returns null.
      copy = this.getClass().getConstructor(this.getClass()).newInstance(this);
      // The copy is a new publication: created and modified now, with no publication or expiry
      // date.
      Date now = new Date();
      copy.setCdate(now);
      copy.setMdate(now);
      copy.setPdate(null);
      copy.setEdate(null);
      // The copy belongs to the context's author. This element's own author is used only when the
      // context has none.
      final Member copyAuthor = ctx.getAuthor() != null ? ctx.getAuthor() : author;
      copy.setAuthor(copyAuthor);
      copy.clearTransientIndex();
      // The id and transient index are cleared so that performCreate stores the copy as a new
      // record rather than over the original.
      copy.clearId();
      // The third argument is true when the prefix is not appended.
      copy.setTitle(JcmsUtil.getPrefixedTitle(ctx.getPrefix(),
                                              this.title,
                                              !ctx.getAppendPrefix()));

      final Workspace destinationWs = ctx.getWorkspace() == null ? workspace : ctx.getWorkspace();
      copy.setWorkspace(destinationWs);

      // Group rights are mapped through the context's group map. Member-level rights are dropped,
      // so only group-based access carries over to the copy.
      copy.setAuthorizedGroupSet(JcmsUtil.getUpdatedData(copy.getAuthorizedGroupSet(),
                                                         ctx.getGroupMap(),
                                                         true));
      copy.setAuthorizedMemberSet(null);
      copy.setUpdateGroupSet(JcmsUtil.getUpdatedData(copy.getUpdateGroupSet(),
                                                     ctx.getGroupMap(),
                                                     true));
      copy.setUpdateMemberSet(null);
      // Categories are remapped only when a category map is given. Otherwise the copy keeps the
      // original categories.
      if (Util.notEmpty(ctx.getCategoryMap())) {
        copy.setCategories((Category[]) JcmsUtil.getUpdatedData(copy.getCategories(),
                                                                ctx.getCategoryMap()));
      }

      // The status restarts at the initial state of this element's workflow, or at 0 without a
      // workflow or initial state.
      Workflow wf = this.getWorkflow();
      int pstatus = 0;
      if (wf != null && wf.getInitState() != null) {
        pstatus = wf.getInitState().getPstatus();
      }
      copy.setPstatus(pstatus);
      copy.setExtension(DataExtension.duplicate(this.getExtension(),
                                                copyAuthor));

      // add prefix to titleML
      if (copy.getTitleML() != null && Util.notEmpty(copy.getTitleML().entrySet())) {
        // The title map is rebuilt before editing so the prefix is not written into a map the copy
        // constructor may share with the original.
        copy.setTitleML(new HashMap(copy.getTitleML()));
        for (Map.Entry entry : copy.getTitleML().entrySet()) {
          entry.setValue(JcmsUtil.getPrefixedTitle(ctx.getPrefix(),
                                                   (String) entry.getValue(),
                                                   !ctx.getAppendPrefix()));
        }
      }

      // Deep attributes are filled in before performCreate, so the stored copy is complete when
      // created.
      if (deep) {
        duplicateDeep(ctx, copy);
      }

      // notify the portal, anyway
      copy.performCreate(copyAuthor, ctx.getDataControllerContext());

      // Recorded only after a successful create. An exception above leaves the element unrecorded,
      // so a later call in the same context tries again.
      ctx.getPublicationMap().put(this, copy);
      ctx.trackCreatedData(copy);

      // The closing hook runs once, in the call that ran beforeWizard.
      if (firstTrackedData) {
        WizardPolicyManager.getInstance().afterWizard(ctx);
      }

      if (logger.isTraceEnabled()) {
        logger.trace("Duplicate: (" + copy.getId() + ") " + copy.getTitle());
      }

    } catch (Exception e) {
      // Failures are logged. The caller gets null unless the copy was already created and
      // recorded in the context.
      logger.warn("An exception occured while duplicating portal", e);
      if (!ctx.getPublicationMap().containsKey(this)) {
        copy = null;
      }
    }

    return copy;
  }

  /**
   * Duplicate deeper attributes of this
   * 
   * @param toFill the copy to be filled with this deeper attributes
   */
  @Deprecated
  protected void duplicateDeep(final PortalElement toFill,
                               final String prefix,
                               final Member author,
                               final Workspace ws,
                               @SuppressWarnings("rawtypes") final Map categoryMap,
                               @SuppressWarnings("rawtypes") final Map groupMap) {
    // Bridges the deprecated signature to the context form. appendPrefix is left at the
    // WizardContext default.
    WizardContext ctx = new WizardContext();
    ctx.setPrefix(Util.getString(prefix, ""));
    ctx.setAuthor(author);
    ctx.setWorkspace(ws);
    ctx.setCategoryMap(categoryMap);
    ctx.setGroupMap(groupMap);

    // No-op in this class. Subclasses override the context form to copy their own attributes into
    // toFill.
    this.duplicateDeep(ctx, toFill);
  }

  /**
   * Duplicate deeper attributes of this
   * 
   * @param ctx the wizard context
   * @param toFill the copy to be filled with this deeper attributes
   */
  protected void duplicateDeep(final WizardContext ctx,
                               final PortalElement toFill) {
  }

  /**
   * Returns all the abilities that can be displayed on this PortaletElement
   *
   * @return an array of String
   */
  public String[] getAbilities() {
    return abilities;
  }

  /**
   * Returns all the abilities that can be displayed on this PortaletElement
   *
   * @param lang the lang
   * @return an array of String
   */
  public String[] getAbilities(String lang) {
    /* this part should store language in "abilities" array */
    return abilities;
  }

  /**
   * Returns all the abilities that can be displayed on this PortaletElement
   *
   * @param lang the lang
   * @param defaultToOtherLang true eventually get value in another lang
   * @return an array of String
   */
  public String[] getAbilities(String lang, boolean defaultToOtherLang) {
    /* this part should store language in "abilities" array */
    return abilities;
  }

  /** List of all the abilities that can be displayed on this PortaletElement */
  protected String[] abilities;

  /**
   * Sets all the abilities that can be displayed on this PortaletElement
   *
   * @param abilities an array of String
   */
  public void setAbilities(String[] abilities) {
    this.abilities = abilities;
    // cachedAbilities is an Arrays.asList view backed by the array itself. Writing into the array
    // returned by getAbilities() changes hasAbility results. A null or empty array gives an empty
    // list.
    cachedAbilities = Util.notEmpty(this.abilities) ? Arrays.asList(this.abilities) : new ArrayList(0);
  }

  /** List view representation of original abilities array */
  protected transient List cachedAbilities = new ArrayList(0);

  static {
    // Shared default template entry for all portal elements, labelled in English and French,
    // pointing at the default skin. Every instance uses the same object, so changes to it affect
    // all of them.
    tteDefault = new TypeTemplateEntry();
    tteDefault.setUsage("dummy");
    tteDefault.setInternalName("dummy");
    tteDefault.setLabel("en",
                        JcmsUtil.glp("en", "msg.display.label.default"));
    tteDefault.setLabel("fr",
                        JcmsUtil.glp("fr", "msg.display.label.default"));
    tteDefault.setDescription("en",
                              JcmsUtil.glp("en",
                                           "msg.display.description.default"));
    tteDefault.setDescription("fr",
                              JcmsUtil.glp("fr",
                                           "msg.display.description.default"));
    tteDefault.setPath(ResourceHelper.getDefaultSkin());
  }

  public final static String ICON_PORTLET = "portlet";

  public final static String ICON_STATS = "stats";

  /**
   * Returns <code>true</code> if the following PortalElement contains the given ability
   *
   * @param ability the given ability
   * @return a boolean
   */
  public boolean hasAbility(String ability) {
    if (cachedAbilities == null) {
      setAbilities(abilities);
    }
    // An empty argument asks the reverse question: true when the element has no abilities at all.
    if (Util.isEmpty(ability)) {
      return Util.isEmpty(cachedAbilities);
    } else {
      return cachedAbilities.contains(ability);
    }
  }

  /**
   * Add an ability to the PortalElement
   *
   * @param ability the given ability
   */
  public void addAbility(String ability) {
    // Empty values and abilities already present are ignored, so the array holds no duplicates.
    if (Util.isEmpty(ability) || hasAbility(ability)) {
      return;
    }

    if (Util.isEmpty(abilities)) {
      setAbilities(new String[] {ability});
    } else {
      // A new array is built and passed through setAbilities so cachedAbilities follows it. The
      // list from Arrays.asList cannot grow.
      final List list = new ArrayList(Arrays.asList(abilities));
      list.add(ability);
      setAbilities((String[]) list.toArray(new String[0]));
    }
  }

  public boolean hasAbility() {
    // True when the element has at least one ability.
    return !hasAbility(null);
  }

  /** The Map of all possible abilities */
  protected static transient Map allAbilityMap = null;

  /** Map view used in UI for all abilities */
  protected static transient Map<String, List<String>> allAbilityMapUI = null;

  /**
   * Returns a map of all possible configuration of abilities
   *
   * @return the all ability possible Map
   */
  public static Map getAllAbilityMap() {
    // return cache
    if (allAbilityMap != null) {
      // Static cache shared by the whole JVM. It is never refreshed, even after property changes.
      return allAbilityMap;
    }

    allAbilityMap = new HashMap();

    // initialize the cache
    final Channel channel = Channel.getChannel();
    // Without a channel an empty map is cached. Because it is not null, later calls return it even
    // once a channel exists.
    if (channel == null) {
      return allAbilityMap;
    }

    // Keys are the property names after "portlet.ability.". getAllAbilityMapUI reads each value as
    // a nested Map.
    allAbilityMap = channel.getChannelProperties()
                           .getSubProperties("portlet.ability.");

    return allAbilityMap;
  }

  /**
   * Returns a Map of all possible configuration of abilities Ex: { "portlet.ability.Content" : [HasAbilityToAddContent,
   * HasAbilityTest], "portlet.ability.Date" : [HasAbilityDdate] }
   *
   * @return the all availables abilities
   */
  public static Map<String,List<String>> getAllAbilityMapUI() {
    // return cache
    if (allAbilityMapUI != null) {
      return allAbilityMapUI;
    }

    // Construct a Map by category
    final Map<String,List<String>> map = new HashMap<String, List<String>>();

    // The values are cast to Map. A top-level entry whose value is not a Map throws
    // ClassCastException.
    for (Object o : getAllAbilityMap().entrySet()) {
      final Map.Entry entry = (Map.Entry) o;
      final String prefixParent = "portlet.ability." + (String) entry.getKey();

      for (final Object o1 : ((Map) entry.getValue()).entrySet()) {
        final Map.Entry subEntry = (Map.Entry) o1;
        final String key = (String) subEntry.getKey();

        // The last dot splits a sub-key into group and ability. Under top key "Content", sub-key
        // "Date.HasAbilityDdate" gives category "portlet.ability.Content.Date" and ability
        // "HasAbilityDdate". "HasAbilityTest" gives "portlet.ability.Content" and
        // "HasAbilityTest".
        final int x = key.lastIndexOf('.');
        final String category;
        final String ability;
        if (x != -1) { // has a dot
          category = prefixParent + "." + key.substring(0, x);
          ability = key.substring(x + 1, key.length());
        } else {
          ability = key;
          category = prefixParent;
        }

        // Abilities keep the order of the source map within each category.
        List<String> list = map.get(category);
        if (list == null) {
          list = new ArrayList<String>();
          map.put(category, list);
        }
        list.add(ability);
      }
    }

    allAbilityMapUI = map;

    return allAbilityMapUI;
  }

  /** List of all presnetable abilities */
  protected static transient String[] allAbilities = null;

  /**
   * Returns the all possible configuration of abilities
   *
   * @return the all availables abilities
   */
  public static String[] getAllAbilities() {
    // return cache
    if (Util.notEmpty(allAbilities)) {
      // Only a non-empty array counts as cached. An empty result is computed again on the next
      // call, unlike allAbilityMap.
      return allAbilities;
    }

    allAbilities = new String[0];

    // initialize the cache
    final Channel channel = Channel.getChannel();
    if (channel == null) {
      return allAbilities;
    }

    final LangProperties properties = channel.getProperties("portlet.ability");
    // The keys are sorted and deduplicated through a TreeSet, so the result is in natural string
    // order.
    if (Util.isEmpty(properties)) {
      return allAbilities;
    }

    // this cache is now a sorted set
    allAbilities = (String[]) new TreeSet(properties.keySet()).toArray(new String[0]);

    return allAbilities;
  }

  /**
   * Returns list of all possible configuration of abilities that can be added on this portal given type
   *
   * @param clazz the class that must be assignable (class or interface) to a registered abilities
   * @return the all availables abilities
   */
  public static String[] getAllAbilities(Class clazz) {
    final String[] abilities = getAllAbilities();
    if (Util.isEmpty(abilities)) {
      return abilities;
    }

    // A null class means no filtering: every known ability is returned.
    if (clazz == null) {
      return abilities;
    }

    final Channel channel = Channel.getChannel();
    if (channel == null) {
      return abilities;
    }

    final List list = new ArrayList();
    for (int i = 0; i < abilities.length; i++) {
      // a global ability is always good to go
      if (Util.isEmpty(abilities[i])) {
        // An empty ability name applies to every type and is kept.
        list.add(abilities[i]);
        continue;
      }

      // The property value of each ability is a space-separated list of class names. The ability
      // is kept when any of them is the given class or one of its supertypes.
      final String[] types = Util.split(channel.getProperty(abilities[i]), " ");
      for (int j = 0; j < types.length; j++) {
        try {
          final Class thisClass = channel.getClass(types[j]);
          if (thisClass.isAssignableFrom(clazz)) {
            list.add(abilities[i]);
            break;
          }
        } catch (ClassNotFoundException cnfe) {
          // Unknown class names are only traced, so a misspelt name silently excludes that type.
          logger.trace("ClassNotFound: " + types[j], cnfe);
        }
      }
    }

    return (String[]) list.toArray(new String[0]);
  }

  /**
   * Returns a label for the given ability to be UI presented, internal call will be glp.
   *
   * @param lang the lang 
   * @param abilityProp a given ability prop returns by {@link #getAbilities()}
   * @return the ability label
   */
  public String getAbilityLabel(String lang, String abilityProp) {
    // The ability property name is used directly as the message key.
    return JcmsUtil.glp(lang, abilityProp);
  }

  /**
   * @return the icon associated to the data
   */
  @Override
  public String getDataIcon() {
    // ${prefix}.types.${class}.icon
    final String iconPath = channel.getProperty("types." + Util.getClassShortName(this)
                                                + ".icon",
                                                "");
    // The per-type icon property "types.<short class name>.icon" wins. The shared
    // "types.Portlet.icon" is the fallback.
    if (Util.notEmpty(iconPath)) {
      return iconPath;
    }

    // ${prefix}.types.Portlet.icon
    return channel.getProperty("types.Portlet.icon");
  }

  /** Delegate {@link #getDataIcon()} */
  public String getIcon() {
    return getDataIcon();
  }

  /**
   * By default a PortalElement isn't a TreeNode. This method returns an empty collection.
   * <p>
   * Some special PortalElement could be a TreeNode (for example : PortalManuPortlet)
   */
  @Override
  public Collection<? extends TreeNode> getTreeChildren() {
    // A new empty list on each call, so callers may modify it without affecting the element.
    return new ArrayList();
  }

  /**
   * Tests if the node is a <i>leaf</i> or not.
   * <p>
   * <code>isTreeLeaf</code> is the opposite of <code>isTreeNode</code>.
   *
   * @return true if the node is a <i>Leaf</i>, else otherwise
   */
  @Override
  public boolean isTreeLeaf() {
    // Each call rebuilds the children through getTreeChildren, which may cost as much as a full
    // listing in subclasses.
    return Util.isEmpty(getTreeChildren());
  }

  /**
   * Tests if the node is a node or not.
   * <p>
   * <code>isTreeLeaf()</code> is the opposite of <i>isTreeNode</i> method.<br>
   * <code>isTreeNode</code> should be preferred when not initialized, because it stops after finding the first child.
   *
   * @return true if the node is a <i>Node</i>, else otherwise
   */
  @Override
  public boolean isTreeNode() {
    return Util.notEmpty(getTreeChildren());
  }

  /**
   * By default a PortalElement don't have a parent. This method returns <code>null</code>.
   * <p>
   * Some special PortalElement could have a parent (for example : PortalMenuPortlet)
   */
  @Override
  public TreeNode getTreeParent() {
    return null;
  }

  /**
   * Returns the parent TreeNode of children.
   * <p>
   * Some PortalElement could have a parent but the link with their children could be managed out of these PortalElement. <br>
   * Example : PortalManuPortlet.
   * <p>
   * This method permit to define the relation parent/child out of the implementation of the parent/child relation<br>
   * This method can be use in the getTreeChildren to add a way to be parent of a node
   */
  public TreeNode getTreeParent(TreeNode node) {
    // Depth-first search through the children. Returns this when the node is a direct child, the
    // deeper parent when found below, and null when the node is absent or null.
    if (node == null) {
      return null;
    }

    for (final TreeNode child : getTreeChildren()) {
      if (child == null) {
        continue;
      }

      // Direct parent
      if (child == node) {
        // Identity comparison: an equal but distinct node is not matched here, unlike
        // containsTreeDescendant.
        return this;
      }

      // Recursively check parent
      final TreeNode directParent = ((PortalElement) child).getTreeParent(node);
      if (directParent != null) {
        return directParent;
      }
    }

    return null;
  }

  /**
   * Returns if a the TreeNode is a direct child of the current TreeNode or if the TreeNode is the current Treenode.
   * 
   * @param _treenode a TreeNode
   * @return true if _treenode = this or if node is a child of the current PortalElement
   */
  public boolean isChildTreeNode(TreeNode _treenode) {
    return Util.isChildNode(this, _treenode);
  }

  /**
   * Returns all the children of the current PortalElement. Same as TreeNode.getAllTreeChildren.
   * <p>
   * This method automaticaly recurse on children.
   * 
   * @return a collection of all the recursive children
   */
  public Collection<PortalElement> getAllTreeChildren() {
    // Returns descendants in pre-order, each child followed by its own descendants. Null children
    // and children that are not PortalElement are skipped. The tree must be acyclic, or the
    // recursion never ends.
    final List<PortalElement> allTreeChildren = new ArrayList();

    for (final TreeNode child : getTreeChildren()) {
      if (child == null || !(child instanceof PortalElement)) {
        continue;
      }

      final PortalElement childPortalElement = (PortalElement) child;
      allTreeChildren.add(childPortalElement);
      allTreeChildren.addAll(childPortalElement.getAllTreeChildren());
    }

    return allTreeChildren;
  }

  /**
   * Returns <code>true</code> if the given treeNode is a descendant of the current one.
   * 
   * @param treeNode a TreeNode
   * @return true if the current treeNode has the given treenNode as descendant
   */
  public boolean containsTreeDescendant(final TreeNode treeNode) {

    for (final TreeNode child : getTreeChildren()) {
      if (child == null || !(child instanceof PortalElement)) {
        continue;
      }
      final PortalElement childPortal = (PortalElement) child;

      // Uses equals, so a match is by equality rather than identity.
      if (childPortal.equals(treeNode)) {
        return true;
      }

      if (childPortal.containsTreeDescendant(treeNode)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Constructs a new <code>DataSelector</code> for PortayElement that selects <i>Data</i> which match the given ability.
   *
   * @param ability the ability to select
   * @return a new AbilitySelector
   * @see com.daldator.jcms.DataUtil#selectElementsFrom
   * @see DataSelector
   */
  public static AbilitySelector getAbilitySelector(final String ability) {
    return new AbilitySelector(ability);
  }

  /**
   * A <i>DataSelector</i> used to select all PortalElement that have a specific ability. This also selects all the PortalElement that have abilities.
   *
   * @see PortalElement#getAbilitySelector
   */
  public static class AbilitySelector implements DataSelector {
    String ability;
    boolean skip = false;
    boolean noability = false;
    boolean hasability = false;

    /**
     * Special values: empty selects all data, "noabilities" selects elements without abilities,
     * and "hasabilities" selects elements with at least one.
     */
    public AbilitySelector(final String ability) {
      this.ability = ability;
      this.skip = Util.isEmpty(ability);
      this.noability = "noabilities".equals(ability);
      this.hasability = "hasabilities".equals(ability);
    }

    @Override
    public boolean isSelected(final Data obj) {
      if (skip) {
        return true;
      }

      // Data that is not a portal element is never filtered out.
      if (!(obj instanceof PortalElement)) {
        return true;
      }

      final PortalElement portalE = (PortalElement) obj;
      if (noability) {
        // hasAbility(null) is true exactly when the element has no abilities.
        return portalE.hasAbility((String) null);
      }
      if (hasability) {
        return !portalE.hasAbility((String) null);
      }
      return portalE.hasAbility(ability);
    }
  }
}
