package generated;

import com.daldator.jcms.Content;

/**
 * Glossary: the content that glossary entries link to.
 * Written in the shape the TypeProcessor gives generated types: one field per type field, with its
 * accessors, the generic field access, the copy constructor and the XML export and import.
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
