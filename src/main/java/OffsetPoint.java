/**
 * Its position is computed only in reset and stays at (0,0) until the first call; it is enabled
 * only while both basePoint and lineRef are, and it cannot be dragged.
 */
class OffsetPoint extends Point2 {
    /* Point obtenu en translatant basePoint par le vecteur du segment lineRef. */

    Point2 basePoint;
    Segment lineRef;

    public OffsetPoint(Point2 basePoint, Segment lineRef) {
        super(0.0, 0.0);
        this.basePoint = basePoint;
        this.lineRef = lineRef;
        movable = false;
    }

    public void reset() {
        if (basePoint.enabled && lineRef.enabled) {
            enabled = true;
            double deltaX = lineRef.endPoint.posX - lineRef.startPoint.posX;
            double deltaY = lineRef.endPoint.posY - lineRef.startPoint.posY;
            posX = basePoint.posX + deltaX;
            posY = basePoint.posY + deltaY;
        } else {
            enabled = false;
        }
    }
}
