package melvetec.graph;

/**
 * An arc from the first vertex (the head side) to the second (the dependent side).
 */
public class WeightedDirectedEdge {
	
	private Vertex firstVertex;
	private Vertex secondVertex;
	private double weight;
	
	/**
	 * The weight may be negative, because contraction stores an edge's weight less that of the
	 * best edge it replaces.
	 */
	public WeightedDirectedEdge (Vertex firstVertex, Vertex secondVertex, double weight) {
		this.firstVertex  = firstVertex;
		this.secondVertex = secondVertex;
		this.weight       = weight;
	}
	
	public Vertex getFirstVertex () {
		return firstVertex;
	}
	
	public Vertex getSecondVertex () {
		return secondVertex;
	}
	
	public double getWeight () {
		return weight;
	}

}
