package com.daldator.jcms.fileprocessor.processingmanagement;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Type of processing (for processor event)
 */
public enum ProcessingType {
  /**
   * Unknown processing
   */
  UNKNOWN(0),
  /**
   * Processing
   */
  PROCESSING(1),
  /**
   * Parsing
   */
  PARSING(2);
  
  /*
   * cache of association : code -> ProcessingType
   */
  private static final Map<Integer, ProcessingType> codeToTypeMap = new HashMap<Integer, ProcessingType>();
  static {
    // Built once at class load. Codes 0 to 2 must stay distinct, or a later constant hides an
    // earlier one in get.
    for (ProcessingType type : EnumSet.allOf(ProcessingType.class)) {
      codeToTypeMap.put(Integer.valueOf(type.getCode()),
          type);
    }
  }
  
  /**
   * Find the matching type for given code. If none matches, "{@link #UNKNOWN}" is returned.
   * @param code
   * @return the associated {@link ProcessingType} or "{@link #UNKNOWN}" if none match
   */
  public static ProcessingType get(int code) {
    // An unknown code gives UNKNOWN, the same result as code 0.
    ProcessingType processingType = codeToTypeMap.get(Integer.valueOf(code));
    return processingType == null ? UNKNOWN : processingType;
  }
  
  private int code;

  private ProcessingType(int code) {
    this.code = code;
  }

  /**
   * Get the code of this type
   * @return the code of this type
   */
  public int getCode() {
    return code;
  }
}
