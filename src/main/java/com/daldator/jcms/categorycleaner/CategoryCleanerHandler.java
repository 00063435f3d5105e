/*
 * Backs an admin form that groups sibling categories with similar names, then merges those groups
 * or dismisses them. init resolves the root (the tag root by default), clamps the similarity
 * percentage and picks a string-distance algorithm. It then loads the cluster map from the
 * session, recomputing it through CategoryClusterManager on a compute request or when none is
 * stored. processAction checks access and edit rights before running a merge or a cluster removal
 * against that session map, and getRedirect sends the browser back to the page with the same root,
 * similarity and algorithm.
 */
package com.daldator.jcms.categorycleaner;

import com.daldator.jcms.Category;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.ReverseComparator;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.lucene.search.spell.JaroWinklerDistance;
import org.apache.lucene.search.spell.LevenshteinDistance;
import org.apache.lucene.search.spell.LuceneLevenshteinDistance;
import org.apache.lucene.search.spell.NGramDistance;
import org.apache.lucene.search.spell.StringDistance;

public class CategoryCleanerHandler extends JcmsFormHandler {

  private static final String SESSION_CLUSTER_MAP = "category-cleaner-clusterMap";
  protected Category         categoryRoot;
  /**
   * Similarity threshold as a percentage from 0 to 100; it is divided by 100 before clustering.
   */
  protected int              similarity          = 100;

  // Operation
  protected boolean          opCompute;
  protected boolean          opMerge;
  protected boolean          opRemove;
  
  // Normal Parameter
  protected SortedSet<Category> catSet;
  protected String           newName;
  protected Category         elderCat;
  protected List<Category>   catList;
  protected List<String>     catNameList;
  protected StringDistance   stringDistance;
  protected String           similarityAlgorithm;
  /**
   * Maps each cluster key to its categories; it is kept in the HTTP session between requests, so
   * merges and removals edit the same map the page shows.
   */
  protected Map<String, Set<Category>> clusterMap;

  // Operation parameter
  protected String           clusterId;


  @Override
  protected void init() {
    super.init();
    
    if (categoryRoot == null) {
      categoryRoot = channel.getTagRoot();
    }
    // init cluster map
    initClusterMap();
  }
  
  private void initClusterMap() {
    // Values out of range fall back to 100, the strictest threshold.
    if (similarity > 100 || similarity < 0) {
      similarity = 100;
    }
    SimilarityAlgorithm algo = SimilarityAlgorithm.getFromName(similarityAlgorithm);
    if (algo == null) {
      algo = SimilarityAlgorithm.LEVENSHTEIN;
    }
    stringDistance = algo.getStringDistance();
    // Writes back the canonical name, so the redirect and the form show the algorithm actually
    // used, for example Levenshtein when the requested name is unknown.
    similarityAlgorithm = algo.getName();
    
    clusterMap = (Map<String, Set<Category>>) getSession().getAttribute(SESSION_CLUSTER_MAP);
    if (opCompute || clusterMap == null) {
      // Example: similarity 85 becomes a threshold of 0.85f.
      clusterMap = CategoryClusterManager.getInstance().getClusterMap(categoryRoot, similarity / 100.0f, stringDistance);
      getSession().setAttribute(SESSION_CLUSTER_MAP, clusterMap);
    }
  }
  

  @Override
  public boolean processAction() throws IOException {
    if (!checkAccess("admin/dev/category-cleaner")) {
      sendForbidden(request, response);
      return true;
    }

    if (loggedMember == null || !loggedMember.canEditCategories()) {
      sendForbidden();
      return true;
    }
    // A merge is tried before a removal, and at most one of them runs per request.
    if (validateMerge()) {
      return performMerge();
    }
    if (validateRemove()) {
      return performRemove();
    }
    
    return false;
  }
  
  
  boolean validateMerge() throws IOException {
    if (!opMerge) {
      return false;
    }
    if (Util.getSize(catSet) < 2) {
      return false;
    }
    if (elderCat == null) {
      return false;
    }
    if (Util.isEmpty(newName)) {
      return false;
    }
    return true;
  }

  boolean performMerge() throws IOException {
    boolean hasFailed = false;
    // The elder is taken out so it is not merged into itself; it is put back only after the merge
    // loop succeeds.
    catSet.remove(elderCat);
    for(Category cat : catSet) {
      if (cat.mergeWith(elderCat, loggedMember).hasFailed()) {
        hasFailed = true;
      }
    }
    if (hasFailed) {
      return false;
    }
    // The elder is renamed only when the chosen name differs from its current one; a failed rename
    // still lets the clusters be cleaned below.
    if (!newName.equals(elderCat.getName())) {
      // New name for the elder cat
      Category upd = (Category) elderCat.getUpdateInstance();
      upd.setName(newName);
      if (upd.checkAndPerformUpdate(loggedMember).hasFailed()) {
        hasFailed = true;
      }
    }
    catSet.add(elderCat);
    // Removes every merged category, the elder included, from all clusters, and discards any
    // cluster left with fewer than two members.
    for(Iterator<Map.Entry<String, Set<Category>>> iter = clusterMap.entrySet().iterator(); iter.hasNext();) {
      Map.Entry<String, Set<Category>> entry = iter.next();
      entry.getValue().removeAll(catSet);
      if (entry.getValue().size() < 2) {
        iter.remove();
      }
    }
    return !hasFailed;
  }
  
  
  boolean validateRemove() throws IOException {
    if (!opRemove) {
      return false;
    }
    if (Util.isEmpty(clusterId)) {
      return false;
    }
    return true;
  }

