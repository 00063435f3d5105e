package com.daldator.jcms.taglib.settings;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.daldator.jcms.Channel;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.ClassUtils;
import org.apache.log4j.Logger;

/**
 * Class to calculate options for chooser
 */
class CommonChooserSettings<T extends BasicSettings<?>> {
 
  // Setting methods
  private static final String SUPER_GET_OPTION_METHOD     = "superGetOption";
  /**
   * These getters are found by name through reflection on the settings object. Renaming one there
   * makes its option silently null, with only a logged warning.
   */
  private static final String CHOOSER_NAME_METHOD         = "getChooserName";
  private static final String AC_CHOOSER_NAME_METHOD      = "getAcChooserName"; 
  private static final String CHOOSER_OPTION_METHOD       = "getChooserOption";
  private static final String AC_CHOOSER_OPTION_METHOD    = "getAcChooserOption";
  private static final String CHOOSER_ICON_METHOD         = "getChooserIcon";
  private static final String CHOOSER_TITLE_METHOD        = "getChooserTitle";
  
  private static final Logger LOG = Logger.getLogger(CommonChooserSettings.class);

  private T chooserSettings;
  
  public CommonChooserSettings(T chooserSettings) {
    this.chooserSettings = chooserSettings;

    // Every chooser starts with the clear button on. A later addOption or removeOption on
    // CLEAR_BUTTON overrides it.
    this.chooserSettings.addOption(BasicSettings.CLEAR_BUTTON, true);
  }
  
  protected String getChooserName() {
    return (String) invokeMethod(chooserSettings, CHOOSER_NAME_METHOD);
  }
  
  
  protected String getAcChooserName() {    
    // Default is to be the same as chooser name
    return getChooserName();
  }
  
  @SuppressWarnings("unchecked")
  protected String getChooserOption() {
    StringBuilder sb = new StringBuilder();
    
    // check if extra option are managed
    Map<String,String[]> methodParams = (Map<String,String[]>) getOption(ChooserConstants.EXTRA_CHOOSER_OPTION);     
    // The empty map keeps the argument type a HashMap so the reflective lookup resolves the
    // one-argument getter. The same extra options are passed to that getter and also appended
    // afterwards.
    String s = (String) invokeMethod(chooserSettings, CHOOSER_OPTION_METHOD, methodParams != null ? methodParams : new HashMap<String,String[]>());
    
    if (s != null) {
      ControlUtils.appendQueryStringParam(sb, s);
    }    

    // Extras go after the getter's own string, one parameter per value. For example, key "a" with
    // {"1","2"} adds "a" twice.
    appendExtraChooserOption(sb, methodParams);
    
    return sb.toString();
  }
  
  @SuppressWarnings("unchecked")
  protected String getAcChooserOption() {
    StringBuilder sb = new StringBuilder();

    // check if extra option are managed
    Map<String,String[]> methodParams = (Map<String,String[]>) getOption(ChooserConstants.EXTRA_AC_CHOOSER_OPTION);
    String s = (String) invokeMethod(chooserSettings, AC_CHOOSER_OPTION_METHOD, methodParams != null ? methodParams : new HashMap<String,String[]>());
    if (s != null) {
      ControlUtils.appendQueryStringParam(sb, s);
    }

    appendExtraChooserOption(sb, methodParams);
    
    return sb.toString();
  }

  private static void appendExtraChooserOption(StringBuilder sb, Map<String, String[]> map) {
    if (map != null) {
      for (Map.Entry<String, String[]> entry : map.entrySet()) {
        String key = entry.getKey();
        String[] values = entry.getValue();
        // The values array is never null here, because addChooserOption refuses null values.
        for (String value : values) {
          ControlUtils.appendQueryStringParam(sb, key, value);
        }
      }
    }
  }
  
  protected String getChooserIcon() {
    // Default icon is the chooser name 
    return getChooserName(); // Can be overridden
  }
  
  protected String getChooserTitle() {
    // Default title is jcms.field.chooser.<chooser-name>.title
    String title = (String) invokeMethod(chooserSettings, SUPER_GET_OPTION_METHOD, ChooserConstants.CHOOSER_TITLE);
    return title != null ? title : ChooserConstants.CHOOSER_PREFIX_PROP + getChooserName() + ".title"; // Can be overridden
  }
  
  protected boolean useCurrentWorkspace() {
    // Default is false
    return false;
  }
  
