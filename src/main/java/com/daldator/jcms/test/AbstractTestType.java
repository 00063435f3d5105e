/*
 * Abstract Content subclass whose three constructors (no argument, a Publication, or another
 * instance) each only pass their argument, if any, to the matching Content constructor.
 */
package com.daldator.jcms.test;

import com.daldator.jcms.Content;
import com.daldator.jcms.Publication;

public abstract class AbstractTestType extends Content {

                                       public AbstractTestType() {
                                         super();
    
    
                                       }

public AbstractTestType(Publication p) {
  super(p);
    
  
}

public AbstractTestType(AbstractTestType p) {
  super(p);
    
}

} // end of class
