import java.awt.Graphics;
import java.awt.Rectangle;

//
// Conic curve fitted through five defining points.
//
class ConicCurve extends CurveBase {
	// the five defining points
	Point2[] points;
	// the sampled curve points and the third value of each sample;
	// segmentStart[] marks the first point of each sampled segment
	double xs[], ys[], sampleParams[];
	/**
	 * True at the first sample of each segment, which paintSelected and containsPoint use to skip the gap
	 * between segments.
	 */
	boolean segmentStart[];
	int pointCount = 0, segmentCount = 0;
	ConicFitter fit = new ConicFitter();
	Conic params = new Conic();
	CurveSubdivider solver = new CurveSubdivider();
    Rectangle bounds;
	//
	// chord chosen by the last hit test
	int startIndex = -1, endIndex = -1;
	double startX = -1, startY = -1, endX = -1, endY = -1;
	// constants; the TYPE constants are compared with params.type
	static final int TYPE_EMPTY = 0, TYPE_CROSSING_LINES = 1, TYPE_PARALLEL_LINES = 2, TYPE_LINE = 3, TYPE_CONSTANT = 4, TYPE_DOUBLE_LINE = 5, TYPE_NO_REAL_POINTS = 6, TYPE_POINT = 7, TYPE_ELLIPSE = 8, TYPE_HYPERBOLA = 9, TYPE_PARABOLA = 10;
	// numeric tolerance
	static final double EPSILON = 1e-6;
	/**
	 * Sample spacing passed to the subdivider as its tolerance.
	 */
	static final double SAMPLE_SPACING = 0.5;
	static final int HIT_RADIUS = 5;

	public ConicCurve(Point2 pt0, Point2 pt1, Point2 pt2, Point2 pt3, Point2 pt4) {
		// initialize this conic curve with five points
		points = new Point2[5];
		points[0] = pt0;
		points[1] = pt1;
		points[2] = pt2;
		points[3] = pt3;
		points[4] = pt4;
		// push five points into the array of children
		childCount = 5;
		children = new CurveBase[childCount];
		for (int i = 0; i<points.length; i++) {
			children[i] = points[i];
		}
		// default type name
		typeName="conic";
	}
	
	
	/**
	 * Draws each sample joined to the previous one, except at a segment start, where it only moves
	 * the pen.
	 */
	public void paintSelected(Graphics g, boolean showAllLabels) {
		//
		// draw the sampled points as connected segments,
		// starting over at each segment start
		//
		g.setColor(color);
		int lastX = 0, lastY = 0;
		for (int i = 0; i < pointCount; i++) {
			if (! segmentStart[i])
				drawClipped(lastX, lastY, Math.round(xs[i]), Math.round(ys[i]), thickness, false, g);
			lastX = (int)Math.round(xs[i]);
			lastY = (int)Math.round(ys[i]);
		}
	}

	/**
	 * Shifts each movable defining point by the drag delta (x - ox, y - oy); attached or dependent
	 * points stay in place.
	 */
	public void drag(int ox, int oy, double x, double y) {
		//
		// move the movable defining points along
		//
		for (int i = 0; i < points.length; i++) {
			if (points[i].movable)
				points[i].drag(ox, oy, points[i].posX + x - ox, points[i].posY + y - oy);
		}
	}

	public double distance(double x1, double y1, double x2, double y2) {
		return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}
	
