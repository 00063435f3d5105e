package com.daldator.jcms.wysiwyg;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.datainfos.DataInfos;
import com.daldator.jcms.datainfos.DataInfosHelper;
import com.daldator.jcms.datainfos.MediaInfos;
import com.daldator.jcms.datainfos.MemberInfos;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.uicomponent.LightboxUtils;
import com.daldator.jcms.uicomponent.UIComponentsUtils;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * The purpose of this class is to implement all JCMS related processing for
 * JHTML-related operations. Generic JHTML parsing and selection is provided
 * by {@link JHTMLUtils}.
 * 
 */
public class JHTMLRenderer implements JcmsConstants {

  // ////////////////////////////////////////
  //
  // Constants
  //
  // ////////////////////////////////////////

  public static final String REVISION = "$Revision: 136248 $";

  private static final Logger LOG = Logger.getLogger(JHTMLRenderer.class);

  /**
   * The channel is captured at class initialization and shared by all renderings.
   */
  private static Channel      CHANNEL = Channel.getChannel();

  /**
   * Read once when the class is initialized, so a change of this property only applies after
   * reload.
   */
  private static final boolean LAZY_LOAD_IMAGES = Channel.getChannel()
                                                      .getBooleanProperty("wysiwyg.medias.lazy-load-images", true);

  /**
   * Characteristics of tags and their attributes
   */
  private static final String TAG_LINK            = "link";
  private static final String TAG_LINK_ID         = "data-daldator-id";
  private static final String TAG_LINK_TITLE      = "data-daldator-title";
  private static final String TAG_LINK_STYLE      = "data-daldator-style";
  private static final String TAG_LINK_CLASS      = "data-daldator-class";
  private static final String TAG_LINK_TARGET     = "data-daldator-target";

  private static final String TAG_MENTION         = "mention";
  private static final String TAG_MENTION_ID      = "data-daldator-id";

  private static final String TAG_MSG             = "msg";
  private static final String TAG_MSG_LEVEL       = "data-daldator-level";

  private static final String TAG_MEDIA           = "media";
  private static final String TAG_MEDIA_SOURCE    = "data-daldator-source";
  private static final String TAG_MEDIA_WIDTH     = "data-daldator-width";
  private static final String TAG_MEDIA_HEIGHT    = "data-daldator-height";
  private static final String TAG_MEDIA_TITLE     = "data-daldator-title";
  private static final String TAG_MEDIA_STYLE     = "data-daldator-style";
  private static final String TAG_MEDIA_CLASS     = "data-daldator-class";

  private static final String TAG_TOC             = "toc";
  private static final String TAG_TOC_LEVEL       = "data-daldator-level";
  private static final String TAG_TOC_AUTONUMBER  = "data-daldator-autonumber";

  private static final String TAG_ABSTRACT        = "abstract";

  private static final String TAG_INCLUDE         = "include";
  private static final String TAG_INCLUDE_TYPE    = "data-daldator-type";
  private static final String TAG_INCLUDE_PARAMS  = "data-daldator-params";

  // ////////////////////////////////////////
  //
  // Processing
  //
  // ////////////////////////////////////////

  static String processJHTML(String jhtml, Locale locale, WysiwygRenderingHints hints) {

    // Null input gives null output without parsing.
    if (jhtml == null) {
      return null;
    }

    String originalHTML = jhtml;

    long startTime = System.currentTimeMillis();

    Document doc = JHTMLUtils.parseJHTML(jhtml);


    processWrapperDivAndCSS(doc, locale, hints);
    processAbstract(doc, locale);
    processLink(doc, locale, hints);
    processMention(doc, locale, hints);
    processMsg(doc, locale);
    // Runs after the wrapper step because only headings whose direct parent is the "wysiwyg" root
    // div get an edit button, and before processToc so the button labels use the heading text
    // without the TOC number.
    processSection(doc, locale, hints);
    processToc(doc, locale, hints);
    processInclude(doc, locale);
    processTableWrapper(doc, locale, hints);
    // IMPORTANT: Media processing is placed at the end
    processMedia(doc, locale, hints);

    // Policy Plugin processing
    doc = WysiwygPolicyManager.getInstance().processJHTML(doc, locale, hints);

    // Use the xhtml escape mode for the rendering
    doc.outputSettings().escapeMode(Entities.EscapeMode.xhtml);

    // Extract HTML rendering from JSoup Document
    String html = doc.body().html();

    if (LOG.isTraceEnabled()) {
      long renderingTime = System.currentTimeMillis() - startTime;
      // At trace level only: renderings slower than one second also log the original JHTML.
      if (renderingTime > 1000) { // Log slow operations
        LOG.trace("JHTML rendering time: " + renderingTime + "ms, original HTML below, locale = '" + locale + "'.\n########################\n" + originalHTML + "\n########################");
      } else { // And all others in trace debug
        LOG.trace("JHTML rendering time: " + renderingTime + "ms");
      }
    }
    
    return html;
  }

