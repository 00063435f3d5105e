package generated;

import com.daldator.jcms.portlet.Portlet;

/**
 * Base of the portlet types that have no skin. No type of the sources extends it, so it declares no
 * field: it is the class under which the shared field entries of portlets are looked up (see
 * PublicationCaddyManagerHandler).
 * Written in the shape the TypeProcessor gives generated types.
 */
public abstract class AbstractPortlet extends Portlet {

  public AbstractPortlet() {
    super();
  }

  /**
   * Copy constructor, called by reflection when a portal element is duplicated.
   */
  public AbstractPortlet(AbstractPortlet other) {
    super(other);
  }
}
