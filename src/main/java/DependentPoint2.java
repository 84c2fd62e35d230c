/**
 * A point that copies the translation from backPoint to startPoint onto basePoint.
 */
public class DependentPoint2 extends DependentPoint {
    Point2 backPoint;
    Point2 startPoint;
    CurveBase backLine;
    int indice = -1;
    static final int e = 5;

    public DependentPoint2(Point2 basePoint, Line backLine) {
        // For a Segment the point is translated by start minus end, as for a polygon side; for
        // other lines backPoint and startPoint are swapped so the offset is end minus start.
        super(basePoint, backLine.endPoint.posX - backLine.startPoint.posX, backLine.endPoint.posY - backLine.startPoint.posY);
        if (backLine instanceof Segment) {
            backPoint = backLine.endPoint;
            startPoint = backLine.startPoint;
        } else {
            backPoint = backLine.startPoint;
            startPoint = backLine.endPoint;
        }
        this.backLine = backLine;
        double xOffset = basePoint.posX - backPoint.posX;
        double yOffset = basePoint.posY - backPoint.posY;
        endPoint = new Point2(startPoint.posX + xOffset, startPoint.posY + yOffset);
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
            // With i0 == -1 the edge is chosen from the vertex nearest basePoint, within e, and
            // rechosen on every update.
            pos = polygon.findNearestEdge(basePoint.posX, basePoint.posY, e);
        } else {
            indice = i0;
            pos = i0;
        }
        startPoint = polygon.vertices[pos];
        // The modulo wraps the last vertex to the first, closing the polygon.
        backPoint = polygon.vertices[(pos + 1) % polygon.vertices.length];
        backLine = polygon;
        double xOffset = basePoint.posX - backPoint.posX;
        double yOffset = basePoint.posY - backPoint.posY;
        endPoint = new Point2(startPoint.posX + xOffset, startPoint.posY + yOffset);
        movable = false;
        if (!basePoint.enabled || !polygon.enabled) {
            endPoint.enabled = false;
            enabled = false;
        }
    }

    public DependentPoint2(Point2 basePoint, Path path, int i0) {
        super(basePoint, path.axes[i0].endPoint.posX - path.axes[i0].startPoint.posX, path.axes[i0].endPoint.posY - path.axes[i0].startPoint.posY);
        backPoint = path.origin;
        startPoint = path.axes[i0].endPoint;
        backLine = path;
        // The offset is that of segment i0 only; backPoint and startPoint are not used for this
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
        if (super.startPoint.enabled && backLine.enabled) {
            // A translation shorter than 0.01 on both axes is treated as undefined, which
            // invalidates the point.
            if (Math.abs(backPoint.posX - startPoint.posX) <= 0.01 && Math.abs(backPoint.posY - startPoint.posY) <= 0.01) {
                endPoint.enabled = false;
                enabled = false;
                return;
            } else if (backLine instanceof Polygon) {
                int pos;
                if (indice == -1) {
                    pos = ((Polygon) backLine).findNearestEdge(super.startPoint.posX, super.startPoint.posY, e);
                } else {
                    pos = indice;
                }
                startPoint = ((Polygon) backLine).vertices[pos];
                backPoint = ((Polygon) backLine).vertices[(pos + 1) % ((Polygon) backLine).vertices.length];
            }
            double xOffset = super.startPoint.posX - backPoint.posX;
            double yOffset = super.startPoint.posY - backPoint.posY;
            endPoint.posX = startPoint.posX + xOffset;
            endPoint.posY = startPoint.posY + yOffset;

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
