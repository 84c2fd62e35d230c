/**
 * A point placed on an object (line, circle, polygon, axes or
 * a direction from a point) by the value of a parameter.
 */
class ParamPoint extends Point2
{
  Handle measure; // the value of the parameter
  CurveBase source; // the object on which the point is located
  Point2 basePoint; // aux point (for arc and axes)
  double angle; // For straight lines (the origin of the line is a point)
  Path axes = null; // coordinate system on which the point is located
  int axisIndex; // index of the axis (0 or 1)

  /**
   * Every constructor starts the point not movable at (0, 0); updatePosition places it.
   */
  public ParamPoint(CurveBase aSource, Handle aMeasure) {
        super(0.0, 0.0);
        movable = false;
        source = aSource;
        basePoint = null;
        measure = aMeasure;
	}
  public ParamPoint (Arc anArc, Point2 aBasePoint, Handle aMeasure) {
        super(0.0, 0.0);
        movable = false;
        source = anArc;
        basePoint = aBasePoint;
        measure = aMeasure;
	}
  public ParamPoint (Path someAxes, int anAxis, Handle aMeasure) {
        super(0.0, 0.0);
        movable = false;
        axes = someAxes;
        axisIndex = anAxis;
        source = someAxes.axes[anAxis];
        basePoint = someAxes.origin;
        measure = aMeasure;
	}
  public ParamPoint (Point2 aPoint, Handle aMeasure,double anAngle) {
        super(0.0, 0.0);
        movable = false;
        source = aPoint;
        measure = aMeasure;
        angle = anAngle;
	}
  
  public void updatePosition() {
       movable = false;
      if ((source instanceof Vector2) || (source instanceof Ray) || (source instanceof Ray2) ||(source instanceof DependentPoint)) {
      	// a is the signed angle at startPoint between a point 1000 units to its right and
      	// endPoint.
      	double a = ((Line)source).startPoint.signedAngle(
      		((Line)source).startPoint.posX+1000,((Line)source).startPoint.posY,
      		((Line)source).endPoint.posX,((Line)source).endPoint.posY);
        double md = measure.value;
        if (axes != null) {
          // On axes, the value is turned from radians into gradians (200/π) or degrees (180/π)
          // before scaling the axis deltas, so π/2 becomes 90 degrees.
          if (measure.unit.equals("gr")) md = 200.0*md/Math.PI;
          else if (measure.unit.equals("°") || measure.unit.equals("deg")) md = 180.0*md/Math.PI;
          posX = ((Line)source).startPoint.posX + axes.deltaX[axisIndex]*md;
          posY = ((Line)source).startPoint.posY + axes.deltaY[axisIndex]*md;
        }
        else {
          posX = ((Line)source).startPoint.posX + CabriJava.unitScale*md*Math.cos(a);
          posY = ((Line)source).startPoint.posY + CabriJava.unitScale*md*Math.sin(a);
        }
      }
      else if (source instanceof Arc) {
        // A radius under 1E-5 puts the point on the center and keeps the division below away from
        // zero.
        if (((Arc) source).radius < 1E-5) {
          posX = ((Arc) source).center.posX;
          posY = ((Arc) source).center.posY;
        }
        else {
          // Length over radius gives the turn in radians: value 2, unitScale 1 and radius 4 turn
          // basePoint by 0.5 around the center.
          double arcLength = measure.value*CabriJava.unitScale/((Arc) source).radius;
          posX = basePoint.posX;
          posY = basePoint.posY;
          rotateAround(((Arc) source).center, Math.cos(arcLength), Math.sin(-arcLength));
        }
      	if (source.enabled && basePoint.enabled && measure.enabled) enabled = true;
      	else enabled = false;
      }
      else if (source instanceof Point2) { // straight line only, if source is a point
         double md = measure.value*CabriJava.unitScale;
         posX = ((Point2) source).posX + md*Math.cos(angle);
         posY = ((Point2) source).posY + md*Math.sin(angle);
         // Only this branch makes the point movable.
         movable = true;
         }
      else if (source instanceof Polygon) {
      	
      	  double perim = measure.value*CabriJava.unitScale;
      	  
      	  // An infinite length would never be used up by the side walks below.
      	  if (Math.abs(perim) == Double.POSITIVE_INFINITY) {
      	  	enabled = false;
      	  }
      	  else {
      	  	int curP = 0, curS = 0;
          	double length = 0.0;

      	  	// Walks forward from vertex 0, wrapping, until reaching the side that holds the
      	  	// remaining distance. A square of side 10 and length 25 stops on side 2–3, 5 units
      	  	// from vertex 2.
      	  	if (perim >= 0) {
      	  	  curS = -1;
      	  	  	   
      	    	  // walk along the sides until the remaining length falls inside one
      	    	  while (perim >= 0) {
          		curS = (curS + 1) % (((Polygon) source).vertices.length);
          		curP = (curP + 1) % (((Polygon) source).vertices.length);
          		length = ((Polygon) source).vertices[curS].distanceTo(((Polygon) source).vertices[curP].posX, ((Polygon) source).vertices[curP].posY);
      	    		perim -= length;
          	    }
          	    Arc cir = new Arc(((Polygon) source).vertices[curS], length+perim);
          	    Segment seg = new Segment(((Polygon) source).vertices[curS], ((Polygon) source).vertices[curP]);
          	    Point2 pp = new PathPoint(seg, cir, 0x01, false);

          	    posX = pp.posX;
          	    posY = pp.posY;
      	    }
      	  
      	    else {
      	      // A negative length walks backward from vertex 0 toward the last vertex.
      	      curS = 1;
      	      length = 0.0;
      	  	      
      	      while (perim <= 0) {
      	      	if (--curS < 0) curS = ((Polygon) source).vertices.length-1;
      	      	if (--curP < 0) curP = ((Polygon) source).vertices.length-1;
      	        length = ((Polygon) source).vertices[curS].distanceTo(((Polygon) source).vertices[curP].posX, ((Polygon) source).vertices[curP].posY);
      	      	perim += length;
          	  }
          	  Arc cir = new Arc(((Polygon) source).vertices[curS], perim-length);
      	          Segment seg = new Segment(((Polygon) source).vertices[curS], ((Polygon) source).vertices[curP]);
          	  Point2 pp = new PathPoint(seg, cir, 0x01, false);

          	  posX = pp.posX;
          	  posY = pp.posY;
      	  	}
      	  }
      }
      // A NaN or infinite value disables the point whatever the source.
      if (Double.isNaN(measure.value) || Double.isInfinite(measure.value)) {
      	enabled = false;
      }
  }
  public  void drag(int oldX, int oldY, double newX, double newY) {
	    // Dragging keeps the distance from the source and changes only the angle.
	    if (source instanceof Point2) {
	    	Point2 aux = new Point2(newX, newY);
	    	Arc disque = new Arc(((Point2) source), ((Point2) source).distanceTo(posX, posY));
	    	disque.projectOntoCircle(aux);
	    	posX = aux.posX; posY = aux.posY;
	    	angle = Math.atan2(posY - ((Point2) source).posY, posX - ((Point2) source).posX);
            }
            else super.drag(oldX, oldY, newX, newY);
	  }
  public void reset() {
          // Disabled axes disable the point without moving it.
          if (axes != null) {
            if (!axes.enabled) {
              enabled = false;
              return;
            }
          }
          if (!measure.enabled || (axes == null && !source.enabled)) enabled = false;
          else {
            enabled = true;
            updatePosition();
          }
      }

}