  boolean performRemove() throws IOException {
    // Dismisses the cluster from the session map only; no category is changed.
    clusterMap.remove(clusterId);
    return false;
  }
  
  
  @Override
  public String getRedirect() {
    // The query string carries the root, similarity and algorithm, so the reloaded page keeps the
    // same settings while the cluster map comes back from the session.
    return "admin/tools/categoryCleaner/categoryCleaner.jsp?categoryRootId=" + JcmsUtil.getId(categoryRoot) + "&similarity=" + similarity + "&similarityAlgorithm=" + similarityAlgorithm;
  }

  
  public Map<String, Set<Category>> getClusterMap() {
    return clusterMap;
  }
  
  public void setCategoryRootId(String categoryId) {
    categoryRoot = channel.getCategory(categoryId);
  }
  
  public Category getCategoryRoot() {
    return categoryRoot;
  }
  
  
  public String getProposedName() {
    if (elderCat == null) {
      return "";
    }
    // The default merged name is the elder's name passed through Util.recapitalize, or an empty
    // string when setCids has not run.
    return Util.recapitalize(elderCat.getName());
  }
  
  public void setOpCompute(boolean value) {
    opCompute = true;
  }
  public void setOpMerge(boolean value) {
    opMerge = true;
  }
  public void setOpRemove(boolean value) {
    opRemove = true;
  }
  
  public void setClusterId(String clusterId) {
    this.clusterId = clusterId;
  }
  
  public void setCids(String[] ids) {
    // Sorts the selection in reversed creation-date order, so first() picks the elder that the
    // others merge into. The ids must resolve to at least one category, because first() throws
    // NoSuchElementException on an empty set.
    catSet = new TreeSet<>(new ReverseComparator(Category.getCdateComparator()));
    catSet.addAll(channel.getDataSet(ids, Category.class, true));
    elderCat = catSet.first();
    catList = new ArrayList<>(catSet);
    // Names are read in the user's language and kept in the same order as catList.
    catNameList = catList.stream().map(cat -> cat.getName(userLang)).collect(Collectors.toList());
  }
  
  public void setNewName(String newName) {
    this.newName = newName;
  }

  public List<Category> getCatList() {
    return catList;
  }
  public List<String> getCatNameList() {
    return catNameList;
  }

  public void setSimilarity(String value) {
    // Parsed with 100 as the default value; init later clamps the result to the range 0 to 100.
    this.similarity = Util.toInt(value, 100);
  }
  public int getAvailableSimilarity() {
    return similarity;
  }
  
  
  public void setSimilarityAlgorithm(String similarityAlgorithm) {
    this.similarityAlgorithm = similarityAlgorithm;
  }
  public String getAvailableSimilarityAlgorithm() {
    return similarityAlgorithm;
  }
  public List<String> getSimilarityAlgorithmNames() {
    List<String> names = new ArrayList<>();
    for (SimilarityAlgorithm algorithm : SimilarityAlgorithm.values()) {
      names.add(algorithm.getName());
    }
    return names;
  }
  

  public static enum SimilarityAlgorithm {
    DAMERAU_LEVENSHTEIN("Damerau-Levenshtein", DamerauLevenshteinDistance.class),
    JARO_WINKLER("Jaro-Winkler", JaroWinklerDistance.class),
    LEVENSHTEIN("Levenshtein", LevenshteinDistance.class),
    LUCENE_LEVENSHTEIN("Lucene-Levenshtein", LuceneLevenshteinDistance.class),
    NGRAM("NGram", NGramDistance.class);
    
    String name = null;
    Class<? extends StringDistance> sdClass = null;
    SimilarityAlgorithm(String name, Class<? extends StringDistance> sdClass) {
      this.name = name;
      this.sdClass = sdClass;
    }
    public String getName() {
      return name;
    }
    public StringDistance getStringDistance() {
      try {
        // Builds a new instance on each call through the class's no-arg constructor, and returns
        // null if reflection fails.
        return sdClass.newInstance();

      } catch (InstantiationException | IllegalAccessException ex) {
        // cannot be
        return null;
      }
    }
    
    /**
     * Matches the display name exactly, case included; a null or unknown name gives null, which
     * init replaces with LEVENSHTEIN.
     */
    public static SimilarityAlgorithm getFromName(String name) {
      if (name == null) {
        return null;
      }
      for (SimilarityAlgorithm algorithm : SimilarityAlgorithm.values()) {
        if (name.equals(algorithm.getName())) {
          return algorithm;
        }
      }
      return null;
    }
  }
}
