package com.daldator.jcms.plugin;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * <p>A directed graph: nodes, and edges from a node to others.</p>
 *
 * @param <T> the type of the nodes
 * @see TopologicalSort
 */
final class DirectedGraph<T extends Comparable<T>> implements Iterable<T> {

  /** The edges going out of each node. */
  private final Map<T, Set<T>> graph;

  private final boolean sorted;

  /**
   * @param sorted true to iterate over the nodes, and over the edges of a node, in their natural
   *          order; false to keep the order in which they were added
   */
  DirectedGraph(boolean sorted) {
    this.sorted = sorted;
    this.graph = sorted ? new TreeMap<T, Set<T>>() : new LinkedHashMap<T, Set<T>>();
  }

  /**
   * Adds a node, with no edge.
   *
   * @return false if the node was already in the graph
   */
  public boolean addNode(T node) {
    if (graph.containsKey(node)) {
      return false;
    }
    graph.put(node, sorted ? new TreeSet<T>() : new LinkedHashSet<T>());
    return true;
  }

  /**
   * Adds an edge from a node to another, both nodes being added if missing.
   */
  public void addEdge(T start, T dest) {
    addNode(start);
    addNode(dest);
    graph.get(start).add(dest);
  }

  /**
   * @return the nodes an edge goes to from the given node
   * @throws IllegalArgumentException if the node is not in the graph
   */
  public Set<T> edgesFrom(T node) {
    Set<T> edges = graph.get(node);
    if (edges == null) {
      throw new IllegalArgumentException("Node " + node + " is not in the graph.");
    }
    return Collections.unmodifiableSet(edges);
  }

  @Override
  public Iterator<T> iterator() {
    return Collections.unmodifiableSet(graph.keySet()).iterator();
  }

}
