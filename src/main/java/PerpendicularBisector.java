public class PerpendicularBisector extends DependentPoint {
    Point2 start;

    Point2 end;

    Segment sourceSegment = null;

    Polygon sourcePolygon = null;

    public PerpendicularBisector(Point2 from, Point2 to) {
        super(from, from.posX - to.posX, from.posY - to.posY);
        start = from;
        end = to;
        double d1 = (from.posX + to.posX) / 2.0D;
        double d2 = (from.posY + to.posY) / 2.0D;
        startPoint = new Point2(d1, d2);
        double d3 = from.posX - to.posX;
        double d4 = from.posY - to.posY;
        // The far end is 3000 units from the midpoint along (-d4, d3). From (0,0) to (4,0):
        // midpoint (2,0), d5 = 750, endPoint (2,-3000). Coincident points make d5 infinite and
        // endPoint NaN; the check below disables everything then.
        double d5 = 3000.0D / Math.sqrt(d3 * d3 + d4 * d4);
        endPoint = new Point2(startPoint.posX - d4 * d5, startPoint.posY + d3 * d5);
        if (!from.enabled || !to.enabled || (d3 == 0.0D && d4 == 0.0D)) {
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
        if (!shape.enabled)
            enabled = false;
    }

    public void drag(int fromX, int fromY, double toX, double toY) {
        start.drag(fromX, fromY, start.posX + toX - fromX, start.posY + toY - fromY);
        end.drag(fromX, fromY, end.posX + toX - fromX, end.posY + toY - fromY);
    }

    public void reset() {
        if (start.enabled && end.enabled && (sourcePolygon == null || sourcePolygon.enabled)) {
            startPoint.posX = (start.posX + end.posX) / 2.0D;
            startPoint.posY = (start.posY + end.posY) / 2.0D;
            double d1 = start.posX - end.posX;
            double d2 = start.posY - end.posY;
            // reset treats points closer than 0.1 on both axes as coincident, not just exact zero.
            if (Math.abs(d1) <= 0.1D && Math.abs(d2) <= 0.1D) {
                startPoint.enabled = false;
                endPoint.enabled = false;
                enabled = false;
            } else {
                double d = 3000.0D / Math.sqrt(d1 * d1 + d2 * d2);
                endPoint.posX = startPoint.posX - d2 * d;
                endPoint.posY = startPoint.posY + d1 * d;
                startPoint.enabled = true;
                endPoint.enabled = true;
                enabled = true;
                if (labelHandle != null) {
                    // The label offset is rotated by the bisector's angle against the horizontal.
                    double d3 = startPoint.signedAngle(startPoint.posX + 1000.0D, startPoint.posY, endPoint.posX, endPoint.posY);
                    labelHandle.offsetX = labelHandle.normalOffset * Math.cos(d3) + labelHandle.tangentOffset * Math.sin(d3);
                    labelHandle.offsetY = labelHandle.normalOffset * Math.sin(d3) - labelHandle.tangentOffset * Math.cos(d3);
                }
            }
            // Movable only when built from two points, never from a segment or polygon side.
            movable = (sourceSegment == null && sourcePolygon == null && parent.macOsFigure && start.movable && end.movable && !start.attached && !end.attached);
        } else {
            movable = false;
            startPoint.enabled = false;
            endPoint.enabled = false;
            enabled = false;
        }
    }
}
