/*
 * Copies localized field values from the channel's language properties into stored data, and lists
 * which fields of a data class can be localized. Creating the singleton reads the enable and force
 * flags, registers for property changes, then runs localize once. localize gathers the keys under
 * "<language>.data.", groups them by data id into L10nElement objects, and writes each value for
 * every channel language, through Publication field access or through reflective multilingual
 * getters and setters. Data that changed is saved silently, and force is then saved as false so
 * later runs only fill empty values. getFieldList works apart from this flow, with a per-class
 * cache.
 */
package com.daldator.jcms.l10n;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Publication;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.ReflectUtil;
import com.daldator.util.Util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class which manager the localization process (aka <code>&lt;data.../&gt;</code> tags).<br>
 * <br>
 * On creation of the singleton, this class will perform the following operations:
 * <ul>
 *   <li>Get all the data keys from main language file (format <code>data.&lt;publicationId&gt;.&lt;fieldName&gt;</code>).</li>
 *   <li>Localize all data from theses keys.</li>
 *   <li>Disable the forced feature to avoid to always override the database values.</li>
 * </ul>
 */
public class DataLocalizationManager implements JPropertiesListener {
  
  public static final String REVISION = "$Revision: 132484 $";
  
  public static final String DATA_LOCALIZATION_ENABLE_PROP = "data-localization.enable";

  public static final String DATA_LOCALIZATION_FORCE_PROP = "data-localization.force";
  public static final String PROP_PREFIX               = "data.";

  private static Logger logger = Logger.getLogger(DataLocalizationManager.class);

  /**
   * Static fields initialize in textual order, so the constructor, and therefore localize, runs
   * while the class is first loaded; logger is declared above so it is ready, but classFieldCache
   * is still null at that point, so nothing reached from init may call getFieldList.
   */
  private final static DataLocalizationManager SINGLETON = new DataLocalizationManager();
  /**
   * Maps each data class to the field names found by getFieldList; the cached list itself is
   * handed to callers, and a class with no localizable fields caches an empty list.
   */
  private static Map<Class<? extends Data>, List<String>> classFieldCache = Collections.synchronizedMap(new HashMap<Class<? extends Data>, List<String>>());

  /**
   * A simple class to store information about data to localize
   */
  @SuppressWarnings("unused")
  private class L10nElement {
    /**
     * The key text between the "<language>.data." prefix and the last dot; it may itself contain
     * dots.
     */
    private String localizeId;
    /**
     * Whatever channel.getData returned for localizeId, possibly null; doLocalization skips null
     * entries.
     */
    private Data data;
    /**
     * Field names requested for this id; a set, so a field named twice is handled once.
     */
    private Set<String> fieldName = new HashSet<>();

    public L10nElement(String id, Data data) {
      super();
      this.localizeId = id;
      this.data = data;
    }

    public String getLocalizeId() {
      return localizeId;
    }

    public Data getData() {
      return data;
    }

    public Set<String> getFieldName() {
      return fieldName;
    }

  }

  public static DataLocalizationManager getInstance() {
    return SINGLETON;
  }

  private Channel channel;
  
  /**
   * Whether the data localization mechanism is enable
   */
  private boolean isEnabled;
  /**
   * Whether we are forcing to write localizations, even if there is a database value for a specific field/language tuple
   */
  private boolean isForced;


  private DataLocalizationManager() {
    // Runs the whole localization pass synchronously during construction.
    init();
  }

  private void init() {
    channel = Channel.getChannel();
    // The flags must be read before localize, which checks isEnabled and isForced.
    initProperties();
    channel.addPropertiesListener(this);
    localize();
  }
  
  private void initProperties() {
    // Both flags default to true when the property is absent.
    isEnabled = channel.getBooleanProperty(DATA_LOCALIZATION_ENABLE_PROP, true);
    isForced = channel.getBooleanProperty(DATA_LOCALIZATION_FORCE_PROP, true);
  }

  @Override
  public void propertiesChange(JProperties props) {
    // Re-reads both flags, so a changed force or enable value applies to the next localize call.
    initProperties();
  }

  /**
   * Returns early when disabled, when this node is not the main leader, or when no matching keys
   * exist; only a full run switches force off.
   */
  public void localize() {
    if (!isEnabled) {
      logger.info("Localization process is disabled.");
      return;
    }

    if(! channel.isMainLeader()) {
      logger.info("Data localization is disabled, as the current node is not the main leader");
      return;
    }

    logger.info("Localization process is starting.");
    // Keys come back in full form, for example "en.data.abc.title"; extractL10nElement strips the
    // prefix itself.
    LangProperties props = channel.getProperties(channel.getLanguage() + "." + PROP_PREFIX);
    if (props.isEmpty()) {
      logger.info("No localized data found in english language properties.");
      return;
    }
    
    Map<String,L10nElement> map = extractL10nElement(channel, props.keySet());
    doLocalization(channel, map);
    JProperties dataLocalizationProperty = new JProperties();
    // Persists force=false so that after this run, database values are only filled when empty and
    // never overwritten.
    dataLocalizationProperty.put(DATA_LOCALIZATION_FORCE_PROP, "false");
    // Set directly as well, so this instance sees the new value without waiting for a property
    // listener callback.
    isForced = false;
    channel.updateAndSaveProperties(dataLocalizationProperty, false);

  }
  
