package com.daldator.jcms.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.daldator.jcms.Data;
import com.daldator.jcms.WFState;
import com.daldator.jcms.json.configurations.JsonConfiguration;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Builder class used to create an <code>ObjectMapper</code> for serializing/deserializing JCMS data object.
 */
public class ObjectMapperBuilder {

  /**
   * Logger
   */
  private static Logger logger = Logger.getLogger(ObjectMapperBuilder.class);
  
  /**
   * Passed unchanged to CustomJsonSerializer, which receives the same limit for the Data, WFState
   * and Plugin types.
   */
  private int maxDepth = 1;
  private DateFormat customDateFormatter = null;
  private boolean ignoreDefaultDataConfiguration = false;
  private boolean excludeAllProperties = false;
  /**
   * Keyed by class. Repeated calls to addIncludedProperties or addExcludedProperties merge into
   * the same set rather than replacing it.
   */
  private Map<Class, Set<String>> excludedPropertyMap = new HashMap<Class, Set<String>>();
  private Map<Class, Set<String>> includedPropertyMap = new HashMap<Class, Set<String>>();
  private Map<Class, JsonConfiguration> jsonConfigurationMap = new HashMap<Class, JsonConfiguration>();
  
  
  public ObjectMapperBuilder() {
  	// Entries are copied into this builder's own map, so later put calls here leave the manager's
  	// default map untouched.
  	jsonConfigurationMap.putAll(JsonManager.getInstance().getDefaultJsonConfigurationMap());
  }
  
  /**
   * Indicate that no property of any data class has to be seralized.
   */
  public ObjectMapperBuilder excludeAllProperties() {
  	this.excludeAllProperties = true;
  	return this;
  }
  
  
  /**
   * Defines the max depth of data object relations that will be serialized.
   * The default depth is 1.
   *
   * @param maxDepth the max serialization depth.
   */
  public ObjectMapperBuilder setJcmsDataSerializerMaxDepth(int maxDepth){
    this.maxDepth = maxDepth;
    return this;
  }

  /**
   * Defines a custom date formatter, used by the returned ObjectMapper instead of the default one.
   *
   * @param customDateFormatter the date format to use
   */
  public ObjectMapperBuilder setDateFormat(DateFormat customDateFormatter){
    this.customDateFormatter = customDateFormatter;
    return this;
  }

  
  /**
   * Defines a custom date formatter, accepted date format are taken from the input String array.
   */
  public ObjectMapperBuilder setDateFormat(String ... formats){
    // Replaces any formatter set earlier. Whichever setDateFormat call runs last wins.
    this.customDateFormatter = new JsonDateFormat(formats);
    return this;
  }

  /**
   * Indicate that the <code>ObjectMapper</code> must be build without any columns to include or to exclude.
   * In other words, if enabled, the JSON output will be the same as the default.
   * 
   * @see {@link ObjectMapperBuilder#replaceDefaultJsonConfiguration(Class, JsonConfiguration)} if you want to create
   * and user a custom <code>JsonConfiguration</code>
   */
	public ObjectMapperBuilder ignoreDefaultDataConfiguration() {
	  // When set, getMapper registers no filters, mixins or introspector. That also voids
	  // excludeAllProperties and every added or replaced configuration.
	  this.ignoreDefaultDataConfiguration = true;
	  return this;
	}

	/**
	 * Add (replace if already present) the given <code>configuration</code> for the data type indiacted by
	 * <code>clazz</code>.
	 * 
	 * @param clazz a data class
	 * @param configuration a <code>JsonConfiguration</code> instance that will replace the default one associated
	 * to the given data class
	 */
  public ObjectMapperBuilder replaceDefaultJsonConfiguration(Class clazz, JsonConfiguration configuration) {
  	if (clazz == null || configuration == null) {
  		throw new IllegalArgumentException("Invalid null parameter");
  	}
  	// Replaces the whole configuration, including its exclusions and mixin. Properties added
  	// through addIncludedProperties or addExcludedProperties still apply on top.
  	this.jsonConfigurationMap.put(clazz, configuration);
    return this;
  }
	
