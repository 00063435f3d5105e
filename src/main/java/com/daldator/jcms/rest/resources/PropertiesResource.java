/*
 * Serves the channel's configuration properties as a sorted list and merges posted properties into
 * it. On GET, getPropSet builds a TreeSet of PropertyPOJO ordered by the inner comparator, and the
 * set is rendered as XML or JSON. With a "prefix" URL attribute the set comes from that sub-tree;
 * without one it holds every channel property except language-prefixed keys. POST and PUT both go
 * through doUpdate, which turns form parameters into PropertyPOJOs and saves them in one
 * updateAndSaveProperties call. Updates are refused when a prefix is present, and DELETE is not
 * allowed.
 */
package com.daldator.jcms.rest.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.rest.RestException;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

/**
 * <h2>REST/Services Resource Class</h2>
 * 
 * Administration RESTFUL services on JCMS properties services
 *
 * All operations require the properties admin operation right
 * 
 */
public class PropertiesResource extends AbstractAdminRestResource {
	
    private static Logger logger = Logger.getLogger(PropertiesResource.class);
    
    /**
     * Comes from the "prefix" route attribute. Null or empty selects the whole configuration; any
     * other value limits reads to that sub-tree and makes doUpdate refuse writes.
     */
    private String prefix = null;
    
    public PropertiesResource(Context context, Request request, Response response) {
        super(context, request, response, Arrays.asList(new String[]{"admin/operation/properties"}));
        this.prefix = (String) request.getAttributes().get("prefix");
    }

    public boolean allowPost() {
        return true;
    }

    public boolean allowDelete() {
        return false;
    }

    public boolean allowGet() {
        return true;
    }

    public boolean allowPut() {
        return true;
    }
    
    /**
     * @param o
     * @return a String representing PropertiesPOJO
     */
    @Override
    protected String getItemXmlRepresentation(Object o) {
    	// The argument is ignored and the set is rebuilt from prefix on each call; an empty set
    	// still yields "<properties>\n</properties>".
    	Set<PropertyPOJO> set = getPropSet(prefix);
    	StringBuilder sb = new StringBuilder("<properties>\n");
    	if (Util.notEmpty(set)) {
    		for(PropertyPOJO prop: set) {
    			sb.append(prop.getXmlRepresentation());
    		}
    	} 
        sb.append("</properties>");
        return sb.toString();
    }

    /**
     * @return a String representing the PropertyPOJO set
     */
    @Override
    protected String getJSONRepresentation() {
        // getPropSet always returns a set, so the superclass fallback is reached only after a
        // Jackson failure has set status 500.
        Set<PropertyPOJO> set = getPropSet(prefix);
        if (set != null) {
	        try {
	            return new ObjectMapperBuilder().getMapper().writeValueAsString(set);
	        } catch (JsonProcessingException ex) {
	            logger.warn("Cannot convert ressource to JSON data ", ex);
	            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
	        }	
        }
        return super.getJSONRepresentation();
    }

    /**
     * Updates/Adds the given proprties to the current config <br/>
     * <br/>
     * The given properties in the request are not replacing the existing ones but merged within.
     */
    @Override
    protected void doPost(Representation representation) {
    	doUpdate(representation);
    }