  /**
   * Groups keys by data id. With language "en", the key "en.data.abc.title" becomes "abc.title",
   * split at the last dot into id "abc" and field "title"; "en.data.a.b.title" gives id "a.b". A
   * key with no dot after the prefix is logged and skipped.
   */
  private Map<String, L10nElement> extractL10nElement(Channel channel, Set<String> keySet) {
    Map<String, L10nElement> result = new HashMap<>();
    for (String key : keySet) {
      String localizeId = key.replaceAll(channel.getLanguage() + "." + PROP_PREFIX, "");
      String fieldName;
      if (! localizeId.contains(".")) {
        logger.info("Invalid localize key " + key);
        continue;
      }
      int lastIndexOf = localizeId.lastIndexOf(".");
      fieldName = localizeId.substring(lastIndexOf + 1);
      localizeId = localizeId.substring(0, lastIndexOf);
      L10nElement element = result.get(localizeId);
      if (element == null) {
        // getData is looked up once per distinct id, however many fields that id has.
        Data data = channel.getData(localizeId);
        element = new L10nElement(localizeId, data);
        result.put(localizeId, element);
      }
      if (logger.isTraceEnabled()) {
        logger.trace(MessageFormat.format("Add field ''{0}'' for ''{1}'' in work unit", fieldName, localizeId));        
      }
      element.getFieldName().add(fieldName);
    }
    return result;
  }

  private void doLocalization(Channel channel, Map<String, L10nElement> map) {
    
    // Every channel language is tried for every field, not only the language whose keys were
    // scanned.
    List<String> jcmsLanguageList = channel.getJcmsLanguageList();
    for (Entry<String, L10nElement> entry : map.entrySet()) {
      L10nElement element = entry.getValue();
      Data data = element.getData();
      String localizeId = element.getLocalizeId();
      if (data == null) {
        logger.info(MessageFormat.format("Cannot localize the element with id {0}: null object returned by getData", localizeId));
        continue;
      }
      // Changes are made on the update instance, and that same instance is later passed to
      // performUpdate.
      Data updateInstance = data.getUpdateInstance();
      boolean reloadRequired = false;
      // Publications use their own field accessors; every other data type goes through reflection
      // on multilingual getter and setter pairs.
      if (updateInstance instanceof Publication) {
        reloadRequired = updatePublication(channel, localizeId, element, (Publication)updateInstance, jcmsLanguageList);
      } else {
        reloadRequired = updateByIntrospection(channel, localizeId, element, updateInstance, jcmsLanguageList);
      }
      // Data is only saved when at least one value was actually written.
      if (reloadRequired) {
        Map<String, String> props = new HashMap<>();
        // The update runs as the default admin with isSilentWrite set to true.
        props.put("isSilentWrite", Boolean.TRUE.toString());
        logger.info(MessageFormat.format("Update the element with id {0}", localizeId));
        updateInstance.performUpdate(channel.getDefaultAdmin(), props);        
      }
    }
    
  }

  /**
   * @return <code>true</code> if the publication has been modified and must be updated
   */
  private boolean updatePublication(Channel channel, String localizeId, L10nElement element, Publication publication, List<String> languageList) {
    if (logger.isInfoEnabled()) {
      logger.info(MessageFormat.format("Update data ''{0}'' via updatePublication process.", localizeId));
    }
    boolean reloadRequired = false;
    Set<String> fieldName = element.getFieldName();
    for (String field : fieldName) {
      for (String language : languageList) {
        // Builds the key "<language>.data.<id>.<field>"; a language with no such property leaves
        // that field value untouched.
        String value = channel.getProperty(language + "." + PROP_PREFIX + localizeId + "." + field, null);
        if (value == null) {
          if (logger.isDebugEnabled()) {
            logger.debug(MessageFormat.format("Don''t update ''{0}'' field ''{1}'' on data ''{2}'': the provided value is null.", language, field, localizeId));
          }
          continue;
        }
        
        try {
          Object dbValue = publication.getFieldValue(field, language, false);
          // Writes when forcing, or when the stored value is empty. With force off, a stored
          // French title "" and a property "Bonjour", the title becomes "Bonjour" and the
          // publication is marked for update.
          if (isForced || Util.isEmpty(dbValue)) {
            publication.setFieldValue(field, value, language);
            reloadRequired = true;            
          }
        } catch (NoSuchFieldException e) {
          // An unknown field is logged and the loop moves on to the next language.
          logger.warn(MessageFormat.format("Cannot update ''{0}'' field ''{1}'' on data ''{2}''", language, field, localizeId), e);
        }
        
      }
    }
    return reloadRequired;
  }

