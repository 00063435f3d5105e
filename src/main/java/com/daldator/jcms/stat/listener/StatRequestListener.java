package com.daldator.jcms.stat.listener;

import com.daldator.jcms.stat.StatEntry;
import com.daldator.util.Util;

import java.util.Map;

@SuppressWarnings({"rawtypes"})
public class StatRequestListener extends AbstractStatFieldListener {
	
	/** The Constant REVISION. */
	public static final String REVISION = "$Revision: 27753 $";
	
  protected int maxSamples = 0;
  protected int requestSamples = 0;
  
  protected long  requestCount = 0;
  public long averageRequestProcess = 0;
  
  public StatRequestListener(int pMaxSamples) {
    maxSamples = pMaxSamples;
  }
  
  @Override
  public boolean validateEntry(StatEntry pStatEntry) {
    return super.validateEntry(pStatEntry);
  }
  
  
  @Override
  public void handleEndOfStatEntries(Map pDataMap) {

    if (requestCount > 0) {
      // During processing averageRequestProcess holds the summed durations in milliseconds. It
      // becomes the mean only here.
      averageRequestProcess = averageRequestProcess / requestCount;
    }
  }
  
  @Override
  public void processEntry(StatEntry pStatEntry, Object pObject, Map pDataMap) {
    // if samples
    if (maxSamples > 0) {
      // With sampling, the counter is tested before it is incremented, so maxSamples + 1 entries
      // are skipped before one is counted. For maxSamples 2, entries 1 to 3 are skipped and the
      // 4th is measured.
      if (requestSamples++ <= maxSamples) {
        return;
      }
      
      requestSamples = 0; // reset sample counter
    }
    
    // A missing date reads as 0, and entries with no start or end date are ignored.
    long startTimeMs = Util.toLong(pStatEntry.getStatValue("startDate"), 0);
    long endTimeMs = Util.toLong(pStatEntry.getStatValue("endDate"), 0);

    // skip entries without start or end date
    if (startTimeMs == 0 || endTimeMs == 0) {
      return;
    }
      
    averageRequestProcess += endTimeMs - startTimeMs;
    requestCount += 1;
  }
  
}
