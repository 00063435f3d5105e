package generated;
import com.daldator.jcms.Content;
/**
 * Glossary: the type Glossary of WEB-INF/data/types/Glossary/Glossary.xml, written by the
 * TypeProcessor from its definition.
 */
public class Glossary extends Content {
  public Glossary() {
    super();
  }
  /**
   * Copy constructor.
   */
  public Glossary(Glossary other) {
    super(other);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// Pei5w/uofgBIuNFRqPfX+Q==
