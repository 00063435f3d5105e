package com.daldator.jcms;

import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to avoid redefining every method if only one or more (but not all) methods need to be redefined. <br>
 * This ensures that future (optional) methods can be added to the DataController without the need to modify previously
 * created DataControllers.
 */
public class BasicDataController implements DataController, JcmsConstants, PluginComponent {

  public static final String REVISION = "$Revision: 105200 $";

  // Property used to sort BasicDatacontroller
  protected int order = 0;

  protected Channel channel = Channel.getChannel();

  public BasicDataController() {}

  /**
   * Constructor to initialize this class with a custom order.
   * 
   * @param order the order of the controller
   */
  public BasicDataController(int order) {
    this.order = order;
  }

  /**
   * @see PluginComponent#init(Plugin)
   */
  @Override
  public boolean init(Plugin plg) {
    return true;
  }

  /**
   * @see DataController#checkIntegrity(Data)
   */
  @Override
  public ControllerStatus checkIntegrity(Data data) {
    // The defaults accept every data and every write; subclasses override only the checks they
    // need.
    return ControllerStatus.OK;
  }

  /**
   * @see DataController#checkWrite(Data,int,Member,boolean,Map)
   */
  @Override
  public ControllerStatus checkWrite(Data data, int op, Member m, boolean checkIntegrity, Map context) {
    return ControllerStatus.OK;
  }

  /**
   * @see DataController#processFieldStatusMap(Data,Member,Map)
   */
  @Override
  public void processFieldStatusMap(Data data, Member m, Map<String, FieldStatus> fsMap) {}

  /**
   * @see DataController#beforeWrite(Data,int,Member,Map)
   */
  @Override
  public void beforeWrite(Data data, int op, Member m, Map context) {}

  /**
   * @see DataController#afterWrite(Data,int,Member,Map)
   */
  @Override
  public void afterWrite(Data data, int op, Member m, Map context) {}

  /**
   * @see java.lang.Comparable#compareTo(Object)
   */
  @Override
  public int compareTo(Object o) {
    // Sorts by ascending order, then class name, then hash code. For example, order 0 comes before
    // order 10. Null or any other type always sorts after this controller.
    if (o == null || !(o instanceof BasicDataController)) {
      return 1;
    } else {
      BasicDataController basicDG = (BasicDataController) o;
      if (this.order > basicDG.order) {
        return 1;
      } else if (this.order < basicDG.order) {
        return -1;
      } else {
        int res = this.getClass().getName().compareTo(basicDG.getClass().getName());
        if (res != 0)
          return res;
        else
          return this.hashCode() - basicDG.hashCode();
      }
    }
  }

  /**
   * @see java.lang.Object#equals(Object)
   */
  @Override
  public boolean equals(Object o) {
    // Two controllers are equal only when order, class name and hash code all match.
    return this.compareTo(o) == 0;
  }

  /**
   * Check if a multi lingual {@link Publication} field is required or not.
   * 
   * @param pub the publication we want to check
   * @param fieldName the field to check
   * @param defLang the default lang we want to check
   *
   * @return the {@link ControllerStatus} of the check
   *
   * @see JcmsUtil#checkFieldMLRequired(Publication, String, String, HashMap)
   */
  protected ControllerStatus checkFieldMLRequired(Publication pub, String fieldName, String defLang, HashMap context) {
    return JcmsUtil.checkFieldMLRequired(pub, fieldName, defLang, context);
  }

  /**
   * Check if a {@link Publication} field is required or not.
   *
   * @param pub the publication we want to check
   * @param fieldName the field to check
   * @param defLang the default lang we want to check
   *
   * @return the {@link ControllerStatus} of the check
   *
   * @see JcmsUtil#checkFieldRequired(Publication, String, String)
   */
  protected ControllerStatus checkFieldRequired(Publication pub, String fieldName, String defLang) {
    return JcmsUtil.checkFieldRequired(pub, fieldName, defLang);
  }

  /**
   * Allows to add a {@link FieldStatus} to a given {@link Map} and add any other status if there is already a status for 
   * the given field name. A new {@link FieldStatus} will be created if there is no {@link FieldStatus} with the given 
   * field name.
   *
   * @param fsMap the fields status map to update
   * @param fieldName the field on witch we want to add the status
   * @param status the status to add to fsMap and to group with other status with this fieldName if exist
   */
  protected void updateFieldStatusMap(Map<String,FieldStatus> fsMap, String fieldName, FieldStatus status) {
    // The first status for a field is wrapped in a new FieldStatus; later statuses are merged into
    // it with addStatus.
    FieldStatus fs = fsMap.get(fieldName);
    if(fs == null) {
      fsMap.put(fieldName, new FieldStatus(status));
      return;
    } 
    fs.addStatus(status);
  }
  
  public int getOrder() {
    return order;
  }
}