	// returns whether a point (x,y) is within hitRadius of the curve
	public boolean containsPoint(int x, int y, double hitRadius) {
		// Smallest distance found so far; when nothing is closer, it stays at Double.MAX_VALUE and
		// the test fails.
		double bestDistance = Double.MAX_VALUE;
		if (params.type == TYPE_POINT) {
			// A conic of a single point is tested against that point, which has no sample.
			if (distance(x, y, params.cx, params.cy) < hitRadius)
				return true;
			else
				return false;
		}
		if (pointCount != 0 && (params.type != TYPE_EMPTY && params.type != TYPE_CONSTANT && params.type != TYPE_NO_REAL_POINTS)
				&& (params.type == TYPE_CROSSING_LINES || params.type == TYPE_PARALLEL_LINES || params.type == TYPE_LINE || params.type == TYPE_DOUBLE_LINE)) {
			// Samples are read in pairs, each pair forming one line, so pointCount is assumed to
			// be even here.
			for (int i = 0; i < pointCount; i += 2) {
				Line cur = new Line(new Point2(xs[i], ys[i]), new Point2(xs[i + 1], ys[i + 1]));
				if (cur.distance(x, y) < bestDistance) {
					bestDistance = cur.distance(x, y);
					startIndex = i; endIndex = i + 1;
					startX = xs[i]; startY = ys[i]; endX = xs[i + 1]; endY = ys[i + 1];
				}
			}	
			if (bestDistance < hitRadius)
				return true;
			else
				return false;
		}
		
		if (pointCount != 0 && params.type != TYPE_EMPTY && params.type != TYPE_CONSTANT && params.type != TYPE_NO_REAL_POINTS) {
			
			int vertex = -1;
			startIndex = -1;
			// handle all other conic classes
			for (int i = 0; i < pointCount; i++) {
				// Nearest sample vertex; its distance is the baseline that an edge foot has to
				// beat.
				if (distance(x, y, xs[i], ys[i]) < bestDistance) {
					bestDistance = distance(x, y, xs[i], ys[i]);
					vertex = i;
				}
			}
			
			for (int i = 0; i < pointCount; i++) {
				// Skips the join from the last point of one segment to the first of the next;
				// wrapping with % also skips the closing edge unless index 0 is not a segment
				// start.
				if (segmentStart[(i + 1) % pointCount])
					continue;
				Segment seg = new Segment(new Point2(xs[i], ys[i]), new Point2(xs[(i+1) % pointCount], ys[(i+1) % pointCount]));
				Point2 foot = seg.perpendicularFoot(x, y);
				if (foot != null) {
					double fdist = foot.distanceTo(x, y);
					if (fdist < bestDistance){
						bestDistance = fdist;
						startIndex = i;
						endIndex = (i+1) % pointCount;
					}
				}
			}
			if (startIndex == -1) {
				// no segment foot found: try the lines along the edges at the nearest vertex
				double dist1 = Double.MAX_VALUE, dist2 = Double.MAX_VALUE;
				// An ellipse always takes both neighbours of the vertex, wrapping around; other
				// types only take a neighbour within the same segment.
				if (params.type == TYPE_ELLIPSE || ! segmentStart[(vertex + 1) % pointCount]) {
					Point2 foot = new Line(new Point2(xs[vertex], ys[vertex]), new Point2(xs[(vertex + 1) % pointCount], ys[(vertex + 1) % pointCount])).perpendicularFoot(x, y);
					dist1 = foot.distanceTo(x, y);
					startIndex = vertex;
					endIndex = (vertex + 1) % pointCount;
				}
				if (params.type == TYPE_ELLIPSE || ! segmentStart[(vertex - 1 < 0 ? pointCount - 1 : vertex - 1)]) {
					int prev = (vertex - 1 < 0 ? pointCount - 1 : vertex - 1);
					Point2 foot = new Line(new Point2(xs[vertex], ys[vertex]), new Point2(xs[prev], ys[prev])).perpendicularFoot(x, y);
					dist2 = foot.distanceTo(x, y);
					if (dist1 != Double.MAX_VALUE) {
						if (dist2 < dist1) {
							startIndex = prev;
							endIndex = vertex;
						}
					} else {
						startIndex = prev;
						endIndex = vertex;
					}
				}
			}
			// Throws if startIndex is still -1 here, which happens when no edge or neighbour
			// qualified.
			startX = xs[startIndex];
			startY = ys[startIndex];
			endX = xs[endIndex];
			endY = ys[endIndex];
			if (bestDistance < hitRadius)
				return true;
			
			// distance from (x,y) to the line through the chosen chord
			double dx = endX - startX, dy = endY - startY;
			// A degenerate chord would make the division below zero by zero.
			if (startIndex == endIndex)
				return false;
			// Perpendicular distance from (x, y) to the infinite line through the chord: |cross
			// product| / chord length.
			double dist = Math.abs(dy * x - dx * y - dy * startX + dx * startY) / 
			Math.sqrt(dx * dx + dy * dy);
			if (dist < hitRadius)
				return true;
			else
				return false;
		}
		
		return false;
	}

	// moves pt to the point of the curve closest to (x,y)
	public void projectPoint(double x, double y, Point2 pt) {
		if (! enabled)
			return;
		// Run for its side effect of choosing the chord nearest to (x, y).
		containsPoint((int)x, (int)y, HIT_RADIUS);
		Line segment = new Line(new Point2(startX, startY), new Point2(endX, endY));
		Point2 foot = segment.perpendicularFoot(x, y);
		pt.posX = foot.posX;
		pt.posY = foot.posY;
		// set parameter for free point
		double t = solver.findClosestParam(pt.posX, pt.posY, params);
		PointD c = solver.curvePoint(t, params);
		pt.posX = c.x;
		pt.posY = c.y;
		pt.setParameter(t);
	}

	// moves pt back onto the curve at its parameter
	public boolean placePoint(Point2 pt) {
		if (! pt.enabled || ! enabled)
			return true;
		double param = pt.getParameter();
		PointD c = solver.curvePoint(param, params);
		pt.posX = c.x;
		pt.posY = c.y;
		return true;
	}

