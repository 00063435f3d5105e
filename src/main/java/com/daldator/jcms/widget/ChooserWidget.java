/*
 * Renders one chooser field per value: a link field holding the chosen data's id and showing its
 * label, an optional file input for file documents, an optional add icon, and an icon whose click
 * calls a client-side chooser function. editorUI picks both the link type and the chooser action,
 * and the link type then decides how stored values are resolved to labels. initWidget must run
 * before getWidgetEditor because it sets isFD and fdSize from linkType and size. A single-valued
 * widget folds all its values into one space-separated id list with a joined label.
 */
package com.daldator.jcms.widget;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.taglib.EditTag;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class is an extension of QueryWidget that renders chooser popups for
 * members, groups, publications, categories, workspaces and ACLs.
 */
public class ChooserWidget extends QueryWidget {

	public static final String REVISION = "$Revision: 29128 $";

	/**
	 * Width of the link field; -1 is turned back into 50 at render time, and keyword display
	 * replaces it with the label length.
	 */
	protected int size = 50;

	protected String chooserQS = null;

	protected String token = null;

	protected Class linkType = Publication.class;

	// Hides the field not currently in use for FileDocument values
	protected String custAttr = "style='display: none'";

	/**
	 * Set in initWidget when linkType is FileDocument or one of its subclasses.
	 */
	protected boolean isFD = false;

	/**
	 * Width of the file input, derived from size in initWidget.
	 */
	protected int fdSize = 0;

	protected boolean showFileInput = true;

	public ChooserWidget() {
		super();
	}

	/**
	 * @see com.daldator.jcms.widget.AbstractWidget#initWidget()
	 */
	public void initWidget() {
		super.initWidget();
		isFD = FileDocument.class.isAssignableFrom(linkType);
		// The file input is ten narrower than the link field, e.g. size 50 gives 40; a size of 9
		// or less keeps the previous fdSize, which starts at 0.
		fdSize = size > 9 ? size - 10 : fdSize;
	}

	/**
	 * Displays the chooser field and its icons for one value.
	 * 
	 * @param lang properties lang code, for input name (or "")
	 */
	public String getWidgetEditor(int index, String lang, String firstInputID) {
		StringBuffer sb = new StringBuffer(1024);

		int valuesToDisplay = index / getComponentCount();
		// The matching cases overwrite the linkType field itself, so the type stays set for later
		// calls; codes not listed keep the current type, which starts as Publication.
		switch (editorUI) {
		case 22:
		case 23: {
			linkType = Member.class;
			break;
		}
		case 24:
		case 25: {
			linkType = Group.class;
			break;
		}
		case 27:
		case 39:
			linkType = Category.class;
			break;
		case 28:
			linkType = Workspace.class;
			break;
		case 40:
			linkType = AccessControlList.class;
			break;

		}
		if (size == -1) {
			size = 50;
		}

		// Multivalued widgets resolve the value at this position; single-valued widgets resolve
		// every value at once into one item.
		ChooserItem chooserItem = isMultivalued() ? getChooserItem(valuesToDisplay) : getChooserItem(linkType);
		boolean isEmptyURI = isFD && Util.isEmpty(chooserItem.value);
		// Only a file document with no value takes this style: the link field is hidden with
		// custAttr, removal is disabled, and the file input is enabled; turning showFileInput off
		// always keeps the link field style.
		boolean oldFDStyle = isFD && isEmptyURI;
		if (isFD && !showFileInput) {
			oldFDStyle = false;
		}
		// Adapt the size to the label in keyword display
		if (isKeywordDisplay()) {
			// This assigns the size field, so the new width also applies to every later call.
			size = chooserItem.label != null ? chooserItem.label.length() : size;
		}

		String linkFieldUI = disabled ? "disabled" : null;
		boolean disableRemove = disabled || oldFDStyle;
		sb.append(WidgetManager.getInstance().getLinkField(widgetName, chooserItem.value, chooserItem.label, linkFieldUI, disableRemove, firstInputID, size, 0,
				tabIndex + index, getCustomAttributes() + " " + (oldFDStyle ? custAttr : ""), lang));

		if (isFD) {
			String lblStyle = null;
			// The file input is disabled whenever the link field style is in use, and custAttr
			// hides whichever of the two inputs is not in use.
			sb.append(WidgetManager.getInstance().getInputText("file", widgetName, chooserItem.value, "formTextfield formUploadfield", disabled || !oldFDStyle, lblStyle,
					fdSize, 0, tabIndex + index, oldFDStyle ? null : custAttr, lang));
		}

		sb.append("\n");

		// A disabled widget shows only its fields, without add or chooser icons.
		if (disabled) {
			return sb.toString();
		}

		// Publication add icon
		if (showAddButton && ((editorUI == 37) || (editorUI == 26))) {
			// The add icon offers the publishable subtypes of linkType for the logged member.
			HashSet<Class<?>> types = new HashSet<>(Channel.getChannel().getPublishableSubTypeList(linkType, context.getLoggedMember()));
			String makeLinkUrl = context.getContextPath() + "/work/makeLink2.jsp?";
			String addIcon = EditTag.getAddIcon(context, "", types, "", true, makeLinkUrl, "hideUnzip=true", "");
			if (Util.notEmpty(addIcon)) {
				sb.append(addIcon).append("&nbsp;");
			}
		}

		String chooserIcon = null;

		String alt = null;
		String action = null;
		switch (editorUI) {
		case 22:
		case 23:
			alt = getMessage("ui.com.alt.member-chooser");
			action = "openMbrChooser";
			chooserIcon = "images/daldator/icons/list.gif";
			break;
		case 24:
		case 25:
			alt = getMessage("ui.com.alt.grp-chooser");
			action = "openGrpChooser";
			chooserIcon = "images/daldator/icons/list.gif";
			break;
		case 26:
		case 37:
			alt = getMessage("ui.com.alt.pub-chooser");
			action = "openPubChooser";
			chooserIcon = "images/daldator/icons/list.gif";
			break;
		case 27:
		case 39:
			alt = getMessage("ui.com.alt.cat-chooser");
			action = "openCatChooser";
			chooserIcon = "images/daldator/icons/list.gif";
			break;
		case 28:
			alt = getMessage("ui.com.alt.wkspc-chooser");
			action = "openWSChooser";
			chooserIcon = "images/daldator/icons/list.gif";
			break;
		case 40:
			alt = getMessage("ui.com.alt.acl-chooser");
			action = "openAclChooser";
			chooserIcon = "images/daldator/icons/list.gif";
			break;
		}
		String onclick = "return JCMS.form.Widget." + action + "(this);";
		sb.append(WidgetManager.getInstance().getIcon(chooserIcon, alt, null, "action chooser", "cursor: pointer;", onclick, null));

		return sb.toString();
	}

