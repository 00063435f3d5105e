package com.daldator.jcms.jportal.component;

import com.daldator.jcms.Channel;
import com.daldator.jcms.portlet.Portlet;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Represents a jportal component that can be added to the application palette in JPortal.
 */
public class JPortalComponent {

    /**
     * The class of the java application component.
     */
    private Class<? extends Portlet> portletClass;

    /**
     * The type of the component.
     */
    private JPortalComponentType type;

    /**
     * The source of the componenent's icon.
     */
    private String iconSrc;

    /**
     * The component's index in the pallete.
     */
    private int index;

    /**
     * Returns the java class of this type.
     *
     * @return the java class
     */
    public Class<? extends Portlet> getPortletClass() {
        return portletClass;
    }

    /**
     * Sets the java class of this type.
     *
     * @param portletClass
     */
    public void setPortletClass(Class<? extends Portlet> portletClass) {
        this.portletClass = portletClass;
    }

    /**
     * Gets the component's type.
     */
    public JPortalComponentType getType() {
        return type;
    }

    /**
     * Sets the component's type.
     */
    public void setType(JPortalComponentType type) {
        // The type stays null until this setter is called.
        this.type = type;
    }

    /**
     * Gets the component's label.
     *
     * @param language
     * 
     * @return The component's label
     */
    public String getLabel(String language) {
        // Every occurrence of "Portlet" is removed before trimming, so "Portlet Query" becomes
        // "Query". The type entry for the class is looked up on each call.
        return StringUtils.trim(StringUtils.replace(Channel.getChannel().getTypeEntry(getPortletClass()).getLabel(language), "Portlet", ""));
    }

    /**
     * Gets the component's source of icon
     * 
     * @return The source of the component's icon
     */
    public String getIconSrc() {
        return iconSrc;
    }

    /**
     * Sets the component's source of icon
     * 
     * @param iconSrc to the icon
     */
    public void setIconSrc(String iconSrc) {
        this.iconSrc = iconSrc;
    }

    /**
     * Defaults to 0 until set. Nothing here keeps indexes unique or ordered across components.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