  /**
   * Finds and returns all referenced DataInfos in the provided JHTML content
   * 
   * @param member only consider readable DataInfos for this member
   * @param locale to use for the DataInfos creation
   * @return a list of referenced DataInfos in the JHTML content
   */
  static Set<DataInfos<?, ?>> extractDataInfos(String jhtml, Member member, Locale locale) {

    // Keeps first-seen document order and holds entries equal by equals only once.
    Set<DataInfos<?, ?>> referencedDataInfos = new LinkedHashSet<>();

    Document doc = JHTMLUtils.parseJHTML(jhtml);

    // Lookup and add all linked Data (only media files)
    for (Element element : JHTMLUtils.selectJHTML(doc, TAG_LINK)) {
      String contentOrFilePath = element.attr(TAG_LINK_ID);
      MediaInfos mediaInfos = DataInfosHelper.getMediaInfos(contentOrFilePath, member, locale);
      if (mediaInfos.isDataReadable()) {
        referencedDataInfos.add(mediaInfos);
      }
    }

    // Lookup and add all media sources
    for (Element element : JHTMLUtils.selectJHTML(doc, TAG_MEDIA)) {
      String contentOrFilePath = element.attr(TAG_MEDIA_SOURCE);
      MediaInfos mediaInfos = DataInfosHelper.getMediaInfos(contentOrFilePath, member, locale);
      if (mediaInfos.isDataReadable()) {
        referencedDataInfos.add(mediaInfos);
      }
    }

    // Lookup and add all mentioned members
    for (Element element : JHTMLUtils.selectJHTML(doc, TAG_MENTION)) {
      String loginOrId = element.attr(TAG_MENTION_ID);
      MemberInfos memberInfos = DataInfosHelper.getMemberInfos(loginOrId, member);
      if (memberInfos.isDataReadable()) {
        referencedDataInfos.add(memberInfos);
      }
    }

    return referencedDataInfos;
  }

  // ////////////////////////////////////////
  //
  // <link> processing
  //
  // ////////////////////////////////////////

  /**
   * Handle the <link> tag processing.
   * 
   */
  private static void processLink(Document htmlDoc, Locale locale, WysiwygRenderingHints hints) {
    // Find all links
    for (Element linkElmt : JHTMLUtils.selectJHTML(htmlDoc, TAG_LINK)) {

      // Extract main attributes from link tag
      String data = linkElmt.attr(TAG_LINK_ID);
      String title = linkElmt.attr(TAG_LINK_TITLE);
      String style = linkElmt.attr(TAG_LINK_STYLE);
      String linkClass = linkElmt.attr(TAG_LINK_CLASS);
      String linkTarget = linkElmt.attr(TAG_LINK_TARGET);

      // Handle external links: http, https, ftp, mailto
      if (data != null && (data.startsWith("http://")  ||
                           data.startsWith("https://") ||
                           data.startsWith("mailto:")  ||
                           data.startsWith("ftp://"))
         ) {

        Element newLink = htmlDoc.createElement("a");
        newLink.attr("href", data);
        if (Util.notEmpty(title)) {
          newLink.attr("title", title);
        }
        if (Util.notEmpty(style)) {
          newLink.attr("style", style);
        }
        if (Util.notEmpty(linkClass)) {
          newLink.attr("class", linkClass);
        }
        if (Util.notEmpty(linkTarget)) {
          newLink.attr("target", linkTarget);
        }

        List<Node> linkChildren = linkElmt.childNodes();
        if (linkChildren == null || linkChildren.isEmpty()) {
          // Generate the link name from the address when the link has no content
          String linkName = data.startsWith("mailto:")? data.substring("mailto:".length()): data;
          newLink.text(linkName);
        } else {
          // Moves the original child nodes into the new anchor, so the link label written by the
          // author is kept.
          newLink.insertChildren(0, linkElmt.childNodes());
        }

        // Switch <link> by real link
        linkElmt.replaceWith(newLink);

        continue;
      }

      // Handle internal links by UUID, id or name
      Data dataObj = CHANNEL.getData(data);
      Set<Publication> candidatePublis = null;
      if (dataObj == null) {
        // Fallback to search by name
        candidatePublis = CHANNEL.getPublicationSetFromTitle(data, false);
        if (candidatePublis != null && candidatePublis.size() == 1) {
          dataObj = Util.getFirst(candidatePublis);
          // Cleared so the multi-result branch below is not entered for a resolved data.
          candidatePublis = null;
        }
      }

      // Create the link if data was found
      if (dataObj  != null) {
        // Check permission to access the data
        if (!loggedMemberCanReadData(dataObj)) {
          // The element is kept with its tag; markRestrictedTag replaces its content with a
          // message, except while indexing.
          markRestrictedTag(linkElmt, locale, hints);
          continue;
        }
        // Special case: replace a Member link by its name when user is anonymous
        if (isMemberLinkForAnonymous(dataObj)) {
          linkElmt.replaceWith(getMemberTextForAnonymousUser((Member)dataObj, locale));
          continue;
        }

        Element newLink = getDataLink(htmlDoc, locale, dataObj, linkElmt.childNodes());

        // Apply attributes from link tag
        if (Util.notEmpty(title)) {
          newLink.attr("title", title);
        }
        if (Util.notEmpty(style)) {
          newLink.attr("style", style);
        }
        if (Util.notEmpty(linkClass)) {
          // Appends the author class to the data CSS class instead of replacing it.
          if (Util.notEmpty(newLink.attr("class"))) {
            // Combine the link class
            newLink.attr("class", newLink.attr("class") + " " + linkClass);
          } else {
            newLink.attr("class", linkClass);
          }
        }
        if (Util.notEmpty(linkTarget)) {
          newLink.attr("target", linkTarget);
        }

        // Switch <link> by real link
        linkElmt.replaceWith(newLink);

        continue;
      }

      if (candidatePublis != null && !candidatePublis.isEmpty()) {
        SortedSet<Publication> sortedPublis = new TreeSet<>(ComparatorManager.<Publication> getComparator(Publication.class, "cdate", true));
        sortedPublis.addAll(candidatePublis);

        // Inject multiple results when fallback name search has more than one result
        List<Node> replacementNodeList = new ArrayList<>(candidatePublis.size() * 2);
        for (Publication publi : sortedPublis) {
          // Skip the publication if not readable by user. No warning are issued to user when invalid references are present.
          if (!loggedMemberCanReadData(publi)) {
            continue;
          }
          replacementNodeList.add(getDataLink(htmlDoc, locale, publi, null));
          replacementNodeList.add(new TextNode(", "));
        }
        // Remove trailing comma
        if (!replacementNodeList.isEmpty()) {
          // Removes the last ", " separator. When no publication is readable the list is empty and
          // the <link> is removed without replacement.
          replacementNodeList.remove(replacementNodeList.size() - 1);
        }
        linkElmt.parent().insertChildren(linkElmt.siblingIndex(), replacementNodeList);
        linkElmt.remove();
      }
    }
  }

