/*
 * Groups the direct children of a category into clusters of near-identical names for the category
 * cleaner. Each child's name is turned into a clean name, which is compared with a Lucene
 * StringDistance whose getDistance returns a similarity score, where 1 means identical. A child
 * joins an existing cluster when its score reaches the threshold; otherwise it founds a new
 * cluster keyed by its own clean name. Clusters with fewer than two members are dropped before the
 * TreeMap is returned, and findCluster finds the cluster that holds a given category.
 */
package com.daldator.jcms.categorycleaner;

import com.daldator.jcms.Category;
import com.daldator.jstore.BasicStorable;
import com.daldator.util.ReverseComparator;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.lucene.search.spell.LevenshteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class CategoryClusterManager {
  private static final CategoryClusterManager SINGLETON = new CategoryClusterManager();
  private static final Logger logger = Logger.getLogger(CategoryClusterManager.class);

  private CategoryClusterManager() {
    init();
  }
  public static CategoryClusterManager getInstance() {
    return SINGLETON;
  }
  private void init() {
  }

  public Map<String, Set<Category>> getClusterMap(Category root, float similarity, StringDistance stringDistance) {
    // A missing root or a leaf root gives null rather than an empty map, so callers must handle a
    // null result.
    if (root == null || root.isLeaf()) {
      return null;
    }

    long start = System.currentTimeMillis();
    
    if (stringDistance == null) {
      // A null algorithm defaults to Levenshtein.
      stringDistance = new LevenshteinDistance();
    }
    Map<String, Set<Category>> clusters = new TreeMap<>();
    ReverseComparator comp = new ReverseComparator(new BasicStorable.CdateComparator());
    Set<? extends Category> children = root.getChildrenSet();
    boolean merge = false;
    // The name cache is created only when merge is set and the threshold is below 1.0.
    boolean hasMerge = similarity < 1.0f && merge;
    Map<Category, String> cleanNameCache = null;
    if (hasMerge) {
      cleanNameCache = new HashMap<>();
    }

    if (logger.isTraceEnabled()) {
      logger.trace("Start clustering the " + Util.getSize(children) + " children of category " + root.getId() + ". Similarity = " + similarity + ". Merge = " + merge);
    }
    for (Category child : children) {
      String cleanName = getCleanName(child, cleanNameCache);

      String bestCluster = null;
      // With a threshold of 0 every score would pass, so children are grouped only by identical
      // clean names instead of scanning the clusters.
      if (similarity == 0.0f) {
        // No need to go through all Cluster when similarity == 0
        bestCluster = cleanName;
        clusters.computeIfAbsent(bestCluster, i -> new TreeSet<Category>(comp)).add(child);

      } else {
        if (merge) {
          // Merge: get all Cluster that are similar to this cleanName and merge them
          bestCluster = findSimilarClusterWithMerge(similarity, stringDistance, clusters, cleanName, cleanNameCache);

        } else {
          // No Merge: Get just best candidate
          bestCluster = findSimilarCluster(similarity, stringDistance, clusters, cleanName, false);
        }

        if (bestCluster != null) {
          // The child joins the best-scoring cluster, and that cluster keeps its founder's clean
          // name as its key.
          clusters.get(bestCluster).add(child);
          
        } else {
          bestCluster = cleanName;
          clusters.computeIfAbsent(bestCluster, i -> new HashSet<Category>()).add(child);
        }
      }

    }
    // If cluster contains only one Element
    for (Iterator<Map.Entry<String, Set<Category>>> iter = clusters.entrySet().iterator(); iter.hasNext();) {
      Map.Entry<String, Set<Category>> entry = iter.next();
      // A cluster with one member has no duplicates, so only groups of two or more are reported.
      if (entry.getValue().size() < 2) {
        iter.remove();
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace("Clustering of " + root.getId() + " took " + (System.currentTimeMillis() - start) + " ms. "
               + clusters.size() + " clusters have been detected. Similarity = " + similarity + ". Algo: "
               + stringDistance.getClass().getSimpleName() + ". Merge = " + merge);
    }
    return clusters;
  }

  
  /**
   * Compares the clean name with each cluster key only, not with every member. Example with
   * threshold 0.85: keys scoring 0.80, 0.90 and 0.95 give the 0.95 key. The strict comparison
   * keeps the first key in sorted order on a tie, and stopAtFirst returns the first key that
   * passes.
   */
  private String findSimilarCluster(float similarity, StringDistance stringDistance, Map<String, Set<Category>> clusters,
      String cleanName, boolean stopAtFirst) {
    String bestCluster = null;
    float bestDistance = 0f;

    for (String otherClusterName : clusters.keySet()) {
      float d = stringDistance.getDistance(cleanName, otherClusterName);
      if (d >= similarity) {
        if (stopAtFirst) {
          // Return first one
          return otherClusterName;
        }
        // Store the best found
        if (d > bestDistance) {
          bestDistance = d;
          bestCluster = otherClusterName;
        }
      }
    }
    return bestCluster;
  }

  /**
   * Compares the clean name with the clean name of every member of every cluster and collects the
   * keys of all clusters that hold a match. When two or more match, all of them are folded into
   * the first key the HashSet iterator yields, and the others are removed from the map.
   */
  private String findSimilarClusterWithMerge(float similarity, StringDistance stringDistance, Map<String, Set<Category>> clusters,
      String cleanName, Map<Category, String> cleanNameCache) {
    
    Set<String> similarCluster = new HashSet<>();

    for (String otherClusterName : clusters.keySet()) {
      Set<Category> otherClusterValue = clusters.get(otherClusterName);
      for (Category otherCat : otherClusterValue) {
        String otherCleanName = getCleanName(otherCat, cleanNameCache);

        float d = stringDistance.getDistance(cleanName, otherCleanName);
        if (d >= similarity) {
          similarCluster.add(otherClusterName);
        }
      }
    }

    int similarSize = similarCluster.size();
    if (similarSize == 0) {
      // no similar cluster
      return null;
    } 
    
    if (similarSize == 1) {
      // one cluster
      return similarCluster.iterator().next();
    }
    
    // More than one cluster exist: merge them into the first one
    Iterator<String> iter = similarCluster.iterator();
    String bestCluster = iter.next();
    Set<Category> bestClusterSet = clusters.get(bestCluster);
    while (iter.hasNext()) {
      String toRemoveCluster = iter.next();
      bestClusterSet.addAll(clusters.remove(toRemoveCluster));
    }

    return bestCluster;
  }

  
  /**
   * Also return clean name and can use a cache to store computed cleanname
   */
  private String getCleanName(Category cat, Map<Category, String> cleanNameCache) {
    String cleanName = null;
    // The assignment inside the condition reads the cache once, and a cached value is returned
    // without being recomputed.
    if (cleanNameCache != null && (cleanName = cleanNameCache.get(cat)) != null) {
      // Use cache if exists
      return cleanName;
    }
    String name = cat.getName().trim();
    // Hyphens, underscores, commas, semicolons, dots and slashes become spaces before Util.buildID
    // builds the clean name.
    String separatorRegex = "[-_,;./]";
    name = name.replaceAll(separatorRegex, " ");

    cleanName = Util.buildID(name);
    if (cleanNameCache != null) {
      cleanNameCache.put(cat, cleanName);
    }
    
    return cleanName;
  }

  
  /**
   * Scans the clusters in turn and returns the first one that contains cat. It returns null when
   * cat or the map is null, or when no cluster holds cat. Each set tests membership by its own
   * rules, which for a TreeSet means its comparator.
   */
  public Set<Category> findCluster(Category cat, Map<String, Set<Category>> clusterMap) {
    if (cat == null || clusterMap == null) {
      return null;
    }
    for (Set<Category> catSet : clusterMap.values()) {
      if (catSet.contains(cat)) {
        return catSet;
      }
    }
    return null;
  }
}
