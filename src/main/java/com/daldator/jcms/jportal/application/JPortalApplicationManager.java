package com.daldator.jcms.jportal.application;

import com.daldator.jcms.Channel;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.jportal.AbstractJPortal;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.util.Util;

import generated.AbstractCollection;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Manage applications available for the page edition palette in JPortal
 */
public class JPortalApplicationManager implements DBConstants {

    /**
     * The logger
     */
    private static final Logger LOG = Logger.getLogger(JPortalApplicationManager.class);

    /**
     * The channel
     */
    private static final Channel channel = Channel.getChannel();

    /**
     * Unique instance of JPortalApplicationManager
     */
    private static final JPortalApplicationManager SINGLETON = new JPortalApplicationManager();

    /**
     * A set containing the applications that can be placed on a JPortal
     */
    private Set<ApplicationComponent> applications;

    /**
     * The language used to sort the cached applications
     */
    private String applicationsLanguage;

    /**
     * The black list contains all the application that should be excluded to the set of applications available in the
     * page palette.
     */
    private Set<Class<? extends Portlet>> blacklistedPortletClassSet = new HashSet<>();

    /**
     * Initialize the instance.
     */
    private JPortalApplicationManager() {
        // The blacklist is read once, when the class is loaded. The static channel field is
        // declared before SINGLETON, so it is already set when this constructor runs.
        init();
    }

    /**
     * Returns the single instance of JPortalApplicationManager.
     *
     * @return The single instance of JPortalApplicationManager
     */
    public static JPortalApplicationManager getInstance() {
        return SINGLETON;
    }

    /**
     * Initialize the instance
     */
    public void init() {
        // Calling this again adds entries to the blacklist but never removes earlier ones.
        initBlackList();
    }

    /**
     * Initialize the blacklistedPortletClassSet from the jcms.prop
     * "jportal.portlet-type.blacklist".
     */
    private void initBlackList() {
        // The property holds class names separated by spaces. Empty pieces are skipped, and names
        // that cannot be loaded are logged at info level and ignored.
        for (String className : Util.split(Channel.getChannel().getProperty("jportal.portlet-type.blacklist"), " ")) {
            if (!Util.isEmpty(className)) {
                try {
                    Class portletClass = Channel.getChannel().getClass(className);
                    blacklistedPortletClassSet.add(portletClass);
                } catch (ClassNotFoundException e) {
                    LOG.info("Cannot instanciate class " + className + " for jportal blacklist.");
                }
            }
        }
    }

    /**
     * Returns a set of application components that can be placed on a JPortal
     * (excludes abstract classes, collections, JPortals and blacklisted classes)
     *
     * @return a set of {@link ApplicationComponent} instances
     */
    public synchronized Set<ApplicationComponent> getApplicationComponents(String language) {
        // The set built by the last call is reused only when the same language is passed again,
        // so its order and label deduplication follow the caller's language.
        if (applications != null && Objects.equals(language, applicationsLanguage)) {
            return applications;
        }
        List subTypeList = channel.getSubTypeList(PortalElement.class);
        // Classes whose labels match in this language collapse to one entry; the first one added
        // is kept.
        applications = new TreeSet<>(ApplicationComponent.LabelComparator(language));
        // The channel returns a raw list of PortalElement subtypes, so the cast is unchecked.
        for (Class portletClass : (List<Class>) subTypeList) {
            if (excludePortlet(portletClass)) {
                continue;
            }
            ApplicationComponent component = new ApplicationComponent(portletClass);
            applications.add(component);
        }
        applicationsLanguage = language;
        return applications;
    }

    /**
     * Check if the given PortletType should be excluded
     *
     * @param portletClass
     * @return true if portlet should be excluded
     */
    public boolean excludePortlet(Class<? extends PortalElement> portletClass) {
        // Abstract types, collections and JPortals are subtypes of PortalElement but cannot be
        // placed as applications, so they are filtered out along with the configured blacklist.
        return isPortletClassInBlackList(portletClass)
                || Modifier.isAbstract(portletClass.getModifiers())
                || AbstractCollection.class.isAssignableFrom(portletClass)
                || AbstractJPortal.class.isAssignableFrom(portletClass);
    }

    /**
     * Check if the portletClass is in black list
     *
     * @param portletClass
     * @return true if the portlet is excluded
     */
    private boolean isPortletClassInBlackList(Class portletClass) {
        return blacklistedPortletClassSet.contains(portletClass);
    }
}
