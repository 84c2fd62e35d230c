/**
 * Line through basePoint parallel to a line, polygon side or axis: endPoint is basePoint moved by
 * the translation from backPoint to frontPoint.
 */
public class DependentPoint2 extends DependentPoint {
    Point2 backPoint;
    Point2 frontPoint;
    CurveBase source;
    int sourceIndex = -1;
    static final int HIT_TOLERANCE = 5;

    public DependentPoint2(Point2 basePoint, Line backLine) {
        // For a Segment the point is translated by start minus end, as for a polygon side; for
        // other lines backPoint and frontPoint are swapped so the offset is end minus start.
        super(basePoint, backLine.endPoint.posX - backLine.startPoint.posX, backLine.endPoint.posY - backLine.startPoint.posY);
        if (backLine instanceof Segment) {
            backPoint = backLine.endPoint;
            frontPoint = backLine.startPoint;
        } else {
            backPoint = backLine.startPoint;
            frontPoint = backLine.endPoint;
        }
        this.source = backLine;
        double xOffset = basePoint.posX - backPoint.posX;
        double yOffset = basePoint.posY - backPoint.posY;
        endPoint = new Point2(frontPoint.posX + xOffset, frontPoint.posY + yOffset);
        if (!basePoint.enabled || !backLine.enabled) {
            endPoint.enabled = false;
            enabled = false;
        }
        movable = false;
    }

    /* Ajout de polygones */
    public DependentPoint2(Point2 basePoint, Polygon polygon, int i0) {
        super(basePoint, polygon.vertices[0].posX - polygon.vertices[1].posX, polygon.vertices[0].posY - polygon.vertices[1].posY);
        int pos;
        if (i0 == -1) {
            // With i0 == -1 the edge nearest basePoint is chosen, within HIT_TOLERANCE, and
            // rechosen on every update.
            pos = polygon.findNearestEdge(basePoint.posX, basePoint.posY, HIT_TOLERANCE);
        } else {
            sourceIndex = i0;
            pos = i0;
        }
        frontPoint = polygon.vertices[pos];
        // The modulo wraps the last vertex to the first, closing the polygon.
        backPoint = polygon.vertices[(pos + 1) % polygon.vertices.length];
        source = polygon;
        double xOffset = basePoint.posX - backPoint.posX;
        double yOffset = basePoint.posY - backPoint.posY;
        endPoint = new Point2(frontPoint.posX + xOffset, frontPoint.posY + yOffset);
        movable = false;
        if (!basePoint.enabled || !polygon.enabled) {
            endPoint.enabled = false;
            enabled = false;
        }
    }

    public DependentPoint2(Point2 basePoint, Path path, int i0) {
        super(basePoint, path.axes[i0].endPoint.posX - path.axes[i0].startPoint.posX, path.axes[i0].endPoint.posY - path.axes[i0].startPoint.posY);
        backPoint = path.origin;
        frontPoint = path.axes[i0].endPoint;
        source = path;
        // The offset is that of segment i0 only; backPoint and frontPoint are not used for this
        // initial position.
        endPoint = new Point2(basePoint.posX + path.axes[i0].endPoint.posX - path.axes[i0].startPoint.posX,
                basePoint.posY + path.axes[i0].endPoint.posY - path.axes[i0].startPoint.posY);
        if (!basePoint.enabled || !path.enabled) {
            endPoint.enabled = false;
            enabled = false;
        }
        movable = false;
    }

    public void reset() {
        if (super.startPoint.enabled && source.enabled) {
            // A translation shorter than 0.01 on both axes is treated as undefined, which
            // invalidates the point.
            if (Math.abs(backPoint.posX - frontPoint.posX) <= 0.01 && Math.abs(backPoint.posY - frontPoint.posY) <= 0.01) {
                endPoint.enabled = false;
                enabled = false;
                return;
            } else if (source instanceof Polygon) {
                int pos;
                if (sourceIndex == -1) {
                    pos = ((Polygon) source).findNearestEdge(super.startPoint.posX, super.startPoint.posY, HIT_TOLERANCE);
                } else {
                    pos = sourceIndex;
                }
                frontPoint = ((Polygon) source).vertices[pos];
                backPoint = ((Polygon) source).vertices[(pos + 1) % ((Polygon) source).vertices.length];
            }
            double xOffset = super.startPoint.posX - backPoint.posX;
            double yOffset = super.startPoint.posY - backPoint.posY;
            endPoint.posX = frontPoint.posX + xOffset;
            endPoint.posY = frontPoint.posY + yOffset;

            endPoint.enabled = true;
            enabled = true;
            if (labelHandle != null) {
                double angle = super.startPoint.signedAngle(super.startPoint.posX + 1000, super.startPoint.posY, endPoint.posX, endPoint.posY);
                labelHandle.offsetX = labelHandle.normalOffset * Math.cos(angle) + labelHandle.tangentOffset * Math.sin(angle);
                labelHandle.offsetY = labelHandle.normalOffset * Math.sin(angle) - labelHandle.tangentOffset * Math.cos(angle);
            }
        } else {
            endPoint.enabled = false;
            enabled = false;
        }
    }
}
