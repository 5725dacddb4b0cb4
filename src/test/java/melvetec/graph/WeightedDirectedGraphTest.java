/*
 * Checks getMaximumSpanningTree on four vertices where vertices 1 and 2 are each other's best
 * head, so the result only comes out right if that cycle is contracted and then broken.
 */
package melvetec.graph;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;

public class WeightedDirectedGraphTest {
	
	@Test
	public void aCycleOfBestHeadsIsContractedAndBrokenWhereTheBestEdgeEntersIt () {
		// The reset numbers these vertices 0 to 3, which the expected string relies on.
		Vertex.resetIdCounter();
		Vector <Vertex> vertices = new Vector <Vertex>();
		for (int i=0; i<4; i++) {
			vertices.add(new Vertex());
		}
		// Each row is head, dependent, weight, and no edge enters vertex 0, so it stays the root.
		int [][] arcs = {{0, 1, 1}, {0, 2, 3}, {1, 2, 5}, {2, 1, 5}, {1, 3, 2}, {0, 3, 1}};
		Vector <WeightedDirectedEdge> edges = new Vector <WeightedDirectedEdge>();
		for (int [] arc : arcs) {
			edges.add(new WeightedDirectedEdge(vertices.get(arc[0]), vertices.get(arc[1]), arc[2]));
		}
		// 1 and 2 choose each other; entering at 2 costs 5-3, at 1 costs 5-1
		WeightedDirectedGraph mst = WeightedDirectedGraph.getMaximumSpanningTree(
				new WeightedDirectedGraph(new HashSet <Vertex>(vertices), edges));
		String tree = "";
		for (WeightedDirectedEdge edge : mst.getWeightedDirectedEdges()) {
			tree += edge.getFirstVertex().getId()+"->"+edge.getSecondVertex().getId()+" ";
		}
		// In the contracted graph 0->2 wins at -2 over -4 and 1->3 beats 0->3; these come first in
		// edge order, then the kept cycle edge 2->1.
		assertEquals("0->2 1->3 2->1 ", tree);
	}

}
