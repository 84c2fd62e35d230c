import java.awt.Graphics;

class LabelElement extends Arc {
    Point2 target;

    public LabelElement(Point2 middle, Point2 through) {
        super(middle, 0.0D);
        target = through;
        // Radius is the distance from center to the through point; super received 0.
        radius = middle.distanceTo(through.posX, through.posY);
        if (!middle.enabled || !through.enabled)
            enabled = false;
        // Hidden if either point is hidden, attached or a Midpoint, or the through point is
        // rotating.
        if (!middle.visible || middle.attached || !through.visible || through.attached || through.rotating ||
                through instanceof Midpoint || middle instanceof Midpoint)
            visible = false;
    }

    public void setSize(int fromX, int fromY, double toX, double toY) {
        double d1 = toX - fromX;
        double d2 = toY - fromY;
        target.setSize(fromX, fromY, target.posX + toX - fromX, target.posY + toY - fromY);
        center.setSize(fromX, fromY, center.posX + toX - fromX, center.posY + toY - fromY);
    }

    public void projectPoint(double x, double y, Point2 point) {
        if (enabled) {
            projectOntoCircle(point);
            // Snaps onto the circle, turns toward (x, y), then stores the angle from the point to
            // target as a fraction of a full turn; a quarter turn stores 0.25.
            double d = center.signedAngle(point.posX, point.posY, x, y);
            point.rotateAround(center, Math.cos(d), Math.sin(d));
            d = center.positiveAngle(point.posX, point.posY, target.posX, target.posY);
            point.setParameter(d / 6.283185307179586D);
        }
    }

    public boolean isHit(Point2 point) {
        if (point.enabled && enabled) {
            // Rebuilds the point by turning target about center through minus the stored fraction,
            // e.g. 0.25 gives -pi/2.
            double d = -point.getParameter() * 2.0D * 3.141592653589793D;
            point.posX = target.posX;
            point.posY = target.posY;
            point.rotateAround(center, Math.cos(d), Math.sin(d));
        }
        return true;
    }

    public void paintSelected(Graphics graphics, boolean selected) {
        if (center.highlighted) {
            graphics.setColor(color);
            drawFullLine(target.posX, target.posY, target.posX - center.posY, target.posY + center.posX, thickness, graphics);
        } else {
            super.paintSelected(graphics, selected);
        }
    }

    public void reset() {
        if (center.enabled && target.enabled) {
            radius = center.distanceTo(target.posX, target.posY);
            enabled = true;
            if (owner != null) {
                // The label sits normalOffset + radius from the center in direction tangentOffset.
                owner.offsetX = (owner.normalOffset + radius) * Math.cos(owner.tangentOffset);
                owner.offsetY = (owner.normalOffset + radius) * Math.sin(owner.tangentOffset);
            }
        } else {
            highlighted = center.highlighted;
            enabled = false;
        }
    }
}
