/*
 * Read-only admin listing of installed plugins, offered as comma-separated plain text, XML or
 * JSON. The constructor grants access through either of two admin paths passed to the parent and
 * adds a text/plain variant, and the allow methods accept GET only. Each representation calls
 * getPlugins, which copies the plugin manager's collection into a TreeSet ordered by name, so all
 * three formats list plugins in the same order.
 */
package com.daldator.jcms.rest.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public class PluginsResource extends AbstractAdminRestResource {

  private static Logger logger = Logger.getLogger(PluginsResource.class);

  public PluginsResource(Context context, Request request, Response response) {
    super(context, request, response, Arrays.asList("admin", "admin/operation/plugin-mgr"));
    getVariants().add(new Variant(MediaType.TEXT_PLAIN));
  }

  @Override
  public boolean allowPost() {
    return false;
  }

  @Override
  public boolean allowDelete() {
    return false;
  }

  @Override
  public boolean allowGet() {
    return true;
  }

  @Override
  public boolean allowPut() {
    return false;
  }

  /**
   * The header has twelve fixed columns, then one "label <lang>" column per channel language in
   * channel order, so the languages en and fr give fourteen columns. Each plugin row has the same
   * column count. Rows are separated by "\n" with none after the last one, and with no plugins
   * only the header is returned.
   */
  @Override
  protected String getPlainTextRepresentation() {
    StringBuilder sb = new StringBuilder();
    Set<Plugin> plugins = getPlugins();
    Iterator<?> iter = plugins.iterator();
    
    sb.append("name").append(",");
    sb.append("version").append(",");
    sb.append("status").append(",");
    sb.append("initialized").append(",");
    sb.append("enabled").append(",");
    sb.append("active").append(",");
    sb.append("mainPlugin").append(",");
    sb.append("author").append(",");
    sb.append("license").append(",");
    sb.append("svnRevision").append(",");
    sb.append("jenkinsTag").append(",");
    sb.append("buildTime");
    for (String lang : channel.getLanguageListOrdered()) {
      sb.append(",").append("label " + lang);
    }
    if (iter.hasNext()) {
      sb.append("\n");
    }
    while (iter.hasNext()) {
      Plugin plugin = (Plugin) iter.next();
      sb.append(plugin.getName()).append(",");
      sb.append(plugin.getVersion()).append(",");
      sb.append(plugin.getStatus()).append(",");
      sb.append(plugin.isInitialized()).append(",");
      sb.append(plugin.isEnabled()).append(",");
      sb.append(plugin.isActive()).append(",");
      sb.append(plugin.isMainPlugin()).append(",");
      sb.append(plugin.getAuthor()).append(",");
      sb.append(plugin.getLicense()).append(",");
      sb.append(plugin.getSvnRevision()).append(",");
      sb.append(plugin.getJenkinsTag()).append(",");
      sb.append(plugin.getBuildTime());
      Map<String, String> labelData = plugin.getLabelMap();
      boolean noLabel = Util.isEmpty(labelData);
      for (String lang : channel.getLanguageListOrdered()) {
        // A plugin with no label map gets an empty cell for every language; a missing label for
        // one language also gives an empty cell.
        String labelStr = noLabel ? "" : labelData.get(lang);
        sb.append(",").append(Util.notEmpty(labelStr) ? labelStr : "");
      }
      if (iter.hasNext()) {
        sb.append("\n");
      }
    }

    return sb.toString();
  }

  @Override
  protected String getItemXmlRepresentation(Object object) {
    // Text attributes pass through XmlUtil.normalize while booleans are written directly. Each
    // entry of the label map becomes a label child element. With no plugins the result is
    // "<plugins></plugins>".
    Set<Plugin> plugins = getPlugins();
    String result = "";
    if (Util.notEmpty(plugins)) {
      for (Plugin plugin : plugins) {
        result += "<plugin" + " name='" + XmlUtil.normalize(plugin.getName()) + "'";
        result += " version='" + XmlUtil.normalize(plugin.getVersion()) + "'";
        result += " status='" + XmlUtil.normalize(plugin.getStatus()) + "'";
        result += " initialized='" + plugin.isInitialized() + "'";
        result += " enabled='" + plugin.isEnabled() + "'";
        result += " active='" + plugin.isActive() + "'";
        result += " mainPlugin='" + plugin.isMainPlugin() + "'";
        result += " author='" + XmlUtil.normalize(plugin.getAuthor()) + "'";
        result += " license='" + XmlUtil.normalize(plugin.getLicense()) + "'";
        result += " svnRevision='" + XmlUtil.normalize(plugin.getSvnRevision()) + "'";
        result += " jenkinsTag='" + XmlUtil.normalize(plugin.getJenkinsTag()) + "'";
        result += " buildTime='" + XmlUtil.normalize(plugin.getBuildTime()) + "'";
        result += " >";
        for (Map.Entry<String, String> label : plugin.getLabelMap().entrySet()) {
          result += "<label lang='" + XmlUtil.normalize(label.getKey()) + "'>" + XmlUtil.normalize(label.getValue()) + "</label>";
        }
        result += "</plugin>";
      }
    }
    return "<plugins>" + result + "</plugins>";
  }

  @Override
  protected String getJSONRepresentation() {
    // getPlugins never returns null, so the parent's JSON is used only after a serialization
    // error. The builder excludes all properties, then includes only the thirteen listed Plugin
    // properties.
    Set<Plugin> list = getPlugins();
    if (list != null) {
      try {
        ObjectMapperBuilder builder = new ObjectMapperBuilder(); 
        builder.excludeAllProperties().addIncludedProperties(Plugin.class, "name", "version", "status", "author", "license", "labelMap", "initialized", "enabled", "active", "mainPlugin", "svnRevision", "jenkinsTag", "buildTime");
        return builder.getMapper().writeValueAsString(list);
      } catch (JsonProcessingException e) {
        logger.warn("Cannot convert ressource to JSON data ", e);
        this.getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
      }
    }
    return super.getJSONRepresentation();
  }

  /**
   * When the manager reports no plugins, an immutable empty set is returned. The comparator puts
   * null entries last and compares names case-sensitively, so "Zeta" sorts before "alpha". Because
   * the TreeSet uses this comparator for equality, plugins with equal names keep only the first
   * one added.
   */
  private Set<Plugin> getPlugins() {
    Collection<Plugin> pc = PluginManager.getPluginManager().getPlugins();

    // Empty
    if (Util.isEmpty(pc)) {
      return Collections.emptySet();
    }

    // Sort by name
    Comparator<Plugin> comparator = new Comparator<Plugin>() {

      @Override
      public int compare(Plugin o1, Plugin o2) {
        if (o1 == null)
          return 1;
        if (o2 == null)
          return -1;
        return o1.getName().compareTo(o2.getName());
      }
    };

    Set<Plugin> set = new TreeSet<Plugin>(comparator);
    set.addAll(pc);

    return set;
  }

}
