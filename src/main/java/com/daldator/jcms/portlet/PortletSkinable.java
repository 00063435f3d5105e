package com.daldator.jcms.portlet;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TemplatePolicyManager;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.workspace.WSTypeEntry;
import com.daldator.jcms.workspace.Workspace;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

/**
 * Base for portlets with a skin: display title, skin templates, header and footer options, and
 * keyword substitution in the skin title.
 */
public abstract class PortletSkinable extends Portlet {

    public static final String REVISION = "$Revision: 136263 $";
    private static final Logger logger = Logger.getLogger(PortletSkinable.class);
    
    /**
     * Lazy cache filled by getAbstractPortletSkinableClass(). It stays null if the lookup fails,
     * so the lookup is retried on the next call.
     */
    public static Class<?> abstractPortletSkinableClass = null;

    public PortletSkinable() {
        super();
    }

    public PortletSkinable(Publication data) {
        super(data);
    }

    public PortletSkinable(PortletSkinable data) {
        super(data);
    }
    
    /**
     * Returns the displayTitle of this portlet in all its languages.
     * 
     * @return  A map of the displayTitle values indexed by language
     */
    public abstract HashMap<String,String> getDisplayTitleML();
    
    /**
     * Returns the displayTitle of this portlet according to one of the available languages, eventually falling back to
     * other languages, it the field is empty for the specified <code>lang</code>.
     * <p>
     * The method returns <code>null</code> if the portlet has no displayTitle in any language.
     * 
     * @param lang      Language desired for returned title
     *        useDefault If <em>false</em>, returned value can be <code>null</code> even if the portlet has a title in
     *                   another language.
     *                   If <em>true</em>, the method try return another title in one of the available languages.
     * 
     * @return  The title for the specified language, or another title in one of the available languages if the portlet
     *          is given the possibility to {@code useDefault}, or <code>null</code> if the portlet has 
     *          no title defined in any language (or only in other languages if {@code useDefault} is <em>false<em>)
     *                   
     */    
    public abstract String getDisplayTitle(String lang);
    public abstract String getDisplayTitle(String lang, boolean useDefault);

    public abstract void setDisplayTitle(String code);
    public abstract void setDisplayTitleML(HashMap<String,String> displayTitle);
    
    /**
     * Returns the content title of this portlet for the given language.
     * 
     * If the portlet context contains the displayTitle of the portlet (See "displayTitle" <code>DATA_LAYOUT</code>
     * for <code>PortletRenderer</code>), then this displayTitle is used instead of the content's displayTitle.   
     * 
     * @param lang Language desired for returned title
     * @return  The content title for the specified language
     */
    @Override
    public String getContentTitle(String lang) {
      // A displayTitle carried by the current JSP context overrides the portlet's own
      // displayTitle. getTitle(lang) is the fallback for the context value, not
      // getDisplayTitle(lang).
      JcmsContext ctx = channel.getCurrentJcmsContext();
      if (com.daldator.util.Util.notEmpty(ctx) && (ctx instanceof JcmsJspContext)) {
        try {
          Object ctxFValue = getFieldValue((JcmsJspContext)ctx, "displayTitle");
          return com.daldator.util.Util.getString(ctxFValue, getTitle(lang)); 
        } catch (NoSuchFieldException e) {
          // A missing field is only logged. Control then falls through to the portlet's own
          // displayTitle below.
          logger.warn("Cannot find field displayTitle for portlet", e);
        }
      }
        return com.daldator.util.Util.getString(getDisplayTitle(lang), getTitle(lang));
    }
    
    @Override
    public String getDataName(String lang) {
        // Never returns null: an absent content title becomes "".
        return com.daldator.util.Util.getString(getContentTitle(lang),"");
    }
    
    public abstract String[] getSkins();
    public abstract void     setSkins(String[] types);
    
    /**
     * @return skin classes option
     */
    public abstract String getSkinClasses();
    /**
     * @param  skinClasses skin CSS classes option
     */
    public abstract void setSkinClasses(String skinClasses);
    /**
     * @return css skin optional CSS
     */
    public abstract String getSkinCSS();
    /**
     * @param  skinCSS skin optional CSS
     */
    public abstract void setSkinCSS(String skinCSS);
    @SuppressWarnings("rawtypes")
	public Map getAvailableCssSkin(){
        return PortalManager.getCSSMap("SkinBox", this.getClass());
    }
    
