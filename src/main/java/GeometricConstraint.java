import java.awt.Graphics;

class GeometricConstraint extends CurveBase
{
  boolean satisfied = false;
  Point2 pivot = null;
  Point2 second = null;
  Point2 third = null;
  Line firstSegment = null;
  Line secondSegment = null;
  CurveBase target = null;
  Handle[] parts = null;
  
  int kind = 0;

  static final int KIND_PERPENDICULAR = 0;
  static final int KIND_PARALLEL = 1;
  static final int KIND_ON_OBJECT = 2;
  static final int KIND_EQUAL_DISTANCE = 3;
  static final int KIND_COLLINEAR = 4;
  
  static final double EPSILON = 0.0000001;
  
  public GeometricConstraint(int kind_, Handle[] p_)
    {
      kind = kind_;
      // keep the first two handles: [0] shown when satisfied, [1] otherwise
      parts = new Handle[2];
      parts[0] = p_[0];
      parts[1] = p_[1];
      type = "property";
    }
  
  public GeometricConstraint(int kind_, Handle[] p_, Point2 pivot_, CurveBase target_)
    {
      this(kind_, p_);
      pivot = pivot_;
      target = target_;
    }
    
  public GeometricConstraint(int kind_, Handle[] p_, Point2 pivot_, Point2 second_, Point2 third_)
    {
      this(kind_, p_);
      pivot = pivot_;
      second = second_;
      third = third_;
    }
  
  public GeometricConstraint(int kind_, Handle[] p_, Line firstSegment_, Line secondSegment_)
    {
      this(kind_, p_);
      firstSegment = firstSegment_;
      secondSegment = secondSegment_;
    }

  public GeometricConstraint(int kind_, Handle[] p_, Polygon polygon_, int edge_, Line secondSegment_)
    {
      this(kind_, p_);
      // The polygon edge runs from vertex edge_ to the next vertex, wrapping so the last edge
      // closes back to vertex 0; for 4 points, edge 3 joins points[3] and points[0].
      firstSegment = new Line(polygon_.points[edge_], polygon_.points[(edge_+1) % polygon_.points.length]);
      secondSegment = secondSegment_;
    }
    
  public GeometricConstraint(int kind_, Handle[] p_, Polygon polygon1_, int edge1_, Polygon polygon2_, int edge2_)
    {
      this(kind_, p_);
      firstSegment = new Line(polygon1_.points[edge1_], polygon1_.points[(edge1_+1) % polygon1_.points.length]);
      secondSegment = new Line(polygon2_.points[edge2_], polygon2_.points[(edge2_+1) % polygon2_.points.length]);
    }
  
