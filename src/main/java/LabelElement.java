import java.awt.Graphics;

class LabelElement extends Arc {
    Point2 throughPoint;

    public LabelElement(Point2 middle, Point2 through) {
        super(middle, 0.0D);
        throughPoint = through;
        // Radius is the distance from center to the through point; super received 0.
        radius = middle.distanceTo(through.posX, through.posY);
        if (!middle.enabled || !through.enabled)
            enabled = false;
        // Not movable if either point is not movable, attached or a Midpoint, or the through point is
        // rotating.
        if (!middle.movable || middle.attached || !through.movable || through.attached || through.rotating ||
                through instanceof Midpoint || middle instanceof Midpoint)
            movable = false;
    }

    public void drag(int fromX, int fromY, double toX, double toY) {
        throughPoint.drag(fromX, fromY, throughPoint.posX + toX - fromX, throughPoint.posY + toY - fromY);
        center.drag(fromX, fromY, center.posX + toX - fromX, center.posY + toY - fromY);
    }

    public void projectPoint(double x, double y, Point2 point) {
        if (enabled) {
            projectOntoCircle(point);
            // Snaps onto the circle, turns toward (x, y), then stores the angle from the point to
            // throughPoint as a fraction of a full turn; a quarter turn stores 0.25.
            double d = center.signedAngle(point.posX, point.posY, x, y);
            point.rotateAround(center, Math.cos(d), Math.sin(d));
            d = center.positiveAngle(point.posX, point.posY, throughPoint.posX, throughPoint.posY);
            point.setParameter(d / (2 * Math.PI));
        }
    }

    public boolean placePoint(Point2 point) {
        if (point.enabled && enabled) {
            // Rebuilds the point by turning throughPoint about center through minus the stored fraction,
            // e.g. 0.25 gives -pi/2.
            double d = -point.getParameter() * 2.0D * Math.PI;
            point.posX = throughPoint.posX;
            point.posY = throughPoint.posY;
            point.rotateAround(center, Math.cos(d), Math.sin(d));
        }
        return true;
    }

    public void paintSelected(Graphics graphics, boolean showAllLabels) {
        if (center.atInfinity) {
            graphics.setColor(color);
            drawFullLine(throughPoint.posX, throughPoint.posY, throughPoint.posX - center.posY, throughPoint.posY + center.posX, thickness, graphics);
        } else {
            super.paintSelected(graphics, showAllLabels);
        }
    }

    public void reset() {
        if (center.enabled && throughPoint.enabled) {
            radius = center.distanceTo(throughPoint.posX, throughPoint.posY);
            enabled = true;
            if (labelHandle != null) {
                // The label sits normalOffset + radius from the center in direction tangentOffset.
                labelHandle.offsetX = (labelHandle.normalOffset + radius) * Math.cos(labelHandle.tangentOffset);
                labelHandle.offsetY = (labelHandle.normalOffset + radius) * Math.sin(labelHandle.tangentOffset);
            }
        } else {
            atInfinity = center.atInfinity;
            enabled = false;
        }
    }
}
