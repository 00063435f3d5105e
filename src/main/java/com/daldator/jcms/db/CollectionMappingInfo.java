package com.daldator.jcms.db;

/**
 * This class is used to have informations about mapping's collection configuration 
 */ 

public class CollectionMappingInfo {

  // columns from table
  String idColumn;          // APP: primary key
  /**
   * The fields are package-private with no validation. Code in this package may set them directly,
   * and any field left unset stays null. The accessor names use the entitiyTable spelling.
   */
  String entitiyTable;      // DATA: entity table

  // columns from many to many relationship table in mapping file
  String collectionTable;   // mapping name of the relationship table
  String itemIdColumn;      // DATA: foreign key to link to entity table
  String valueColumn;       // DATA: foreign key to link to the many part

  public String getIdColumn() {
    return idColumn;
  }
  
  public void setIdColumn(String idColumn) {
    this.idColumn = idColumn;
  }
  
  public String getEntitiyTable() {
    return entitiyTable;
  }
  
  public void setEntitiyTable(String entitiyTable) {
    this.entitiyTable = entitiyTable;
  }
  
  public String getCollectionTable() {
    return collectionTable;
  }
  
  public void setCollectionTable(String collectionTable) {
    this.collectionTable = collectionTable;
  }
  
  public String getItemIdColumn() {
    return itemIdColumn;
  }
  
  public void setItemIdColumn(String itemIdColumn) {
    this.itemIdColumn = itemIdColumn;
  }
  
  public String getValueColumn() {
    return valueColumn;
  }
  
  public void setValueColumn(String valueColumn) {
    this.valueColumn = valueColumn;
  }

}
