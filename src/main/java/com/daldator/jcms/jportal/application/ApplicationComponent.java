package com.daldator.jcms.jportal.application;

import com.daldator.jcms.Channel;
import com.daldator.jcms.portlet.Portlet;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * Represent an application component that can be added to the application palette in JPortal.
 */
public class ApplicationComponent {

    /**
     * The class of the java application component
     */
    private Class<? extends Portlet> portletClass;

    /**
     * Creates a new Application instance.
     *
     * @param portletClass class of the application
     */
    public ApplicationComponent(Class portletClass) {
        // The raw Class parameter is passed through unchecked; the caller must supply a Portlet
        // subclass.
        setPortletClass(portletClass);
    }

    /**
     * Returns the java class of the application component
     *
     * @return the java class
     */
    public Class<? extends Portlet> getPortletClass() {
        return portletClass;
    }

    /**
     * Sets the java class of the application component
     *
     * @param portletClass
     */
    public void setPortletClass(Class<? extends Portlet> portletClass) {
        this.portletClass = portletClass;
    }

    /**
     * Gets the application label
     * 
     * @param language
     * @return The label of the application component
     */
    public String getLabel(String language) {
        // Every occurrence of "Portlet" is removed before trimming, even inside a word, so a type
        // label "Portlet Query" becomes "Query".
        return StringUtils.trim(StringUtils.replace(Channel.getChannel().getTypeEntry(getPortletClass()).getLabel(language), "Portlet", ""));
    }

    /**
     * Return a new comparator that can be used to sort application component by their label.
     *
     * @param language
     * @return a Comparator
     */
    public static Comparator<ApplicationComponent> LabelComparator(String language) {
        // The label is recomputed on each comparison. In a TreeSet, two components with the same
        // label in this language count as one element.
        return Comparator.comparing(applicationComponent -> applicationComponent.getLabel(language));
    }

}
