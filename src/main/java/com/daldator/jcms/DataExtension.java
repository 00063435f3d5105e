/*
 * Abstract base for data that extends another `Data`. It keeps a transient link to the extended
 * data and takes its main language from it when that data is a `Publication`, otherwise from the
 * channel. Static helpers duplicate an extension, test whether a class is an extension, and map an
 * extension class to the extended class through its short name.
 */
package com.daldator.jcms;

import com.daldator.util.Util;

import java.util.HashMap;

/**
 * DataExtension defines the attributes and actions common to all Entities that extends another Entity. 
 */
public abstract class DataExtension extends Data {

  public static final String REVISION = "$Revision: 107554 $";

	/**
	 * Being transient, this link is not serialized and must be restored through `setExtendedData`.
	 * While it is null, the main language falls back to the channel language.
	 */
	protected transient Data extendedData;
	
	// ===============================================================================================================
	//
	// CONSTRUCTORS
	//
	// ===============================================================================================================

	/**
	 * Method constructor for deserialization
	 */
	public DataExtension() {
        super();
    }
	
	/**
	 * Method constructor for duplication
	 */
	public DataExtension(DataExtension d) {
        super(d);
    }

// ===============================================================================================================
//
// Dependencies
//
// ===============================================================================================================

    /**
     * Return the extendedData of the DataExtension.
     * @return the underlying data or null
     */
	public Data getExtendedData() { 
		return extendedData; 
	}
	
    /**
     * Sets the extendedData.
     * 
     * @param extendedData the extendedData to set
     */
	public void setExtendedData(Data extendedData) { 
	  this.extendedData = extendedData;
	}

	// ===============================================================================================================
	//
	// DataExtension s(tatic) m(ethod)s
	//
	// ===============================================================================================================

	public static DataExtension duplicate(DataExtension orig, Member u) {
	  if (orig == null) {
	    return null;
	  }
		// The clone has its id cleared so that `performCreate` stores it as new data owned by `u`.
		// A null original gives null.
		DataExtension copy = (DataExtension) orig.clone();
		copy.clearId();
		copy.performCreate(u);
		return copy;
	}

  public Object getFieldInMainLanguage(Object original, HashMap multilangList) {
    // Returns `original` when the main language is the channel's main language. Otherwise it
    // returns the map entry for the main language, or null if the map is null or has no entry for
    // it.
    if (channel.isMainLanguage(getMainLanguage())) {
      return original;
    } else {
      return multilangList != null ? multilangList.get(getMainLanguage()) : null;
    }
  }
  
	public String getMainLanguage() {
	  // Only a `Publication` supplies its own language; `instanceof` is already false for null.
	  if (extendedData != null && extendedData instanceof Publication) {
      return ((Publication) extendedData).getMainLanguage();
	  } else {
	    return channel.getLanguage();
	  }
	}
	
  public static boolean isDataExtension(Class<?> clazz) {
    // True for `DataExtension` itself and for every subclass.
    return DataExtension.class.isAssignableFrom(clazz);
  }

  public static Class<?> getExtendedClass(Class<?> extensionClass) {
    String extensionName = Util.getClassShortName(extensionClass);
    // Strips the last nine characters, the length of "Extension", so "ArticleExtension" gives
    // "Article". A short name under nine characters throws `StringIndexOutOfBoundsException`.
    String extendedName = extensionName.substring(0, extensionName.length() - "Extension".length());
    try {
      return channel.getClass(extendedName);
    } catch (ClassNotFoundException ex) {
      // An unknown extended class yields null instead of an exception.
      return null;
    }
  }
	
}