  /**
   * A Data is readable when the logged member can access it
   * 
   * @param data the concerned data
   * @return true is current user has permission
   */
  private static boolean loggedMemberCanReadData(Data data) {
    if (data == null) {
      return false;
    }
    // An anonymous visitor is passed as a null member to canBeReadBy.
    return data.canBeReadBy(CHANNEL.getCurrentLoggedMember());
  }


  /**
   * Mark restricted rendering
   * @param hints in case we are in indexing : do nothing
   */
  private static void markRestrictedTag(Element element, Locale locale, WysiwygRenderingHints hints) {
    // Replaces the whole content of the element with the localized restricted-access message.
    // During indexing the element is left untouched.
    if(element == null) {
      return;
    }
    
    if(hints != null && hints.isIndexing()) {
      return;
    }
    
    // Add the 'restricted-access' class
    element.addClass("restricted-access");

    // Add a warning title
    element.attr("title", JcmsUtil.glp(I18nUtil.getLanguageKey(locale), "msg.auth-required2"));
    
    // Strip the namespace from the tag name
    // Wrapped in message key "wysiwyg.restricted-access.<TAG>" (ex: "wysiwyg.restricted-access.link" )
    element.text(JcmsUtil.glp(I18nUtil.getLanguageKey(locale), "wysiwyg.restricted-access." + element.tagName().replace("daldator:", ""))
    );
  }

  /**
   * Special Case: We do not want to display a Member link for anonymous users
   * Convert it to a simple text with the Member Data name
   * 
   * @param data
   * @return true if data is a Member and Channel.getCurrentLoggedMember() is null
   */
  private static boolean isMemberLinkForAnonymous(Data data) {
    // Anonymous means no logged member. Such visitors get a Member's name as plain text instead of
    // a link.
    return data instanceof Member
        && CHANNEL.getCurrentLoggedMember() == null;
  }

  private static TextNode getMemberTextForAnonymousUser(Member data, Locale locale) {
    return new TextNode(JcmsUtil.unescapeHtml(data.getDataName(I18nUtil.getLanguageKey(locale))));
  }
  
  /**
   * Creates a link to the Data (href, title, css and data attributes)
   * Body is filled from the given children or the Data name
   */
  private static Element getDataLink(Document htmlDoc, Locale locale, Data dataObj, List<Node> bodyChildren) {
    Element newLink = htmlDoc.createElement("a");
    newLink.attr("href", dataObj.getDisplayUrl(locale));
    // Unescaped so that entities present in the name are not escaped a second time when jsoup
    // writes the title attribute and text.
    String docName = JcmsUtil.unescapeHtml(dataObj.getDataName(I18nUtil.getLanguageKey(locale)));
    newLink.attr("title", docName);
    newLink.attr("class", dataObj.getDisplayLinkCss());
    Map<String, Object> dataAttributes = dataObj.getDisplayLinkDataAttribute().getDataAttributeMap();
    for (String key : dataAttributes.keySet()) {
      // Null attribute values are written as empty strings.
      newLink.attr(key, Util.getString(dataAttributes.get(key),""));
    }
    // A null or empty child list falls back to the data name as link text.
    if (Util.notEmpty(bodyChildren)) {
      newLink.insertChildren(0, bodyChildren);
    } else {
      newLink.text(docName);
    }
    return newLink;
  }

