/*
 * Restricts a data listener keyed on the "id" field to entries whose object class is assignable to
 * the configured class. When pUsePublicationWS is true, it reports the workspace of the first
 * Publication among the collected objects instead of the parent's workspace.
 */
package com.daldator.jcms.stat.listener;

import com.daldator.jcms.Publication;
import com.daldator.jcms.stat.StatEntry;

@SuppressWarnings({"rawtypes"})
public class StatPublicationListener  extends StatDataListener {
  
  /** The Constant REVISION. */
  public static final String REVISION = "$Revision: 27753 $";

  protected boolean usePublicationWS = false;

  public StatPublicationListener(String pName, String pSuffix, boolean pValidate, Class pClass, boolean pUsePublicationWS) {
    super(pName, "id", pSuffix, pValidate, pClass, pUsePublicationWS);
    usePublicationWS = pUsePublicationWS;
  }
  
  @Override
  public boolean validateEntry(StatEntry pStatEntry) {
    if (!super.validateEntry(pStatEntry)) {
      return false;
    }

    Class objClazz = getStatEntryClass(pStatEntry);
    // Entries whose class cannot be resolved are rejected, as are those of an unrelated type.
    if (objClazz == null || !super.clazz.isAssignableFrom(objClazz)) {
      return false;
    }
    
    return true;
  }
  
  @Override
  public Object processWorkspace(StatEntry pStatEntry) {
    if (!usePublicationWS) {
      return super.processWorkspace(pStatEntry);
    }
    
    // If no collected object is a Publication, the parent's workspace is used after all.
    for (Object obj : tmpObjs) {
      if (obj != null && obj instanceof Publication) {
        return ((Publication) obj).getWorkspace();
      }
    }
    
    return super.processWorkspace(pStatEntry);
  }
  
}
