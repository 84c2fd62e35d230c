/**
 * Builds the line through the midpoint of two points, perpendicular to the line joining them. It
 * is held as startPoint at the midpoint and endPoint 3000 units away along the perpendicular. The
 * two points are given directly, as a segment's ends or as a polygon side. Dragging moves both
 * defining points. reset recomputes both ends, disables everything when the points nearly
 * coincide, and turns the label handle's offset with the line. The line may be moved only when it
 * was built from two free, movable points in a figure with macOsFigure set.
 */
public class PerpendicularBisector extends DependentPoint {
    Point2 start;

    Point2 end;

    Segment sourceSegment = null;

    Polygon sourcePolygon = null;

    public PerpendicularBisector(Point2 from, Point2 to) {
        super(from, from.posX - to.posX, from.posY - to.posY);
        start = from;
        end = to;
        double midX = (from.posX + to.posX) / 2.0D;
        double midY = (from.posY + to.posY) / 2.0D;
        startPoint = new Point2(midX, midY);
        double dx = from.posX - to.posX;
        double dy = from.posY - to.posY;
        // The far end is 3000 units from the midpoint along (-dy, dx). From (0,0) to (4,0):
        // midpoint (2,0), scale = 750, endPoint (2,-3000). Coincident points make scale infinite and
        // endPoint NaN; the check below disables everything then.
        double scale = 3000.0D / Math.sqrt(dx * dx + dy * dy);
        endPoint = new Point2(startPoint.posX - dy * scale, startPoint.posY + dx * scale);
        if (!from.enabled || !to.enabled || (dx == 0.0D && dy == 0.0D)) {
            startPoint.enabled = false;
            endPoint.enabled = false;
            enabled = false;
        }
    }

    public PerpendicularBisector(Segment segment) {
        this(segment.startPoint, segment.endPoint);
        sourceSegment = segment;
    }

    public PerpendicularBisector(Polygon shape, int side) {
        this(shape.vertices[side], shape.vertices[(side + 1) % shape.vertices.length]);
        sourcePolygon = shape;
        // A disabled polygon disables the bisector even when both of its vertices are enabled.
        if (!shape.enabled)
            enabled = false;
    }

    public void drag(int fromX, int fromY, double toX, double toY) {
        // Both defining points shift by the pointer offset, and reset rebuilds the line from them.
        start.drag(fromX, fromY, start.posX + toX - fromX, start.posY + toY - fromY);
        end.drag(fromX, fromY, end.posX + toX - fromX, end.posY + toY - fromY);
    }

    public void reset() {
        if (start.enabled && end.enabled && (sourcePolygon == null || sourcePolygon.enabled)) {
            startPoint.posX = (start.posX + end.posX) / 2.0D;
            startPoint.posY = (start.posY + end.posY) / 2.0D;
            double dx = start.posX - end.posX;
            double dy = start.posY - end.posY;
            // reset uses a looser test than the constructor: points within 0.1 in both coordinates
            // count as coincident.
            if (Math.abs(dx) <= 0.1D && Math.abs(dy) <= 0.1D) {
                startPoint.enabled = false;
                endPoint.enabled = false;
                enabled = false;
            } else {
                double scale = 3000.0D / Math.sqrt(dx * dx + dy * dy);
                endPoint.posX = startPoint.posX - dy * scale;
                endPoint.posY = startPoint.posY + dx * scale;
                startPoint.enabled = true;
                endPoint.enabled = true;
                enabled = true;
                if (labelHandle != null) {
                    // angle is measured at startPoint from a point 1000 units to its right toward
                    // endPoint. The label offset (normalOffset, tangentOffset) is turned by it;
                    // angle 0 gives offsetX = normalOffset and offsetY = -tangentOffset.
                    double angle = startPoint.signedAngle(startPoint.posX + 1000.0D, startPoint.posY, endPoint.posX, endPoint.posY);
                    labelHandle.offsetX = labelHandle.normalOffset * Math.cos(angle) + labelHandle.tangentOffset * Math.sin(angle);
                    labelHandle.offsetY = labelHandle.normalOffset * Math.sin(angle) - labelHandle.tangentOffset * Math.cos(angle);
                }
            }
            // Movable only when built from two points, never from a segment or polygon side.
            movable = (sourceSegment == null && sourcePolygon == null && parent.macOsFigure && start.movable && end.movable && !start.attached && !end.attached);
        } else {
            // Any disabled input turns off the line, both of its ends and its movability.
            movable = false;
            startPoint.enabled = false;
            endPoint.enabled = false;
            enabled = false;
        }
    }
}
