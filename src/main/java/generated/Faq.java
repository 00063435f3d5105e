package generated;
import com.daldator.jcms.Content;
/**
 * FAQ: the type Faq of WEB-INF/data/types/Faq/Faq.xml, written by the
 * TypeProcessor from its definition.
 */
public class Faq extends Content {
  public Faq() {
    super();
  }
  /**
   * Copy constructor.
   */
  public Faq(Faq other) {
    super(other);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// A7oN7mpYpl+wR5e6KnJvww==
