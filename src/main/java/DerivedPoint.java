class DerivedPoint extends PathPoint
	{
	Circle arc;
	boolean skipTrace;

  public DerivedPoint(Line aLine, Circle anArc, long aCode, boolean skip) {
        segment = aLine;
        arc = anArc;
        circle = new Arc(anArc.center, anArc.radius);
        // branch takes bits 8 to 14 of the low 16 bits, so 0x0305 gives 3. Zero selects
        // reversed.
        branch = (aCode % 65536L) >> 8 & 0x7f;
		reversed = (branch == 0);
		this.skipTrace = skip;
		// On a segment the choice flips: reversed inverts and the low bit toggles, 0↔1 and 2↔3.
		if (aLine instanceof Segment) {
			reversed = !reversed;
			if (branch%2 == 0) branch ++;
			else branch --;
		}
		placeOnPath(anArc);
		if (enabled && !anArc.isOnArc(posX, posY)) enabled = false;
		// When skipTrace is set, BranchTracer is skipped and tracerIndex is not set here.
		if (!this.skipTrace) tracerIndex = (new BranchTracer(this, anArc, aLine, branch)).register();
        }

	// intersection with the side i of a polygon
	public DerivedPoint(Circle anArc, long aCode, Polygon aPolygon, int i, boolean skip) {
        arc = anArc;
        segment = new Segment(aPolygon.vertices[i], 
                   (aPolygon.vertices[(i+1)%aPolygon.vertices.length]));
        circle = new Arc(anArc.center, anArc.radius);
        branch = (aCode % 65536L) >> 8 & 0x7f;
		reversed = (branch == 0);
		polygon = aPolygon;
		this.skipTrace = skip;
		reversed = !reversed;
		// The side index goes above bit 8 before the toggle, which touches only bit 0. Side 2 with
		// branch 1 ends as 512.
		branch += i << 8;
		if (branch%2 == 0) branch ++;
		else branch --;
		placeOnPath(anArc); 
		if (enabled && (!anArc.isOnArc(posX, posY) || (polygon != null && !polygon.enabled))) enabled = false;
		if (!this.skipTrace) 
		  tracerIndex = (new BranchTracer(this, anArc, aPolygon, branch)).register();
   }
   
  public DerivedPoint(Line aLine, Circle anArc, long aCode, Point2 avoid, boolean skip) {
        segment = aLine;
        arc = anArc;
        circle = new Arc(anArc.center, anArc.radius);
        branch = (aCode % 65536L) >> 8 & 0x7f;
		reversed = (branch == 0);
		this.avoid = avoid;
		this.skipTrace = skip;
		if (aLine instanceof Segment) {
			reversed = !reversed;
			if (branch%2 == 0) branch ++;
			else branch --;
		}
		placeOnPath(anArc);
		if (enabled && !anArc.isOnArc(posX, posY)) enabled = false;
		if (!this.skipTrace) tracerIndex = (new BranchTracer(this, anArc, aLine, branch)).register();
        }

	

	public void reset() {
        if (!(!arc.enabled || (polygon == null && !segment.enabled) ||
         (polygon != null && !polygon.enabled))) {
              // The circle copies the arc on each reset so it follows a moved arc.
              circle.center = arc.center;
             circle.radius = arc.radius;
          placeOnPath(arc);
          if (enabled && !arc.isOnArc(posX, posY)) enabled = false;
        }
        else {
         enabled = false;
         }
        }
	}
