class DerivedPoint extends PathPoint
	{
	Circle viewport;
	boolean deferred;

  public DerivedPoint(Line aSuperport, Circle aViewport, long aParameter, boolean deferred) {
        segment = aSuperport;
        viewport = aViewport;
        circle = new Arc(aViewport.center, aViewport.radius);
        // parameter3 takes bits 8 to 14 of the low 16 bits, so 0x0305 gives 3. Zero selects
        // reversed.
        parameter3 = (aParameter % 65536L) >> 8 & 0x7f;
		reversed = (parameter3 == 0);
		this.deferred = deferred;
		// On a segment the choice flips: reversed inverts and the low bit toggles, 0↔1 and 2↔3.
		if (aSuperport instanceof Segment) {
			reversed = !reversed;
			if (parameter3%2 == 0) parameter3 ++;
			else parameter3 --;
		}
		placeOnPath(aViewport);
		if (enabled && !aViewport.isOnArc(posX, posY)) enabled = false;
		// When deferred, BranchTracer is skipped and solutionIndex is not set here.
		if (!this.deferred) solutionIndex = (new BranchTracer(this, aViewport, aSuperport, parameter3)).trace();
        }

	// intersection with the side i of a polygon
	public DerivedPoint(Circle aSuperport, long aParameter, Polygon aPolygon, int i, boolean deferred) {
        viewport = aSuperport;
        segment = new Segment(aPolygon.vertices[i], 
                   (aPolygon.vertices[(i+1)%aPolygon.vertices.length]));
        circle = new Arc(aSuperport.center, aSuperport.radius);
        parameter3 = (aParameter % 65536L) >> 8 & 0x7f;
		reversed = (parameter3 == 0);
		polygon = aPolygon;
		this.deferred = deferred;
		reversed = !reversed;
		// The side index goes above bit 8 before the toggle, which touches only bit 0. Side 2 with
		// parameter3 1 ends as 512.
		parameter3 += i << 8;
		if (parameter3%2 == 0) parameter3 ++;
		else parameter3 --;
		placeOnPath(aSuperport); 
		if (enabled && (!aSuperport.isOnArc(posX, posY) || (polygon != null && !polygon.enabled))) enabled = false;
		if (!this.deferred) 
		  solutionIndex = (new BranchTracer(this, aSuperport, aPolygon, parameter3)).trace();
   }
   
  public DerivedPoint(Line aSuperport, Circle aViewport, long aParameter, Point2 avoid, boolean deferred) {
        segment = aSuperport;
        viewport = aViewport;
        circle = new Arc(aViewport.center, aViewport.radius);
        parameter3 = (aParameter % 65536L) >> 8 & 0x7f;
		reversed = (parameter3 == 0);
		this.avoid = avoid;
		this.deferred = deferred;
		if (aSuperport instanceof Segment) {
			reversed = !reversed;
			if (parameter3%2 == 0) parameter3 ++;
			else parameter3 --;
		}
		placeOnPath(aViewport);
		if (enabled && !aViewport.isOnArc(posX, posY)) enabled = false;
		if (!this.deferred) solutionIndex = (new BranchTracer(this, aViewport, aSuperport, parameter3)).trace();
        }

	

	public void reset() {
        if (!(!viewport.enabled || (polygon == null && !segment.enabled) ||
         (polygon != null && !polygon.enabled))) {
              // The circle copies the viewport on each reset so it follows a moved viewport.
              circle.center = viewport.center;
             circle.radius = viewport.radius;
          placeOnPath(viewport);
          if (enabled && !viewport.isOnArc(posX, posY)) enabled = false;
        }
        else {
         enabled = false;
         }
        }
	}
