package generated;
import com.daldator.jcms.portlet.Portal;
/**
 * Abstract portal: the type AbstractPortal of WEB-INF/data/types/AbstractPortal/AbstractPortal.xml, written by the
 * TypeProcessor from its definition.
 */
public abstract class AbstractPortal extends Portal {
  public AbstractPortal() {
    super();
  }
  /**
   * Copy constructor.
   */
  public AbstractPortal(AbstractPortal other) {
    super(other);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// UTT3YtYmGkcHBTENbDPTXA==