  // ////////////////////////////////////////
  //
  // <mention> processing
  //
  // ////////////////////////////////////////

  private static void processMention(Document htmlDoc, Locale locale, WysiwygRenderingHints hints) {
    for (Element mentionElmt : JHTMLUtils.selectJHTML(htmlDoc, TAG_MENTION)) {
      // Extract the member from its id or login
      String memberIdOrLogin = mentionElmt.attr(TAG_MENTION_ID);
      
      // An unknown id or login leaves the <mention> tag unchanged in the output.
      Member m = CHANNEL.getMember(memberIdOrLogin);
      if (m == null) {
        continue;
      }

      // Check permission to access the data
      if (!loggedMemberCanReadData(m)) {
        markRestrictedTag(mentionElmt, locale, hints);
        continue;
      }
      // Special case: replace a Member link by its name when user is anonymous
      if (isMemberLinkForAnonymous(m)) {
        mentionElmt.replaceWith(getMemberTextForAnonymousUser(m, locale));
        continue;
      }
      Element newMentionLink = getDataLink(htmlDoc, locale, m, null);
      // The rendered text is "@" followed by the member name.
      newMentionLink.prependText("@");
      newMentionLink.addClass("mention");
      
      // Replace 'mention' element by a link
      mentionElmt.replaceWith(newMentionLink);
      }
      }
  
  // ////////////////////////////////////////
  //
  // <msg> processing
  //
  // ////////////////////////////////////////

  /**
   * Handle the <msg> tag processing: it is rendered as an alert div.
   */
  private static void processMsg(Document htmlDoc, Locale locale) {
    // Find all messages
    for (Element msgElmt : JHTMLUtils.selectJHTML(htmlDoc, TAG_MSG)) {

      // Get level and process message content
      String msgLevel = msgElmt.attr(TAG_MSG_LEVEL);
      List<Node> msgContent = msgElmt.childNodes();
      // A message with no content is removed rather than rendered as an empty alert.
      if (msgContent == null || msgContent.isEmpty()) {
        msgElmt.remove();
        continue;
      }

      // Get alert level
      switch (msgLevel) {
        case "danger":
        case "warning":
        case "info":
        case "success":
          break;
        default:
          msgLevel = "info";
      }

      // Build bootstrap alert
      Element newMsg = htmlDoc.createElement("div");
      newMsg.attr("class", "jcms-message alert alert-" + msgLevel);
      newMsg.attr("role", "alert");
      // Index -1 appends; the message nodes are moved from the <msg> into the div.
      newMsg.insertChildren(-1, msgContent);

      // Switch <msg> with new message element
      msgElmt.replaceWith(newMsg);
    }
  }

  // ////////////////////////////////////////
  //
  // <media> processing
  //
  // ////////////////////////////////////////

  /**
   * Handle the <media> tag processing.
   * <br /><br />
   * Images are rendered as img tags, other medias are rendered by
   * {@link WysiwygMediasRewriter}.
   */
  private static void processMedia(Document htmlDoc, Locale locale, WysiwygRenderingHints hints) {
    // Find all medias
    for (Element mediaElmt : JHTMLUtils.selectJHTML(htmlDoc, TAG_MEDIA)) {

      // Extract media attributes
      String data = mediaElmt.attr(TAG_MEDIA_SOURCE);
      if (Util.isEmpty(data)) {
        mediaElmt.remove();
        continue;
      }

      // Missing or non-numeric sizes become 0, which getImage treats as unset and emits no width
      // or height attribute.
      int width = Util.toInt(mediaElmt.attr(TAG_MEDIA_WIDTH), 0);
      int height = Util.toInt(mediaElmt.attr(TAG_MEDIA_HEIGHT), 0);
      String title = mediaElmt.attr(TAG_MEDIA_TITLE);
      String style = mediaElmt.attr(TAG_MEDIA_STYLE);
      String mediaClass = mediaElmt.attr(TAG_MEDIA_CLASS);

      Data dataObj = CHANNEL.getData(data);
      // If no matching data, try to see if data is a filename
      if (dataObj == null) {
        dataObj = FileDocument.getFileDocumentFromFilename(data);
      }

      // Check permission to access the data
      if (dataObj != null && !loggedMemberCanReadData(dataObj)) {
        markRestrictedTag(mediaElmt, locale, hints);
        continue;
      }
      
      if (dataObj instanceof FileDocument && ((FileDocument) dataObj).isImage()) {
        FileDocument fileDocumentObj = (FileDocument) dataObj;
        // The remote URI is used as src when the document has no local filename.
        String filename = Util.getString(fileDocumentObj.getFilename(), fileDocumentObj.getRemoteUri());
        Element newImage = getImage(htmlDoc, dataObj, locale, filename,
                                        Util.getString(title, JcmsUtil.unescapeHtml(fileDocumentObj.getTitle(I18nUtil.getLanguageKey(locale)))),
                                        width, height, style, mediaClass);
        mediaElmt.replaceWith(newImage);

        continue;

      } else if (dataObj == null && data.matches("https?://.*") && JcmsUtil.isImage(data)) {
        Element newImage = getImage(htmlDoc, null, locale, data, title, width, height, style, mediaClass);
        mediaElmt.replaceWith(newImage);
        continue;
      }

      // If the parent is centered or right aligned, turn it into a div with an alignment class
      if (mediaElmt.parentNode() != null && mediaElmt.parentNode().attr("style") != null
          && mediaElmt.parentNode().attr("style").contains("text-align: center;")) {
        mediaElmt.parent().tagName("div");
        mediaElmt.parent().addClass("mce-media-center");
      }

      // Checked independently of the centering test, so a style containing both alignments gets
      // both classes.
      if (mediaElmt.parentNode() != null && mediaElmt.parentNode().attr("style") != null
          && mediaElmt.parentNode().attr("style").contains("text-align: right;")) {
        mediaElmt.parent().tagName("div");
        mediaElmt.parent().addClass("mce-media-right");
      }

      // Link processing is delegated to WysiwygMediasRewriter
      String mediaOutput = WysiwygMediasRewriter.renderMedia(data, width, height);
      if(mediaOutput != null) {
        // Parse the media output in a div wrapper
        Element wrapper = htmlDoc.createElement("div");
        if (Util.notEmpty(mediaClass)) {
          wrapper.attr("class", mediaClass);
        }
        wrapper.html(mediaOutput);
        
        // Unwrap the output when it consists of a single node
        if (wrapper.childNodes().size() == 1) {
          // Replace the <media> tag with the media output
          mediaElmt.replaceWith(wrapper.childNode(0));
        } else {
          // Replace the <media> tag with the wrapped media output
          mediaElmt.replaceWith(wrapper);
        }
        continue;
      }
      // MEDIA IS FORBIDDEN : suppress the media element.
      mediaElmt.remove();
    }

  }

