package generated;
import com.daldator.jcms.portlet.Portlet;
/**
 * Abstract portlet: the type AbstractPortlet of WEB-INF/data/types/AbstractPortlet/AbstractPortlet.xml, written by the
 * TypeProcessor from its definition.
 */
public abstract class AbstractPortlet extends Portlet {
  public AbstractPortlet() {
    super();
  }
  /**
   * Copy constructor.
   */
  public AbstractPortlet(AbstractPortlet other) {
    super(other);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// xIpoTlDKdxt8sMpHiBdWfQ==
