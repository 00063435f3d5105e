package com.daldator.jcms.widget;

import com.daldator.jcms.Category;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * CategoryWidget lists the descendants of a root category in a deep sort.
 * The root category is specified by a call to {@link #setRootCat}
 */
public class CategoryWidget extends EnumerateWidget {

	public static final String REVISION = "$Revision: 27753 $";

	public Category getRootCat() {
		return rootCat;
	}

	public void setRootCat(Category rootCat) {
		this.rootCat = rootCat;
	}

	public CategoryWidget() {
		super();
	}

	// ------------------------------------------------------------------------
	// Category for generic categories (working category or add category)
	protected Category rootCat = null;

	protected boolean showButtons = true;

	protected boolean overrideWidgetName = true;

	@Override
	protected boolean printHiddenField() {
		// A hidden field is printed only when there is more than one item and editorUI is 20.
		if (itemCount > 1 && editorUI == 20) {
			return true;
		}
		return false;
	}

	/**
	 * Buttons need every switch on and a logged member who can manage rootCat. With no logged
	 * member they are never shown.
	 */
	protected boolean printCategoryButtons() {
		if (!showButtons) {
			return false;
		}
		if (!showCategoryButton) {
			return false;
		}
		if (context.getLoggedMember() == null) {
			return false;
		}
		if (!context.getLoggedMember().canManageCategory(rootCat)) {
			return false;
		}

		return true;
	}

	@Override
	public void initWidget() {
		super.initWidget();

		// The configured name is kept as widgetId, and the field is posted under the fixed name
		// "cids".
		if (overrideWidgetName) {
			widgetId = widgetName;

			// Special HTML name for categories
			widgetName = "cids";
		}

		// prepare the arrays
		List newEnumValues = new ArrayList();
		List newEnumLabels = new ArrayList();
		List selValues = Arrays.asList(values);
		List newSelValues = new ArrayList();

		// Case of root category is null : react as the EnumerateWidget
		if (rootCat == null) {
			super.initWidget();
			return;
		}

		Member loggedMember = context.getLoggedMember();

		// root category
		if (selValues.contains(rootCat.getId())) {
			newEnumValues.add(rootCat.getId());
			newEnumLabels.add(rootCat.getName(userLang));
			newSelValues.add(rootCat.getId());
		}

		// all subcategories in a deep sort
		Set deepCatSet = rootCat.getDescendantSet();
		if (deepCatSet != null) {
			// The TreeSet orders by the deep-order comparator for userLang. Categories that this
			// comparator ranks equal are kept only once.
			Set sortedCatSet = new TreeSet(Category.getDeepOrderComparator(userLang));
			sortedCatSet.addAll(deepCatSet);

			// loops through the cats
			for (Iterator iter = sortedCatSet.iterator(); iter.hasNext();) {
				Category cat = (Category) iter.next();

				// take into account the categories defined for logged Member
				if (loggedMember != null && !loggedMember.canUseCategory(cat)) {
					continue;
				}

				newEnumValues.add(cat.getId());
				newEnumLabels.add(cat.getAncestorString(rootCat, " > ", true, userLang));

				// A selected id stays selected only if it is still listed. Ids outside the
				// filtered descendants are dropped from values.
				if (selValues.contains(cat.getId())) {
					newSelValues.add(cat.getId());
				}
			}
		}

		// to use for display
		enumValues = newEnumValues;
		enumLabels = newEnumLabels;
		values = (String[]) newSelValues.toArray(new String[0]);

		super.initWidget();
	}

	@Override
	public String getWidget() {
		StringBuffer sb = new StringBuffer(super.getWidget());

		if (printCategoryButtons()) {

			// The buttons go into a new table row, so the parent output has to end inside a table
			// cell.
			sb.append("</td></tr><tr><td>");

			sb.append(WidgetUtil.printPopupButton(JcmsUtil.glp(userLang, "ui.com.txt.edit-cat"),
					 context.getContextPath() + "/work/editCat.jsp?pid=" + rootCat.getId()));

			sb.append(WidgetUtil.printSubmitFormButton(JcmsUtil.glp(userLang, "ui.com.btn.refresh"),
					"opRefresh", formName, userLang));

			sb.append("</td></tr><tr><td>");
		}

		return sb.toString();
	}

	/**
	 * Displays the category combo box for one value.
	 * 
	 * @param lang properties lang code, for input name (or "")
	 */
	public String getWidgetEditor(int index, String lang, String firstInputID) {
		StringBuffer sb = new StringBuffer(1024);

		// EnumerateWidget needed values
		int valuesToDisplay = index / getComponentCount();
		// The first input id is recorded only once, and only when widgetId is set.
		if (this.firstInputID == null && widgetId != null) {
			this.firstInputID = firstInputID;
		}
		String inputId = widgetId != null ? "id='" + firstInputID + "'" : "";

		inputId += getInputTitle(valuesToDisplay, lang);
		WidgetUtil.printInputComboBox(sb, firstInputID, widgetName, enumValues, enumLabels, getValue(valuesToDisplay, null), true,
				tabIndex + index, disabled, inputId, lang);

		return sb.toString();
	}

	@Override
	public int getComponentCount() {
		return 1;
	}

	@Override
	public int getAddComponentCount() {
		int parentValue = super.getAddComponentCount();
		// The two extra components count the edit and refresh buttons appended in getWidget.
		return printCategoryButtons() ? parentValue + 2 : parentValue;
	}

	public boolean getOverrideWidgetName() {
		return overrideWidgetName;
	}

	public void setOverrideWidgetName(boolean overrideWidgetName) {
		this.overrideWidgetName = overrideWidgetName;
	}

	public boolean isShowButtons() {
		return showButtons;
	}

	public void setShowButtons(boolean showButtons) {
		this.showButtons = showButtons;
	}

}
