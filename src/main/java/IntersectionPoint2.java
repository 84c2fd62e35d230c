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
        if (!lineA.valid || ((lineB.valid == false || polygon != null) && (polygon == null || polygon.valid == false))) {
            valid = false;
        } else {
            valid = true;
            parallel = false;
            double deltaX = lineA.endPoint.y - lineA.startPoint.y;
            double deltaY = lineA.startPoint.x - lineA.endPoint.x;
            double deltaC = lineB.endPoint.y - lineB.startPoint.y;
            double deltaD = lineB.startPoint.x - lineB.endPoint.x;
            double det = deltaX * deltaD - deltaY * deltaC;
            // Determinant below 0.01 is treated as parallel.
            if (Math.abs(det) > 0.01) {
                double r = lineA.startPoint.x * lineA.endPoint.y - lineA.startPoint.y * lineA.endPoint.x;
                double s = lineB.startPoint.x * lineB.endPoint.y - lineB.startPoint.y * lineB.endPoint.x;
                // Cramer's rule on both lines written as a*x + b*y = c.
                x = (r * deltaD - s * deltaY) / det;
                y = (s * deltaX - r * deltaC) / det;
                // Rays and segments reject an intersection outside their extent.
                if (!lineA.within(x, y) || !lineB.within(x, y)) {
                    valid = false;
                }
            } else {
                parallel = true;
                // When parallel, x and y hold direction components, not a position; the point is
                // invalid.
                x = lineA.endPoint.x - lineA.startPoint.x;
                y = lineB.endPoint.y - lineB.startPoint.y;
                valid = false;
            }
        }
    }

    public void update() {
        if (!lineA.valid || ((lineB.valid == false || polygon != null) && (polygon == null || polygon.valid == false))) {
            valid = false;
        } else {
            intersect();
        }
    }
}