  /**
   * Add a set of properties to the list of properties that has to be included in the the added data classes
   * JSON representation.
   * 
   * <p>This method can be used to add a property (or a set of properties) to the properties 
   * previously added by {@link ObjectMapperBuilder#addIncludedProperties(Class, String...)}.</p>
   */
  public ObjectMapperBuilder addIncludedProperties(Class clazz, String ... propertyName) {
  	if (clazz == null) {
  		throw new IllegalArgumentException("Invalid null parameter");
  	}
  	
  	// A null varargs array is a no-op. In that case the class is not registered in
  	// jsonConfigurationMap either.
  	if (propertyName != null) {
	    Set<String> propertySet = this.includedPropertyMap.get(clazz);
	    if (propertySet == null) {
	    	propertySet = new HashSet<>();
	    }
	    // Duplicate names collapse, and the set keeps growing across calls.
	    propertySet.addAll(Stream.of(propertyName).collect(Collectors.toSet()));
	    this.includedPropertyMap.put(clazz, propertySet);
	    
	    // A class with no configuration gets an empty one, so getMapper still builds a filter for
	    // it. An existing configuration is kept.
	    if (!this.jsonConfigurationMap.containsKey(clazz)) {
	    	this.jsonConfigurationMap.put(clazz, new DummyJsonConfiguration());
	    }
  	}
  	
    return this;
  }
  
  /**
   * Add a set of properties to the list of properties that has to be excluded in the the added data classes
   * JSON representation.
   * 
   * <p>This method should be used to adapt a <code>JsonConfiguration</code> defines as default for a given
   * data class.</p>
   * 
   * @return the current <code>ObjectMapperBuilder</code> instance
   */
  public ObjectMapperBuilder addExcludedProperties(Class clazz, String ... propertyName) {
  	if (clazz == null) {
  		throw new IllegalArgumentException("Invalid null parameter");
  	}
  	
  	if (propertyName != null) {
	    Set<String> propertySet = this.excludedPropertyMap.get(clazz);
	    if (propertySet == null) {
	    	propertySet = new HashSet<>();
	    }
	    propertySet.addAll(Stream.of(propertyName).collect(Collectors.toSet()));
	    this.excludedPropertyMap.put(clazz, propertySet);
	    
	    // Same registration as in addIncludedProperties, so exclusions on an unconfigured class
	    // still take effect.
	    if (!this.jsonConfigurationMap.containsKey(clazz)) {
	    	this.jsonConfigurationMap.put(clazz, new DummyJsonConfiguration());
	    }
  	}
  	
    return this;
  }
  
  /**
   * Returns an <code>ObjectMapper</code> that can be used to serialize and deserialize (<i>objectMapper.readValue(data, clazz)</i>)
   * JCMS data object.
   */
  public ObjectMapper getMapper() {

    // Each call builds a new mapper. Later changes to this builder do not reach mappers already
    // returned.
    ObjectMapper objectMapper = new ObjectMapper();
    
    DateFormat dateFormat = getDateFormat();
    
    // Unknown JSON properties are ignored on read, enums are read by toString, transient fields
    // are skipped and null values are omitted.
    objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    objectMapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
    objectMapper.configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true);
    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    
    // A custom formatter overrides the GMT default.
    if (customDateFormatter != null) {
    	objectMapper.setDateFormat(customDateFormatter);
    } else {
    	objectMapper.setDateFormat(dateFormat);
    }
    
