/*
 * Tests whether a geometric relation holds among the elements it refers to and shows one of two
 * handles depending on the answer. The relation can be perpendicular or parallel segments, a point
 * lying on an object, a point equally distant from two others, or three collinear points. reset
 * first derives enabled from the referenced elements, then calls evaluate, which sets satisfied.
 * containsPoint, drag and paintSelected then act on parts[0] when the relation holds and on
 * parts[1] otherwise. Because satisfied starts false, parts[1] is the active handle until the
 * first successful reset.
 */
import java.awt.Graphics;

class GeometricConstraint extends CurveBase
{
  /**
   * Only updated by evaluate, and only while the constraint is enabled; a disabled constraint
   * keeps its last result.
   */
  boolean satisfied = false;
  /**
   * The point tested by the on-object, equal-distance and collinear kinds; second and third are
   * only read by the last two.
   */
  Point2 pivot = null;
  Point2 second = null;
  Point2 third = null;
  Line firstSegment = null;
  Line secondSegment = null;
  /**
   * The object the pivot must lie on; evaluate branches on its runtime class.
   */
  CurveBase target = null;
  /**
   * Always two handles once constructed; the satisfied flag picks which one is active.
   */
  Handle[] parts = null;
  
  /**
   * Selects both which fields evaluate reads and which references reset checks, so it must match
   * the constructor used.
   */
  int kind = 0;

  static final int KIND_PERPENDICULAR = 0;
  static final int KIND_PARALLEL = 1;
  static final int KIND_ON_OBJECT = 2;
  static final int KIND_EQUAL_DISTANCE = 3;
  static final int KIND_COLLINEAR = 4;
  
  /**
   * An absolute tolerance; for the cross-product tests it applies to a value that grows with the
   * lengths involved.
   */
  static final double EPSILON = 0.0000001;
  
  public GeometricConstraint(int kind_, Handle[] parts_)
    {
      kind = kind_;
      // keep the first two handles: [0] shown when satisfied, [1] otherwise
      parts = new Handle[2];
      // A parts_ array with fewer than two handles throws here; any handles beyond the second are
      // ignored.
      parts[0] = parts_[0];
      parts[1] = parts_[1];
      typeName = "property";
    }
  
  public GeometricConstraint(int kind_, Handle[] parts_, Point2 pivot_, CurveBase target_)
    {
      this(kind_, parts_);
      pivot = pivot_;
      target = target_;
    }
    
  public GeometricConstraint(int kind_, Handle[] parts_, Point2 pivot_, Point2 second_, Point2 third_)
    {
      this(kind_, parts_);
      pivot = pivot_;
      second = second_;
      third = third_;
    }
  
  public GeometricConstraint(int kind_, Handle[] parts_, Line firstSegment_, Line secondSegment_)
    {
      this(kind_, parts_);
      firstSegment = firstSegment_;
      secondSegment = secondSegment_;
    }

  public GeometricConstraint(int kind_, Handle[] parts_, Polygon polygon_, int edge_, Line secondSegment_)
    {
      this(kind_, parts_);
      // The polygon edge runs from vertex edge_ to the next vertex, wrapping so the last edge
      // closes back to vertex 0; for 4 points, edge 3 joins vertices[3] and vertices[0].
      firstSegment = new Line(polygon_.vertices[edge_], polygon_.vertices[(edge_+1) % polygon_.vertices.length]);
      secondSegment = secondSegment_;
    }
    
  public GeometricConstraint(int kind_, Handle[] parts_, Polygon polygon1_, int edge1_, Polygon polygon2_, int edge2_)
    {
      this(kind_, parts_);
      // Both edges wrap the same way as the single-polygon constructor, so any valid edge index on
      // either polygon gives a closed segment.
      firstSegment = new Line(polygon1_.vertices[edge1_], polygon1_.vertices[(edge1_+1) % polygon1_.vertices.length]);
      secondSegment = new Line(polygon2_.vertices[edge2_], polygon2_.vertices[(edge2_+1) % polygon2_.vertices.length]);
    }
  
