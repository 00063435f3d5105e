package com.daldator.jcms.jportal;

import com.daldator.jcms.Category;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.jportal.json.JBlockMapping;
import com.daldator.jcms.jportal.json.JPortalMapping;
import com.daldator.jcms.jportal.json.JPortletMapping;
import com.daldator.jcms.jportal.json.JPortletUIMapping;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.recenthistory.RecentHistoryManager;
import com.daldator.jcms.tracking.ReaderTrackerManager;
import com.daldator.jcms.wiki.WikiRenderer;
import com.daldator.util.HtmlUtil;
import com.daldator.util.Util;

import generated.JPortal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class JPortalDisplayHandler extends JcmsFormHandler {

  private static final String EMPTY_CSS_HEADER      = "/* Empty */";

  private AbstractJPortal     jportal;
  private JPortalStructure    structure;

  /**
   * True : we are in admin preview actually.
   * <p>
   * When this is set to true the JPortal mapping is not taken from the JPortal extra info.
   */
  private boolean jportalPreview = false;
  private String  jsp;

  private JPortalMapping jportalMapping = null;

  public void addFrontEndDependencies() {
    addCSSHeader("css/daldator/core/jportal/jportal-fulldisplay.css");
    if (displayScrollToTop()) {
      addCSSHeader("css/daldator/core/jportal/jportal-fulldisplay-fixed-bottom.css");
      addJavaScript("js/daldator/jportal/daldator-jportal-fulldisplay-scroll-to-top.js");
    }
    addJavaScript("js/daldator/jportal/jportal-utils.js");
    if (isJPortalSimplifiedEditAvailable()) {
      addCSSHeader("css/lib/toastr/toastr.css");
      addCSSHeader("css/daldator/core/components/toastr/daldator-toastr.css");
      addJavaScript("js/lib/toastr/toastr.js");
      addJavaScript("js/daldator/core/components/handlebars/handlebars.js");
      addJavaScript("js/daldator/jportal/jportal-simple-edition.js");
      addCSSHeader("css/daldator/core/jportal/jportal-simple-edition.css");

      // Add loading and fixed bottom dependencies used by the simple edition
      addJavaScript("js/daldator/core/components/daldator-loading-waves.js");
      addCSSHeader("css/daldator/core/components/loading/daldator-loading-waves.css");
      addCSSHeader("css/daldator/core/jportal/jportal-fulldisplay-fixed-bottom.css");
    }

    // Add dependencies related to JPortal mapping
    addJPortalUiMappingFiles();
  }

  /**
   * Add JPortalMapping dependencies
   */
  private void addJPortalUiMappingFiles() {

    if (getJPortalMapping().getUi() == null) {
      return;
    }

    if (Util.notEmpty(getJPortalMapping().getUi().getJsFilesPaths())) {
      for (String jsRelativePath : getJPortalMapping().getUi().getJsFilesPaths()) {
        addJavaScript(jsRelativePath);
      }
    }

    if (Util.notEmpty(getJPortalMapping().getUi().getCssFilesPaths())) {
      for (String cssRelativePath : getJPortalMapping().getUi().getCssFilesPaths()) {
        addCSSHeader(cssRelativePath);
      }
    }

  }

  /**
   * Returns true if the member can access to the portal <br>
   * Outside of preview and structure display, the member has to be able to read the JPortal <br>
   * otherwise the member has to be logged and able to work on the JPortal
   */
  public boolean canAccessJPortal() {
    if (!isJportalPreview() && !Util.notEmpty(getStructure())) {
      return getJportal().canBeReadBy(getLoggedMember());

    } else {
      if (!isLogged()) {
        return false;
      } else {
        return getLoggedMember().canWorkOn(getJportal());
      }
    }
  }

  /**
   * Gets Portlet rendering parameters from channel properties
   *
   * @param mapping
   *          the portlet mapping
   * @return the rendering parameters, overridden by the css defined in the mapping
   */
  public Map<String, String> getPortletUIMapping(JPortletMapping mapping) {
    PortalElement portalElement = (PortalElement) channel.getPublication(mapping.getId());
    String template = portalElement.getTemplate("box");
    template = StringUtils.substringAfter(template, ".");
    Map<String, String> props = channel.getProperties("portlet.jportal.skin.default-ui." + template + ".");
    Map<String, String> portletMap = new HashMap<>();
    for (String key : props.keySet()) {
      portletMap.put(StringUtils.substringAfter(key, "portlet.jportal.skin.default-ui." + template + "."),
          Util.getString(props.get(key), ""));
    }
    // Override ui mapping parameters if defined in JSON
    JPortletUIMapping ui = mapping.getUi();
    if (Util.notEmpty(ui)) {
      if (Util.notEmpty(ui.getCss())) {
        Map<String, String> cssMap = ui.getCss();
        for (String cssKey : cssMap.keySet()) {
          portletMap.put(cssKey, cssMap.get(cssKey));
        }
      }
    }
    return portletMap;
  }

  public String getContainerCss() {
    if (getJPortalMapping().getUi() == null) {
      return "";
    }
    return getJPortalMapping().getUi().getContainer();
  }
  
  private void addContentAvoidanceLink() {
    addAvoidanceLink("a11y-global-content", glp("a11y.avoidance-link.content"));
  }
  
  /**
   * @return the {@code String} corresponding to merged URL for handlebars.js template
   */
  public String getHandlebarPortletEditUrl() {
    String singlePortletFrontofficeEditURL = "jcore/jportal/simpleEdition/editPortletModalDispatcher.jsp";
    singlePortletFrontofficeEditURL += "?id={{portlet-id}}";
    singlePortletFrontofficeEditURL += "&amp;editedPortlet={{portlet-id}}";
    singlePortletFrontofficeEditURL += "&amp;jportal=" + getJportal().getId();
    return singlePortletFrontofficeEditURL;
  }

  public void fullFillDisplayContext(JBlockMapping blockMapping) {
    JPortalDisplayContext displayContext = (JPortalDisplayContext) request.getAttribute("daldator.jcms.jportalDisplayContext");
    if (blockMapping.getUi()!=null &&  blockMapping.getUi().getAnimation()!=null ) {
      displayContext.setHasAnimation(true);
    }
    
    boolean portletSelection = (blockMapping.getOptions() != null ? blockMapping.getOptions().isPortletSelection() : false);

    Publication publication = (Publication) request.getAttribute("publication");
    Portlet portlet = HttpUtil.getDataParameter(request, "portlet", Portlet.class);
    if (JPortalUtils.displayBlock(blockMapping, publication != null, getLoggedMember())) {
      HashMap trace = (HashMap) request.getAttribute("trace");
      // Display jsp
      if (portletSelection && Util.notEmpty(getJsp()) && JcmsUtil.isLegalFile(getJsp())) {
        displayContext.addCssClass("is-jsp-displayed");
        addContentAvoidanceLink() ;
        if (trace != null) {
          trace.put("jsp", this.jsp);
        }
        // Display Publication
      } else if (portletSelection && publication != null) {
        if (trace != null) {
          trace.put("publication", publication.getId());
        }
        // add avoidance on content, we are displaying a publication or a portlet
        addContentAvoidanceLink() ;
        displayContext.setPageTitle(publication.getDataName(getUserLang()));

        // construct keywords list from categories
        Set<String> keywords = new HashSet<>();
        Category[] categories = publication.getCategories(getLoggedMember());
        if (Util.notEmpty(categories)) {
          for (int i = 0; i < categories.length; i++) {
            keywords.add(JcmsUtil.unescapeHtml(categories[i].getName(getUserLang())));
          }
        }
        displayContext.setPageKeywords(keywords);

        String dataAbstract = publication.getAbstract(getUserLang());
        if (Util.notEmpty(dataAbstract)) {
          TypeFieldEntry abstractFieldEntry = channel.getTypeAbstractFieldEntry(publication.getClass());

          String dataAbstractDecoded = "";
          if (abstractFieldEntry != null && abstractFieldEntry.isWysiwyg()) {
            dataAbstractDecoded = dataAbstract;

          } else if (abstractFieldEntry != null && abstractFieldEntry.isFieldWiki()) {
            // transforms wiki content to html
            dataAbstractDecoded = WikiRenderer.wiki2html(dataAbstract, getUserLocale(), null);

          } else {
            dataAbstractDecoded = JcmsUtil.unescapeHtml(dataAbstract);
          }
          // Page description from the abstract
          displayContext.setPageDescription(Util.truncate(HtmlUtil.html2text(dataAbstractDecoded), 300, "..."), getUserLang());
        }

        // Page image from the data image
        String img = publication.getDataImage(getUserLang());
        if (Util.notEmpty(img)) {
          displayContext.setPageImage(channel.getUrl() + img);
        }

        if (publication instanceof PortalElement) {
          displayContext.addCssClass("is-portlet-displayed");
          displayContext.addCssClass("is-portlet-displayed" + "-"
              + publication.getClass().getSimpleName());
        } else {
          displayContext.addCssClass("is-publication-displayed");
          displayContext.addCssClass("is-publication-displayed" + "-"
              + publication.getClass().getSimpleName());
        }

        if (Util.isEmpty(request.getAttribute("redirect"))
            && ReaderTrackerManager.getInstance().isPerformTrack(getBrowser())) {
          publication.trackReader(loggedMember);
        }

      } else if (portletSelection && portlet != null && !JcmsUtil.isSameId(portlet, getJportal())) {
        if (trace != null) {
          trace.put("publication", portlet.getId());
        }

        // add avoidance on content, we are displaying a publication or a portlet
        addContentAvoidanceLink() ;

        displayContext.addCssClass("is-portlet-displayed");
        displayContext.addCssClass("is-portlet-displayed" + "-"
            + portlet.getClass().getSimpleName());
      }
    }
    request.setAttribute("daldator.jcms.jportalDisplayContext", displayContext);

  }

  public String getSkinUsage() {
    return JPortalUtils.getSkinUsage(getJportal());
  }

  public boolean isContainerFluid() {
    return getContainerCss().equals("container-fluid");
  }

  public boolean isDisplayHeader() {
    if (getJPortalMapping().getUi() == null) {
      return false;
    }
    return getJPortalMapping().getUi().isDisplayHeader();
  }

  public boolean isDisplayFooter() {
    if (getJPortalMapping().getUi() == null) {
      return false;
    }
    return getJPortalMapping().getUi().isDisplayFooter();
  }

  public String getJPortalCss() {
    if (Util.notEmpty(getStructure())) {
      String structureCss = JPortalUtils.getJPortalStructureCss(getStructure());
      return Util.notEmpty(structureCss) ? structureCss : EMPTY_CSS_HEADER;
    } else {
      String cssMapping = JPortalUtils.getJPortalMappingCss(getJPortalMapping());
      return Util.notEmpty(cssMapping) ? cssMapping : EMPTY_CSS_HEADER;
    }
  }

  public String getJPortalJs() {
    if (Util.notEmpty(getStructure())) {
      return JPortalUtils.getJPortalStructureJS(getStructure());
    } else {
      return JPortalUtils.getJPortalMappingJs(getJPortalMapping());
    }
  }

  /**
   * <p>
   * Gets the {@code JPortalMapping} object to display page
   * </p>
   * It could be :
   * <ul>
   * <li>a JPortalStructure json that has to be unserialized as a {@code JPortalMapping}
   * <li>the JPortal extra info, outside of preview.
   * <li>the {@code JPortalMapping} provided by the {@code JPortalManager}.
   * </ul>
   * 
   * @return {@code JPortalMapping}
   */
  public JPortalMapping getJPortalMapping() {
    if (jportalMapping != null) {
      return jportalMapping;
    }
    
    if (Util.notEmpty(structure)) {
      // if a structure is set, it is the draft version we want to display => load the mapping from the structure
      jportalMapping = JPortalUtils.jsonToJPortalMapping(structure.getJsonStructure());
      return jportalMapping;
    }
    
    //  in preview mode the mapping is not taken from the extra info cache
    if (!isJportalPreview() && getJportal().getExtraInfo("daldator.jcms.jportalMapping") != null) {
      jportalMapping = (JPortalMapping) getJportal().getExtraInfo("daldator.jcms.jportalMapping");
    }

    if (jportalMapping == null) {
      jportalMapping = JPortalManager.getInstance().getJPortalMapping(getJportal(), isJportalPreview());
    }
    return jportalMapping;
  }
  
  /**
   * @return <code>true</code> if scroll-to-top button should be displayed. <code>false</code> otherwise.
   */
  public boolean displayScrollToTop() {
    return ((JPortal) jportal).getDisplayScrollToTop();
  }

  public JPortalStructure getStructure() {
    return this.structure;
  }

  public void setStructureId(String id) {
    this.structure = channel.getData(JPortalStructure.class, id);
  }

  public AbstractJPortal getJportal() {
    return this.jportal;
  }

  public void setJportal(AbstractJPortal jportal) {
    this.jportal = jportal;
  }

  public void trackPortal() {
    if (!getWorkspace().isCollaborativeSpace()) {
      RecentHistoryManager.getInstance().updateHistory((Publication) getPortal(), getLoggedMember());
      ReaderTrackerManager.getInstance().track(getJportal(), getLoggedMember());
    }
  }

  public String getJportalDisplayTitle() {
    String pageTitle = getJportal().getPageTitle(getUserLang());
    if (Util.notEmpty(pageTitle)) {
      return pageTitle;
    }
    return getJportal().getTitle(getUserLang());
  }

  public String getJsp() {
    return jsp;
  }

  public void setJsp(String jsp) {
    this.jsp = jsp;
  }

  /**
   * Check member rights on jportal to check if it can use JPortal simple edit
   * 
   * @return
   *         true if the member can use the simple edit
   */
  public boolean isJPortalSimplifiedEditAvailable() {
    // Check that member rights
    if (getLoggedMember() == null) {
      return false;
    }

    // Check param
    boolean isEditAvailable = Util.toBoolean(request.getAttribute("jportal.is-simple-edit-available"),
        true);
    if (!isEditAvailable) {
      return false;
    }

    // can edit ?
    Member m = getLoggedMember();
    return m != null && m.canWorkOn(getJportal());
  }

  public boolean isJportalPreview() {
    return jportalPreview;
  }

  public void setJportalPreview(boolean jportalPreview) {
    this.jportalPreview = jportalPreview;
  }
}
