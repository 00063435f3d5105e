/*
 * Renders the HTML button bar used to edit wiki text, with one button per toolbar item plus
 * configured shortcode buttons. The constructor picks the item set from the logged member, loads
 * labels in the user's language, and adds the toolbar script and spell checker to the current JSP
 * context once. It also reads which items belong to the short toolbar. printWikiToolbar then
 * writes buttons in item order, holds back Help and the expand/reduce pair until the end, and
 * passes the result to WikiPolicyManager before returning it.
 */
package com.daldator.jcms.widget;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.wiki.WikiPolicyManager;
import com.daldator.jcms.wysiwyg.TinyMceSpellChecker;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jabsorb.JSONRPCBridge;

public class WikiToolbar {

  protected static final String TOOLBAR_JAVASCRIPT = "js/daldator/widget/wikitoolbar.js";

  /** Enabled visibility */
  public static final String ENABLED = "com.daldator.jcms.widget.WikiToolbar.ENABLED";

  /** Disabled visibility */
  public static final String DISABLED = "com.daldator.jcms.widget.WikiToolbar.DISABLED";

  public static final String PRINTWIKITB = "PRINTWIKITB";

  /**
   * TOOLBAR_NAMES, TOOLBAR_CSS and tbLabels are parallel arrays of 24 entries, where one index
   * gives a button's script function suffix, its CSS and icon name, and its tooltip; an item added
   * to one must be added to all three at the same position.
   */
  protected static String[] TOOLBAR_NAMES = {
    "LineBreak",    "Publink",    "PubUrl",     "InsertMedia",     "Bold",          "Italic",
    "BoldItalic",   "Fixed",      "BoldFixed",  "UnorderedList",   "OrderedList",   "Outdent", "Indent",
    "Heading1",     "Heading2",   "Heading3",   "HorizontalRule",  "Search",        "Spell", "Preview",
    "Help",         "Query",      "ExpandToolbar", "ReduceToolbar"
  };

  protected static String[] TOOLBAR_CSS = {
    "br",           "publink",     "link",      "pubimg",          "bold",          "italic",
    "bolditalic",   "fixed",       "boldfixed",  "list_bullets",   "list_numbers",  "outdent", "indent",
    "h1",           "h2",          "h3",         "hr",             "search",        "spell",   "preview",
    "help",         "query",       "expand-toolbar", "reduce-toolbar"
  };

  // Indexes into TOOLBAR_NAMES / TOOLBAR_CSS
	protected static int[] TOOLBAR_ITEM_FULL = {
    0, 4, 5, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 1, 2, 3, 21, 19, 20, 22
  };

	/**
	 * Reduced set of 15 items for members who are not workers; it leaves out the link, media,
	 * search, spell and query buttons of the full 21-item set, and as in that set, 22 stands for
	 * both expand and reduce.
	 */
	protected static int[] TOOLBAR_ITEM_PART = {
    0, 4, 5, 7, 9, 10, 11, 12, 13, 14, 15, 16, 19, 20, 22
  };

  /**
   * Filled by initToolbarLabels in the same order as TOOLBAR_NAMES.
   */
  protected String[] tbLabels = null;

	protected String userLang = null;
  protected Member loggedMember = null;
  protected int[] items = null;
  /**
   * Guards initJavaScript so the script is added at most once per toolbar instance.
   */
  protected boolean includeJS = false;
  /**
   * CSS names taken from the wiki.short-toolbar-items property; matching buttons get the extra
   * wiki-short-item class.
   */
  protected Set<String> shortToolbarItems = new HashSet<>();
  
  private static LangProperties wikiShortCodeProp;
  
  /**
   * Loaded on the first call and then shared by every toolbar; later calls return the cached
   * properties.
   */
  private static LangProperties getWikiShortCodes() {
    if (wikiShortCodeProp == null) {
      wikiShortCodeProp = Channel.getChannel().getProperties("wiki.shortcode");
    }
    return wikiShortCodeProp;
  }