  private void evaluate()
    {
      switch (kind)
        {
          case KIND_PERPENDICULAR:
            // Slopes are only formed when both segments have a horizontal extent above EPSILON, so
            // the division below never uses a near-zero run.
            if (Math.abs(firstSegment.endPoint.x - firstSegment.startPoint.x) > EPSILON &&
                Math.abs(secondSegment.endPoint.x - secondSegment.startPoint.x) > EPSILON)
              {
                // product of the slopes must be -1
                satisfied = Math.abs((firstSegment.endPoint.y - firstSegment.startPoint.y) * (secondSegment.endPoint.y - secondSegment.startPoint.y) /
                                     ((firstSegment.endPoint.x - firstSegment.startPoint.x) * (secondSegment.endPoint.x - secondSegment.startPoint.x)) + 1) < EPSILON;
              }
            else if (Math.abs(firstSegment.endPoint.x - firstSegment.startPoint.x) < EPSILON)
              {
                // The first segment is vertical here, so the second must be horizontal; if both
                // are vertical this also lands here and fails unless the second has near-zero
                // height.
                satisfied = Math.abs(secondSegment.endPoint.y - secondSegment.startPoint.y) < EPSILON;
              }
            else
              {
                // Only the second segment is vertical, so the first must be horizontal.
                satisfied = Math.abs(firstSegment.endPoint.y - firstSegment.startPoint.y) < EPSILON;
              }
            break;
          case KIND_PARALLEL:
            // Two vertical segments count as parallel; if only one is vertical the slope division
            // below yields a very large or infinite value and the comparison fails.
            if (Math.abs(firstSegment.endPoint.x - firstSegment.startPoint.x) < EPSILON &&
                Math.abs(secondSegment.endPoint.x - secondSegment.startPoint.x) < EPSILON)
              {
                satisfied = true;
              }
            else
              {
                double t1 = (firstSegment.endPoint.y - firstSegment.startPoint.y) / (firstSegment.endPoint.x - firstSegment.startPoint.x);
                double t2 = (secondSegment.endPoint.y - secondSegment.startPoint.y) / (secondSegment.endPoint.x - secondSegment.startPoint.x);
                satisfied = Math.abs(t1 - t2) < EPSILON;
              }
            break;
          case KIND_ON_OBJECT:
            if (target instanceof Arc)
              {
                satisfied = Math.abs(
                              pivot.distanceTo(((Arc)target).center.x, ((Arc)target).center.y) -
                              ((Arc)target).radius) < EPSILON;
              }
            else if (target instanceof Point2)
              {
                satisfied = Math.abs(
                              pivot.distanceTo(((Point2)target).x, ((Point2)target).y)) < EPSILON;
              }
            else if (target instanceof Circle)
              {
                satisfied = Math.abs(
                              pivot.distanceTo(((Circle)target).center.x, ((Circle)target).center.y) -
                              ((Circle)target).radius) < EPSILON;
              }
            else if (target instanceof Line)
              {
                // The cheap pixel hit test with a tolerance of 2 limits the check to the drawn
                // extent of the segment, since the cross product alone would accept any point on
                // the infinite line through it.
                if (target.hitTest((int)pivot.x, (int)pivot.y, 2))
                  {
                    // Cross product of the vectors from the pivot to both endpoints; it is zero
                    // exactly when the three points are collinear.
                    satisfied = Math.abs((((Line)target).startPoint.x - pivot.x) * (((Line)target).endPoint.y - pivot.y) -
                                         (((Line)target).endPoint.x - pivot.x) * (((Line)target).startPoint.y - pivot.y)) < EPSILON;
                  }
                else
                  {
                    satisfied = false;
                  }
              }
            else if (target instanceof Path)
              {
                // Only the first two lines of the path are tested, and a point on either line's
                // extension also passes because no extent check is made.
                satisfied = Math.abs((((Path)target).lines[0].startPoint.x - pivot.x) * (((Path)target).lines[0].endPoint.y - pivot.y) -
                                     (((Path)target).lines[0].endPoint.x - pivot.x) * (((Path)target).lines[0].startPoint.y - pivot.y)) < EPSILON;
                satisfied = satisfied || Math.abs((((Path)target).lines[1].startPoint.x - pivot.x) * (((Path)target).lines[1].endPoint.y - pivot.y) -
                                                  (((Path)target).lines[1].endPoint.x - pivot.x) * (((Path)target).lines[1].startPoint.y - pivot.y)) < EPSILON;
              }
            else if (target instanceof ConicCurve)
              {
                // Evaluates the conic A x² + C y² + F + 2(B x y + D y + E x) at the pivot; the
                // point lies on the curve when this is zero.
                satisfied = Math.abs((((ConicCurve)target).fit.coefA*pivot.x*pivot.x) +
                                     (((ConicCurve)target).fit.coefC*pivot.y*pivot.y) +
                                     (((ConicCurve)target).fit.coefF) +
                                     2*((((ConicCurve)target).fit.coefB*pivot.x*pivot.y) +
                                     (((ConicCurve)target).fit.coefD*pivot.y) +
                                     (((ConicCurve)target).fit.coefE*pivot.x))) < EPSILON;
              }
            else if (target instanceof Polygon)
              {
                // The collinearity test is applied only to the edge the polygon reports as
                // nearest, with its end vertex wrapping as in the constructor.
                int edge = ((Polygon)target).nearestEdge((double)pivot.x, (double)pivot.y, 2);
                int p = (edge+1) % ((Polygon)target).points.length;
                satisfied = Math.abs((((Polygon)target).points[edge].x - pivot.x) * (((Polygon)target).points[p].y - pivot.y) -
                                      (((Polygon)target).points[p].x - pivot.x) * (((Polygon)target).points[edge].y - pivot.y)) < EPSILON;
              }
            break;
          case KIND_EQUAL_DISTANCE:
            // Compares the distance from the pivot to each of the other two points.
            satisfied = Math.abs(pivot.distanceTo(second.x, second.y) - pivot.distanceTo(third.x, third.y)) < EPSILON;
            break;
          case KIND_COLLINEAR:
            // Same cross-product collinearity test, with the pivot as the shared origin.
            satisfied = Math.abs((second.x - pivot.x)*(third.y - pivot.y) - (third.x - pivot.x)*(second.y - pivot.y)) < EPSILON;
            break;
        }
    }
  
  public boolean hitTest(int cx, int cy, double maxDistance)
    {
      // The handle drawn, hit-tested and dragged always follows the last evaluated state, so these
      // three methods stay consistent with one another.
      if (satisfied)
        {
          return parts[0].hitTest(cx, cy, maxDistance);
        }
      else
        {
          return parts[1].hitTest(cx, cy, maxDistance);
        }
    }
    
  public void move(int x0, int y0, double newX, double newY)
    {
      if (satisfied)
        {
          // Only the visible handle moves; the hidden one keeps its old offset.
          parts[0].offsetX += (newX - x0);
          parts[0].offsetY += (newY - y0);
        }
      else
        {
          parts[1].offsetX += (newX - x0);
          parts[1].offsetY += (newY - y0);
        }
    }
    
  public void paint(Graphics dc, boolean selected)
    {
      if (valid)
        {
          if (satisfied)
            {
              parts[0].paint(dc, selected);
            }
          else
            {
              parts[1].paint(dc, selected);
            }
        }
    }
    
  public void update()
    {
      switch (kind)
        {
          case KIND_PERPENDICULAR:
          case KIND_PARALLEL:
            // A constraint is valid only while every object it refers to is valid; satisfied is
            // recomputed only then and otherwise keeps its previous value.
            valid = firstSegment.valid && secondSegment.valid;
            break;
          case KIND_ON_OBJECT:
            valid = pivot.valid && target.valid;
            break;
          case KIND_EQUAL_DISTANCE:
          case KIND_COLLINEAR:
            valid = pivot.valid && second.valid && third.valid;
            break;
        }
      if (valid)
        {
          evaluate();
        }
    }
  
}
