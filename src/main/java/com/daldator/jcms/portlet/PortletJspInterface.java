/*
 * Declares a JSP path accessor pair whose default checkJsp fails with an empty-field message when
 * the path is empty, or with a bad-format message naming the required pattern.
 */
package com.daldator.jcms.portlet;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.util.Util;

public interface PortletJspInterface {

	String getJsp();
	void setJsp(String jsp);
	
	default ControllerStatus checkJsp() {
		if (Util.isEmpty(getJsp())) {
			ControllerStatus cs = new ControllerStatus();
			cs.setProp("msg.edit.empty-field", Channel.getChannel().getTypeFieldLabel(getClass(), "jsp"), null);
			return cs;
		}
		String pattern = Channel.getChannel().getProperty("channel.security.portlet-jsp.authorized-jsp");
		// String.matches requires the whole path to match the channel's configured regex.
		if (!getJsp().matches(pattern)) {
			ControllerStatus cs = new ControllerStatus();
			cs.setProp("msg.edit.bad-field-format", Channel.getChannel().getTypeFieldLabel(getClass(), "jsp"), pattern);
			return cs;
		}
		return ControllerStatus.OK;
	}
}
