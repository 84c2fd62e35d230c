/**
 * Holds a pair of double x and y coordinates, set by the constructor.
 */
public class PointD {
	double x,y; // coordinates

	public PointD(double xx, double yy) {
		x = xx;
		y = yy;
	}
}
