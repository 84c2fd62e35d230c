/**
 * A Polygon tagged with the type name "triangle", built from three points or from a given array.
 */
class Triangle extends Polygon {
    public Triangle(Point2 first, Point2 second, Point2 third) {
        super(new Point2[]{first, second, third});
        typeName = "triangle";
    }

    public Triangle(Point2[] points) {
        super(points);
        typeName = "triangle";
    }
}