  /**
   * Get option parameter from name
   * 
   * @param name option name
   * @return the option parameter associated with the name
   */
  @SuppressWarnings("unchecked")
  public <V> V getOption(String name) {
    if(ChooserConstants.CHOOSER_NAME.equals(name)) {
      return (V) invokeMethod(chooserSettings, CHOOSER_NAME_METHOD);
    }
    else if(ChooserConstants.AC_CHOOSER_NAME.equals(name)) {
      return (V) invokeMethod(chooserSettings, AC_CHOOSER_NAME_METHOD);
    }
    else if(ChooserConstants.CHOOSER_OPTION.equals(name)) {
      StringBuilder sb = new StringBuilder();
      ControlUtils.appendQueryStringParam(sb, getChooserOption());
      // Only the parent chooser may fall back to the current workspace. The autocomplete option
      // always passes false.
      appendWorkspaceParam(sb, useCurrentWorkspace());
      return (V) sb.toString();
    }
    else if(ChooserConstants.AC_CHOOSER_OPTION.equals(name)) {
      StringBuilder sb = new StringBuilder();      
      ControlUtils.appendQueryStringParam(sb, getAcChooserOption());      
      appendWorkspaceParam(sb, false);
      return (V) sb.toString();
    }
      
    else if(ChooserConstants.CHOOSER_ICON.equals(name)) {
      return (V) invokeMethod(chooserSettings, CHOOSER_ICON_METHOD);
    }
    else if(ChooserConstants.CHOOSER_TITLE.equals(name)) {
      return (V) invokeMethod(chooserSettings, CHOOSER_TITLE_METHOD);
    }
    else if(ChooserConstants.POPUP_WIDTH.equals(name)) {
      // A null or non-positive stored width falls back to the chooser property, then the global
      // property, then 1080. With no Channel it goes straight to 1080.
      Integer popupValue = (Integer) invokeMethod(chooserSettings, SUPER_GET_OPTION_METHOD, name);
      if(popupValue == null || popupValue <= 0) {
        Channel channel = Channel.getChannel();
        if(channel != null) {
          // Option popupWidth hasn't been set, use the Property value
          // Get the chooser specific width. If does not exist use global chooser width
          popupValue = channel.getIntegerProperty(ChooserConstants.CHOOSER_PREFIX_PROP + getChooserName() + ".width", -1);
          if (popupValue <= 0) {
            popupValue = channel.getIntegerProperty(ChooserConstants.CHOOSER_PREFIX_PROP + "width", ChooserConstants.DEFAULT_POPUP_WIDTH); 
          }
        } else {
          popupValue = ChooserConstants.DEFAULT_POPUP_WIDTH;
        }
      }         
      return (V) popupValue;        
    }
    else if(ChooserConstants.POPUP_HEIGHT.equals(name)) {
      Integer popupValue = (Integer) invokeMethod(chooserSettings, SUPER_GET_OPTION_METHOD, name);
      if(popupValue == null || popupValue <= 0) {
        // Option popupHeight hasn't been set, use the Property value
        Channel channel = Channel.getChannel();
        if(channel != null) {
          // Get the chooser specific height. If does not exist use global chooser height
          popupValue = channel.getIntegerProperty(ChooserConstants.CHOOSER_PREFIX_PROP + getChooserName() + ".height", -1);
          if (popupValue <= 0) {
            popupValue = channel.getIntegerProperty(ChooserConstants.CHOOSER_PREFIX_PROP + "height", ChooserConstants.DEFAULT_POPUP_HEIGHT); 
          }
        } else {
          popupValue = ChooserConstants.DEFAULT_POPUP_HEIGHT;
        }
      }                 
      return (V) popupValue;        
    }    
   
    // Any other name is read raw through the settings' superGetOption.
    return (V) invokeMethod(chooserSettings, SUPER_GET_OPTION_METHOD, name);
  }

  /**
   * Add option parameter for parent chooser calculation
   * 
   * @param key Parameter name
   * @param values Parameter list values
   */
  public T addChooserOption(String key, String... values) {     
    return addChooserOption(ChooserConstants.EXTRA_CHOOSER_OPTION, key, values);
  }

  /**
   * Add option parameter for autocomplete chooser calculation
   * 
   * @param key Parameter name
   * @param values Parameter list values
   */
  public T addAcChooserOption(String key, String... values) {
    return addChooserOption(ChooserConstants.EXTRA_AC_CHOOSER_OPTION, key, values);
  }
  
  @SuppressWarnings("unchecked")
  private T addChooserOption(String optionName, String key, String... values) {    
    // A null key or null values is a no-op. A repeated key replaces its earlier values instead of
    // merging them.
    if (key == null || values == null) {
      return chooserSettings;
    }
    
    // The map is mutated in place and then stored again.
    Map<String,String[]> methodParams = (Map<String,String[]>) chooserSettings.getOption(optionName);
    if (methodParams == null) {
      methodParams= new HashMap<>();
    }
    methodParams.put(key, values);
    chooserSettings.addOption(optionName, methodParams);
    
    return chooserSettings;
  }
  

  /**
   * If workspace option is set to a specific workspace, only accessible data from this workspace will be displayed.
   * <p>
   * If workspace is <code>null</code>, data from the current <code>JcmsContext</code> will be displayed if <code>useCurrentWorkspace()</code> 
   * returns <code>true</code> otherwise no workspace.
   * 
   * @param workspaceId
   *          the workspace id
   * @return the settings instance for method chaining
   */
  public T workspace(String workspaceId) {
    chooserSettings.addOption(ChooserConstants.WORKSPACE, workspaceId);
    return chooserSettings;
  }
  
