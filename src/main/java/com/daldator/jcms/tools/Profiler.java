/*
 * Collects per-request memory, time and output-size measures for named profiling sessions and
 * averages them. Profilers live in a static registry keyed by name. startProfiling clears old data
 * and opens a session, and getRequestProfiler hands each HTTP request one RequestProfiler whose
 * endMeasures calls fill request totals and named sub-measures. endProfiling closes the session
 * and averages everything over the number of profiled requests; the getters then return those
 * averages, and getSortedAverageMeasuresMap ranks measured ids by average time. RequestProfiler
 * reports each measured id back through addMeasuredId, which locks the enclosing profiler.
 */
package com.daldator.jcms.tools;

import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public class Profiler {
  // Static
  private static final HashMap<String, Profiler> nameProfilerMap = new HashMap<String, Profiler>();

  /**
   * With create false an unknown name returns null; with create true an existing profiler is
   * returned as is, never replaced.
   */
  public static synchronized Profiler getProfiler(String name, boolean create) {
    Profiler prof = nameProfilerMap.get(name);
    if (prof == null && create) {
      prof = new Profiler(name);
      nameProfilerMap.put(name, prof);
    }
    return prof;
  }

  public static Collection<Profiler> getAllProfilers() {
    return nameProfilerMap.values();
  }

  public static synchronized void removeProfiler(String name) {
    nameProfilerMap.remove(name);
  }

  public static synchronized void removeAllProfiler() {
    nameProfilerMap.clear();
  }

  // Instance
  private final String name;

  private final ArrayList<RequestProfiler> requestProfilerList;

  private boolean isProfiling;

  private Date profilingStartDate;

  private Date profilingEndDate;

  /**
   * Ids ended at least once in any request of the current session; computeAverage looks up only
   * these ids.
   */
  private HashSet<String> measuredIdSet = new HashSet<String>();

  /**
   * Per-id arrays of memory drop, elapsed ms and size, first summed and then divided in
   * computeAverage.
   */
  private HashMap<String, long[]> averageMeasuresMap = new HashMap<String, long[]>();

  /**
   * -1 means no averages: startProfiling sets it and computeAverage keeps it when no request was
   * profiled.
   */
  private long averageConsumedMemory = -1;

  private long averageElapsedTime = -1;

  private long averageOutputSize = -1;

  /*
   * ---------------------------------------------------- Constructor
   * ----------------------------------------------------
   */

  private Profiler(String name) {
    this.name = name;
    this.requestProfilerList = new ArrayList<RequestProfiler>();
    this.isProfiling = false;
  }

  /*
   * ---------------------------------------------------- Getters & Setters
   * ----------------------------------------------------
   */

  public String getName() {
    return this.name;
  }

  /**
   * Clear existing measurement and start recording further measures.
   */
  public synchronized void startProfiling() {
    // A second call while a session runs is ignored, so data collected so far survives.
    if (!this.isProfiling) {
      this.requestProfilerList.clear();
      this.measuredIdSet.clear();
      this.averageMeasuresMap.clear();
      this.averageConsumedMemory = -1;
      this.averageElapsedTime = -1;
      this.averageOutputSize = -1;
      this.profilingStartDate = new Date();
      this.isProfiling = true;
    }
  }

  public void endProfiling() {
    if (this.isProfiling) {
      this.profilingEndDate = new Date();
      this.isProfiling = false;
      // Averages are computed once here; a measure ended after this point is only counted if
      // computeAverage runs again.
      computeAverage();
    }
  }

  public boolean isProfiling() {
    return isProfiling;
  }

  protected synchronized void addMeasuredId(String measuredId) {
    measuredIdSet.add(measuredId);
  }

  protected synchronized void computeAverage() {
    // -1 only marks "no measure"; sums must start from 0
    if (!requestProfilerList.isEmpty()) {
      averageConsumedMemory = 0;
      averageElapsedTime = 0;
      averageOutputSize = 0;
    }
    for (RequestProfiler curRequestProfiler : requestProfilerList) {
      averageConsumedMemory += curRequestProfiler.getConsumedMemory();
      averageElapsedTime += curRequestProfiler.getElapsedTime();
      averageOutputSize += curRequestProfiler.getOutputSize();
      HashMap measuresMap = curRequestProfiler.getMeasuresMap();
      for (Iterator i = measuredIdSet.iterator(); i.hasNext();) {
        String measuredId = (String) i.next();
        long[] measures = (long[]) measuresMap.get(measuredId);
        // An id missing from this request adds nothing, yet the division below still uses the full
        // request count, so an id timed at 50 ms in one of two requests averages 25.
        if (measures == null) {
          continue;
        }
        long[] averageMeasures = averageMeasuresMap.get(measuredId);
        if (averageMeasures == null) {
          // Sized from the first request that has the id; arrays recorded by endMeasures(String,
          // long) are of length 3.
          averageMeasures = new long[measures.length];
          averageMeasuresMap.put(measuredId, averageMeasures);
        }
        for (int j = 0; j < measures.length; j++) {
          averageMeasures[j] += measures[j];
        }
      }
    }

    // Integer division truncates: elapsed times of 100 and 301 over two requests give 200.
    if (requestProfilerList.size() != 0) {
      averageConsumedMemory /= requestProfilerList.size();
      averageElapsedTime /= requestProfilerList.size();
      averageOutputSize /= requestProfilerList.size();
      for (Iterator i = averageMeasuresMap.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        long[] value = (long[]) entry.getValue();
        for (int j = 0; j < value.length; j++) {
          value[j] /= requestProfilerList.size();
        }
      }
    }
  }

  /**
   * Returns null when not profiling. Otherwise one RequestProfiler is stored per request under
   * "requestProfiler." and the profiler's name, so repeated calls in the same request share it and
   * each running profiler counts the request.
   */
  public synchronized RequestProfiler getRequestProfiler(HttpServletRequest req) {
    if (!this.isProfiling) {
      return null;
    }
    RequestProfiler requestProfiler = (RequestProfiler) req.getAttribute("requestProfiler." + name);
    if (requestProfiler == null) {
      requestProfiler = new RequestProfiler();
      // The request counts toward the divisor even if endMeasures is never called, adding zero
      // memory, time and size to the sums.
      requestProfilerList.add(requestProfiler);
      req.setAttribute("requestProfiler." + name, requestProfiler);
    }
    return requestProfiler;
  }

  public long getAverageConsumedMemory() {
    return averageConsumedMemory;
  }

  public long getAverageElapsedTime() {
    return averageElapsedTime;
  }

  public long getAverageOutputSize() {
    return averageOutputSize;
  }

  public HashMap<String, long[]> getAverageMeasuresMap() {
    return averageMeasuresMap;
  }

  public long getProfiledRequestNumber() {
    return requestProfilerList.size();
  }

  public Date getStartDate() {
    return this.profilingStartDate;
  }

  public Date getEndDate() {
    return this.profilingEndDate;
  }

  /**
   * Built afresh on each call; the comparator reads averageMeasuresMap directly, so every key put
   * here must be present there.
   */
  public TreeMap<String, long[]> getSortedAverageMeasuresMap() {
    TreeMap<String, long[]> sorted = new TreeMap<String, long[]>(new TimeComparator());
    if (averageMeasuresMap == null) {
      return sorted;
    }
    sorted.putAll(averageMeasuresMap);
    return sorted;
  }

  /**
   * Holds one request's totals and its named sub-measures; endMeasures(long) sets the totals and
   * endMeasures(String, long) records one id.
   */
  public class RequestProfiler {
    private long startFreeMemory;

    private long startTime;

    private long consumedMemory = 0;

    private long elapsedTime = 0;

    private long outputSize = 0;

    private HashMap<String, long[]> measuresMap = new HashMap<String, long[]>();

    /**
     * Measures started but not yet ended, keyed by id; starting the same id twice overwrites the
     * first start.
     */
    private HashMap<String, long[]> pendingMeasuresMap = new HashMap<String, long[]>();

    protected RequestProfiler() {
    }

    public void startMeasures() {
      // Baseline memory and time are read after this call, so its duration is not part of the
      // elapsed time.
      Util.forceFullGarbageCollection(2000L);
      startFreeMemory = Profiler.getFreeMemory();
      startTime = Profiler.getTime();
    }

    public void startMeasures(String measuredId) {
      long[] pending = new long[3]; // 0 : freeMemory, 1 : time, 2 : size
      pending[0] = Profiler.getFreeMemory();
      pending[1] = Profiler.getTime();
      pendingMeasuresMap.put(measuredId, pending);
    }

    public void endMeasures(String measuredId, long size) {
      // Removing the entry makes each start good for one end; an end with no pending start records
      // nothing.
      long measures[] = pendingMeasuresMap.remove(measuredId);
      if (measures == null) {
        return;
      }
      // Becomes start free memory minus end free memory, so 500 then 300 bytes free gives 200; a
      // garbage collection in between can make it negative.
      measures[0] -= Profiler.getFreeMemory();
      measures[1] = Profiler.getTime() - measures[1];
      measures[2] = size;
      measuresMap.put(measuredId, measures);
      // Registers the id on the enclosing profiler under its lock so that computeAverage includes
      // it.
      Profiler.this.addMeasuredId(measuredId);
    }

    public void endMeasures(long outputSize) {
      long endFreeMemory = Profiler.getFreeMemory();
      long endTime = Profiler.getTime();
      // Positive when free memory dropped between startMeasures and this call.
      this.consumedMemory = startFreeMemory - endFreeMemory;
      this.elapsedTime = endTime - startTime;
      this.outputSize = outputSize;
    }

    public long getConsumedMemory() {
      return consumedMemory;
    }

    public long getElapsedTime() {
      return elapsedTime;
    }

    public long getOutputSize() {
      return outputSize;
    }

    public HashMap<String, long[]> getMeasuresMap() {
      return measuresMap;
    }

  }

  /*
   * ---------------------------------------------------- Tools
   * ----------------------------------------------------
   */

  private static long getFreeMemory() {
    return Runtime.getRuntime().freeMemory();
  }

  private static long getTime() {
    return System.currentTimeMillis();
  }

  /**
   * Orders ids by average time, largest first; equal times fall back to name order, since a zero
   * result would make the TreeMap keep only one of the ids.
   */
  class TimeComparator implements Comparator<String> {
    @Override
    public int compare(String o1, String o2) {
      long time1 = averageMeasuresMap.get(o1)[1];
      long time2 = averageMeasuresMap.get(o2)[1];
      if (time1 < time2) {
        return 1;
      } else if (time1 > time2) {
        return -1;
      }
      return o1.compareTo(o2);
    }
  }

}