    /**
     * Do the update 
     * @param representation
     */
    private void doUpdate(Representation representation) {
    	// The check runs before the body is read, so a prefixed POST or PUT saves nothing and
    	// answers 406.
    	if (Util.notEmpty (prefix)) {
    		logger.warn("Cannot receive properties update in a prefix request.");
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_ACCEPTABLE, "Cannot receive properties update in a prefix request.");
            return;
    	}
    	try {
    		LinkedHashMap<String, List<String>> formData = RestUtil.getFormParameters(representation, j2eeRequest);
    		// The comparator orders entries by property name, then by value.
    		Set<PropertyPOJO> set = new TreeSet<>(new PropertyPOJOComparator());
    		if (Util.notEmpty(formData)) {
    			set.addAll(formData.entrySet().stream().map(entry -> {
    				// Only the first value of a repeated form parameter is used. Unlike the
    				// constructor, setProperty keeps the value of a property that
    				// PropertiesEditorHandler reports as not displayable.
    				PropertyPOJO pojo = new PropertyPOJO();
    				pojo.setProperty(entry.getKey());
    				pojo.setValue((String) Util.getFirst(entry.getValue()));
    				return pojo;
    			}).collect(Collectors.toList()));
    		} 
            // Called even when the form is empty; updateProp then skips the save.
            updateProp(set);
    	} catch (RestException e) {
            logger.warn("Error on update properties", e);
            // The RestException's own status and message are passed to the client.
            getResponse().setStatus(e.getStatus(), e.getMessage());
    	}

    }

    /**
     * Updates/Adds the given proprties to the current config, same as POST.
     */
    @Override
    protected void doPut(Representation representation) {
    	doUpdate(representation);
    }
    
    private Set<PropertyPOJO> getPropSet(String prefix) {
    	Set<PropertyPOJO> set = new TreeSet<>(new PropertyPOJOComparator());
    	if (Util.notEmpty(prefix)) {
    		// A nested JProperties value is flattened with prefix + key as its new prefix. For
    		// example, prefix "mail.", key "smtp" and inner key "host" give "mail.smtp.host".
    		Map<String, Object> subProp = channel.getSubProperties(prefix);
    		if (Util.notEmpty(subProp)) {
	    		subProp.forEach( (key, value) -> {
	    			if (value instanceof JProperties) {
	    				JProperties props = (JProperties) value;
	    				addJProperties(prefix + key, props, set);
	    			} else {
	    				// A plain value keeps its bare key, without the prefix. The PropertyPOJO
	    				// constructor blanks the value when the property is not displayable.
	    				set.add(new PropertyPOJO(key, value == null? null: value.toString()));
	    			}
	    		});
    		}
    	} else {
    		// properties for all configuration, except language-prefixed ones
    		List<String> languageList = channel.getJcmsLanguageList();
	        JProperties properties = channel.getChannelProperties();
	        JProperties copyProperties = new JProperties();
	        properties.entrySet().forEach(entry -> {
	    		String key = entry.getKey();
	        	boolean match = false;
	        	// A key is skipped only if it starts with a language code followed by a dot. With
	        	// language "fr", "fr.title" is dropped but "front.title" is kept.
	        	for (String lang: languageList) {
	        		if(key.startsWith(lang + ".")){
	        			match = true;
	        			break;
	        		}
	        	}
	        	if(! match){
	        		copyProperties.put(key, entry.getValue());
	        	}
	        });
	        // A null prefix leaves the keys unchanged.
	        addJProperties(null, copyProperties, set);    		
    	}
    	return set;
    }
    
    private void addJProperties(String prefix, JProperties prop, Set<PropertyPOJO> set) {
		if (Util.notEmpty(prop)) {
			prop.forEach((key, value) -> {
				// An empty prefix is treated like null, so keys are not joined.
				if (Util.notEmpty(prefix)) {
					set.add(new PropertyPOJO(getKey(prefix, key), value == null? null: value.toString()));
				} else {
					set.add(new PropertyPOJO(key, value == null? null: value.toString()));
				}
			});
		}
    }
    
    /**
     * Adds a dot only when the prefix lacks one: ("a", "b") and ("a.", "b") both give "a.b".
     */
    private String getKey(String prefix, String key) {
    	StringBuilder sprop = new StringBuilder(prefix);
    	if (!prefix.endsWith(".")) {
    		sprop.append('.');
    	}
    	sprop.append(key);
    	return sprop.toString();
    }
    
    /**
     * Update the set of properties provide into JCMS context.
     * @param set
     */
    private void updateProp(Set<PropertyPOJO> set) {
    	// An empty or null set causes no write at all.
    	if (Util.notEmpty(set)) {
    		JProperties prop = new JProperties();
	    	for ( PropertyPOJO pojo: set) {
	    		// Reads the field directly rather than getValue(), so a posted value is saved even
	    		// for a property flagged sensitive. A null value is put as a null entry.
	    		String value = pojo.value;
	    		if ( value == null ) {
	    			prop.put(pojo.property, null);
	    		} 
	    		if (value instanceof String) {
	    			prop.put(pojo.property, value);
	    		} 
	    	}
	    	// All entries are merged into the configuration in one call; properties not in the set
	    	// are left alone.
	    	channel.updateAndSaveProperties(prop);
    	}
    }
    
    /**
     * Null PropertyPOJOs sort after non-null ones, and a null property name sorts after any
     * non-null name. Values are compared only when the names are equal.
     */
    public class PropertyPOJOComparator implements Comparator<PropertyPOJO> {

		@Override
		public int compare(PropertyPOJO o1, PropertyPOJO o2) {
	    	if (o1 == null) {
                return (o2 == null) ? 0 : 1;
            }
            if (o2 == null) {
                return -1;
            }
            String prop1 = o1.property;
            String prop2 = o2.property;
            if (prop1 != null) {
                int compare = prop1.compareTo(prop2);
                if (compare != 0) {
                    return compare;
                }
            } else if (prop2 != null) {
                return 1;
            }
            String value1 = o1.value;
            String value2 = o2.value;
            if (value1 != null) {
                int compare = value1.compareTo(value2);
                if (compare != 0) {
                    return compare;
                }
            } else if (value2 != null) {
                return 1;
            }
            return 1;
		}
    	
    }
}