  /**
   * If workspace option is set to a specific workspace, only accessible data from this workspace will be displayed.
   * <p>
   * If workspace is <code>null</code>, data from the current <code>JcmsContext</code> will be displayed if <code>useCurrentWorkspace()</code> 
   * returns <code>true</code> otherwise no workspace.
   * 
   * @param workspace
   *          the workspace
   * @return the settings instance for method chaining
   */
  public T workspace(Workspace workspace) {
    return workspace(workspace != null ? workspace.getId() : null);
  }
  
  public T popupWidth(int width) {
    chooserSettings.addOption(ChooserConstants.POPUP_WIDTH, width);
    return chooserSettings;
  }
  
  public T popupHeight(int height) {
    chooserSettings.addOption(ChooserConstants.POPUP_HEIGHT, height);
    return chooserSettings;
  }
  
  private void appendWorkspaceParam(StringBuilder sb, boolean useCurrentWorkspace) {
    // Skipped when a "ws" parameter is already in the query string, so a ws given by the chooser
    // options wins.
    if (!hasQueryStringParam(sb, ChooserConstants.WORKSPACE_PARAM)) {
      String workspaceId = (String) getOption(ChooserConstants.WORKSPACE);
      if (workspaceId != null) {
        ControlUtils.appendQueryStringParam(sb, ChooserConstants.WORKSPACE_PARAM, workspaceId);
      } else if (useCurrentWorkspace) {
        Channel channel = Channel.getChannel();
        JcmsContext jcmsContext = channel != null ? channel.getCurrentJcmsContext(): null;
        Workspace workspace = jcmsContext != null ? jcmsContext.getWorkspace() : null;
        ControlUtils.appendQueryStringParam(sb, ChooserConstants.WORKSPACE_PARAM, workspace != null ? workspace.getId() : null);
      }
    }
  }

  private static boolean hasQueryStringParam(StringBuilder sb, String name) {
    for (String pair : sb.toString().split("[?&;]")) {
      if (pair.equals(name) || pair.startsWith(name + "=")) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Never throws: any failure, including a missing method, is logged and yields null. A null
   * argument gives a null parameter type, which matches any parameter in the hierarchy search.
   */
  private static Object invokeMethod(Object instance, String methodName, Object ... params) {
    try {
      Class<?>[] methodParams = null;
      if(params != null) {
        int size = params.length;
        methodParams = new Class<?>[size];
        for(int i=0; i < size; i++) {
          methodParams[i] = params[i] != null ? params[i].getClass() : null; 
        }
      } 
      Method method = getMethod(instance.getClass(), methodName, methodParams);    
      // Needed because the looked-up getters may be protected or private.
      if(!method.isAccessible()) {
        method.setAccessible(true);
      }      
      return method.invoke(instance, params);
    } catch (Exception e) {
      LOG.warn("Could not invoke the method '" + methodName + "' by reflection: " + e.getMessage(), e);
    }
    return null;
  }
  
  private static Cache<Integer, Method> methodCache = CacheBuilder.newBuilder().build();
  
  private static Method getMethod(final Class<?> instanceClass, final String methodName, final Class<?>... parameterTypes) {
    // Results stay cached with no size limit, keyed on a hash of the class, name and parameter
    // types.
    Integer cacheKey = Objects.hash(instanceClass, methodName, Arrays.hashCode(parameterTypes));
    try {
      return methodCache.get(cacheKey, new Callable<Method>() {
        @Override
        public Method call() {
          if (LOG.isTraceEnabled()) {
            LOG.trace("getMethod(" + instanceClass.toString() + "," + methodName + "," + (parameterTypes != null ? Util.join(parameterTypes, "") : "") + ")");
          }
          try {
            // The exact match only sees methods declared on the instance's own class, not
            // inherited ones.
            Method method = instanceClass.getDeclaredMethod(methodName, parameterTypes);
            if (LOG.isTraceEnabled()) {
              LOG.trace("=> " + method);
            }
            return method;
          } catch (NoSuchMethodException e) {
            // Walk up the class hierarchy looking for a compatible method
            Class<?> currentClass = instanceClass;
            while (currentClass != null) {
              // The fallback walks the superclass chain and takes the first method of that name
              // whose parameters accept the argument types, autoboxing included. For example, a
              // HashMap argument matches a Map parameter.
              for (Method method : currentClass.isInterface() ? currentClass.getMethods() : currentClass.getDeclaredMethods()) {
                if (methodName.equals(method.getName())) {
                  if (parameterTypes == null || ClassUtils.isAssignable(parameterTypes, method.getParameterTypes(), true)) {
                    if (LOG.isTraceEnabled()) { LOG.trace("=> " + method); }
                    return method;
                  }
                }
              }
              currentClass = currentClass.getSuperclass();
            }
          }
          LOG.trace("=> null");
          return null;
        }
      });
    } catch (ExecutionException e) {
      return null;
    }
  }

}