  private void evaluate()
    {
      switch (kind)
        {
          case KIND_PERPENDICULAR:
            // Slopes are only compared when neither segment is vertical. A vertical segment
            // instead requires the other segment to be horizontal.
            if (Math.abs(firstSegment.endPoint.posX - firstSegment.startPoint.posX) > EPSILON &&
                Math.abs(secondSegment.endPoint.posX - secondSegment.startPoint.posX) > EPSILON)
              {
                // product of the slopes must be -1
                satisfied = Math.abs((firstSegment.endPoint.posY - firstSegment.startPoint.posY) * (secondSegment.endPoint.posY - secondSegment.startPoint.posY) /
                                     ((firstSegment.endPoint.posX - firstSegment.startPoint.posX) * (secondSegment.endPoint.posX - secondSegment.startPoint.posX)) + 1) < EPSILON;
              }
            else if (Math.abs(firstSegment.endPoint.posX - firstSegment.startPoint.posX) < EPSILON)
              {
                // The first segment is vertical here, so the second must be horizontal.
                satisfied = Math.abs(secondSegment.endPoint.posY - secondSegment.startPoint.posY) < EPSILON;
              }
            else
              {
                // The second segment is vertical here, so the first must be horizontal.
                satisfied = Math.abs(firstSegment.endPoint.posY - firstSegment.startPoint.posY) < EPSILON;
              }
            break;
          case KIND_PARALLEL:
            if (Math.abs(firstSegment.endPoint.posX - firstSegment.startPoint.posX) < EPSILON &&
                Math.abs(secondSegment.endPoint.posX - secondSegment.startPoint.posX) < EPSILON)
              {
                satisfied = true;
              }
            else
              {
                // If exactly one segment is vertical, its slope is infinite or very large, so the
                // difference test does not pass; a zero-length segment gives NaN, which also
                // fails.
                double t1 = (firstSegment.endPoint.posY - firstSegment.startPoint.posY) / (firstSegment.endPoint.posX - firstSegment.startPoint.posX);
                double t2 = (secondSegment.endPoint.posY - secondSegment.startPoint.posY) / (secondSegment.endPoint.posX - secondSegment.startPoint.posX);
                satisfied = Math.abs(t1 - t2) < EPSILON;
              }
            break;
          case KIND_ON_OBJECT:
            if (target instanceof Arc)
              {
                satisfied = Math.abs(
                              pivot.distanceTo(((Arc)target).center.posX, ((Arc)target).center.posY) -
                              ((Arc)target).radius) < EPSILON;
              }
            else if (target instanceof Point2)
              {
                satisfied = Math.abs(
                              pivot.distanceTo(((Point2)target).posX, ((Point2)target).posY)) < EPSILON;
              }
            else if (target instanceof Circle)
              {
                satisfied = Math.abs(
                              pivot.distanceTo(((Circle)target).center.posX, ((Circle)target).center.posY) -
                              ((Circle)target).radius) < EPSILON;
              }
            else if (target instanceof Line)
              {
                // The coarse hit test uses truncated integer coordinates with a tolerance of 2.
                // Only then is the cross product of the vectors from the pivot to the two
                // endpoints checked for collinearity.
                if (target.containsPoint((int)pivot.posX, (int)pivot.posY, 2))
                  {
                    satisfied = Math.abs((((Line)target).startPoint.posX - pivot.posX) * (((Line)target).endPoint.posY - pivot.posY) -
                                         (((Line)target).endPoint.posX - pivot.posX) * (((Line)target).startPoint.posY - pivot.posY)) < EPSILON;
                  }
                else
                  {
                    satisfied = false;
                  }
              }
            else if (target instanceof Path)
              {
                // Each axis is treated as an unbounded line through its endpoints; the pivot
                // counts as on the path if it is collinear with either axis.
                satisfied = Math.abs((((Path)target).axes[0].startPoint.posX - pivot.posX) * (((Path)target).axes[0].endPoint.posY - pivot.posY) -
                                     (((Path)target).axes[0].endPoint.posX - pivot.posX) * (((Path)target).axes[0].startPoint.posY - pivot.posY)) < EPSILON;
                satisfied = satisfied || Math.abs((((Path)target).axes[1].startPoint.posX - pivot.posX) * (((Path)target).axes[1].endPoint.posY - pivot.posY) -
                                                  (((Path)target).axes[1].endPoint.posX - pivot.posX) * (((Path)target).axes[1].startPoint.posY - pivot.posY)) < EPSILON;
              }
            else if (target instanceof ConicCurve)
              {
                // Evaluates the conic A x² + B y² + C + 2(D x y + E y + F x) at the pivot; the
                // point lies on the curve when this is zero.
                satisfied = Math.abs((((ConicCurve)target).fit.coefA*pivot.posX*pivot.posX) +
                                     (((ConicCurve)target).fit.coefB*pivot.posY*pivot.posY) +
                                     (((ConicCurve)target).fit.coefC) +
                                     2*((((ConicCurve)target).fit.coefD*pivot.posX*pivot.posY) +
                                     (((ConicCurve)target).fit.coefE*pivot.posY) +
                                     (((ConicCurve)target).fit.coefF*pivot.posX))) < EPSILON;
              }
            else if (target instanceof Polygon)
              {
                // Only the edge nearest the pivot is tested, with the end vertex wrapping to 0
                // after the last one.
                int edge = ((Polygon)target).findNearestEdge(pivot.posX, pivot.posY, 2);
                int p = (edge+1) % ((Polygon)target).vertices.length;
                satisfied = Math.abs((((Polygon)target).vertices[edge].posX - pivot.posX) * (((Polygon)target).vertices[p].posY - pivot.posY) -
                                      (((Polygon)target).vertices[p].posX - pivot.posX) * (((Polygon)target).vertices[edge].posY - pivot.posY)) < EPSILON;
              }
            break;
          case KIND_EQUAL_DISTANCE:
            // Compares the pivot's distance to each of the other two points; for example, pivot
            // (0,0), second (3,4) and third (5,0) are both 5 away, so it holds.
            satisfied = Math.abs(pivot.distanceTo(second.posX, second.posY) - pivot.distanceTo(third.posX, third.posY)) < EPSILON;
            break;
          case KIND_COLLINEAR:
            // Cross product of second-minus-pivot and third-minus-pivot; for pivot (0,0), second
            // (1,2) and third (2,4) it is 1·4 − 2·2 = 0, so the points are collinear.
            satisfied = Math.abs((second.posX - pivot.posX)*(third.posY - pivot.posY) - (third.posX - pivot.posX)*(second.posY - pivot.posY)) < EPSILON;
            break;
        }
    }
  
