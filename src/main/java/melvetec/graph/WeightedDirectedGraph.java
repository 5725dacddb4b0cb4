package melvetec.graph;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class WeightedDirectedGraph {
	
	private HashSet <Vertex> vertices;
	private Vector <WeightedDirectedEdge> weightedDirectedEdges;
	
	public WeightedDirectedGraph (HashSet <Vertex> vertices, Vector <WeightedDirectedEdge> weightedDirectedEdges) {
		this.vertices              = vertices;
		this.weightedDirectedEdges = weightedDirectedEdges;
	}
	
	public Vector <WeightedDirectedEdge> getWeightedDirectedEdges () {
		return weightedDirectedEdges;
	}
	
	/**
	 * Chu-Liu/Edmonds: every vertex takes its best incoming edge, and each cycle that forms is
	 * contracted into one vertex, the contracted graph is solved the same way, and the cycle is
	 * expanded again. A vertex that no edge enters, such as the root, gets none. On equal weights
	 * the edge that comes first in the edge list wins, so the result never depends on HashSet order.
	 */
	public static WeightedDirectedGraph getMaximumSpanningTree (WeightedDirectedGraph graph) {
		Hashtable <Vertex, WeightedDirectedEdge> best = new Hashtable <Vertex, WeightedDirectedEdge>();
		for (WeightedDirectedEdge edge : graph.weightedDirectedEdges) {
			WeightedDirectedEdge old = best.get(edge.getSecondVertex());
			// The strict > keeps the earlier edge on a tie. With >= the later one would win.
			if (old==null || edge.getWeight()>old.getWeight())
				best.put(edge.getSecondVertex(), edge);
		}
		Vector <Vertex> cycle = findCycle(graph.weightedDirectedEdges, best);
		Vector <WeightedDirectedEdge> tree = new Vector <WeightedDirectedEdge>();
		if (cycle==null) {
			for (WeightedDirectedEdge edge : graph.weightedDirectedEdges) {
				// This compares edge identity, so each dependent contributes exactly the one edge
				// stored in best.
				if (best.get(edge.getSecondVertex())==edge)
					tree.add(edge);
			}
			// The tree keeps every input vertex, including a root that no edge enters.
			return new WeightedDirectedGraph(graph.vertices, tree);
		}
		// An edge entering the cycle at v is worth its weight less that of v's best edge, which it
		// would replace.
		Vertex cycleVertex = new Vertex();
		// This is a copy, so the caller's vertex set stays unchanged.
		HashSet <Vertex> contractedVertices = new HashSet <Vertex>(graph.vertices);
		contractedVertices.removeAll(cycle);
		contractedVertices.add(cycleVertex);
		Vector <WeightedDirectedEdge> contractedEdges = new Vector <WeightedDirectedEdge>();
		Hashtable <WeightedDirectedEdge, WeightedDirectedEdge> original = new Hashtable <WeightedDirectedEdge, WeightedDirectedEdge>();
		for (WeightedDirectedEdge edge : graph.weightedDirectedEdges) {
			boolean fromCycle = cycle.contains(edge.getFirstVertex());
			boolean toCycle   = cycle.contains(edge.getSecondVertex());
			// Edges inside the cycle are dropped here. The cycle's best edges are added back after
			// the recursion.
			if (fromCycle && toCycle)
				continue;
			// Example: best edge 1->2 weighs 5, so 0->2 of weight 3 enters as -2 and 0->1 of
			// weight 1 as -4. The less negative -2 wins.
			WeightedDirectedEdge contractedEdge = new WeightedDirectedEdge(
					fromCycle ? cycleVertex : edge.getFirstVertex(),
					toCycle ? cycleVertex : edge.getSecondVertex(),
					toCycle ? edge.getWeight()-best.get(edge.getSecondVertex()).getWeight() : edge.getWeight());
			contractedEdges.add(contractedEdge);
			// The map is keyed by the new edge object itself, which the recursive tree returns.
			original.put(contractedEdge, edge);
		}
		WeightedDirectedEdge entering = null;
		// Each level drops at least the cycle's own edges, so the edge count shrinks and the
		// recursion ends.
		for (WeightedDirectedEdge edge : getMaximumSpanningTree(
				new WeightedDirectedGraph(contractedVertices, contractedEdges)).weightedDirectedEdges) {
			tree.add(original.get(edge));
			// At most one tree edge enters any vertex, so entering is set at most once.
			if (edge.getSecondVertex()==cycleVertex)
				entering = original.get(edge);
		}
		for (Vertex vertex : cycle) {
			// The vertex reached by the entering edge gives up its best edge, which would close
			// the cycle.
			if (entering==null || entering.getSecondVertex()!=vertex)
				tree.add(best.get(vertex));
		}
		// The edges come in a fixed order: the contracted tree's edges first, then the remaining
		// cycle edges.
		return new WeightedDirectedGraph(graph.vertices, tree);
	}
	
	/**
	 * Follows the best incoming edges backwards from each dependent, in edge list order, and
	 * returns the vertices of the first cycle met, or null.
	 */
	private static Vector <Vertex> findCycle (Vector <WeightedDirectedEdge> edges, 
			Hashtable <Vertex, WeightedDirectedEdge> best) {
		for (WeightedDirectedEdge edge : edges) {
			Vector <Vertex> path = new Vector <Vertex>();
			Vertex vertex = edge.getSecondVertex();
			// The walk stops at a vertex with no incoming edge, such as the root, or at the first
			// repeat.
			while (vertex!=null && !path.contains(vertex)) {
				path.add(vertex);
				// A vertex without an entry in best ends the walk with null.
				vertex = best.containsKey(vertex) ? best.get(vertex).getFirstVertex() : null;
			}
			// The path can start with a tail that leads into the cycle. For example, path 5, 1, 2
			// that returns to 1 gives the cycle 1, 2.
			if (vertex!=null)
				return new Vector <Vertex>(path.subList(path.indexOf(vertex), path.size()));
		}
		return null;
	}

}