    /**
     * Returns the skin title of this portlet as defined in jcmscontext and according to the context portal. 
     * <p>
     * If the original skinTitle of the portlet contains a keyword ($CURRENT_CAT$, $CURRENT_CAT_DESC$,
     * $PORTAL_CAT$ or $PORTAL_CAT_DESC$), the first one found in that order is replaced by its value.
     * 
     * @param lang          Language desired for returned title
     * @param currentCat    Current categories
     * @param currentPortal Current portal
     * 
     * @return The skin title of this portlet as defined in jcmscontext and according to the context portal
     * @see Publication#getTitle(String lang)
     */
    public String getSkinTitle(String lang, Category currentCat, Category currentPortal) {
        String title = getContentTitle(lang);
        // Without a '$' no keyword can match, so the regex work is skipped. A null title is
        // returned as is.
        if(title == null || title.indexOf('$') == -1) {
            return title;
        }
        Perl5Matcher matcher = new Perl5Matcher();
        Perl5Substitution substitution;
        // Only the first keyword kind found is replaced, in this order; other kinds stay literal.
        // For example, in "$CURRENT_CAT$ / $PORTAL_CAT$" only the first one is substituted.
        // currentCat must be non-null when a current-category keyword is present, and
        // currentPortal when a portal keyword is present.
        if (matcher.contains(title, PATTERN_CURRENT_CATEGORY)) {
            substitution = new Perl5Substitution(currentCat.getName(lang));
            title = Util.substitute(matcher, PATTERN_CURRENT_CATEGORY, substitution, title, Util.SUBSTITUTE_ALL);
        } else if (matcher.contains(title, PATTERN_CURRENT_CATEGORY_DESCRIPTION)) {
            // The description falls back to the category name when it is empty.
            substitution = new Perl5Substitution(com.daldator.util.Util.getString(currentCat.getDescription(lang), currentCat.getName(lang)));
            title = Util.substitute(matcher, PATTERN_CURRENT_CATEGORY_DESCRIPTION, substitution, title, Util.SUBSTITUTE_ALL);
        } else if (matcher.contains(title, PATTERN_PORTAL_CATEGORY)) {
            substitution = new Perl5Substitution(currentPortal.getName(lang));
            title = Util.substitute(matcher, PATTERN_PORTAL_CATEGORY, substitution, title, Util.SUBSTITUTE_ALL);
        } else if (matcher.contains(title, PATTERN_PORTAL_CATEGORY_DESCRIPTION)) {
            substitution = new Perl5Substitution(com.daldator.util.Util.getString(currentPortal.getDescription(lang), currentPortal.getName(lang)));
            title = Util.substitute(matcher, PATTERN_PORTAL_CATEGORY_DESCRIPTION, substitution, title, Util.SUBSTITUTE_ALL);
        }
        return title;
    }
    
    /**
     * Returns the name of the skin template of this portlet for the given usage property.
     * 
     * @param prop  Usage property of the skin
     * 
     * @return  The name of the skin template entry
     */
    public String getSkin(String prop) {
        // Non-strict lookup, so a template entry that fails its check is replaced by the workspace
        // default.
        return getSkinTemplateEntry(prop, false).getName();
    }
    
    @Override
    public TypeTemplateEntry getSkinTemplateEntry(String prop, boolean strict) {
        
        // Template settings are read from the type entry of the abstract skinable class in this
        // portlet's workspace. They are not read from the concrete portlet class.
        final WSTypeEntry wste = channel.getWSTypeEntry(getAbstractPortletSkinableClass(), getWorkspace());
        String usage           = TemplatePolicyManager.getInstance().getSkinTemplateUsage(this, prop);
        
        // The portlet's own skins give the default. The template policy may then replace that
        // entry for this portlet.
        TypeTemplateEntry default_ = resolveTypeTemplateEntry(wste, usage, getSkins());
        TypeTemplateEntry entry    = TemplatePolicyManager.getInstance().getTemplateEntry(usage, this, default_);
        
        // Text such as "Type label (id)" that identifies this portlet in checkTemplateEntry.
        String context             = channel.getTypeLabel(this.getClass(), this.workspace, channel.getLanguage()) + " (" + this.getId() + ")";

        if(!checkTemplateEntry(entry, usage, strict, context)) {
            // A rejected entry falls back to the workspace default for the same usage.
            entry = wste.getDefaultTemplateEntry(usage) ;
        }
        
        return entry;        
    }

