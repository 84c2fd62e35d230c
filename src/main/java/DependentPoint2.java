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
        // For a Segment the point is translated by end minus start; for other lines backPoint and
        // startPoint are swapped so the offset is reversed.
        super(basePoint, backLine.endPoint.x - backLine.startPoint.x, backLine.endPoint.y - backLine.startPoint.y);
        if (backLine instanceof Segment) {
            backPoint = backLine.endPoint;
            startPoint = backLine.startPoint;
        } else {
            backPoint = backLine.startPoint;
            startPoint = backLine.endPoint;
        }
        this.backLine = backLine;
        double xOffset = basePoint.x - backPoint.x;
        double yOffset = basePoint.y - backPoint.y;
        point = new Point2(startPoint.x + xOffset, startPoint.y + yOffset);
        if (!basePoint.valid || !backLine.valid) {
            point.valid = false;
            valid = false;
        }
        movable = false;
    }

    /* Ajout de polygones */
    public DependentPoint2(Point2 basePoint, Polygon polygon, int i0) {
        super(basePoint, polygon.vertices[0].x - polygon.vertices[1].x, polygon.vertices[0].y - polygon.vertices[1].y);
        int pos;
        if (i0 == -1) {
            // With i0 == -1 the edge is chosen from the vertex nearest basePoint, within e, and
            // rechosen on every update.
            pos = polygon.nearestVertex(basePoint.x, basePoint.y, e);
        } else {
            indice = i0;
            pos = i0;
        }
        startPoint = polygon.vertices[pos];
        // The modulo wraps the last vertex to the first, closing the polygon.
        backPoint = polygon.vertices[(pos + 1) % polygon.vertices.length];
        backLine = polygon;
        double xOffset = basePoint.x - backPoint.x;
        double yOffset = basePoint.y - backPoint.y;
        point = new Point2(startPoint.x + xOffset, startPoint.y + yOffset);
        movable = false;
        if (!basePoint.valid || !polygon.valid) {
            point.valid = false;
            valid = false;
        }
    }

    public DependentPoint2(Point2 basePoint, Path path, int i0) {
        super(basePoint, path.segments[i0].endPoint.x - path.segments[i0].startPoint.x, path.segments[i0].endPoint.y - path.segments[i0].startPoint.y);
        backPoint = path.origin;
        startPoint = path.segments[i0].endPoint;
        backLine = path;
        // The offset is that of segment i0 only; backPoint and startPoint are not used for this
        // initial position.
        point = new Point2(basePoint.x + path.segments[i0].endPoint.x - path.segments[i0].startPoint.x,
                basePoint.y + path.segments[i0].endPoint.y - path.segments[i0].startPoint.y);
        if (!basePoint.valid || !path.valid) {
            point.valid = false;
            valid = false;
        }
        movable = false;
    }

    public void update() {
        if (basePoint.valid && backLine.valid) {
            // A translation shorter than 0.01 on both axes is treated as undefined, which
            // invalidates the point.
            if (Math.abs(backPoint.x - startPoint.x) <= 0.01 && Math.abs(backPoint.y - startPoint.y) <= 0.01) {
                point.valid = false;
                valid = false;
            } else if (backLine instanceof Polygon) {
                int pos;
                if (indice == -1) {
                    pos = ((Polygon) backLine).nearestVertex(basePoint.x, basePoint.y, e);
                } else {
                    pos = indice;
                }
                startPoint = ((Polygon) backLine).vertices[pos];
                backPoint = ((Polygon) backLine).vertices[(pos + 1) % ((Polygon) backLine).vertices.length];
            }
            double xOffset = basePoint.x - backPoint.x;
            double yOffset = basePoint.y - backPoint.y;
            point.x = startPoint.x + xOffset;
            point.y = startPoint.y + yOffset;

            point.valid = true;
            valid = true;
            if (label != null) {
                double angle = basePoint.angleTo(basePoint.x + 1000, basePoint.y, point.x, point.y);
                label.offsetX = label.labelRadius * Math.cos(angle) + label.labelOffset * Math.sin(angle);
                label.offsetY = label.labelRadius * Math.sin(angle) - label.labelOffset * Math.cos(angle);
            }
        } else {
            point.valid = false;
            valid = false;
        }
    }
}
