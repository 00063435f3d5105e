/*
 * Edits a duration stored as a count of resolution units, shown as a number plus a unit combo box.
 * The stored value times the resolution gives milliseconds, which are expressed in the largest
 * listed unit that divides them exactly. A hidden field keeps the stored count, while the number
 * and unit inputs both call a client-side update script that is passed the resolution. Only
 * editorUI 29 produces output; other codes render an empty string. In front office, accessible
 * titles are added to both visible inputs when the widget has a label.
 */
package com.daldator.jcms.widget;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.util.DaldatorConstants;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * This widgets manages durations
 */
public class DurationWidget extends AbstractWidget implements DaldatorConstants {

	public static final String REVISION = "$Revision: 27753 $";

	/**
	 * Milliseconds per stored unit; the default 1000 means stored values are seconds.
	 */
	protected long resolution = 1000L;

	/**
	 * Displays the duration field and its unit combo box for one value.
	 * 
	 * @param lang properties lang code, for input name (or "")
	 */
	public String getWidgetEditor(int index, String lang, String firstInputID) {

		StringBuffer sb = new StringBuffer(1024);
		int valuesToDisplay = index / getComponentCount();

		switch (editorUI) {
		case 29: {
			String value = getValue(valuesToDisplay, "0");
			long lDuration = Util.toLong(value, 0L);
			// Example: with resolution 1000, a stored 7200 becomes 7200000 ms.
			long lDisplayedValue = lDuration * resolution;
			long unit = 1L;

			// Determine the relevant unit
			if (lDisplayedValue > 0) {

				// Factors run from the largest unit down, so the first exact divisor is the
				// largest unit; 1 divides every value, so the loop always picks a unit. 7200000 ms
				// stops at 3600000, giving 2 hours; 90000 ms skips minutes because 90000 % 60000
				// is 30000, and gives 90 seconds.
				long[] factors = { 31536000000L, 2678400000L, 604800000L, 86400000L, 3600000L, 60000L, 1000L, 1L };

				for (int i = 0; i < factors.length; i++) {
					if (lDisplayedValue % factors[i] == 0) {
						lDisplayedValue = lDisplayedValue / factors[i];
						unit = factors[i];
						break;
					}
				}

			} else {
				// Zero, negative or unparsable values (toLong falls back to 0) preselect the
				// resolution as unit and leave both fields blank.
				unit = resolution;
			}

			// Init duration unit list
			List enumValues = new ArrayList();
			List enumLabels = new ArrayList();
			// Only units no finer than the resolution are offered: resolution 60000 lists minute
			// to year, and milliseconds appear only when the resolution is exactly 1.
			if (resolution == 1L) {
				enumValues.add("1");
				enumLabels.add(JcmsUtil.glp(userLang, "ui.com.lbl.millis"));
			}
			if (1000L >= resolution) {
				enumValues.add("1000");
				enumLabels.add(JcmsUtil.glp(userLang, "ui.com.lbl.sec"));
			}
			if (60000L >= resolution) {
				enumValues.add("60000");
				enumLabels.add(JcmsUtil.glp(userLang, "ui.com.lbl.min"));
			}
			if (3600000L >= resolution) {
				enumValues.add("3600000");
				enumLabels.add(JcmsUtil.glp(userLang, "ui.com.lbl.hour"));
			}
			if (86400000L >= resolution) {
				enumValues.add("86400000");
				enumLabels.add(JcmsUtil.glp(userLang, "ui.com.lbl.day"));
			}
			if (604800000L >= resolution) {
				enumValues.add("604800000");
				enumLabels.add(JcmsUtil.glp(userLang, "ui.com.lbl.week"));
			}
			if (2678400000L >= resolution) {
				enumValues.add("2678400000");
				enumLabels.add(JcmsUtil.glp(userLang, "ui.com.lbl.month"));
			}
			if (31536000000L >= resolution) {
				enumValues.add("31536000000");
				enumLabels.add(JcmsUtil.glp(userLang, "ui.com.lbl.year"));
			}

			String fieldName = widgetName + "_user";
			String unitName = widgetName + "_unit";
			// The same call runs on every keystroke in the number field and every change of unit.
			String javascriptCallResolution = "JCMS.form.Widget.updateDuration(this," + resolution + ");";
			String updateDurationScript = "onkeyup=\"" + javascriptCallResolution + "\"";
			String updateDurationUnitScript = "onchange=\"" + javascriptCallResolution + "\"";

			// The hidden field carries the stored count under the widget's own name, left blank
			// for zero or less.
			WidgetUtil.printHiddenField(sb, widgetName, lDuration > 0 ? lDuration + "" : "");
			String additionnalAttributes = getCustomAttributes() + " " + updateDurationScript + " " + getFieldInputTitle(valuesToDisplay, lang);
			sb.append(WidgetManager.getInstance().getInputText("text", fieldName, lDuration > 0 ? lDisplayedValue + "" : "", "formTextfield", disabled, firstInputID, 2, -1, tabIndex,
					additionnalAttributes, lang));
			sb.append("&nbsp;");

			additionnalAttributes = getCustomAttributes() + " " + updateDurationUnitScript + " " + getUnitInputTitle(valuesToDisplay, lang);
			WidgetUtil.printInputComboBox(sb, null, unitName, enumValues, enumLabels, unit + "", false, tabIndex + index + 1, disabled, additionnalAttributes, lang);

			break;
		}

		}

		return sb.toString();
	}
	
