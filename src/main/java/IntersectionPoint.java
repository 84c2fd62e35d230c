/**
 * Intersection of a conic with a line, segment or polygon edge, chosen by a branch number and a
 * side.
 */
class IntersectionPoint extends Point2 {
	
	ConicCurve conic = null;
	Line segment;
	boolean sideFlag;
	long branch;
	Point2 avoid = null;
	Polygon polygon = null;
	int tracerIndex;
	
	static double PROXIMITY_EPS = .0000001;
	//
	// constants
	// only the types needed for the conic forms used in the code are listed
	static final int TYPE_ELLIPSE = 8, TYPE_HYPERBOLA = 9, TYPE_PARABOLA = 10;
	
	public IntersectionPoint() {
		super(0,0);
		movable = false;
	}

	// intersection of the conic with a line or segment;
	// bits 8-14 of code give the branch
	public IntersectionPoint(ConicCurve curve, Line segment, long code) {
		this();
		this.segment = segment;
		conic=curve;
		// Low 16 bits only; the branch is bits 8-14, so 0x0300 gives branch 3.
		branch = code%65536;
		branch = (branch >> 8) & 0x7F; // branch from bits 8-14
		sideFlag = (conic.params.type == TYPE_PARABOLA && segment.startPoint.posY == segment.endPoint.posY) ? (branch != 0) : (branch == 0);
		
		// Flips side and pairs the branch (0↔1, 2↔3) when exactly one of "is a segment" and "is a
		// hyperbola" holds.
		if ((segment instanceof Segment) != (conic.params.type == ConicCurve.TYPE_HYPERBOLA)) {
			sideFlag = !sideFlag;
			if (branch % 2 == 0)
				branch++;
			else
				branch--;
		}
		computeIntersection();
		BranchTracer tracer = new BranchTracer(this, curve, segment, branch);
		tracerIndex = tracer.register();
	}


	//
	// intersection of the conic with edge number edge of a polygon;
	// bits 8-14 of code give the branch
	public IntersectionPoint(ConicCurve curve, Polygon poly, int edge, long code) {
		this();
		conic = curve;
		segment = new Segment(poly.vertices[edge], poly.vertices[(edge+1)%poly.vertices.length]);
		polygon = poly;
		branch = code%65536;
		branch = (branch >> 8) & 0x7F; // branch from bits 8-14
		sideFlag = (conic.params.type == TYPE_PARABOLA && segment.startPoint.posY == segment.endPoint.posY) ? (branch != 0) : (branch == 0);
		// The edge number is moved into bits 8 and up, so each edge gets its own branch pair while
		// the low bit still selects the side.
		branch += (edge << 8);
		if (conic.params.type != ConicCurve.TYPE_HYPERBOLA) {
			sideFlag = !sideFlag;
			if (branch % 2 == 0)
				branch++;
			else
				branch--;
		}
		computeIntersection();
		BranchTracer tracer = new BranchTracer(this, curve, poly, branch);
		tracerIndex=tracer.register();
	}
	
	
	// intersection of the conic with a line or segment,
	// avoiding the given point
	public IntersectionPoint(ConicCurve curve, Line segment, long code, Point2 avoid) {
		this();
		this.segment = segment;
		conic=curve;
		branch = code%65536;
		branch = (branch >> 8) & 0x7F; // branch from bits 8-14
		sideFlag = (conic.params.type == TYPE_PARABOLA && segment.startPoint.posY == segment.endPoint.posY) ? (branch != 0) : (branch == 0);
		
		if ((segment instanceof Segment) != (conic.params.type == ConicCurve.TYPE_HYPERBOLA)) {
			sideFlag = !sideFlag;
			if (branch % 2 == 0)
				branch++;
			else
				branch--;
		}
		
		// Set before computeIntersection so the avoided point steers the root choice.
		this.avoid = avoid;
		computeIntersection();
		BranchTracer tracer = new BranchTracer(this, curve, segment, branch);
		tracerIndex=tracer.register();
	}

