package generated;

import com.daldator.jcms.portlet.Portal;

/**
 * Base of the portal types. No type of the sources extends it, so it declares no field: it is the
 * class under which the shared field entries of portals are looked up (see
 * PublicationCaddyManagerHandler).
 * Written in the shape the TypeProcessor gives generated types.
 */
public abstract class AbstractPortal extends Portal {

  public AbstractPortal() {
    super();
  }

  /**
   * Copy constructor, called by reflection when a portal element is duplicated.
   */
  public AbstractPortal(AbstractPortal other) {
    super(other);
  }
}
