package com.daldator.jcms.extradbdata;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Manager related to the {@link ExtraDBData} type.
 *
 */
public class ExtraDBDataManager {

  public static final String REVISION = "$Revision: 118093 $";

  
  /**
   * Retrieve extra data Object 
   * 
   * @param data related data
   * @param keyName name key we want to retrieve
   * @return ExtraDBData object 
   */
  public static ExtraDBData getExtraDBData(Data data, String keyName) {
    // Matches on both data id and key name, so each (data, name) pair is expected to have at most
    // one row. saveExtraDBData keeps that rule by updating an existing row instead of inserting a
    // second one. data must not be null.
    return HibernateUtil.queryUnique(ExtraDBData.class, 
            new String[] { ExtraDBData.DATA_ID_COLUMN, ExtraDBData.NAME_COLUMN }, 
            new String[] { data.getId(), keyName}, 
            ExtraDBData.NAME_COLUMN);
  }

  public static String getExtraDBDataValue(Data d, String keyName) {
	// saveExtraDBData never stores a null value, so null here means no row for this key.
	ExtraDBData extraDBData = getExtraDBData(d, keyName);
	return extraDBData != null ? extraDBData.getValue() : null;
  }

  /**
   * Save a simple ExtraDBData type object containing a key name and a value
   * 
   * @param data related data
   * @param keyName key name
   * @param value associated value, <code>null</code> to delete the entry
   * @return old value stored in database or null it was empty
   */
  public static String saveExtraDBData(Data data, String keyName, String value) {
		ExtraDBData extraDBData = getExtraDBData(data, keyName);
		if (extraDBData != null) {
			String oldValue = extraDBData.getValue();
			// A null value deletes the row instead of storing null.
			if (value == null) {
				HibernateUtil.delete(extraDBData, false);
			} else {
				extraDBData.setValue(value);
				HibernateUtil.save(extraDBData);
			}
			return oldValue;
		} else {
			// No row and a null value means there is nothing to delete and nothing is saved.
			if (value != null) {
				HibernateUtil.save(new ExtraDBData(data, keyName, value));
			}
			return null;
		}
	
  }
  
  /**
   * Get related keys (and associated values) for given data
   * @param data related data
   */
  public static List<ExtraDBData> getExtraDBDataList(Data data) {
    return HibernateUtil.query(ExtraDBData.class, ExtraDBData.DATA_ID_COLUMN, data.getId());
  }
  
  /**
   * Get related keys (and associated values) for given data
   * @param data related data
   */
  public static Map<String, String> getExtraDBDataMap(Data data) {
	List<ExtraDBData> extraDatas = getExtraDBDataList(data);
	// Returns null, not an empty map, when the data has no rows.
	if (Util.isEmpty(extraDatas)) {
	  return null;
	}
	
	Map<String, String> extraDataMap = new HashMap<String, String>();
	for (ExtraDBData extraData : extraDatas) { 
	  // If duplicate names exist, the last row in query order wins.
	  extraDataMap.put(extraData.getName(), extraData.getValue());
	}
	return extraDataMap;
  }
  
  /**
   * Save a set of key names associated date for a given data in the extra table
   * @param data related data
   * @param map key names and their values
   * @param cleanBeforeSave remove all previous extra data before saving
   */
  public static void saveExtraDBDataMap(Data data, Map<String, String> map, boolean cleanBeforeSave) {
    // A null map does nothing, even when cleanBeforeSave is true.
    if (map == null) return;
    
    // Clearing first drops keys that are absent from map. Without it those keys are kept, and only
    // the map's own keys are written.
    if (cleanBeforeSave) {
      removeAllExtraDBData(data);
    }
    
    for (Map.Entry<String, String> entry : map.entrySet()) {
      String name = entry.getKey(), value = entry.getValue();
      // A null value in the map deletes that key.
      saveExtraDBData(data, name, value);
    }
    
  }
  
  /**
   * Remove associated extra data
   * 
   * @param data related data
   * @return number of deleted rows
   */
  public static int removeAllExtraDBData(Data data) {
	return HibernateUtil.deleteQuery(ExtraDBData.class, ExtraDBData.DATA_ID_COLUMN, data.getId(), false);
  }
  
}
