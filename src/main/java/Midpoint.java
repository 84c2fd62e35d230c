/**
 * Keeps a point at the average of two points, given directly, as a segment's ends or as a polygon
 * side. Dragging it moves both ends by the pointer's offset. reset recomputes the average and
 * decides whether the midpoint may be moved.
 */
class Midpoint extends Point2 {
    Point2 first;
    Point2 second;
    Segment sourceSegment = null;
    Polygon sourcePolygon = null;

    public Midpoint(Point2 from, Point2 to) {
        super((from.posX + to.posX) / 2.0D, (from.posY + to.posY) / 2.0D);
        first = from;
        second = to;
        if (!from.enabled || !to.enabled)
            enabled = false;
    }

    public Midpoint(Segment segment) {
        this(segment.startPoint, segment.endPoint);
        sourceSegment = segment;
    }

    public Midpoint(Polygon shape, int side) {
        // The side index wraps: side n-1 of an n-vertex polygon pairs the last vertex with
        // vertices[0].
        this(shape.vertices[side], shape.vertices[(side + 1) % shape.vertices.length]);
        sourcePolygon = shape;
    }

    public void drag(int fromX, int fromY, double toX, double toY) {
        // Both ends shift by the same offset, so the midpoint follows the pointer.
        first.drag(fromX, fromY, first.posX + toX - fromX, first.posY + toY - fromY);
        second.drag(fromX, fromY, second.posX + toX - fromX, second.posY + toY - fromY);
    }

    public void reset() {
        if (first.enabled && second.enabled) {
            posX = (first.posX + second.posX) / 2.0D;
            posY = (first.posY + second.posY) / 2.0D;
            enabled = true;
            // Movable only when built from two points, not from a segment or polygon side.
            movable = (sourceSegment == null && sourcePolygon == null && parent.macOsFigure && first.movable && second.movable && !first.attached && !second.attached);
        } else {
            // Disabled inputs also make the point immovable.
            enabled = false;
            movable = false;
        }
    }
}
