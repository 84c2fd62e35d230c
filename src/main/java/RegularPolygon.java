/**
 * Models a regular or star polygon with an optional center. The winding count and vertex count
 * come from the third vertex's sector data, or are estimated from the angle between the first two
 * vertices. area uses the center when there is one and subtracts star triangles when the winding
 * exceeds 1. reset ties enabled and movable to the center.
 */
public class RegularPolygon extends Polygon {
  Point2 centerPoint = null;

  Point2 firstVertex = null;

  int windingCount = 0;

  int vertexCount = 0;

  public RegularPolygon(Point2[] points, Point2 middle) {
    super(points);
    centerPoint = middle;
    firstVertex = points[0];
    // points needs at least three entries, because the third entry's sector is read.
    if (points[2].sector != 0) {
      windingCount = points[2].sector;
      vertexCount = points[2].sectorCount;
    } else {
      vertexCount = points.length;
      if (middle != null) {
        // Estimate: the angle between the first two vertices, times n over a full turn, rounded;
        // 72-degree steps in a pentagon give 1.
        windingCount = (int) Math.round(middle.angleBetween(points[0], points[1]) * vertexCount / (2 * Math.PI));
      } else {
        windingCount = 1;
      }
    }
    typeName = "regular_polygon";
  }

  public void drag(int fromX, int fromY, double toX, double toY) {
    if (centerPoint != null)
      centerPoint.drag(fromX, fromY, centerPoint.posX + toX - fromX, centerPoint.posY + toY - fromY);
    super.drag(fromX, fromY, toX, toY);
  }

  public double area() {
    if (centerPoint == null)
      return super.area();
    double radius = centerPoint.distanceTo(vertices[0].posX, vertices[0].posY);
    // This is n triangles with apex angle 2pi/n and legs equal to the radius, divided by unitScale
    // squared; a square of radius 1 gives 4*sin(pi/2)/2 = 2 before scaling.
    double convexArea = vertexCount * Math.sin(2 * Math.PI / vertexCount) * radius * radius / (2.0D * CabriJava.unitScale * CabriJava.unitScale);
    if (windingCount > 1) {
      // star polygon: subtract the triangles outside the inner outline
      double smallestAngle = 7.0D;
      int nearest = 0;
      for (int k = 1; k < vertices.length; k++) {
        double angle = centerPoint.angleBetween(vertices[0], vertices[k]);
        if (angle < smallestAngle) {
          smallestAngle = angle;
          nearest = k;
        }
      }
      Line line1 = new Line(vertices[0], vertices[1]);
      // nearest is at least 1, so nearest - 1 is a valid index.
      Line line2 = new Line(vertices[nearest], vertices[nearest - 1]);
      Point2 crossing = new IntersectionPoint2(line1, line2);
      // Each removed triangle has the chord vertices[0]-vertices[nearest] as base and the crossing's
      // distance to the chord midpoint as height.
      double triangleArea = vertices[nearest].distanceTo(vertices[0].posX, vertices[0].posY) * crossing.distanceTo((vertices[0].posX + vertices[nearest].posX) / 2.0D, (vertices[0].posY + vertices[nearest].posY) / 2.0D) / (2.0D * CabriJava.unitScale * CabriJava.unitScale);
      return convexArea - vertexCount * triangleArea;
    }
    return convexArea;
  }

  public void reset() {
    super.reset();
    if (centerPoint != null) {
      enabled = centerPoint.enabled;
      // The polygon may be moved only through a free, movable center.
      if (!centerPoint.attached && centerPoint.movable) {
        movable = true;
      } else {
        movable = false;
      }
    }
  }
}
