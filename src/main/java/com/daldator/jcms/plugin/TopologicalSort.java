package com.daldator.jcms.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>Implementation of a topological sort.</p>
 */
final class TopologicalSort {
  
  /**
   * Sorts the given graph topologically.
   */
  public static <T extends Comparable<T>> List<T> sort(DirectedGraph<T> graph) {
    // Reverse graph
    DirectedGraph<T> reversed = reverseGraph(graph);
    // Topologically sort reversed graph
    List<T> result = new ArrayList<>();
    // visited holds nodes entered; done holds nodes fully explored. Reaching a node that is
    // visited but not done means it is on the current path, which is a cycle.
    Set<T> visited = new HashSet<>();
    Set<T> done = new HashSet<>();
    for (T node : reversed) {
      explore(node, reversed, result, visited, done);
    }
    return result;
  }

  /**
   * Explores the given node s. That is, continues DFS and result list building starting at s.
   */
  private static <T extends Comparable<T>> void explore(T s, DirectedGraph<T> graph, List<T> result,
      Set<T> visited, Set<T> done) {
    if (visited.contains(s)) {
      if (done.contains(s)) {
        return;
      }
      throw new IllegalArgumentException("Graph contains a cycle.");
    }
    visited.add(s);
    for (T t : graph.edgesFrom(s)) {
      explore(t, graph, result, visited, done);
    }
    // Post-order on the reversed graph puts every node after its original predecessors. For
    // example, A->B gives [A, B].
    result.add(s);
    done.add(s);
  }

  /**
   * Returns a new graph with each edge reversed.
   */
  private static <T extends Comparable<T>> DirectedGraph<T> reverseGraph(DirectedGraph<T> graph) {
    DirectedGraph<T> result = new DirectedGraph<>(true);
    for (T u : graph) {
      result.addNode(u);
    }
    for (T u : graph) {
      for (T v : graph.edgesFrom(u)) {
        result.addEdge(v, u);
      }
    }
    return result;
  }
}
