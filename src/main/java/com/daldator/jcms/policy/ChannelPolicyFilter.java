package com.daldator.jcms.policy;

import com.daldator.jcms.Data;
import com.daldator.jcms.Workflow;

import java.util.Map;

import org.jdom.Element;

/**
 * Policy filter interface to manage default parameters of the Channel and
 * check some fields/information of the current/new channel.
 */
public interface ChannelPolicyFilter extends PolicyFilter {
    /**
     * The meta-template hooks fill the supplied metaData map in place and return nothing, so
     * entries must follow the layout given in their doc: NAME, DESC, STATUS, SET, METAJSP and
     * LOGICALJSP for JSPs, or NAME, DESC and CLASS for Java classes. Otherwise the channel
     * configuration display cannot read them. getData receives a portlet id as a string, and
     * isCompatibleWorkflow receives a class rather than a channel instance.
     */
    public static final String REVISION = "$Revision: 40030 $";

    /**
     * Method called before display of Channel configuration. It will add jsp
     * files to meta templates meta data map.
     * @param      metaData The map of all information displayed in
     *             conf.channel.meta-jsp. Existing TYPE is Map<String,
     *             Map<String, Object>::String>>>, Each map inside must have
     *             the following entries<br>
     *             <ul>
     *             <li>NAME String - Jsp name</li>
     *             <li>DESC String - Short description</li>
     *             <li>STATUS String - Status of jsp availability</li>
     *             <li>SET Boolean - if meta jsp should be set when submitted.
     *             </li>
     *             <li>METAJSP META_TEMPLATE - meta jsp if exists</li>
     *             <li>LOGICALJSP LOGICAL_TEMPLATE - logical jsp if exists</li>
     *             </ul>
     * @param folder A folder under which all jsp available should be searched.
     *        (jcmsroot/jsp/<folder>/*.jsp)
     * @param isWebSite if website
     */
    public void checkJSPMetaTemplates(Map metaData, String folder, Element channelConfig, boolean isWebSite);

    /**
     * Method called before display of Channel configuration. It will add jsp
     * files to meta templates meta data map.
     * @param      metaData The map of all information displayed in
     *             conf.channel.meta-java. Existing TYPE is Map<String,
     *             List<Map<String, Object>::String>>> Each map inside must
     *             have the following entries<br>
     *             <ul>
     *             <li>NAME String - Class name</li>
     *             <li>DESC String - Short description</li>
     *             <li>CLASS Class - Class to display/edit</li>
     *             </ul>
     * @param regex A regex under which all classes available should be filtered
     * @param isWebSite if website
     */
    public void checkJAVAMetaTemplates(Map metaData, String regex, Element channelConfig, boolean isWebSite);

    /**
     * Returns the default data set when a channel document is create from a new site.
     * <br/>
     * The default data is meant to be used by the end-user as the first content of the new site.   
     * @param param  A string parameter
     *         (a portlet id)
     */
    public Data getData(String param);

    /**
     * Checks if a workflow can be used in a channel (Page Manager).
     * @param   ws   A workflow to check
     * @param   ca   A channel wrapper
     */
    public boolean isCompatibleWorkflow(Workflow ws, Class ca);


}