    if (!ignoreDefaultDataConfiguration) {
    	SimpleFilterProvider filterProvider = new SimpleFilterProvider();
    	List<Class> filteredClassList = new ArrayList<>();
    	
	    for (Map.Entry<Class, JsonConfiguration> entry : jsonConfigurationMap.entrySet()) {
	    	boolean isFiltered = false;
	    	Class clazz = entry.getKey();
	    	
	    	// Hidden set = configuration exclusions + added exclusions − added inclusions. For
	    	// example, with "a" excluded by the configuration, "b" added as excluded and "a" added
	    	// as included, only "b" is hidden. Inclusions are removed last, so they win.
	    	if (!excludeAllProperties) {
	    		// Copied so the configuration's own set is never modified.
	    		Set<String> propertySet = new HashSet<String>(entry.getValue().getAttributesExclusionSet());
		    	
		    	Set<String> excludedPropertySet = this.excludedPropertyMap.get(clazz);
		    	if (Util.notEmpty(excludedPropertySet)) {
		    		propertySet.addAll(excludedPropertySet);
		    	}
		    	
		    	Set<String> includedPropertySet = this.includedPropertyMap.get(clazz);
		    	if (Util.notEmpty(includedPropertySet)) {
		    		propertySet.removeAll(includedPropertySet);
		    	}
		    	isFiltered = true;
		    	// Filter ids derive from the simple class name. Two classes sharing a simple name
		    	// would share one id.
		    	filterProvider.addFilter(clazz.getSimpleName() + "Filter", new SimpleBeanPropertyFilter.SerializeExceptFilter(propertySet));
	    	} else {
	    		// In exclude-all mode, only classes with included properties get a filter, and
	    		// that filter keeps just those properties.
	    		Set<String> includedPropertySet = this.includedPropertyMap.get(clazz);
	    		if (Util.notEmpty(includedPropertySet)) {
	    			isFiltered = true;
	    			filterProvider.addFilter(clazz.getSimpleName() + "Filter", SimpleBeanPropertyFilter.filterOutAllExcept(includedPropertySet));
	    		}
	    	}
	    	if (isFiltered) {
	    		filteredClassList.add(clazz);
	    	}
	    	
	    	// The mixin is added whether or not the class was filtered.
	    	objectMapper.addMixIn(clazz, entry.getValue().getMixin());
	    }
	    
	    // The introspector is inserted ahead of the existing ones for both serialization and
	    // deserialization, and only when at least one class is filtered.
	    if (Util.notEmpty(filteredClassList)) {
		    CustomAnnotationIntrospector ai = new CustomAnnotationIntrospector(filteredClassList);
		    objectMapper.setConfig(objectMapper.getDeserializationConfig().withInsertedAnnotationIntrospector(ai));
		    objectMapper.setConfig(objectMapper.getSerializationConfig().withInsertedAnnotationIntrospector(ai));
	    }
	    
	    // Set even when no filter was added.
	    objectMapper.setFilterProvider(filterProvider);
    }

    
    // Custom bean serializer Module
    SimpleModule module = new SimpleModule("daldatorModule", new Version(1, 0, 0, null, null, null));
    // One serializer instance is shared by all three registered types.
    CustomJsonSerializer serializer = new CustomJsonSerializer(maxDepth);
    module.addSerializer(Data.class, serializer);
    module.addSerializer(WFState.class, serializer);
    module.addSerializer(Plugin.class, serializer);
    
    objectMapper.registerModule(module);

    // We register the new Java 8 dedicated module
    objectMapper.registerModule(new JavaTimeModule());
    
    return objectMapper;

  }
  
  /**
   * Returns a new instance of the default <code>DateFormat</code>.
   */
  protected static DateFormat getDateFormat() {
    // The 'Z' is a literal, so the GMT zone below is what keeps it accurate. For example, epoch 0
    // is written as 1970-01-01T00:00:00Z. A new instance is built on each call because
    // SimpleDateFormat is not thread-safe.
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return dateFormat;
  }
  
  /**
   * Placeholder for classes known only through added properties. It has no default exclusions and
   * no mixin.
   */
  private class DummyJsonConfiguration extends JsonConfiguration {

		@Override
		public Set<String> getAttributesExclusionSet() {
			return Collections.emptySet();
		}

		@Override
		public Class getMixin() {
			// no mixin
			return null;
		}
  	
  }
}
