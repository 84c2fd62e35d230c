/**
 * Intersection of a conic with a line, segment or polygon edge, chosen by a branch number and a
 * side.
 */
class IntersectionPoint extends Point2 {
	
	ConicCurve conic = null;
	Line segment;
	boolean sideFlag;
	long branch;
	Point2 bound = null;
	Polygon polygon = null;
	int resultIndex;
	
	static double PROXIMITY_EPS = .0000001;
	//
	// constants
	// only the types needed for the conic forms used in the code are listed
	static final int TYPE_ELLIPSE = 8, TYPE_HYPERBOLA = 9, TYPE_PARABOLA = 10;
	
	public IntersectionPoint() {
		super(0,0);
		free = false;
	}

	// intersection of the conic with a line or segment;
	// bits 8-14 of nearestPoint give the branch
	public IntersectionPoint(ConicCurve curve, Line segment, long nearestPoint) {
		this();
		this.segment = segment;
		conic=curve;
		// Low 16 bits only; the branch is bits 8-14, so 0x0300 gives branch 3.
		branch = nearestPoint%65536;
		branch = (branch >> 8) & 0x7F; // branch from bits 8-14
		sideFlag = (conic.params.type == TYPE_PARABOLA && segment.startPoint.y == segment.endPoint.y) ? (branch != 0) : (branch == 0);
		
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
		resultIndex = tracer.trace();
	}


	//
	// intersection of the conic with edge number edge of a polygon;
	// bits 8-14 of nearestPoint give the branch
	public IntersectionPoint(ConicCurve curve, Polygon poly, int edge, long nearestPoint) {
		this();
		conic = curve;
		segment = new Segment(poly.vertices[edge], poly.vertices[(edge+1)%poly.vertices.length]);
		polygon = poly;
		branch = nearestPoint%65536;
		branch = (branch >> 8) & 0x7F; // branch from bits 8-14
		sideFlag = (conic.params.type == TYPE_PARABOLA && segment.startPoint.y == segment.endPoint.y) ? (branch != 0) : (branch == 0);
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
		resultIndex=tracer.trace();
	}
	
	
	// intersection of the conic with a line or segment,
	// avoiding the given point
	public IntersectionPoint(ConicCurve curve, Line segment, long nearestPoint, Point2 avoid) {
		this();
		this.segment = segment;
		conic=curve;
		branch = nearestPoint%65536;
		branch = (branch >> 8) & 0x7F; // branch from bits 8-14
		sideFlag = (conic.params.type == TYPE_PARABOLA && segment.startPoint.y == segment.endPoint.y) ? (branch != 0) : (branch == 0);
		
		if ((segment instanceof Segment) != (conic.params.type == ConicCurve.TYPE_HYPERBOLA)) {
			sideFlag = !sideFlag;
			if (branch % 2 == 0)
				branch++;
			else
				branch--;
		}
		
		// Set before computeIntersection so the avoided point steers the root choice.
		bound = avoid;
		computeIntersection();
		BranchTracer tracer = new BranchTracer(this, curve, segment, branch);
		resultIndex=tracer.trace();
	}

	//
	// intersects the conic with the line through segment; the root is
	// chosen by sideFlag, and the other root is tried when the first lies
	// outside the segment or on the point to avoid
	//
	public void computeIntersection() {
		
		valid = false;
		
		if (conic.valid && 
				(
						(segment.valid && polygon == null) ||
						(polygon != null && polygon.valid)
				)) {
			double angle,yint = 0;
			double[] distances	=	new	double[2];
			int axisLike = 0;
			
			//
			// set up quadratic equation to solve.
			//  axisLike flags the case where the segment is vertical
			//
			double qa = 0, qb = 0, qc = 0;
			if (Math.abs(segment.startPoint.x - segment.endPoint.x) > PROXIMITY_EPS) {
				// segment is not vertical
				angle = (segment.startPoint.y - segment.endPoint.y) / (segment.startPoint.x - segment.endPoint.x);
				yint = segment.endPoint.y - (segment.endPoint.x * angle);
				// Substituting y = m·x + c into the conic gives qa·x² + qb·x + qc = 0.
				qa = conic.fit.coefA + angle*angle*conic.fit.coefB + 2*angle*conic.fit.coefXY;
				qb = 2*(angle*yint*conic.fit.coefB + yint*conic.fit.coefXY + angle*conic.fit.coefY + conic.fit.coefX);
				qc = conic.fit.coefC + 2*yint*conic.fit.coefY + yint*yint*conic.fit.coefB; 
			} else {
				// segment is vertical
				angle = segment.startPoint.x;
				// For a vertical line x = k, the quadratic is in y.
				qa = conic.fit.coefB;
				qb = 2*(segment.startPoint.x * conic.fit.coefXY + conic.fit.coefY);
				qc = conic.fit.coefC + conic.fit.coefA * segment.startPoint.x * segment.startPoint.x + 2*segment.startPoint.x * conic.fit.coefX;
				axisLike = 1;
			}
			
			int solution = conic.solver.solveQuadratic(qa, qb, qc, distances);
			if (solution > 0) {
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
				if (((axisLike == 0 && segment.startPoint.x - segment.endPoint.x > PROXIMITY_EPS) ||
						(axisLike != 0 && segment.startPoint.y > segment.endPoint.y)))
					index = 1 - index;
				
				if (axisLike == 0) {
					this.x=distances[index];
					this.y=angle*x+yint;
				} else {
					this.x = angle;
					this.y = distances[index];
				}
				valid=true;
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
				
				int resultIndex = tracer.nextIndex();
				
				if (resultIndex != -1) {
					Point2 p = tracer.pointAt(resultIndex);
					if (p.valid) {
						// Invalidates the partner point when it lies within 0.0001 of this one, so
						// the two branches do not both report the same intersection.
						if (Math.abs(p.x - this.x) < 0.0001 && Math.abs(p.y - this.y) < 0.0001)
							p.valid = false;
					}
				}

				// Falls back to the other root when this one lies off the segment or on the
				// avoided point.
				if (!segment.within(this.x, this.y) || (bound != null && bound.distance(this.x, this.y) < PROXIMITY_EPS)) {
					if (solution > 1) {
						// try alternate point.
						double oldX = this.x;
						double oldY = this.y;
						if (axisLike == 0) {
							this.x = distances[1-index];
							this.y = (angle*distances[1-index]+yint);
						} else {
							this.x = angle;
							this.y = distances[1-index];
						}
						if (segment.within(this.x, this.y)) {
							if (polygon == null)
								tracer = new BranchTracer(new Point2(this.x, this.y), conic, segment, other);
							else
								tracer = new BranchTracer(new Point2(this.x, this.y), conic, polygon, other);
							// The alternate root is kept only when no partner point is found
							// there.
							if (tracer.nextIndex() == -1) {
								// found right point
							} else {
								this.x = oldX;
								this.y = oldY;
								valid = false;
							}
						} else {
							this.x = oldX;
							this.y = oldY;
							valid = false;
						}
					}
					else valid=false;
				}

			}
		}
	}	// computeIntersection()

	//
	// recomputes the location while conic and segment are valid
	//
	public void update() {
		// A polygon's validity replaces the segment's own.
		if (conic.valid && (segment.valid && polygon == null || polygon != null && polygon.valid)) {
			computeIntersection();
		} else {
			valid = false;
		}
	}	// update()
}