    /**
     * Class-level variant with no portlet instance: prop is used directly as usage, and no skins
     * feed the default. On a failed check the fallback comes from the workspace entry of clazz
     * itself, not from the abstract skinable class.
     */
    public static TypeTemplateEntry getSkinTemplateEntry(String prop, 
                                                         boolean strict, 
                                                         Class<? extends Publication> clazz, 
                                                         Workspace context) {
                
        WSTypeEntry wste             = channel.getWSTypeEntry(getAbstractPortletSkinableClass(), context);
        String usage                 = prop;
        
        TypeTemplateEntry default_ = resolveTypeTemplateEntry(wste, usage, null);
        TypeTemplateEntry entry    = TemplatePolicyManager.getInstance().getTemplateEntry(usage, clazz, context, default_);
        
        if(!checkTemplateEntry(entry, usage, strict, channel.getTypeLabel(clazz, context, channel.getLanguage()))) {
            entry = context.getWSTypeEntry(clazz).getDefaultTemplateEntry(usage);
        }
        
        return entry;        
    }
    
    /**
     * Change the skins of the portlet by removing the existing skins and/or by adding <code>skin</code>
     * 
     * @param skin The skin to apply to the portlet
     */
    public void setSkin(String skin) {
        setSkins(updateTemplate(skin, getSkins()));
    }

    /**
     * Replace the keywords $CURRENT_CAT$ by the name of the current category
     */
    public static final Pattern PATTERN_CURRENT_CATEGORY;

    /**
     * Replace the keywords $CURRENT_CAT_DESC$ by the description or the name of the current category
     */
    public static final Pattern PATTERN_CURRENT_CATEGORY_DESCRIPTION;

    /**
     * Replace the keywords $PORTAL_CAT$ by the name of the current portal
     */
    public static final Pattern PATTERN_PORTAL_CATEGORY;

    /**
     * Replace the keywords $PORTAL_CAT_DESC$ by the description or the name of the current portal
     */
    public static final Pattern PATTERN_PORTAL_CATEGORY_DESCRIPTION;

    static {
        // The patterns are compiled into an array and the final fields are assigned after the try.
        // This way each final field is assigned exactly once even when compilation throws; in that
        // case the fields stay null.
        Pattern[] patterns = new Pattern[4];
        PatternCompiler compiler = new Perl5Compiler();
        try {
            // '$' is escaped because unescaped it is an end-of-input anchor in Perl5 syntax.
            patterns[0] = compiler.compile("\\$CURRENT_CAT\\$");
            patterns[1] = compiler.compile("\\$CURRENT_CAT_DESC\\$");
            patterns[2] = compiler.compile("\\$PORTAL_CAT\\$");
            patterns[3] = compiler.compile("\\$PORTAL_CAT_DESC\\$");
        } catch (MalformedPatternException e) {
            logger.warn("An exception occured while compiling perl5 pattern for Portlet Skinable", e);
        }
        PATTERN_CURRENT_CATEGORY            = patterns[0];
        PATTERN_CURRENT_CATEGORY_DESCRIPTION= patterns[1];
        PATTERN_PORTAL_CATEGORY             = patterns[2];
        PATTERN_PORTAL_CATEGORY_DESCRIPTION = patterns[3];
    }
    
    /**
     * Resolved by name from the channel on first use. It returns null while the class cannot be
     * found. Concurrent first calls may each do the lookup.
     */
    public static Class<?> getAbstractPortletSkinableClass() {
        if (abstractPortletSkinableClass == null) {
          try {
              abstractPortletSkinableClass = Channel.getChannel().getClass("generated.AbstractPortletSkinable");
          } catch (ClassNotFoundException e) {
              Logger.getLogger(EditPortletSkinableHandler.class).error(e.getMessage(), e);
          }
        }
        return abstractPortletSkinableClass;
    }
    

