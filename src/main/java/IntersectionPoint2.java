/**
 * Holds the crossing point of lineA and lineB, recomputed by intersect, which both constructors
 * call and reset reuses. When a polygon is given, lineB is a Segment on one of its sides, and the
 * polygon's enabled flag is checked in place of that side's own flag. The point is enabled only
 * when its sources are enabled, the two lines are not parallel, and the result passes both lines'
 * within tests, so a Ray or Segment limits where a crossing counts.
 */
class IntersectionPoint2 extends Point2 {
    Line lineA;
    Line lineB;
    Polygon polygon = null;

    public IntersectionPoint2() {
        super(0.0, 0.0);
        movable = false;
    }

    public IntersectionPoint2(Line lineA, Line lineB) {
        this();
        this.lineA = lineA;
        this.lineB = lineB;
        intersect();
    }

    /* Cas ou lineB est 1 des cotes de polygon
       Si polygon != null, width est utilise comme indice pour 
       reperer lineB */
    public IntersectionPoint2(Line lineA, Polygon polygon, int edge) {
        this();
        this.lineA = lineA;
        // A new Segment is built from the polygon edge given by edge; the modulo closes the last edge onto
        // vertex 0.
        lineB = new Segment(polygon.vertices[edge],
                polygon.vertices[(edge + 1) % polygon.vertices.length]);
        this.polygon = polygon;
        intersect();
    }

    public void intersect() {
        if (!lineA.enabled || ((lineB.enabled == false || polygon != null) && (polygon == null || polygon.enabled == false))) {
            enabled = false;
        } else {
            enabled = true;
            atInfinity = false;
            // Each line is written as a*x + b*y = c and the pair is solved by Cramer's rule; e.g.
            // (0,0)-(2,2) with (0,2)-(2,0) gives det -8, c1 0, c2 -4 and the point (1,1).
            double a1 = lineA.endPoint.posY - lineA.startPoint.posY;
            double b1 = lineA.startPoint.posX - lineA.endPoint.posX;
            double a2 = lineB.endPoint.posY - lineB.startPoint.posY;
            double b2 = lineB.startPoint.posX - lineB.endPoint.posX;
            double det = a1 * b2 - b1 * a2;
            if (Math.abs(det) > 0.01) {
                double c1 = lineA.startPoint.posX * lineA.endPoint.posY - lineA.startPoint.posY * lineA.endPoint.posX;
                double c2 = lineB.startPoint.posX * lineB.endPoint.posY - lineB.startPoint.posY * lineB.endPoint.posX;
                posX = (c1 * b2 - c2 * b1) / det;
                posY = (c2 * a1 - c1 * a2) / det;
                if (!lineA.within(posX, posY) || !lineB.within(posX, posY)) {
                    enabled = false;
                }
            } else {
                // Lines whose |det| is at most 0.01 are treated as parallel, so the point is
                // marked at infinity and disabled.
                atInfinity = true;
                posX = lineA.endPoint.posX - lineA.startPoint.posX;
                posY = lineB.endPoint.posY - lineB.startPoint.posY;
                enabled = false;
            }
        }
    }

    public void reset() {
        if (!lineA.enabled || ((lineB.enabled == false || polygon != null) && (polygon == null || polygon.enabled == false))) {
            enabled = false;
        } else {
            intersect();
        }
    }
}
