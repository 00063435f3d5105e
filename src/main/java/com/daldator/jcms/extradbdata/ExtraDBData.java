package com.daldator.jcms.extradbdata;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;

/**
 * <p>
 * This class models an extra row data. The provided table defines objects which
 * store simple String key/value associated to any Data.
 * </p>
 * <p>
 * You should never use it directly as it is. Use the corresponding manager
 * instead.
 * </p>
 * 
 * @see com.daldator.jcms.extradbdata.ExtraDBDataManager
 */
public class ExtraDBData implements DBData {
  
  public static final String REVISION = "$Revision: 22169 $";
  
  /**
   * Looked up once when the class loads; getData and setDataId both resolve ids through this
   * channel.
   */
  private static final Channel channel = Channel.getChannel();
  
  /**
   * Related data column
   */
  public static String DATA_ID_COLUMN = "dataId";
  
  /**
   * Key to retrieve value
   */
  public static String NAME_COLUMN = "name";
  
  /**
   * String value associated to key
   */
  public static String VALUE_COLUMN = "value";
  
  /**
   * Default Constructor
   */
  public ExtraDBData() {
    
  }
  
  /**
   * Constructor with parameters
   */
  public ExtraDBData(Data  data, String name, String value) {
    // Only the Data reference is kept. getDataId reads the id from it on demand, and getData looks
    // the object up again by that id.
    this.data  = data;
    this.name  = name;
    this.value = value;
  }
  
  /**
   * Corresponding related data.
   */
  private Data data;

  /**
   * Set related data
   */
  public void setData(Data data) { this.data = data; }
  
  /**
   * @return data related to this object
   */
  public Data getData() { return channel.getData(getDataId()); }
  
  /**
   * Provides access to row primary key
   */
  private Long rowId;
  
  /**
   * @param rowId
   *          the row pk to set
   */
  @Override
	public void setRowId(Long rowId) {
    this.rowId = rowId;
  }
  
  /**
   * @return the row pk
   */
  @Override
	public Long getRowId() {
    return this.rowId;
  }

  /**
   * Set related data id
   */
  public void setDataId(String dataId) { this.data = channel.getData(dataId); }
  
  /**
   * @return data id related to this object
   */
  public String getDataId() {
    // Without a related data the id is null, and getData then passes that null id to the channel.
    if (data == null) return null;
    return data.getId();
  }

  private String name;
  public void setName(String name) { this.name = name; }
  public String getName() { return this.name; }
  
  /**
   * String value associated to the key
   */
  private String value;
  public void setValue(String value) { this.value = value; }
  public String getValue() { return this.value; }
  
}
