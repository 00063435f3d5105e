/*
 * Keeps a registry of comparator classes declared in properties under "comparator.", indexed by
 * name and by Storable type. It resolves a name plus a Storable class to the comparator declared
 * for the closest matching type. The single instance registers as a properties listener and, on
 * creation and on every change, rebuilds its three maps. It then republishes the
 * PortletQueryForeach order values and localized labels. Lookups create the comparator through its
 * no-argument constructor while a thread-local context map is set, so field initializers such as
 * BasicComparator's contextMap can read it. When no class matches, or creation fails, a
 * creation-date comparator is used. Reflection on generic signatures finds each comparator's
 * declared Storable type, which is only used to warn about declarations that don't agree.
 */
package com.daldator.jcms.comparator;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jstore.BasicStorable;
import com.daldator.jstore.Storable;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.ReverseComparator;
import com.daldator.util.Util;

import generated.PortletQueryForeach;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Manager for {@link Comparator}s
 * 
 * <p>This manager provides tools to declare comparators for a given {@link Storable} type
 * and to use it (fetching comparator by name for example).</p>
 * <p>Comparators are declared in the properties using following syntax : 
 * <br><code>
 * comparator.&lt;javaClass&gt;.&lt;name&gt;=&lt;comparatorClassName&gt;&nbsp; // Comparator declaration<br>
 * #Examples :<br>
 * comparator.com/example/Task.titleAscending=com.example.task.TitleComparator<br>
 * comparator.com/example/Task.titleDescending=com.example.task.TitleComparator.Reverse<br>
 * </code></p>
 * Then the end-user requests a comparator by its name.
 * <p>As the same name can be used for several Comparators, this manager takes as 
 * first parameter the class for which the comparator is to be used, giving context to the name.</p>
 * <p>The name can also be used in PortletQueryForeach fields to sort queries.</p>
 */
public class ComparatorManager implements JPropertiesListener {

  private static final Logger logger   = Logger.getLogger(ComparatorManager.class);
  private static final Channel channel = Channel.getChannel();

  /**
   * Created eagerly when the class loads. The constructor already fills the maps, so getInstance
   * never returns an empty registry.
   */
  private static ComparatorManager instance = new ComparatorManager();

  public static synchronized ComparatorManager getInstance() {
    return instance;
  }

  private ComparatorManager() {
    // Registers first, so that later property changes trigger the same rebuild done here.
    channel.addPropertiesListener(this);
    loadComparators();
    overridePortletQueryForeachOrders();
  }
  
  @Override // JPropertiesListener
  public void propertiesChange(JProperties properties) {
    loadComparators();
    overridePortletQueryForeachOrders();
  }
  
  /**
   * A named HashSet type holding the comparator classes that share one name across types.
   */
  static class ComparatorSet extends HashSet<Class<? extends Comparator>> {};
  /**
   * name to comparator classes, comparator class to the type classes it was declared for, and type
   * class to its comparator names. All three are replaced together by loadComparators.
   */
  Map<String, ComparatorSet>                                nameToComparatorClassSetMap     = new HashMap();
  Map<Class<? extends Comparator>, Set<Class<? extends Storable>>> comparatorToTypeClassMap        = new HashMap();
  Map<Class<? extends Storable>, Set<String>>                                typeClassToComparatorNameSetMap = new HashMap();

