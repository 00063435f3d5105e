package com.daldator.jcms.readiness;

import com.daldator.util.Util;

import org.apache.log4j.Logger;

/**
 * Singleton to manage a readiness probe. See {@link FileReadinessProbe} for the default behavior.
 * 
 * <div class="strong">Configuration : </div>
 * <ul>
 *  <li>To change the probe implementation: <strong>jplatform.readiness.class</strong></li>
 * </ul> 
 * 
 * @see FileReadinessProbe
 * 
 */
public class ReadinessProbeManager {

  /**
   * Created lazily by the first getInstance call and kept from then on.
   */
  private static ReadinessProbeManager INSTANCE;

  private static final String READINESS_CLASS_NAME = "jplatform.readiness.class"; 

  private static Logger logger = Logger.getLogger(ReadinessProbeManager.class);

  private ReadinessProbeInterface probe;

  private String webappPath;

  private ReadinessProbeManager() {}
  
  /**
   * 
   * @return the unique instance
   */
  public static synchronized ReadinessProbeManager getInstance() {
    if(INSTANCE == null) {
      INSTANCE = new ReadinessProbeManager();
      INSTANCE.init();
    }
    return INSTANCE;
  }
  
  private void init() {
    // There is no default here. An unset or empty class name selects FileReadinessProbe.
    String readinessClassName = getProperty(READINESS_CLASS_NAME, null);
    if(Util.notEmpty(readinessClassName)) {
      try {
        Class<?> c = Class.forName(readinessClassName);
        // The class needs a public no-argument constructor and must implement
        // ReadinessProbeInterface. On any failure probe stays null, and every later call is only
        // logged and ignored.
        this.probe = (ReadinessProbeInterface) c.newInstance();
      } catch(Exception e) {
        logger.error("Cannot instanciate the readiness probe from " + readinessClassName);
      }
      
    } else {
      this.probe = new FileReadinessProbe();
    }
  }

  /** 
   * Retrieve first properties from System parameter and then from the system variable.
   * Returns the defaultValue.
   * @param name of the property
   * @param defaultValue the default value of the property if neither the System parameters nor the system 
   *  variables contains any value.
   */
  protected static String getProperty(String name, String defaultValue) {
    // A system property wins over an environment variable of the same name. An empty value at
    // either level counts as unset.
    String prop = System.getProperty(name, null);
    if(Util.isEmpty(prop)) {
      prop = System.getenv(name);
    }
    return Util.isEmpty(prop) ? defaultValue : prop;
  }

  public void removeReadinessProbe() throws Exception {
    if (probe == null) {
      logger.warn("The readiness probe is not correctly initialized, the removeReadinessProbe call is ignored");
      return;
    }
    probe.removeReadinessProbe();
  }

  public void setErrorProbe(String message) throws Exception {
    if (probe == null) {
      logger.warn("The readiness probe is not correctly initialized, the setErrorProbe call is ignored");
      return;
    }
    probe.setErrorProbe(message);
  }

  public void setReadinessProbe() throws Exception {
    if (probe == null) {
      logger.warn("The readiness probe is not correctly initialized, the setReadinessProbe call is ignored");
      return;
    }
    probe.setReadinessProbe();
  }

  public String getWebappPath() {
    return webappPath;
  }

  /**
   * The file probe substitutes this value for ${webapp} in its directory, so set it before the
   * probe first writes.
   */
  public void setWebappPath(String webapp) {
    this.webappPath = webapp;
  }
  
  public String getWebAppPath() {
    return this.webappPath;
  }
}
