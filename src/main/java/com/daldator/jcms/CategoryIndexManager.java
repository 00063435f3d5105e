package com.daldator.jcms;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Singleton holding in-memory indexes keyed by category: direct children, and direct and
 * including-descendant sets of publications and of contents. Each index is read and written only
 * through the AbstractIndexManager helpers.
 */
public class CategoryIndexManager extends AbstractIndexManager {

  private static CategoryIndexManager singleton = null;

  private CategoryIndexManager() {
    // Nothing
  }

  /**
   * @return The CategoryIndexManager singleton
   */
  public static synchronized CategoryIndexManager getInstance() {
    // Lazy creation under the class lock, so every caller gets the same instance.
    if (singleton == null) {
      singleton = new CategoryIndexManager();
    }
    return singleton;
  }

  /**
   * Direct children only. CategoryListener adds and removes a category under its parent on create,
   * update and delete.
   */
  private Map<Category, Set<Category>> childrenSetIndex = new HashMap<>();

  /**
   * @return the index of the children set of a category
   */
  public Set<Category> getChildrenSet(Category c) {
    return getIndexWithSet(childrenSetIndex, c);
  }

  /**
   * Set the index of the children set of a category.
   *
   * @param c
   * @param children
   */
  public void setChildrenSet(Category c, Set<Category> children) {
    // Replaces the whole children set of c, unlike addChild and removeChild, which change one
    // member.
    setIndexWithSet(childrenSetIndex, c, children);
  }

  /**
   * Clear the index of the children set of a category.
   *
   * @param c
   */
  public void clearChildrenSet(Category c) {
    clearIndex(childrenSetIndex, c);
  }

  /**
   * Update the index by adding a given child to the children set of a category
   *
   * @param cat
   *          , a parent cat
   * @param child
   * @return true if the record was added (ie. not already in the index)
   */
  public boolean addChild(Category cat, Category child) {
    return addIndexWithSet(childrenSetIndex, cat, child);
  }

  /**
   * Update the index by removing a given child from the children set of a category
   *
   * @param cat
   *          , a parent cat
   * @param child
   * @return true if the record was removed (ie. was already in the index)
   */
  public boolean removeChild(Category cat, Category child) {
    return removeIndexWithSet(childrenSetIndex, cat, child);
  }

  /* ********************************************
   * Index for publication set
   * ********************************************/

  /*
   * Index for the publication set
   */
  private Map<Category, Set<Publication>> publicationSetIndex = new HashMap<>();

  /**
   * @return the index of the publication set of a category
   */
  public Set<Publication> getPublicationSet(Category c) {
    return getIndexWithSet(publicationSetIndex, c);
  }

  /**
   * Update the index by adding a given publication to the publication set of a category
   * 
   * @param cat
   *          , a parent cat
   * @param child
   * @return true if the record was added (ie. not already in the index)
   */
  public boolean addPublication(Category cat, Publication child) {
    return addIndexWithSet(publicationSetIndex, cat, child);
  }

  /**
   * Update the index by removing a given publication from the publication set of a category
   *
   * @param cat
   *          , a parent cat
   * @param child
   * @return true if the record was removed (ie. was already in the index)
   */
  public boolean removePublication(Category cat, Publication child) {
    return removeIndexWithSet(publicationSetIndex, cat, child);
  }

  /* ********************************************
   * Index for allPublication set
   * ********************************************/

  /*
   * Index for the publication set including children
   */
  private Map<Category, Set<Publication>> allPublicationSetIndex = new HashMap<>();

  /**
   * @return the index of the publication set of a category (including children)
   */
  public Set<Publication> getAllPublicationSet(Category c) {
    return getIndexWithSet(allPublicationSetIndex, c);
  }

  /**
   * Set the index of the all publication set of a category (including children)
   */
  public void setAllPublicationSet(Category c, Set<Publication> set) {
    setIndexWithSet(allPublicationSetIndex, c, set);
  }

  /**
   * Update the index by adding a given publication to the all publication set of a category
   * 
   * @param cat
   *          , a parent cat
   * @param child
   * @return true if the record was added (ie. not already in the index)
   */
  public boolean addAllPublication(Category cat, Publication child) {
    return addIndexWithSet(allPublicationSetIndex, cat, child);
  }

  /**
   * Update the index by removing a given publication from the all publication set of a category
   *
   * @param cat
   *          , a parent cat
   * @param child
   * @return true if the record was removed (ie. was already in the index)
   */
  public boolean removeAllPublication(Category cat, Publication child) {
    return removeIndexWithSet(allPublicationSetIndex, cat, child);
  }

  /* ********************************************
   * Index for content set
   * ********************************************/

  /*
   * Index for the content set
   */
  private Map<Category, Set<Content>> contentSetIndex = new HashMap<>();

  /**
   * @return the index of the content set of a category
   */
  public Set<Content> getContentSet(Category c) {
    return getIndexWithSet(contentSetIndex, c);
  }

  /**
   * Update the index by adding a given content to the content set of a category
   * 
   * @param cat
   *          , a parent cat
   * @param child
   * @return true if the record was added (ie. not already in the index)
   */
  public boolean addContent(Category cat, Content child) {
    return addIndexWithSet(contentSetIndex, cat, child);
  }

  /**
   * Update the index by removing a given content from the content set of a category
   * 
   * @param cat
   *          , a parent cat
   * @param child
   * @return true if the record was removed (ie. was already in the index)
   */
  public boolean removeContent(Category cat, Content child) {
    return removeIndexWithSet(contentSetIndex, cat, child);
  }

  /* ********************************************
   * Index for allContent set
   * ********************************************/

  /*
   * Index for the content set including children
   */
  private Map<Category, Set<Content>> allContentSetIndex = new HashMap<>();

  /**
   * @return the index of the content set of a category (including children)
   */
  public Set<Content> getAllContentSet(Category c) {
    return getIndexWithSet(allContentSetIndex, c);
  }

  /**
   * Set the index of the all content set of a category (including children)
   */
  public void setAllContentSet(Category c, Set<Content> set) {
    setIndexWithSet(allContentSetIndex, c, set);
  }
  /**
   * Update the index by adding a given content to the all content set of a category
   * 
   * @param cat
   *          , a parent cat
   * @param child
   * @return true if the record was added (ie. not already in the index)
   */
  public boolean addAllContent(Category cat, Content child) {
    return addIndexWithSet(allContentSetIndex, cat, child);
  }

  /**
   * Update the index by removing a given content from the all content set of a category
   * 
   * @param cat
   *          , a parent cat
   * @param child
   * @return true if the record was removed (ie. was already in the index)
   */
  public boolean removeAllContent(Category cat, Content child) {
    return removeIndexWithSet(allContentSetIndex, cat, child);
  }

}