	public void rebuild() {
		//
		// apply the fit to the conic, sample it over the view
		// and copy the sample points into xs, ys and sampleParams
		//
		params.classify(fit, EPSILON);
		// Sampling area in model coordinates: the view rectangle shifted by the view origin.
		bounds = new Rectangle(-parent.originX, -parent.originY, parent.appletSize.width - 1, parent.appletSize.height - 1);
		solver.setBounds(bounds.x, bounds.y, bounds.x + bounds.width - 1, bounds.y + bounds.height - 1);
		solver.setTolerance(SAMPLE_SPACING);
		solver.setEpsilon(EPSILON);
		solver.clearSegments();
		solver.buildSegments(params);
		pointCount = 0;
		SampledCurve crv;
		// First pass counts the points of kind-2 segments so the arrays can be sized exactly.
		for (int i = 0; i<solver.getSegmentCount(); i++) { 
			crv = solver.segments[i];
			if (crv.kind() == SampledCurve.KIND_TWO) {
				pointCount += crv.count();
			}
		}
		xs = new double[pointCount];
		ys = new double[pointCount];
		sampleParams = new double[pointCount];
		segmentStart = new boolean[pointCount];
		int sample = 0;
		segmentCount = 0;
		// copy the points of each sampled segment; every other
		// hyperbola segment is stored in reverse order
		for (int i = 0; i < solver.getSegmentCount(); i++) {
			crv = solver.segments[i];
			if (crv.kind() == SampledCurve.KIND_TWO) {
				segmentCount += 1;
				for (int k = 0; k < crv.count(); k++) {
					int n = k;
					// Reverses odd-numbered hyperbola segments (the 1st, 3rd, ...).
					if (segmentCount % 2 != 0 && params.type == TYPE_HYPERBOLA)
						n = crv.count()-k-1;
					// Each sample is packed as three values: x, y, then a third value.
					xs[sample] = crv.coords[3*n];
					ys[sample] = crv.coords[3*n+1];
					sampleParams[sample] = crv.coords[3*n+2];
					segmentStart[sample] = (k == 0);
					sample = sample + 1;
				}
			}
		}
		// set the type name from the fitted conic
		if (params.type == TYPE_HYPERBOLA) {
			if (params.isSpecial)
				typeName = "rectangular_hyperbola";
			else
				typeName = "hyperbola";
		} else if (params.type == TYPE_PARABOLA)
			typeName = "parabola";
		else if (params.type == TYPE_ELLIPSE) {
			if (params.isSpecial)
				typeName = "circular_ellipse";
			else
				typeName = "ellipse";
		} else
			typeName = "conic";
	}
	
	private boolean areCollinear(int idx1, int idx2, int idx3, int idx4) {
		// Both cross products of (p2 - p1) with (p3 - p1) and with (p4 - p1) must be below
		// EPSILON.
		return Math.abs((points[idx2].posX - points[idx1].posX) * (points[idx3].posY - points[idx1].posY) - (points[idx3].posX - points[idx1].posX) * (points[idx2].posY - points[idx1].posY)) < EPSILON &&
			   Math.abs((points[idx2].posX - points[idx1].posX) * (points[idx4].posY - points[idx1].posY) - (points[idx4].posX - points[idx1].posX) * (points[idx2].posY - points[idx1].posY)) < EPSILON;
	}
	
	public void reset() {
		//
		// a conic curve is valid if its points are valid and distinct,
		// no four of them are collinear, and the fit succeeds
		//
		enabled = true;
		for (int i = 0; i < points.length && enabled; i++) {
			if (! points[i].enabled)
				enabled = false;
			for (int j = 0; j < i && enabled; j++) {
				if (distance(points[j].posX, points[j].posY, points[i].posX, points[i].posY) < EPSILON)
					enabled = false;
			}
		}
		// Checks every 4-point subset of the five points.
		if (areCollinear(0, 1, 2, 3) || areCollinear(0, 1, 2, 4) || areCollinear(0, 1, 3, 4) || areCollinear(0, 2, 3, 4) || areCollinear(1, 2, 3, 4))
			enabled = false;
		if (enabled) {
			boolean noneMovable = true;
			PointD[] tmp = new PointD[5];
			for (int i = 0; i < points.length; i++) {
				tmp[i] = new PointD(points[i].posX, points[i].posY);
				// Any attached point clears movable, and movable stays false afterwards.
				if (points[i].attached)
					movable = false;
				// noneMovable stays true only when no defining point is movable.
				noneMovable = noneMovable && ! points[i].movable;
			}
			if (movable)
				movable = ! noneMovable;
			// The arrays are rebuilt only after a successful fit; when the fit fails, the old
			// samples remain.
			enabled = fit.fit(tmp, EPSILON);
			if (enabled)
				rebuild();
		}
	}	// reset()
}	// class ConicCurve