  private static Element getImage(Document htmlDoc, Data dataObj, Locale locale, String filename, String title, int width, int height, String style,
                                  String mediaClass) {
    Element newImage = htmlDoc.createElement("img");

    newImage.attr("src", filename);
    if (Util.notEmpty(title)) {
      newImage.attr("alt", title);
      newImage.attr("title", title);
    }
    // Each set dimension adds a marker class. For example, mediaClass "left" with width 300 and
    // height 200 gives class "left is-width-set is-height-set", width="300" and height="200".
    if (width > 0) {
      if(Util.isEmpty(mediaClass)) {
        mediaClass = "is-width-set";
      } else {
        mediaClass = mediaClass + " is-width-set";
      }
      newImage.attr("width", String.valueOf(width));
    }
    if (height > 0) {
      if(Util.isEmpty(mediaClass)) {
        mediaClass = "is-height-set";
      } else {
        mediaClass = mediaClass + " is-height-set";
      }
      newImage.attr("height", String.valueOf(height));
    }
    
    if (LAZY_LOAD_IMAGES) {
      newImage.attr("loading", "lazy");
    }
    
    if (Util.notEmpty(style)) {
      newImage.attr("style", style);
    }
    if (Util.notEmpty(mediaClass)) {
      newImage.attr("class", mediaClass);
    }

    WysiwygManager wysiwygManager = WysiwygManager.getInstance();
    // Support for Lightbox (Image Popup)
    if (dataObj instanceof FileDocument && wysiwygManager.isLightboxEnabled()) {
      DataAttribute dataAttr = LightboxUtils.getImageDataAttribute((FileDocument)dataObj, CHANNEL.getCurrentUserLang(), locale, CHANNEL.getCurrentLoggedMember(), false);
      for (String key : dataAttr.getDataAttributeMap().keySet()) {
        newImage.attr(key, dataAttr.getData(key).toString());
      }
    }

    // Add responsive image attributes for file documents if enabled
    if (dataObj instanceof FileDocument && wysiwygManager.isResponsiveImagesEnabled()) {
      wysiwygManager.addResponsiveImageAttributes(newImage, (FileDocument) dataObj, width, height);
    }

    return newImage;
  }

  // ////////////////////////////////////////
  //
  // Section
  //
  // ////////////////////////////////////////

  private static void processSection(Document htmlDoc, Locale locale, WysiwygRenderingHints hints) {
    // Section are only rendered when editable
    if (hints == null || !hints.isEditable()) {
      return;
    }

    // Generate a selector, proper for scrollTo
    int[] headingIndexes = new int[]{0,0,0,0,0,0};

    // All heading sections are considered as real section or subsection, all with selector and button, authorized only at 1st level
    Elements headings = htmlDoc.select("h1,h2,h3,h4,h5,h6");
    for (Element heading : headings) {
      // Not authorized from lower level
      Node parentNode = heading.parentNode();
      // Only headings placed directly in the "wysiwyg" wrapper div get an edit button. Nested
      // headings are skipped and, at debug level, logged.
      if (parentNode != null && !("DIV".equalsIgnoreCase(parentNode.nodeName()) && ((Element)parentNode).hasClass("wysiwyg"))) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("The following section is not placed at the WYSIWYG content root: ");
          LOG.debug(heading.outerHtml());
          LOG.debug("Parent Node: <" + parentNode.nodeName() + " " + parentNode.attributes().html() + " >");
        }
        continue;
      }
      String sectionName = heading.tagName();
      // "h3".substring(1) gives 3, which is used as both the heading level and the counter slot
      // (index level-1).
      int sectionLevel = Util.toInt(sectionName.substring(1), 1);
      heading.addClass("daldator-section-" + sectionName);