	//
	// intersects the conic with the line through segment; the root is
	// chosen by sideFlag, and the other root is tried when the first lies
	// outside the segment or on the point to avoid
	//
	public void computeIntersection() {
		
		enabled = false;
		
		if (conic.enabled && 
				(
						(segment.enabled && polygon == null) ||
						(polygon != null && polygon.enabled)
				)) {
			double slope,yint = 0;
			double[] roots	=	new	double[2];
			int axisLike = 0;
			
			//
			// set up quadratic equation to solve.
			//  axisLike flags the case where the segment is vertical
			//
			double qa = 0, qb = 0, qc = 0;
			if (Math.abs(segment.startPoint.posX - segment.endPoint.posX) > PROXIMITY_EPS) {
				// segment is not vertical
				slope = (segment.startPoint.posY - segment.endPoint.posY) / (segment.startPoint.posX - segment.endPoint.posX);
				yint = segment.endPoint.posY - (segment.endPoint.posX * slope);
				// Substituting y = m·x + c into the conic gives qa·x² + qb·x + qc = 0.
				qa = conic.fit.coefA + slope*slope*conic.fit.coefB + 2*slope*conic.fit.coefD;
				qb = 2*(slope*yint*conic.fit.coefB + yint*conic.fit.coefD + slope*conic.fit.coefE + conic.fit.coefF);
				qc = conic.fit.coefC + 2*yint*conic.fit.coefE + yint*yint*conic.fit.coefB; 
			} else {
				// segment is vertical
				slope = segment.startPoint.posX;
				// For a vertical line x = k, the quadratic is in y.
				qa = conic.fit.coefB;
				qb = 2*(segment.startPoint.posX * conic.fit.coefD + conic.fit.coefE);
				qc = conic.fit.coefC + conic.fit.coefA * segment.startPoint.posX * segment.startPoint.posX + 2*segment.startPoint.posX * conic.fit.coefF;
				axisLike = 1;
			}
			
			int rootCount = conic.solver.solveQuadratic(qa, qb, qc, roots);
			if (rootCount > 0) {
				int index;
				//
				// pick the root for this side, swapped when the
				// segment runs backwards
				//
				if (sideFlag)
					index=0;
				else
					index=1;
				// Swaps roots when the segment runs right-to-left or downward, so side is relative
				// to segment direction.
				if (((axisLike == 0 && segment.startPoint.posX - segment.endPoint.posX > PROXIMITY_EPS) ||
						(axisLike != 0 && segment.startPoint.posY > segment.endPoint.posY)))
					index = 1 - index;
				
				if (axisLike == 0) {
					this.posX=roots[index];
					this.posY=slope*posX+yint;
				} else {
					this.posX = slope;
					this.posY = roots[index];
				}
				enabled=true;
				//
				// a point of the complementary branch lying on
				// this point is made invalid
				//
				BranchTracer tracer = null;
				long other;
				// The partner branch is the one differing in the lowest bit.
				if (branch % 2 == 0)
					other = branch + 1;
				else
					other = branch - 1;
				if (polygon == null)
					tracer = new BranchTracer(this, conic, segment, other);
				else
					tracer = new BranchTracer(this, conic, polygon, other);
				
				int partnerIndex = tracer.findIndex();
				
				if (partnerIndex != -1) {
					Point2 p = tracer.pointAt(partnerIndex);
					if (p.enabled) {
						// Invalidates the partner point when it lies within 0.0001 of this one, so
						// the two branches do not both report the same intersection.
						if (Math.abs(p.posX - this.posX) < 0.0001 && Math.abs(p.posY - this.posY) < 0.0001)
							p.enabled = false;
					}
				}

				// Falls back to the other root when this one lies off the segment or on the
				// avoided point.
				if (!segment.within(this.posX, this.posY) || (avoid != null && avoid.distanceTo(this.posX, this.posY) < PROXIMITY_EPS)) {
					if (rootCount > 1) {
						// try alternate point.
						double oldX = this.posX;
						double oldY = this.posY;
						if (axisLike == 0) {
							this.posX = roots[1-index];
							this.posY = (slope*roots[1-index]+yint);
						} else {
							this.posX = slope;
							this.posY = roots[1-index];
						}
						if (segment.within(this.posX, this.posY)) {
							if (polygon == null)
								tracer = new BranchTracer(new Point2(this.posX, this.posY), conic, segment, other);
							else
								tracer = new BranchTracer(new Point2(this.posX, this.posY), conic, polygon, other);
							// The alternate root is kept only when no partner point is found
							// there.
							if (tracer.findIndex() == -1) {
								// found right point
							} else {
								this.posX = oldX;
								this.posY = oldY;
								enabled = false;
							}
						} else {
							this.posX = oldX;
							this.posY = oldY;
							enabled = false;
						}
					}
					else enabled=false;
				}

			}
		}
	}	// computeIntersection()

	//
	// recomputes the location while conic and segment are valid
	//
	public void reset() {
		// A polygon's validity replaces the segment's own.
		if (conic.enabled && (segment.enabled && polygon == null || polygon != null && polygon.enabled)) {
			computeIntersection();
		} else {
			enabled = false;
		}
	}	// reset()
}
