package generated;

/**
 * Portlet collection showing one of its children at a time.
 * Written in the shape the TypeProcessor gives generated types: one field per type field, with its
 * accessors, the generic field access, the copy constructor and the XML export and import.
 */
public class PortletSelection extends AbstractCollection {

  public PortletSelection() {
    super();
  }

  /**
   * Copy constructor, called by reflection when a portal element is duplicated.
   */
  public PortletSelection(PortletSelection other) {
    super(other);
  }
}