  public void loadComparators() {
    // Built into locals and swapped in under the lock at the end. Readers therefore see either the
    // old maps or the complete new ones, never a half-built state.
    Map<String,         ComparatorSet> nameToComparatorClassSetMap      = new HashMap();
    Map<Class<? extends Storable>, Set<String>>                 typeClassToComparatorNameSetMap = new HashMap();
    Map<Class<? extends Comparator>,  Set<Class<? extends Storable>>> comparatorToTypeClassMap        = new HashMap();
    
    Map subProperties = channel.getSubProperties("comparator.");
    for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) subProperties.entrySet()) {

      String key = entry.getKey();
      // For example, a key com/example/Task becomes com.example.Task before being used as a class
      // name.
      key = key.replaceAll("/", "."); // Slashes in the type key stand for dots.
      
      Object value = entry.getValue();

      // Only JProperties values are processed, as a group of name-to-class entries for one type.
      // Any other value is logged and skipped.
      if (!(value instanceof JProperties)) {
        // e.g : comparator.com/example/MyType.key=com.example.MyTypeDefaultComparator"
        logger.warn("Invalid comparator property declaration : 'comparator." + key + "." + value + "'");
        continue;
      }

      // Get the type class
      Class<? extends Storable> typeClass ;
      // e.g : comparator.com/example/MyType.key1=com.example.MyTypeDefaultComparator"
      String typeClassName  = channel.getProperty("comparator." + key, null);
      try {
        // The class name is resolved from the optional property comparator.<key> and the key
        // itself through Util.getString. An unknown class skips the whole group for that type.
        typeClassName = Util.getString(typeClassName, key);
        typeClass = (Class<? extends Storable>) channel.getClass(typeClassName);
      }
      catch (ClassNotFoundException e) {
        logger.warn("Invalid type class '" + key + "' in comparator property declaration : 'comparator." + key + ".[...]'",
            e);
        // Error case.
        continue;
      }

      
      // Parse the comparator names
      for ( Map.Entry<String, String> nameToClass : ((JProperties) value).entrySet() ) {
        String          comparatorName  = nameToClass.getKey();
        String          rawClassValue   = nameToClass.getValue();
        String          className       = null;
        Class<? extends Comparator> comparatorClass = null;
        
        // The name "random" is skipped here because overridePortletQueryForeachOrders always adds
        // it itself.
        if (comparatorName.equals("random")) {
          // Do not load random since it is added on the fly when reloading pqf comparators
          continue;
        }
        
        try {
          className       = rawClassValue;
          // An unknown comparator class skips only this one name, and the rest of the type's group
          // is still loaded.
          comparatorClass = (Class<? extends Comparator>) channel.getClass(className);
        }
        catch (ClassNotFoundException e) {
          logger.warn("Invalid comparator class '" 
              + className
              + "' in comparator property declaration : 'comparator." + key + "." + comparatorName + "'", e);
          // Error case.
          continue;
        }
        
        
        // Type retrieved from the comparator declaration, by trusting generics.
        // Can be different from the type declared in the properties key.
        // This can be useful when a same comparator is defined multiple times for different types.
        Class<? extends Storable> typeClass_fromGenerics = (Class<? extends Storable>) getComparatorStorableClass(comparatorClass);
        // The mismatch is only logged; registration still uses the type from the properties key.
        // When generics give no Storable type (null), no check is made.
        if(typeClass_fromGenerics != null && !typeClass_fromGenerics.isAssignableFrom(typeClass)) {
          logger.warn( "Incoherent Type declaration for comparator " + comparatorClass
              + ". Type declared in properties : " + typeClass
              + ", type declared through generics : " + typeClass_fromGenerics);
        }
        
         // Adding in the three maps
        ComparatorSet comparatorClassSet = nameToComparatorClassSetMap.get(comparatorName);
        if (comparatorClassSet == null) {
          comparatorClassSet = new ComparatorSet();
          nameToComparatorClassSetMap.put(comparatorName, comparatorClassSet);
        }
        comparatorClassSet.add(comparatorClass);
        
        Set<Class<? extends Storable>> comparatorTypeClassSet = comparatorToTypeClassMap.get(comparatorClass);
        if (comparatorTypeClassSet == null) {
          comparatorTypeClassSet = new HashSet<>();
          comparatorToTypeClassMap.put(comparatorClass, comparatorTypeClassSet);
        }
        comparatorTypeClassSet.add(typeClass);
        
        // Get-or-create of the type's name set, written back on every entry.
        Set<String> comparatorNameSet = typeClassToComparatorNameSetMap.get(typeClass) != null ? typeClassToComparatorNameSetMap.get(typeClass) : new HashSet<String>() ;
        comparatorNameSet.add(comparatorName);
        typeClassToComparatorNameSetMap.put(typeClass, comparatorNameSet);
      }
    } 

    
    // Replace fields
    synchronized (this) {
      this.typeClassToComparatorNameSetMap         = typeClassToComparatorNameSetMap;
      this.nameToComparatorClassSetMap        = nameToComparatorClassSetMap;
      this.comparatorToTypeClassMap = comparatorToTypeClassMap;
    }
  }

  /**
   * Lists names that have a bundle label and at least one comparator declared for a Publication
   * subtype or supertype, then adds random and sorts them. It builds per-language label arrays and
   * pushes both to PortletQueryForeach. It reads the current maps directly, so it should run after
   * loadComparators.
   */
  public void overridePortletQueryForeachOrders() {
    // Sets the PortletQueryForeach order values and labels from the declared comparators.
    
    List<String> orderByComparatorNameList = new LinkedList<String>();
    
    // Localized comparator labels, by language
    Map<String, List<String>> orderByComparatorLanguagesMap = new HashMap<String, List<String>>();
    
    for(Map.Entry<String, ComparatorSet> comparatorEntry : nameToComparatorClassSetMap.entrySet()) {
      String comparatorName = comparatorEntry.getKey();
      ComparatorSet comparatorSet = comparatorEntry.getValue();
      String labelKey = "comparator.pqf." + comparatorName;
      String label = JcmsUtil.glpd(labelKey);
      // A null result, or one equal to the key, is treated as a missing label.
      if (label == null || labelKey.equals(label)) {
        // Do not add a comparator if it is not explicitly stated in the bundles
        continue;
      }
      
      boolean typeFound = false;
      for(Class<? extends Comparator> comparatorClass : comparatorSet) {
        Set<Class<? extends Storable>> comparatorTypeClassSet = comparatorToTypeClassMap.get(comparatorClass);
        if(comparatorTypeClassSet != null) {
          for(Class<? extends Storable> typeClass : comparatorTypeClassSet) {
            // Both directions count: a comparator for a Publication subclass qualifies, and so
            // does one for any type Publication itself extends or implements.
            if (Publication.class.isAssignableFrom(typeClass) || typeClass.isAssignableFrom(Publication.class)) {
              typeFound = true;
              break;
            }
          }
        }
      }
      
      if (!typeFound) {
        // Only add in portletQueryForeach fields the comparators that are either directly or indirectly a Publication
        continue;
      }
      
      orderByComparatorNameList.add(comparatorName);
    } 
    
    orderByComparatorNameList.add("random");
    Collections.sort(orderByComparatorNameList, new Comparator<String>() {

      // Split on ", " once per sort. For example, "title, random" puts title first, random second,
      // and then every other name in alphabetical order.
      final List<String> orderedComparatorList = Util.splitToList(channel.getProperty("comparator-pqf.prefered-order", ""), ", ");
      
      @Override
      public int compare(String o1, String o2) {
        // Listed names come first, in their listed order, and unlisted names follow, compared
        // alphabetically. Two listed names compare by their position difference.
        int index1 = orderedComparatorList.indexOf(o1);
        int index2 = orderedComparatorList.indexOf(o2);
        if (index1 == -1) {
          if (index2 == -1) {
            return o1.compareTo(o2);
          }
          return +1;
        } else if (index2 == -1) {
          return -1;
        }
        return index1 - index2;
      }
    });
    

    
    for(String comparatorName : orderByComparatorNameList) {
      // Builds the label list for each language in the same order as the sorted names, skipping
      // names that have no bundle entry.
      for(String language : channel.getJcmsLanguageList()) {
        List<String> languageList = orderByComparatorLanguagesMap.get(language);
        if(languageList == null) {
          languageList = new LinkedList<String>();
          orderByComparatorLanguagesMap.put(language, languageList);
        }
        
        String labelKey = "comparator.pqf." + comparatorName;
        String label = JcmsUtil.glpd(labelKey);
        if (label == null || labelKey.equals(label)) {
          // Only add comparators that are stated in the bundles 
          continue;
        }
        
        languageList.add(
            JcmsUtil.glp(language, "comparator.pqf." + comparatorName));
        
      }
    }
    
    // Convert in raw table types
    String[] orderBySelectValueArray = orderByComparatorNameList.toArray(new String[orderByComparatorNameList.size()]);
    Map<String, String[]> orderByLabelsByLanguageMap = new HashMap<String, String[]>();
    for(String language : channel.getJcmsLanguageList()) {
      List<String> languageList = orderByComparatorLanguagesMap.get(language);
      // This relies on the earlier loop having created a list for every language, which holds
      // because the name list always contains random.
      orderByLabelsByLanguageMap.put(language, languageList.toArray(new String[languageList.size()]));
    }
    
    // Override PQF orders
    PortletQueryForeach.setOrderByValues(orderBySelectValueArray);
    PortletQueryForeach.setOrderByLabelsMap(orderByLabelsByLanguageMap);
  }
  
  /**
   * Returns null for an unknown name or a null class. Otherwise it first keeps every declared type
   * that the requested class is assignable to. If two comparator classes of the same name share a
   * type, the one iterated last wins.
   */
  private synchronized Class<? extends Comparator> internalGetComparatorClass(Class<? extends Storable> comparatorClass, String comparatorName) { 
    
    ComparatorSet comparatorSet = nameToComparatorClassSetMap.get(comparatorName);
    if(comparatorSet == null || comparatorClass == null) {
      return null;
    }
    

    
    // Construct of map of every best matching comparator. (Filter all matching comparator, 
    // then get comparator for the most specific class)
    Map<Class<? extends Storable>, Class<? extends Comparator>> matchingTypeClassComparatorMap = new HashMap<Class<? extends Storable>, Class<? extends Comparator>>();
    for(Class<? extends Comparator> comparatorClass_loop : comparatorSet) {
      Set<Class<? extends Storable>> comparatorTypeClassSet_loop = comparatorToTypeClassMap.get(comparatorClass_loop);
      if(comparatorTypeClassSet_loop != null) {
        for(Class<? extends Storable> matchingTypeClass_loop : comparatorTypeClassSet_loop) {
          // Matches the requested class against each declared type, so supertypes and implemented
          // interfaces also count.
          if(matchingTypeClass_loop.isAssignableFrom(comparatorClass)){
            matchingTypeClassComparatorMap.put(matchingTypeClass_loop, comparatorClass_loop);
          } 
        }
      }
    }

    if(matchingTypeClassComparatorMap.size() == 0) {
      // No comparator found !!!
      return null;
    }
    
    if (matchingTypeClassComparatorMap.size() == 1) {
      // If only one is found, this is the one to be used
      return Util.getFirst(matchingTypeClassComparatorMap.values());
    }
    
    
    // Get the closest comparator to "comparatorClass".
    
    // Get levels and if it matches the actual clazz
    int currentLevel = 0;
    // Walks up the superclass chain from the requested class, storing for each matching comparator
    // the last level at which its type still matched. For Article extends Publication, with
    // comparators for both, level 0 matches both and level 1 matches only Publication. That gives
    // Article's comparator 0 and Publication's 1.
    Map<Class<? extends Comparator> , int[] > comparatorClassLevel = new HashMap();
    Class<? extends Storable> currentClass = comparatorClass;
    while (currentClass != null) {
      boolean classSetSizeHit = false;
      for ( Map.Entry<Class<? extends Storable>, Class<? extends Comparator> > matchEntry : matchingTypeClassComparatorMap.entrySet() ) {
        Class<? extends Storable> matchingClass = matchEntry.getKey();
        Class<? extends Comparator> matchingComparatorClass = matchEntry.getValue();
        if (matchingClass.isAssignableFrom(currentClass)) {
          classSetSizeHit = true;
          comparatorClassLevel.put(matchingComparatorClass, new int[] { currentLevel });
        }
      }
      // Stops at the first level where no declared type matches any more; reaching Object's null
      // superclass also ends the loop.
      if (!classSetSizeHit) {
        break;
      }
      currentClass = (Class<? extends Storable>) currentClass.getSuperclass();
      ++currentLevel;
    }
    
    // Keep minimum level
    Class<? extends Comparator> closestComparator = null;
    // Starts above every recorded level. The strict comparison below keeps the first entry met
    // among equal levels.
    int closeLevel = currentLevel + 1;
    for (Map.Entry<Class<? extends Comparator> , int[] > entry : comparatorClassLevel.entrySet()) {
      Class<? extends Comparator> closeClass = entry.getKey();
      int level = entry.getValue()[0];
      if (level < closeLevel) {
        closestComparator = closeClass;
        closeLevel = level;
      }
    }
    return closestComparator;
  }
  
  private <T extends Storable> Comparator<? super T> internalGetComparator(Class<T> comparatorClass, String comparatorName, 
                                                                           boolean reverse, Map<String, Object> contextMap) { 
    Comparator comparator = null;
    Class<? extends Comparator> lookupComparatorClass = internalGetComparatorClass(comparatorClass, comparatorName);
    try {
      // The context map is visible only while the constructor runs, and the finally block clears
      // it so this thread doesn't keep it.
      setContextMap(contextMap);
      comparator = lookupComparatorClass != null ? (Comparator) lookupComparatorClass.getDeclaredConstructor().newInstance(): new BasicStorable.CdateComparator ();
    } catch (Exception e) {
      logger.error("Could not instanciate comparator class " + lookupComparatorClass + " found for type class " + comparatorClass + " with name " + comparatorName, e);
      comparator = new BasicStorable.CdateComparator ();
    } finally {
      removeContextMap();
    }
    if(reverse && comparator != null) {
      // Reversal wraps whatever comparator was obtained, the fallback included.
      comparator = new ReverseComparator(comparator);
    }
    return comparator;
  }
  
  private static ThreadLocal<Map<String, Object>> contextMapThreadLocal = new ThreadLocal<Map<String, Object>>();
  /**
   * Returns an empty map when no context was set, for example when a comparator is created outside
   * getComparator.
   */
  static Map<String, Object> getContextMap(){
    Map<String, Object> map = contextMapThreadLocal.get();
    if(map == null) {
      map = Collections.emptyMap();
    }
    return map;
  }
  private static void setContextMap(Map<String, Object> contextMap){
    contextMapThreadLocal.set(contextMap);
  }
  private static void removeContextMap(){
    contextMapThreadLocal.remove();
  }
  
  
  
  /**
   * Same as the full overload with no reversal and no context map.
   */
  public static <T extends Storable> Comparator<? super T> getComparator(Class<T> comparatorClass, String comparatorName) {
    return getComparator(comparatorClass, comparatorName, false);
  }
  
  public static <T extends Storable> Comparator<? super T> getComparator(Class<T> comparatorClass, String comparatorName, boolean reverse) {
    return getComparator( comparatorClass,  comparatorName, reverse, null);
  }
  
  public static <T extends Storable> Comparator<? super T> getComparator(Class<T> comparatorClass, String comparatorName, boolean reverse, Map<String, Object> contextMap) {
    return getInstance().internalGetComparator(comparatorClass, comparatorName, reverse, contextMap);
  }
  
  /**
   * The double cast lets the caller choose the comparator class type T; the result may be null.
   */
  public static <T extends Comparator<?>, V extends Storable> Class<T> getComparatorClass(Class<V> comparatorClass, String comparatorName) {
    return (Class<T>) (Class) getInstance().internalGetComparatorClass(comparatorClass, comparatorName);
  }
  
  /**
   * Finds the declared Storable type of a comparator class. A type variable with a single bound is
   * replaced by that bound, so a declaration like <T extends Publication> gives Publication.
   * Anything that is not a Storable class gives null.
   */
  static Class<? extends Storable> getComparatorStorableClass(Class<? extends Comparator> comparatorClass) {
    Type typeArgument = getComparatorTypeArgument(comparatorClass);

    if(typeArgument != null && typeArgument instanceof TypeVariable) {
      Type[] bounds = ((TypeVariable<?>)typeArgument).getBounds();
      if(bounds != null && bounds.length == 1) {
        typeArgument = bounds[0];
      }
    }

    if ((typeArgument != null) && (typeArgument instanceof Class)) {
      Class<? extends Storable> declaredTypeClass = (Class<? extends Storable>) typeArgument;
  
      if (Storable.class.isAssignableFrom(declaredTypeClass)) {
        return declaredTypeClass;
      }
    }

    return null;
  }
  
  private static Type getComparatorTypeArgument(Class<? extends Comparator> comparatorClass) {
    if(comparatorClass == null || !Comparator.class.isAssignableFrom(comparatorClass)) {
      return null;
    }
    
    ParameterizedType parameterizedType_Comparator = getComparatorType(comparatorClass);
    if(parameterizedType_Comparator == null) {
      // With no parameterized Comparator found, Object.class is returned, which the caller then
      // rejects as non-Storable.
      return Object.class;
    }
    
    Type[] typeArguments = parameterizedType_Comparator.getActualTypeArguments();
    
    // More than one type argument happens when the match came from a generic superclass with
    // several parameters; that case is logged and yields null.
    if (typeArguments == null || typeArguments.length != 1) {
      logger.warn(
          "getComparatorTypeArgument(" + comparatorClass
          + ") : Unexpected case. 'Comparator' interface has one 'actual type argument' only, but it could not be extracted. "
          + "Parameterized type : " + parameterizedType_Comparator);
      return null;
    }
    
    return typeArguments[0];
    
  }
  
  /**
   * Searches the class's own generic interfaces for Comparator<X> first. Otherwise it returns any
   * parameterized generic superclass as it is, and finally recurses into a raw superclass that is
   * still a Comparator.
   */
  private static ParameterizedType getComparatorType(Class<? extends Comparator> comparatorClass) {
    Type[] genericInterfaces = comparatorClass.getGenericInterfaces();
    if(genericInterfaces != null) {
      for(Type type : genericInterfaces) {
        if(type instanceof ParameterizedType) {
          ParameterizedType parameterizedType = (ParameterizedType) type;
          Type rawType = parameterizedType.getRawType();
          if(Comparator.class.equals(rawType)) {
            return parameterizedType;
          }
        }
      }
    }
    Type superType = comparatorClass.getGenericSuperclass();
    if(superType instanceof ParameterizedType) {
      return (ParameterizedType)superType;
    }

    Class comparatorClass_super = comparatorClass.getSuperclass();
    if (comparatorClass_super != null && Comparator.class.isAssignableFrom(comparatorClass_super)) {
      return getComparatorType(comparatorClass_super); 
    }
    
    return null;
  }
  
  public static String getComparatorLabel(String comparatorName, String language) {
    String labelKey = "comparator.pqf." + comparatorName;
    String localizedLabel = JcmsUtil.glp(language, labelKey);
    // A label equal to its key counts as missing and comes back as an empty string.
    if (labelKey.equals(localizedLabel)) {
      return "";
    }
    return localizedLabel;
  }
  public static Set<String> getComparatorNameSet(Class<? extends Storable> comparatorClass){
    // Looks up the exact class only, without supertypes, and returns a read-only view of the
    // current name set.
    return Collections.unmodifiableSet(getInstance().typeClassToComparatorNameSetMap.get(comparatorClass));
  }

  public static Set<Class<? extends Storable>> getTypeSet(){
    // Keys are the type classes resolved during the last load.
    return Collections.unmodifiableSet(getInstance().typeClassToComparatorNameSetMap.keySet());
  }
}