	@Override
	public int getComponentCount() {
		// Each value uses two components, the field and the chooser icon, so component index 4
		// maps to value 2.
		return 2;
	}

	/**
	 * Used for a multivalued widget: one item per value
	 */
	protected ChooserItem getChooserItem(int valuesToDisplay) {
		ChooserItem chooserItem = new ChooserItem();
		// An id with no matching data gives an empty value and label.
		Data d = channel.getData(getValue(valuesToDisplay, ""));
		chooserItem.value = d != null ? d.getId() : "";
		chooserItem.label = d != null ? d.getDataName(userLang) : "";
		return chooserItem;
	}

	/**
	 * Used for a single valued widget: one item for all values
	 */
	protected <E extends Data> ChooserItem getChooserItem(Class<E> chooserLinkType) {
		ChooserItem chooserItem = new ChooserItem();
		// All values are resolved against the chooser type; the item value is their ids joined by
		// spaces and the label their names joined by commas.
		Set datas = channel.getDataSet(values, chooserLinkType, true);
		List labels = new ArrayList();

		if (Util.notEmpty(datas)) {
			for (Iterator iter = datas.iterator(); iter.hasNext();) {
				Data data = (Data) iter.next();
				labels.add(data.getDataName(userLang));
			}
		}
		chooserItem.value = JcmsUtil.dataListToString(datas, " ");
		chooserItem.label = Util.join(labels, ", ", 3, "");
		return chooserItem;
	}

	/**
	 * Carries one value string, a single id or several ids, and the label shown for it.
	 */
	protected class ChooserItem {
		String label = null;

		String value = null;
	}

	public String ChooserItem() {
		return this.chooserQS;
	}

	public void setChooserQS(String cs) {
		this.chooserQS = cs;
	}

	public Class getLinkType() {
		return linkType;
	}

	/** @param linkType Class of the elements that can be chosen */
	public void setLinkType(Class linkType) {
		// getWidgetEditor replaces this for the editorUI codes it handles.
		this.linkType = linkType;
	}

	public void setSize(int v) {
		size = v;
	}

	public int getSize() {
		return size;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Should we display the file input field for a FileDocument
	 */
	public boolean getShowFileInput() {
		return showFileInput;
	}

	public void setShowFileInput(boolean showFileInput) {
		this.showFileInput = showFileInput;
	}

}
