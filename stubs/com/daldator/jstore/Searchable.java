/*
 * Replacement, written for this project, for the maker's object store library: a stored object
 * that gives the texts it can be found by.
 */
package com.daldator.jstore;

public interface Searchable {

  String[] getSearchStrings();
}
