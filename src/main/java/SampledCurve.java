/**
 * Storage grows by GROWTH points at a time. coords holds three doubles per point, so the first add
 * allocates 300 and copies 3*count existing values.
 */
public class SampledCurve {
/**
 * Curve kind
 */
public static final int KIND_ONE = 1;

/**
 * Curve kind
 */
public static final int KIND_TWO = 2;

private int kind;
private int count = 0;
private int capacity = 0;
private final int GROWTH = 100;   // grow by 100 points each time we run out

/**
 * x, y, z triples of the stored points
 */
public double coords[] = null;

/**
 * Creates a new SampledCurve of the requested kind.
 * @param aKind KIND_ONE or KIND_TWO
 */
public SampledCurve(int aKind) {
	kind = aKind;
	}
	
/**
 * Returns the kind of this curve
 */
public int kind() {
	return kind;
	}

/**
 * Returns the number of points.
 */
public int count() {
	return count;
	}

/**
 * Adds the x, y, z coordinates for a point in the curve.
 * @param x x coordinate
 * @param y y coordinate
 * @param z z coordinate
 */
public void addPoint(double x, double y, double z) {
	if (count == capacity) {
		capacity += GROWTH;
		double newCoords[] = new double[3*capacity];
		for (int i=3*count-1; i>=0; i--) {
			newCoords[i] = coords[i];
		}
		coords = newCoords;
		newCoords = null;
	}
	// z is clamped to ±1E20, so 5E25 is stored as 1E20. x and y are stored unchanged.
	if (Math.abs(z) > 1E20) {
		if (z > 0) z = 1E20;
		else z = -1E20;
	}
	coords[3*count] = x;
	coords[3*count+1] = y;
	coords[3*count+2] = z;
	count++;
	}

protected void finalize() throws Throwable {
	coords = null;
	super.finalize();
	}


}