    /**
     * Builds a title attribute for the number input, or an empty string outside front office or
     * when the widget has no label.
     */
    private String getFieldInputTitle(int index, String lang) {
        String inputTitle = "";
        String indexStr = (index + 1) + "";
        if(Util.notEmpty(label)) { 
        	boolean isFo = false;
            JcmsContext jcmsContext = channel.getCurrentJcmsContext();
            if(Util.notEmpty(jcmsContext)) {
		isFo = jcmsContext.isInFrontOffice();  
            }
            if (isFo) {
                String inputTitleMsg="";
                // The message key depends on whether there is one item and whether a language is
                // given; the occurrence number is one-based, so index 0 shows 1.
                if (itemCount==1){
                	if (Util.isEmpty(lang)){
						inputTitleMsg = context.glp("ui.accessibility.editform.durationfieldinputtitle.simple", label);
                	}else{
						inputTitleMsg = context.glp("ui.accessibility.editform.durationfieldinputtitle.withlang", label, context.glp("lang." + lang));
                	}
                }else{
                	if (Util.isEmpty(lang)){
						inputTitleMsg = context.glp("ui.accessibility.editform.durationfieldinputtitle.withoccurence", label, indexStr);
                	}else{
						inputTitleMsg = context.glp("ui.accessibility.editform.durationfieldinputtitle.withlangandoccurence", label , indexStr , context.glp("lang." + lang));
                	}
                }
                // The message is escaped because it sits inside a single-quoted attribute.
                inputTitle = "title='"+Util.escapeJavaScriptQuote(inputTitleMsg)+"' ";
	    }
	}
	return inputTitle;
	}
    
    /**
     * Same rules as getFieldInputTitle, with the unit message keys.
     */
    private String getUnitInputTitle(int index, String lang) {
        String inputTitle = "";
        String indexStr = (index + 1) + "";
        if(Util.notEmpty(label)) { 
        	boolean isFo = false;
            JcmsContext jcmsContext = channel.getCurrentJcmsContext();
            if(Util.notEmpty(jcmsContext)) {
		isFo = jcmsContext.isInFrontOffice();  
            }
            if (isFo) {
                String inputTitleMsg="";
                if (itemCount==1){
                	if (Util.isEmpty(lang)){
						inputTitleMsg = context.glp("ui.accessibility.editform.durationunitinputtitle.simple", label);
                	}else{
						inputTitleMsg = context.glp("ui.accessibility.editform.durationunitinputtitle.withlang", label, context.glp("lang." + lang));
                	}
                }else{
                	if (Util.isEmpty(lang)){
						inputTitleMsg = context.glp("ui.accessibility.editform.durationunitinputtitle.withoccurence", label, indexStr);
                	}else{
						inputTitleMsg = context.glp("ui.accessibility.editform.durationunitinputtitle.withlangandoccurence", label , indexStr , context.glp("lang." + lang));
                	}
                }
                inputTitle = "title='"+Util.escapeJavaScriptQuote(inputTitleMsg)+"' ";
	    }
	}
	return inputTitle;
	}
    
	@Override
	public int getComponentCount() {
		// Each value uses three components: the hidden field, the number input and the unit combo
		// box.
		return 3;
	}

	public long getResolution() {
		return resolution;
	}

	/**
	 * @param resolution resolution in ms; ignored unless positive
	 */
	public void setResolution(long resolution) {
		// Zero or negative values are ignored and the previous resolution stays in force.
		if (resolution > 0) {
			this.resolution = resolution;
		}
	}

}
