package generated;
/**
 * Portlet selection: the type PortletSelection of WEB-INF/data/types/PortletSelection/PortletSelection.xml, written by the
 * TypeProcessor from its definition.
 */
public class PortletSelection extends AbstractCollection {
  public PortletSelection() {
    super();
  }
  /**
   * Copy constructor.
   */
  public PortletSelection(PortletSelection other) {
    super(other);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// /roqtg2ahglwmFYBh9dagQ==
