/*
 * Edits a date held as a millisecond timestamp: the value is formatted with the channel's date or
 * date-time format for the user's language and shown in a text input, followed by a calendar icon
 * that opens a client-side chooser and the parent text field output. editorUI is set to 30 at
 * construction.
 */
package com.daldator.jcms.widget;

import com.daldator.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateWidget extends TextFieldWidget {

	public static final String REVISION = "$Revision: 27753 $";

	public DateWidget() {
		super();
		editorUI = 30;
	}

	@Override
	public String getWidgetEditor(int index, String lang, String firstInputID) {
		StringBuilder sb = new StringBuilder(1024);
		// Putting "showTime" anywhere in the CSS string switches to the date-time format.
		boolean showTime = this.css.indexOf("showTime") >= 0;
		boolean addCurrentTime = false; // In case we display only the current date on creation

		SimpleDateFormat df = showTime ? channel.getDateTimeFormat(userLang) : channel.getDateFormat(userLang);
		// With addCurrentTime false, the default is always empty.
		String value = getValue(index / getComponentCount(), itemCount == 1 && addCurrentTime ? "" + System.currentTimeMillis() : "");

		// format the stored timestamp as a date
		if (Util.isEmpty(value)) {
			value = "";
		} else {
			// A value that is not a number falls back to 0 and shows the date of timestamp 0.
			value = df.format(new Date(Util.toLong(value, 0L)));
		}

		sb.append(WidgetManager.getInstance().getInputText("text", widgetName, value, "formTextfield", disabled, firstInputID, size, -1, tabIndex + index, getCustomAttributes(), lang));

		String alt = getMessage("ui.com.alt.calendar");

		sb.append("&nbsp;").append(WidgetManager.getInstance().getIcon("images/daldator/icons/calendar.gif", alt, null, "action", "cursor: pointer;", "return JCMS.form.Widget.openDateChooser(this);", null));
		sb.append(super.getWidgetEditor(index, lang, null));

		return sb.toString();
	}
}