      headingIndexes[sectionLevel-1]++;
      // nth-of-type counts same-tag siblings, and every counted heading shares the root div as
      // parent, so the per-level counter matches the selector. For example, the third root h2
      // gives "h2:nth-of-type(3)".
      String sectionSelector = sectionName + ":nth-of-type(" + headingIndexes[sectionLevel-1] + ")";

      // Store params properly to build json string
      Map<String, Object> jsonParams = new HashMap<>();
      jsonParams.put("scrollTo", sectionSelector);
      jsonParams.put("wysiwygInlineEdit", true);
      Map<String, Object> jsonOptions = new HashMap<>();
      jsonOptions.put("params", jsonParams);

      // NOTE: aria-hidden=true hides the button from Screen Readers
      heading.appendChild(htmlDoc.createElement("A")
         .attr("role", "button")
         .attr("tabindex", "-1").attr("aria-hidden", "true")
         .addClass("wysiwyg-inline-action wysiwyg-inline-action-edit-section")
         .attr("data-daldator-action", "ajax-refresh")
         .attr("data-daldator-ajax-refresh", "noscroll nohistory")
         .attr("data-daldator-options", UIComponentsUtils.getJsonString(jsonOptions))
         .attr("aria-label", JcmsUtil.glp(I18nUtil.getLanguageKey(locale), "wysiwyg.section.edit.title", heading.text()))
         .attr("title", JcmsUtil.glp(I18nUtil.getLanguageKey(locale), "wysiwyg.section.edit.title", heading.text()))
         .html(IconManager.getInstance().getHtmlIcon("icon.edit-section", ""))
        );
    }

  }

  // ////////////////////////////////////////
  //
  // Table of content processing
  //
  // ////////////////////////////////////////

  /**
   * The <toc> tag is translated into a series of information:
   * <ul>
   * <li> Numbering in front of headers
   * <li> Anchors named after the outline, placed where headers are found
   * <li> A table of content, final aggregated output
   * </ul>
   * <p>
   * Once the various anchors are put in place, all <toc> tags are replaced by
   * the aggregated table of content.
   * <p>
   * 
   * @param htmlDoc the JHTML content currently edited
   * @param locale for headers and messages
   */
  private static void processToc(Document htmlDoc, Locale locale, WysiwygRenderingHints hints) {

    // CHECK TAGS AND PARAMETERS FROM TOC DECLARATION
    // ==============================================

    // Init this jsoup toc - if there is none, then nothing else to do
    Elements tocElmts = JHTMLUtils.selectJHTML(htmlDoc, TAG_TOC);
    // Without a <toc> tag no anchors, numbers or TOC are produced at all.
    if (tocElmts.isEmpty()) {
      return;
    }

    // Only consider the first toc, and ignore other ones
    Element firstToc = tocElmts.first();

    // Limit or no the depth of the TOC (default is maximum)
    // 0 means no TOC, 1 only the main title, 2 will have subtitle, etc.
    // anchors will still be set for deeper levels
    int maxLevels = Util.toInt(firstToc.attr(TAG_TOC_LEVEL), 6);
    
    // Numbering headers or not
    boolean doNumbering = Util.toBoolean(firstToc.attr(TAG_TOC_AUTONUMBER), true);

    // GENERATE NUMBERING, ANCHORS, ENTRIES FOR THE TOC
    // =================================================
    
    // Create the final ToC html as a <nav> tag
    Element toc = htmlDoc.createElement("nav");
    toc.addClass("toc");

    Element tocHeader = htmlDoc.createElement("h2");
    tocHeader.text(JcmsUtil.glp(I18nUtil.getLanguageKey(locale), "wysiwyg.toc.header"));
    toc.appendChild(tocHeader);
    
    // The links of the toc are generated successively so that they are hierarchized.
    Element lastTocEntry = toc, lastTocList = null; 

    // Count the headings of each level to find the first used level
    int[] numOL = new int[]{0, 0, 0, 0, 0, 0};
    int elmtMinLevel = -1;
    for (int level=0; level<6; level++) {
      // Counts every heading in the document, nested ones included, to find the first level in
      // use.
      numOL[level] = htmlDoc.select("h"+String.valueOf(level+1)).size();
      // Keeps the 0-based index of the first level that has headings. For example, a document with
      // only h2 and h3 gives 1.
      elmtMinLevel = (elmtMinLevel == -1 && numOL[level] > 0)? level: elmtMinLevel;      
    }
    
    // First level is assumed to be the first non empty heading level
    int firstLevel = (elmtMinLevel != -1)? elmtMinLevel: 0;
    // Last level only defined by exclusion for a ToC
    // It derives from the "toc" TAG_TOC_LEVEL and also limits the numbering
    int lastLevel = Math.min(maxLevels + firstLevel, 6);

    // Starts one level above the first used heading so that the first heading counts as "one level
    // down" and opens the first list.
    int lastLevel0 = firstLevel;

    // Initialize starting number counters from 1
    int[] num = new int[]{1, 1, 1, 1, 1, 1};
    // Local variables 
    int level;
    // SECTION
    // Process each OL entry successively
    for (Element elmt : htmlDoc.select("h1,h2,h3,h4,h5,h6")) {
      // level is the real header value (h1 > 1)
      level = Util.toInt(elmt.tagName().substring(1),1);
      
      // Pass the missing first level
      if (level > 1+lastLevel0) {
        continue;
      }

      // If going one level down: create a new sub-level, updating lastLevel (& lastTocList - only for maxLevel check)
      if (level == 1+lastLevel0 && level <= lastLevel) {
        Element tocTmp = htmlDoc.createElement("ul");
        lastTocEntry.appendChild(tocTmp);
        lastTocList = tocTmp;
      }
      // Increase the counters from the previous level up to the current one
      for (int i=lastLevel0; i>=level;i--) {
        num[i-1] += 1;
      }
      // If going up one or several, reset all sub levels (& jump lastTocEntry, lastTocList X2)
      if (level < lastLevel0) {
        for (int i=level; i<6;i++) num[i] = 1;
        if (level < lastLevel) {
          for (int i=Math.min(lastLevel, lastLevel0); i>level; i--) {
            // Each level climbed moves up li, ul, li in the TOC tree, so the list pointer climbs
            // two parents and the entry pointer one.
            lastTocList = (lastTocList == null)? lastTocList: lastTocList.parent().parent();
            lastTocEntry = (lastTocEntry == null)? lastTocEntry: lastTocEntry.parent();
          }
        }
      }

      // NUMBERING and ANCHORS
      String elmtAnchor = "toc";
      // Compose the anchor name, starting with data object ID (if any)
      {
        if (hints != null) {
          StringBuilder sb = new StringBuilder();
          if (hints.getData() != null) {
            sb.append(JcmsUtil.getId(hints.getData())).append("_");
          }
          if (Util.notEmpty(hints.getField())) {
              sb.append(hints.getField()).append("_");
          }
          sb.append("toc");
          elmtAnchor = sb.toString();
        }
      }
      // Anchor suffix uses the counters from the first used level up to the parent slot. For
      // example, with only h2 and h3 and no hints, the second h3 under the first h2 gets "toc_1_2"
      // and the number "1.2 ".
      for (int i=firstLevel; i<level; i++) {
        elmtAnchor += "_" + num[i];
      }
      // ANCHOR: Set without number, before title
      // CSS .anchor is mandatory for the WYSIWYG Jumper daldator-preview on click event handling
      Element anchor = htmlDoc.createElement("a");
      anchor.attr("id", elmtAnchor);
      anchor.attr("class", "anchor toc-anchor");
      // The anchor is a sibling before the heading, not a child, so the heading text stays
      // unchanged. Being an a element, it does not shift the h*:nth-of-type indexes built by
      // processSection.
      elmt.before(anchor);

      // NUMBERING: Optional, prepend the number to the text
      boolean showNum = level <= lastLevel;
      if (showNum && doNumbering) {
        // Prepare the text to prepend, containing the recursively built numbering
        StringBuilder tocNum = new StringBuilder();
        for (int i=firstLevel; i<level; i++) {
          tocNum.append(num[i]);
          // Append a dot for any level above the first toc displayed level
          if (i == firstLevel && level == firstLevel+1 || i < level-1) {
            tocNum.append(".");
          }
        }
        tocNum.append(" ");
        
        // Actual addition to the text content
        elmt.prependText(tocNum.toString());
      }

      // NAVIGATION: add the entry to the table of content
      if (showNum && lastTocList != null) {
        Element li = htmlDoc.createElement("li");
        Element newLink = htmlDoc.createElement("a");
        newLink.attr("href", "#" + elmtAnchor);
        // The text is read after the number was prepended, so the entry shows the same "1.2 "
        // prefix as the heading.
        newLink.text(elmt.text());
        li.appendChild(newLink);
        lastTocList.appendChild(li);

        // The next deeper level's ul is appended inside this li, which is what nests the TOC.
        lastTocEntry = li;
      }

      // remember this level for the next post-treatment
      lastLevel0 = level;
    }

    // Replace all <toc> tags
    for (Element tocElmt : JHTMLUtils.selectJHTML(htmlDoc, TAG_TOC)) {
      tocElmt.replaceWith(toc.clone());
    }
  }


  // ////////////////////////////////////////
  //
  // <abstract> processing
  //
  // ////////////////////////////////////////

  private static void processAbstract(Document htmlDoc, Locale locale) {
    // Find all abstracts
    for (Element absElmt : JHTMLUtils.selectJHTML(htmlDoc, TAG_ABSTRACT)) {

      // Remove empty abstracts
      List<Node> absChildren = absElmt.childNodes();
      // Empty abstracts are removed rather than rendered as an empty div.
      if (absChildren == null || absChildren.isEmpty()) {
        absElmt.remove();
        continue;
      }

      // Build abstract div
      Element absContainer = htmlDoc.createElement("div");
      absContainer.attr("class", "abstract");
      // Moves the abstract content into the div.
      absContainer.insertChildren(0, absElmt.childNodes());

      // Switch <abstract> with div
      absElmt.replaceWith(absContainer);
    }
  }

  // ////////////////////////////////////////
  //
  // <include> processing
  //
  // ////////////////////////////////////////

  private static void processInclude(Document htmlDoc, Locale locale) {
    // A global switch: when disabled, every <include> is removed.
    boolean isIncludeEnabled = CHANNEL.getBooleanProperty("wysiwyg.include.enabled", true);

    // Find all inclusions
    for (Element incElmt : JHTMLUtils.selectJHTML(htmlDoc, TAG_INCLUDE)) {
      if (!isIncludeEnabled) {
        incElmt.remove();
        continue;
      }

      // Get inclusion data
      String includeType = Util.getString(incElmt.attr(TAG_INCLUDE_TYPE), "");
      String params = Util.getString(incElmt.attr(TAG_INCLUDE_PARAMS), "");

      // Check that the inclusion type is enabled and has a JSP
      boolean isIncTypeEnabled = CHANNEL.getBooleanProperty("wysiwyg.include." + includeType + ".enabled", false);
      String jspInclude = CHANNEL.getProperty("wysiwyg.include." + includeType + ".jsp", "");

      if (!isIncTypeEnabled || Util.isEmpty(jspInclude)) {
        incElmt.remove();
        continue;
      }

      // Build inclusion anchor
      String h = Util.getString(JcmsUtil.glp(I18nUtil.getLanguageKey(locale), "wysiwyg.include." + includeType + ".h"), "");
      String text = Util.getString(JcmsUtil.glp(I18nUtil.getLanguageKey(locale), "wysiwyg.include." + includeType), "");

      Element newAnchor = htmlDoc.createElement("a");
      // Params are joined with "&" unless they already start with one. For example, params "a=1"
      // give "...wysiwygInclude=<type>&a=1".
      newAnchor.attr("href", "jcore/wysiwyg/wysiwygInclude.jsp?wysiwygInclude=" + includeType
          + ((Util.notEmpty(params) && !params.startsWith("&"))?"&":"") + params);
      newAnchor.attr("class", "ajax-include modal");
      newAnchor.attr("title", h);
      newAnchor.text(text);

      // Switch <include> by real anchor
      incElmt.replaceWith(newAnchor);
    }
  }

  // ////////////////////////////////////////
  //
  // <table> wrapper processing
  //
  // ////////////////////////////////////////

  static String TABLE_WRAPPER_PROPERTY = "wysiwyg.table-wrapper.enabled";

  private static void processTableWrapper(Document htmlDoc, Locale locale, WysiwygRenderingHints hints) {
    // Don't do anything if tables' wrappers are disabled
    if (!CHANNEL.getBooleanProperty(TABLE_WRAPPER_PROPERTY, true)) {
      return;
    }

    // Process each table
    // Surround tables with a "wysiwyg-table-wrapper" div
    for (Element tableElmt : htmlDoc.select("table")) {
      Element wrapper = htmlDoc.createElement("div");
      wrapper.attr("class", "wysiwyg-table-wrapper");
      // The wrapper first takes the table's place, and then the table is moved inside it.
      tableElmt.replaceWith(wrapper);
      wrapper.appendChild(tableElmt);
    }
  }

  // ////////////////////////////////////////
  //
  // <div> wrapper processing
  //
  // ////////////////////////////////////////

  private static void processWrapperDivAndCSS(Document htmlDoc, Locale locale, WysiwygRenderingHints hints) {
    // Only element children are counted, so a body holding only text gets no wrapper div.
    Elements bodyChildren = htmlDoc.body().children();
    if (bodyChildren.isEmpty()) {
      return;
    }

    Element wrapperDiv;

    // Reuse a single root div, otherwise wrap the whole body content in a new div
    if (bodyChildren.size() == 1 && bodyChildren.first().tag().getName().equals("div")) {
      wrapperDiv = bodyChildren.first();
    } else {
      wrapperDiv = htmlDoc.createElement("div");
      // Moves all body nodes, text included, into the new div, and then appends the div to the
      // emptied body.
      wrapperDiv.insertChildren(0, htmlDoc.body().childNodes());
      htmlDoc.body().appendChild(wrapperDiv);
    }

    // Add the "wysiwyg" class
    Set<String> classes = wrapperDiv.classNames();
    classes.add("wysiwyg");

    // Add CSS class from rendering hints
    if (hints != null && Util.notEmpty(hints.getCss())) {
      // Hint CSS is split on single spaces and merged with the existing classes.
      classes.addAll(Util.splitToList(hints.getCss(), " "));
    }
    
    // The updated set is written back with classNames(Set) so the changes reach the class
    // attribute.
    wrapperDiv.classNames(classes);
  }


}
