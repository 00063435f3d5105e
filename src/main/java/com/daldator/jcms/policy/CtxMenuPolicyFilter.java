package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ajax.CategoryCtxMenu;
import com.daldator.jcms.ajax.CtxMenuConstants;
import com.daldator.jcms.ajax.MemberCtxMenu;
import com.daldator.jcms.ajax.PublicationCtxMenu;
import com.daldator.jcms.ajax.WidgetCtxMenu;
import com.daldator.jcms.context.JcmsJspContext;

/**
 * <p>
 * This interface allows very fine modification of the ctxMenu used across webSite
 */
public interface CtxMenuPolicyFilter extends PolicyFilter, CtxMenuConstants {
	/**
	 * Fine-grained hooks for context menus on publications, categories, members and widgets. The
	 * init methods set up the menu items a menu starts with. checkCtxMenuItems receives the item
	 * codes as a char array and returns the codes to keep. handleCtxMenuItems appends HTML to the
	 * caller's StringBuffer. The variants taking itc handle one item code, receive the current
	 * value of the unique menu id counter and return an int.
	 */
	public static final String REVISION = "$Revision: 71516 $";

	/**
	 * Value used to initialize the avaiable ctx menu items for a publication
	 *
	 * @param ctxMenu : the ctxmenu being modifided.
	 * @param jcmsContext : the current JcmsContext of the JspCmsModule.
	 */
	public void initCtxMenu(PublicationCtxMenu ctxMenu, JcmsJspContext jcmsContext);

	/**
	 * Value used to initialize the avaiable ctx menu items for a member
	 *
	 * @param ctxMenu : the ctxmenu being modifided.
	 * @param jcmsContext : the current JcmsContext of the JspCmsModule.
	 */
	public void initCtxMenu(MemberCtxMenu ctxMenu, JcmsJspContext jcmsContext);

	/**
	 * Value used to initialize the avaiable ctx menu items for a widget
	 *
	 * @param ctxMenu : the ctxmenu being modifided.
	 * @param jcmsContext : the current JcmsContext of the JspCmsModule.
	 */
	public void initCtxMenu(WidgetCtxMenu ctxMenu, JcmsJspContext jcmsContext);

	/**
	 * Check proper rights for publication
	 */
	public char[] checkCtxMenuItems(PublicationCtxMenu ctxMenu, Publication pub, char[] itValue);

	/**
	 * Check proper rights for category
	 */
	public char[] checkCtxMenuItems(CategoryCtxMenu ctxMenu, Category cat, char[] itValue);

	/**
	 * Check proper rights for member
	 */
	public char[] checkCtxMenuItems(MemberCtxMenu ctxMenu, Member mb, char[] itValue);

    /**
     * Check proper rights for widget
     */
    public char[] checkCtxMenuItems(WidgetCtxMenu ctxMenu, String portalId, String elementId, String type, char[] itValue);

	/**
	 * Set the HTML for the given ctx menu on a publication
	 *
	 * @param instanceId : the current value of the unique menu id counter
	 */
	public int handleCtxMenuItems(StringBuffer sb, PublicationCtxMenu ctxMenu, Publication pub, char itc, int instanceId);

	/**
	 * Set the HTML for the given ctx menu on a category
	 *
	 * @param instanceId : the current value of the unique menu id counter
	 */
	public int handleCtxMenuItems(StringBuffer sb, CategoryCtxMenu ctxMenu, Category cat, char itc, int instanceId);

	/**
	 * Set the HTML for the given ctx menu on a member
	 *
	 * @param instanceId : the current value of the unique menu id counter
	 */
	public int handleCtxMenuItems(StringBuffer sb, MemberCtxMenu ctxMenu, Member mb, char itc, int instanceId);

    /**
     * Set the HTML for the given ctx menu on a widget
     *
     * @param instanceId : the current value of the unique menu id counter
     */
	public int handleCtxMenuItems(StringBuffer sb, WidgetCtxMenu ctxMenu, String portalId, String elementId, String type, char itc, int instanceId);

	/**
	 * Set the HTML for the given ctx menu on a publication
	 *
	 */
	public void handleCtxMenuItems(StringBuffer sb, PublicationCtxMenu ctxMenu, Publication pub);

	/**
	 * Set the HTML for the given ctx menu on a category
	 *
	 */
	public void handleCtxMenuItems(StringBuffer sb, CategoryCtxMenu ctxMenu, Category cat);

	/**
	 * Set the HTML for the given ctx menu on a member
	 *
	 */
	public void handleCtxMenuItems(StringBuffer sb, MemberCtxMenu ctxMenu, Member mb);

	 /**
     * Set the HTML for the given ctx menu on a widget
     *
     */
    public void handleCtxMenuItems(StringBuffer sb, WidgetCtxMenu ctxMenu, String portalId, String elementId, String type);
}