  /**
   * Requires, for each field, a getter taking (String, boolean) and a setter taking (String,
   * String), named after the field; when either one is missing, the exception is caught at the end
   * of the field loop, so only that field is skipped.
   */
  private boolean updateByIntrospection(Channel channel, String localizeId, L10nElement element, Data data, List<String> languageList) {
    if (logger.isDebugEnabled()) {
      logger.debug(MessageFormat.format("Update data ''{0}'' via updateByIntrospection process.", localizeId));
    }
    boolean reloadRequired = false;
    Class<? extends Data> clazz = data.getClass();
    Set<String> fieldNameList = element.getFieldName();
    for (String field : fieldNameList) {
      try {
        Field aField = ReflectUtil.getField(clazz, field);
        if (aField == null) {
          logger.info(MessageFormat.format("Cannot get Field object for ''{0}'' on ''{1}''", field, localizeId));
          continue;
        }
        String mlGetterName = ReflectUtil.getGetterMethodName(aField);
        Method mlGetter = ReflectUtil.getMethod(clazz, mlGetterName, new Class<?>[] { String.class, boolean.class });
        if (mlGetter == null) {
          throw new NoSuchMethodException(MessageFormat.format("Cannot found ML method ''{0}'' on ''{1}''", mlGetterName, clazz.getName()));
        }
        String mlSetterName = ReflectUtil.getSetterMethodName(aField);
        Method mlSetter = ReflectUtil.getMethod(clazz, mlSetterName, new Class<?>[] { String.class, String.class });
        if (mlSetter == null) {
          throw new NoSuchMethodException(MessageFormat.format("Cannot found ML method ''{0}'' on ''{1}''", mlSetterName, clazz.getName()));
        }
        for (String language : languageList) {
          // Produces the same key form as updatePublication, for example "fr.data.abc.title".
          String value = channel.getProperty(MessageFormat.format("{0}.{1}{2}.{3}", language, PROP_PREFIX, localizeId, field), null);
          if (value == null) {
            if (logger.isDebugEnabled()) {
              logger.debug(MessageFormat.format("Don''t update ''{0}'' field ''{1}'' on data ''{2}'': the provided value is null.", language, field, localizeId));
            }
            continue;
          }
          try {
            // The getter is called with the language and false, and the setter with the language
            // and then the value.
            Object dbValue = mlGetter.invoke(data, language, false);
            if (isForced || Util.isEmpty(dbValue)) {
              mlSetter.invoke(data, language, value);
              reloadRequired = true;
            }
          } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
            logger.warn(MessageFormat.format("Cannot update ''{0}'' field ''{1}'' on data ''{2}''", language, field, localizeId), e);
          }
        }
      } catch (NoSuchMethodException | SecurityException e) {
        logger.warn(MessageFormat.format("Cannot update field ''{0}'' on data ''{1}''", field, localizeId), e);
      }
    }
    return reloadRequired;
  }

  /**
   * Get the list of language-sensitive fields of the given data object
   * @param clazz the data class to inspect
   * @return The list of language-sensitive fields of the given data object
   */
  public List<String> getFieldList(Class<? extends Data> clazz) {
    // The cache check and the later put are two separate steps, so concurrent first calls for one
    // class may each scan it.
    List<String> list = classFieldCache.get(clazz);
    if (list != null) {
      return list;
    }
    list = new ArrayList<>();
    Field[] fields = ReflectUtil.getAllFields(clazz);
    for (Field field : fields) {
      String name = field.getName();
      // A field counts only when its name ends in "ML", its type is a Map, a sibling field named
      // without the suffix exists, and a setter name can be derived for it. For example, "titleML"
      // of type Map plus "title" adds "title".
      if (!name.endsWith("ML")) {
        continue;
      }
      if (Map.class.isAssignableFrom(field.getType()) == false) {
        logger.info(MessageFormat.format("ML field detected but the type is not a valid one: {0}", field.getType()));
        continue;
      }
      String target = name.replaceAll("ML$", "");
      Optional<Field> findFirst = Arrays.stream(fields).filter(aField -> aField.getName().equals(target)).findFirst();
      if (!findFirst.isPresent()) {
        logger.info(MessageFormat.format("ML field detected but no matching field found: {0}", target));
        continue;
      }
      String setterMethodName = ReflectUtil.getSetterMethodName(findFirst.get());
      if (setterMethodName == null) {
        logger.info("ML field detected but setter cannot be found.");
        continue;
      }
      list.add(target);
    }
    
    classFieldCache.put(clazz, list);
    
    return list;
  }

}
