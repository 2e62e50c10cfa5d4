/*
 * Holds the center, radius and color of one circle drawn by TrackPathDrawer.
 */
package unnamed;

public class Marker {
	public final Vector2 	center 		= new Vector2();
	public float 			radius;
	public int 				color;
}