    /**
     * Returns the popState property of the portlet to specify if the portlet should be opened in a parent popup,
     * can be set opened, closed or empty. Opened: The portlet will be opened once displayed in a parent popup. 
     * Closed: The portlet will be closed once displayed in a parent popup. Empty: The default behavior will be applied
     * (only one portlet per popup section displayed opened)
     * 
     * @return The popupState property of the portlet
     */
    public abstract String getPopupState();

    /**
     * Sets the popupState of the portlet to the specified state
     * 
     * @param popupState Set the popupState to be opened, closed or empty
     */
    public abstract void setPopupState(String popupState);

    /**
     * Returns the expandState property of the portlet to specify if this portlet has to open by default.
     * 
     * @return The expandState property of the portlet
     */
    public abstract String getExpandState();
    
    /**
     * Sets the expandState property of the portlet to specify if this portlet has to open by default.
     * 
     * @param expandState Set the expandState of the portlet
     */
    public abstract void setExpandState(String expandState);
    
    public static <T extends Publication> Comparator<T> getContentTitleComparator(String lang) {
        return new ContentTitleComparator<T>(lang);
    }

    /**
     * Orders by content title for skinable portlets and by plain title for other publications.
     * Equal titles fall back to the parent comparator. Null arguments are not handled here.
     */
    public static class ContentTitleComparator<T extends Publication> extends Publication.TitleComparator<T> {
        public ContentTitleComparator() {
            super();
        }
        public ContentTitleComparator(String lang) {
            super(lang);
        }
        public int compare(T o1, T o2) {
            
            final String t1 = (o1 instanceof PortletSkinable ? ((PortletSkinable) o1).getContentTitle(lang) : o1.getTitle(lang));
            final String t2 = (o2 instanceof PortletSkinable ? ((PortletSkinable) o2).getContentTitle(lang) : o2.getTitle(lang));
            
            final int compare = compareString(t1, t2);
            if(compare != 0){
                return compare;
            }
            return super.compare(o1, o2);
        }
    }
    
    public static class PortletSkinableTitleComparator<T extends PortletSkinable> extends Publication.TitleComparator<T> {
        public PortletSkinableTitleComparator() {
            super();
        }
        public PortletSkinableTitleComparator(String lang) {
            super(lang);
        }
        
        public int compare(T o1, T o2) {
            
            // Null portlets sort before any non-null one, and two nulls are equal.
            if(o1 == null) return o2 == null ? 0 : -1;
            else if(o2 == null) return 1;
            
            final String t1 = o1.getContentTitle(lang);
            final String t2 = o2.getContentTitle(lang);
            
            final int compare = compareString(t1, t2);
            if(compare != 0){
                return compare;
            }
            return super.compare(o1, o2);
        }
    }
    
    public abstract String getSkinHeaderIcon();
    public abstract String getSkinHeaderIconColor();
    
    public abstract void setSkinHeaderIcon(String code);
    public abstract void setSkinHeaderIconColor(String code);
    
    public abstract String getSkinHeaderButtonLabel(String lang, boolean fallback);
    public abstract String  getSkinHeaderButtonLabel();
    public abstract HashMap<String, String> getSkinHeaderButtonLabelML();
    public abstract void setSkinHeaderButtonLabelML(HashMap<String, String> hm);
    public abstract void setSkinHeaderButtonLabel(String lang, String value);
    
    public abstract void setSkinFooterButtonLabelML(HashMap<String, String> hm);
    public abstract void setSkinFooterButtonLabel(String lang, String value);
    
    public abstract String  getSkinHeaderButtonLink();
    public abstract void    setSkinHeaderButtonLink(String val);
    
    public abstract String  getSkinFooterButtonLink();
    public abstract void    setSkinFooterButtonLink(String val);
    
    public abstract String  getSkinFooterButtonAlign();
    public abstract void    setSkinFooterButtonAlign(String val);
    
    public abstract String  getSkinHeaderSubText();
    public abstract void    setSkinHeaderSubText(String val);

    public abstract String getSkinHeaderSubText(String lang);
    public abstract String getSkinHeaderSubText(String lang, boolean fallback);
    
    public abstract HashMap<String, String> getSkinHeaderSubTextML();
    public abstract void setSkinHeaderSubTextML(HashMap<String, String> hm);
    
    public abstract String getSkinHeaderSubTextMLE();
    public abstract void setSkinHeaderSubTextMLE(String s);
    public abstract void setSkinHeaderSubText(String lang, String val);
}
