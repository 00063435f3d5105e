package com.daldator.jcms.mashup;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jcms.Data;
import com.daldator.jstore.Storable;

/**
 * Data listener used to keep an import index up to date.
 */
public class ImportDataListener extends BasicStoreListener {

  public static final String REVISION = "$Revision: 27753 $";

  @Override
  public void handleCreate(Storable st, boolean loading) {
    Data d = (Data) st;
    ImportManager.getInstance().indexImportedData(d);
  }
    
  /**
   * Data has been deleted. Remove it from the index.
   */
  @Override
  public void handleDelete(Storable st, boolean loading) {
    Data d = (Data) st;
    ImportManager.getInstance().unindexImportedData(d);
  }

}
