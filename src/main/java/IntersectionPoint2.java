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
    public IntersectionPoint2(Line lineA, Polygon polygon, int width) {
        this();
        this.lineA = lineA;
        // A new Segment is built from polygon edge width; the modulo closes the last edge onto
        // vertex 0.
        lineB = new Segment(polygon.vertices[width],
                polygon.vertices[(width + 1) % polygon.vertices.length]);
        this.polygon = polygon;
        intersect();
    }

    public void intersect() {
        // When polygon is set, its validity replaces that of the built segment.
        if (!lineA.enabled || ((lineB.enabled == false || polygon != null) && (polygon == null || polygon.enabled == false))) {
            enabled = false;
        } else {
            enabled = true;
            atInfinity = false;
            double deltaX = lineA.endPoint.posY - lineA.startPoint.posY;
            double deltaY = lineA.startPoint.posX - lineA.endPoint.posX;
            double deltaC = lineB.endPoint.posY - lineB.startPoint.posY;
            double deltaD = lineB.startPoint.posX - lineB.endPoint.posX;
            double det = deltaX * deltaD - deltaY * deltaC;
            // Determinant below 0.01 is treated as parallel.
            if (Math.abs(det) > 0.01) {
                double r = lineA.startPoint.posX * lineA.endPoint.posY - lineA.startPoint.posY * lineA.endPoint.posX;
                double s = lineB.startPoint.posX * lineB.endPoint.posY - lineB.startPoint.posY * lineB.endPoint.posX;
                // Cramer's rule on both lines written as a*x + b*y = c.
                posX = (r * deltaD - s * deltaY) / det;
                posY = (s * deltaX - r * deltaC) / det;
                // Rays and segments reject an intersection outside their extent.
                if (!lineA.within(posX, posY) || !lineB.within(posX, posY)) {
                    enabled = false;
                }
            } else {
                atInfinity = true;
                // When parallel, x and y hold direction components, not a position; the point is
                // invalid.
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