  /**
   * Hit-tests only the handle currently shown, whether or not the constraint is enabled.
   */
  public boolean containsPoint(int cx, int cy, double maxDistance)
    {
      if (satisfied)
        {
          return parts[0].containsPoint(cx, cy, maxDistance);
        }
      else
        {
          return parts[1].containsPoint(cx, cy, maxDistance);
        }
    }
    
  /**
   * Shifts the active handle by the pointer movement from (x0, y0) to (newX, newY); the inactive
   * handle keeps its offset.
   */
  public void drag(int x0, int y0, double newX, double newY)
    {
      if (satisfied)
        {
          parts[0].offsetX += (newX - x0);
          parts[0].offsetY += (newY - y0);
        }
      else
        {
          parts[1].offsetX += (newX - x0);
          parts[1].offsetY += (newY - y0);
        }
    }
    
  public void paintSelected(Graphics dc, boolean showAllLabels)
    {
      // A disabled constraint draws nothing, although its satisfied flag may still hold an old
      // result.
      if (enabled)
        {
          if (satisfied)
            {
              parts[0].paintSelected(dc, showAllLabels);
            }
          else
            {
              parts[1].paintSelected(dc, showAllLabels);
            }
        }
    }
    
  public void reset()
    {
      // enabled follows the elements each kind depends on; an unknown kind leaves enabled
      // unchanged and evaluate then changes nothing.
      switch (kind)
        {
          case KIND_PERPENDICULAR:
          case KIND_PARALLEL:
            enabled = firstSegment.enabled && secondSegment.enabled;
            break;
          case KIND_ON_OBJECT:
            enabled = pivot.enabled && target.enabled;
            break;
          case KIND_EQUAL_DISTANCE:
          case KIND_COLLINEAR:
            enabled = pivot.enabled && second.enabled && third.enabled;
            break;
        }
      if (enabled)
        {
          // Evaluated only when every referenced element is enabled, so evaluate never reads a
          // disabled element.
          evaluate();
        }
    }
  
}
