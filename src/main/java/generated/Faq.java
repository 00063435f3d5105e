package generated;

import com.daldator.jcms.Content;

/**
 * FAQ: the content that FAQ entries link to.
 * Written in the shape the TypeProcessor gives generated types: one field per type field, with its
 * accessors, the generic field access, the copy constructor and the XML export and import.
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
