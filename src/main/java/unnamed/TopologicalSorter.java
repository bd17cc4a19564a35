package unnamed;

import java.util.ArrayList;
import java.util.HashSet;

public final class TopologicalSorter {

    public final androidx.core.util.Pools.SimplePool pool = new androidx.core.util.Pools.SimplePool(10);
     public final androidx.collection.SimpleArrayMap graph = new androidx.collection.SimpleArrayMap<>();
     public final ArrayList sorted = new ArrayList<>();
     public final HashSet visiting = new HashSet<>();

     // Depth-first visit: appends node after all of its dependencies; a node met again while still in progress means a cycle.
     public final void visit(Object node, ArrayList sortedNodes, HashSet children) {
      // Finished nodes are skipped, so a shared dependency is appended only once.
      if (sortedNodes.contains(node)) {
         return;
      } else if (children.contains(node)) {
         throw new RuntimeException("This graph contains cyclic dependencies");
      } else {
         children.add(node);
         // A node with no entry in graph has no dependencies.
         ArrayList edges = (ArrayList) graph.getOrDefault(node, null);
         if (edges != null) {
            int n = edges.size();

            for (int i = 0; i < n; i++) {
               visit(edges.get(i), sortedNodes, children);
            }
         }

         // Removal from the current path must happen before the node counts as done. Example:
         // edges A→B and B→C, visiting A leaves sortedNodes as C, B, A.
         children.remove(node);
         sortedNodes.add(node);
      }
   }
}
