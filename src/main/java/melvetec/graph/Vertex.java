/*
 * Gives each new vertex the next number of a static counter, which resetIdCounter sets back to
 * zero.
 */
package melvetec.graph;

public class Vertex {
	
	private static int idCounter = 0;
	private int id;
	
	public Vertex () {
		id = idCounter++;
	}
	
	public static void resetIdCounter () {
		idCounter = 0;
	}
	
	public int getId () {
		return id;
	}

}