  public WikiToolbar(JcmsContext ctx) {
    this.userLang = ctx.getUserLang();
    
    this.loggedMember = ctx.getLoggedMember();
    
    // A null member counts as not a worker and gets the reduced item set.
    if (loggedMember != null && loggedMember.isWorker()) {
      this.items = TOOLBAR_ITEM_FULL;
    } else {
       this.items = TOOLBAR_ITEM_PART;
    }

    this.initToolbarLabels();
    this.initJavaScript();
    this.shortToolbarItems.clear();
    // The property is a space-separated list, for example "bold italic", matched against
    // TOOLBAR_CSS entries; the default empty string gives no short items.
    this.shortToolbarItems.addAll(Util.splitToList(Channel.getChannel().getProperty("wiki.short-toolbar-items", ""), " "));
    
  }

  protected void initToolbarLabels() {
    tbLabels = new String[] {
      JcmsUtil.glp(userLang, "ui.wiki.alt.linebreak"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.publink"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.publink-url"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.insertmedia"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.bold"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.italic"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.bolditalic"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.fixed"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.boldfixed"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.insertunorderedlist"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.insertorderedlist"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.outdent"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.indent"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.heading"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.heading"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.heading"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.inserthorizontalrule"),
      JcmsUtil.glp(userLang, "ui.wiki.search.alt"),
      JcmsUtil.glp(userLang, "ui.wiki.spellcheck.alt"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.preview"),
      JcmsUtil.glp(userLang, "ui.com.lbl.hlp"),
      JcmsUtil.glp(userLang, "ui.com.alt.query-chooser"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.expand-toolbar"),
      JcmsUtil.glp(userLang, "ui.wiki.alt.reduce-toolbar")
    };
  }

  protected void initJavaScript() {
    if (includeJS) {
      return;
    }
    
    // Display JS
    JcmsJspContext jcmsContext = (JcmsJspContext)Channel.getChannel().getCurrentJcmsContext();
    // When there is no current context, nothing is added, but includeJS is still set below.
    if (jcmsContext != null) {
    	jcmsContext.addJavaScript(TOOLBAR_JAVASCRIPT);
      // The spell check item asks the spell checker of the session's JSON-RPC bridge, as the rich
      // text editor does (WysiwygSettings)
      JSONRPCBridge jsonRpcBridge = jcmsContext.getJSONBridge();
      if (jsonRpcBridge != null) {
        try {
          // Any failure while registering is swallowed, so the toolbar still renders without the
          // spell checker.
          jsonRpcBridge.registerClass("TinyMceSpellChecker", TinyMceSpellChecker.class);
        } catch (Exception ignore) {
          // NOP
        }
      }
    }
    
    includeJS = true;
  }
  
  public String printWikiToolbar() {
    return printWikiToolbar(items);
  }
  
  public String printWikiToolbar(int[] tbItems) {
    boolean showHelp = false;
    boolean showExpand = false;
    StringBuffer buffer = new StringBuffer(1024);

    buffer.append("<div id='wikitoolbar' class='wikitoolbar btn-toolbar generated' role='toolbar' style='display: none;'>\n");
    for (int i = 0; i < tbItems.length; i++) {
      // now control if the item to display is not Help
      // Help should be displayed last
      if(tbItems[i] == 20) {
        showHelp = true;
      } else if((tbItems[i] == 22) || (tbItems[i] == 23)) {
        // Either 22 or 23 in the list triggers both buttons, expand then reduce, at the very end.
        showExpand = true;
      } else {
        printWikiToolbarItem(buffer, tbItems[i]);
      }
    }
    
    LangProperties wikiShortCodes = getWikiShortCodes();
    // Shortcode buttons appear only for lists longer than 15 items: the full set (21) gets them,
    // but the reduced set (exactly 15) does not.
    if(Util.notEmpty(wikiShortCodes) && (tbItems.length >15)) {
      Iterator<Map.Entry<String, String>> it = wikiShortCodes.entrySet().iterator();
      while(it.hasNext()) {
        Map.Entry<String, String> ent = it.next();
        String currIcon = Util.getString(ent.getValue(), "");
        String currKey = Util.getString(ent.getKey(), "");
        // Only keys ending in icon describe a shortcode, and its snippet and tb flag are read from
        // sibling keys.
        if(!currKey.endsWith("icon")) {
          continue;
        }
        // Strips the wiki.shortcode. prefix and the last five characters, so
        // wiki.shortcode.note.icon gives the code note.
        String code = currKey.substring("wiki.shortcode.".length(), currKey.length()-5) ;
        String snippet = wikiShortCodes.get("wiki.shortcode."+code+".snippet");
        // A shortcode shows only when its .tb property is true, and a missing value counts as
        // false.
        if(!Util.toBoolean(wikiShortCodes.get("wiki.shortcode."+code+".tb"), false)) {
          continue;
        }
        String help = JcmsUtil.glp(this.userLang, "wiki.shortcode."+code+".h");
        // The snippet goes into the icon markup, and the button passes itself to
        // WikiToolbar.runSnippet, unlike item buttons, which pass only the event.
        buffer.append("<button type='button' class='btn btn-sm wiki-").append(code)
          .append("' ")
          .append("onclick=\"return WikiToolbar.runSnippet")
          .append("(event,this);\"")
          .append(" title=\"").append(help) .append("\">")
          .append(IconManager.getInstance().getHtmlIcon(currIcon,
                                                        snippet,
                                                        help,
                                                        null,
                                                        null)).append("</button>");
      }
    }
    
    if (showHelp) {
      printWikiToolbarItem(buffer, 20);
    }

    if(showExpand){
      printWikiToolbarItem(buffer, 22);
      printWikiToolbarItem(buffer, 23);
    }

    buffer.append("</div>\n");
    
    // The policy manager receives this toolbar and the buffer after the closing div, before the
    // markup is returned.
    WikiPolicyManager.getInstance().handleWikiToolbar(this, buffer);

    return buffer.toString();
  }

  /**
   * Prints the toolbar of the image map editor (34): its button opens the image map editor on the
   * image of the field, and the areas drawn there are written back into the text area.
   */
  public String printImageMapToolbar() {
    // Unlike printWikiToolbar, this ignores the item list and labels and skips the policy manager.
    StringBuffer buffer = new StringBuffer(256);
    String help = JcmsUtil.glp(this.userLang, "ui.wiki.alt.imagemap");
    buffer.append("<div id='imagemaptoolbar' class='wikitoolbar btn-toolbar generated' role='toolbar' style='display: none;'>\n");
    buffer.append("<button type='button' class='btn btn-sm wiki-imagemap' ")
      .append("onclick=\"return WikiToolbar.runImageMap(event);\"")
      .append(" title=\"").append(help).append("\">")
      .append(IconManager.getInstance().getHtmlIcon("wiki-imagemap", "", help, null, null))
      .append("</button>");
    buffer.append("</div>\n");
    return buffer.toString();
  }

  protected void printWikiToolbarItem(StringBuffer buffer, int tbItem) {
    // tbItem must be a valid index into the parallel arrays, from 0 to 23.
    boolean short_toolbar = shortToolbarItems.contains(TOOLBAR_CSS[tbItem]);
    String help = tbLabels[tbItem];
    
    
    // For index 4 this writes class wiki-bold, onclick WikiToolbar.runBold(event) and icon
    // wiki-bold, with the bold label as tooltip.
    buffer.append("<button type='button' class='btn btn-sm wiki-")
      .append(TOOLBAR_CSS[tbItem])
      .append(short_toolbar ? " wiki-short-item" : "")
      .append("' ")
      .append("onclick=\"return WikiToolbar.run").append(TOOLBAR_NAMES[tbItem]).append("(event);\"")
      .append(" title=\"").append(help) .append("\">")
      .append(IconManager.getInstance().getHtmlIcon("wiki-" + TOOLBAR_CSS[tbItem],
                                                "",
                                                tbLabels[tbItem],
                                                null,
                                                null))
       .append("</button>");
  }
}
